/*
 * Supplies the rows of a bus-stop widget's list. On each data change it reads the widget's stored
 * settings and asks the get-on alarm service for its status. It then blocks the host's worker
 * thread for up to ten seconds to fetch the stop's arrivals, picks one arrival per configured bus,
 * and swaps the widget's spinner for its list. Alarm status comes through the event bus into a
 * volatile field that getViewAt reads. Each row carries fill-in intents whose actions all start
 * with the provider prefix.
 */
package remoteviews;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.AlarmState;
import com.zalrotix.seoulbus.event.GetOnAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import alarmrequest.AlarmRequests;
import arrival.ArrivalListUtils;
import callback.ArrivalCallback;
import eventbus.EventBus;
import formatter.TextFormatter;
import repository.AppWidgetConfigRepository;
import request.ArrivalRequest;
import subscriber.EventSubscriber;
import util.ArrivalChecker;
import util.ArrivalUtils;
import util.JsonUtil;
import util.ResourceUtils;

/**
 * The rows of a bus-stop widget: each of its buses with the next two arrivals at its stop, asked of
 * the server whenever the list is loaded (on the host's worker thread), after which the widget
 * shows the list in place of its spinner. A row opens the bus screen; its alarm button opens the
 * get-on alarm popup, or stops the get-on alarm that runs for that bus.
 */
public class StationArrivalViewFactory implements RemoteViewsService.RemoteViewsFactory, EventSubscriber {
    /**
     * Every row action is this prefix followed by OPEN_BUS_DETAIL, STOP_ALARM or OPEN_ALARM_POPUP.
     */
    private static final String ACTION_PREFIX = "com.zalrotix.seoulbus.appwidget.providers.StationAppWidgetProvider.";

    private final Context context;
    private final int appWidgetId;
    private FavoriteBusStopItem busStop;
    private List<FavoriteBusItem> buses = new ArrayList<>();
    /**
     * Index-aligned with buses: arrivals.get(i) belongs to buses.get(i), and getViewAt allows that
     * entry to be null.
     */
    private List<BusArrival> arrivals = new ArrayList<>();
    /**
     * Volatile, so a status written by onEvent on another thread is seen when rows are built.
     */
    private volatile AlarmState alarmState;

    public StationArrivalViewFactory(Context context, Intent intent) {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent has no widget id extra.
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        // Registered for the factory's lifetime so alarm status events reach onEvent; onDestroy
        // unregisters it.
        EventBus.register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.unregister(this);
    }

    /** The get-on alarm's status, as its service answers or reports a change. */
    @Override
    public void onEvent(GetOnAlarmStatusResponseEvent event) {
        // A status with no bus id means no alarm is running, so the state is cleared and every row
        // shows its alarm as off.
        alarmState = event.getBusId() == null ? null : new AlarmState(event);
    }

