/*
 * Refreshes one medium bus-arrival home-screen widget. It checks login, the stored widget config
 * and background-data restriction, then pushes a full RemoteViews for the matching state. When
 * every check passes, it starts an arrival request. The widget first gets a progress layout, and
 * that same RemoteViews object is later changed and re-sent with partiallyUpdateAppWidget, either
 * by the request callback through applyArrivals or by a ten-second timeout. The callback removes a
 * pending timeout, but a callback that arrives after the timeout still overwrites it.
 * bindWidgetInfo fills the title, colors, transparency and tap targets shared by all states,
 * including a refresh tap that starts this service again for the same widget id.
 */
package com.zalrotix.seoulbus.appwidget.update;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.zalrotix.seoulbus.R;
import formatter.TextFormatter;
import com.zalrotix.seoulbus.application.GlobalApplication;
import util.JsonUtil;
import util.JsonUtil.JsonMode;
import util.ArrivalUtils;
import util.ArrivalChecker;
import util.ResourceUtils;
import util.ToastUtils;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.ImageLoader;
import com.zalrotix.seoulbus.common.UserSession;
import callback.ArrivalCallback;
import request.ArrivalRequest;
import arrival.ArrivalListUtils;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import repository.AppWidgetConfigRepository;
import com.zalrotix.seoulbus.storage.db.DataMigrationHelper;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * As an IntentService, onHandleIntent runs on a worker thread, one intent at a time. The arrival
 * request and the timeout it starts finish later, through ArrivalCallback and a main-looper
 * Handler.
 */
public class ArriveMediumAppWidgetUpdateService extends IntentService {

    public ArriveMediumAppWidgetUpdateService() {
        // The string passed to the IntentService constructor names its worker thread.
        super("NewArriveMediumUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        // "EFKE" defaults to true, and the refresh PendingIntent built in bindWidgetInfo never
        // sets it, so every tap on a refresh target is logged; only an intent that carries false
        // skips the event.
        boolean isClicked = intent.getBooleanExtra("EFKE", true);
        if (isClicked) {
            AnalyticsLogger.logEvent("KBE-2*1Widget-Refresh");
        }

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(GlobalApplication.getInstance());

        // Only an explicit -1 is ignored here, with no view pushed. A missing extra gives
        // AppWidgetManager.INVALID_APPWIDGET_ID, which is 0, and goes on.
        if (appWidgetId != -1) {
            // widgetData may be null here; the else-if below checks it before any field is read,
            // and bindWidgetInfo checks it again for the default views.
            AppWidgetConfigHolder widgetData = AppWidgetConfigRepository.load(appWidgetId);
            // appWidgetInfo is read only in the final branch, where its initialLayout picks the
            // progress layout.
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            boolean isLoggedIn = UserSession.instance.isLoggedIn();

            if (!isLoggedIn) {
                ToastUtils.show(R.string.widget_log_in_to_use_widget);

                RemoteViews views = buildDefaultViews(this, appWidgetId, R.layout.appwidget_arrive_medium, widgetData);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } else if (widgetData == null || widgetData.getFavorite() == null || widgetData.getFavorite().getBuses() == null || widgetData.getFavorite().getBuses().size() < 1 || widgetData.getFavorite().getBusStop() == null) {
                // With no migrated records the toast asks for migration; with at least one, the
                // missing config is reported as corrupted.
                if (DataMigrationHelper.getMigratedCount() < 1) {
                    ToastUtils.show(R.string.widget_migration_needed);
                } else {
                    ToastUtils.show(R.string.widget_data_corrupted);
                }

                RemoteViews views = buildDefaultViews(this, appWidgetId, R.layout.appwidget_arrive_medium, widgetData);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } else {
                // When background data is restricted, no request is made: the idle layout with its
                // refresh button is pushed, a toast is shown and the data usage settings are
                // opened.
                if (GlobalApplication.getInstance().isMeteredBackgroundRestricted()) {
                    RemoteViews views = buildDefaultViews(this, appWidgetId, R.layout.appwidget_arrive_medium, widgetData);
                    appWidgetManager.updateAppWidget(appWidgetId, views);

                    ToastUtils.showToast(R.string.background_data_is_restricted, true);
                    GlobalApplication.getInstance().openDataUsageSettings();
                } else {
                    // The progress views are pushed in full before the request, so the later
                    // partial updates to the same object apply on top of the bound title and tap
                    // targets. They use the provider's initialLayout, while the default views use
                    // the fixed medium layout.
                    RemoteViews views = buildProgressViews(this, appWidgetId, appWidgetInfo.initialLayout, widgetData);
                    appWidgetManager.updateAppWidget(appWidgetId, views);

                    requestArrivals(this, views, appWidgetId, appWidgetInfo.initialLayout, widgetData);
                }
            }
        }
    }

    /**
     * Requests arrivals for the config's bus stop and first bus. The bus order is used both in the
     * request and to pick the matching entry from the parsed list. Every outcome ends in
     * applyArrivals or in the timeout, each of which partially updates the passed views.
     */
    private void requestArrivals(final Context context, final RemoteViews views,
                                 final int appWidgetId, final int layoutId, AppWidgetConfigHolder widgetData) {

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(GlobalApplication.getInstance());

        final FavoriteBusStopItem busStop = widgetData.getFavorite().getBusStop();
        final FavoriteBusItem bus = widgetData.getFavorite().getBuses().get(0);

        // The timeout Handler is bound to the main looper, so its Runnable runs on the main
        // thread. removeCallbacksAndMessages(null) in each callback drops every pending message of
        // this handler, which here is only the timeout.
        final Handler timeoutHandler = new Handler(GlobalApplication.getInstance().getMainLooper());

        ArrivalRequest task = new ArrivalRequest(
                busStop.getId(), bus.getId(), bus.getOrder(),
                new ArrivalCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The timeout is cancelled first, so the retry toast and refresh button do
                        // not replace a result that did arrive.
                        timeoutHandler.removeCallbacksAndMessages(null);

                        List<BusVehicleArrival> list;
                        BusArrival arrival = null;
                        Bus busInfo = null;
                        try {
                            list = JsonUtil.parse(JsonMode.COMMON, response, new TypeReference<List<BusVehicleArrival>>() {});
                            ArrivalListUtils.normalize(list);
                            // The bus info comes from the first list element, so an empty list
                            // throws here and ends in the Exception branch, which shows "no
                            // information".
                            busInfo = list.get(0).getBus();
                            arrival = ArrivalListUtils.findArrival(list, bus.getOrder());
                        } catch (Exception e) {
                            // 해석 로직에 에러가 생기면 한 번 실패(에러) 결과로 응답한 셈 침
                            applyArrivals(context, views, appWidgetId, null, null);
                            return;
                        } catch (Throwable t) {
                            // A non-Exception Throwable still leaves the widget with a result,
                            // using whatever busInfo was set before the failure (possibly null),
                            // and is then rethrown. With arrival null, applyArrivals shows "no
                            // information".
                            applyArrivals(context, views, appWidgetId, busInfo, null);
                            throw t;
                        }
                        applyArrivals(context, views, appWidgetId, busInfo, arrival);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        timeoutHandler.removeCallbacksAndMessages(null);
                        applyArrivals(context, views, appWidgetId, null, null);
                    }
                }
        );

