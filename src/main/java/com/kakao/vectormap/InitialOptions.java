/*
 * Getter-only map view settings: name, id, config, URL, dev flag, type, visibility, start point,
 * zoom.
 */
package com.kakao.vectormap;

public interface InitialOptions {
    String getViewName();

    String getViewId();

    String getConfigName();

    String getMapUrl();

    boolean isDev();

    RenderingView getRenderingView();

    int getType();

    boolean isVisible();

    MapPoint getInitialPoint();

    int getZoomLevel();
}
