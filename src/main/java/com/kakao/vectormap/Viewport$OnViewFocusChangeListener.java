/*
 * Focus callback set through Viewport: view name, focus flag, center point.
 */
package com.kakao.vectormap;

public interface Viewport$OnViewFocusChangeListener {
    void onViewFocusChanged(String viewName, boolean hasFocus, MapPoint centerPoint);
}
