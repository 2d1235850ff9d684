package com.zalrotix.seoulbus.legacy.http;

import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.legacy.LegacyFavoriteSyncManager;

import api.ApiUrls;
import callback.ArrivalCallback;

/** POSTs the older favourites' sync model ({token, items}) to the given address for the signed-in user. */
public class LegacyFavoriteSyncRequest extends HttpTask {
    private final String url;

    public LegacyFavoriteSyncRequest(ArrivalCallback callback, LegacyFavoriteSyncManager.SyncModel model, String url) {
        super(callback);
        this.url = url;
        setMethod(Method.POST);
        setBody(model.serialize());
        addHeader(ApiUrls.AUTH_HEADER, UserSession.instance.getAuthToken());
    }

    @Override
    protected String buildUrl() {
        return url;
    }
}
