package com.kakao.vectormap.route;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the map SDK's route line layer: keeps the added lines as plain state; nothing is drawn. */
public final class RouteLineLayer {
    private final List<RouteLineOptions> lines = new ArrayList<>();

    RouteLineLayer() {
    }

    public synchronized void addRouteLine(RouteLineOptions options) {
        lines.add(options);
    }
}
