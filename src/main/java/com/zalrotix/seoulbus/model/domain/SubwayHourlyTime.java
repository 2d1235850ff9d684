/*
 * Groups the subway times for one hour into an upward list and a downward list, written under the
 * keys upSubwayTimes and downSubwayTimes.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class SubwayHourlyTime implements JSONSerializable {

    /**
     * All three fields start as null and the class has no setters, so a missing key leaves them
     * null. Callers must check for null before iterating.
     */
    @JsonProperty("hour")
    private Integer            mHour                  = null;
    @JsonProperty("upSubwayTimes")
    private List<SubwayTime> mUpwardSubwayTimes    = null;
    @JsonProperty("downSubwayTimes")
    private List<SubwayTime> mDownwardSubwayTimes  = null;

    public List<SubwayTime> getDownwardSubwayTimes() {
        return mDownwardSubwayTimes;
    }

    public Integer getHour() {
        return mHour;
    }

    public List<SubwayTime> getUpwardSubwayTimes() {
        return mUpwardSubwayTimes;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
