package com.zalrotix.seoulbus.data;

import android.content.Context;

import com.zalrotix.seoulbus.legacy.data.LegacySyncPrefs;
import com.zalrotix.seoulbus.middle.MiddleInitializer;

/**
 * The local data that the older screens set up: the station answers the middleware keeps and the
 * state of the older favourites sync. reset() drops both, so the next sync fetches every favourite
 * again and the next station requests ask the server.
 */
public class DataSetup {

    private final Context context;

    public DataSetup(Context context) {
        this.context = context;
    }

    public void reset() {
        MiddleInitializer.resetStationData();
        LegacySyncPrefs.getInstance().setLastToken(0);
        LegacySyncPrefs.getInstance().setLastSyncTime(0);
    }
}
