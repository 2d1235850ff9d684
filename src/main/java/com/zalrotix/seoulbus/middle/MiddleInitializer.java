package com.zalrotix.seoulbus.middle;

import android.os.Handler;

import network.RequestCache;

/**
 * Start-up of the middleware for the older tab screen: the handler gets 10002 once the middleware is
 * ready (MiddleWareLoader). The station data that the middleware hands out comes from the API server,
 * so resetting it drops the answers kept in RequestCache; the next requests ask the server again.
 */
public final class MiddleInitializer {

    private MiddleInitializer() {
    }

    public static void initialize(Handler handler) {
        MiddleWareLoader.load(handler);
    }

    public static void resetStationData() {
        RequestCache.getInstance().clear();
    }
}
