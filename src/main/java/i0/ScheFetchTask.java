/*
 * Requests the schedules endpoint, adding the current session's auth token as a header when the
 * task is constructed rather than when it runs.
 */
package i0;

import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.http.task.HttpTask;

import api.ApiUrls;
import callback.ArrivalCallback;

/** Asks for the signed-in user's arrival schedules: {"items": [model.api.Sche]}. */
public class ScheFetchTask extends HttpTask {

    public ScheFetchTask(ArrivalCallback callback) {
        super(callback);
        addHeader(ApiUrls.AUTH_HEADER, UserSession.instance.getAuthToken());
    }

    @Override
    protected String buildUrl() {
        return ApiUrls.SCHES;
    }
}
