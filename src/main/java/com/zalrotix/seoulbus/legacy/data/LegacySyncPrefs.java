/*
 * Stores the older sync's state as two longs in the app's default SharedPreferences, both 0 until
 * first set. Setters use apply(): later getters see the new value at once, and the disk write
 * happens in the background. The address is a constant and is not stored.
 */
package com.zalrotix.seoulbus.legacy.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrotix.seoulbus.application.GlobalApplication;

import api.ApiUrls;

/** State of the older favourites sync (its last token and time) and the address it syncs with. */
public final class LegacySyncPrefs {
    private static final LegacySyncPrefs INSTANCE = new LegacySyncPrefs();

    private LegacySyncPrefs() {
    }

    public static LegacySyncPrefs getInstance() {
        return INSTANCE;
    }

    /**
     * Looked up on each call through GlobalApplication, so the application instance must exist
     * first.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getInstance());
    }

    public String getServerUrl() {
        return ApiUrls.LEGACY_FAVORITES_SYNC;
    }

    public long getLastToken() {
        return prefs().getLong("legacy_favorites_token", 0);
    }

    public void setLastToken(long token) {
        prefs().edit().putLong("legacy_favorites_token", token).apply();
    }

    public long getLastSyncTime() {
        return prefs().getLong("legacy_favorites_last_synced", 0);
    }

    public void setLastSyncTime(long time) {
        prefs().edit().putLong("legacy_favorites_last_synced", time).apply();
    }
}
