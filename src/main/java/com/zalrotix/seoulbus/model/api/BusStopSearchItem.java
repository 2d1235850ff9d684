/*
 * Holds one bus stop search result, including name, direction, region, service times, flags and
 * coordinates. It is parsed from JSON and can be rebuilt from a JSON string in the same way as
 * BusSearchItem.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

/**
 * 버스 정류장 검색 결과를 나타내는 정류장 정보
 */
public class BusStopSearchItem implements JSONSerializable {
    @JsonProperty("areaName")
    private String mAreaName;
    @JsonProperty("direction")
    private String mDirection;
    /**
     * A boxed Integer so that a missing distance stays null instead of becoming 0.
     */
    @JsonProperty("distanceFromCurrentLocation")
    private Integer mDistanceFromCurrentLocation;
    @JsonProperty("estimatedFirstServiceTime")
    private String mEstimatedFirstServiceTime;
    @JsonProperty("estimatedLastServiceTime")
    private String mEstimatedLastServiceTime;
    @JsonProperty("id")
    private String mId;
    @JsonProperty("isGroupingReflected")
    private boolean mIsGroupingReflected;
    @JsonProperty("isTurningPoint")
    private boolean mIsTurningPoint;
    /**
     * The JSON key is spelled "isVirtural" and must match the server's key exactly for this flag
     * to be read.
     */
    @JsonProperty("isVirtural")
    private boolean mIsVirtual;
    @JsonProperty("itsId")
    private String mItsId;
    @JsonProperty("name")
    private String mName;
    @JsonProperty("regionCode")
    private String mRegionCode;
    @JsonProperty("regionName")
    private String mRegionName;
    /**
     * The coordinates are boxed Doubles, so they are null when absent; unboxing them without a
     * check throws.
     */
    @JsonProperty("x")
    private Double mX;
    @JsonProperty("y")
    private Double mY;

    public BusStopSearchItem() {
    }

    /**
     * Fills this instance from JSON with the COMMON mode, the same mode serialize() writes with.
     */
    public BusStopSearchItem(String json) {
        JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, json, this);
    }

    @JsonIgnore
    public String getAreaName() {
        return mAreaName;
    }

    @JsonIgnore
    public String getDirection() {
        return mDirection;
    }

    @JsonIgnore
    public Integer getDistanceFromCurrentLocation() {
        return mDistanceFromCurrentLocation;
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
    public String getName() {
        return mName;
    }

    @JsonIgnore
    public String getRegionCode() {
        return mRegionCode;
    }

    @JsonIgnore
    public String getRegionName() {
        return mRegionName;
    }

    @JsonIgnore
    public Double getX() {
        return mX;
    }

    @JsonIgnore
    public Double getY() {
        return mY;
    }

    /**
     * A missing "isGroupingReflected" key leaves this false, because the field is a primitive
     * boolean.
     */
    @JsonIgnore
    public boolean isIsGroupingReflected() {
        return mIsGroupingReflected;
    }

    @JsonIgnore
    public boolean isTurningPoint() {
        return mIsTurningPoint;
    }

    @JsonIgnore
    public boolean isVirtual() {
        return mIsVirtual;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
