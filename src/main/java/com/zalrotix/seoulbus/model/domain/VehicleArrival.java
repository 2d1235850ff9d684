/*
 * Holds the real-time arrival data for one vehicle, such as arrival time, stop count, seats left
 * and congestion, with a setter for each field. deductArrivalTime lowers the arrival time in place
 * and never lets it go below zero. The JSON keys come from the @JsonProperty names, and the state
 * field is written as vehicleState2.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class VehicleArrival implements JSONSerializable {
    @JsonProperty("vehicleNumber")
    private String  mVehicleNumber    ;
    /**
     * An Integer that may be null. deductArrivalTime unboxes it, so it must hold a value before
     * that call.
     */
    @JsonProperty("arrivalTime")
    private Integer mArrivalTime      ;
    /**
     * A primitive boolean, so it is false unless set.
     */
    @JsonProperty("lastVehicle")
    private boolean mLastVehicle      ;
    @JsonProperty("vehicleState2")
    private Integer mVehicleState     ;
    @JsonProperty("busStopCount")
    private Integer mBusStopCount     ;
    @JsonProperty("collectStatus")
    private String  mCollectStatus       ;
    @JsonProperty("vehicleType")
    private Integer mVehicleType      ;
    @JsonProperty("currentBusStopName")
    private String  mCurrentBusStopName      ;
    @JsonProperty("congestion")
    private String  mCongestion;
    /**
     * remainSeat is an Integer, so it can stay null when never set, unlike the primitive
     * lastVehicle.
     */
    @JsonProperty("remainSeat")
    private Integer mRemainSeat;

    /**
     * Subtracts deductedTime and clamps any negative result to 0. With an arrival time of 120,
     * deducting 30 gives 90; with 20, the result is -10, which becomes 0. A negative deductedTime
     * raises the time instead, and the result is stored back in the same field.
     */
    public void deductArrivalTime(int deductedTime) {
        mArrivalTime = mArrivalTime - deductedTime;
        if (mArrivalTime < 0) {
            mArrivalTime = 0;
        }
    }

    public Integer getArrivalTime() {
        return mArrivalTime;
    }

    public Integer getBusStopCount() {
        return mBusStopCount;
    }

    public String getCollectStatus() {
        return mCollectStatus;
    }

    public String getCongestion() {
        return mCongestion;
    }

    public String getCurrentBusStopName() {
        return mCurrentBusStopName;
    }

    public Integer getRemainSeat() {
        return mRemainSeat;
    }

    public String getVehicleNumber() {
        return mVehicleNumber;
    }

    public Integer getVehicleState() {
        return mVehicleState;
    }

    public Integer getVehicleType() {
        return mVehicleType;
    }

    public boolean isLastVehicle() {
        return mLastVehicle;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setArrivalTime(Integer arrivalTime) {
        mArrivalTime = arrivalTime;
    }

    public void setBusStopCount(Integer busStopCount) {
        mBusStopCount = busStopCount;
    }

    public void setCollectStatus(String collectStatus) {
        mCollectStatus = collectStatus;
    }

    public void setCongestion(String congestion) {
        mCongestion = congestion;
    }

    public void setCurrentBusStopName(String currentBusStopName) {
        mCurrentBusStopName = currentBusStopName;
    }

    public void setLastVehicle(boolean lastVehicle) {
        this.mLastVehicle = lastVehicle;
    }

    public void setRemainSeat(Integer remainSeat) {
        this.mRemainSeat = remainSeat;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.mVehicleNumber = vehicleNumber;
    }

    public void setVehicleState(Integer vehicleState) {
        this.mVehicleState = vehicleState;
    }

    public void setVehicleType(Integer vehicleType) {
        this.mVehicleType = vehicleType;
    }
}
