package net.daum.mf.map.api;

import android.view.View;

/** Stand-in for the legacy map SDK's balloon adapter: gives the view of a selected marker's balloon. */
public interface CalloutBalloonAdapter {
    View getCalloutBalloon(MapPOIItem item);

    View getPressedCalloutBalloon(MapPOIItem item);
}
