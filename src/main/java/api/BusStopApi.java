/*
 * Holds one stop id and turns it into the busStopId query of the request built on BUS_STOP.
 */
package api;

import com.zalrotix.seoulbus.http.task.HttpTask;

import callback.ArrivalCallback;

/** Asks for one stop by id: model.domain.BusStop. */
public class BusStopApi extends HttpTask {
    private final String busStopId;

    public BusStopApi(String busStopId, ArrivalCallback callback) {
        super(callback);
        this.busStopId = busStopId;
    }

    @Override
    protected String buildUrl() {
        // The callback given to the constructor receives the answer.
        return url(ApiUrls.BUS_STOP, "busStopId", busStopId);
    }
}
