/*
 * Wraps a realtime state string together with a list of VehicleLocation entries. Both start as
 * null, and the class has no setters for them.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class VehicleLocationAndState implements JSONSerializable {

    @JsonProperty("realtimeState")
    private String                     mRealTimeState     = null;
    /**
     * Written under the singular key vehicleLocation, although the field holds a list.
     */
    @JsonProperty("vehicleLocation")
    private List<VehicleLocation> mVehicleLocations  = null;

    public String getRealTimeState() {
        return mRealTimeState;
    }

    public List<VehicleLocation> getVehicleLocations() {
        return mVehicleLocations;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
