/*
 * Renders a small home-screen widget that shows the next one or two arrival times of one
 * configured bus at one stop. System updates through onUpdate only draw an idle layout with a
 * refresh button. Tapping that button or the arrival area sends a private broadcast, and onReceive
 * routes it to handleUpdate. handleUpdate loads the widget's config from
 * AppWidgetConfigRepository, shows a progress state and issues an ArrivalRequest, whose callbacks
 * parse the JSON and pass the result to updateArrivalInfo on the same RemoteViews. bindViews is
 * shared by the idle and loading builders to apply titles, colours, transparency, emoticon and
 * click intents, and onDeleted logs each removed widget's settings before deleting its stored
 * config.
 */
package com.zalrotix.seoulbus.appwidget.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.ImageLoader;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;
import com.fasterxml.jackson.core.type.TypeReference;

import util.ArrivalUtils;
import util.JsonUtil;
import util.JsonUtil.JsonMode;
import util.ArrivalChecker;
import util.ResourceUtils;
import util.ToastUtils;

import request.ArrivalRequest;

import callback.ArrivalCallback;
import formatter.TextFormatter;
import arrival.ArrivalListUtils;
import repository.AppWidgetConfigRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 작은 사이즈의 버스도착정보 홈화면 위젯을 정의하는 클래스.
 */
public class ArriveSmallAppWidgetProvider extends AppWidgetProvider {

    /**
     * Action of the refresh broadcast; onReceive hands only this action to handleUpdate, and every
     * other action goes to the base class alone.
     */
    private static final String ACTION_UPDATE_SMALL_ARRIVAL = "com.zalrotix.seoulbus.UPDATE_SMALL_ARRIVAL";

