/*
 * Pairs a BusStop with a list of Bus objects and an integer distance, written under the keys stop,
 * buses and distance.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class NearbyBusStopAndStoppingBuses implements JSONSerializable {
    @JsonProperty("stop")
    private BusStop mBusStop;
    @JsonProperty("buses")
    private List<Bus> mBuses;
    /**
     * A primitive int, so it reads 0 when no value was ever bound.
     */
    @JsonProperty("distance")
    private int mDistance;

    public BusStop getBusStop() {
        return mBusStop;
    }

    public List<Bus> getBuses() {
        return mBuses;
    }

    public int getDistance() {
        return mDistance;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
