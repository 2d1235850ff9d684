/*
 * Wraps the region list with a version number from the API and serializes through JsonUtil in
 * COMMON mode.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class RegionResult implements JSONSerializable {

    @JsonProperty("version")
    private long mVersion;

    /**
     * The list stays null when "regions" is absent, and the getter returns this same list
     * reference, so callers must check for null.
     */
    @JsonProperty("regions")
    private List<RealTimeRegion> mRegionList = null;

    @JsonIgnore
    public List<RealTimeRegion> getRegionList() {
        return mRegionList;
    }

    @JsonIgnore
    public long getVersion() {
        return mVersion;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
