package com.zalrotix.seoulbus.common;

import android.text.TextUtils;

/**
 * Sends one impression record each time a different named screen comes to the front; screens
 * call flush() from onResume after naming themselves to AnalyticsLogger.
 */
public final class ScreenImpressionTracker {

    private static final ScreenImpressionTracker INSTANCE = new ScreenImpressionTracker();

    private String mLastScreen;

    private ScreenImpressionTracker() {}

    public static ScreenImpressionTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void flush() {
        String screen = AnalyticsLogger.getScreenName();
        if (TextUtils.isEmpty(screen) || screen.equals(mLastScreen)) {
            return;
        }
        mLastScreen = screen;
        AnalyticsLogger.logEvent("KBS-Impression", "screen", screen);
    }
}
