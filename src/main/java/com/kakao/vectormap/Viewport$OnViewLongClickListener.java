/*
 * Long-click callback set through Viewport; gets view name and position.
 */
package com.kakao.vectormap;

import android.graphics.Point;

public interface Viewport$OnViewLongClickListener {
    void onViewLongClicked(String viewName, Point position);
}
