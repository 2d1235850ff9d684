package com.kakao.vectormap.camera;

/** Stand-in for the map SDK's camera change: turns the current camera into the next one for a view of the given size. */
public interface CameraUpdate {
    CameraPosition apply(CameraPosition current, int width, int height);
}
