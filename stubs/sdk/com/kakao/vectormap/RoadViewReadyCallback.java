package com.kakao.vectormap;

/** Stand-in for the map SDK's road-view-ready callback. */
public interface RoadViewReadyCallback {
    void onRoadViewReady(RoadView roadView);
}
