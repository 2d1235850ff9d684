package request;

import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.http.task.HttpTask;

import api.ApiUrls;
import callback.ArrivalCallback;

/** Asks the server for the app check (latest versions, banners, notices, themes): model.api.Check. */
public class AppCheckRequest extends HttpTask {

    public AppCheckRequest(ArrivalCallback callback) {
        super(callback);
    }

    @Override
    protected String buildUrl() {
        return url(ApiUrls.APP_CHECK, "clientVersion", GlobalApplication.getInstance().getVersionName());
    }
}
