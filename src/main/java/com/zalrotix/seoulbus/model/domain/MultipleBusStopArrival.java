/*
 * Groups the real-time arrivals for one bus stop with a status string. It can shift every arrival
 * earlier by the same amount by handing that amount to each BusVehicleArrival.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class MultipleBusStopArrival implements JSONSerializable {

    @JsonProperty("busStopId")
    private String                   mBusStopId          ;
    @JsonProperty("multipleStatus")
    private String                   mMultipleStatus     ;
    @JsonProperty("realTimeBuses")
    private List<BusVehicleArrival> mBusVehicleArrivals;

    /**
     * Returns at once on a null or empty list. Otherwise each element's own deductArrivalTime
     * applies the same deduction, so the arrival objects are changed in place and nothing is
     * returned.
     */
    public void deductArrivalTime(int deductedTime) {
        if (mBusVehicleArrivals == null || mBusVehicleArrivals.size() <= 0) {
            return;
        }

        for (BusVehicleArrival busVehicleArrival : mBusVehicleArrivals) {
            busVehicleArrival.deductArrivalTime(deductedTime);
        }
    }
    public String getBusStopId() {
        return mBusStopId;
    }
    public List<BusVehicleArrival> getBusVehicleArrivals() {
        return mBusVehicleArrivals;
    }
    public String getMultipleStatus() {
        return mMultipleStatus;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
