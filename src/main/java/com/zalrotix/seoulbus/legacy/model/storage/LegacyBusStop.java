/*
 * Stores one bus stop's ids, name, region, map coordinates, route-position flags, order and
 * distance, and round-trips it through JSON with JsonUtil in COMMON mode under fixed keys. Three
 * constructors build an empty stop, an explicit stop or a parsed stop. The empty and explicit ones
 * mark the stop complete, non-virtual and real-time capable ("1"). The JSON one restores that
 * real-time default when the input lacks it. Region display text is derived on each call from the
 * stored region code via ResourceUtils, while distance and order are set by callers through their
 * setters.
 */
package com.zalrotix.seoulbus.legacy.model.storage;

import android.text.TextUtils;

import com.zalrotix.seoulbus.common.JSONSerializable;
import util.ResourceUtils;
import util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyBusStop implements JSONSerializable {
    @JsonProperty("_busStopId")
    protected String mId;
    @JsonProperty("_mItsId")
    protected String mItsId;
    @JsonProperty("_mITSIdWithRegionName")
    protected String mITSIdWithRegionName;
    @JsonProperty("_busStopName")
    protected String mName;
    @JsonProperty("_regionCode")
    protected String mFirstLevelRegionCode;
    @JsonProperty("_regionName")
    protected String mSecondLevelRegionName;
    @JsonProperty("_incomplete")
    protected boolean mIsIncomplete;
    @JsonProperty("_x")
    protected double mX;
    @JsonProperty("_y")
    protected double mY;
    @JsonProperty("_virtual")
    protected boolean mIsVirtual;
    @JsonProperty("_turningPoint")
    protected boolean mTurningPoint;
    @JsonProperty("_distance")
    protected int mDistanceToCurrentLocation;

    /**
     * Sentinel that the no-arg constructor puts in both coordinates for a stop with no position
     * yet; the other constructors take coordinates as given.
     */
    public static double NO_COORDINATE = -1;
    protected String estimatedFristServiceTime;
    protected String estimatedLastServiceTime;
    /**
     * String flag rather than boolean; every constructor leaves it at "1" unless the JSON input or
     * setSupportRealTime supplies another value.
     */
    protected String supportRealTime;

    @JsonProperty("_order")
    protected int mOrder;

    /**
     * Empty stop: strings are empty rather than null and coordinates are NO_COORDINATE, while
     * mTurningPoint, mOrder and mDistanceToCurrentLocation keep Java's defaults of false and zero.
     */
    public LegacyBusStop() {
        mId = "";
        mITSIdWithRegionName = "";
        mItsId = "";
        mName = "";
        mFirstLevelRegionCode = "";
        mSecondLevelRegionName = "";
        mIsIncomplete = false;
        supportRealTime = "1";
        mX = mY = NO_COORDINATE;
        mIsVirtual = false;
    }

    /**
     * mOrder and mDistanceToCurrentLocation are not taken here and stay zero until setOrder or
     * setDistanceToCurrentLocation is called.
     */
    public LegacyBusStop(String busStopId, String regionCode,
                         String regionName, String stationName, String itsId,
                         String itsIdWithRegionName, double x, double y,
                         boolean isTurningPoint) {
        this.mId = busStopId;
        this.mITSIdWithRegionName = itsIdWithRegionName;
        this.mItsId = itsId;
        this.mName = stationName;
        this.mFirstLevelRegionCode = regionCode;
        this.mSecondLevelRegionName = regionName;
        this.supportRealTime = "1";
        this.mIsIncomplete = false;
        this.mX = x;
        this.mY = y;
        this.mIsVirtual = false;
        this.mTurningPoint = isTurningPoint;
    }

    public LegacyBusStop(String in) {
        JsonUtil.populate(JsonUtil.JsonMode.COMMON, in, this);
        // Runs after parsing, so a stored stop without a real-time value ends up the same as a
        // newly built one.
        if (this.supportRealTime == null) {
            this.supportRealTime = "1";
        }
    }

    @JsonIgnore
    public int getDistanceToCurrentLocation() {
        return mDistanceToCurrentLocation;
    }


    @JsonIgnore
    public String getEstimatedFristServiceTime() {
        return estimatedFristServiceTime;
    }

    @JsonIgnore
    public String getEstimatedLastServiceTime() {
        return estimatedLastServiceTime;
    }

    @JsonIgnore
    public String getFirstLevelRegionCode() {
        return mFirstLevelRegionCode;
    }

    @JsonIgnore
    public String getFirstLevelRegionName() {
        return ResourceUtils.getRegionName(mFirstLevelRegionCode);
    }

    /**
     * Starts with the first-level name and adds a space and the second-level name only when that
     * is non-null and non-empty; e.g. "A" with "B" gives "A B", and "A" with "" gives "A".
     */
    @JsonIgnore
    public String getFullRegionName() {
        StringBuilder builder = new StringBuilder();
        builder.append(getFirstLevelRegionName());
        if (!TextUtils.isEmpty(mSecondLevelRegionName)) {
            builder.append(" ").append(mSecondLevelRegionName);
        }
        return builder.toString();
    }

    @JsonIgnore
    public String getId() {
        return mId;
    }

    @JsonIgnore
    public String getItsId() {
        return mItsId;
    }

    @JsonIgnore
    public String getItsIdWithRegionName() {
        return mITSIdWithRegionName;
    }

    @JsonIgnore
    public String getName() {
        return mName;
    }

    @JsonIgnore
    public int getOrder() {
        return mOrder;
    }

    @JsonIgnore
    public String getSecondLevelRegionName() {
        return mSecondLevelRegionName;
    }

    public String getSupportRealTime() {
        return supportRealTime;
    }

    @JsonIgnore
    public double getX() {
        return mX;
    }

    @JsonIgnore
    public double getY() {
        return mY;
    }

    @JsonIgnore
    public boolean isIncomplete() {
        return mIsIncomplete;
    }

    @JsonIgnore
    public boolean isTurningPoint() {
        return mTurningPoint;
    }

    @JsonIgnore
    public boolean isVirtual() {
        return mIsVirtual;
    }

    @JsonIgnore
    public void setDistanceToCurrentLocation(int distanceToCurrentLocation) {
        mDistanceToCurrentLocation = distanceToCurrentLocation;
    }

    public void setEstimatedFristServiceTime(String estimatedFristServiceTime) {
        this.estimatedFristServiceTime = estimatedFristServiceTime;
    }

    public void setEstimatedLastServiceTime(String estimatedLastServiceTime) {
        this.estimatedLastServiceTime = estimatedLastServiceTime;
    }

    public void setId(String id) {
        mId = id;
    }

    @JsonIgnore
    public void setIsIncomplete(boolean isIncomplete) {
        mIsIncomplete = isIncomplete;
    }

    @JsonIgnore
    public void setIsVirtual(boolean isVirtual) {
        mIsVirtual = isVirtual;
    }

    public void setItsId(String itsId) {
        mItsId = itsId;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public void setSupportRealTime(String supportRealTime) {
        this.supportRealTime = supportRealTime;
    }

    public void setTurningPoint(boolean turningPoint) {
        mTurningPoint = turningPoint;
    }

    /**
     * Name and ITS id separated by a space, e.g. "S" and "123" give "S 123"; a null part appears
     * as "null".
     */
    @Override
    public String toString() {
        return mName + " " + mItsId;
    }


    /**
     * Writes the annotated fields under the keys above, the same form that the
     * LegacyBusStop(String) constructor reads back.
     */
    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }


}
