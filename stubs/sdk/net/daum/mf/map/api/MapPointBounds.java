/*
 * Corners start inverted, so the first added point sets all four.
 */
package net.daum.mf.map.api;

/** Stand-in for the legacy map SDK's bounds: the smallest WCONG rectangle holding the points added. */
public class MapPointBounds {
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

    public MapPointBounds() {
    }

    public MapPointBounds add(MapPoint point) {
        MapPoint.PlainCoordinate c = point.getMapPointWCONGCoord();
        minX = Math.min(minX, c.x);
        maxX = Math.max(maxX, c.x);
        minY = Math.min(minY, c.y);
        maxY = Math.max(maxY, c.y);
        return this;
    }

    public boolean contains(MapPoint point) {
        MapPoint.PlainCoordinate c = point.getMapPointWCONGCoord();
        return c.x >= minX && c.x <= maxX && c.y >= minY && c.y <= maxY;
    }

    boolean isEmpty() {
        return minX > maxX;
    }
}
