/*
 * Records a speed for the stretch between two bus stops, named by the "fromBusStopId" and
 * "toBusStopId" keys. serialize() writes it back through JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class BusSpeedLink implements JSONSerializable {

    @JsonProperty("fromBusStopId")
    private String mFromBusStopId;

    /**
     * Boxed Integer, so a link with no "speed" key reads as null, and callers that unbox it must
     * check first.
     */
    @JsonProperty("speed")
    private Integer mSpeed;

    @JsonProperty("toBusStopId")
    private String mToBusStopId;

    public String getFromBusStopId() {
        return mFromBusStopId;
    }

    public Integer getSpeed() {
        return mSpeed;
    }

    public String getToBusStopId() {
        return mToBusStopId;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setFromBusStopId(String fromBusStopId) {
        mFromBusStopId = fromBusStopId;
    }

    public void setSpeed(Integer speed) {
        mSpeed = speed;
    }

    public void setToBusStopId(String toBusStopId) {
        mToBusStopId = toBusStopId;
    }
}
