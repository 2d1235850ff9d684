package repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;

import util.JsonUtil;

/** The settings of each home-screen widget, kept as JSON under the widget's id. */
public final class AppWidgetConfigRepository {

    private AppWidgetConfigRepository() {
    }

    private static SharedPreferences prefs() {
        return GlobalApplication.getInstance().getSharedPreferences("app_widget_config", Context.MODE_PRIVATE);
    }

    /** The widget's settings, or null when it has none. */
    public static AppWidgetConfigHolder get(int appWidgetId) {
        return JsonUtil.fromJson(prefs().getString(String.valueOf(appWidgetId), null), AppWidgetConfigHolder.class);
    }

    public static void save(AppWidgetConfigHolder holder) {
        prefs().edit().putString(String.valueOf(holder.getAppWidgetId()), holder.serialize()).apply();
    }

    public static AppWidgetConfigHolder find(int appWidgetId) {
        return get(appWidgetId);
    }

    public static AppWidgetConfigHolder load(int appWidgetId) {
        return get(appWidgetId);
    }

    public static AppWidgetConfigHolder getConfig(int appWidgetId) {
        return get(appWidgetId);
    }

    /** Drops the settings of a removed widget. */
    public static void remove(int appWidgetId) {
        prefs().edit().remove(String.valueOf(appWidgetId)).apply();
    }

    public static void delete(int appWidgetId) {
        remove(appWidgetId);
    }
}
