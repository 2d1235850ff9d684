/*
 * Links a bus stop to a subway station, holding a short subway name, a subway id and a station id
 * under their JSON keys. BusStop keeps a list of these, and serialize() writes one back through
 * JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class BusStopSubway implements JSONSerializable {

    /**
     * All three values are plain strings with no checks, so any of them is null when its key is
     * missing.
     */
    @JsonProperty("simpleSubwayName")
    private String mSimpleSubwayName;

    @JsonProperty("subwayId")
    private String mSubwayId;

    @JsonProperty("subwayStationId")
    private String mSubwayStationId;

    public String getSimpleSubwayName() {
        return mSimpleSubwayName;
    }

    public String getSubwayId() {
        return mSubwayId;
    }

    public String getSubwayStationId() {
        return mSubwayStationId;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setSimpleSubwayName(String simpleSubwayName) {
        mSimpleSubwayName = simpleSubwayName;
    }

    public void setSubwayId(String subwayId) {
        mSubwayId = subwayId;
    }

    public void setSubwayStationId(String subwayStationId) {
        mSubwayStationId = subwayStationId;
    }
}
