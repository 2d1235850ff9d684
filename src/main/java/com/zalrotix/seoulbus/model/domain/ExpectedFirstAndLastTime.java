/*
 * Holds first and last times of service as plain strings under "firstTime" and "lastTime". BusStop
 * holds one, and serialize() writes it back through JsonUtil. Nothing here parses or checks the
 * strings, so their format is whatever the source sends.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class ExpectedFirstAndLastTime implements JSONSerializable {

    @JsonProperty("firstTime")
    private String mFirstTime;

    @JsonProperty("lastTime")
    private String mLastTime;

    public String getFirstTime() {
        return mFirstTime;
    }

    public String getLastTime() {
        return mLastTime;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setFirstTime(String firstTime) {
        mFirstTime = firstTime;
    }

    public void setLastTime(String lastTime) {
        mLastTime = lastTime;
    }
}
