/*
 * Loads the bus line screen's data in two steps. A refresh fetches the line's stops, and on
 * success it fills the adapter, tells the activity and the listener, and then fetches bus
 * positions for the location view. Once the adapter reports itself active, later refreshes skip
 * the stops and fetch only positions. onInitCreated must run before refresh, because refresh uses
 * the adapter, and a listener must be set, because refresh calls it directly.
 */
package s;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.bus.BusDetailActivity;
import com.zalrotix.seoulbus.bus.BusLocationView;
import com.zalrotix.seoulbus.common.base.BaseDataController;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.VehicleLocationAndState;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import api.ApiUrls;
import callback.ArrivalCallback;
import util.JsonUtil;

/**
 * Data of the bus line screen: the line's stops, fetched once, and the positions of its buses,
 * fetched on every refresh and drawn by the BusLocationView.
 */
public class BusStopPresenter extends BaseDataController {
    private final BusDetailActivity activity;
    private final BusLocationView locationView;
    private StopSearchAdapter adapter;
    private PresenterListener listener;

    public BusStopPresenter(BusDetailActivity activity, BusLocationView locationView) {
        super(activity);
        this.activity = activity;
        this.locationView = locationView;
    }

    @Override
    public void onInitCreated() {
        super.onInitCreated();
        // Built once, from the bus the activity holds at this point.
        adapter = new StopSearchAdapter(activity.getBus());
        ((RecyclerView) activity.findViewById(R.id.busstop_recyclerview)).setAdapter(adapter);
    }

    public void setStatusListener(PresenterListener listener) {
        this.listener = listener;
    }

    public StopSearchAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void refresh() {
        final Bus bus = activity.getBus();
        // Nothing is fetched without a bus or once the activity is finishing, and the listener is
        // not called.
        if (bus == null || activity.isFinishing()) {
            return;
        }
        // onLoading comes before both fetch paths, including the positions-only one.
        listener.onLoading();
        if (adapter.isActive()) {
            requestLocations(bus);
            return;
        }
        new HttpTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                List<BusStop> stops = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body, new TypeReference<List<BusStop>>() {
                });
                // A body that cannot be parsed is handled as a failure with no error, so the
                // listener receives a null message.
                if (stops == null) {
                    onFailure((ApiError) null);
                } else if (stops.isEmpty()) {
                    // An empty stop list is reported as empty, and no positions are fetched.
                    activity.onBusStopsEmpty();
                    listener.onEmpty();
                } else {
                    adapter.setStops(stops);
                    activity.onBusStopsLoaded();
                    listener.onLoaded();
                    // Positions are fetched here only after a successful, non-empty stop load.
                    requestLocations(bus);
                }
            }

            @Override
            public void onFailure(ApiError error) {
                activity.onBusStopsFailed();
                listener.onError(error == null ? null : error.getMessage());
            }
        }) {
            @Override
            protected String buildUrl() {
                return url(ApiUrls.BUS_STOPS, "busId", bus.getId());
            }
        }.execute();
    }

    private void requestLocations(final Bus bus) {
        new HttpTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                // This parse uses JsonUtil's default mode, unlike the stop list, which is parsed
                // in COMMON mode.
                VehicleLocationAndState state = JsonUtil.fromJson(body, VehicleLocationAndState.class);
                if (state == null) {
                    onFailure((ApiError) null);
                    return;
                }
                locationView.setVehicles(state.getVehicleLocations());
                locationView.renderItems();
                listener.onRefreshed();
            }

            @Override
            public void onFailure(ApiError error) {
                // A failed position fetch is reported only to the listener; unlike a failed stop
                // load, the activity is not told.
                listener.onError(error == null ? null : error.getMessage());
            }
        }) {
            @Override
            protected String buildUrl() {
                return url(ApiUrls.BUS_LOCATIONS, "busId", bus.getId());
            }
        }.execute();
    }
}
