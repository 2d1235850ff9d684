/*
 * Loads the arrivals of every line at the activity's stop and shows them in its RecyclerView.
 * onInitCreated must run before any answer comes back, because onSuccess calls the adapter created
 * there. refresh sends one ArrivalRequest for the stop id. onSuccess parses the body, sorts the
 * lines by the stored rule, replaces the store's rows with one VehicleArrivalItem per line, and
 * then notifies the adapter and the base class. A body that does not parse is routed to onFailure
 * with a null error. reload clears the RequestCache instance before it asks again.
 */
package arrival;

import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.common.ArrivalAdapter;
import com.zalrotix.seoulbus.common.base.BaseDataController;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import callback.ArrivalCallback;
import network.RequestCache;
import prefs.AppPreferences;
import request.ArrivalRequest;
import util.JsonUtil;

/**
 * Arrivals of every line at the stop screen's stop, refreshed on the auto-refresh interval and
 * sorted by the rule chosen in the settings: 1 by bus type and name, 2 by the next arrival first.
 */
public class BusStopPresenter extends BaseDataController {
    /**
     * Matches a run of digits; compareNumbered looks only at the first run in each text.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final BusStopDetailActivity activity;
    private final ArrivalStore arrivalStore = new ArrivalStore();
    private ArrivalAdapter adapter;

    public BusStopPresenter(BusStopDetailActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onInitCreated() {
        super.onInitCreated();
        adapter = new ArrivalAdapter(arrivalStore, activity.getBusStop());
        activity.getRecyclerView().setAdapter(adapter);
    }

    public ArrivalStore getArrivalStore() {
        return arrivalStore;
    }

    /** Asks the server again now, without the short-lived answer cache. */
    public void reload() {
        RequestCache.getInstance().clear();
        requestUpdate();
    }

    @Override
    public void refresh() {
        // Without a stop nothing is sent and no refresh start is reported.
        if (activity.getBusStop() == null) {
            return;
        }
        notifyRefreshStarted();
        ArrivalRequest request = new ArrivalRequest(activity.getBusStop().getId(), null, null, new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                List<BusVehicleArrival> arrivals = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body, new TypeReference<List<BusVehicleArrival>>() {
                });
                // Parsing gave nothing, so this is handled as an error without details, and the
                // rows already shown stay as they were.
                if (arrivals == null) {
                    onFailure((ApiError) null);
                    return;
                }
                sort(arrivals, AppPreferences.getBusStopSortingRule());
                // Clearing first makes the rows match only the latest answer, so a line missing
                // from it disappears from the list.
                arrivalStore.getItems().clear();
                for (BusVehicleArrival arrival : arrivals) {
                    arrivalStore.getItems().add(new VehicleArrivalItem(arrival));
                }
                adapter.notifyDataSetChanged();
                notifyRefreshCompleted();
            }

            @Override
            public void onFailure(ApiError error) {
                notifyError(error == null ? null : error.getMessage());
            }
        });
        request.setShowLoading(false);
        request.execute();
    }

    private static void sort(List<BusVehicleArrival> arrivals, final int rule) {
        Collections.sort(arrivals, new Comparator<BusVehicleArrival>() {
            @Override
            public int compare(BusVehicleArrival a, BusVehicleArrival b) {
                // Rule 2 puts the line with the earlier first bus first, and lines with no time
                // last. Equal times, and any other rule, fall through to type and then name. For
                // example, lines at 60 s and 300 s sort in that order whatever their names.
                int result = rule == 2 ? Integer.compare(firstArrival(a), firstArrival(b)) : 0;
                if (result == 0) {
                    result = compareNumbered(a.getBus().getType(), b.getBus().getType());
                }
                return result != 0 ? result : compareNumbered(a.getBus().getName(), b.getBus().getName());
            }
        });
    }

    /** Seconds until the first bus of the line, or Integer.MAX_VALUE when none is coming. */
    private static int firstArrival(BusVehicleArrival arrival) {
        // Uses the first vehicle of the first BusArrival as the answer lists them, not the
        // smallest time over all vehicles.
        List<BusArrival> busArrivals = arrival.getBusArrivals();
        if (busArrivals == null || busArrivals.isEmpty() || busArrivals.get(0).getVehicleArrivals() == null
                || busArrivals.get(0).getVehicleArrivals().isEmpty()) {
            return Integer.MAX_VALUE;
        }
        VehicleArrival vehicle = busArrivals.get(0).getVehicleArrivals().get(0);
        return vehicle.getArrivalTime() == null ? Integer.MAX_VALUE : vehicle.getArrivalTime();
    }

    /** By the first number in the text ("9" before "100"), then alphabetically. */
    private static int compareNumbered(String a, String b) {
        a = a == null ? "" : a;
        b = b == null ? "" : b;
        Matcher ma = NUMBER.matcher(a);
        Matcher mb = NUMBER.matcher(b);
        // Numbers decide only when both texts hold digits, so "9" comes before "100" although
        // "100" sorts first as text. "N15" and "15" tie on 15 and fall to text order, which puts
        // "15" first.
        if (ma.find() && mb.find()) {
            int result = Long.compare(Long.parseLong(ma.group()), Long.parseLong(mb.group()));
            if (result != 0) {
                return result;
            }
        }
        return a.compareTo(b);
    }
}
