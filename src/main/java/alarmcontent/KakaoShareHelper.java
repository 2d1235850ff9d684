package alarmcontent;

import android.app.Activity;
import android.content.Intent;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.EstimatedTravelTime;

import java.util.List;

import util.ResourceUtils;

/**
 * Shares where the get-off trip is going and when it arrives, as text through the system share
 * sheet, so the user can send it to a messenger.
 */
public final class KakaoShareHelper {

    private KakaoShareHelper() {}

    /** The remaining time counts down from when the bus entered its last stop, if known. */
    public static void share(Activity activity, GetOffAlarmStatusResponseEvent status,
                             EstimatedTravelTime travelTime, long lastBusStopEnteredMs) {
        List<BusStop> stops = status.getTravelBusStops();
        int seconds = travelTime.getTravelTime();
        if (lastBusStopEnteredMs > 0) {
            seconds -= (int) ((System.currentTimeMillis() - lastBusStopEnteredMs) / 1000L);
        }
        int minutes = Math.max(1, (seconds + 30) / 60);
        String text = ResourceUtils.getFormattedString(R.string.get_off_alarm_share_message,
                status.getBus().getName(), stops.get(stops.size() - 1).getName(),
                ResourceUtils.getQuantityString(R.plurals.minutes, minutes, minutes));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, ResourceUtils.getString(R.string.get_off_alarm_share_title)));
    }
}
