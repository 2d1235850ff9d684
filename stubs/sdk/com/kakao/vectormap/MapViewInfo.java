package com.kakao.vectormap;

/** Stand-in for the map SDK's map kind, named by the app; the stand-in keeps the name and draws nothing. */
public final class MapViewInfo {
    private final String appName;

    private MapViewInfo(String appName) {
        this.appName = appName;
    }

    public static MapViewInfo from(String appName) {
        return new MapViewInfo(appName);
    }

    @Override
    public String toString() {
        return appName;
    }
}
