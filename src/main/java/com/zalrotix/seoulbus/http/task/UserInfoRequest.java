/*
 * A GET with the session's token read at construction; HttpTask caches successful GETs by URL, so
 * a repeat may be answered from RequestCache.
 */
package com.zalrotix.seoulbus.http.task;

import com.zalrotix.seoulbus.common.UserSession;

import api.ApiUrls;
import callback.ArrivalCallback;

/** Asks for the signed-in user's account: model.api.User. */
public class UserInfoRequest extends HttpTask {

    public UserInfoRequest(ArrivalCallback callback) {
        super(callback);
        addHeader(ApiUrls.AUTH_HEADER, UserSession.instance.getAuthToken());
    }

    @Override
    protected String buildUrl() {
        return ApiUrls.USER_INFO;
    }
}
