package com.kakao.vectormap;

/** Stand-in for the map SDK's gesture kind: the stand-in has no gestures, so every camera move is Unknown. */
public enum GestureType {
    Unknown
}
