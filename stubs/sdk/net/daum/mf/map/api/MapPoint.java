package net.daum.mf.map.api;

import com.kakao.vectormap.CoordConverter;
import com.kakao.vectormap.Coordinate;

/**
 * Stand-in for the legacy map SDK's map point. A point is kept in WCONG, the plane of the older screens and their
 * server answers (see middle.JsCallbackSender): WTM metres times 2.5, WTM being a transverse Mercator on GRS80 with
 * origin 38N 127E; a WGS84 position is turned into it by the map SDK stand-in's CoordConverter.
 */
public class MapPoint {
    /** Plain (projected) coordinates of a point. */
    public static class PlainCoordinate {
        public double x;
        public double y;

        public PlainCoordinate(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    private static final double WCONG_PER_METRE = 2.5;

    private final double x;
    private final double y;

    private MapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public static MapPoint mapPointWithWCONGCoord(double x, double y) {
        return new MapPoint(x, y);
    }

    /** A WGS84 position (degrees) as a map point. */
    public static MapPoint mapPointWithGeoCoord(double latitude, double longitude) {
        Coordinate wtm = CoordConverter.toWTMFromLatLng(longitude, latitude);
        return new MapPoint(wtm.getX() * WCONG_PER_METRE, wtm.getY() * WCONG_PER_METRE);
    }

    public PlainCoordinate getMapPointWCONGCoord() {
        return new PlainCoordinate(x, y);
    }
}
