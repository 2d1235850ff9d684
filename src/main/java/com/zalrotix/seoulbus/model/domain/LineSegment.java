/*
 * Models a segment between two Points and serializes itself through JsonUtil. Its length is
 * computed once, with ArrivalListUtils.getDistance, only when both points are passed to the
 * constructor.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import arrival.ArrivalListUtils;

public class LineSegment implements JSONSerializable {
    @JsonProperty("start")
    private Point  mStart          ;
    @JsonProperty("end")
    private Point  mEnd            ;
    /**
     * Stays 0.0 after the no-argument constructor, and setStart and setEnd leave it unchanged. It
     * therefore matches the points only as they were given to the two-argument constructor.
     */
    @JsonProperty("length")
    private double mLength         = 0.0;

    public LineSegment() {
        // empty
    }

    public LineSegment(Point start, Point end) {
        mStart = start;
        mEnd = end;
        mLength = ArrivalListUtils.getDistance(start, end);
    }

    @JsonIgnore
    public Point getEnd() {
        return mEnd;
    }

    @JsonIgnore
    public double getLength() {
        return mLength;
    }

    @JsonIgnore
    public Point getStart() {
        return mStart;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setEnd(Point end) {
        this.mEnd = end;
    }

    public void setStart(Point start) {
        this.mStart = start;
    }
}
