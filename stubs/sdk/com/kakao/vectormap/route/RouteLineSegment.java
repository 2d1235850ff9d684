package com.kakao.vectormap.route;

import com.kakao.vectormap.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the map SDK's route line segment: its points and styles, as plain state. */
public final class RouteLineSegment {
    private final List<LatLng> points;
    private RouteLineStyles styles;

    private RouteLineSegment(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public static RouteLineSegment from(List<LatLng> points) {
        return new RouteLineSegment(points);
    }

    public RouteLineSegment setStyles(RouteLineStyles styles) {
        this.styles = styles;
        return this;
    }
}
