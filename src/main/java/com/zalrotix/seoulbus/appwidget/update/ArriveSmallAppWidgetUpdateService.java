/*
 * Refreshes a small home-screen widget that shows the next arrivals of one saved bus at one saved
 * stop. onHandleIntent loads the widget's stored config; when the user is logged out, the config
 * is incomplete or background data is restricted, it draws idle views with a refresh button and
 * stops. Otherwise it draws a loading spinner and hands that same RemoteViews object to
 * fetchArrivals. fetchArrivals starts an ArrivalRequest and posts a 10-second timeout; a response
 * or error cancels the timeout and calls showArrival, which fills the arrival slots and partially
 * updates the widget. bindBusInfo fills the title, colours, transparency and tap targets for both
 * idle and loading views.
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
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.ImageLoader;
import com.zalrotix.seoulbus.common.UserSession;
import callback.ArrivalCallback;
import request.ArrivalRequest;
import arrival.ArrivalListUtils;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import com.zalrotix.seoulbus.storage.db.DataMigrationHelper;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import repository.AppWidgetConfigRepository;
import util.JsonUtil;
import util.JsonUtil.JsonMode;
import util.ArrivalUtils;
import util.ArrivalChecker;
import util.ResourceUtils;
import util.ToastUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * Each intent is handled on the IntentService worker thread, one at a time, and the service stops
 * itself once the queue is empty.
 */
public class ArriveSmallAppWidgetUpdateService extends IntentService {

    public ArriveSmallAppWidgetUpdateService() {
        super("NewArriveSmallUpdateService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A missing extra yields 0 here, so only an explicit -1 ends handling at the check below.
        int appWidgetId = intent.getIntExtra("appWidgetId", 0);
        // The "EFKE" extra defaults to true, so the refresh is logged unless the sender sets it to
        // false.
        if (intent.getBooleanExtra("EFKE", true)) {
            AnalyticsLogger.logEvent("KBE-1*1Widget-Refresh");
        }
        if (appWidgetId == -1) {
            return;
        }
        // May be null; the logged-out branch passes it on as is, and bindBusInfo then blanks the
        // names.
        final AppWidgetConfigHolder data = AppWidgetConfigRepository.load(appWidgetId);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);

        if (!UserSession.instance.isLoggedIn()) {
            ToastUtils.showToast(R.string.widget_log_in_to_use_widget);
            appWidgetManager.updateAppWidget(appWidgetId, buildIdleViews(this, appWidgetId, R.layout.appwidget_arrive_small, data));
            return;
        }

        // Passing this check is what lets fetchArrivals and bindBusInfo read the stop and bus 0
        // without further null checks.
        if (data == null || data.getBusInfo() == null || data.getBusInfo().getBuses() == null
                || data.getBusInfo().getBuses().size() < 1 || data.getBusInfo().getBusStop() == null) {
            // A stored data version below 1 gets the migration message; any other version is
            // reported as corrupted data.
            if (DataMigrationHelper.getDataVersion() < 1) {
                ToastUtils.showToast(R.string.widget_migration_needed);
            } else {
                ToastUtils.showToast(R.string.widget_data_corrupted);
            }
            // Null is passed on purpose so that bindBusInfo blanks the names instead of reading
            // the incomplete config.
            appWidgetManager.updateAppWidget(appWidgetId, buildIdleViews(this, appWidgetId, R.layout.appwidget_arrive_small, null));
            return;
        }

        // With metered background data restricted, the widget stays idle and the user is sent to
        // the data usage settings.
        if (GlobalApplication.getInstance().isMeteredBackgroundRestricted()) {
            appWidgetManager.updateAppWidget(appWidgetId, buildIdleViews(this, appWidgetId, R.layout.appwidget_arrive_small, data));
            ToastUtils.showToast(R.string.background_data_is_restricted, true);
            GlobalApplication.getInstance().openDataUsageSettings();
            return;
        }

        // These loading views are kept and mutated later by the timeout and by showArrival, which
        // push them as partial updates, so the title bindings from bindBusInfo stay in place.
        RemoteViews views = buildLoadingViews(ArriveSmallAppWidgetUpdateService.this, appWidgetId, info.initialLayout, data);
        appWidgetManager.updateAppWidget(appWidgetId, views);

        fetchArrivals(ArriveSmallAppWidgetUpdateService.this, views, appWidgetId, info.initialLayout, data);
    }

    /**
     * Only the first saved bus is queried; the layoutId argument is not read here.
     */
    private void fetchArrivals(final Context context, final RemoteViews views, final int appWidgetId, final int layoutId, final AppWidgetConfigHolder data) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        final FavoriteBusStopItem busstopItem = data.getBusInfo().getBusStop();
        final FavoriteBusItem busItem = data.getBusInfo().getBuses().get(0);

        // Bound to the main looper rather than the worker thread, so the delayed timeout is
        // delivered on the main thread.
        final Handler handler = new Handler(GlobalApplication.getInstance().getMainLooper());

