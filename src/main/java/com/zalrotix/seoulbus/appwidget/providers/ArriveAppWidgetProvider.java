package com.zalrotix.seoulbus.appwidget.providers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.zalrotix.seoulbus.appwidget.ArriveAppWidgetUpdateService;
import com.zalrotix.seoulbus.appwidget.WidgetConfig;
import com.zalrotix.seoulbus.appwidget.WidgetConfigSaver;

/**
 * Redraw of the older arrival widget, as its configuration screen calls it once the widget's
 * config is saved: the widget's own layout in its idle state (title, style and the refresh
 * button). The older widget has no provider of its own in the manifest; the home screen's arrival
 * widgets are ArriveSmallAppWidgetProvider and ArriveMediumAppWidgetProvider.
 */
public final class ArriveAppWidgetProvider {

    private ArriveAppWidgetProvider() {
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
        WidgetConfig conf = WidgetConfigSaver.load(context, appWidgetId);
        if (info == null || conf == null) {
            return;
        }
        appWidgetManager.updateAppWidget(appWidgetId,
                ArriveAppWidgetUpdateService.createIdleViews(context, appWidgetId, info.initialLayout, conf));
    }
}
