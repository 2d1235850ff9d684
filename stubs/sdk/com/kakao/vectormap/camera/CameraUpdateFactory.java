package com.kakao.vectormap.camera;

import com.kakao.vectormap.LatLng;

/** Stand-in for the map SDK's camera changes: each computes the next camera from the current one. */
public final class CameraUpdateFactory {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return (current, width, height) -> position;
    }

    public static CameraUpdate newCenterPosition(LatLng position) {
        return (current, width, height) -> new CameraPosition(position, current.getZoomLevel(), current.getRotationAngle());
    }

    public static CameraUpdate newCenterPosition(LatLng position, int zoomLevel) {
        return (current, width, height) -> new CameraPosition(position, zoomLevel, current.getRotationAngle());
    }

    public static CameraUpdate rotateTo(double angle) {
        return (current, width, height) -> new CameraPosition(current.getPosition(), current.getZoomLevel(), angle);
    }

    /** Centres the points and takes the closest zoom at which all of them fit inside the view less padding px per side. */
    public static CameraUpdate fitMapPoints(LatLng[] points, int padding) {
        return (current, width, height) -> {
            if (points.length == 0) {
                return current;
            }
            double minX = 1, maxX = 0, minY = 1, maxY = 0;
            for (LatLng p : points) {
                double x = CameraPosition.worldX(p.getLongitude()), y = CameraPosition.worldY(p.getLatitude());
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
            double zoom = Math.min(Math.log((width - 2.0 * padding) / (256 * (maxX - minX))),
                    Math.log((height - 2.0 * padding) / (256 * (maxY - minY)))) / Math.log(2);
            int level = Double.isNaN(zoom) ? MIN_ZOOM : (int) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.floor(zoom)));
            return new CameraPosition(CameraPosition.fromWorld((minX + maxX) / 2, (minY + maxY) / 2), level, current.getRotationAngle());
        };
    }
}
