/*
 * Tracks GL surface views by their engine's native pointer so that, when a new engine starts,
 * every registered view is paused. addEngine and removeEngine keep the map current, while
 * newEngine only pauses views and leaves them registered.
 */
package com.kakao.vectormap;

import com.kakao.vectormap.internal.IEngineLifeCycleMap;
import com.kakao.vectormap.internal.IGLSurfaceView;

import java.util.concurrent.ConcurrentHashMap;

class EngineLifeCycleMap implements IEngineLifeCycleMap {
    private static EngineLifeCycleMap instance;
    private static ConcurrentHashMap<Long, IGLSurfaceView> engineMap;

    EngineLifeCycleMap() {
        engineMap = new ConcurrentHashMap<Long, IGLSurfaceView>();
    }

    /**
     * Creates the single instance lazily on the first call; later calls return that same object.
     */
    static EngineLifeCycleMap getInstance() {
        if (instance == null) instance = new EngineLifeCycleMap();
        return instance;
    }

    void newEngine() {
        if (!engineMap.isEmpty()) {
            for (IGLSurfaceView view : engineMap.values()) {
                view.onPause();
            }
        }
    }

    @Override
    public void addEngine(long corePointer, IGLSurfaceView glSurfaceView) {
        engineMap.put(corePointer, glSurfaceView);
    }

    @Override
    public void removeEngine(long corePointer) {
        if (!engineMap.isEmpty()) {
            engineMap.remove(corePointer);
        }
    }
}
