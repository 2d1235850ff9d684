/*
 * Lifecycle contract for a native map engine: create returns a handle that the other calls take;
 * AppEngineController implements it with flag checks.
 */
package com.kakao.vectormap.internal;

import android.content.Context;
import android.util.DisplayMetrics;

interface IAppEngineController {
    long create(Context context, DisplayMetrics dpi, float logicalDensityDpi, int backgroundColor, int podId);

    void initialize(long corePointer, int width, int height, int resultViewSize);

    void resume(long corePointer);

    void pause(long corePointer);

    void stop(long corePointer);

    boolean isInitialized();

    boolean isResumed();

    boolean isPaused();
}
