package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotix.seoulbus.application.GlobalApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings and small stored state, in one SharedPreferences file. Generic accessors take
 * the callers' own keys (saved alarm state and the like); putObject/getObject hand an object to
 * another component in memory only.
 */
public final class AppPreferences {

    private static final String FILE = "app_preferences";

    private static final String REFRESH_INTERVAL = "refresh_interval";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String ALARM_SUGGEST_DONE = "alarm_suggest_done";
    private static final String LAST_SEARCH_TAB = "last_search_tab";
    private static final String SYNC_TOKEN = "favorite_sync_token";
    private static final String LAST_SYNC_TIME = "favorite_last_sync_time";
    private static final String DEVICE_UUID = "device_uuid";
    private static final String REGION_INFO = "region_info";
    private static final String REGION_CODE = "region_code";
    private static final String ADVERTISING_ID = "advertising_id";
    private static final String LIMIT_AD_TRACKING = "limit_ad_tracking";
    private static final String GUIDE_DIALOG_SHOWN = "get_off_guide_dialog_shown";
    private static final String SPEED_LINK_REFRESH_INTERVAL = "speed_link_refresh_interval";
    private static final String VOICE_GUIDANCE = "voice_guidance_enabled";
    private static final String TTS_INITIALIZED = "tts_initialized";
    private static final String BUS_STOP_SORTING_RULE = "bus_stop_sorting_rule";
    private static final String VIDEO_SEEN = "intro_video_seen";
    private static final String NEEDS_MIGRATION = "needs_migration";
    private static final String CLOSED_BOTTOM_BANNER_ID = "closed_bottom_banner_id";
    private static final String CLOSED_LARGE_BOTTOM_BANNER_ID = "closed_large_bottom_banner_id";
    private static final String LARGE_BOTTOM_BANNER_CLOSE_COUNT = "large_bottom_banner_close_count";
    private static final String SEEN_NOTICE_VERSION = "seen_notice_version";
    private static final String LOCATION_REQUEST_PENDING = "location_request_pending";

    private static final Map<String, Object> objects = new HashMap<>();

    private AppPreferences() {}

