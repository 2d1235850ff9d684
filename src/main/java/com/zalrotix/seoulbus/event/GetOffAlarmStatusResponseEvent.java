/*
 * Holds a snapshot of the get-off alarm: its status, the bus, the ordered list of stops on the
 * trip, the current and next stops with their positions in that list, an order offset, a mascot
 * choice and a service-ended flag. Apart from plain getters, four methods turn this snapshot into
 * display text: a main banner, a sub banner, a colored subtitle and a thought-bubble line. Each
 * switches on the status and builds its text from string and plural resources through
 * ResourceUtils. Three of them also count the stops left as list size minus current index minus
 * one.
 */
package com.zalrotix.seoulbus.event;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmService;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;

import util.ResourceUtils;
import util.StringUtils;

import java.util.List;

/**
 * Response event for {@link GetOffAlarmStatusRequestEvent}.
 */
public class GetOffAlarmStatusResponseEvent {

    /**
     * True only when the ten-argument constructor is given true; the nine-argument constructor
     * always stores false.
     */
    private boolean mServiceEnded;
    private GetOffAlarmService.AlarmStatus mCurrentStatus;
    private Bus mBus;
    private List<BusStop> mTravelBusStops;
    private int mOrderOffset;
    private BusStop mCurrentBusStop;
    /**
     * Position of the current stop in mTravelBusStops. Every message method derives the remaining
     * stop count from it, so it must stay consistent with that list.
     */
    private int mCurrentBusStopItemIndex;
    private BusStop mNextBusStop;
    private int mNextBusStopItemIndex;
    private GetOffAlarmService.Mascot mFriendsType;

    /**
     * Short form for a service that is still running: it forwards every argument unchanged and
     * fixes the ended flag to false.
     */
    public GetOffAlarmStatusResponseEvent(GetOffAlarmService.AlarmStatus status,
            Bus bus, List<BusStop> travelBusStops, int orderOffset, BusStop currentBusStop,
            int currentBusStopItemIndex, BusStop nextBusStop, int nextBusStopItemIndex,
            GetOffAlarmService.Mascot selectedFriendsType) {
        this(false, status, bus, travelBusStops, orderOffset, currentBusStop,
                currentBusStopItemIndex, nextBusStop, nextBusStopItemIndex, selectedFriendsType);
    }

    /**
     * Stores each argument by reference, so the stop list is the caller's own list and later
     * changes to it show through the getters and messages.
     */
    public GetOffAlarmStatusResponseEvent(boolean isServiceEnded,
            GetOffAlarmService.AlarmStatus status,
            Bus bus, List<BusStop> travelBusStops, int orderOffset, BusStop currentBusStop,
            int currentBusStopItemIndex, BusStop nextBusStop, int nextBusStopItemIndex,
            GetOffAlarmService.Mascot selectedFriendsType) {
        GetOffAlarmService.AlarmStatus initialStatus = GetOffAlarmService.AlarmStatus.PREPARING;
        mServiceEnded = isServiceEnded;
        mCurrentStatus = status;
        mBus = bus;
        mTravelBusStops = travelBusStops;
        mOrderOffset = orderOffset;
        mCurrentBusStop = currentBusStop;
        mCurrentBusStopItemIndex = currentBusStopItemIndex;
        mNextBusStop = nextBusStop;
        mNextBusStopItemIndex = nextBusStopItemIndex;
        mFriendsType = selectedFriendsType;
    }

    public Bus getBus() {
        return mBus;
    }

    public BusStop getCurrentBusStop() {
        return mCurrentBusStop;
    }

    public int getCurrentBusStopItemIndex() {
        return mCurrentBusStopItemIndex;
    }

    public GetOffAlarmService.AlarmStatus getCurrentStatus() {
        return mCurrentStatus;
    }

    public GetOffAlarmService.Mascot getFriendsType() {
        return mFriendsType;
    }

    public BusStop getNextBusStop() {
        return mNextBusStop;
    }

    public int getNextBusStopItemIndex() {
        return mNextBusStopItemIndex;
    }

    public int getOrderOffset() {
        return mOrderOffset;
    }

