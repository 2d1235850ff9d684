package com.kakao.vectormap;

/**
 * A point of the map engine, in its WTM coordinates. The built files only pass it on.
 */
public final class MapPoint {
}
