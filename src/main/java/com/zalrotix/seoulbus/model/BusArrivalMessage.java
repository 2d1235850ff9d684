package com.zalrotix.seoulbus.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

/**
 * A bus arrival sent to the watch as JSON: the line, how many stops it still has to go, and its
 * arrival in minutes. Values missing from the message stay at -1 or empty.
 */
public class BusArrivalMessage {

    @JsonProperty("remainingStations")
    private int mRemainingStations = -1;

    @JsonProperty("routeId")
    private long mRouteId = -1;

    @JsonProperty("routeName")
    private String mRouteName;

    @JsonProperty("routeDetail")
    private String mRouteDetail;

    @JsonProperty("arrivingSoon")
    private boolean mArrivingSoon;

    @JsonProperty("arrivalTime")
    private int mArrivalTime = -1;

    public BusArrivalMessage(String json) {
        JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, json, this);
    }

    public int getRemainingStations() {
        return mRemainingStations;
    }

    public long getRouteId() {
        return mRouteId;
    }

    public String getRouteName() {
        return mRouteName;
    }

    public String getRouteDetail() {
        return mRouteDetail;
    }

    public boolean isArrivingSoon() {
        return mArrivingSoon;
    }

    public int getArrivalTime() {
        return mArrivalTime;
    }
}
