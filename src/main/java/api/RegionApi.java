package api;

import com.zalrotix.seoulbus.http.task.HttpTask;

import callback.ArrivalCallback;

/** Asks which region a point (WTM metres) lies in: model.domain.Region. */
public class RegionApi extends HttpTask {
    private final double x;
    private final double y;

    public RegionApi(ArrivalCallback callback, double x, double y) {
        super(callback);
        this.x = x;
        this.y = y;
    }

    @Override
    protected String buildUrl() {
        return url(ApiUrls.REGION, "x", String.valueOf(x), "y", String.valueOf(y));
    }
}
