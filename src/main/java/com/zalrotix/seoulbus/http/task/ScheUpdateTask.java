package com.zalrotix.seoulbus.http.task;

import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.model.api.Sche;

import api.ApiUrls;
import callback.ArrivalCallback;

/** Saves the changes of an existing schedule (the one with its _id). */
public class ScheUpdateTask extends HttpTask {

    public ScheUpdateTask(ArrivalCallback callback, Sche sche) {
        super(callback);
        addHeader(ApiUrls.AUTH_HEADER, UserSession.instance.getAuthToken());
        setMethod(Method.PUT);
        setBody(sche.serialize());
    }

    @Override
    protected String buildUrl() {
        return ApiUrls.SCHES;
    }
}
