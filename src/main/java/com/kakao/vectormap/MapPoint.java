package com.kakao.vectormap;

/**
 * A point of the map engine, in its WTM coordinates.
 */
public final class MapPoint {
    private final double x;
    private final double y;

    public MapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
