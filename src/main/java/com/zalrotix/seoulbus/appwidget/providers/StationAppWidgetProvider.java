/*
 * Runs a home-screen widget that shows one saved bus stop with a list of arrivals. When the system
 * places or updates the widget, updateWithDefaultViews draws an idle view, and bindStationViews
 * fills in the stop title, background alpha and click targets from the config held in
 * AppWidgetConfigRepository. A refresh tap or sendArrivalUpdateBroadcast sends an
 * UPDATE_STATION_ARRIVAL broadcast back to onReceive. That is routed to handleUpdateIntent, which
 * redraws through createStationViews and makes the list service fetch again. onReceive also opens
 * bus detail, opens the alarm popup or stops the alarm service, and onDeleted logs and removes
 * each widget's config.
 */
package com.zalrotix.seoulbus.appwidget.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.geton.GetOnAlarmService;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.appwidget.alarm_popup.GetOnAlarmSettingPopupActivity;
import com.zalrotix.seoulbus.appwidget.configuration.StationAppWidgetConfigActivity;
import com.zalrotix.seoulbus.appwidget.update.StationAppWidgetListService;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigData;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;

import repository.AppWidgetConfigRepository;
import util.ResourceUtils;
import util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no fields: every handler rebuilds its views from the repository config, so any change to
 * the stored config shows on the next redraw.
 */
public class StationAppWidgetProvider extends AppWidgetProvider {
    /**
     * 정류장 정보가 보이는 기본적인 위젯 뷰를 반환.
     *
     * @param context  컨텍스트.
     * @param layoutId 위젯으로 사용할 레이아웃의 ID.
     * @return RemoteVIews 위젯에서 사용할 RemoteVIews.
     */
    public static RemoteViews buildDefaultViews(Context context, int appWidgetId, int layoutId) {
        // The idle state shows the refresh button and hides the spinner and arrival list, so
        // nothing loads until the user taps refresh.
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setViewVisibility(R.id.title_wrap, View.VISIBLE);
        views.setViewVisibility(R.id.setting_btn, View.VISIBLE);

        views.setViewVisibility(R.id.refresh, View.VISIBLE);
        views.setViewVisibility(R.id.progress, View.GONE);
        views.setViewVisibility(R.id.arriveinfo_wrap, View.GONE);

        // The config may be null. bindStationViews then blanks the title and direction but still
        // wires the refresh and settings buttons, so the user can recover.
        AppWidgetConfigHolder config = AppWidgetConfigRepository.find(appWidgetId);
        bindStationViews(context, appWidgetId, views, config);
        return views;
    }