        ArrivalRequest task = new ArrivalRequest(busstopItem.getId(), busItem.getId(), busItem.getOrder(), new ArrivalCallback() {
            @Override
            public void onResponse(String json) {
                // Cancels the pending timeout so it cannot switch the widget back to the refresh
                // button after results are shown.
                handler.removeCallbacksAndMessages(null);
                BusArrival arrival = null;
                try {
                    // Any exception while parsing, normalizing or looking up leaves arrival null,
                    // and the finally block still calls showArrival.
                    List<BusVehicleArrival> response = JsonUtil.parse(JsonMode.COMMON, json, new TypeReference<List<BusVehicleArrival>>() {});
                    // normalize runs on the whole list before findArrival picks the entry for this
                    // bus's order.
                    ArrivalListUtils.normalize(response);
                    arrival = ArrivalListUtils.findArrival(response, busItem.getOrder());
                } catch (Exception e) {
                    // arrival stays null and is shown as "no information"
                } finally {
                    ArriveSmallAppWidgetUpdateService.showArrival(context, views, appWidgetId, arrival);
                }
            }

            @Override
            public void onError(ApiError error) {
                handler.removeCallbacksAndMessages(null);
                ArriveSmallAppWidgetUpdateService.showArrival(context, views, appWidgetId, null);
            }
        });
        // The request runs asynchronously; its callbacks, not this method, decide what the widget
        // shows next.
        task.execute();

