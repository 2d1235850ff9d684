/*
 * Describes the arrivals of one bus at one stop: ids, direction, the next stop, an order number, a
 * real-time state and a list of VehicleArrival entries, each mapped by its JSON key.
 * BusVehicleArrival holds a list of these and passes deductArrivalTime down to each. Each one then
 * passes it to every VehicleArrival, so one call moves all predicted times by the same interval.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class BusArrival implements JSONSerializable {

    @JsonProperty("busId")
    private String mBusId;

    @JsonProperty("busStopId")
    private String mBusStopId;

    @JsonProperty("direction")
    private String mDirection;

    /**
     * Left out of JSON in both directions, so it is null after parsing until setITSRegion is
     * called.
     */
    @JsonIgnore
    private Region mITSRegion;

    @JsonProperty("nextBusStopId")
    private String mNextBusStopId;

    @JsonProperty("nextBusStopName")
    private String mNextBusStopName;

    @JsonProperty("order")
    private Integer mOrder;

    @JsonProperty("realtimeState")
    private String mRealTimeState;

    /**
     * May be null or empty when the key is missing or has no entries; deductArrivalTime checks for
     * both.
     */
    @JsonProperty("vehicleArrivals")
    private List<VehicleArrival> mVehicleArrivals;

    /**
     * Passes interval unchanged to every vehicle arrival, in list order. With a null or empty list
     * nothing happens, so the call is allowed at any time. For example, a list of two entries gets
     * two calls of deductArrivalTime(interval).
     */
    public void deductArrivalTime(int interval) {
        if (mVehicleArrivals != null && mVehicleArrivals.size() > 0) {
            for (VehicleArrival vehicleArrival : mVehicleArrivals) {
                vehicleArrival.deductArrivalTime(interval);
            }
        }
    }

    @JsonIgnore
    public String getBusId() {
        return mBusId;
    }

    @JsonIgnore
    public String getBusStopId() {
        return mBusStopId;
    }

    @JsonIgnore
    public String getDirection() {
        return mDirection;
    }

    @JsonIgnore
    public Region getITSRegion() {
        return mITSRegion;
    }

    @JsonIgnore
    public String getNextBusStopId() {
        return mNextBusStopId;
    }

    @JsonIgnore
    public String getNextBusStopName() {
        return mNextBusStopName;
    }

    @JsonIgnore
    public Integer getOrder() {
        return mOrder;
    }

    @JsonIgnore
    public String getRealTimeState() {
        return mRealTimeState;
    }

    @JsonIgnore
    public List<VehicleArrival> getVehicleArrivals() {
        return mVehicleArrivals;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setBusId(String busId) {
        mBusId = busId;
    }

    public void setBusStopId(String busStopId) {
        mBusStopId = busStopId;
    }

    public void setDirection(String direction) {
        mDirection = direction;
    }

    public void setITSRegion(Region ITSRegion) {
        mITSRegion = ITSRegion;
    }

    public void setNextBusStopId(String nextBusStopId) {
        mNextBusStopId = nextBusStopId;
    }

    public void setNextBusStopName(String nextBusStopName) {
        mNextBusStopName = nextBusStopName;
    }

    public void setOrder(Integer order) {
        mOrder = order;
    }

    public void setRealTimeState(String realTimeState) {
        mRealTimeState = realTimeState;
    }

    public void setVehicleArrivals(List<VehicleArrival> vehicleArrivals) {
        mVehicleArrivals = vehicleArrivals;
    }
}
