package com.zalrotix.seoulbus.common;

import android.os.SystemClock;

/**
 * Measures how long a screen stays in front: start() when it resumes, stop() when it pauses, which
 * records the seconds under the screen's analytics name.
 */
public final class ScreenTracker {

    private static long startedAt;

    private ScreenTracker() {}

    public static synchronized void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public static synchronized void stop() {
        if (startedAt == 0) {
            return;
        }
        long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
        startedAt = 0;
        AnalyticsLogger.logEvent("KBS-Duration", AnalyticsLogger.getScreenName(), String.valueOf(seconds));
    }
}
