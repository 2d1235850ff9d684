/*
 * Circle operations keyed by view name, implemented by CircleController, which throws a
 * RuntimeException when the map is not initialized; HighlightCircleLayer calls it and logs such
 * exceptions.
 */
package com.kakao.vectormap.internal;

import com.kakao.vectormap.Circle;
import com.kakao.vectormap.CircleOptions;

public interface ICircleController {
    Circle addCircle(String viewName, CircleOptions options, boolean render);

    void showCircle(String viewName, Circle circle, boolean click);

    void removeCircle(String viewName, Circle circle, boolean click);

    void updateCircle(String viewName, Circle circle, boolean click);

    void moveCircle(String viewName, Circle circle, boolean click);

    boolean hasCircle(String viewName, Circle circle, boolean click);

    void setDimmedEnable(String viewName, boolean enable);

    void setDimmedColor(String viewName, int color);

    void setCoverPoi(String viewName, boolean coverPoi);

    void removeAllCircle(String viewName, boolean click);

    /**
     * In CircleController each call yields a fresh id: circle_3000, then circle_3001, and so on.
     */
    String getId();
}
