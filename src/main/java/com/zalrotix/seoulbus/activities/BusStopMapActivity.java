/*
 * Shows a Daum map in one of three launch modes, chosen from the intent extras: a route ("r" with
 * "rr"), a single stop ("s") or nearby stops ("nbs"). The extras are copied in onCreate and read
 * once the map reports it is initialized. Remote data arrives through JsCallbackSender and is
 * handled by RouteCallback or BusStopInfoCallback. Every finished map move reloads nearby stops
 * into busStopOverlay. Location tracking stays off until moveToCurrentLocation starts it, and
 * tapping a stop's balloon returns that stop to the caller and finishes.
 */
package com.zalrotix.seoulbus.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.activities.base.BaseActivity;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.fragments.BusStopMapFragment;
import com.zalrotix.seoulbus.middle.JsCallbackSender;
import com.zalrotix.seoulbus.middle.MiddleWareArg;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.request.params.BusLineParam;
import com.zalrotix.seoulbus.models.request.params.BusStopParam;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import util.JsonUtil;
import util.JsonUtil.JsonMode;
import executor.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.daum.mf.map.api.CameraUpdateFactory;
import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapPointBounds;
import net.daum.mf.map.api.MapReverseGeoCoder;
import net.daum.mf.map.api.MapView;

public class BusStopMapActivity extends BaseActivity
        implements MapReverseGeoCoder.ReverseGeoCodingResultListener, MapView.CurrentLocationEventListener, MapView.MapViewEventListener, MapView.POIItemEventListener {

    /**
     * Held by NearbyStopsCallback while it adds stops to the overlay, so a fetched batch is added
     * without interleaving with another batch that takes this lock.
     */
    final Object nearbyLock = new Object();
    /**
     * Set in onMapViewInitialized and null before that, which is why most methods check it first.
     */
    MapView mapView = null;
    /**
     * Created with mapView in onMapViewInitialized; it receives the route, the single stop and the
     * nearby stops.
     */
    BusStopOverlay busStopOverlay;
    /**
     * Copy of the launch intent's extras, filled only when the device passes the version check in
     * onCreate.
     */
    private Bundle extras;

    /**
     * Last fix from onCurrentLocationUpdate; null until tracking has reported at least once.
     */
    private MapPoint currentLocation = null;
    /**
     * Set by moveToCurrentLocation and cleared by the next location update, after that update
     * centers the map.
     */
    private boolean centerOnNextLocation = false;
    /**
     * Consent dialog, assigned by LocationButtonListener and dismissed in onPause if it is still
     * showing.
     */
    AlertDialog consentDialog;
    /**
     * Guards onMapViewMoveFinished, so no nearby load runs before the overlay exists.
     */
    private boolean mapReady = false;
    /**
     * Settings dialog, assigned by either location listener and likewise dismissed in onPause.
     */
    AlertDialog locationSettingsDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        // The button may be absent from the layout, hence the null check; its listener drives the
        // location consent flow.
        final ImageButton locationButton = (ImageButton) findViewById(R.id.go_to_current_location_button);

        if (locationButton != null) {
            locationButton.setOnClickListener(new LocationButtonListener(this));
        }

        // Below Froyo the activity shows a message and closes without creating the map fragment.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            Toast.makeText(this, R.string.not_supported_on_this_device, Toast.LENGTH_LONG).show();
            if (!isFinishing()) {
                finish();
            }
        } else {
            Intent intent = getIntent();
            BusStopMapFragment mapFragment = new BusStopMapFragment();
            // create proper bundle
            extras = new Bundle();
            extras.putAll(intent.getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.map, mapFragment)
                    .commit();
            // executePendingTransactions makes the fragment replacement happen now rather than on
            // a later pass.
            getSupportFragmentManager().executePendingTransactions();

            AnalyticsLogger.trackScreen("/BusStopMap");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tracking and the location marker are switched off while paused. onResume does not
        // restart them, so the button has to be pressed again.
        if (mapView != null) {
            stopLocationTracking();
        }

        // Any dialog still showing is dismissed, so none stays attached after the activity leaves
        // the foreground.
        if (consentDialog != null) {
            if (consentDialog.isShowing()) {
                consentDialog.dismiss();
            }
        }

        if (locationSettingsDialog != null) {
            if (locationSettingsDialog.isShowing()) {
                locationSettingsDialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onMapViewInitialized(MapView mapView) {
        // save the mapView instance
        this.mapView = mapView;
        mapReady = true;
        busStopOverlay = new BusStopOverlay(this, mapView);
        mapView.setCalloutBalloonAdapter(new BusStopBalloonAdapter(this));

        // Mode priority: "r" with "rr" wins over "s", and "s" wins over "nbs". For example, extras
        // holding both "s" and "nbs" show the single stop. With none of these keys, only tracking
        // is stopped.
        if (extras.containsKey("r") && extras.containsKey("rr")) {
            showRoute();
        } else if (extras.containsKey("s")) {
            showBusStop();
        } else if (extras.containsKey("nbs")) {
            // With nearby loading on, only the camera moves and loadNearbyStops fills the overlay.
            // With it off, the "nbs" stops themselves are drawn as markers.
            boolean nearbyEnabled = GlobalApplication.getInstance().isNearbyEnabled();
            if (nearbyEnabled) {
                moveToNearestStop();
            } else {
                showNearbyStops();
            }
        }
        // Tracking stays off after setup; only moveToCurrentLocation turns it on.
        stopLocationTracking();
    }

    @Override
    public void onMapViewCenterPointMoved(MapView mapView, MapPoint mapCenterPoint) {

    }

    @Override
    public void onMapViewZoomLevelChanged(MapView mapView, int zoomLevel) {

    }

    @Override
    public void onMapViewSingleTapped(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewDoubleTapped(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewLongPressed(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewDragStarted(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewDragEnded(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewMoveFinished(final MapView mapView, MapPoint mapPoint) {
        // Each finished move reloads nearby stops for the new center, but only once the map has
        // been initialized.
        if (mapReady) {
            loadNearbyStops(mapView);
        }
    }

    @Override
    public void onPOIItemSelected(MapView mapView, MapPOIItem mapPOIItem) {
        if (mapView != null) {
            if (mapPOIItem != null) {
                BusStop busStop = (BusStop) mapPOIItem.getUserObject();
                if (busStop != null) {
                    // A stop whose supportRealTime is set to anything other than "1" only gets a
                    // notice; null counts as supported. This is the exact inverse of the check in
                    // the balloon handler.
                    if (busStop.getSupportRealTime() != null && busStop.getSupportRealTime().compareTo("1") != 0) {
                        Toast.makeText(BusStopMapActivity.this,
                                this.getString(R.string.no_realtime_data_message),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem mapPOIItem) {
    }

    @Override
    public void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem mapPOIItem, MapPOIItem.CalloutBalloonButtonType calloutBalloonButtonType) {
        try {
            // The user object is the BusStop that createMarker stored on the marker.
            BusStop busStop = (BusStop) mapPOIItem.getUserObject();
            if (busStop != null) {
                // Only stops with realtime support (null or "1") are returned to the caller;
                // tapping any other stop does nothing.
                if (busStop.getSupportRealTime() == null || busStop.getSupportRealTime().compareTo("1") == 0) {
                    // callback here with setResult() and finish()
                    Intent intent = new Intent();
                    // The result carries "fn" set to "station", plus the serialized stop under
                    // "station", for the calling screen.
                    intent.putExtra("fn", "station");
                    intent.putExtra("station", busStop.serialize());
                    setResult(RESULT_OK, intent);
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    @Override
    public void onDraggablePOIItemMoved(MapView mapView, MapPOIItem mapPOIItem, MapPoint mapPoint) {
    }

    @Override
    public void onCurrentLocationUpdate(MapView mapView, MapPoint mapPoint, float accuracyInMeters) {
        // save location
        if (centerOnNextLocation) {
            // Centers once per request because the flag is cleared here, while currentLocation is
            // updated on every fix.
            mapView.setMapCenterPoint(mapPoint, true);
            centerOnNextLocation = false;
        }
        currentLocation = mapPoint;
    }

    @Override
    public void onCurrentLocationDeviceHeadingUpdate(MapView mapView, float headingAngle) {
    }

    @Override
    public void onCurrentLocationUpdateFailed(MapView mapView) {
    }

    @Override
    public void onCurrentLocationUpdateCancelled(MapView mapView) {

    }

    @Override
    public void onReverseGeoCoderFoundAddress(MapReverseGeoCoder mapReverseGeoCoder, String address) {
    }

    @Override
    public void onReverseGeoCoderFailedToFindAddress(MapReverseGeoCoder mapReverseGeoCoder) {
    }

    public void moveToNearestStop() {
        if (extras != null && mapView != null && extras.containsKey("nbs")) {
            // "nbs" holds a JSON list of stops; a null or empty list leaves the map unchanged.
            ArrayList<BusStop> busStops = JsonUtil.fetch(JsonMode.COMMON, extras.getString("nbs"), new NearestStopsTypeReference(this));
            if (busStops == null || busStops.size() < 1) {
                return;
            }

            BusStop closestBusStop = null;
            // Linear scan for the smallest distance; the strict > keeps the earlier stop on a tie.
            // For example, distances 120, 80, 80 select index 1.
            for (int si = 0; si < busStops.size(); ++si) {
                BusStop busStop = busStops.get(si);
                if (closestBusStop == null) {
                    closestBusStop = busStop;
                } else {
                    if (closestBusStop.getDistanceToCurrentLocation() > busStop.getDistanceToCurrentLocation()) {
                        closestBusStop = busStop;
                    }
                }
            }
            if (closestBusStop != null) {
                // The coordinates are WCONG, the same system createMarker uses.
                MapPoint mapPoint = MapPoint.mapPointWithWCONGCoord(closestBusStop.getX(), closestBusStop.getY());
                // Unlike showNearbyStops, this adds no markers; stops appear only through
                // loadNearbyStops.
                mapView.moveCamera(CameraUpdateFactory.newMapPoint(mapPoint, 1f));
            }
            loadNearbyStops(mapView);
        }
    }

    public void showNearbyStops() {
        if (extras != null && mapView != null && extras.containsKey("nbs")) {
            ArrayList<BusStop> busStops = JsonUtil.fetch(JsonMode.COMMON, extras.getString("nbs"), new NearbyStopsTypeReference(this));
            if (busStops == null || busStops.size() < 1) {
                return;
            }

            BusStop closestBusStop = null;
            // Same nearest-stop scan as moveToNearestStop, but every stop also gets a marker.
            for (int si = 0; si < busStops.size(); ++si) {
                BusStop busStop = busStops.get(si);
                if (closestBusStop == null) {
                    closestBusStop = busStop;
                } else {
                    if (closestBusStop.getDistanceToCurrentLocation() > busStop.getDistanceToCurrentLocation()) {
                        closestBusStop = busStop;
                    }
                }

                MapPOIItem marker = createMarker(busStop);
                mapView.addPOIItem(marker);
            }
            if (closestBusStop != null) {
                MapPoint mapPoint = MapPoint.mapPointWithWCONGCoord(closestBusStop.getX(), closestBusStop.getY());
                mapView.moveCamera(CameraUpdateFactory.newMapPoint(mapPoint, 1f));
            }
            loadNearbyStops(mapView);
        }
    }

    public void showRoute() {
        if (extras != null && mapView != null && extras.containsKey("r") && extras.containsKey("rr")) {
            // "r" is turned into a BusLine, whose id is sent below with the route map request.
            BusLine route = new BusLine(extras.get("r").toString());
            ArrayList<BusStop> routeStops = JsonUtil.fetch(JsonMode.COMMON, extras.getString("rr"), new RouteStopsTypeReference(this));

            MapPointBounds boundBuilder = new MapPointBounds();

            // Virtual stops get no marker and do not widen the camera bounds, but the overlay
            // still receives the full list below.
            for (int ai = 0; ai < routeStops.size(); ++ai) {
                BusStop routeStop = routeStops.get(ai);
                if (routeStop.isVirtual()) {
                    continue;
                }
                MapPOIItem marker = createMarker(routeStop);
                boundBuilder.add(marker.getMapPoint());
                mapView.addPOIItem(marker);
            }

            busStopOverlay.setRoute(routeStops);
            // Fits all non-virtual stops on screen with a padding of 100.
            mapView.moveCamera(CameraUpdateFactory.newMapPointBounds(boundBuilder, 100));

            Map<String, Object> routeInfoArg = new HashMap<>();
            BusLineParam busLineParam = new BusLineParam(route.getId());
            routeInfoArg.put("bus", busLineParam);

            // RouteCallback draws the route line when the reply arrives, then triggers a nearby
            // load.
            JsCallbackSender.instance.send(new MiddleWareArg("getRouteMap", routeInfoArg), new RouteCallback(this, mapView));
        }
    }

    public void showBusStop() {
        if (extras != null && mapView != null && extras.containsKey("s")) {
            // Only the id of the stop built from "s" is sent; the full stop record comes back in
            // BusStopInfoCallback.
            BusStop busStop = new BusStop(extras.get("s").toString());

            Map<String, Object> routeInfoArg = new HashMap<>();
            BusStopParam busStopArg = new BusStopParam(busStop.getId());
            routeInfoArg.put("busStop", busStopArg);

            JsCallbackSender.instance.send(new MiddleWareArg("getBusStopInfo", routeInfoArg), new BusStopInfoCallback(this));

        }
    }

    public void moveToCurrentLocation() {
        if (mapView != null) {
            // The flag is set in both branches. With no fix yet, the first fix centers the map.
            // With a known fix, the map centers now and the flag stays set, so the next fix
            // recenters it once more.
            centerOnNextLocation = true;
            if (currentLocation == null) {
                Toast.makeText(this, getString(R.string.finding_current_location), Toast.LENGTH_SHORT).show();
                startLocationTracking();
            } else {
                // use the latest location for immediate move
                mapView.setMapCenterPoint(currentLocation, true);
            }
        }
    }

    private void startLocationTracking() {
        if (mapView != null) {
            // set listeners to map view
            mapView.setCurrentLocationEventListener(this);
            // This mode reports positions without moving the map; recentering is done in
            // onCurrentLocationUpdate.
            mapView.setCurrentLocationTrackingMode(MapView.CurrentLocationTrackingMode.TrackingModeOnWithoutHeadingWithoutMapMoving);
            mapView.setShowCurrentLocationMarker(true);
        }
    }

    private void stopLocationTracking() {
        if (mapView != null) {
            // The listener is cleared too, so no further location updates reach this activity.
            mapView.setCurrentLocationTrackingMode(MapView.CurrentLocationTrackingMode.TrackingModeOff);
            mapView.setCurrentLocationEventListener(null);
            mapView.setShowCurrentLocationMarker(false);
        }
    }

    private boolean isNetworkProviderEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // getProvider returns null when the device lacks that provider, which then counts as
        // disabled instead of being queried.
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } else {
            return false;
        }
    }

    private boolean isGpsProviderEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return false;
        }
    }

    /**
     * Location counts as available when either the network provider or the GPS provider is on.
     */
    final boolean isLocationEnabled() {
        return isNetworkProviderEnabled() || isGpsProviderEnabled();
    }

    /**
     * Builds a blue custom-pin marker at the stop's WCONG position. The stop is stored as the user
     * object so the POI callbacks can read it back.
     */
    MapPOIItem createMarker(BusStop busStop) {
        MapPOIItem marker = new MapPOIItem();
        marker.setMapPoint(MapPoint.mapPointWithWCONGCoord(busStop.getX(), busStop.getY()));
        marker.setItemName(busStop.getName());
        marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
        marker.setCustomImageResourceId(R.drawable.map_pin_blue);
        marker.setUserObject(busStop);
        marker.setCustomImageAutoscale(false);


        return marker;
    }

    /**
     * Picks one of two nearby paths by zoom level, and does so only when nearby loading is enabled
     * in GlobalApplication.
     */
    void loadNearbyStops(final MapView mapView) {
        MapPoint centerPoint = mapView.getMapCenterPoint();
        final int zoomLevel = mapView.getZoomLevel();

        if (GlobalApplication.getInstance().isNearbyEnabled()) {
            // zoomLevel is an int, so this test means zoom 2 or more. For example, zoom 3
            // refreshes the existing overlay, while zoom 1 or 0 starts a background
            // NearbyStopsFetcher for the current center.
            if (zoomLevel > 1.0f) {
                busStopOverlay.refresh();
            } else {
                if (busStopOverlay != null) {
                    BackgroundExecutor.execute(new NearbyStopsFetcher(this, centerPoint));
                }
            }
        }
    }

}
