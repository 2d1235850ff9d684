package net.daum.mf.map.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the legacy map SDK's polyline: its colour and points as plain state; draws nothing. */
public class MapPolyline {
    private final List<MapPoint> points = new ArrayList<>();
    private int lineColor;

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    public void addPoint(MapPoint point) {
        points.add(point);
    }
}
