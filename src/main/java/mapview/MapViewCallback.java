package mapview;

import android.app.Activity;

import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.kakao.vectormap.MapView;
import com.kakao.vectormap.label.Label;

/**
 * What the map screen offers to map.MapController: its views, titles, the region label, the info
 * panel and the state of the own-location button.
 */
public interface MapViewCallback {
    Activity getActivity();

    MapView getMapView();

    void openBusStopDetail(BusStop busStop);

    void onMapReady();

    void onLocationAvailable();

    void onLocationWaiting();

    void onLocationOff();

    void setTitleText(String title);

    void setAddressText(String address);

    void setBusStopTitle(BusStop busStop);

    void setBusTitle(Bus bus);

    void fadeInAddress();

    void fadeOutAddress();

    void showBusStopInfo(BusStop busStop);

    void showBusRouteInfo(Bus bus);

    void onLabelClicked(Label label);

    /** Back on the location button while tracking waits for a fix; the screen may ignore it. */
    default void onTrackingBackPressed() {
    }

    /** A tap on the map outside labels; the screen may ignore it. */
    default void onMapTerrainClicked() {
    }
}
