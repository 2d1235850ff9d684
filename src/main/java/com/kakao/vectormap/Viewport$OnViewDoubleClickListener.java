/*
 * Double-click callback set through Viewport; gets view name and position.
 */
package com.kakao.vectormap;

import android.graphics.Point;

public interface Viewport$OnViewDoubleClickListener {
    void onViewDoubleClicked(String viewName, Point position);
}
