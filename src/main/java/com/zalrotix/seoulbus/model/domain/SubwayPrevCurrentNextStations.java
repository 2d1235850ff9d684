/*
 * Holds one SubwayStation together with a list of the stations before it and a list of the
 * stations after it. The class has no setters.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class SubwayPrevCurrentNextStations implements JSONSerializable {
    /**
     * The JSON keys differ from the field names: subwaystation is all lower case, and the
     * previous-stations list is written as preStations.
     */
    @JsonProperty("subwaystation")
    private SubwayStation        mSubwayStation  = null;
    @JsonProperty("preStations")
    private List<SubwayStation>  mPrevStations   = null;
    @JsonProperty("nextStations")
    private List<SubwayStation>  mNextStations   = null;

    public List<SubwayStation> getNextStations() {
        return mNextStations;
    }

    public List<SubwayStation> getPrevStations() {
        return mPrevStations;
    }

    public SubwayStation getSubwayStation() {
        return mSubwayStation;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
