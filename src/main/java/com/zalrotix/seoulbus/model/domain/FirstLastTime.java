/*
 * Holds the first and last times at the start point and at the turning point for one dayType, all
 * kept as strings, and turns itself into JSON through JsonUtil in COMMON mode. The @JsonProperty
 * names on the private fields set the JSON keys, so renaming a field leaves the JSON format
 * unchanged.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class FirstLastTime implements JSONSerializable {
    /**
     * dayType is an Integer, so it stays null until set; nothing in the class checks or limits its
     * value.
     */
    @JsonProperty("dayType")
    private Integer mDayType;
    @JsonProperty("startPointFirstTime")
    private String  mStartPointFirstTime;
    @JsonProperty("turningPointFirstTime")
    private String  mTurningPointFirstTime;
    @JsonProperty("startPointLastTime")
    private String  mStartPointLastTime;
    @JsonProperty("turningPointLastTime")
    private String  mTurningPointLastTime;

    public Integer getDayType() {
        return mDayType;
    }

    public String getStartPointFirstTime() {
        return mStartPointFirstTime;
    }

    public String getStartPointLastTime() {
        return mStartPointLastTime;
    }

    public String getTurningPointFirstTime() {
        return mTurningPointFirstTime;
    }

    public String getTurningPointLastTime() {
        return mTurningPointLastTime;
    }

    /**
     * Makes the same JsonUtil call in COMMON mode as every other domain class in this package.
     */
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setDayType(Integer dayType) {
        mDayType = dayType;
    }

    public void setStartPointFirstTime(String startPointFirstTime) {
        mStartPointFirstTime = startPointFirstTime;
    }

    public void setStartPointLastTime(String startopLastTime) {
        mStartPointLastTime = startopLastTime;
    }

    public void setTurningPointFirstTime(String turningPointFirstTime) {
        mTurningPointFirstTime = turningPointFirstTime;
    }

    public void setTurningPointLastTime(String turningPointLastTime) {
        mTurningPointLastTime = turningPointLastTime;
    }

}