    public boolean getServiceEnded() {
        return mServiceEnded;
    }

    public List<BusStop> getTravelBusStops() {
        return mTravelBusStops;
    }

    /**
     * Returns "" for a null or empty name. Otherwise it keeps only the text before the first '('
     * and appends a short or long postfix resource, depending on the last kept character.
     */
    private String getBusStopNameWithTowardPostfix(String busStopName) {
        if (TextUtils.isEmpty(busStopName)) {
            return "";
        }
        // For example, "Gangnam(Exit 3)" is cut to "Gangnam", so the postfix is chosen from 'm'
        // rather than from ')'.
        if (busStopName.indexOf('(') > -1) {
            busStopName = busStopName.substring(0, busStopName.indexOf('('));
        }
        StringBuilder builder = new StringBuilder();
        builder.append(busStopName);
        // The postfix depends on whether the last character has a final consonant.
        if (TextUtils.isEmpty(StringUtils.getFinalConsonant(
                busStopName.charAt(busStopName.length() - 1)))) {
            // Reached when getFinalConsonant gives null or an empty string for the last character.
            // Any non-empty result takes the long postfix below.
            builder.append(ResourceUtils.getString(R.string.get_off_alarm_stop_name_short_postfix));
        } else {
            builder.append(ResourceUtils.getString(R.string.get_off_alarm_stop_name_long_postfix));
        }
        return builder.toString();
    }

    /**
     * Produces text only for MOVING, STAYING and ARRIVAL and returns "" for every other status.
     * MOVING needs a non-null next stop, and the other two need a non-null current stop, because
     * getName is called on them without a check.
     */
    public String getMainBannerMessage() {
        StringBuilder builder = new StringBuilder();
        int stoppageCount = mTravelBusStops.size() - mCurrentBusStopItemIndex - 1;
        String pluralStops = ResourceUtils.getPluralString(R.plurals.stops, stoppageCount,
                stoppageCount);
        switch (mCurrentStatus) {
            case MOVING:
                builder.append(ResourceUtils.getFormattedString(R.string.get_off_alarm_banner_moving,
                        getBusStopNameWithTowardPostfix(mNextBusStop.getName())));
                break;
            case STAYING:
            case ARRIVAL:
                builder.append(ResourceUtils.getFormattedString(
                        R.string.get_off_alarm_banner_staying, mCurrentBusStop.getName()));
                break;
            default:
                break;
        }
        return builder.toString();
    }

    /**
     * Maps the status to short banner text: a location-fix notice for PREPARING and READY, the
     * remaining stops for MOVING and STAYING, and an arrival notice for ARRIVAL. Any other status,
     * LOST included, yields "".
     */
    public String getSubBannerMessage() {
        StringBuilder builder = new StringBuilder();
        // Counts the stops left after the current one, destination included. For example, with 6
        // stops and current index 3, 6 - 3 - 1 = 2, and an index on the last element gives 0.
        int stoppageCount = mTravelBusStops.size() - mCurrentBusStopItemIndex - 1;
        String pluralStops = ResourceUtils.getPluralString(R.plurals.stops, stoppageCount,
                stoppageCount);
        switch (mCurrentStatus) {
            case PREPARING:
            case READY:
                builder.append(ResourceUtils.getString(R.string.get_off_alarm_banner_location_fix));
                break;
            case MOVING:
                // A count of 1 means the next stop is the last one in the list, so the rider is
                // told to get off there instead of being shown "1 stop" left.
                if (stoppageCount == 1) {
                    builder.append(ResourceUtils.getString(
                            R.string.get_off_alarm_banner_get_off_at_this_stop));
                } else {
                    builder.append(ResourceUtils.getFormattedString(
                            R.string.get_off_alarm_banner_stops_left, pluralStops));
                }
                break;
            // Unlike MOVING, STAYING has no count-of-1 case and always formats the remaining
            // stops, even when only one is left.
            case STAYING:
                builder.append(ResourceUtils.getFormattedString(
                        R.string.get_off_alarm_banner_stops_left, pluralStops));
                break;
            case ARRIVAL:
                builder.append(ResourceUtils.getString(
                        R.string.get_off_alarm_banner_arrived));
                break;
            default:
                break;
        }
        return builder.toString();
    }

