/*
 * Wraps the native EngineManager calls for one engine and records its lifecycle in a bit set, so
 * that resume and pause run only after initialize and never twice in a row. create gathers device,
 * app and storage details and returns the native handle that every later call takes. The expected
 * order is create, initialize, then any mix of resume and pause, and finally stop, which clears
 * every other flag.
 */
package com.kakao.vectormap.internal;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.kakao.vectormap.MapInitializer;

final class AppEngineController implements IAppEngineController {
    /**
     * Single-bit flags combined into engineState: 1, 2, 4, 8 and 16.
     */
    private final int Created = 1;
    private final int Initialized = 1 << 1;
    private final int Resumed = 1 << 2;
    private final int Paused = 1 << 3;
    private final int Stopped = 1 << 4;
    private int engineState = 0;

    @Override
    public long create(Context context, DisplayMetrics displayMetrics, float logicalDensityDpi, int backgroundColor, int podId) {
        // CPU 코어 갯수 정보
        int cores = Runtime.getRuntime().availableProcessors();
        String dataBasePath = context.getApplicationInfo().dataDir;
        String cachePath = context.getCacheDir().getAbsolutePath();
        // Densities below 24 are replaced: a value of 20 becomes 60, while 24 stays 24.
        if (logicalDensityDpi < 24f) logicalDensityDpi = 60f;
        String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);

        long instance = EngineManager.create(displayMetrics.density,
                displayMetrics.ydpi,
                backgroundColor,
                podId,
                cores,
                0,
                0,
                Build.MODEL,
                MapInitializer.AppVersion,
                MapUtils.getPackageName(context),
                "1.5.5-SNAPSHOT_inhouse",
                sdkVersion,
                "6037ea4",
                dataBasePath,
                cachePath,
                context.getAssets(),
                "assets",
                logicalDensityDpi);

        // Assignment, not OR, so a create after stop starts again from Created alone, state 1.
        engineState = Created;

        return instance; // engine 인스턴스
    }

    @Override
    public void initialize(long engineInstance, int width, int height, int resultViewSize) {
        EngineManager.initialize(engineInstance, width, height, resultViewSize);
        engineState |= Initialized;
    }

    @Override
    public void resume(long engineInstance) {
        // Trace: after create and initialize the state is 3; resume makes it 7; pause then clears
        // Resumed and sets Paused, giving 11.
        if ((engineState & Initialized) != 0 && (engineState & Resumed) == 0) {
            EngineManager.resume(engineInstance);
            if ((engineState & Paused) != 0) {
                engineState &= ~Paused;
            }
            engineState |= Resumed;
        }
    }

    @Override
    public void pause(long engineInstance) {
        if ((engineState & Initialized) != 0 && (engineState & Paused) == 0) {
            EngineManager.pause(engineInstance);
            if ((engineState & Resumed) != 0) {
                engineState &= ~Resumed;
            }
            engineState |= Paused;
        }
    }

    @Override
    public void stop(long engineInstance){
        // Runs once; stop drops every other flag, so state 16 blocks resume and pause until create
        // and initialize run again.
        if ((engineState & Stopped) == 0){
            EngineManager.stop(engineInstance);
            engineState = 0;
            engineState |= Stopped;
        }
    }

    @Override
    public boolean isInitialized() {
        // Needs both bits, so initialize without a prior create, which leaves state 2, reports
        // false.
        return (((engineState & Created) != 0) && ((engineState & Initialized) != 0));
    }

    @Override
    public boolean isResumed() {
        return (((engineState & Initialized) != 0) && ((engineState & Resumed) != 0));
    }

    @Override
    public boolean isPaused() {
        return (((engineState & Initialized) != 0) && ((engineState & Paused) != 0));
    }

    /**
     * Lists each set flag in bit order; for example, state 11 gives created, initialized, paused.
     */
    private String getState() {
        String status = "engine: ";
        // lifecycle
        if ((engineState & Created) != 0) {
            status += "created, ";
        }
        if ((engineState & Initialized) != 0) {
            status += "initialized, ";
        }
        if ((engineState & Resumed) != 0) {
            status += "resumed, ";
        }
        if ((engineState & Paused) != 0) {
            status += "paused, ";
        }
        if ((engineState & Stopped) != 0) {
            status += "stopped. ";
        }
        return status;
    }
}
