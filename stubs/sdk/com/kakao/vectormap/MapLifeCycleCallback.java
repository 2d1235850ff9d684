package com.kakao.vectormap;

/** Stand-in for the map SDK's life-cycle callback: the stand-in map view reports its errors and its end here. */
public interface MapLifeCycleCallback {
    void onMapDestroy();

    void onMapError(Exception error);
}
