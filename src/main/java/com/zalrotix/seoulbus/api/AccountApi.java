package com.zalrotix.seoulbus.api;

import android.content.Context;

import com.zalrotix.seoulbus.api.models.User;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.util.ApiResponse;

import java.util.concurrent.Future;

import api.ApiUrls;
import executor.BackgroundExecutor;
import okhttp3.Request;
import util.Logger;

/** The older account calls: closing the account's session on the server and reloading the account. */
public final class AccountApi {

    private AccountApi() {
    }

    /** Closes the session of the given token on the server, in the background; the future ends with it. */
    public static Future<?> deleteAccount(final String id, final String token) {
        return BackgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(ApiUrls.SESSION).header(ApiUrls.AUTH_HEADER, token).delete().build();
                try {
                    config.ApiClientSetup.getClient().newCall(request).execute().close();
                    Logger.info("[Account] session closed for " + id);
                } catch (java.io.IOException e) {
                    Logger.warn(e);
                }
            }
        });
    }

    /** Reloads the signed-in user's account from the server into the session, in the background. */
    public static void request(Context context) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiResponse response = HttpTask.get(ApiUrls.LEGACY_ACCOUNT);
                    if (response.isSuccess() && UserSession.instance.isLoggedIn()) {
                        UserSession.instance.setUser(new User(response.getData()));
                    }
                } catch (java.io.IOException e) {
                    Logger.warn(e);
                }
            }
        });
    }
}
