package i0;

import com.zalrotix.seoulbus.http.task.HttpTask;

import api.ApiUrls;
import callback.ArrivalCallback;

/** Asks for the current speeds between the stops of a whole line: a list of model.domain.BusSpeedLink. */
public class SpeedLinkFetcher extends HttpTask {
    private final String busId;

    public SpeedLinkFetcher(String busId, ArrivalCallback callback) {
        super(callback);
        this.busId = busId;
    }

    @Override
    protected String buildUrl() {
        return url(ApiUrls.BUS_SPEED_LINKS, "busId", busId);
    }
}
