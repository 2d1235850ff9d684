package com.zalrotix.seoulbus.http.task;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.zalrotix.seoulbus.common.UserSession;

import java.io.IOException;
import java.util.Collections;

import api.ApiUrls;
import callback.ArrivalCallback;
import okhttp3.Response;

/**
 * The favourites sync call ({client_timestamp, items} in, {server_timestamp, items} out), sent on
 * the calling thread with the session's token. The caller reads and closes the response; a given
 * callback also gets the outcome on the main thread.
 */
public class HttpRequestTask {
    private final ArrivalCallback callback;
    private final JSONSerializable body;

    public HttpRequestTask(ArrivalCallback callback, JSONSerializable body) {
        this.callback = callback;
        this.body = body;
    }

    public Response execute() throws IOException {
        Response response = HttpTask.call(ApiUrls.FAVORITES_SYNC, HttpTask.Method.POST, body.serialize(),
                Collections.singletonMap(ApiUrls.AUTH_HEADER, UserSession.instance.getAuthToken()));
        if (callback != null) {
            HttpTask.deliver(callback, response.code(), response.peekBody(Long.MAX_VALUE).string(), null);
        }
        return response;
    }
}
