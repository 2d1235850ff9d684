package com.zalrotix.seoulbus.middle;

import android.os.Handler;

/** The same job as {@link MiddleWareLoader#load}: the handler gets 10002 once the middleware is ready. */
public final class MiddleWareRegistry {

    private MiddleWareRegistry() {
    }

    public static void register(Handler handler) {
        MiddleWareLoader.load(handler);
    }
}
