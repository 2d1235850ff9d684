package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

/**
 * The latest app release in the app-check answer: its version name and when it was published, in
 * seconds.
 */
public class App implements JSONSerializable {

    @JsonProperty("version")
    private String mVersion;

    @JsonProperty("updated")
    private long mUpdatedTimeStamp;

    public String getVersion() {
        return mVersion;
    }

    public long getUpdatedTimeStamp() {
        return mUpdatedTimeStamp;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
