package com.kakao.vectormap.camera;

import com.kakao.vectormap.LatLng;

/**
 * Stand-in for the map SDK's camera: centre, zoom level and rotation (radians) as plain state. Screen pixels map
 * to positions by the Web Mercator scale (256 px world at zoom 0, doubling per level).
 */
public final class CameraPosition {
    private final LatLng position;
    private final int zoomLevel;
    private final double rotationAngle;

    CameraPosition(LatLng position, int zoomLevel, double rotationAngle) {
        this.position = position;
        this.zoomLevel = zoomLevel;
        this.rotationAngle = rotationAngle;
    }

    public static CameraPosition from(Builder builder) {
        return new CameraPosition(builder.position, builder.zoomLevel, builder.rotationAngle);
    }

    public LatLng getPosition() {
        return position;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public double getRotationAngle() {
        return rotationAngle;
    }

    /** The position dx, dy screen pixels away from the camera centre, with the map turned by the rotation angle. */
    public LatLng pointAt(double dx, double dy) {
        double cos = Math.cos(rotationAngle), sin = Math.sin(rotationAngle), scale = worldPixels(zoomLevel);
        return fromWorld(worldX(position.getLongitude()) + (dx * cos - dy * sin) / scale,
                worldY(position.getLatitude()) + (dx * sin + dy * cos) / scale);
    }

    static double worldPixels(int zoomLevel) {
        return 256 * Math.pow(2, zoomLevel);
    }

    /** Web Mercator x of a longitude, 0..1 across the world. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator y of a latitude, 0 at the north edge to 1 at the south edge. */
    static double worldY(double latitude) {
        double p = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(p) + 1 / Math.cos(p)) / Math.PI) / 2;
    }

    static LatLng fromWorld(double x, double y) {
        return LatLng.from(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public static final class Builder {
        private LatLng position;
        private int zoomLevel;
        private double rotationAngle;

        public Builder setPosition(LatLng position) {
            this.position = position;
            return this;
        }

        public Builder setZoomLevel(int zoomLevel) {
            this.zoomLevel = zoomLevel;
            return this;
        }

        public Builder setRotationAngle(double rotationAngle) {
            this.rotationAngle = rotationAngle;
            return this;
        }
    }
}
