package com.kakao.vectormap;

import android.content.Context;
import android.util.Log;

/** Stand-in for the map SDK's set-up: records that the app initialised it; no key is checked and no server contacted. */
public final class KakaoMapSdk {
    static volatile boolean initialized;

    private KakaoMapSdk() {
    }

    public static void init(Context context, String appKey, KakaoMapPhase phase) {
        initialized = true;
        Log.i("MapSdk", "map stand-in ready (" + phase + "): nothing is drawn");
    }
}
