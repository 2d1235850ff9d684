package com.zalrotix.seoulbus.http.task;

import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.model.api.Sche;

import api.ApiUrls;
import callback.ArrivalCallback;

/** Creates a new schedule, after which the server announces the arrivals at its times. */
public class Announcer extends HttpTask {

    public Announcer(ArrivalCallback callback, Sche sche) {
        super(callback);
        addHeader(ApiUrls.AUTH_HEADER, UserSession.instance.getAuthToken());
        setMethod(Method.POST);
        setBody(sche.serialize());
    }

    @Override
    protected String buildUrl() {
        return ApiUrls.SCHES;
    }
}
