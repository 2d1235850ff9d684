/*
 * Pairs a bus stop with a bus under the JSON keys "busstop" and "bus". The no-argument constructor
 * leaves both null for setters or parsing to fill, and the two-argument one builds a complete pair
 * before serialize() writes it out through JsonUtil.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class BusStopAndBusPair implements JSONSerializable {

    @JsonProperty("bus")
    private Bus mBus;

    @JsonProperty("busstop")
    private BusStop mBusStop;

    public BusStopAndBusPair(BusStop busStop, Bus bus) {
        mBusStop = busStop;
        mBus = bus;
    }

    public BusStopAndBusPair() {
    }

    public Bus getBus() {
        return mBus;
    }

    public BusStop getBusStop() {
        return mBusStop;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setBus(Bus bus) {
        mBus = bus;
    }

    public void setBusStop(BusStop busStop) {
        mBusStop = busStop;
    }
}
