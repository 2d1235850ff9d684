/*
 * Renders a home-screen widget for one saved favorite, a bus stop plus the first bus in its list,
 * and shows that bus's next one or two arrivals. On a system update the widget gets a static frame
 * with a refresh button, and no network call is made. A tap on the refresh, title-refresh or
 * arrival area broadcasts ACTION_UPDATE_ARRIVAL_TIME back to this provider. refreshWidget
 * validates the stored config, shows a spinner and starts an ArrivalRequest. The request callbacks
 * mutate that same RemoteViews instance and push partial updates, ending in setArrivalInfo.
 * Per-widget settings come from AppWidgetConfigRepository and are removed when the widget is
 * deleted.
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
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.ImageLoader;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.fasterxml.jackson.core.type.TypeReference;

import util.ArrivalChecker;
import util.ArrivalUtils;
import util.JsonUtil;
import util.ResourceUtils;
import util.ToastUtils;

import request.ArrivalRequest;

import callback.ArrivalCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import formatter.TextFormatter;
import arrival.ArrivalListUtils;
import repository.AppWidgetConfigRepository;

/**
 * 곧 도착 [중]
 *
 */
public class ArriveMediumAppWidgetProvider extends AppWidgetProvider {
    /**
     * Custom broadcast action that the widget's own refresh PendingIntent carries and onReceive
     * matches; it must stay distinct from the standard widget actions.
     */
    private static final String ACTION_UPDATE_ARRIVAL_TIME = "com.zalrotix.seoulbus.UPDATE_MEDIUM_ARRIVAL";
    /**
     * Boolean extra read by refreshWidget; when absent it defaults to true, so the refresh taps
     * wired up here are always logged.
     */
    public static final String EXTRA_EFKE = "EFKE";

