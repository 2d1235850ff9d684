/*
 * Builds the map's callout view for a stop marker from a fresh inflation on each call, reading the
 * BusStop kept as the marker's user object; the pressed state reuses the same view.
 */
package com.zalrotix.seoulbus.activities;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.models.BusStop;

import net.daum.mf.map.api.CalloutBalloonAdapter;
import net.daum.mf.map.api.MapPOIItem;

/**
 * The balloon over a selected stop: its name, and whether a tap picks it (a stop without real-time
 * data cannot be picked).
 */
class BusStopBalloonAdapter implements CalloutBalloonAdapter {

    final Activity activity;

    BusStopBalloonAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View getCalloutBalloon(MapPOIItem item) {
        View balloon = activity.getLayoutInflater().inflate(R.layout.bus_stop_map_balloon, null);
        ((TextView) balloon.findViewById(R.id.balloon_title)).setText(item.getItemName());
        BusStop busStop = (BusStop) item.getUserObject();
        // A stop counts as real-time unless its flag holds something other than "1": a marker
        // without a stop, or a stop without a flag, gets the pick hint, while a flag of "0" shows
        // the no-data message.
        boolean realTime = busStop == null || busStop.getSupportRealTime() == null || "1".equals(busStop.getSupportRealTime());
        ((TextView) balloon.findViewById(R.id.balloon_hint)).setText(realTime ? R.string.bus_stop_map_balloon_pick : R.string.no_realtime_data_message);
        return balloon;
    }

    @Override
    public View getPressedCalloutBalloon(MapPOIItem item) {
        return getCalloutBalloon(item);
    }
}
