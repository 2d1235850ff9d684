package com.zalrotix.seoulbus;

/** Vibration patterns (off and on times in milliseconds) of the watch's alarm notifications. */
public final class VibrationPatterns {
    public static final long[] WEAK = {0, 200};
    public static final long[] STRONG = {0, 500, 200, 500};

    private VibrationPatterns() {
    }
}