    /**
     * Shared by the loading and refresh layouts to fill the title area, colors, transparency and
     * click targets from the config. With a null holder only the two names are blanked, but the
     * refresh click wiring below is still attached, so even a corrupted widget can be tapped to
     * retry.
     */
    private static void bindWidgetViews(Context context, int appWidgetId, RemoteViews rv, AppWidgetConfigHolder
            holder) {
        if (holder != null) {
            FavoriteBusStopItem favoriteBusStopItem = holder.getFavorite().getBusStop();
            // Only the first favorite bus is shown; an empty bus list would throw here, which
            // refreshWidget guards against before calling in.
            FavoriteBusItem favoriteBusItem = holder.getFavorite().getBuses().get(0);
            rv.setImageViewResource(R.id.bg, R.drawable.wg_bg);
            rv.setImageViewResource(R.id.title_bg, R.drawable.wg_bg_title);
            // Title background is tinted by the bus type color, and the bus stop text below uses
            // the matching text color.
            rv.setInt(R.id.title_bg, "setColorFilter", ResourceUtils.getBusTypeColor(favoriteBusItem.getTypeId()));
            // Transparency is a percentage mapped inversely to alpha 0..255: 0 gives 255 (opaque),
            // 100 gives 0, and 30 gives 70*255/100 = 178.5, truncated to 178.
            final int alpha = (int) ((100.0 - holder.getTransparency()) * 255.0 / 100.0);
            rv.setInt(R.id.bg, "setImageAlpha", alpha);
            rv.setInt(R.id.title_bg, "setImageAlpha", alpha);
            String emoticonUrl = holder.getEmoticonUrl();
            // The emoticon and the white title refresh icon are mutually exclusive: with no
            // emoticon URL the emoticon slot is cleared and the icon shown; otherwise the image is
            // loaded for this widget id and the icon is hidden.
            if (TextUtils.isEmpty(emoticonUrl)) {
                rv.setImageViewResource(R.id.emoticon, R.color.transparent);
                rv.setImageViewResource(R.id.title_refresh_btn, R.drawable.img_wg_white_refresh_btn);
            } else {
                ImageLoader.loadInto(emoticonUrl, rv, R.id.emoticon, appWidgetId);
                rv.setImageViewResource(R.id.title_refresh_btn, R.color.transparent);
            }
            rv.setTextViewText(R.id.bus_name, favoriteBusItem.getName());
            rv.setTextViewText(R.id.busstop_name, favoriteBusStopItem.getName());
            rv.setTextColor(R.id.busstop_name, ResourceUtils.getBusTextColor(favoriteBusItem.getTypeId()));
            // Builds a deep link from string resources with stopid, lineid and order query
            // parameters, so a title tap opens the app's alarm screen for exactly this stop, bus
            // and direction.
            Uri uri = Uri.parse(String.format("%s://%s", context.getString(R.string.kakaobus_scheme),
                    context.getString(R.string.kakaobus_host_alarm))).buildUpon()
                    .appendQueryParameter("stopid", favoriteBusStopItem
                            .getId())
                    .appendQueryParameter("lineid", favoriteBusItem
                            .getId())
                    .appendQueryParameter("order", String
                            .valueOf(favoriteBusItem.
                                    getOrder()))
                    .build();

            Intent alarmIntent = new Intent(Intent.ACTION_VIEW, uri);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using appWidgetId as the request code keeps each widget's activity PendingIntent
            // separate, so FLAG_UPDATE_CURRENT on one widget does not overwrite another widget's
            // link.
            rv.setOnClickPendingIntent(R.id.title_wrap, PendingIntent.getActivity(context, appWidgetId, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            rv.setTextViewText(R.id.bus_name, "");
            rv.setTextViewText(R.id.busstop_name, "");
        }
        Intent intent = new Intent(ACTION_UPDATE_ARRIVAL_TIME)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .setClass(context, ArriveMediumAppWidgetProvider.class)
                .setPackage(context.getPackageName());
        // PendingIntent matching ignores extras, so the intent's own URI form is set as data to
        // make each widget's broadcast unique; otherwise all widgets could share one PendingIntent
        // and refresh the wrong id.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent refreshIntent = PendingIntent.getBroadcast(
                context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.refresh_btn, refreshIntent);
        rv.setOnClickPendingIntent(R.id.title_refresh_btn, refreshIntent);
        rv.setOnClickPendingIntent(R.id.arrival_info_wrap, refreshIntent);
        // A marker view is made visible only when the application reports a non-real server.
        if (!GlobalApplication.getInstance().isRealServer()) {
            rv.setViewVisibility(R.id.inhouse_indicator, View.VISIBLE);
        }
    }


    /**
     * Final rendering step after a response: it resets visibility to the result state, picks a
     * message or times for up to two vehicles, then partially updates the widget. The default "no
     * information" text remains when the arrival list is null or empty and the region is not under
     * maintenance.
     */
    static void setArrivalInfo(Context context, RemoteViews rv, int appWidgetId, Bus bus, BusArrival arrivalInfo) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        rv.setViewVisibility(R.id.title_wrap, View.VISIBLE);
        rv.setViewVisibility(R.id.refresh_btn, View.GONE);
        rv.setViewVisibility(R.id.progress, View.GONE);
        rv.setViewVisibility(R.id.arrival_info_wrap, View.VISIBLE);
        rv.setViewVisibility(R.id.second_arrival_wrap, View.GONE);
        rv.setViewVisibility(R.id.first_stops_count, View.GONE);
        rv.setViewVisibility(R.id.second_stops_count, View.GONE);

        // Default first-line text set before branching, so every path that writes nothing else
        // still replaces the previous time.
        CharSequence noInformationText = TextFormatter.format(ResourceUtils.getString
                        (R.string.state_short_msg_no_information),
                12, ResourceUtils.getColor(R.color
                        .transparent_black_11),
                false);
        rv.setTextViewText(R.id.first_arrival_time, noInformationText);

        if (bus != null && arrivalInfo != null) {
            List<VehicleArrival> vehicleArrivals = arrivalInfo.getVehicleArrivals();

            // Maintenance takes priority over any vehicle data and shows the region name from the
            // arrival info.
            if (ArrivalChecker.isUnderMaintenance(arrivalInfo.getRealTimeState())) {
                String info = ResourceUtils.getStringWithArgs(R.string.state_short_msg_under_maintenance,
                        arrivalInfo.getITSRegion());
                rv.setTextViewText(R.id.first_arrival_time, TextFormatter.format(info, 12,
                        ResourceUtils.getColor(R.color.transparent_black_11), false));
                rv.setViewVisibility(R.id.first_stops_count, View.GONE);
            } else if (vehicleArrivals != null && vehicleArrivals.size() > 0) {
                VehicleArrival firstArrival = vehicleArrivals.get(0);
                // The second vehicle is considered only when the first has usable arrival info;
                // otherwise the first line shows a state message and the second row stays hidden.
                if (ArrivalUtils.hasArrivalInfo(firstArrival, true)) {
                    setArrivalText(rv, R.id.first_arrival_time, firstArrival);
                    setStopsCount(rv, R.id.first_stops_count, firstArrival);

                    // Example: a two-vehicle list with valid info gives two time rows, each with a
                    // stops count; a one-vehicle list leaves second_arrival_wrap hidden from the
                    // reset above.
                    if (vehicleArrivals.size() > 1) {
                        VehicleArrival secondArrival = vehicleArrivals.get(1);
                        rv.setViewVisibility(R.id.second_arrival_wrap, View.VISIBLE);
                        if (ArrivalUtils.hasArrivalInfo(secondArrival, true)) {
                            setArrivalText(rv, R.id.second_arrival_time, secondArrival);
                            setStopsCount(rv, R.id.second_stops_count, secondArrival);
                        } else {
                            String arrivalStateText = ArrivalUtils.getStateMessage(secondArrival);
                            rv.setTextViewText(R.id.second_arrival_time, TextFormatter.format(
                                    arrivalStateText,
                                    12,
                                    ResourceUtils.getColor(R.color.transparent_black_11),
                                    false));
                            rv.setViewVisibility(R.id.second_stops_count, View.GONE);
                        }
                    }
                } else {
                    String arrivalStateText = ArrivalUtils.getStateMessage(firstArrival);
                    rv.setTextViewText(R.id.first_arrival_time, TextFormatter.format(
                            arrivalStateText,
                            12,
                            ResourceUtils.getColor(R.color.transparent_black_11),
                            false));
                    rv.setViewVisibility(R.id.first_stops_count, View.GONE);
                }
            }

        } else {
            rv.setTextViewText(R.id.first_arrival_time, TextFormatter.format(
                    ResourceUtils.getString(R.string.state_short_msg_no_information),
                    12,
                    ResourceUtils.getColor(R.color.transparent_black_11),
                    false));
            rv.setViewVisibility(R.id.first_stops_count, View.GONE);
        }

        // Partial update merges these changes into the widget's current views rather than
        // replacing the whole layout, which relies on the earlier full update from
        // createLoadingWidget.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
    }

