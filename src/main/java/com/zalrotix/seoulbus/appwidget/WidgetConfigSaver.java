package com.zalrotix.seoulbus.appwidget;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;

/**
 * Keeps the {@link WidgetConfig} of each older home-screen widget in a preferences file of its own,
 * under keys that start with the widget id. The stop and the line are kept as their JSON.
 */
public class WidgetConfigSaver {

    private static final String FILE = "old_appwidget_config";

    private final Context context;
    private final int appWidgetId;

    public WidgetConfigSaver(Context context, int appWidgetId) {
        this.context = context;
        this.appWidgetId = appWidgetId;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static String key(int appWidgetId, String name) {
        return appWidgetId + "_" + name;
    }

    /** The stop, the line (null for a stop widget) and the line's place at the stop (null: 0). */
    public WidgetConfigSaver saveStop(BusStop stop, BusLine line, Integer index) {
        prefs(context).edit()
                .putString(key(appWidgetId, "stop"), stop == null ? null : stop.serialize())
                .putString(key(appWidgetId, "line"), line == null ? null : line.serialize())
                .putInt(key(appWidgetId, "direction"), index == null ? 0 : index)
                .apply();
        return this;
    }

    public WidgetConfigSaver saveStyle(int color, WidgetTheme theme, int bgColor, int alpha) {
        prefs(context).edit()
                .putInt(key(appWidgetId, "color"), color)
                .putString(key(appWidgetId, "theme"), theme.name())
                .putInt(key(appWidgetId, "bg_color"), bgColor)
                .putInt(key(appWidgetId, "alpha"), alpha)
                .apply();
        return this;
    }

    /** The stored config of the widget, or null when none was saved for it. */
    public static WidgetConfig load(Context context, int appWidgetId) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(key(appWidgetId, "theme"))) {
            return null;
        }
        String stop = prefs.getString(key(appWidgetId, "stop"), null);
        String line = prefs.getString(key(appWidgetId, "line"), null);
        WidgetTheme theme = WidgetTheme.valueOf(prefs.getString(key(appWidgetId, "theme"), null));
        return new WidgetConfig(
                stop == null ? null : new BusStop(stop),
                line == null ? null : new BusLine(line),
                prefs.getInt(key(appWidgetId, "direction"), 0),
                prefs.getInt(key(appWidgetId, "color"), 0),
                theme,
                prefs.getInt(key(appWidgetId, "bg_color"), 0),
                prefs.getInt(key(appWidgetId, "alpha"), 255));
    }
}
