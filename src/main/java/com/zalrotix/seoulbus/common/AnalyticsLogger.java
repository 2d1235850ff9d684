/*
 * Records analytics as log lines: the last screen name set is kept in one static field and added
 * to every event logged after it. The many screen and event methods are aliases that all lead to
 * setScreenName or to the map form of logEvent, which writes the single log line.
 */
package com.zalrotix.seoulbus.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import util.Logger;

/**
 * App events ("KBE-...") and screen views. No analytics SDK is built in, so each record goes to the
 * log, tagged with the screen it happened on.
 */
public final class AnalyticsLogger {

    /**
     * Volatile, so a screen set on one thread is seen by events logged from another; it stays
     * empty until the first screen is set.
     */
    private static volatile String screenName = "";

    private AnalyticsLogger() {}

    public static void setScreenName(String name) {
        // Null becomes the empty string, so event lines never print "screen=null".
        screenName = name == null ? "" : name;
        Logger.info("[Analytics] screen " + screenName);
    }

    public static String getScreenName() {
        return screenName;
    }

    public static void logScreen(String name) {
        setScreenName(name);
    }

    public static void logScreenView(String name) {
        setScreenName(name);
    }

    public static void trackScreen(String name) {
        setScreenName(name);
    }

    public static void sendScreen(String name) {
        setScreenName(name);
    }

    /** An event of the older screens: category, action, label and a value. */
    public static void sendEvent(String category, String action, String label, long value) {
        // Insertion-ordered map, so the log prints action, label and value in that order; the long
        // value is stored as text, so 5 becomes "5".
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", action);
        params.put("label", label);
        params.put("value", String.valueOf(value));
        logEvent(category, params);
    }

    public static void logEvent(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }

    public static void logEvent(String event) {
        // An event without fields logs an empty map, which prints as {}.
        logEvent(event, Collections.<String, String>emptyMap());
    }

    public static void logEvent(String event, String key, String value) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(key, value);
        logEvent(event, params);
    }

    public static void logEvent(String event, Map<String, String> params) {
        // The screen printed is whichever was set last, not necessarily the one in front when the
        // event happened.
        Logger.info("[Analytics] event " + event + " screen=" + screenName + " " + params);
    }

    public static void logEventWithParams(String event, Map<String, String> params) {
        logEvent(event, params);
    }

    public static void logEventWithMap(String event, Map<String, String> params) {
        logEvent(event, params);
    }

    public static void logEventWithParams(String event, String key, String value) {
        logEvent(event, key, value);
    }

    public static void logEventWithParam(String event, String key, String value) {
        logEvent(event, key, value);
    }

    public static void logMethodEvent(String event, String key, String value) {
        logEvent(event, key, value);
    }

    public static void trackEvent(String event, String key, String value) {
        logEvent(event, key, value);
    }

    public static void logClick(String event) {
        logEvent(event);
    }

    public static void logClick(String event, String key, String value) {
        logEvent(event, key, value);
    }
}
