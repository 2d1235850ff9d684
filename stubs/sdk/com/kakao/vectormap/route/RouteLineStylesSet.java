package com.kakao.vectormap.route;

/** Stand-in for the map SDK's set of route line styles, by index. */
public final class RouteLineStylesSet {
    private final RouteLineStyles[] styles;

    private RouteLineStylesSet(RouteLineStyles[] styles) {
        this.styles = styles;
    }

    public static RouteLineStylesSet from(RouteLineStyles... styles) {
        return new RouteLineStylesSet(styles);
    }

    public RouteLineStyles getStyles(int index) {
        return styles[index];
    }
}
