package com.zalrotix.seoulbus.http.task;

import java.util.List;

import api.ApiUrls;
import callback.ArrivalCallback;
import util.JsonUtil;

/** Sends changed agreements to terms the user has already answered (each terms meta with AGREE or DISAGREE). */
public class SubmitChangesTask extends HttpTask {

    public SubmitChangesTask(ArrivalCallback callback, String authToken, List<PostTermData> terms) {
        super(callback);
        addHeader(ApiUrls.AUTH_HEADER, authToken);
        setMethod(Method.POST);
        setBody(JsonUtil.toJson(JsonUtil.JsonMode.COMMON, terms));
    }

    @Override
    protected String buildUrl() {
        return ApiUrls.TERMS_CHANGES;
    }
}
