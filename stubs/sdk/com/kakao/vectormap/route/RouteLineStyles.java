package com.kakao.vectormap.route;

/** Stand-in for the map SDK's list of route line styles. */
public final class RouteLineStyles {
    private final RouteLineStyle[] styles;

    private RouteLineStyles(RouteLineStyle[] styles) {
        this.styles = styles;
    }

    public static RouteLineStyles from(RouteLineStyle... styles) {
        return new RouteLineStyles(styles);
    }

    public RouteLineStyle[] getStyles() {
        return styles;
    }
}
