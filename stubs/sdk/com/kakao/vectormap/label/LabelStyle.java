package com.kakao.vectormap.label;

/** Stand-in for the map SDK's label style: the icon resource and the zoom level from which it shows, as plain state. */
public final class LabelStyle {
    private final int iconRes;
    private int zoomLevel;

    private LabelStyle(int iconRes) {
        this.iconRes = iconRes;
    }

    public static LabelStyle from(int iconRes) {
        return new LabelStyle(iconRes);
    }

    public LabelStyle setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        return this;
    }
}
