/*
 * Projects forward by the transverse Mercator series in a, the longitude offset times cos
 * latitude, and back from a footpoint latitude found through the meridian arc; longitude 127 and
 * latitude 38 give a = 0 and cancelling arcs, so exactly (200000, 500000).
 */
package com.kakao.vectormap;

/**
 * Stand-in for the map SDK's coordinate conversion, as real math: WGS84 to and from WTM, a transverse Mercator
 * on GRS80 with origin 38N 127E, scale 1, false easting 200 000 m and false northing 500 000 m.
 */
public final class CoordConverter {
    private static final double A = 6378137, F = 1 / 298.257222101, E2 = F * (2 - F), EP2 = E2 / (1 - E2);
    private static final double LAT0 = Math.toRadians(38), LON0 = Math.toRadians(127), FE = 200000, FN = 500000;

    private CoordConverter() {
    }

    public static Coordinate toWTMFromLatLng(double longitude, double latitude) {
        double p = Math.toRadians(latitude), s = Math.sin(p), c = Math.cos(p), t = Math.tan(p);
        double n = A / Math.sqrt(1 - E2 * s * s), tt = t * t, cc = EP2 * c * c, a = (Math.toRadians(longitude) - LON0) * c;
        double x = FE + n * (a + (1 - tt + cc) * Math.pow(a, 3) / 6 + (5 - 18 * tt + tt * tt + 72 * cc - 58 * EP2) * Math.pow(a, 5) / 120);
        double y = FN + meridian(p) - meridian(LAT0) + n * t * (a * a / 2 + (5 - tt + 9 * cc + 4 * cc * cc) * Math.pow(a, 4) / 24
                + (61 - 58 * tt + tt * tt + 600 * cc - 330 * EP2) * Math.pow(a, 6) / 720);
        return new Coordinate(x, y);
    }

    public static LatLng toLatLngFromWTM(double x, double y) {
        double mu = (meridian(LAT0) + y - FN) / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * Math.pow(E2, 3) / 256));
        double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
        double p1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu) + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + 151 * Math.pow(e1, 3) / 96 * Math.sin(6 * mu) + 1097 * Math.pow(e1, 4) / 512 * Math.sin(8 * mu);
        double s = Math.sin(p1), c = Math.cos(p1), t = Math.tan(p1), tt = t * t, cc = EP2 * c * c, w = 1 - E2 * s * s;
        double n = A / Math.sqrt(w), r = A * (1 - E2) / Math.pow(w, 1.5), d = (x - FE) / n;
        double lat = p1 - n * t / r * (d * d / 2 - (5 + 3 * tt + 10 * cc - 4 * cc * cc - 9 * EP2) * Math.pow(d, 4) / 24
                + (61 + 90 * tt + 298 * cc + 45 * tt * tt - 252 * EP2 - 3 * cc * cc) * Math.pow(d, 6) / 720);
        double lon = LON0 + (d - (1 + 2 * tt + cc) * Math.pow(d, 3) / 6 + (5 - 2 * cc + 28 * tt - 3 * cc * cc + 8 * EP2 + 24 * tt * tt) * Math.pow(d, 5) / 120) / c;
        return LatLng.from(Math.toDegrees(lat), Math.toDegrees(lon));
    }

    /** Length of the meridian arc from the equator to latitude p (radians). */
    private static double meridian(double p) {
        double e4 = E2 * E2, e6 = e4 * E2;
        return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * p - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * p)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * p) - 35 * e6 / 3072 * Math.sin(6 * p));
    }
}
