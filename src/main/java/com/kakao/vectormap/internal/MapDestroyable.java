package com.kakao.vectormap.internal;

/**
 * A map part that lets go of its state when the map is destroyed.
 */
public interface MapDestroyable {
    void onMapDestroy();
}
