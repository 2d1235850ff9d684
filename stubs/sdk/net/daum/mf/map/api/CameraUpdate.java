package net.daum.mf.map.api;

/** Stand-in for the legacy map SDK's camera change: turns the current centre and level into the next ones. */
public abstract class CameraUpdate {
    /** The next camera for a view of the given size in px: {centre x, centre y, level} in WCONG. */
    abstract double[] apply(double centerX, double centerY, int zoomLevel, int width, int height);
}