    /**
     * Switches views from loading to result: hides refresh and progress, shows the arrival area
     * with only the first line, and presets both lines to the no-information text so any branch
     * that leaves a line untouched still shows a default. The final update is partial, so the
     * title, colours and intents set by buildLoadingViews stay as they are.
     */
    public void updateArrivalInfo(Context context, RemoteViews views, int widgetId, BusArrival busArrival) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        views.setViewVisibility(R.id.refresh_btn, View.GONE);
        views.setViewVisibility(R.id.progress, View.GONE);
        views.setViewVisibility(R.id.arrival_info_wrap, View.VISIBLE);
        views.setViewVisibility(R.id.first, View.VISIBLE);
        views.setViewVisibility(R.id.second, View.GONE);
        views.setTextViewText(R.id.first, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_no_information), 12, ResourceUtils.getColor(R.color.gray_09), false));
        views.setTextViewText(R.id.second, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_no_information), 12, ResourceUtils.getColor(R.color.gray_09), false));
        // A null arrival recolours the first line with the darker transparent black used for other
        // state messages, replacing the gray preset.
        if (busArrival == null) { // 데이터가 null이면 no_information 텍스트로 바꿔 줌
            views.setTextViewText(R.id.first, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_no_information), 12, ResourceUtils.getColor(R.color.transparent_black_11), false));
        } else { // 아니면 데이터가 어떤 값인지에 따라 알맞게 처리
            List<VehicleArrival> vehicleArrivals = busArrival.getVehicleArrivals();
            // Maintenance is checked before the vehicle list, so the second line stays hidden even
            // if vehicles are present.
            if (ArrivalChecker.isUnderMaintenance(busArrival)) {
                views.setTextViewText(R.id.first, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_under_maintenance), 12, ResourceUtils.getColor(R.color.transparent_black_11), false));
            } else if (vehicleArrivals != null && vehicleArrivals.size() > 0) {
                VehicleArrival firstArrival = vehicleArrivals.get(0);
                // Lines with real arrival info use size 13 bold for "arriving soon" or the
                // formatted time; lines without it show the state message at size 12, not bold.
                if (ArrivalUtils.hasArrivalInfo(firstArrival, true)) { // 첫문자열이 도착정보면 그 형식대로
                    if (ArrivalUtils.isArrivingSoon(firstArrival)) {
                        views.setTextViewText(R.id.first, TextFormatter.styleText(context.getString(R.string.state_short_msg_arriving_soon), 13, ResourceUtils.getColor(R.color.gray_03), true));
                    } else {
                        views.setTextViewText(R.id.first, TextFormatter.formatArrivalTime(firstArrival.getArrivalTime(), true));
                    }
                    // The second line appears only when the list has at least two entries and the
                    // first has arrival info; a one-entry list shows just the first line.
                    if (vehicleArrivals.size() > 1) { // 두번째 도착정보가 있으면
                        views.setViewVisibility(R.id.second, View.VISIBLE);
                        VehicleArrival secondArrival = vehicleArrivals.get(1);
                        if (ArrivalUtils.hasArrivalInfo(secondArrival, true)) { // 두번째도 도착정보 형식이면
                            if (ArrivalUtils.isArrivingSoon(secondArrival)) {
                                views.setTextViewText(R.id.second, TextFormatter.styleText(ResourceUtils.getString(R.string.state_short_msg_arriving_soon), 13, ResourceUtils.getColor(R.color.gray_03), true));
                            } else {
                                views.setTextViewText(R.id.second, TextFormatter.formatArrivalTime(secondArrival.getArrivalTime(), true));
                            }
                        } else { // 두번째 문자열이 도착정보가 아니면 그대로
                            views.setTextViewText(R.id.second, TextFormatter.styleText(ArrivalUtils.getStateMessage(secondArrival), 12, ResourceUtils.getColor(R.color.transparent_black_11), false));
                        }
                    }
                } else { // 첫 문자열이 도착정보가 아니면 그대로
                    views.setTextViewText(R.id.first, TextFormatter.styleText(ArrivalUtils.getStateMessage(firstArrival), 12, ResourceUtils.getColor(R.color.transparent_black_11), false));
                }
            }
        }
        appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
    }

    /**
     * Loading state: the progress indicator is shown while the refresh button and arrival area are
     * hidden until a callback replaces them.
     */
    public RemoteViews buildLoadingViews(Context context, int widgetId, int layoutResId, AppWidgetConfigHolder holder) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutResId);

        bindViews(context, widgetId, views, holder);

        views.setViewVisibility(R.id.refresh_btn, View.GONE);
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        views.setViewVisibility(R.id.arrival_info_wrap, View.GONE);
        return views;
    }

    /**
     * Idle state: only the refresh button is shown, used after system updates, failed requests,
     * bad config and restricted background data.
     */
    public static RemoteViews buildIdleViews(Context context, int widgetId, int layoutResId, AppWidgetConfigHolder holder) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutResId);

        bindViews(context, widgetId, views, holder);

        views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
        views.setViewVisibility(R.id.progress, View.GONE);
        views.setViewVisibility(R.id.arrival_info_wrap, View.GONE);
        return views;
    }

    /**
     * If the widget has no provider info, nothing is drawn; a null config still draws an idle
     * widget, with the names blanked by bindViews.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
        AppWidgetConfigHolder cfg = AppWidgetConfigRepository.load(widgetId);
        if (info == null) {
            return;
        }
        appWidgetManager.updateAppWidget(widgetId, buildIdleViews(context, widgetId, info.initialLayout, cfg));
    }

    /**
     * Applies the per-widget look and click targets; with a null config it only blanks the two
     * name views, but the refresh intent is wired in both cases.
     */
    private static void bindViews(Context context, int widgetId, RemoteViews views, AppWidgetConfigHolder cfg) {
        if(cfg != null) {
            FavoriteBusStopItem busStop = cfg.getFavorite().getBusStop();
            // Only the first favourite bus of the config is shown and used for colour, link and
            // requests.
            FavoriteBusItem bus = cfg.getFavorite().getBuses().get(0);
            views.setImageViewResource(R.id.bg, R.drawable.wg_bg);
            views.setImageViewResource(R.id.title_bg, R.drawable.wg_bg_title);
            // Tints the title background with the colour for this bus type, while the stop name
            // text takes the matching text colour.
            views.setInt(R.id.title_bg, "setColorFilter", ResourceUtils.getBusTypeColor(bus.getTypeId()));

            // Converts transparency percent to image alpha, e.g. 30 gives (100 - 30) * 255 / 100 =
            // 178.5, truncated to 178; 0 gives 255 (opaque) and 100 gives 0.
            int alpha = (int)((100.0 - cfg.getTransparency()) * 255.0 / 100.0);
            views.setInt(R.id.bg, "setImageAlpha", alpha);
            views.setInt(R.id.title_bg, "setImageAlpha", alpha);

            String emoticonUrl = cfg.getEmoticonUrl();
            // A null or empty URL sets a transparent image, so an emoticon from an earlier config
            // does not remain.
            if(TextUtils.isEmpty(emoticonUrl)) {
                views.setImageViewResource(R.id.emoticon, R.color.transparent);
            } else {
                ImageLoader.loadInto(emoticonUrl, views, R.id.emoticon, widgetId);
            }

            views.setTextViewText(R.id.bus_name, bus.getName());
            views.setTextViewText(R.id.busstop_name, busStop.getName());
            views.setTextColor(R.id.busstop_name, ResourceUtils.getBusTextColor(bus.getTypeId()));

            // Builds a deep-link URI from the scheme and host string resources, with stop id, line
            // id and order as query parameters, opened by the title tap.
            Uri alarmUriData = Uri.parse(String.format("%s://%s", context.getString(R.string.kakaobus_scheme), context.getString(R.string.kakaobus_host_alarm)))
                    .buildUpon()
                    .appendQueryParameter("stopid", busStop.getId())
                    .appendQueryParameter("lineid", bus.getId())
                    .appendQueryParameter("order", String.valueOf(bus.getOrder()))
                    .build();

            Intent intent = new Intent(Intent.ACTION_VIEW, alarmUriData);

            // NEW_TASK is needed to start an activity from the widget's non-activity context;
            // CLEAR_TOP removes activities above an existing instance of the target.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Using the widget id as request code gives each widget its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its URI when the config changes.
            views.setOnClickPendingIntent(R.id.title_wrap, PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            views.setTextViewText(R.id.bus_name, "");
            views.setTextViewText(R.id.busstop_name, "");
        }

        // Explicit broadcast back to this provider carrying the widget id, which handleUpdate
        // reads to know which widget to refresh.
        Intent updateIntent = new Intent(ACTION_UPDATE_SMALL_ARRIVAL)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .setClass(context, ArriveSmallAppWidgetProvider.class)
                .setPackage(context.getPackageName());

        // Unique data per widget so PendingIntents for different widgets are not merged
        updateIntent.setData(Uri.parse(updateIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // Request code and the intent-derived data both differ per widget, so each widget's
        // refresh carries its own id extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Both the refresh button and the arrival text area start the same refresh.
        views.setOnClickPendingIntent(R.id.refresh_btn, pendingIntent);
        views.setOnClickPendingIntent(R.id.arrival_info_wrap, pendingIntent);

        // Shows an indicator when the app is not pointed at the real server; nothing here hides it
        // again.
        if(!GlobalApplication.getInstance().isRealServer()) {
            views.setViewVisibility(R.id.inhouse_indicator, View.VISIBLE);
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is redrawn in the idle state only; no arrival request is made here.
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId);
        }
    }

    private void handleUpdate(final Context context, Intent intent) {
        // The missing-id default is the framework's invalid id constant.
        final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Refreshes are logged unless the sender sets this extra to false; the event is logged
        // before the id is checked.
        boolean logRefresh = intent.getBooleanExtra("EFKE", true);
        if (logRefresh) {
            AnalyticsLogger.logEvent("KBE-1*1Widget-Refresh");
        }

        // An id of -1 stops here, after the refresh has already been logged.
        if (widgetId == -1) {
            return;
        }

        final AppWidgetConfigHolder cfg = AppWidgetConfigRepository.load(widgetId);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
        final RemoteViews views;

        // Rejects a config missing its favourite, bus list, first bus or stop; the idle view is
        // then built with a null config, so the names are blank.
        if (cfg == null || cfg.getFavorite() == null || cfg.getFavorite().getBuses() == null || cfg.getFavorite().getBuses().size() < 1 || cfg.getFavorite().getBusStop() == null) {
            ToastUtils.show(R.string.widget_data_corrupted);
            appWidgetManager.updateAppWidget(widgetId, buildIdleViews(context, widgetId, R.layout.appwidget_arrive_small, null));
            return;
        }

        // When background data is restricted, no request is made: the idle view is drawn, a toast
        // is shown and data usage settings are opened.
        if (GlobalApplication.getInstance().isMeteredBackgroundRestricted()) {
            appWidgetManager.updateAppWidget(widgetId, buildIdleViews(context, widgetId, R.layout.appwidget_arrive_small, cfg));
            ToastUtils.showToast(R.string.background_data_is_restricted, true);
            GlobalApplication.getInstance().openDataUsageSettings();
            return;
        }

        // Loading views are pushed before the request, and every callback below mutates this same
        // captured RemoteViews object.
        views = buildLoadingViews(context, widgetId, info.initialLayout, cfg);
        appWidgetManager.updateAppWidget(widgetId, views);

        final FavoriteBusStopItem busStop = cfg.getFavorite().getBusStop();
        final FavoriteBusItem bus = cfg.getFavorite().getBuses().get(0);

        // The first bus's order is sent with the request and later used by findArrival to pick the
        // matching entry from the returned list.
        ArrivalRequest arrivalRequest = new ArrivalRequest(busStop.getId(), bus.getId(), bus.getOrder(), new ArrivalCallback() {
            @Override
            public void onCachedResponse(String vehicleArrivalBody, long timeDiff) {
                BusArrival busArrival = null;
                try {
                    List<BusVehicleArrival> busVehicleArrivalList = JsonUtil.parse(JsonMode.COMMON, vehicleArrivalBody, new TypeReference<List<BusVehicleArrival>>() {
                    });
                    // timeDiff is the cache age in milliseconds, truncated to seconds, e.g. 4500
                    // gives 4, which is then subtracted from the arrival times so cached
                    // countdowns reflect the time passed.
                    int elapsedSeconds = (int) (timeDiff / 1000);
                    ArrivalListUtils.normalize(busVehicleArrivalList);
                    busArrival = ArrivalListUtils.findArrival(busVehicleArrivalList, bus.getOrder());
                    // Ages under one second, including 0, skip the deduction.
                    if (busArrival != null && elapsedSeconds > 0) {
                        busArrival.deductArrivalTime(elapsedSeconds);
                    }
                } catch (Exception ex) {
                    // Any parse or lookup exception shows the no-information text instead of
                    // leaving the progress state up.
                    updateArrivalInfo(context, views, widgetId, null);
                    return;
                } catch (Throwable t) {
                    // Errors that are not exceptions still end the loading state with whatever was
                    // parsed, then propagate.
                    updateArrivalInfo(context, views, widgetId, busArrival);
                    throw t;
                }
                updateArrivalInfo(context, views, widgetId, busArrival);
            }

            @Override
            public void onFailure() {
                // A failed request returns the widget to the idle state so the user can retry.
                views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);
                views.setViewVisibility(R.id.arrival_info_wrap, View.GONE);
                appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
            }

            @Override
            public void onError(ApiError error) {
                // API errors are handled the same way as failures, with no message shown.
                views.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);
                views.setViewVisibility(R.id.arrival_info_wrap, View.GONE);
                appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
            }

            @Override
            public void onResponse(String vehicleArrivalBody) {
                // Fresh responses are used as-is; there is no age deduction here, unlike the
                // cached path.
                BusArrival busArrival = null;
                try {
                    List<BusVehicleArrival> busVehicleArrivalList = JsonUtil.parse(JsonMode.COMMON, vehicleArrivalBody, new TypeReference<List<BusVehicleArrival>>() {
                    });
                    ArrivalListUtils.normalize(busVehicleArrivalList);
                    busArrival = ArrivalListUtils.findArrival(busVehicleArrivalList, bus.getOrder());
                } catch (Exception ex) {
                    updateArrivalInfo(context, views, widgetId, null);
                    return;
                } catch (Throwable t) {
                    updateArrivalInfo(context, views, widgetId, null);
                    throw t;
                }
                updateArrivalInfo(context, views, widgetId, busArrival);
            }
        });
        // The request runs without blocking; handleUpdate returns at once and the callbacks update
        // the widget later.
        arrivalRequest.execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class runs first so standard widget broadcasts still reach onUpdate and
        // onDeleted before the custom action is checked.
        super.onReceive(context, intent);
        if (!TextUtils.equals(intent.getAction(), ACTION_UPDATE_SMALL_ARRIVAL)) {
            return;
        }
        handleUpdate(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Any exception while reading or logging the config is swallowed, so the delete below
            // still runs for every id.
            try {
                AppWidgetConfigHolder cfg = AppWidgetConfigRepository.load(appWidgetId);
                if (cfg != null) {
                    String busStopId = cfg.getFavorite().getBusStop().getId();
                    String busId = cfg.getFavorite().getBuses().get(0).getId();
                    String emoticonImageUrl = cfg.getEmoticonUrl();
                    String logMessage = "KBE-1*1Widget-Deleted";
                    int order = cfg.getFavorite().getBuses().get(0).getOrder();
                    int opacityValue = cfg.getTransparency();
                    // A null or empty emoticon URL is logged as "None".
                    if (TextUtils.isEmpty(emoticonImageUrl)) {
                        emoticonImageUrl = "None";
                    }
                    Map<String, String> attributes = new HashMap<>();
                    attributes.put("Bus-ID", busId);
                    attributes.put("Stop-ID", busStopId);
                    attributes.put("Order", Integer.toString(order));
                    attributes.put("Emoticon-Url", emoticonImageUrl);
                    attributes.put("Transparency", Integer.toString(opacityValue));
                    AnalyticsLogger.logEvent(logMessage, attributes);
                }
            } catch (Exception e) {
                // No-op
            }
            // The stored config is removed for each id whether or not the logging step succeeded.
            AppWidgetConfigRepository.delete(appWidgetId);
        }
    }
}
