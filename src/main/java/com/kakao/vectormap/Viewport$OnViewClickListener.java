/*
 * Click callback set through Viewport; gets the view name and position.
 */
package com.kakao.vectormap;

import android.graphics.Point;

public interface Viewport$OnViewClickListener {
    void onViewClicked(String viewName, Point position);
}
