package com.zalrotix.seoulbus.http.task;

import api.ApiUrls;
import callback.ArrivalCallback;

/** Asks for the terms and the user's agreements, with the session's token: model.api.TermsResult. */
public class FetchTermsTask extends HttpTask {

    public FetchTermsTask(ArrivalCallback callback, String authToken) {
        super(callback);
        addHeader(ApiUrls.AUTH_HEADER, authToken);
    }

    @Override
    protected String buildUrl() {
        return ApiUrls.TERMS;
    }
}
