package com.zalrotix.seoulbus.http.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.model.api.ApiError;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callback.ArrivalCallback;
import config.ApiClientSetup;
import network.RequestCache;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import util.JsonUtil;
import util.Logger;

/**
 * One call to the app's API server: the subclass gives the URL (buildUrl), method, headers and JSON
 * body; execute() sends it on a background thread and hands the answer to the ArrivalCallback on the
 * main thread. A failed connection is tried once more when shouldRetry() allows it.
 */
public abstract class HttpTask {

    public enum Method { GET, POST, PUT, DELETE }

    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final ArrivalCallback callback;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Method method = Method.GET;
    private String body;
    private boolean showLoading;

    protected HttpTask(ArrivalCallback callback) {
        this.callback = callback;
    }

    protected abstract String buildUrl();

    /** Whether a request that could not reach the server is sent once more; GETs only by default. */
    protected boolean shouldRetry() {
        return method == Method.GET;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Shows the current screen's progress dialog while the request runs. */
    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    /** base with the query parameters given as name, value pairs; a null value is left out. */
    protected static String url(String base, String... namesAndValues) {
        HttpUrl.Builder builder = HttpUrl.parse(base).newBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                builder.addQueryParameter(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return builder.build().toString();
    }

    public void execute() {
        Activity activity = showLoading ? GlobalApplication.getInstance().getCurrentActivity() : null;
        final BaseActivity loading = activity instanceof BaseActivity ? (BaseActivity) activity : null;
        if (loading != null) {
            loading.showProgressDialog(null);
        }
        if (callback != null) {
            callback.onStart();
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Outcome outcome;
                long cacheAge = -1;
                try {
                    String url = buildUrl();
                    String cached = method == Method.GET ? RequestCache.getInstance().get(url) : null;
                    cacheAge = cached != null ? RequestCache.getInstance().getAge(url) : -1;
                    outcome = cached != null ? new Outcome(200, cached) : send(url);
                    if (cached == null && outcome.ok() && method == Method.GET) {
                        RequestCache.getInstance().put(url, outcome.body);
                    }
                } catch (RuntimeException e) {
                    Logger.logException(e);
                    outcome = new Outcome(0, null);
                }
                deliver(callback, outcome.status, outcome.body, loading, cacheAge);
            }
        });
    }

    private Outcome send(String url) {
        for (int attempt = 0; ; attempt++) {
            try (Response response = call(url, method, body, headers)) {
                return new Outcome(response.code(), response.body() != null ? response.body().string() : "");
            } catch (IOException e) {
                Logger.log("[HTTP] " + method + " " + url + " failed: " + e);
                if (attempt > 0 || !shouldRetry()) {
                    return new Outcome(0, null);
                }
            }
        }
    }

    /** Sends one request on the calling thread; the caller closes the response. */
    static Response call(String url, Method method, String body, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        RequestBody requestBody = body == null ? null : RequestBody.create(JSON, body);
        if (requestBody == null && method != Method.GET && method != Method.DELETE) {
            requestBody = RequestBody.create(JSON, "");
        }
        builder.method(method.name(), requestBody);
        return ApiClientSetup.getClient().newCall(builder.build()).execute();
    }

    /** GET on the calling thread, with the session's token when signed in. */
    public static com.zalrotix.util.ApiResponse get(String url) throws IOException {
        return sendNow(url, Method.GET, null, null);
    }

    /** POST of the fields as one JSON object, on the calling thread. */
    public static com.zalrotix.util.ApiResponse post(String url, Map<String, String> data) throws IOException {
        return sendNow(url, Method.POST, JsonUtil.toJson(JsonUtil.JsonMode.API, data), null);
    }

    /** POST of a JSON body, on the calling thread. */
    public static com.zalrotix.util.ApiResponse post(String url, String json) throws IOException {
        return sendNow(url, Method.POST, json, null);
    }

    /** POST without a body, on the calling thread. */
    public static com.zalrotix.util.ApiResponse request(String url) throws IOException {
        return sendNow(url, Method.POST, null, null);
    }

    /** GET whose body is read in the given character set. */
    public static com.zalrotix.util.ApiResponse fetch(String url, String encoding) throws IOException {
        return sendNow(url, Method.GET, null, encoding);
    }

    private static com.zalrotix.util.ApiResponse sendNow(String url, Method method, String body, String encoding) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(api.ApiUrls.AUTH_HEADER, com.zalrotix.seoulbus.common.UserSession.instance.getAuthToken());
        try (Response response = call(url, method, body, headers)) {
            String text = response.body() == null ? "" : encoding == null ? response.body().string()
                    : new String(response.body().bytes(), encoding);
            return new com.zalrotix.util.ApiResponse(response.code(), text);
        }
    }

    /** Hands an answer (status 0: none) to the callback on the main thread, after closing the progress dialog. */
    static void deliver(final ArrivalCallback callback, int status, String body, final BaseActivity loading) {
        deliver(callback, status, body, loading, -1);
    }

    /** As deliver; an answer from the cache (cacheAge 0 or more, in ms) goes to onCachedResponse. */
    static void deliver(final ArrivalCallback callback, int status, String body, final BaseActivity loading,
                        final long cacheAge) {
        final Outcome outcome = new Outcome(status, body);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (loading != null) {
                    loading.dismissProgressDialog();
                }
                if (callback == null) {
                    return;
                }
                if (outcome.ok() && cacheAge >= 0) {
                    callback.onCachedResponse(outcome.body, cacheAge);
                } else if (outcome.ok()) {
                    callback.onResponse(outcome.body);
                } else if (outcome.status == 0) {
                    callback.onFailure();
                } else {
                    callback.onError(outcome.toApiError());
                }
                callback.onComplete();
            }
        });
    }

    /** Status and body of an answer; status 0 when there was none. */
    private static final class Outcome {
        final int status;
        final String body;

        Outcome(int status, String body) {
            this.status = status;
            this.body = body;
        }

        boolean ok() {
            return status >= 200 && status < 300;
        }

        /** The server's ApiError, or one carrying the HTTP status when the body is not one. */
        ApiError toApiError() {
            ApiError error = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body, ApiError.class);
            if (error == null || error.getCode() == 0) {
                error = new ApiError();
                error.setCode(status);
                error.setMessage(body);
            }
            return error;
        }
    }
}
