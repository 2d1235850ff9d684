package com.zalrotix.seoulbus.activities;

import android.view.View;
import android.widget.TextView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.models.BusArrival;

import util.ArrivalUtils;

/**
 * Shows one arrival of the tracked bus on the alarm screen, on the main thread: the minutes (or
 * "arriving soon") and the stops left with the bus's current stop. A null arrival means the bus
 * has arrived or passed, and the screen switches to its no-bus state.
 */
class ArrivalUiUpdater implements Runnable {

    final BusArriveAlarmActivity activity;
    final BusArrival arrival;

    ArrivalUiUpdater(BusArriveAlarmActivity activity, BusArrival arrival) {
        this.activity = activity;
        this.arrival = arrival;
    }

    @Override
    public void run() {
        if (arrival == null) {
            activity.showNoBusState();
            return;
        }
        activity.findViewById(R.id.busarrivealarm_wait).setVisibility(View.GONE);
        activity.findViewById(R.id.busarrivealarm_arriveinfo_layout).setVisibility(View.VISIBLE);

        TextView time = (TextView) activity.findViewById(R.id.busarrivealarm_arrive_time);
        if (arrival.getMinuatesToArrival() == 0 || ArrivalUtils.isArrivingSoon(arrival)) {
            time.setText(R.string.arrives_soon);
        } else {
            time.setText(activity.getString(R.string.arrives_in_minutes, arrival.getMinuatesToArrival()));
        }
        ((TextView) activity.findViewById(R.id.busarrivealarm_stop_count)).setText(
                activity.getString(R.string.busarrivealarm_stops_left, arrival.busStopCount, arrival.currentBusStopName));
    }
}
