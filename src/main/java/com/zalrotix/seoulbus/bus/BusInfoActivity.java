/*
 * Shows a bus route's details screen, built from a Bus object passed as JSON in the launching
 * intent. onInitCreated parses the bus, sets the toolbar title and colour, then inflates up to
 * four sections into contentWrap in a fixed order: endpoints with region and type, first and last
 * departure times, service intervals, and main stops. A section is added only when its data is
 * present, and addDivider puts a one-pixel line before a later section only when the container
 * already has children. If parsing throws, the activity finishes and the later steps return early
 * because bus is null.
 */
package com.zalrotix.seoulbus.bus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.FirstLastTime;
import com.zalrotix.seoulbus.model.domain.Interval;
import com.zalrotix.seoulbus.model.domain.Region;

import util.JsonUtil;
import util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class BusInfoActivity extends BaseActivity {

    /**
     * Container receiving the inflated sections; assigned in registerView and read by every
     * section step.
     */
    private ViewGroup contentWrap = null;

    /**
     * Parsed from the intent; null after a parsing failure, which turns the title and content
     * steps into no-ops.
     */
    private Bus bus = null;

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_bus_info;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    protected void preSetContentView() {
    }

    @Override
    protected void registerView() {
        contentWrap = (ViewGroup) findViewById(R.id.content_wrap);
    }

    private void addDivider() {
        // Skipping the divider on an empty container keeps a line from appearing above the first
        // section.
        if (contentWrap.getChildCount() > 0) {
            View view = new View(BusInfoActivity.this);
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
            ResourceUtils.setBackgroundColor(view, R.color.white_05);
            contentWrap.addView(view);
        }
    }

    /**
     * Returns an empty string when the label or both intervals are missing. Example: peak "8",
     * non-peak "15" gives label + " 8~" + the plural minutes string for 15; peak "10", non-peak ""
     * gives label + " " + the plural string for 10. The second value must parse as an integer,
     * since Integer.valueOf throws NumberFormatException otherwise.
     */
    private String formatIntervalLine(String dayLabel, String peak, String nonPeak) {
        if (TextUtils.isEmpty(dayLabel)) {
            return "";
        }

        if (TextUtils.isEmpty(peak) && TextUtils.isEmpty(nonPeak)) {
            return "";
        }

        String first = peak;
        String second = nonPeak;

        // Copying the present value into the empty side makes the equality check below print a
        // single interval instead of a range.
        if (TextUtils.isEmpty(first) && !TextUtils.isEmpty(second)) {
            first = second;
        } else if (TextUtils.isEmpty(second) && !TextUtils.isEmpty(first)) {
            second = first;
        }

        if (TextUtils.equals(first, second)) {
            return dayLabel + " " + ResourceUtils.getQuantityString(R.plurals.minutes, Integer.valueOf(second), Integer.valueOf(second));
        }

        return dayLabel + " " + first + "~" + ResourceUtils.getQuantityString(R.plurals.minutes, Integer.valueOf(second), Integer.valueOf(second));
    }

    /**
     * Adds "~" only when both parts exist: "05:00", "" gives "05:00", and two empty strings give
     * "".
     */
    private String joinRange(String start, String end) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(start)) {
            sb.append(start);
        }
        if (!TextUtils.isEmpty(end)) {
            if (sb.length() > 0) {
                sb.append("~");
            }
            sb.append(end);
        }
        return sb.toString();
    }

    /**
     * Joins like joinRange but prefixes the day label and a space, so two empty times still yield
     * the label followed by a space.
     */
    private String formatScheduleLine(String dayLabel, String first, String last) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(first)) {
            sb.append(first);
        }

        if (!TextUtils.isEmpty(last)) {
            if (sb.length() > 0) {
                sb.append("~");
            }
            sb.append(last);
        }

        return dayLabel + " " + sb.toString();
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    /**
     * The bus arrives as JSON in the "EB" extra. finish() does not stop execution, so
     * onInitCreated still runs the title and content steps, which then return at their null
     * checks.
     */
    private void loadBusFromIntent() {
        Intent intent = getIntent();
        try {
            bus = JsonUtil.fromJson(intent.getStringExtra("EB"), Bus.class);
        } catch (Exception e) {
            bus = null;
            finish();
        }
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    private void populateBusInfo() {
        if (bus == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = null;
        // The header is built only when both endpoints exist; otherwise view stays null and the
        // region and type line is skipped as well.
        if (!TextUtils.isEmpty(bus.getStartPoint()) &&
                !TextUtils.isEmpty(bus.getEndPoint())) {
            view = inflater.inflate(
                    R.layout.bus_info_item_start_and_end_point, contentWrap, false);
            ((TextView) view.findViewById(R.id.start_point)).setText(bus.getStartPoint());
            ((TextView) view.findViewById(R.id.end_point)).setText(bus.getEndPoint());
        }

        if (view != null) {
            StringBuilder sb = new StringBuilder();
            Region region = bus.getRegion();
            // Region names are prefixed only when present, e.g. name1 "Seoul" with an empty name2
            // gives "Seoul " + type name + the bus string.
            if (region != null && !TextUtils.isEmpty(region.getName1())) {
                sb.append(region.getName1())
                        .append(" ");
            }
            if (region != null && !TextUtils.isEmpty(region.getName2())) {
                sb.append(region.getName2())
                        .append(" ");
            }
            sb.append(ResourceUtils.getBusTypeName(bus.getType()))
                    .append(getString(R.string.bus));
            ((TextView) view.findViewById(R.id.region_type_name)).setText(sb.toString());
            contentWrap.addView(view);
        }

        List<String> firstLastTimeAtStartPoint = new ArrayList<>();
        List<String> firstLastTimeAtTurningPoint = new ArrayList<>();
        // Per-day-type entries take precedence; each day adds a start-point or turning-point line
        // only when that point has both a first and a last time. With no entries, the route-wide
        // first and last pair is used, with no day label.
        if (bus.getFirstLastTimes() != null && bus.getFirstLastTimes().size() > 0) {
            List<FirstLastTime> firstLastTimes = bus.getFirstLastTimes();

            for (int i = 0; i < firstLastTimes.size(); i++) {
                FirstLastTime firstLasttime = firstLastTimes.get(i);
                if (!TextUtils.isEmpty(firstLasttime.getStartPointFirstTime()) &&
                        !TextUtils.isEmpty(firstLasttime.getStartPointLastTime())) {
                    firstLastTimeAtStartPoint.add(formatScheduleLine(
                            ResourceUtils.getDayTypeName(firstLasttime.getDayType().intValue()),
                            firstLasttime.getStartPointFirstTime(),
                            firstLasttime.getStartPointLastTime()));
                }
                if (!TextUtils.isEmpty(firstLasttime.getTurningPointFirstTime()) &&
                        !TextUtils.isEmpty(firstLasttime.getTurningPointLastTime())) {
                    firstLastTimeAtTurningPoint.add(formatScheduleLine(
                            ResourceUtils.getDayTypeName(firstLasttime.getDayType().intValue()),
                            firstLasttime.getTurningPointFirstTime(),
                            firstLasttime.getTurningPointLastTime()));
                }
            }
        } else if (!TextUtils.isEmpty(bus.getFirst()) &&
                !TextUtils.isEmpty(bus.getLast())) {
            firstLastTimeAtStartPoint.add(joinRange(bus.getFirst(), bus.getLast()));
        }

        // The section appears when either list has lines, each list comma-separated; the
        // turning-point row is hidden when only start-point times exist.
        if (firstLastTimeAtStartPoint.size() > 0 ||
                firstLastTimeAtTurningPoint.size() > 0) {
            view = inflater.inflate(R.layout.bus_info_item_schedule, contentWrap, false);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < firstLastTimeAtStartPoint.size(); i++) {
                sb.append(firstLastTimeAtStartPoint.get(i));
                if (i < firstLastTimeAtStartPoint.size() - 1) {
                    sb.append(", ");
                }
            }
            ((TextView) view.findViewById(R.id.service_hours_at_start_point))
                    .setText(sb.toString());
            // Selecting the view lets a marquee scroll long text when the layout enables
            // ellipsizing by marquee.
            view.findViewById(R.id.service_hours_at_start_point).setSelected(true);

            if (firstLastTimeAtTurningPoint.size() > 0) {
                sb = new StringBuilder();
                for (int i = 0; i < firstLastTimeAtTurningPoint.size(); i++) {
                    sb.append(firstLastTimeAtTurningPoint.get(i));
                    if (i < firstLastTimeAtTurningPoint.size() - 1) {
                        sb.append(", ");
                    }
                }
                ((TextView) view.findViewById(R.id.service_hours_at_turning_point))
                        .setText(sb.toString());
                view.findViewById(R.id.service_hours_at_turning_point).setSelected(true);
            } else {
                view.findViewById(R.id.service_hours_at_turning_point_wrap)
                        .setVisibility(View.GONE);
            }
            addDivider();
            contentWrap.addView(view);
        }

        List<String> intervals = new ArrayList<>();
        // A plain interval string without the hour or minute words (시간, 분) is shown as-is and
        // wins; otherwise per-day intervals are formatted, and only when there are none is the raw
        // interval string, units included, used.
        if (!TextUtils.isEmpty(bus.getInterval()) &&
                !bus.getInterval().contains("시간") && !bus.getInterval().contains("분")) {
            intervals.add(bus.getInterval());
        } else if (bus.getIntervals() != null && bus.getIntervals().size() > 0) {

            List<Interval> arrIntervals = bus.getIntervals();
            for (int i = 0; i < arrIntervals.size(); i++) {
                Interval interval = arrIntervals.get(i);
                String label = ResourceUtils.getDayTypeName(interval.getDayType().intValue());
                intervals.add(formatIntervalLine(label, interval.getPeakInterval(), interval.getNonPeakInterval()));
            }
        } else if (!TextUtils.isEmpty(bus.getInterval())) {
            intervals.add(bus.getInterval());
        }

        if (intervals.size() > 0) {
            view = inflater.inflate(R.layout.bus_info_item_interval, contentWrap, false);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < intervals.size(); i++) {
                sb.append(intervals.get(i));
                if (i != intervals.size() - 1) {
                    sb.append(", ");
                }
            }
            ((TextView) view.findViewById(R.id.intervals)).setText(sb.toString());
            view.findViewById(R.id.intervals).setSelected(true);
            addDivider();
            contentWrap.addView(view);
        }

        // Main stops are joined in list order with " - ", so A, B, C gives "A - B - C".
        if (bus.getMainStopPoints() != null && bus.getMainStopPoints().size() > 0) {
            view = inflater.inflate(R.layout.bus_info_item_main_stops, contentWrap, false);
            List<String> mainStops = bus.getMainStopPoints();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mainStops.size(); i++) {
                sb.append(mainStops.get(i));
                if (i < (mainStops.size() - 1)) {
                    sb.append(" - ");
                }
            }

            ((TextView) view.findViewById(R.id.main_stops)).setText(sb.toString());
            addDivider();
            contentWrap.addView(view);
        }
    }

    private void updateToolbarTitle() {
        if (bus == null) {
            return;
        }
        // The toolbar shows the bus name tinted with the colour of its bus type.
        setDefaultToolbarTitle(bus.getName(), ResourceUtils.getBusTypeColor(bus.getType()));
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        // The bus must be loaded first, since both the title and the content steps read it.
        loadBusFromIntent();
        updateToolbarTitle();
        populateBusInfo();
    }
}
