/*
 * Carries the server and region version numbers from the API and serializes through JsonUtil in
 * COMMON mode.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class ServiceVersionInfo implements JSONSerializable {

    /**
     * Both versions are boxed Longs that stay null when their keys are absent, so unboxing them
     * without a check can throw.
     */
    @JsonProperty("server_version")
    private Long mServerVersion;

    @JsonProperty("region_version")
    private Long mRegionVersion;

    public Long getRegionVersion() {
        return mRegionVersion;
    }

    public Long getServerVersion() {
        return mServerVersion;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
