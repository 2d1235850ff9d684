/*
 * On refresh, takes the first subway station linked to the activity's stop, fetches its timetable
 * and fills the activity's views directly. Start, completion and failure are reported through the
 * base class's notify methods. placeId is set only after a timetable parses, and show then
 * rebuilds the hourly rows from scratch on each successful answer.
 */
package arrival;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.busstop.SubwayArrivalActivity;
import com.zalrotix.seoulbus.common.base.BaseDataController;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusStopSubway;
import com.zalrotix.seoulbus.model.domain.SubwayHourlyTime;
import com.zalrotix.seoulbus.model.domain.SubwayTime;
import com.zalrotix.seoulbus.model.domain.SubwayTimeTable;

import java.util.List;

import api.ApiUrls;
import callback.ArrivalCallback;
import util.JsonUtil;

/**
 * Today's timetable of the subway station linked to the stop of the subway screen: the direction
 * names, then per hour the minutes of the trains in each direction.
 */
public class ArrivalController extends BaseDataController {
    private final SubwayArrivalActivity activity;
    /**
     * Null until a timetable first parses; a later failure leaves the last good station in place.
     */
    private String placeId = null;

    public ArrivalController(SubwayArrivalActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /** The subway station's id, known once its timetable has arrived. */
    public String getPlaceId() {
        return placeId;
    }

    @Override
    public boolean useAutoRefresh() {
        return false;
    }

    @Override
    public void refresh() {
        BusStop busStop = activity.getBusStop();
        // With no stop or no linked station it returns before notifyRefreshStarted, so neither
        // progress nor an error is reported.
        if (busStop == null || busStop.getBusStopSubways() == null || busStop.getBusStopSubways().isEmpty()) {
            return;
        }
        // Only the first linked station is used when a stop has several.
        final BusStopSubway subway = busStop.getBusStopSubways().get(0);
        // Signalled only after the checks pass, so every started refresh ends in
        // notifyRefreshCompleted or notifyError.
        notifyRefreshStarted();
        new HttpTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                SubwayTimeTable timeTable = JsonUtil.fromJson(body, SubwayTimeTable.class);
                // A body that does not parse is treated as a failure with a null error, which
                // gives notifyError(null).
                if (timeTable == null) {
                    onFailure((ApiError) null);
                    return;
                }
                // Set before show, so getPlaceId is already valid while the views are filled.
                placeId = subway.getSubwayStationId();
                show(subway, timeTable);
                notifyRefreshCompleted();
            }

            @Override
            public void onFailure(ApiError error) {
                // A null error gives a null message.
                notifyError(error == null ? null : error.getMessage());
            }
        }) {
            @Override
            protected String buildUrl() {
                // The anonymous HttpTask supplies its URL from the captured station id.
                return url(ApiUrls.SUBWAY_TIMETABLE, "subwayStationId", subway.getSubwayStationId());
            }
        }.execute();
    }

    private void show(BusStopSubway subway, SubwayTimeTable timeTable) {
        ((TextView) activity.findViewById(R.id.subway_name)).setText(subway.getSimpleSubwayName());
        ((TextView) activity.findViewById(R.id.up_direction)).setText(join(timeTable.getUpwardNames(), ", "));
        ((TextView) activity.findViewById(R.id.down_direction)).setText(join(timeTable.getDownwardNames(), ", "));
        ViewGroup rows = activity.findViewById(R.id.timetable);
        // Clearing first keeps repeated refreshes from stacking rows.
        rows.removeAllViews();
        // A null hourly list leaves the table empty while the names stay shown, and the refresh
        // still counts as completed.
        if (timeTable.getSubwayHourlyTimes() == null) {
            return;
        }
        for (SubwayHourlyTime hourly : timeTable.getSubwayHourlyTimes()) {
            // Inflated with attachToRoot false so the row's layout parameters come from rows, then
            // added explicitly.
            View row = LayoutInflater.from(activity).inflate(R.layout.subway_arrival_hour_item, rows, false);
            ((TextView) row.findViewById(R.id.hour)).setText(String.valueOf(hourly.getHour()));
            ((TextView) row.findViewById(R.id.up_times)).setText(minutes(hourly.getUpwardSubwayTimes()));
            ((TextView) row.findViewById(R.id.down_times)).setText(minutes(hourly.getDownwardSubwayTimes()));
            rows.addView(row);
        }
    }

    private static String join(List<String> names, String separator) {
        // Null gives an empty string, which clears the TextView.
        return names == null ? "" : TextUtils.join(separator, names);
    }

    /** The minute part of each arrival time ("05:12:00" gives "12"), separated by spaces. */
    private static String minutes(List<SubwayTime> times) {
        StringBuilder sb = new StringBuilder();
        if (times != null) {
            for (SubwayTime time : times) {
                String at = time.getArrivalTime();
                // A time shorter than five characters is skipped, since its minute part cannot be
                // cut out.
                if (at != null && at.length() >= 5) {
                    // The separator goes only before the second and later entries, so minutes 12
                    // and 47 give "12 47" with no leading space.
                    sb.append(sb.length() > 0 ? " " : "").append(at, 3, 5);
                }
            }
        }
        return sb.toString();
    }
}