    static SharedPreferences prefs() {
        return GlobalApplication.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // Generic accessors

    /** Writes an editor's changes in the background (callers' own preference files). */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }


    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** -1 when the key has no value. */
    public static int getInt(String key) {
        return getInt(key, -1);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static int getIntWithDefault(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static synchronized Object getObject(String key) {
        return objects.get(key);
    }

    public static synchronized void putObject(String key, Object value) {
        if (value == null) {
            objects.remove(key);
        } else {
            objects.put(key, value);
        }
    }

    // Settings

    /** Auto refresh interval in ms; -1 is off. */
    public static int getRefreshInterval() {
        return getInt(REFRESH_INTERVAL, 15000);
    }

    public static int getRefreshIntervalMs() {
        return getRefreshInterval();
    }

    public static int getAutoRefreshInterval() {
        return getRefreshInterval();
    }

    public static void setRefreshInterval(int intervalMs) {
        putInt(REFRESH_INTERVAL, intervalMs);
    }

    public static boolean isVoiceGuidanceEnabled() {
        return getBoolean(VOICE_GUIDANCE, true);
    }

    public static void setVoiceGuidanceEnabled(boolean enabled) {
        putBoolean(VOICE_GUIDANCE, enabled);
    }

    public static void setTtsInitialized(boolean initialized) {
        putBoolean(TTS_INITIALIZED, initialized);
    }

    /** 1: by type and name, 2: by arrival, type and name. */
    public static int getBusStopSortingRule() {
        return getInt(BUS_STOP_SORTING_RULE, 1);
    }

    public static void setBusStopSortingRule(int rule) {
        putInt(BUS_STOP_SORTING_RULE, rule);
    }

    /** Home suggestion cards (nearby stops, night buses, the direct bus home): shown until switched off. */
    public static boolean isNearbyStopsEnabled() {
        return getBoolean("suggest_nearby_stops", true);
    }

    public static void setNearbyStopsEnabled(boolean enabled) {
        putBoolean("suggest_nearby_stops", enabled);
    }

    public static boolean isNearbyNightBusesEnabled() {
        return getBoolean("suggest_nearby_night_buses", true);
    }

    public static void setNearbyNightBusesEnabled(boolean enabled) {
        putBoolean("suggest_nearby_night_buses", enabled);
    }

    public static boolean isGoHomeDirectlyEnabled() {
        return getBoolean("suggest_go_home_directly", true);
    }

    public static void setGoHomeDirectlyEnabled(boolean enabled) {
        putBoolean("suggest_go_home_directly", enabled);
    }

    /** Speed links older than this many ms are fetched again. */
    public static long getSpeedLinkRefreshInterval() {
        return getLong(SPEED_LINK_REFRESH_INTERVAL, 60000L);
    }

    // App state

    public static int getLaunchCount() {
        return getInt(LAUNCH_COUNT, 0);
    }

    /** Counts one more start of the app (the splash). */
    public static void increaseLaunchCount() {
        putInt(LAUNCH_COUNT, getLaunchCount() + 1);
    }

    public static int getCurrentVersion() {
        return getLaunchCount();
    }

    public static boolean isVideoSeen() {
        return getBoolean(VIDEO_SEEN, false);
    }

    public static void setVideoSeen(boolean seen) {
        putBoolean(VIDEO_SEEN, seen);
    }

    /** The intro video plays only while the splash is enabled (video not seen). */
    public static void setSplashEnabled(boolean enabled) {
        setVideoSeen(!enabled);
    }

    public static boolean needsMigration() {
        return getBoolean(NEEDS_MIGRATION, true);
    }

    public static void setNeedsMigration(boolean needed) {
        putBoolean(NEEDS_MIGRATION, needed);
    }

    public static String getDeviceUuid() {
        return getString(DEVICE_UUID);
    }

    public static void setDeviceUuid(String uuid) {
        putString(DEVICE_UUID, uuid);
    }

    /** The region list (RegionResult JSON) of the last region fetch. */
    public static void setRegionInfo(String regionJson) {
        putString(REGION_INFO, regionJson);
    }

    public static String getRegionInfo() {
        return getString(REGION_INFO);
    }

    /** The region the user picked; null before any pick. */
    public static String getCityCode() {
        return getString(REGION_CODE);
    }

    public static void setRegionCode(String code) {
        putString(REGION_CODE, code);
    }

    public static String getAdId() {
        return getString(ADVERTISING_ID);
    }

    public static void setAdvertisingId(String id) {
        putString(ADVERTISING_ID, id);
    }

    public static boolean isLimitAdTracking() {
        return getBoolean(LIMIT_AD_TRACKING, false);
    }

    public static void setLimitAdTracking(boolean limit) {
        putBoolean(LIMIT_AD_TRACKING, limit);
    }

    public static boolean isAlarmSuggestDone() {
        return getBoolean(ALARM_SUGGEST_DONE, false);
    }

    public static boolean isGuideDialogShown() {
        return getBoolean(GUIDE_DIALOG_SHOWN, false);
    }

    public static void setGuideDialogShown(boolean shown) {
        putBoolean(GUIDE_DIALOG_SHOWN, shown);
    }

    public static boolean isLocationRequestPending() {
        return getBoolean(LOCATION_REQUEST_PENDING, false);
    }

    public static void setLocationRequestPending(boolean pending) {
        putBoolean(LOCATION_REQUEST_PENDING, pending);
    }

    /** "busline" or "busstop": the search tab the user was on last. */
    public static void setLastSearchTab(String tab) {
        putString(LAST_SEARCH_TAB, tab);
    }

    public static String getLastSearchTab() {
        return getString(LAST_SEARCH_TAB);
    }

    // Favourites sync

    public static long getSyncToken() {
        return getLong(SYNC_TOKEN, 0L);
    }

    public static void setSyncToken(long token) {
        putLong(SYNC_TOKEN, token);
    }

    public static long getLastSyncTime() {
        return getLong(LAST_SYNC_TIME, 0L);
    }

    public static void setLastSyncTime(long time) {
        putLong(LAST_SYNC_TIME, time);
    }

    // Banners and notices

    /** The id of the last small bottom banner the user closed; banners up to it stay hidden. */
    public static void setBottomBannerId(int id) {
        putInt(CLOSED_BOTTOM_BANNER_ID, id);
    }

    public static int getBottomBannerId() {
        return getInt(CLOSED_BOTTOM_BANNER_ID, 0);
    }

    /** Dev screen resets of one-time hints: the thought bubble, the linked-bus edit popup, the voice suggestion. */
    public static void setThoughtBubbleFlag(int value) {
        putInt("thought_bubble_flag", value);
    }

    public static void setEditLinkedBusPopupFlag(boolean shown) {
        putBoolean("edit_linked_bus_popup_flag", shown);
    }

    public static void setTtsSuggestionFlag(boolean shown) {
        putBoolean("tts_suggestion_flag", shown);
    }

    /** The id of the last large bottom banner the user closed. */
    public static void setLargeBottomBannerId(int id) {
        putInt(CLOSED_LARGE_BOTTOM_BANNER_ID, id);
    }

    public static int getLargeBottomBannerId() {
        return getInt(CLOSED_LARGE_BOTTOM_BANNER_ID, 0);
    }

    public static int getLargeBottomBannerCount() {
        return getInt(LARGE_BOTTOM_BANNER_CLOSE_COUNT, 0);
    }

    public static void setLargeBottomBannerCount(int count) {
        putInt(LARGE_BOTTOM_BANNER_CLOSE_COUNT, count);
    }

    /** Marks the notices up to this version as seen. */
    public static void saveLatestVersion(int noticeVersion) {
        putInt(SEEN_NOTICE_VERSION, noticeVersion);
    }

    public static int getLastLaunchVersion() {
        return getInt(SEEN_NOTICE_VERSION, 0);
    }
}
