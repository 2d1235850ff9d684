/*
 * Describes one vehicle's position on a route: its Point, section order, section distance and
 * section offset distance, flags for first vehicle, last vehicle and arrival at a bus stop, type,
 * seats, congestion, and collection time and status. The getters marked @Override are the methods
 * it supplies for BusLocationView.VehicleInfo, and the class serializes itself through JsonUtil.
 * Every numeric and flag field is a primitive, so each reads 0 or false when not set.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.bus.BusLocationView;
import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class VehicleLocation implements JSONSerializable, BusLocationView.VehicleInfo {
    @JsonProperty("vehicleNumber")
    private String  mVehicleNumber;
    @JsonProperty("point")
    private Point   mPoint;
    /**
     * sectionOrder, sectionDist and sectionOffsetDist are plain ints with no range checks here.
     * They are handed to BusLocationView.VehicleInfo callers exactly as stored.
     */
    @JsonProperty("sectionOrder")
    private int     mSectionOrder;
    @JsonProperty("sectionDist")
    private int     mSectionDist;
    @JsonProperty("sectionOffsetDist")
    private int     mSectionOffsetDist;
    @JsonProperty("lastVehicle")
    private boolean mLastVehicle;
    @JsonProperty("firstVehicle")
    private boolean mFirstVehicle;
    @JsonProperty("arrivalBusStop")
    private boolean mArrivalBusStop;
    @JsonProperty("vehicleType")
    private int     mVehicleType;
    /**
     * Reached through getCollcetDateTime and setCollcetDateTime, while its JSON key is
     * collectDateTime.
     */
    @JsonProperty("collectDateTime")
    private String  mCollectDateTime;
    /**
     * Written under the key collectStatus, though the field and its getter say collectionStatus.
     * The class has no setter for it, so it is filled through the annotated field.
     */
    @JsonProperty("collectStatus")
    private String  mCollectionStatus;
    @JsonProperty("nextBusStopArrivalTime")
    private int mNextBusStopArrivalTime;
    @JsonProperty("remainSeat")
    private int mRemainSeat;
    @JsonProperty("congestion")
    private String mCongestion;

    /**
     * vehicleId is separate from vehicleNumber; both are free-form strings, each with its own
     * getter and setter.
     */
    @JsonProperty("vehicleId")
    private String mVehicleId;

    public String getCollcetDateTime() {
        return mCollectDateTime;
    }

    @Override
    public String getCollectionStatus() {
        return mCollectionStatus;
    }

    @Override
    public String getCongestion() {
        return mCongestion;
    }

    public int getNextBusStopArrivalTime() {
        return mNextBusStopArrivalTime;
    }

    public Point getPoint() {
        return mPoint;
    }

    @Override
    public int getRemainSeat() {
        return mRemainSeat;
    }

    @Override
    public int getSectionDist() {
        return mSectionDist;
    }

    @Override
    public int getSectionOffsetDist() {
        return mSectionOffsetDist;
    }

    @Override
    public int getSectionOrder() {
        return mSectionOrder;
    }

    public String getVehicleId() {
        return mVehicleId;
    }

    @Override
    public String getVehicleNumber() {
        return mVehicleNumber;
    }

    @Override
    public int getVehicleType() {
        return mVehicleType;
    }

    public boolean isArrivalBusStop() {
        return mArrivalBusStop;
    }

    @Override
    public boolean isFirstVehicle() {
        return mFirstVehicle;
    }

    @Override
    public boolean isLastVehicle() {
        return mLastVehicle;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setArrivalBusStop(boolean arrivalBusStop) {
        mArrivalBusStop = arrivalBusStop;
    }

    public void setCollcetDateTime(String collcetDateTime) {
        mCollectDateTime = collcetDateTime;
    }

    public void setCongestion(String congestion) {
        mCongestion = congestion;
    }

    public void setFirstVehicle(boolean firstVehicle) {
        mFirstVehicle = firstVehicle;
    }

    public void setLastVehicle(boolean lastVehicle) {
        mLastVehicle = lastVehicle;
    }

    public void setNextBusStopArrivalTime(int nextBusStopArrivalTime) {
        mNextBusStopArrivalTime = nextBusStopArrivalTime;
    }

    public void setPoint(Point point) {
        mPoint = point;
    }

    public void setRemainSeat(int remainSeat) {
        mRemainSeat = remainSeat;
    }

    public void setSectionDist(int sectionDist) {
        mSectionDist = sectionDist;
    }

    public void setSectionOffsetDist(int sectionOffsetDist) {
        mSectionOffsetDist = sectionOffsetDist;
    }

    public void setSectionOrder(int sectionOrder) {
        mSectionOrder = sectionOrder;
    }

    public void setVehicleId(String vehicleId) {
        mVehicleId = vehicleId;
    }

    public void setVehicleNumber(String vehicleNumber) {
        mVehicleNumber = vehicleNumber;
    }

    public void setVehicleType(int vehicleType) {
        mVehicleType = vehicleType;
    }
}
