package com.zalrotix.seoulbus.fragments.factory;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.zalrotix.seoulbus.main.DrawerFragment;

import busline.BusLineSearchFragment;
import busstop.BusStopSearchFragment;

/**
 * Builds the fragment that a tab or a deep link of the older tab screen names. Each name gives
 * the fragment that does that job now; a name without one gives null.
 */
public class FragmentFactory {

    public static Fragment create(String name) {
        if ("buslinesearch".equals(name)) {
            return BusLineSearchFragment.newInstance();
        }
        if ("stationsearch".equals(name)) {
            return BusStopSearchFragment.newInstance();
        }
        if ("more".equals(name)) {
            return new DrawerFragment();
        }
        return null;
    }

    /**
     * A deep link's arguments are complete when they carry both the line ("route") and the stop
     * ("stationroute") that the screen opens on.
     */
    public static boolean hasValidArguments(Bundle args, String name) {
        return create(name) != null
                && !TextUtils.isEmpty(args.getString("route"))
                && !TextUtils.isEmpty(args.getString("stationroute"));
    }
}
