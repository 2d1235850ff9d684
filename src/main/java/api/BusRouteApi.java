/*
 * Holds one line id and turns it into the busId query of the route request built on BUS_ROUTE.
 */
package api;

import com.zalrotix.seoulbus.http.task.HttpTask;

import callback.ArrivalCallback;

/** Asks for the path a line drives: model.domain.BusPathPolyline. */
public class BusRouteApi extends HttpTask {
    private final String busId;

    public BusRouteApi(String busId, ArrivalCallback callback) {
        super(callback);
        this.busId = busId;
    }

    @Override
    protected String buildUrl() {
        // The callback given to the constructor receives the answer.
        return url(ApiUrls.BUS_ROUTE, "busId", busId);
    }
}
