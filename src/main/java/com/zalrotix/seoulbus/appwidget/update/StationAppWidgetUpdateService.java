/*
 * Refreshes a station widget whose arrival list is filled through StationAppWidgetListService.
 * onHandleIntent checks the widget id, login, stored config and background data restriction in
 * that order, and on each failure draws default views from
 * StationAppWidgetListService.createDefaultViews. When all checks pass, it draws the widget views
 * and notifies the arrival_list collection so its factory reloads the data.
 */
package com.zalrotix.seoulbus.appwidget.update;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.storage.db.DataMigrationHelper;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;
import repository.AppWidgetConfigRepository;
import util.ToastUtils;

public class StationAppWidgetUpdateService extends IntentService {

    public StationAppWidgetUpdateService() {
        super("NewStationAppWidgetUpdateService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Here a missing extra defaults to -1, so an intent without a widget id stops at the check
        // below.
        int appWidgetId = intent.getIntExtra("appWidgetId", -1);
        boolean logRefresh = intent.getBooleanExtra("EFKE", true);
        // Defaults to true and is passed to createWidgetViews.
        boolean showLoading = intent.getBooleanExtra("ESP", true);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(GlobalApplication.getInstance());

        if (logRefresh) {
            AnalyticsLogger.logEvent("KBE-3*2Widget-Refresh");
        }
        if (appWidgetId == -1) {
            return;
        }

        // Login is checked before the config is loaded, so a logged-out user gets default views
        // without any config read.
        if (!UserSession.instance.isLoggedIn()) {
            ToastUtils.showToast(R.string.widget_log_in_to_use_widget);
            appWidgetManager.updateAppWidget(appWidgetId, StationAppWidgetListService.createDefaultViews(GlobalApplication.getInstance(),
                    appWidgetId, R.layout.appwidget_station));
            return;
        }

        AppWidgetConfigHolder data = AppWidgetConfigRepository.load(appWidgetId);

        // Only a null config or null bus info is rejected here; deeper contents are left to the
        // list service.
        if (data == null || data.getBusInfo() == null) {
            if (DataMigrationHelper.getDataVersion() < 1) {
                ToastUtils.showToast(R.string.widget_migration_needed);
            } else {
                ToastUtils.showToast(R.string.widget_data_corrupted);
            }
            appWidgetManager.updateAppWidget(appWidgetId, StationAppWidgetListService.createDefaultViews(GlobalApplication.getInstance(),
                    appWidgetId, R.layout.appwidget_station));
            return;
        }

        // background 데이터 사용이 금지되어 있을 경우
        if (GlobalApplication.getInstance().isMeteredBackgroundRestricted()) {
            // Shows default views, tells the user that background data is restricted and opens the
            // data usage settings.
            appWidgetManager.updateAppWidget(appWidgetId, StationAppWidgetListService.createDefaultViews(this, appWidgetId, R.layout.appwidget_station));
            ToastUtils.showToast(R.string.background_data_is_restricted, true);
            GlobalApplication.getInstance().openDataUsageSettings();
            return;
        }

        RemoteViews views = StationAppWidgetListService.createWidgetViews(GlobalApplication.getInstance(), appWidgetId, showLoading);
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Views are set first, then the list data is invalidated so that the collection reloads
        // its arrivals.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.arrival_list);
    }
}
