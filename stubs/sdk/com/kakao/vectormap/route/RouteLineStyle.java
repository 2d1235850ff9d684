package com.kakao.vectormap.route;

/** Stand-in for the map SDK's route line style: width, colour and pattern, as plain state. */
public final class RouteLineStyle {
    private final float width;
    private final int color;
    private RouteLinePattern pattern;

    private RouteLineStyle(float width, int color) {
        this.width = width;
        this.color = color;
    }

    public static RouteLineStyle from(float width, int color) {
        return new RouteLineStyle(width, color);
    }

    public RouteLineStyle setPattern(RouteLinePattern pattern) {
        this.pattern = pattern;
        return this;
    }
}
