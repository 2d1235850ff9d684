package com.kakao.vectormap;

/** Stand-in for the map SDK's road view imagery of one date; the stand-in holds no imagery, so none is made. */
public final class RoadViewByDate {
    private RoadViewByDate() {
    }
}
