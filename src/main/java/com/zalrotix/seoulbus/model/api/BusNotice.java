/*
 * Turns a bus notice type code from the server into display text. Only one code is recognised so
 * far.
 */
package com.zalrotix.seoulbus.model.api;

import android.text.TextUtils;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;
import util.ResourceUtils;

public class BusNotice implements JSONSerializable {
    @JsonIgnore
    private final static String CODE_DETOUR_YONSEIRO = "DETOUR_YONSEIRO";

    @JsonProperty("type")
    private String mType;

    /**
     * Returns the detour text only when mType equals DETOUR_YONSEIRO. Any other value, including
     * null, returns null, so callers must handle a missing message.
     */
    @JsonIgnore
    public String getTypeMessage() {
        if (TextUtils.equals(mType, CODE_DETOUR_YONSEIRO)) {
            return ResourceUtils.getString(R.string.detour_yonseiro);
        }
        return null;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
