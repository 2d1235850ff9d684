package com.zalrotix.seoulbus.common;

import com.zalrotix.seoulbus.model.api.Theme;
import com.zalrotix.seoulbus.model.api.theme.BaseTheme;
import com.zalrotix.seoulbus.model.api.theme.Reservation;
import com.zalrotix.seoulbus.storage.prefs.DevPreferences;

import prefs.LatestVersionInfo;

/**
 * Tells which seasonal theme is on now. A theme forced on (1) or off (0) on the dev screen wins;
 * otherwise (-1) the theme block of the last app check decides: a pack is on when its master
 * switch is set and now lies in its reservation window (epoch ms).
 */
public final class SeasonManager {

    private static final SeasonManager INSTANCE = new SeasonManager();

    public static SeasonManager getInstance() {
        return INSTANCE;
    }

    public boolean isXMasSeason() {
        Theme theme = LatestVersionInfo.getTheme();
        return isOn(DevPreferences.getXMas(), theme == null ? null : theme.getXMasPack());
    }

    public boolean isNewYearSeason() {
        Theme theme = LatestVersionInfo.getTheme();
        return isOn(DevPreferences.getNewYear(), theme == null ? null : theme.getNewYearPack());
    }

    public boolean isSnowSeason() {
        Theme theme = LatestVersionInfo.getTheme();
        return isOn(DevPreferences.getSnowing(), theme == null ? null : theme.getSnowFall());
    }

    private static boolean isOn(int forced, BaseTheme pack) {
        if (forced != -1) {
            return forced == 1;
        }
        if (pack == null || !Boolean.TRUE.equals(pack.getMasterSwitch())) {
            return false;
        }
        Reservation r = pack.getReservation();
        long now = System.currentTimeMillis();
        return r == null || (r.getStartTimeStamp() <= now && now <= r.getEndTimeStamp());
    }
}
