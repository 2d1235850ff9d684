/*
 * Runs the alarm screen for one bus at one stop through its AlarmActivity. On creation it attaches
 * the adapter and a layout listener, then fetches the line's stops and, in either outcome, the
 * arrivals. Each arrival fetch re-posts itself on the main handler while the screen is resumed.
 * Status events from the alarm services mark the alarmed vehicle or destination in the adapter.
 * Taps from the adapter either broadcast a disable for the alarm already shown or start a service
 * once the notification permission (and, for get-off, the location permission) is granted.
 */
package presenter;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.AlarmActivity;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmActivity;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmService;
import com.zalrotix.seoulbus.alarm.getoff.TravelSection;
import com.zalrotix.seoulbus.alarm.geton.GetOnAlarmService;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AlarmStatusCallback;
import com.zalrotix.seoulbus.common.LayoutChangeListener;
import com.zalrotix.seoulbus.common.PermissionCallback;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.event.GetOnAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;

import java.util.ArrayList;
import java.util.List;

import api.ApiUrls;
import arrival.ArrivalListUtils;
import callback.ArrivalCallback;
import network.RequestCache;
import prefs.AppPreferences;
import request.ArrivalRequest;
import util.JsonUtil;
import util.NotificationHelper;
import util.ToastUtils;

/**
 * Drives the alarm screen of one bus at one stop: the bus's next vehicles, each with a get-on alarm
 * toggle, and the stops after this one on the line, where picking a stop starts the get-off alarm
 * to it. Arrivals refresh on the auto-refresh interval while the screen is shown.
 */
public class AlarmPresenter {

    /**
     * Source of the bus, the stop and the stop's order on the line; every fetch and check reads
     * them from here.
     */
    private final AlarmActivity activity;
    /**
     * Gets this presenter so row taps can call onGetOnAlarmClicked and onGetOffAlarmClicked.
     */
    private final AlarmAdapter adapter = new AlarmAdapter(this);
    /**
     * Main-looper handler that holds the pending autoRefresh; removeCallbacks on it cancels a
     * queued refresh.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * May be null; every use checks it first.
     */
    private AlarmStatusCallback statusListener;

    /**
     * Null until fetchStops matches this screen's stop; a route mismatch or a failure leaves it
     * unset.
     */
    private List<BusStop> lineStops;
    /** Index of this screen's stop in lineStops; its line order is stopIndex + 1. */
    private int stopIndex = -1;
    /**
     * Set by the first successful arrival parse; before that, onResume leaves the fetching to the
     * fetchStops chain.
     */
    private boolean loaded;
    /**
     * Raised together with loaded and cleared by the layout listener, so onLoaded fires once,
     * after the first arrivals are bound.
     */
    private boolean loadedPending;
    /**
     * Checked in onComplete so a request still in flight after onPause does not schedule another
     * refresh.
     */
    private boolean resumed;
    /** An alarm start that waits for the notification permission. */
    private Runnable pendingStart;

    /**
     * Passes refresh=false, so automatic reloads never call onRefreshed.
     */
    private final Runnable autoRefresh = new Runnable() {
        @Override
        public void run() {
            fetchArrivals(false);
        }
    };

    public AlarmPresenter(AlarmActivity activity) {
        this.activity = activity;
    }

    public void onInitCreated() {
        // The adapter and listener go in before any fetch, so the first arrival result has rows
        // and a listener to report to.
        activity.getRecyclerView().setAdapter(adapter);
        activity.setLayoutListener(new LayoutChangeListener() {
            @Override
            public void onLayoutCompleted() {
                // onLoaded restores the scroll position, so it waits until the rows are laid out;
                // posted, as the status answers it asks for change the rows.
                if (loadedPending && adapter.getItemCount() > 0) {
                    // Cleared before posting, so later layouts of the same rows do not call
                    // onLoaded again.
                    loadedPending = false;
                    if (statusListener != null) {
                        activity.getRecyclerView().post(statusListener::onLoaded);
                    }
                }
            }
        });
        // Without a bus or stop, nothing is fetched; fetchArrivals would otherwise dereference
        // them.
        if (hasTarget()) {
            fetchStops();
        }
    }

