package com.zalrotix.seoulbus.common;

import com.zalrotix.seoulbus.model.api.Theme;

import prefs.LatestVersionInfo;

/** The theme state the dev screen shows: which seasons are on now and the stored theme block. */
public final class DebugInfo {

    private static final DebugInfo INSTANCE = new DebugInfo();

    private DebugInfo() {}

    public static DebugInfo getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        SeasonManager season = SeasonManager.getInstance();
        Theme theme = LatestVersionInfo.getTheme();
        return "X-MAS: " + season.isXMasSeason() + ", NEW YEAR: " + season.isNewYearSeason()
                + ", SNOW: " + season.isSnowSeason() + "\n" + (theme == null ? "-" : theme.serialize());
    }
}
