package net.daum.mf.map.api;

/**
 * Stand-in for the legacy map SDK's map point. A point is kept in WCONG, the plane of the older screens and their
 * server answers (see middle.JsCallbackSender): WTM metres times 2.5, WTM being a transverse Mercator on GRS80 with
 * origin 38N 127E, scale 1, false easting 200 000 m and false northing 500 000 m. A WGS84 position is turned into it
 * with real math.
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

    private static final double A = 6378137, F = 1 / 298.257222101, E2 = F * (2 - F), EP2 = E2 / (1 - E2);
    private static final double LAT0 = Math.toRadians(38), LON0 = Math.toRadians(127), FE = 200000, FN = 500000;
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
        double p = Math.toRadians(latitude), s = Math.sin(p), c = Math.cos(p), t = Math.tan(p);
        double n = A / Math.sqrt(1 - E2 * s * s), tt = t * t, cc = EP2 * c * c, a = (Math.toRadians(longitude) - LON0) * c;
        double east = FE + n * (a + (1 - tt + cc) * Math.pow(a, 3) / 6 + (5 - 18 * tt + tt * tt + 72 * cc - 58 * EP2) * Math.pow(a, 5) / 120);
        double north = FN + meridian(p) - meridian(LAT0) + n * t * (a * a / 2 + (5 - tt + 9 * cc + 4 * cc * cc) * Math.pow(a, 4) / 24
                + (61 - 58 * tt + tt * tt + 600 * cc - 330 * EP2) * Math.pow(a, 6) / 720);
        return new MapPoint(east * WCONG_PER_METRE, north * WCONG_PER_METRE);
    }

    public PlainCoordinate getMapPointWCONGCoord() {
        return new PlainCoordinate(x, y);
    }

    /** Length of the meridian arc from the equator to latitude p (radians). */
    private static double meridian(double p) {
        double e4 = E2 * E2, e6 = e4 * E2;
        return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * p - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * p)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * p) - 35 * e6 / 3072 * Math.sin(6 * p));
    }
}