    /**
     * Builds styled text with the same cases as the sub banner, plus a LOST message. Where stops
     * remain, the count is written as digits colored red, followed by the formatted stops-left
     * text.
     */
    public SpannableStringBuilder getSubTitle() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int stoppageCount = mTravelBusStops.size() - mCurrentBusStopItemIndex - 1;
        // No format arguments are passed, so the count only selects the plural form; the number
        // itself is appended separately as colored digits.
        String pluralStops = ResourceUtils.getPluralString(R.plurals.stops_string, stoppageCount);
        switch (mCurrentStatus) {
            case PREPARING:
            case READY:
                builder.append(ResourceUtils.getString(
                        R.string.get_off_alarm_content_location_fix));
                break;
            case MOVING:
                if (stoppageCount == 1) {
                    builder.append(ResourceUtils.getString(
                            R.string.get_off_alarm_content_get_off_at_this_stop));
                } else {
                    String stopCountString = String.valueOf(stoppageCount);
                    builder.append(stopCountString);
                    // The span runs from 0 to the length of the digits and is set before the rest
                    // is appended. Because it is exclusive at both ends, the later text is not
                    // colored; for a count of 12, only characters 0 and 1 turn red.
                    builder.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.red_01)),
                            0, stopCountString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(ResourceUtils.getFormattedString(
                            R.string.get_off_alarm_content_stops_left, pluralStops));
                }
                break;
            case STAYING:
                String stopCountString = String.valueOf(stoppageCount);
                builder.append(stopCountString);
                builder.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.red_01)),
                        0, stopCountString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(ResourceUtils.getFormattedString(
                        R.string.get_off_alarm_content_stops_left, pluralStops));
                break;
            case ARRIVAL:
                builder.append(ResourceUtils.getString(
                        R.string.get_off_alarm_content_arrived));
                break;
            // LOST gets text here and in the thought bubble, but both banner methods leave it
            // empty.
            case LOST:
                builder.append(ResourceUtils.getString(R.string.get_off_alarm_content_lost));
                break;
            default:
                break;
        }
        return builder;
    }

    /**
     * Follows the sub banner's cases, plus LOST, but uses thought-bubble resources. In MOVING with
     * more than one stop left, and in STAYING, it embeds a plural string formatted with the count.
     */
    public String getThoughtBubbleMessage() {
        StringBuilder builder = new StringBuilder();
        int stoppageCount = mTravelBusStops.size() - mCurrentBusStopItemIndex - 1;
        switch (mCurrentStatus) {
            case PREPARING:
            case READY:
                builder.append(ResourceUtils.getString(
                        R.string.get_off_alarm_thought_bubble_location_fix));
                break;
            case MOVING:
                if (stoppageCount == 1) {
                    builder.append(ResourceUtils.getString(
                            R.string.get_off_alarm_thought_bubble_get_off_at_this_stop));
                } else {
                    // The count is passed twice: once to select the plural form and once as the
                    // format argument, e.g. 3 yields the plural text for three stops.
                    String stopCountString = ResourceUtils.getPluralString(R.plurals.stops,
                            stoppageCount, stoppageCount);
                    builder.append(ResourceUtils.getFormattedString(
                            R.string.get_off_alarm_thought_bubble_stops_left_message,
                            stopCountString));
                }
                break;
            case STAYING:
                String stopCountString = ResourceUtils.getPluralString(R.plurals.stops,
                        stoppageCount, stoppageCount);
                builder.append(ResourceUtils.getFormattedString(
                        R.string.get_off_alarm_thought_bubble_stops_left_message,
                        stopCountString));
                break;
            case ARRIVAL:
                builder.append(ResourceUtils.getString(
                        R.string.get_off_alarm_thought_bubble_arrived));
                break;
            case LOST:
                builder.append(ResourceUtils.getString(
                        R.string.get_off_alarm_thought_bubble_lost));
                break;
            default:
                break;
        }
        return builder.toString();
    }
}
