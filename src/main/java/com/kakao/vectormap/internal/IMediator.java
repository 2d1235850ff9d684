/*
 * Contract for the hub that the map's internal parts share. It holds the surface position and
 * size, the viewports and their delegates keyed by view id, the native engine handle and
 * initialization flag, and one controller of each kind. Views are registered through
 * createViewport and later found again by their view id.
 */
package com.kakao.vectormap.internal;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.kakao.vectormap.IMapObjectFactory;
import com.kakao.vectormap.InitialOptions;
import com.kakao.vectormap.MapSettings;
import com.kakao.vectormap.Viewport;

public interface IMediator {
    Rect getSurfaceViewSize();

    void mapDestroy();

    float getX();

    float getY();

    int getWidth();

    int getHeight();

    void setSize(float x, float y, int width, int height);

    ViewportDelegate getViewportDelegate(String id);

    Viewport getViewport(String id);

    Iterable<ViewportDelegate> getViewportDelegates();

    void setAppEngineHandle(long handle);

    long getAppEngineHandle();

    /**
     * Registers content under id in the native asset store and returns the id to refer to it by;
     * MapsMediator returns an empty string when id is empty.
     */
    String addToAsset(String id, int resId, String data, Bitmap bitmap);

    void setInitialize(boolean isInitialized);

    boolean isInitialized();

    IAppEngineController getAppEngineController();

    INativeConnector getNativeController();

    IPolylineDelegate getPolylineController();

    INativePoiController getPoiController();

    IInfoWindowController getInfoWindowController();

    IFrameAnimationController getFrameAnimationController();

    ICircleController getCircleController();

    ICurrentLocationDelegate getCurrentLocationController();

    MapEngineController getMapEngineController();

    IMapCameraController getMapCameraController();

    MapSettings getMapSettings();

    ConfigCreator getConfigCreator();

    IMapObjectFactory getObjectFactory();

    /**
     * Builds the delegate and public view for one option and registers both, so later lookups by
     * that view id find them.
     */
    Viewport createViewport(InitialOptions config);
}
