/*
 * Describes one scheduled train with arrival and departure times, start and end station names, and
 * a type and subtype, all kept as strings.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class SubwayTime implements JSONSerializable {
    /**
     * Times are plain strings and are never parsed here, so comparing or sorting them depends on
     * the format the source supplies.
     */
    @JsonProperty("arrTime")
    private String mArrivalTime      = null;
    @JsonProperty("depTime")
    private String mDepartureTime    = null;
    @JsonProperty("startStationName")
    private String mStartStationName = null;
    @JsonProperty("endStationName")
    private String mEndStationName   = null;
    /**
     * trainType and trainSubType are passed through exactly as given; the class gives them no
     * meaning.
     */
    @JsonProperty("trainType")
    private String mTrainType        = null;
    @JsonProperty("trainSubType")
    private String mTrainSubType     = null;


    public String getArrivalTime() {
        return mArrivalTime;
    }

    public String getDepartureTime() {
        return mDepartureTime;
    }

    public String getEndStationName() {
        return mEndStationName;
    }

    public String getStartStationName() {
        return mStartStationName;
    }

    public String getTrainSubType() {
        return mTrainSubType;
    }

    public String getTrainType() {
        return mTrainType;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

}
