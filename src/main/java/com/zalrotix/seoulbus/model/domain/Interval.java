/*
 * Carries the peak and non-peak intervals for one dayType as strings and serializes itself through
 * JsonUtil.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class Interval implements JSONSerializable {
    @JsonProperty("dayType")
    private Integer mDayType;
    @JsonProperty("peakInterval")
    private String  mPeakInterval;
    @JsonProperty("nonPeakInterval")
    private String  mNonPeakInterval;

    public Integer getDayType() {
        return mDayType;
    }

    public String getNonPeakInterval() {
        return mNonPeakInterval;
    }

    public String getPeakInterval() {
        return mPeakInterval;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

}
