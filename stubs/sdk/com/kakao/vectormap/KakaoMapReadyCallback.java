package com.kakao.vectormap;

/** Stand-in for the map SDK's map-ready callback: the stand-in map view asks it for the map kind, then hands it the map. */
public interface KakaoMapReadyCallback {
    void onMapReady(KakaoMap map);

    MapViewInfo getMapViewInfo();
}