    public void setStatusListener(AlarmStatusCallback statusListener) {
        this.statusListener = statusListener;
    }

    public void requestUpdate() {
        if (!hasTarget()) {
            return;
        }
        // Empties the RequestCache singleton before the fetch; this is the only caller that passes
        // refresh=true, the sole path to onRefreshed.
        RequestCache.getInstance().clear();
        fetchArrivals(true);
    }

    public void showNotifyBeforeArrival() {
        activity.getRecyclerView().scrollToPosition(0);
        ToastUtils.show(R.string.alarm_choose_next_bus);
    }

    public void onGetOnStatusResponse(GetOnAlarmStatusResponseEvent event) {
        final boolean mine = event != null && isThisBus(event.getBusId())
                && TextUtils.equals(event.getBusStopId(), activity.getBusStop().getId())
                && event.getOrder() == activity.getStopOrder();
        // A null plate makes the adapter show no get-on alarm; events for another bus, stop or
        // order therefore clear the mark.
        final String plate = mine ? event.getVehiclePlateNumber() : null;
        // The adapter is touched only on the UI thread, via runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setGetOnPlate(plate);
            }
        });
    }

    public void onGetOffStatusResponse(GetOffAlarmStatusResponseEvent event) {
        final boolean mine = event != null && !event.getServiceEnded() && event.getBus() != null
                && event.getTravelBusStops() != null && isThisBus(event.getBus().getId());
        // The last travel stop's order. Example: offset 4 with 5 travel stops gives 4 + 5 - 1 = 8.
        // An ended service or a foreign bus gives -1, which clears the mark. Only the bus is
        // matched, not the stop.
        final int destinationOrder = mine ? event.getOrderOffset() + event.getTravelBusStops().size() - 1 : -1;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setGetOffDestinationOrder(destinationOrder);
            }
        });
    }

    public void onPause() {
        resumed = false;
        // Cancels the queued refresh; the flag above stops an in-flight request from queuing a new
        // one.
        handler.removeCallbacks(autoRefresh);
    }

    public void onResume() {
        resumed = true;
        if (!loaded) {
            return;
        }
        // Reloads at once; fetchArrivals also drops any refresh still queued.
        fetchArrivals(false);
        // Posted: the activity registers for the status events only after this returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (statusListener != null) {
                    statusListener.onCleared();
                }
            }
        });
    }

    public void onNotificationPermissionGranted() {
        if (pendingStart != null) {
            // Runs the waiting start once and then forgets it. A later tap that happens before the
            // grant replaces it, so only the last tap's start waits.
            pendingStart.run();
            pendingStart = null;
        }
    }

    void onGetOnAlarmClicked(final String plate) {
        // Tapping the vehicle that already has the alarm turns it off by broadcast instead of
        // restarting it.
        if (TextUtils.equals(plate, adapter.getGetOnPlate())) {
            sendDisable("com.zalrotix.seoulbus.DISABLE_GET_ON_ALARM");
            return;
        }
        startWithNotifications(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, GetOnAlarmService.class);
                // The service reads the bus, the stop, the order and the plate from these extras.
                intent.putExtra("EB", activity.getBus().serialize());
                intent.putExtra("EBS", activity.getBusStop().serialize());
                intent.putExtra("EO", activity.getStopOrder());
                intent.putExtra("EVPLN", plate);
                // One alarm at a time: a running one for another vehicle ends first.
                if (activity.isServiceRunning(GetOnAlarmService.class.getName())) activity.stopService(intent);
                // Started as a foreground service through ContextCompat.
                ContextCompat.startForegroundService(activity, intent);
            }
        });
    }

    void onGetOffAlarmClicked(final int lineIndex) {
        // lineIndex is a position in lineStops, so its order is lineIndex + 1. Example: index 7 is
        // order 8, which equals an active destination of 8, so the tap disables the alarm.
        if (lineIndex + 1 == adapter.getGetOffDestinationOrder()) {
            sendDisable("com.zalrotix.seoulbus.DISABLE_GET_OFF_ALARM");
            return;
        }
        startWithNotifications(new Runnable() {
            @Override
            public void run() {
                GlobalApplication app = GlobalApplication.getInstance();
                // Location is checked after notifications, inside the deferred start, so both
                // permissions are settled before the get-off alarm begins.
                if (app.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    startGetOffAlarm(lineIndex);
                    return;
                }
                // The callback is registered before the request is made, so the result has
                // somewhere to go; a denial and a rationale both end in the same toast.
                app.requestPermission(new PermissionCallback() {
                    @Override
                    public void onGranted(String[] permissions) {
                        startGetOffAlarm(lineIndex);
                    }

                    @Override
                    public void onDenied(String[] permissions) {
                        ToastUtils.show(R.string.permission_denied_error);
                    }

                    @Override
                    public void onShowRationale(String[] permissions) {
                        ToastUtils.show(R.string.permission_denied_error);
                    }
                });
                app.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        });
    }

    /** False while the screen finishes for lack of its bus or stop. */
    private boolean hasTarget() {
        return activity.getBus() != null && activity.getBusStop() != null;
    }

    private boolean isThisBus(String busId) {
        // False whenever the screen has no target, so status events are ignored then.
        return hasTarget() && TextUtils.equals(busId, activity.getBus().getId());
    }

    private void sendDisable(String action) {
        // setPackage keeps the disable broadcast inside this app's package.
        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()));
    }

    private void startWithNotifications(Runnable start) {
        // If notifications are already on, the start runs now; otherwise it waits in pendingStart
        // for onNotificationPermissionGranted.
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            start.run();
            return;
        }
        pendingStart = start;
        // Android 13 (TIRAMISU) added the runtime notification permission. Older versions have
        // nothing to request, so NotificationHelper handles the denial and the start stays
        // pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.requestNotificationPermission();
        } else {
            NotificationHelper.INSTANCE.onPermissionDenied(null);
        }
    }

    /** Hands the route geometry to the get-off alarm through the in-memory preference it reads. */
    private void startGetOffAlarm(final int destination) {
        final Bus bus = activity.getBus();
        // Copies the stops from this one to the destination, both included. Example: stopIndex 3
        // and destination 7 give subList(3, 8), five stops with orders 4 to 8.
        final List<BusStop> trip = new ArrayList<>(lineStops.subList(stopIndex, destination + 1));
        HttpTask task = new HttpTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String json) {
                List<TravelSection> sections = JsonUtil.parseTyped(JsonUtil.JsonMode.COMMON, json,
                        new TypeReference<List<TravelSection>>() {});
                // An empty or unparsable section list goes through the same failure toast as a
                // network error.
                if (sections == null || sections.isEmpty()) {
                    onFailure((ApiError) null);
                    return;
                }
                // Stored before the service starts, so the service finds the sections when it
                // begins.
                AppPreferences.putObject("get_off_bulk", sections);
                Intent intent = new Intent(activity, GetOffAlarmService.class);
                intent.putExtra("EB", bus.serialize());
                intent.putExtra("ETBSL", JsonUtil.toJson(JsonUtil.JsonMode.COMMON, trip));
                // With the example above this is 4; the status event then gives 4 + 5 - 1 = 8 =
                // destination + 1, which matches the row tap check.
                intent.putExtra("EOO", stopIndex + 1);
                if (activity.isServiceRunning(GetOffAlarmService.class.getName())) activity.stopService(intent);
                ContextCompat.startForegroundService(activity, intent);
                // Opens the get-off screen right after starting the service.
                activity.startActivity(new Intent(activity, GetOffAlarmActivity.class).putExtra("EIL", true));
            }

            @Override
            public void onFailure(ApiError error) {
                ToastUtils.show(R.string.please_retry_later);
            }
        }) {
            @Override
            protected String buildUrl() {
                // fromOrder and toOrder are 1-based orders, which is why both indexes get + 1.
                return url(ApiUrls.BUS_SECTIONS, "busId", bus.getId(),
                        "fromOrder", String.valueOf(stopIndex + 1), "toOrder", String.valueOf(destination + 1));
            }
        };
        // Shows loading for this user-started request; arrival polls run silently.
        task.setShowLoading(true);
        task.execute();
    }

    private void fetchStops() {
        new HttpTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String json) {
                List<BusStop> stops = JsonUtil.parseTyped(JsonUtil.JsonMode.COMMON, json,
                        new TypeReference<List<BusStop>>() {});
                int order = activity.getStopOrder();
                String stopId = activity.getBusStop().getId();
                int index = -1;
                if (stops != null) {
                    // With an order, the stop must sit exactly at order - 1. Example: order 3
                    // picks index 2, which is accepted only if that stop's id is this stop's.
                    index = order - 1;
                    // Without an order the stop's first visit on the line is taken.
                    for (int i = 0; order <= 0 && i < stops.size() && index < 0; i++) {
                        if (TextUtils.equals(stops.get(i).getId(), stopId)) {
                            index = i;
                        }
                    }
                }
                // A null list leaves index at -1, so the check stops before stops.size(). A stop
                // that is not at the expected place is reported as ROUTE_CHANGED, and lineStops
                // stays unset.
                if (index < 0 || index >= stops.size() || !TextUtils.equals(stops.get(index).getId(), stopId)) {
                    reportError("ROUTE_CHANGED");
                } else {
                    lineStops = stops;
                    stopIndex = index;
                    adapter.setStops(stops, index);
                }
                // Arrivals load even when the stops do not match, so the screen still shows its
                // vehicles.
                fetchArrivals(false);
            }

            @Override
            public void onFailure(ApiError error) {
                // Passes the API error code as text, or null when no ApiError came back.
                reportError(error != null ? String.valueOf(error.getCode()) : null);
                fetchArrivals(false);
            }
        }) {
            @Override
            protected String buildUrl() {
                return url(ApiUrls.BUS_STOPS, "busId", activity.getBus().getId());
            }
        }.execute();
    }

    private void fetchArrivals(final boolean refresh) {
        // Drops any queued refresh so manual, resume and automatic loads never stack.
        handler.removeCallbacks(autoRefresh);
        ArrivalRequest request = new ArrivalRequest(activity.getBusStop().getId(), activity.getBus().getId(),
                activity.getStopOrder(), new ArrivalCallback() {
            @Override
            public void onSuccess(String json) {
                List<BusVehicleArrival> arrivals = JsonUtil.parseTyped(JsonUtil.JsonMode.COMMON, json,
                        new TypeReference<List<BusVehicleArrival>>() {});
                if (arrivals == null) {
                    onFailure((ApiError) null);
                    return;
                }
                // ArrivalListUtils picks the arrival entry for this stop's order from the list.
                adapter.setArrival(ArrivalListUtils.findArrival(arrivals, activity.getStopOrder()));
                if (!loaded) {
                    // Only the first success raises both flags; later successes report
                    // onRefreshed, and only for manual refreshes.
                    loaded = true;
                    loadedPending = true;
                } else if (refresh && statusListener != null) {
                    statusListener.onRefreshed();
                }
            }

            @Override
            public void onFailure(ApiError error) {
                reportError(error != null ? String.valueOf(error.getCode()) : null);
            }

            @Override
            public void onComplete() {
                // postDelayed takes milliseconds; an interval of 0 or less turns auto-refresh off.
                int interval = AppPreferences.getAutoRefreshInterval();
                if (resumed && interval > 0) {
                    // Re-armed only while resumed, so a paused screen stops polling once its last
                    // request completes.
                    handler.postDelayed(autoRefresh, interval);
                }
            }
        });
        // Periodic arrival polls run without the loading indicator.
        request.setShowLoading(false);
        request.execute();
    }

    private void reportError(String code) {
        if (statusListener != null) {
            // A null code means no API error code was available.
            statusListener.onError(code);
        }
    }
}
