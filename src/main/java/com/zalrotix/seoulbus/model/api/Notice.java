/*
 * Carries only a notice id, read from the "id" key and written back through JsonUtil in COMMON
 * mode.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class Notice implements JSONSerializable {

    @JsonProperty("id")
    private int mId;

    public int getId() {
        return mId;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
