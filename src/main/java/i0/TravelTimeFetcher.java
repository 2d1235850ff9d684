package i0;

import com.zalrotix.seoulbus.http.task.HttpTask;

import api.ApiUrls;
import callback.ArrivalCallback;

/**
 * Asks how long a line takes from the current stop to the destination (both with their order on
 * the line): model.domain.EstimatedTravelTime.
 */
public class TravelTimeFetcher extends HttpTask {
    private final String busId;
    private final String busStopId;
    private final int order;
    private final String destBusStopId;
    private final int destOrder;

    public TravelTimeFetcher(String busId, String busStopId, int order, String destBusStopId, int destOrder,
                             ArrivalCallback callback) {
        super(callback);
        this.busId = busId;
        this.busStopId = busStopId;
        this.order = order;
        this.destBusStopId = destBusStopId;
        this.destOrder = destOrder;
    }

    @Override
    protected String buildUrl() {
        return url(ApiUrls.TRAVEL_TIME, "busId", busId, "busStopId", busStopId, "order", String.valueOf(order),
                "destBusStopId", destBusStopId, "destOrder", String.valueOf(destOrder));
    }
}
