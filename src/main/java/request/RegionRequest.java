package request;

import com.zalrotix.seoulbus.http.task.HttpTask;

import api.ApiUrls;
import callback.ArrivalCallback;

/** Asks for the list of regions the app serves: model.api.RegionResult. */
public class RegionRequest extends HttpTask {

    public RegionRequest(ArrivalCallback callback) {
        super(callback);
    }

    @Override
    protected String buildUrl() {
        return ApiUrls.REGIONS;
    }
}
