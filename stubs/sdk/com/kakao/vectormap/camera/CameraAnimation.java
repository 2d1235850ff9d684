package com.kakao.vectormap.camera;

/** Stand-in for the map SDK's camera animation: the stand-in jumps at once and reports the move's end after the duration. */
public final class CameraAnimation {
    private final int durationMs;

    private CameraAnimation(int durationMs) {
        this.durationMs = durationMs;
    }

    public static CameraAnimation from(int durationMs) {
        return new CameraAnimation(durationMs);
    }

    /** The two flags shape the animation's path, which the stand-in does not draw. */
    public static CameraAnimation from(int durationMs, boolean flag1, boolean flag2) {
        return new CameraAnimation(durationMs);
    }

    public int getDuration() {
        return durationMs;
    }
}
