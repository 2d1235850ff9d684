/*
 * Holds a snapshot of the map view (center point, rotation, zoom level, mode and the selected bus
 * stop marker) so it can be turned into JSON and back. Callers fill it through the setters, and
 * serialize() writes the fields under their snake_case keys through JsonUtil's COMMON mode.
 */
package com.zalrotix.seoulbus.map;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.zalrotix.seoulbus.model.domain.Point;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

/**
 * 지도의 중심 위치와 줌 레벨, 회전 각도 정보
 */
public class SavedMapState implements JSONSerializable {
    @JsonProperty("center_point")
    private Point mCenterPoint;
    @JsonProperty("rotation")
    private double mRotation;
    @JsonProperty("marker_data")
    private MapController.MarkerData mSelectedBusStopMarkerData;
    @JsonProperty("zoom")
    private int mZoomLevel;
    @JsonProperty("map_mode")
    private MapActivity.MapMode mMode;

    @JsonIgnore
    public Point getCenterPoint() {
        return mCenterPoint;
    }

    @JsonIgnore
    public MapActivity.MapMode getMode() {
        return mMode;
    }

    @JsonIgnore
    public double getRotation() {
        return mRotation;
    }

    @JsonIgnore
    public MapController.MarkerData getSelectedBusStopMarkerData() {
        return mSelectedBusStopMarkerData;
    }

    @JsonIgnore
    public int getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * Serializes with the same COMMON mode the other model classes use, so the output matches
     * their key and null handling.
     */
    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setCenterPoint(Point centerPoint) {
        mCenterPoint = centerPoint;
    }

    public void setMode(MapActivity.MapMode mode) {
        mMode = mode;
    }

    public void setRotation(double rotation) {
        mRotation = rotation;
    }

    public void setSelectedBusStopMarkerData(MapController.MarkerData markerData) {
        mSelectedBusStopMarkerData = markerData;
    }

    public void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
    }
}
