package com.kakao.vectormap;

/** Stand-in for the map SDK's projected coordinate (WTM metres). */
public final class Coordinate {
    private final double x;
    private final double y;

    public Coordinate(double x, double y) {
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
