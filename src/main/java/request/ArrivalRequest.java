package request;

import com.zalrotix.seoulbus.http.task.HttpTask;

import api.ApiUrls;
import callback.ArrivalCallback;

/**
 * Asks for the arrivals of one line at one stop (the stop's place on the line given by order):
 * a list of model.domain.BusVehicleArrival. Shows the screen's progress dialog unless turned off.
 */
public class ArrivalRequest extends HttpTask {
    private final String busStopId;
    private final String busId;
    private final Integer order;

    public ArrivalRequest(String busStopId, String busId, Integer order, ArrivalCallback callback) {
        super(callback);
        this.busStopId = busStopId;
        this.busId = busId;
        this.order = order;
        setShowLoading(true);
    }

    /** The arrivals of every line at the stop. */
    public ArrivalRequest(String busStopId, ArrivalCallback callback) {
        this(busStopId, null, null, callback);
    }

    @Override
    protected String buildUrl() {
        return url(ApiUrls.ARRIVALS, "busStopId", busStopId, "busId", busId,
                "order", order != null && order > 0 ? String.valueOf(order) : null);
    }
}
