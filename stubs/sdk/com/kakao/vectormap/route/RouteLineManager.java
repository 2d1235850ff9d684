package com.kakao.vectormap.route;

/** Stand-in for the map SDK's route line manager: one layer of lines. */
public final class RouteLineManager {
    private final RouteLineLayer layer = new RouteLineLayer();

    public RouteLineManager() {
    }

    public RouteLineLayer getLayer() {
        return layer;
    }
}