    @Override
    public void onDataSetChanged() {
        AppWidgetConfigHolder config = AppWidgetConfigRepository.get(appWidgetId);
        // Without a stored stop, the earlier rows stay as they are and the spinner is not hidden.
        if (config == null || config.getConfigData() == null || config.getConfigData().getBusStop() == null) {
            return;
        }
        // This only sends the request; the answer arrives later through onEvent.
        AlarmRequests.requestGetOnStatus();
        List<BusVehicleArrival> loaded = load(config.getConfigData().getBusStop().getId());
        List<BusArrival> found = new ArrayList<>();
        // For each configured bus, keeps the stop's arrivals whose bus id matches, then lets
        // findArrival choose among them by the bus's order on its line.
        for (FavoriteBusItem bus : config.getConfigData().getBuses()) {
            List<BusVehicleArrival> ofBus = new ArrayList<>();
            for (BusVehicleArrival arrival : loaded) {
                if (arrival.getBus() != null && TextUtils.equals(arrival.getBus().getId(), bus.getId())) {
                    ofBus.add(arrival);
                }
            }
            found.add(ArrivalListUtils.findArrival(ofBus, bus.getOrder()));
        }
        // The fields are replaced together after the slow load, so getCount and getViewAt see
        // buses and arrivals of the same length.
        busStop = config.getConfigData().getBusStop();
        buses = new ArrayList<>(config.getConfigData().getBuses());
        arrivals = found;

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidgetId);
        if (info != null) {
            // A partial update changes only these two views and leaves the rest of the widget as
            // it is.
            RemoteViews views = new RemoteViews(context.getPackageName(), info.initialLayout);
            views.setViewVisibility(R.id.progress, View.GONE);
            views.setViewVisibility(R.id.arriveinfo_wrap, View.VISIBLE);
            manager.partiallyUpdateAppWidget(appWidgetId, views);
        }
    }

    /** The arrivals at the stop; empty when the server gives none within 10 seconds. */
    private static List<BusVehicleArrival> load(String busStopId) {
        final List<BusVehicleArrival> result = new ArrayList<>();
        // The latch lets this worker thread wait for the request's callbacks; onComplete releases
        // it.
        final CountDownLatch answered = new CountDownLatch(1);
        ArrivalRequest request = new ArrivalRequest(busStopId, new ArrivalCallback() {
            @Override
            public void onCachedResponse(String body, long ageMillis) {
                // A cached body is older than the present, so every arrival time is lowered by the
                // cache age in whole seconds; for example, 45000 ms takes 45 seconds off each
                // time. Java locks are reentrant, so the lock taken again inside onSuccess does
                // not block.
                synchronized (result) {
                    onSuccess(body);
                    for (BusVehicleArrival arrival : result) {
                        arrival.deductArrivalTime((int) (ageMillis / 1000));
                    }
                }
            }

            @Override
            public void onSuccess(String body) {
                List<BusVehicleArrival> list = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body,
                        new TypeReference<List<BusVehicleArrival>>() {
                        });
                if (list != null) {
                    ArrivalListUtils.normalize(list);
                    synchronized (result) {
                        result.addAll(list);
                    }
                }
            }

            @Override
            public void onComplete() {
                answered.countDown();
            }
        });
        // ArrivalRequest turns the progress dialog on by default, and a widget has no screen to
        // show it on.
        request.setShowLoading(false);
        request.execute();
        try {
            // Stops waiting after ten seconds and goes on with whatever has been added so far,
            // which may be nothing. An interrupt also ends the wait, and the interrupt flag is
            // restored.
            answered.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (result) {
            // Copied under the lock, because a late callback may still add to result after the
            // wait has ended.
            return new ArrayList<>(result);
        }
    }

    @Override
    public int getCount() {
        return buses.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        FavoriteBusItem bus = buses.get(position);
        // Same index as the bus; a null arrival leads to the no-information text.
        BusArrival arrival = arrivals.get(position);
        List<VehicleArrival> vehicles = arrival == null ? null : arrival.getVehicleArrivals();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_station_item);
        views.setTextViewText(R.id.bus_name, bus.getName());
        views.setTextColor(R.id.bus_name, ResourceUtils.getBusTypeColor(bus.getTypeId()));
        views.setTextViewText(R.id.first_arrival_time, arrivalText(arrival, vehicles, 0));
        views.setTextViewText(R.id.second_arrival_time, arrivalText(arrival, vehicles, 1));

        Intent open = new Intent().setAction(ACTION_PREFIX + "OPEN_BUS_DETAIL")
                .putExtra("EBID", bus.getId()).putExtra("EBSID", busStop.getId()).putExtra("EO", bus.getOrder());
        // Only when the stop has no direction does the open intent also carry the widget id and
        // the update type "busstop".
        if (TextUtils.isEmpty(busStop.getDirection())) {
            open.putExtra("app_widget_id", String.valueOf(appWidgetId)).putExtra("update_type", "busstop");
        }
        views.setOnClickFillInIntent(R.id.row, open);

        // Read once into a local, so the icon and the button action use the same status even if
        // onEvent changes the field in between.
        AlarmState alarm = alarmState;
        // The alarm shows as on only when both the bus id and the order match, so an alarm for the
        // same bus at another order leaves this row off.
        boolean alarmOn = alarm != null && TextUtils.equals(alarm.getBusId(), bus.getId())
                && alarm.getOrder() != null && alarm.getOrder() == bus.getOrder();
        views.setImageViewResource(R.id.alarm_button, alarmOn ? R.drawable.wg_alarm_on : R.drawable.wg_alarm_off);
        views.setOnClickFillInIntent(R.id.alarm_button, new Intent()
                .setAction(ACTION_PREFIX + (alarmOn ? "STOP_ALARM" : "OPEN_ALARM_POPUP"))
                .putExtra("EBID", bus.getId()).putExtra("EBN", bus.getName()).putExtra("EBT", bus.getTypeId())
                .putExtra("EBSID", busStop.getId()).putExtra("EBSN", busStop.getName()).putExtra("EO", bus.getOrder())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        return views;
    }

    /** The index-th bus's arrival ("3분 25초 2정류장 전", "곧 도착", its state), or why there is none. */
    private static CharSequence arrivalText(BusArrival arrival, List<VehicleArrival> vehicles, int index) {
        // Maintenance and missing data put their message in the first slot only and leave the
        // second slot blank.
        if (ArrivalChecker.isUnderMaintenance(arrival)) {
            return index == 0 ? ResourceUtils.getString(R.string.state_short_msg_under_maintenance) : "";
        }
        if (vehicles == null || vehicles.size() <= index) {
            return index == 0 ? ArrivalChecker.getNoInfoMessage(arrival == null ? null : arrival.getRealTimeState(), null) : "";
        }
        VehicleArrival vehicle = vehicles.get(index);
        // A vehicle without usable information, or one about to arrive, shows a state message;
        // otherwise the time and the stops remaining are joined by a space.
        if (!ArrivalUtils.hasArrivalInfo(vehicle, true) || ArrivalUtils.isArrivingSoon(vehicle)) {
            return ArrivalUtils.getStateMessage(vehicle);
        }
        return TextUtils.concat(TextFormatter.formatArrivalTime(vehicle.getArrivalTime(), false), " ",
                ArrivalUtils.getStopsCountText(vehicle));
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are declared unstable; the rows are rebuilt from the
        // lists on each load.
        return false;
    }
}
