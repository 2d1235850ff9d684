/*
 * Stores a station's id, name and simple name as strings that start as null and can be read
 * through getters. SubwayPrevCurrentNextStations nests these objects, both singly and in lists.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class SubwayStation implements JSONSerializable {
    @JsonProperty("id")
    private String mId         = null;
    @JsonProperty("name")
    private String mName       = null;
    @JsonProperty("simpleName")
    private String mSimpleName = null;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSimpleName() {
        return mSimpleName;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
