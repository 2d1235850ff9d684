package com.kakao.vectormap.internal;

/**
 * Told when the map engine's GL thread fails.
 */
public interface AppEngineListener {
    void onEngineFailed();
}
