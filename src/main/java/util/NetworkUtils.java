package util;

import android.text.TextUtils;

import prefs.AppPreferences;

/** Whether personalised ads may be shown: an advertising id is known and ad tracking is not limited. */
public final class NetworkUtils {

    private NetworkUtils() {}

    public static boolean isAdsAllowed() {
        return !TextUtils.isEmpty(AppPreferences.getAdId()) && !AppPreferences.isLimitAdTracking();
    }
}
