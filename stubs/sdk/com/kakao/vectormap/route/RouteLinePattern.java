package com.kakao.vectormap.route;

/** Stand-in for the map SDK's route line pattern: an icon repeated every given distance, as plain state. */
public final class RouteLinePattern {
    private final int iconRes;
    private final float distance;

    private RouteLinePattern(int iconRes, float distance) {
        this.iconRes = iconRes;
        this.distance = distance;
    }

    public static RouteLinePattern from(int iconRes, float distance) {
        return new RouteLinePattern(iconRes, distance);
    }
}
