package com.zalrotix.seoulbus.middle;

import android.os.Handler;

/**
 * Makes the middleware ready and tells the handler so with message {@link #MSG_READY} (10002). The
 * middleware is JsCallbackSender, which asks the app's API server (api.ApiUrls) directly, so it is
 * always ready: the message is queued at once.
 */
public final class MiddleWareLoader {

    public static final int MSG_READY = 10002;

    private MiddleWareLoader() {
    }

    public static void load(Handler handler) {
        handler.sendEmptyMessage(MSG_READY);
    }
}
