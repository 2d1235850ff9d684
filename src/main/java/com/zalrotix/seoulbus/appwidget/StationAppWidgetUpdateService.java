/*
 * Handles a widget refresh request started from the PendingIntent that
 * StationAppWidgetListService.bindViews sets, which carries the widget id under "appwidget_id".
 * The service first checks a "service_deactivated" preference and the sign-in state, showing a
 * toast and stopping when either blocks the refresh. Otherwise it redraws the widget in its
 * in-progress state and tells the list to reload. Each branch ends with stopSelf, so the service
 * lives for one request at a time.
 */
package com.zalrotix.seoulbus.appwidget;

import android.annotation.TargetApi;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.AppSession;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.util.Analytics;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StationAppWidgetUpdateService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check service termination and sign-in status before refreshing.
        final boolean deactivated = PreferenceManager.getDefaultSharedPreferences(
                GlobalApplication.getContext()).getBoolean("service_deactivated", false);
        // With no intent there is no widget id to refresh.
        if (intent == null) {
            stopSelf();
        } else if (deactivated) {
            // Show a message that the service has ended.
            Toast.makeText(this, R.string.seoulbus_ended, Toast.LENGTH_SHORT).show();
            stopSelf();
        } else if (!AppSession.INSTANCE.isSignedIn()) {
            // Show a message that the user hasn't signed in.
            Toast.makeText(this, R.string.sign_in_msg, Toast.LENGTH_SHORT).show();
            stopSelf();
        } else {
            // -1 stands for a missing extra, in which case the service only stops.
            final int appWidgetId = intent.getIntExtra("appwidget_id", -1);
            if (appWidgetId != -1) {
                // Log event that user refreshed the widget content manually.
                Analytics.logEvent("Widget", "RefreshBusStop", "RefreshBusStop", 0);
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                // Passing true shows the title spinner in place of the refresh button while new
                // data loads.
                final RemoteViews rv = StationAppWidgetListService.createRemoteViews(this, appWidgetId, true);
                appWidgetManager.updateAppWidget(appWidgetId, rv);
                // This comes after updateAppWidget so the adapter is already bound; it makes the
                // bound factory's onDataSetChanged run and fetch the rows again.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, android.R.id.list);
            }
            stopSelf();
        }

        return Service.START_NOT_STICKY;
    }
}
