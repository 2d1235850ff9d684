/*
 * Groups the arrivals of one Bus across its BusArrival entries, together with a bus stop id, as
 * read from JSON. deductArrivalTime is the top of a chain: it calls BusArrival.deductArrivalTime
 * on each entry, which calls VehicleArrival.deductArrivalTime on each vehicle. As a result, every
 * predicted time under this object moves by the same interval.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class BusVehicleArrival implements JSONSerializable {

    @JsonProperty("bus")
    private Bus mBus;

    @JsonProperty("busArrivals")
    private List<BusArrival> mBusArrivals;

    @JsonProperty("busStopId")
    private String mBusStopId;

    /**
     * A null or empty list makes the call a no-op, so it is safe to call before any arrivals are
     * set.
     */
    public void deductArrivalTime(int interval) {
        if (mBusArrivals != null && mBusArrivals.size() > 0) {
            for (BusArrival busArrival : mBusArrivals) {
                busArrival.deductArrivalTime(interval);
            }
        }
    }

    public Bus getBus() {
        return mBus;
    }

    public List<BusArrival> getBusArrivals() {
        return mBusArrivals;
    }

    public String getBusStopId() {
        return mBusStopId;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setBus(Bus bus) {
        mBus = bus;
    }

    public void setBusArrivals(List<BusArrival> busArrivals) {
        mBusArrivals = busArrivals;
    }

    public void setBusStopId(String busStopId) {
        mBusStopId = busStopId;
    }
}
