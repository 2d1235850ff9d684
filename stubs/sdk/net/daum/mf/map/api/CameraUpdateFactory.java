package net.daum.mf.map.api;

/** Stand-in for the legacy map SDK's camera changes, computed in the WCONG plane (see MapView's levels). */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newMapPoint(final MapPoint point, final float zoomLevel) {
        return new CameraUpdate() {
            @Override
            double[] apply(double centerX, double centerY, int level, int width, int height) {
                MapPoint.PlainCoordinate c = point.getMapPointWCONGCoord();
                return new double[]{c.x, c.y, MapView.clampLevel(Math.round(zoomLevel))};
            }
        };
    }

    /** Centres the bounds and takes the closest level at which all of them fit inside the view less padding px per side. */
    public static CameraUpdate newMapPointBounds(final MapPointBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            double[] apply(double centerX, double centerY, int level, int width, int height) {
                if (bounds.isEmpty()) {
                    return new double[]{centerX, centerY, level};
                }
                double spanX = bounds.maxX - bounds.minX, spanY = bounds.maxY - bounds.minY;
                int fit = MapView.MIN_LEVEL;
                while (fit < MapView.MAX_LEVEL && (spanX / MapView.unitsPerPixel(fit) > width - 2.0 * padding
                        || spanY / MapView.unitsPerPixel(fit) > height - 2.0 * padding)) {
                    fit++;
                }
                return new double[]{(bounds.minX + bounds.maxX) / 2, (bounds.minY + bounds.maxY) / 2, fit};
            }
        };
    }
}
