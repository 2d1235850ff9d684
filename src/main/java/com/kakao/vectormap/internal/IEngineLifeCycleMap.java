package com.kakao.vectormap.internal;

/**
 * Registry of the GL surface view of each running engine, keyed by the engine handle.
 */
public interface IEngineLifeCycleMap {
    void addEngine(long corePointer, IGLSurfaceView glSurfaceView);

    void removeEngine(long corePointer);
}