        // Without a response within 10 seconds, go back to the refresh button
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Puts the widget into the same state as buildIdleViews: refresh button shown,
                // spinner and arrival area hidden.
                views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);
                views.setViewVisibility(R.id.arrival_info_wrap, View.GONE);

                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                ToastUtils.showToast(R.string.please_retry_later);
            }
        }, 10 * 1000);
    }

    /**
     * The idle state: refresh button visible, spinner and arrival area hidden.
     */
    public static RemoteViews buildIdleViews(Context context, int appWidgetId, int layoutId, AppWidgetConfigHolder data) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        bindBusInfo(context, appWidgetId, views, data);
        views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
        views.setViewVisibility(R.id.progress, View.GONE);
        views.setViewVisibility(R.id.arrival_info_wrap, View.GONE);

        return views;
    }

    /**
     * The loading state: only the spinner is visible among the three status views.
     */
    static RemoteViews buildLoadingViews(Context context, int appWidgetId, int layoutId, AppWidgetConfigHolder data) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        bindBusInfo(context, appWidgetId, views, data);
        views.setViewVisibility(R.id.refresh_btn, View.GONE);
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        views.setViewVisibility(R.id.arrival_info_wrap, View.GONE);

        return views;
    }

    /**
     * Both slots are first reset to gray "no information" text and the second slot is hidden; the
     * branches below then overwrite them. For example, with two vehicles where the first is
     * arriving soon and the second has a time, the first slot shows the bold "arriving soon" text
     * and the second shows the formatted time.
     */
    static void showArrival(Context context, RemoteViews views, int appWidgetId, BusArrival arrival) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        views.setViewVisibility(R.id.refresh_btn, View.GONE);
        views.setViewVisibility(R.id.progress, View.GONE);
        views.setViewVisibility(R.id.arrival_info_wrap, View.VISIBLE);

        views.setViewVisibility(R.id.first, View.VISIBLE);
        views.setViewVisibility(R.id.second, View.GONE);
        views.setTextViewText(R.id.first, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_no_information),
                12, ResourceUtils.getColor(R.color.gray_09), false));
        views.setTextViewText(R.id.second, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_no_information),
                12, ResourceUtils.getColor(R.color.gray_09), false));
        // A null arrival, from an error or a failed parse, shows "no information" in the darker
        // colour.
        if (arrival == null) {
            views.setTextViewText(R.id.first, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_no_information),
                    12, ResourceUtils.getColor(R.color.transparent_black_11), false));
        } else {
            List<VehicleArrival> result = arrival.getVehicleArrivals();
            if (ArrivalChecker.isUnderMaintenance(arrival)) {
                views.setTextViewText(R.id.first, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_under_maintenance),
                        12, ResourceUtils.getColor(R.color.transparent_black_11), false));
            } else if (result != null && result.size() > 0) {
                VehicleArrival firstArrival = result.get(0);
                if (ArrivalUtils.hasArrivalInfo(firstArrival, true)) {
                    if (ArrivalUtils.isArrivingSoon(firstArrival)) {
                        views.setTextViewText(R.id.first, TextFormatter.styleText(context.getString(R.string.state_short_msg_arriving_soon),
                                13, ResourceUtils.getColor(R.color.gray_03), true));
                    } else {
                        views.setTextViewText(R.id.first, TextFormatter.formatArrivalTime(firstArrival.getArrivalTime(), true));
                    }
                    // The second slot is revealed only when the first vehicle has arrival info and
                    // a second vehicle exists.
                    if (result.size() > 1) {
                        views.setViewVisibility(R.id.second, View.VISIBLE);
                        VehicleArrival secondArrival = result.get(1);
                        if (ArrivalUtils.hasArrivalInfo(secondArrival, true)) {
                            if (ArrivalUtils.isArrivingSoon(secondArrival)) {
                                views.setTextViewText(R.id.second, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_arriving_soon),
                                        13, ResourceUtils.getColor(R.color.gray_03), true));
                            } else {
                                views.setTextViewText(R.id.second, TextFormatter.formatArrivalTime(secondArrival.getArrivalTime(), true));
                            }
                        } else {
                            views.setTextViewText(R.id.second, TextFormatter.styleText(ArrivalUtils.getStateMessage(secondArrival),
                                    12, ResourceUtils.getColor(R.color.transparent_black_11), false));
                        }
                    }
                } else {
                    // Without arrival info for the first vehicle, its state message is shown and
                    // the second slot stays hidden.
                    views.setTextViewText(R.id.first, TextFormatter.styleText(ArrivalUtils.getStateMessage(firstArrival),
                            12, ResourceUtils.getColor(R.color.transparent_black_11), false));
                }
            }
        }

        // A partial update merges these view changes into what the widget already shows.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * With null data only the names are blanked; the refresh click targets below are bound in both
     * cases.
     */
    private static void bindBusInfo(Context context, int appWidgetId, RemoteViews views, AppWidgetConfigHolder data) {
        if (data != null) {
            FavoriteBusStopItem busstop = data.getBusInfo().getBusStop();
            FavoriteBusItem bus = data.getBusInfo().getBuses().get(0);

            views.setImageViewResource(R.id.bg, R.drawable.wg_bg);
            views.setImageViewResource(R.id.title_bg, R.drawable.wg_bg_title);
            views.setInt(R.id.title_bg, "setColorFilter", ResourceUtils.getBusTypeColor(bus.getTypeId()));

            // Transparency is a percentage turned into alpha 0 to 255; for example, 30 gives 255 ×
            // 70 / 100 = 178.5, truncated to 178, while 0 gives 255 and 100 gives 0.
            int newAlpha = (int) (255.0 * (100.0 - data.getTransparency()) / 100.0);
            // ImageView.setImageAlpha exists from API 16; older versions fall back to setAlpha.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                views.setInt(R.id.bg, "setImageAlpha", newAlpha);
                views.setInt(R.id.title_bg, "setImageAlpha", newAlpha);
            } else {
                views.setInt(R.id.bg, "setAlpha", newAlpha);
                views.setInt(R.id.title_bg, "setAlpha", newAlpha);
            }

            final String emoticonUrl = data.getEmoticonUrl();
            // An empty URL clears the emoticon by setting a transparent colour as its image.
            if (TextUtils.isEmpty(emoticonUrl)) {
                views.setImageViewResource(R.id.emoticon, R.color.transparent);
            } else {
                ImageLoader.loadInto(emoticonUrl, views, R.id.emoticon, appWidgetId);
            }

            views.setTextViewText(R.id.bus_name, bus.getName());
            views.setTextViewText(R.id.busstop_name, busstop.getName());
            views.setTextColor(R.id.busstop_name, ResourceUtils.getBusTextColor(bus.getTypeId()));

            // Tapping the title opens the alarm screen for this stop and bus
            Uri.Builder builder = Uri.parse(String.format("%s://%s"
                    , context.getString(R.string.kakaobus_scheme)
                    , context.getString(R.string.kakaobus_host_alarm)))
                    .buildUpon()
                    .appendQueryParameter("stopid", busstop.getId())
                    .appendQueryParameter("lineid", bus.getId())
                    .appendQueryParameter("order", String.valueOf(bus.getOrder()));

            // The deep link carries stopid, lineid and order, so the alarm screen opens for
            // exactly this stop and bus.
            Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the widget id as the request code gives each widget its own PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces the data of an existing one.
            PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.title_wrap, pi);
        } else {
            views.setTextViewText(R.id.bus_name, "");
            views.setTextViewText(R.id.busstop_name, "");
        }

        // This intent sets no "EFKE" extra, so a tap on refresh or on the arrival area re-runs
        // this service with the default of true and logs the refresh.
        Intent serviceIntent = new Intent(context, ArriveSmallAppWidgetUpdateService.class);
        serviceIntent.putExtra("appWidgetId", appWidgetId);
        PendingIntent servicePendingIntent = PendingIntent.getService(context, appWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.refresh_btn, servicePendingIntent);
        views.setOnClickPendingIntent(R.id.arrival_info_wrap, servicePendingIntent);
        if (TextUtils.equals("real", "sandbox")) {
            views.setViewVisibility(R.id.inhouse_indicator, View.VISIBLE);
        }
    }
}
