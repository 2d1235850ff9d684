package com.zalrotix.seoulbus.storage.db;

import prefs.AppPreferences;

/**
 * Version of the app's stored data. The move of the older favourites (and the widgets built on
 * them) into today's store runs once, at the start (see main.SplashActivity); until it has run the
 * stored data is at version 0, afterwards at version 1.
 */
public final class DataMigrationHelper {

    private DataMigrationHelper() {
    }

    public static int getDataVersion() {
        return AppPreferences.needsMigration() ? 0 : 1;
    }

    /** How many times the stored data has been moved to today's store: 0 or 1. */
    public static int getMigratedCount() {
        return getDataVersion();
    }
}
