/*
 * Resize callback set through Viewport; it receives the view Rect.
 */
package com.kakao.vectormap;

import android.graphics.Rect;

public interface Viewport$OnViewResizeListener {
    void onResized(Rect viewRect);
}