    /**
     * Builds a full layout in the loading state (spinner shown, arrival area hidden) for
     * refreshWidget to push before the request starts.
     */
    static RemoteViews createLoadingWidget(Context context, int appWidgetId, int layoutId, AppWidgetConfigHolder appWidgetConfigHolder) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);

        rv.setViewVisibility(R.id.title_wrap, View.VISIBLE);
        rv.setViewVisibility(R.id.refresh_btn, View.GONE);
        rv.setViewVisibility(R.id.progress, View.VISIBLE);
        rv.setViewVisibility(R.id.arrival_info_wrap, View.GONE);
        bindWidgetViews(context, appWidgetId, rv, appWidgetConfigHolder);

        return rv;
    }

    /**
     * Builds a full layout in the idle state (refresh button shown, spinner and arrival area
     * hidden); used on system updates, on corrupted config and when background data is restricted.
     */
    public static RemoteViews createRefreshWidget(Context context, int appWidgetId, int layoutId, AppWidgetConfigHolder
            appWidgetConfigHolder) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        rv.setViewVisibility(R.id.title_wrap, View.VISIBLE);
        rv.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
        rv.setViewVisibility(R.id.progress, View.GONE);
        rv.setViewVisibility(R.id.arrival_info_wrap, View.GONE);
        bindWidgetViews(context, appWidgetId, rv, appWidgetConfigHolder);

        return rv;
    }

    /**
     * Text color is reset first so that a view previously styled by a state message is restored.
     * Vehicles about to arrive get a fixed short message instead of a formatted time.
     */
    public static void setArrivalText(RemoteViews rv, int textId, VehicleArrival vehicleArrival) {
        rv.setTextColor(textId, ResourceUtils.getColor(R.color.black_02));
        if (ArrivalUtils.isArrivingSoon(vehicleArrival)) {
            String arrivalStateText = ResourceUtils.getString(R.string.state_short_msg_arriving_soon);
            rv.setTextViewText(textId, TextFormatter.format(
                    arrivalStateText,
                    13,
                    ResourceUtils.getColor(R.color.gray_03),
                    true));
        } else {
            rv.setTextViewText(textId, TextFormatter.formatArrivalTime(vehicleArrival.getArrivalTime(), true));
        }
    }

    /**
     * Makes the stops-count view visible, reversing the GONE set by setArrivalInfo's reset.
     */
    public static void setStopsCount(RemoteViews rv, int textId, VehicleArrival vehicleArrival) {
        CharSequence stopsCountText = ArrivalUtils.getStopsCountText(vehicleArrival);
        rv.setViewVisibility(textId, View.VISIBLE);
        rv.setTextViewText(textId, stopsCountText);
    }

    /**
     * Starts the network request for the stored stop, bus and order. Every callback writes into
     * the caller's rv and calls partiallyUpdateAppWidget, so rv must be the one just pushed by
     * updateAppWidget.
     */
    private void loadArrivals(Context context, RemoteViews rv, int appWidgetId, int layoutId, AppWidgetConfigHolder
            holder) {
        // The manager comes from the application context, not the broadcast context.
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(GlobalApplication.getInstance());
        FavoriteBusStopItem favoriteBusStopItem = holder.getFavorite().getBusStop();
        final FavoriteBusItem favoriteBusItem = holder.getFavorite().getBuses().get(0);
        new ArrivalRequest(favoriteBusStopItem.getId(), favoriteBusItem.getId(), favoriteBusItem.getOrder(),

                new ArrivalCallback() {
                    @Override
                    public void onStart() {
                        // Repeats the loading state in case the request starts after the earlier
                        // full update.
                        rv.setViewVisibility(R.id.title_wrap, View.VISIBLE);
                        rv.setViewVisibility(R.id.refresh_btn, View.GONE);
                        rv.setViewVisibility(R.id.progress, View.VISIBLE);
                        rv.setViewVisibility(R.id.arrival_info_wrap, View.GONE);
                        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
                    }

                    @Override
                    public void onError(ApiError apiError) {
                        // On an API error, the idle refresh state is shown again so the user can
                        // retry; no error text is displayed.
                        rv.setViewVisibility(R.id.title_wrap, View.VISIBLE);
                        rv.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                        rv.setViewVisibility(R.id.progress, View.GONE);
                        rv.setViewVisibility(R.id.arrival_info_wrap, View.GONE);
                        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
                    }

                    @Override
                    public void onSuccess(String responseJson) {
                        Bus bus = null;
                        BusArrival arrivalInfo = null;
                        try {
                            // Parses the response as a list of bus-vehicle arrivals. A null or
                            // empty list makes the calls below throw, and the catch turns that
                            // into a no-information display.
                            List<BusVehicleArrival> vehicleArrivals = JsonUtil.parse(JsonUtil.JsonMode.COMMON,
                                    responseJson,
                                    new TypeReference<List<BusVehicleArrival>>() {
                                    });
                            // A missing list throws here and lands in the catch below.
                            ArrivalListUtils.normalize(vehicleArrivals);

                            // Bus data is taken from the first element, while the arrival is
                            // chosen by the favorite's order.
                            bus = vehicleArrivals.get(0).getBus();
                            arrivalInfo = ArrivalListUtils.findArrival(vehicleArrivals, favoriteBusItem.getOrder());
                        } catch (Exception e) {
                            arrivalInfo = null;
                            bus = null;
                        } finally {
                            // Runs on success and on any parse failure, so the spinner is always
                            // replaced by a result.
                            setArrivalInfo(context, rv, appWidgetId, bus, arrivalInfo);
                        }
                    }

                    @Override
                    public void onCachedResponse(final String responseJson, long timedelta) {
                        Bus bus = null;
                        BusArrival arrivalInfo = null;
                        try {
                            // Same parsing as onSuccess, but the data comes from a cached response
                            // that is timedelta milliseconds old.
                            List<BusVehicleArrival> vehicleArrivals = JsonUtil.parse(JsonUtil.JsonMode.COMMON,
                                    responseJson,
                                    new TypeReference<List<BusVehicleArrival>>() {
                            });
                            // Milliseconds are converted to whole seconds by truncation, for
                            // example 4500 becomes 4. Any age under 1000 ms becomes 0, and no time
                            // is deducted.
                            int elapsedSeconds = (int) (timedelta / 1000L);
                            ArrivalListUtils.normalize(vehicleArrivals);

                            bus = vehicleArrivals.get(0).getBus();
                            arrivalInfo = ArrivalListUtils.findArrival(vehicleArrivals, favoriteBusItem.getOrder());
                            // Cached arrival times are shortened by the elapsed age, so the widget
                            // does not show times that are too late.
                            if (elapsedSeconds > 0 && arrivalInfo != null) {
                                arrivalInfo.deductArrivalTime(elapsedSeconds);
                            }

                        } catch (Exception e) {
                            arrivalInfo = null;
                            bus = null;
                        } finally {
                            setArrivalInfo(context, rv, appWidgetId, bus, arrivalInfo);
                        }
                    }
                }).

                execute();
    }

    /**
     * Handles one widget on a system update by rendering the idle refresh state, and returns
     * silently when the id no longer has provider info. A full updateAppWidget replaces the entire
     * layout.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        AppWidgetConfigHolder appWidgetConfigHolder = AppWidgetConfigRepository.get(appWidgetId);
        if (appWidgetInfo == null) {
            return;
        }
        RemoteViews rv = createRefreshWidget(context, appWidgetId, appWidgetInfo.initialLayout, appWidgetConfigHolder);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // No arrival data is fetched here; every widget just gets the static refresh frame until
        // it is tapped.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // For each deleted id, a deletion event with the widget's settings is logged first, and
        // the stored config is always removed afterwards.
        for (int appWidgetId : appWidgetIds) {
            // Exceptions from malformed config are swallowed so that the removal below still runs
            // for this id and the loop continues to the next.
            try {
                AppWidgetConfigHolder appWidgetConfigHolder = AppWidgetConfigRepository.get(appWidgetId);

                if (appWidgetConfigHolder != null) {
                    FavoriteBusStopItem favoriteBusStopItem = appWidgetConfigHolder.getFavorite().getBusStop();
                    FavoriteBusItem favoriteBusItem = appWidgetConfigHolder.getFavorite().getBuses().get(0);
                    String busId = favoriteBusItem.getId();
                    String busStopId = favoriteBusStopItem.getId();
                    String order = String.valueOf(appWidgetConfigHolder.getFavorite().getBuses().get(0).getOrder());
                    String emoticonUrl = appWidgetConfigHolder.getEmoticonUrl();
                    if (TextUtils.isEmpty(emoticonUrl)) {
                        // An empty emoticon URL is logged as the literal "None" so the parameter
                        // is never blank.
                        emoticonUrl = "None";
                    }
                    int transparency = appWidgetConfigHolder.getTransparency();
                    Map<String, String> params = new HashMap<>();
                    params.put("Bus-ID", busId);
                    params.put("Stop-ID", busStopId);
                    params.put("Order", order);
                    params.put("Emoticon-Url", emoticonUrl);
                    params.put("Transparency", Integer.toString(transparency));

                    AnalyticsLogger.logEvent("KBE-2*1Widget-Deleted", params);
                }
            } catch (Exception e) {
            }

            AppWidgetConfigRepository.remove(appWidgetId);
        }
    }

    /**
     * Handles a refresh tap. It logs the tap, checks the stored config, and then does one of three
     * things: shows the idle frame with an error toast, opens data settings when background data
     * is restricted, or shows the spinner and starts the request.
     */
    private void refreshWidget(Context context, Intent intent) {
        // When the extra is missing, the id defaults to 0.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        boolean isLogging = intent.getBooleanExtra(EXTRA_EFKE, true);
        if (isLogging) {
            AnalyticsLogger.logEvent("KBE-2*1Widget-Refresh");
        }
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(GlobalApplication.getInstance());
        if (appWidgetId == -1) {
            return;
        }
        AppWidgetConfigHolder holder = AppWidgetConfigRepository.get(appWidgetId);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

        // Config is treated as corrupted unless the holder, the favorite, a non-empty bus list and
        // the bus stop are all present, which is what bindWidgetViews and loadArrivals
        // dereference.
        if (holder == null || holder.getFavorite() == null || holder.getFavorite().getBuses() == null || holder
                .getFavorite
                        ().getBuses().size() < 1 || holder.getFavorite().getBusStop() == null) {
            ToastUtils.showToast(R.string.widget_data_corrupted);
            // Passing a null holder blanks the names but keeps the refresh click wiring, so the
            // user can tap again.
            appWidgetManager.updateAppWidget(appWidgetId, createRefreshWidget(context, appWidgetId, R.layout
                    .appwidget_arrive_medium, null));
            return;
        }


        // When background data is restricted on a metered network, no request is sent; the idle
        // frame is restored and the user is sent to the data usage settings.
        if (GlobalApplication.getInstance().isMeteredBackgroundRestricted()) {

            appWidgetManager.updateAppWidget(appWidgetId, createRefreshWidget(context, appWidgetId, R.layout
                    .appwidget_arrive_medium, holder));
            ToastUtils.showToast(R.string.background_data_is_restricted, true);
            GlobalApplication.getInstance().openDataUsageSettings();
            return;
        }

        // Order matters: the loading layout is pushed with a full update first, and only then does
        // loadArrivals apply partial updates to that same rv.
        RemoteViews rv = createLoadingWidget(context, appWidgetId, appWidgetInfo.initialLayout, holder);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
        loadArrivals(context, rv, appWidgetId, appWidgetInfo.initialLayout, holder);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass still dispatches the standard widget broadcasts such as update and delete
        // to onUpdate and onDeleted. Only the custom action is handled here.
        super.onReceive(context, intent);
        String action = intent.getAction();

        if (TextUtils.equals(action, ACTION_UPDATE_ARRIVAL_TIME)) {
            refreshWidget(context, intent);
        }

    }
}
