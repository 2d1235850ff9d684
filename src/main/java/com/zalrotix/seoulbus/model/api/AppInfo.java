/*
 * Wraps the server's "latest_app_version" object as an App instance and writes it back to JSON
 * through JsonUtil.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class AppInfo implements JSONSerializable {
    /**
     * Null when the response has no "latest_app_version" key.
     */
    @JsonProperty("latest_app_version")
    private App mApp;

    public App getApp() {
        return mApp;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
