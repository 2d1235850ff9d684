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

    private static volatile String screenName = "";

    private AnalyticsLogger() {}

    public static void setScreenName(String name) {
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

    public static void logEvent(String event) {
        logEvent(event, Collections.<String, String>emptyMap());
    }

    public static void logEvent(String event, String key, String value) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(key, value);
        logEvent(event, params);
    }

    public static void logEvent(String event, Map<String, String> params) {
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
