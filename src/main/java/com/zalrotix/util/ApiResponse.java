package com.zalrotix.util;

import com.zalrotix.seoulbus.model.api.ApiError;

import util.JsonUtil;

/**
 * One answer of the app's server, as the synchronous calls of HttpTask (get, post, request, fetch)
 * return it: the HTTP status and the body text. A failed answer carries the server's ApiError body,
 * whose message getMessage() gives.
 */
public class ApiResponse {
    private final int status;
    private final String body;

    public ApiResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }

    public boolean isSuccessful() {
        return isSuccess();
    }

    public String getBody() {
        return body;
    }

    public String getData() {
        return body;
    }

    /** The server's error message; null for a success or a body that is no ApiError. */
    public String getMessage() {
        if (isSuccess()) return null;
        ApiError error = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body, ApiError.class);
        return error == null ? null : error.getMessage();
    }
}
