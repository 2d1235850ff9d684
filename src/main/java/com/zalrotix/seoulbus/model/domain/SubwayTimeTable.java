/*
 * Forms a subway timetable for one dayType. It holds the names for the up and down directions and
 * a list of SubwayHourlyTime entries, each of which holds that hour's SubwayTime lists.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class SubwayTimeTable implements JSONSerializable {
    @JsonProperty("dayType")
    private Integer            mDayType           = null;
    @JsonProperty("upDirectionNames")
    private List<String>       mUpwardNames       = null;
    @JsonProperty("downDirectionNames")
    private List<String>       mDownwardNames     = null;
    /**
     * Entries keep the order in which they were received; nothing here sorts them by hour or
     * checks for a repeated hour.
     */
    @JsonProperty("subwayHourTimes")
    private List<SubwayHourlyTime> mSubwayHourlyTimes = null;

    public Integer getDayType() {
        return mDayType;
    }

    public List<String> getDownwardNames() {
        return mDownwardNames;
    }

    public List<SubwayHourlyTime> getSubwayHourlyTimes() {
        return mSubwayHourlyTimes;
    }

    public List<String> getUpwardNames() {
        return mUpwardNames;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

}
