package callback;

import android.text.TextUtils;

import com.zalrotix.seoulbus.model.api.ApiError;

/**
 * Result of one call to the app's API server, delivered on the main thread. A caller overrides the
 * methods it cares about; the others pass the outcome on: onResponse to onSuccess (onEmpty for an
 * empty body), onFailure() (no answer) to onError() and onError(null), onError(ApiError) to
 * onApiError and onFailure(ApiError). onComplete follows every outcome. onStart comes when the
 * request is sent; an answer from the cache comes to onCachedResponse with its age.
 */
public abstract class ArrivalCallback {

    public void onStart() {
    }

    /** An answer kept from an earlier request, ageMillis old; by default handled as a new one. */
    public void onCachedResponse(String body, long ageMillis) {
        onResponse(body);
    }

    /** The request was given up before an answer. */
    public void onCancelled() {
    }

    public void onResponse(String body) {
        if (TextUtils.isEmpty(body)) {
            onEmpty();
        } else {
            onSuccess(body);
        }
    }

    public void onSuccess(String body) {
    }

    /** An answer without a body; treated as an error without details. */
    public void onEmpty() {
        onError((ApiError) null);
    }

    /** The server could not be reached or the connection broke. */
    public void onFailure() {
        onError();
    }

    public void onError() {
        onError((ApiError) null);
    }

    /** The server answered with an error; null when there are no details. */
    public void onError(ApiError error) {
        onApiError(error);
    }

    public void onApiError(ApiError error) {
        onFailure(error);
    }

    public void onFailure(ApiError error) {
    }

    public void onComplete() {
    }
}
