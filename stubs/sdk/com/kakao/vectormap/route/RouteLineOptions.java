package com.kakao.vectormap.route;

/** Stand-in for the map SDK's route line options: segments and the style set, as plain state. */
public final class RouteLineOptions {
    private final RouteLineSegment[] segments;
    private RouteLineStylesSet stylesSet;

    private RouteLineOptions(RouteLineSegment[] segments) {
        this.segments = segments;
    }

    public static RouteLineOptions from(RouteLineSegment... segments) {
        return new RouteLineOptions(segments);
    }

    public RouteLineOptions setStylesSet(RouteLineStylesSet stylesSet) {
        this.stylesSet = stylesSet;
        return this;
    }
}
