/*
 * Read-only model of a bus path from JSON: "coords" holds the polyline as a list of coordinate
 * lists, and a turning point is given both as a Point and as an index. serialize() writes it back
 * through JsonUtil.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class BusPathPolyline implements JSONSerializable {

    @JsonProperty("coords")
    private List<List<Double>> mCoordinates;

    @JsonProperty("turningPoint")
    private Point mTurningPointCoordinate;

    @JsonProperty("turningPointIndex")
    private Integer mTurningPointIndex;

    public List<List<Double>> getCoordinates() {
        return mCoordinates;
    }

    public Point getTurningPointCoordinate() {
        return mTurningPointCoordinate;
    }

    public Integer getTurningPointIndex() {
        return mTurningPointIndex;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