    /**
     * UPDATE_STATION_ARRIVAL 액션 처리.
     */
    private void handleUpdateIntent(Context context, Intent intent) {
        // -1 marks a missing widget id, and the branch below ignores it.
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Both flags default to true, so a refresh tap, whose intent carries neither extra, logs
        // analytics and shows the spinner; sendArrivalUpdateBroadcast sets both false for a silent
        // refresh.
        final boolean sendAnalytics = intent.getBooleanExtra("EFKE", true);
        final boolean showProgress = intent.getBooleanExtra("ESP", true);

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(GlobalApplication.getInstance());

        if (sendAnalytics) {
            AnalyticsLogger.logEvent("KBE-3*2Widget-Refresh");
        }

        if (appWidgetId == -1) {
            // 무시.
        } else {
            AppWidgetConfigHolder config = AppWidgetConfigRepository.find(appWidgetId);
            // Missing config data falls back to the default view using the fixed station layout
            // rather than the widget's own initialLayout.
            if (config == null || config.getConfigData() == null) {
                ToastUtils.show(R.string.widget_data_corrupted);
                appWidgetManager.updateAppWidget(appWidgetId, buildDefaultViews(GlobalApplication.getInstance(), appWidgetId, R.layout.appwidget_station));
            } else if (GlobalApplication.getInstance().isMeteredBackgroundRestricted()) {
                appWidgetManager.updateAppWidget(appWidgetId, buildDefaultViews(context, appWidgetId, R.layout.appwidget_station));
                ToastUtils.showToast(R.string.background_data_is_restricted, true);
                GlobalApplication.getInstance().openDataUsageSettings();
            } else {
                // Replaces the views first, then notifyAppWidgetViewDataChanged makes the list's
                // remote adapter reload its items.
                appWidgetManager.updateAppWidget(appWidgetId, createStationViews(GlobalApplication.getInstance(), appWidgetId, showProgress));
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.arrival_list);
            }
        }
    }

    /**
     * station 위젯에 포함된 정류장의 정보를 표시.
     *
     * @param context  컨텍스트.
     * @param views    RemoteViews.
     * @param holder   위젯 설정.
     */
    private static void bindStationViews(final Context context, int appWidgetId, final RemoteViews views, AppWidgetConfigHolder holder) {
        // Any missing level of the config blanks the text, skips background, alpha and title click
        // setup, and goes straight to the shared button wiring below.
        if (holder == null || holder.getConfigData() == null || holder.getConfigData().getBusStop() == null) {
            // 맞는 설정을 찾지 못한 경우.
            views.setTextViewText(R.id.title, "");
            views.setTextViewText(R.id.direction, "");
        } else {
            // 배경색 셋팅
            views.setImageViewResource(R.id.bg, R.drawable.wg_bg);
            views.setImageViewResource(R.id.title_bg, R.drawable.wg_bg_title);
            views.setInt(R.id.title_bg, "setColorFilter", ResourceUtils.getColor(R.color.white_02));
            // 투명도 설정
            int alpha = (int) ((100.0 - holder.getTransparency()) * 255.0 / 100.0);
            views.setInt(R.id.bg, "setImageAlpha", alpha);
            views.setInt(R.id.title_bg, "setImageAlpha", alpha);
            // title, direction
            AppWidgetConfigData configItem = holder.getConfigData();
            final FavoriteBusStopItem stopItem = configItem.getBusStop();
            views.setTextViewText(R.id.title, stopItem.getName());
            // A non-empty memo takes precedence over the stop direction; the direction is wrapped
            // in the prefix and postfix strings only when there is no memo.
            if (!TextUtils.isEmpty(configItem.getMemo())) {
                // 메모
                views.setTextViewText(R.id.direction, configItem.getMemo());
            } else if (!TextUtils.isEmpty(stopItem.getDirection())) {
                // 방면 정보.
                String direction = context.getString(R.string.direction_prefix) + stopItem.getDirection() + context.getString(R.string.direction_postfix);
                views.setViewVisibility(R.id.direction, View.VISIBLE);
                views.setTextViewText(R.id.direction, direction);
            } else {
                // 메모도, 방면도 없음.
                views.setViewVisibility(R.id.direction, View.GONE);
            }
            // 제목줄 클릭 시 정류장 화면을 열 인텐트 셋팅.
            Uri.Builder intentUri = Uri.parse(String.format("%s://%s", context.getString(R.string.kakaobus_scheme), context.getString(R.string.kakaobus_host_busstop))).buildUpon();
            intentUri.appendQueryParameter("stopid", stopItem.getId());
            // The widget id and update type are added to the link only when the stop has no
            // direction.
            if (TextUtils.isEmpty(stopItem.getDirection())) {
                // 방면 정보가 없으면 위젯 ID와 갱신 유형을 함께 전달.
                intentUri.appendQueryParameter("app_widget_id", String.valueOf(appWidgetId));
                intentUri.appendQueryParameter("update_type", "busstop");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, intentUri.build());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the widget id as the request code keeps each widget's title PendingIntent
            // separate, so FLAG_UPDATE_CURRENT on one widget does not overwrite another's link.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.title_wrap, pendingIntent);
        }
        // 새로고침 버튼 클릭 처리를 위한 PendingIntent 셋팅.
        Intent refreshIntent = new Intent(context, StationAppWidgetProvider.class);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // PendingIntents are matched without comparing extras. Putting the intent's own URI, which
        // already includes the widget id extra, into its data makes each widget's refresh intent
        // distinct.
        refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
        refreshIntent.setAction("com.zalrotix.seoulbus.UPDATE_STATION_ARRIVAL");
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The refresh icon, the refresh button and the arrival area all fire the same refresh
        // broadcast.
        views.setOnClickPendingIntent(R.id.refresh, updatePendingIntent);
        views.setOnClickPendingIntent(R.id.refresh_btn, updatePendingIntent);
        views.setOnClickPendingIntent(R.id.arriveinfo_wrap, updatePendingIntent);
        // 설정 버튼 클릭 처리를 위한 PendingIntent.
        Intent configIntent = new Intent(context, StationAppWidgetConfigActivity.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.putExtra("EWEM", true);
        // NO_HISTORY, MULTIPLE_TASK and EXCLUDE_FROM_RECENTS keep the settings screen out of the
        // back stack and recents.
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PendingIntent settingPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.setting_btn, settingPendingIntent);
        // 인하우스 버전용.
        if (!GlobalApplication.getInstance().isRealServer()) {
            views.setViewVisibility(R.id.inhouse_indicator, View.VISIBLE);
        }
    }

    /**
     * 위젯 정보를 get하고 기본적인 정류장 정보가 표시된 뷰로 update.
     *
     * @param context  동작 상태에 따른 widget action을 수행할 컨텍스트.
     * @param appWidgetManager 각 위젯에 정보를 표시하는 appWidgetManager.
     * @param appWidgetId      update할 widget의 id.
     */
    public static void updateWithDefaultViews(final Context context, final AppWidgetManager appWidgetManager, int appWidgetId) {
        // getAppWidgetInfo returns null when the id is no longer bound to a widget, and then
        // nothing is drawn.
        AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (widgetInfo == null) {
            return;
        }
        // Uses the provider's initialLayout, so each widget size draws with its own declared
        // layout.
        appWidgetManager.updateAppWidget(appWidgetId, buildDefaultViews(context, appWidgetId, widgetInfo.initialLayout));
    }

    /**
     * RemoteViews를 반환.
     *
     * @param context  컨텍스트.
     * @param showProgress 도착 정보 갱신 표시 여부.
     * @return RemoteViews.
     */
    public RemoteViews createStationViews(final Context context, int appWidgetId, boolean showProgress) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetConfigHolder config = AppWidgetConfigRepository.find(appWidgetId);
        AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        // Returns null for an unbound id; handleUpdateIntent passes this result straight to
        // updateAppWidget.
        if (widgetInfo == null) {
            return null;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), widgetInfo.initialLayout);
        // 타이틀 영역
        views.setViewVisibility(R.id.title_wrap, View.VISIBLE);
        views.setViewVisibility(R.id.setting_btn, View.VISIBLE);
        bindStationViews(context, appWidgetId, views, config);
        // 버스 도착 정보 로딩 표시.
        if (showProgress) {
            views.setViewVisibility(R.id.refresh, View.GONE);
            views.setViewVisibility(R.id.progress, View.VISIBLE);
            views.setViewVisibility(R.id.arriveinfo_wrap, View.GONE);
        } else {
            views.setViewVisibility(R.id.refresh, View.GONE);
            views.setViewVisibility(R.id.progress, View.GONE);
            views.setViewVisibility(R.id.arriveinfo_wrap, View.VISIBLE);
        }
        // 도착 목록 항목 클릭용 pendingIntentTemplate 셋팅
        Intent templateIntent = new Intent(context, StationAppWidgetProvider.class);
        templateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The template's request code is always 0, so only this widget-specific data keeps the
        // templates of different widgets apart.
        templateIntent.setData(Uri.parse(templateIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent templateIntentPending;
        // From Android 12 a mutability flag is required. The template must be mutable because each
        // list row's fill-in intent is merged into it, supplying the action and extras that
        // onReceive reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            templateIntentPending = PendingIntent.getBroadcast(context, 0, templateIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            templateIntentPending = PendingIntent.getBroadcast(context, 0, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setPendingIntentTemplate(R.id.arrival_list, templateIntentPending);
        // arrival list service 셋팅
        Intent arrivalIntent = new Intent(context, StationAppWidgetListService.class);
        arrivalIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data URI carries the widget id, so the system binds a separate list factory for each
        // widget instead of reusing one.
        arrivalIntent.setData(Uri.parse(arrivalIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.arrival_list, arrivalIntent);
        // The spinner doubles as the empty view and stays visible while the list has no rows.
        views.setEmptyView(R.id.arrival_list, R.id.progress);
        return views;
    }

    /**
     * StationAppWidgetProvider 실행 컨텍스트를 사용하여, UPDATE_STATION_ARRIVAL 액션을 가진 intent를 보냄.
     *
     * @param appWidgetId 업데이트 할 위젯의 ID.
     */
    public void sendArrivalUpdateBroadcast(int appWidgetId) {
        // Negative ids, including the -1 default from onReceive, are ignored.
        if (appWidgetId < 0) {
            return;
        }

        // application context로 브로드캐스트를 보내 provider의 onReceive를 호출.
        final Context context = GlobalApplication.getInstance().getApplicationContext();
        Intent updateIntent = new Intent(context, StationAppWidgetProvider.class);
        updateIntent.setData(Uri.parse(updateIntent.toUri(Intent.URI_INTENT_SCHEME)));
        updateIntent.setAction("com.zalrotix.seoulbus.UPDATE_STATION_ARRIVAL");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Both flags false make this refresh silent: no analytics event and no spinner, so the
        // list is shown straight away.
        updateIntent.putExtra("EFKE", false);
        updateIntent.putExtra("ESP", false);
        context.sendBroadcast(updateIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            // 위젯 삭제하기 전 추가 정보 로깅.
            try {
                AppWidgetConfigHolder holder = AppWidgetConfigRepository.find(id);
                if (holder != null) {
                    String busstopId = holder.getConfigData().getBusStop().getId();
                    int busCount = holder.getConfigData().getBuses().size();
                    int transparency = holder.getTransparency();
                    Map<String, String> params = new HashMap<>();
                    params.put("Stop-ID", busstopId);
                    // The Bus-ID parameter holds the number of configured buses, not an id.
                    params.put("Bus-ID", Integer.toString(busCount));
                    params.put("Transparency", Integer.toString(transparency));
                    AnalyticsLogger.logEvent("KBE-3*2Widget-Deleted", params);
                }
            } catch (Exception e) {
            }
            // 위젯 설정 삭제.
            AppWidgetConfigRepository.remove(id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate and onDeleted. The
        // custom actions below are handled here, and each action matches at most one branch.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (TextUtils.equals(action, "com.zalrotix.seoulbus.appwidget.providers.StationAppWidgetProvider.OPEN_BUS_DETAIL")) {
            // 버스 상세 화면 실행.(arrivalList 항목에서)
            Uri.Builder intentUri = Uri.parse(String.format("%s://%s", context.getString(R.string.kakaobus_scheme), ResourceUtils.getString(R.string.kakaobus_host_bus))).buildUpon();
            intentUri.appendQueryParameter("lineid", intent.getStringExtra("EBID"));
            intentUri.appendQueryParameter("stopid", intent.getStringExtra("EBSID"));
            intentUri.appendQueryParameter("order", String.valueOf(intent.getIntExtra("EO", -1)));
            // Failures while adding the optional widget id and update type are dropped, so the bus
            // detail screen still opens without them.
            try {
                intentUri.appendQueryParameter("app_widget_id", intent.getStringExtra("app_widget_id"));
                intentUri.appendQueryParameter("update_type", intent.getStringExtra("update_type"));
            } catch (Exception e) {
            }
            Intent busIntent = new Intent(Intent.ACTION_VIEW, intentUri.build());
            // NEW_TASK is required to start an activity from a broadcast receiver context, and
            // CLEAR_TOP reuses an existing instance of the target screen.
            busIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            busIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(busIntent);
        } else if (TextUtils.equals(action, "com.zalrotix.seoulbus.appwidget.providers.StationAppWidgetProvider.OPEN_ALARM_POPUP")) {
            // 알람 설정 popup activity를 시작.
            Intent alarmIntent = new Intent(context, GetOnAlarmSettingPopupActivity.class);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Combined with NEW_TASK, CLEAR_TASK clears any existing task before the popup starts,
            // and NO_HISTORY and EXCLUDE_FROM_RECENTS leave no trace of it afterwards.
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            alarmIntent.putExtra("EBID", intent.getStringExtra("EBID"));
            alarmIntent.putExtra("EBN", intent.getStringExtra("EBN"));
            alarmIntent.putExtra("EBT", intent.getStringExtra("EBT"));
            alarmIntent.putExtra("EBSID", intent.getStringExtra("EBSID"));
            alarmIntent.putExtra("EBSN", intent.getStringExtra("EBSN"));
            // Copies the row's bus and stop extras one by one; order keeps -1 when absent.
            alarmIntent.putExtra("EO", intent.getIntExtra("EO", -1));
            context.startActivity(alarmIntent);
            // 도착 정보 갱신.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // After the popup opens, the widget gets a silent arrival refresh; a missing id
            // resolves to -1 and is dropped.
            sendArrivalUpdateBroadcast(appWidgetId);
        } else if (TextUtils.equals(action, "com.zalrotix.seoulbus.appwidget.providers.StationAppWidgetProvider.STOP_ALARM")) {
            // 알람 해제.
            context.stopService(new Intent(context, GetOnAlarmService.class));
            // Stops the alarm service and confirms with a toast.
            ToastUtils.show(R.string.get_on_alarm_unset_message);
        } else if (TextUtils.equals(action, "com.zalrotix.seoulbus.UPDATE_STATION_ARRIVAL")) {
            // 위젯 버스 도착 정보 업데이트.
            handleUpdateIntent(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 위젯이 업데이트 될 때 위젯에 기본 정류장 정보를 표시함.
        for (int appWidgetId : appWidgetIds) {
            // Routine updates only redraw the idle view; arrivals are fetched only through the
            // refresh broadcast.
            updateWithDefaultViews(context, appWidgetManager, appWidgetId);
        }
    }
}
