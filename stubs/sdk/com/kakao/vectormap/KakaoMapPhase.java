package com.kakao.vectormap;

/** Stand-in for the map SDK's server phase; the stand-in contacts no server either way. */
public enum KakaoMapPhase {
    SANDBOX, REAL
}
