/*
 * Carries the start and end of a reservation window as two longs under the JSON keys "start" and
 * "end". BaseTheme nests it, and serialize() writes it back through JsonUtil.
 */
package com.zalrotix.seoulbus.model.api.theme;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class Reservation implements JSONSerializable {

    @JsonProperty("end")
    private long mEndTimeStamp;
    @JsonProperty("start")
    private long mStartTimeStamp;

    @JsonIgnore
    public long getEndTimeStamp() {
        return mEndTimeStamp;
    }

    @JsonIgnore
    public long getStartTimeStamp() {
        return mStartTimeStamp;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setEndTimeStamp(long endTimeStamp) {
        mEndTimeStamp = endTimeStamp;
    }

    public void setStartTimeStamp(long startTimeStamp) {
        mStartTimeStamp = startTimeStamp;
    }

}