        // The request is started before the timeout is posted; the ten-second delay counts from
        // here.
        task.execute();

        // Without a response in time, show the refresh button again
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // These visibilities match buildDefaultViews, returning the widget to its idle
                // state with the refresh button.
                views.setViewVisibility(R.id.title_wrap, View.VISIBLE);
                views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);
                views.setViewVisibility(R.id.arrival_info_wrap, View.GONE);

                // A partial update keeps the title, colors and tap targets already bound by the
                // progress push.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);

                ToastUtils.show(R.string.please_retry_later);
            }
        }, 10 * 1000);
    }

    /**
     * Builds the idle state: title and refresh button shown, progress and arrival rows hidden. It
     * is pushed with updateAppWidget, so it replaces all earlier views.
     */
    public static RemoteViews buildDefaultViews(Context context, int appWidgetId, int layoutId, AppWidgetConfigHolder widgetData) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        views.setViewVisibility(R.id.title_wrap, View.VISIBLE);
        views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
        views.setViewVisibility(R.id.progress, View.GONE);
        views.setViewVisibility(R.id.arrival_info_wrap, View.GONE);

        bindWidgetInfo(context, appWidgetId, views, widgetData);

        return views;
    }

    /**
     * Builds the loading state: the refresh button is replaced by the progress view, and the
     * arrival rows stay hidden until applyArrivals runs.
     */
    static RemoteViews buildProgressViews(Context context, int appWidgetId, int layoutId, AppWidgetConfigHolder widgetData) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        views.setViewVisibility(R.id.title_wrap, View.VISIBLE);
        views.setViewVisibility(R.id.refresh_btn, View.GONE);
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        views.setViewVisibility(R.id.arrival_info_wrap, View.GONE);

        bindWidgetInfo(context, appWidgetId, views, widgetData);

        return views;
    }

    /**
     * Turns a result into the arrival rows and sends them with partiallyUpdateAppWidget. A null
     * busInfo or arrival means a failed or unparsed response. For example, a normal state with two
     * vehicles, both with arrival info, fills the first time and stop count, shows the second row
     * and fills it too. A normal state with a null or empty vehicle list leaves the default "no
     * information" text set below.
     */
    static void applyArrivals(Context context, RemoteViews views, int appWidgetId, Bus busInfo, BusArrival arrival) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        views.setViewVisibility(R.id.title_wrap, View.VISIBLE);
        views.setViewVisibility(R.id.refresh_btn, View.GONE);
        views.setViewVisibility(R.id.progress, View.GONE);
        views.setViewVisibility(R.id.arrival_info_wrap, View.VISIBLE);

        // The second row and both stop counts are hidden first, because the same views object may
        // carry values from an earlier pass. Each branch re-shows only what it fills.
        views.setViewVisibility(R.id.second_arrival_wrap, View.GONE);
        views.setViewVisibility(R.id.first_stops_count, View.GONE);
        views.setViewVisibility(R.id.second_stops_count, View.GONE);

        // This default text stays only when the state is not under maintenance and the vehicle
        // list is null or empty; every other path overwrites it.
        views.setTextViewText(R.id.first_arrival_time, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_no_information), 12, ResourceUtils.getColor(R.color.transparent_black_11), false));

        if (busInfo != null && arrival != null) {
            List<VehicleArrival> arrivals = arrival.getVehicleArrivals();
            // A maintenance state skips the vehicle list entirely and shows a message formatted
            // with the arrival's ITS region.
            if (!ArrivalChecker.isUnderMaintenance(arrival.getRealTimeState())) {
                if (arrivals != null && arrivals.size() > 0) {
                    VehicleArrival vehicleArrival = arrivals.get(0);
                    // The second row is considered only when the first vehicle has arrival info.
                    // Otherwise, only the first row's state message is shown, and the second row
                    // stays hidden.
                    if (ArrivalUtils.hasArrivalInfo(vehicleArrival, true)) {
                        setArrivalTimeText(views, R.id.first_arrival_time, vehicleArrival);
                        setStopsCountText(views, R.id.first_stops_count, vehicleArrival);

                        if (arrivals.size() > 1) {
                            VehicleArrival vehicleArrival2 = arrivals.get(1);
                            views.setViewVisibility(R.id.second_arrival_wrap, View.VISIBLE);

                            if (ArrivalUtils.hasArrivalInfo(vehicleArrival2, true)) {
                                setArrivalTimeText(views, R.id.second_arrival_time, vehicleArrival2);
                                setStopsCountText(views, R.id.second_stops_count, vehicleArrival2);
                            } else {
                                // A second vehicle without arrival info shows its state message in
                                // the same 12-size style as the first row's fallback, and its stop
                                // count stays hidden.
                                views.setTextViewText(R.id.second_arrival_time, TextFormatter.styleText(ArrivalUtils.getStateMessage(vehicleArrival2), 12, ResourceUtils.getColor(R.color.transparent_black_11), false));
                                views.setViewVisibility(R.id.second_stops_count, View.GONE);
                            }
                        }
                    } else {
                        views.setTextViewText(R.id.first_arrival_time, TextFormatter.styleText(ArrivalUtils.getStateMessage(vehicleArrival), 12, ResourceUtils.getColor(R.color.transparent_black_11), false));
                        views.setViewVisibility(R.id.first_stops_count, View.GONE);
                    }
                }
            } else {
                views.setTextViewText(R.id.first_arrival_time, TextFormatter.styleText(ResourceUtils.getFormattedString(R.string.state_short_msg_under_maintenance, new Object[]{arrival.getITSRegion()}), 12, ResourceUtils.getColor(R.color.transparent_black_11), false));
                views.setViewVisibility(R.id.first_stops_count, View.GONE);
            }
        } else {
            views.setTextViewText(R.id.first_arrival_time, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_no_information), 12, ResourceUtils.getColor(R.color.transparent_black_11), false));
            views.setViewVisibility(R.id.first_stops_count, View.GONE);
        }

        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Binds what every state shares. With a complete config, it sets backgrounds tinted by bus
     * type, transparency, names, emoticon and a title tap that opens the bus's alarm deep link.
     * Without one, it blanks the names. In both cases, it attaches the refresh tap targets.
     */
    private static void bindWidgetInfo(Context context, int appWidgetId, RemoteViews views, AppWidgetConfigHolder widgetData) {

        if (widgetData != null && widgetData.getFavorite() != null && widgetData.getFavorite().getBusStop() != null && widgetData.getFavorite().getBuses() != null && widgetData.getFavorite().getBuses().size() > 0) {
            FavoriteBusStopItem busStop = widgetData.getFavorite().getBusStop();
            FavoriteBusItem bus = widgetData.getFavorite().getBuses().get(0);

            views.setImageViewResource(R.id.bg, R.drawable.wg_bg);
            views.setImageViewResource(R.id.title_bg, R.drawable.wg_bg_title);
            views.setInt(R.id.title_bg, "setColorFilter", ResourceUtils.getBusTypeColor(bus.getTypeId()));

            // Transparency is a percent mapped to an alpha from 255 down to 0. For example, 30
            // gives 255 × 70 / 100 = 178.5, which truncates to 178; 0 gives 255, fully opaque.
            int bgAlpha = (int) (255d * (100 - widgetData.getTransparency()) / 100);

            // ImageView.setImageAlpha exists from API 16 (JELLY_BEAN); older releases use the int
            // setAlpha overload instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                views.setInt(R.id.bg, "setImageAlpha", bgAlpha);
                views.setInt(R.id.title_bg, "setImageAlpha", bgAlpha);
            } else {
                views.setInt(R.id.bg, "setAlpha", bgAlpha);
                views.setInt(R.id.title_bg, "setAlpha", bgAlpha);
            }

            String emoticonUrl = widgetData.getEmoticonUrl();
            // A null or empty emoticon URL leaves the emoticon transparent and shows the white
            // refresh icon in the title. With an emoticon, the image is loaded into the widget,
            // and the title refresh icon is made transparent.
            if (TextUtils.isEmpty(emoticonUrl)) {
                views.setImageViewResource(R.id.emoticon, R.color.transparent);
                views.setImageViewResource(R.id.title_refresh_btn, R.drawable.img_wg_white_refresh_btn);
            } else {
                ImageLoader.loadInto(emoticonUrl, views, R.id.emoticon, appWidgetId);
                views.setImageViewResource(R.id.title_refresh_btn, R.color.transparent);
            }

            views.setTextViewText(R.id.bus_name, bus.getName());

            views.setTextViewText(R.id.busstop_name, busStop.getName());
            views.setTextColor(R.id.busstop_name, ResourceUtils.getBusTextColor(bus.getTypeId()));

            Uri.Builder builder = Uri.parse(String.format("%s://%s",
                    context.getString(R.string.kakaobus_scheme),
                    context.getString(R.string.kakaobus_host_alarm))).buildUpon();

            Uri uri = builder.appendQueryParameter("stopid", busStop.getId())
                    .appendQueryParameter("lineid", bus.getId())
                    .appendQueryParameter("order", String.valueOf(bus.getOrder()))
                    .build();

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The request code is the widget id, so each widget keeps its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing match.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.title_wrap, pendingIntent);

        } else {
            // Without a usable config, the names are blanked, and the title gets no deep-link tap.
            views.setTextViewText(R.id.bus_name, "");
            views.setTextViewText(R.id.busstop_name, "");
        }

        // The refresh intent is attached on every path, including an incomplete config, so a tap
        // can always retry. Intents that differ only in extras count as equal for PendingIntent,
        // so the widget-id request code is what keeps each widget's refresh separate.
        Intent serviceIntent = new Intent(context, ArriveMediumAppWidgetUpdateService.class);
        serviceIntent.putExtra("appWidgetId", appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.refresh_btn, pendingIntent);
        views.setOnClickPendingIntent(R.id.title_refresh_btn, pendingIntent);
        views.setOnClickPendingIntent(R.id.arrival_info_wrap, pendingIntent);

        if (TextUtils.equals("real", "sandbox")) {
            views.setViewVisibility(R.id.inhouse_indicator, View.VISIBLE);
        }
    }

    /**
     * Sets the text color, then either a styled "arriving soon" message in size 13 with its final
     * flag true, or the formatted arrival time.
     */
    public static void setArrivalTimeText(RemoteViews remoteViews, int id, VehicleArrival arrival) {
        remoteViews.setTextColor(id, ResourceUtils.getColor(R.color.black_02));

        if (ArrivalUtils.isArrivingSoon(arrival)) {
            remoteViews.setTextViewText(id, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_arriving_soon), 13, ResourceUtils.getColor(R.color.gray_03), true));
        } else {
            // The arrival time is passed on as an int, and the true flag is forwarded unchanged to
            // TextFormatter.formatArrivalTime.
            remoteViews.setTextViewText(id, TextFormatter.formatArrivalTime(arrival.getArrivalTime().intValue(), true));
        }
    }

    /**
     * The stop count view is made visible here because applyArrivals hides both stop counts before
     * filling the rows.
     */
    public static void setStopsCountText(RemoteViews remoteViews, int id, VehicleArrival arrival) {
        CharSequence stopsCountText = ArrivalUtils.getStopsCountText(arrival);
        remoteViews.setViewVisibility(id, View.VISIBLE);
        remoteViews.setTextViewText(id, stopsCountText);
    }
}
