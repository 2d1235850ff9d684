/*
 * Each switch is one entry in the private "dev_preferences" SharedPreferences file. That file is
 * looked up through the application instance on every call, so nothing is cached here and the next
 * read sees a change. Boolean switches default to false, the server choice defaults to 0, and the
 * three season themes default to -1. Writes use apply(), which commits to disk asynchronously; a
 * read right after the write still sees the new value in memory.
 */
package com.zalrotix.seoulbus.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotix.seoulbus.application.GlobalApplication;

/**
 * Developer switches set on the dev screen: get-on alarm tracing notifications, graph logging, the
 * server choice, random bus types, forced season themes (-1 automatic, 0 off, 1 on) and treating
 * the optional terms as outdated.
 */
public final class DevPreferences {

    private DevPreferences() {}

    /**
     * Needs GlobalApplication.getInstance() to return the application, so these methods can only
     * be used once the application object exists.
     */
    private static SharedPreferences prefs() {
        return GlobalApplication.getInstance().getSharedPreferences("dev_preferences", Context.MODE_PRIVATE);
    }

    private static boolean get(String key) {
        return prefs().getBoolean(key, false);
    }

    /**
     * apply() does not report failure and does not block the caller, which suits toggles flipped
     * on the UI thread.
     */
    private static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    private static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** Get-on alarm progress is posted as a notification. */
    public static boolean isTraceGetOn() {
        return get("trace_get_on");
    }

    public static void setTraceGetOn(boolean on) {
        put("trace_get_on", on);
    }

    public static boolean isS2GraphLog() {
        return get("s2_graph_log");
    }

    public static void setS2GraphLog(boolean on) {
        put("s2_graph_log", on);
    }

    /**
     * 0 when the server switch has never been set.
     */
    public static int getServer() {
        return getInt("server", 0);
    }

    public static void setServer(int server) {
        putInt("server", server);
    }

    public static boolean isRandomBusType() {
        return get("random_bus_type");
    }

    public static void setRandomBusType(boolean on) {
        put("random_bus_type", on);
    }

    /**
     * -1 when never set; the same default applies to getXMas() and getNewYear(), so an untouched
     * dev screen leaves all three themes automatic.
     */
    public static int getSnowing() {
        return getInt("snowing", -1);
    }

    public static void setSnowing(int value) {
        putInt("snowing", value);
    }

    public static int getXMas() {
        return getInt("x_mas", -1);
    }

    public static void setXMas(int value) {
        putInt("x_mas", value);
    }

    public static int getNewYear() {
        return getInt("new_year", -1);
    }

    public static void setNewYear(int value) {
        putInt("new_year", value);
    }

    public static boolean isOutdateOptional() {
        return get("outdate_optional");
    }

    public static void setOutdateOptional(boolean on) {
        put("outdate_optional", on);
    }
}
