/*
 * Writes page, click and app-open records to the log, each prefixed with the app version that init
 * reads once. Every method taking section, page, action, click and params is an alias of track;
 * ParamBuilder collects the extra fields in insertion order.
 */
package com.zalrotix.seoulbus.common;

import android.content.Context;

import com.kakao.tiara.data.Click;

import java.util.LinkedHashMap;
import java.util.Map;

import util.Logger;

/**
 * Page and click records (section, page, action, the clicked element and extra fields) for the
 * analytics SDK. Its stand-in only carries the Click record, so each record goes to the log.
 */
public final class AnalyticsTracker {

    /**
     * Empty until init succeeds, so records made before init, or after it failed, print a bare
     * "v".
     */
    private static String appVersion = "";

    private AnalyticsTracker() {}

    public static void init(Context context) {
        // Any failure reading the package info is logged and leaves the version as it was, instead
        // of propagating to the caller.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.warn(e);
        }
    }

    public static void track(String section, String page, String action, Click click, Map<String, String> params) {
        // A null click is left out of the line; a present one is printed in its string form.
        Logger.info("[Tracker] v" + appVersion + " " + section + "/" + page + " " + action
                + (click != null ? " " + click : "") + " " + params);
    }

    public static void trackClick(String section, String page, String action, Click click, Map<String, String> params) {
        track(section, page, action, click, params);
    }

    public static void trackEvent(String section, String page, String action, Click click, Map<String, String> params) {
        track(section, page, action, click, params);
    }

    public static void trackPageEvent(String section, String page, String action, Click click, Map<String, String> params) {
        track(section, page, action, click, params);
    }

    public static void trackScreen(String section, String page, String action, Click click, Map<String, String> params) {
        track(section, page, action, click, params);
    }

    public static void logEvent(String section, String page, String action, Click click, Map<String, String> params) {
        track(section, page, action, click, params);
    }

    public static void logClick(String section, String page, String action, Click click, Map<String, String> params) {
        track(section, page, action, click, params);
    }

    /** The app-open (or refresh) record with the position it was made at. */
    public static void trackAppOpen(String event, double latitude, double longitude, Map<String, Object> params) {
        // Coordinates print as plain doubles, such as 37.5,127.0, with the params map after them.
        Logger.info("[Tracker] v" + appVersion + " " + event + " at " + latitude + "," + longitude + " " + params);
    }

    /** Builds the extra fields of a record. */
    public static class ParamBuilder {
        private final Map<String, String> params = new LinkedHashMap<>();

        public ParamBuilder put(String key, String value) {
            params.put(key, value);
            return this;
        }

        public ParamBuilder putParam(String key, String value) {
            return put(key, value);
        }

        public Map<String, String> build() {
            // Returns the builder's own map, not a copy, so later puts still change a map already
            // handed out.
            return params;
        }
    }

    /**
     * Adds nothing to ParamBuilder; its put methods still return a ParamBuilder.
     */
    public static final class ParamsBuilder extends ParamBuilder {
    }
}
