package com.zalrotix.seoulbus;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts of the watch's arrival notifications. A state code is the phone's vehicle state: 0 on its
 * way, 1 arriving soon, 2 waiting at the first stop; any other code (1001 when the message has
 * none) means no information.
 */
public final class BusTextFormatter {
    private static final int STATE_ON_ITS_WAY = 0;
    private static final int STATE_ARRIVING_SOON = 1;
    private static final int STATE_WAITING = 2;

    private BusTextFormatter() {
    }

    public static boolean isArrivingSoon(int stateCode) {
        return stateCode == STATE_ARRIVING_SOON;
    }

    /** Whether the bus is on its way to the stop, so its time and stops left tell its state. */
    public static boolean hasVehicleState(int stateCode) {
        return stateCode == STATE_ON_ITS_WAY || stateCode == STATE_ARRIVING_SOON;
    }

    public static String formatVehicleState(Resources resources, int stateCode) {
        if (isArrivingSoon(stateCode)) {
            return resources.getString(R.string.state_msg_arriving_soon);
        }
        return resources.getString(stateCode == STATE_WAITING ? R.string.state_msg_waiting : R.string.state_msg_no_information);
    }

    /** 125 seconds read "2분 5초"; under a minute only the seconds. */
    public static String formatSeconds(Resources resources, int seconds) {
        String secondsText = resources.getQuantityString(R.plurals.seconds, seconds % 60, seconds % 60);
        return seconds < 60 ? secondsText
                : resources.getQuantityString(R.plurals.minutes, seconds / 60, seconds / 60) + " " + secondsText;
    }

    /** The clock time at which the arrivals were fetched. */
    public static String formatTime(Resources resources, long timeMillis) {
        return resources.getString(R.string.sche_alarm_notification_time,
                new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timeMillis)));
    }
}
