package net.daum.mf.map.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the legacy map SDK's map view: a plain view that draws nothing. It keeps markers, lines, the selected
 * marker with its balloon view and the camera (centre in WCONG, level -2 the closest) as plain state and hands the
 * listeners their events on the main thread: initialised once attached, camera moves, a tap on the map, on a marker
 * and on the selected marker's balloon (a second tap on that marker), drags, and the device's location from the
 * location service while tracking is on.
 */
public class MapView extends View {
    public interface MapViewEventListener {
        void onMapViewInitialized(MapView mapView);

        void onMapViewCenterPointMoved(MapView mapView, MapPoint mapCenterPoint);

        void onMapViewZoomLevelChanged(MapView mapView, int zoomLevel);

        void onMapViewSingleTapped(MapView mapView, MapPoint mapPoint);

        /**
         * Never called in this stub, where two quick taps are handled as two separate taps; the
         * SDK calls this on a double tap.
         */
        void onMapViewDoubleTapped(MapView mapView, MapPoint mapPoint);

        /**
         * Never called in this stub, since a touch held in place ends as a tap when lifted; the
         * SDK calls this on a long press.
         */
        void onMapViewLongPressed(MapView mapView, MapPoint mapPoint);

        void onMapViewDragStarted(MapView mapView, MapPoint mapPoint);

        void onMapViewDragEnded(MapView mapView, MapPoint mapPoint);

        void onMapViewMoveFinished(MapView mapView, MapPoint mapPoint);
    }

    public interface POIItemEventListener {
        void onPOIItemSelected(MapView mapView, MapPOIItem poiItem);

        void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem poiItem);

        void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem poiItem, MapPOIItem.CalloutBalloonButtonType buttonType);

        /**
         * Never called in this stub, which has no marker dragging at all; the SDK calls this when
         * a draggable marker is moved.
         */
        void onDraggablePOIItemMoved(MapView mapView, MapPOIItem poiItem, MapPoint newMapPoint);
    }

    public interface CurrentLocationEventListener {
        void onCurrentLocationUpdate(MapView mapView, MapPoint currentLocation, float accuracyInMeters);

        void onCurrentLocationDeviceHeadingUpdate(MapView mapView, float headingAngle);

        void onCurrentLocationUpdateFailed(MapView mapView);

        void onCurrentLocationUpdateCancelled(MapView mapView);
    }

    public enum CurrentLocationTrackingMode {
        TrackingModeOff, TrackingModeOnWithoutHeadingWithoutMapMoving
    }

    static final int MIN_LEVEL = -2;
    static final int MAX_LEVEL = 14;
    /** How far (px) a touch may move and still be a tap, and how near a marker a tap must fall. */
    private static final float TOUCH_SLOP = 24;

    static int clampLevel(long level) {
        return (int) Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
    }

    /** WCONG units (0.4 m) per pixel: 1 m at level 1, doubling with each level. */
    static double unitsPerPixel(int level) {
        return 1.25 * Math.pow(2, level);
    }

    private final List<MapPOIItem> poiItems = new CopyOnWriteArrayList<>();
    private final List<MapPolyline> polylines = new CopyOnWriteArrayList<>();
    private MapViewEventListener mapViewEventListener;
    private POIItemEventListener poiItemEventListener;
    private CurrentLocationEventListener currentLocationEventListener;
    private CalloutBalloonAdapter calloutBalloonAdapter;
    /** The first camera looks at the centre of Seoul. */
    private volatile MapPoint center = MapPoint.mapPointWithGeoCoord(37.5666, 126.9784);
    private volatile int zoomLevel = 4;
    private boolean initialized;
    private MapPOIItem selectedItem;
    private View calloutBalloon;
    private CurrentLocationTrackingMode trackingMode = CurrentLocationTrackingMode.TrackingModeOff;
    private boolean showCurrentLocationMarker;
    private LocationListener locationListener;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapViewEventListener(MapViewEventListener listener) {
        mapViewEventListener = listener;
    }

    public void setPOIItemEventListener(POIItemEventListener listener) {
        poiItemEventListener = listener;
    }

    public void setCurrentLocationEventListener(CurrentLocationEventListener listener) {
        currentLocationEventListener = listener;
    }

    public void setCalloutBalloonAdapter(CalloutBalloonAdapter adapter) {
        calloutBalloonAdapter = adapter;
    }

    public void addPOIItem(MapPOIItem item) {
        poiItems.add(item);
    }

    public void removePOIItem(MapPOIItem item) {
        poiItems.remove(item);
        if (item == selectedItem) {
            selectedItem = null;
            calloutBalloon = null;
        }
    }

    /** Selects a marker that the map holds and makes its balloon from the adapter. */
    public void selectPOIItem(MapPOIItem item, boolean animated) {
        if (!poiItems.contains(item)) {
            return;
        }
        selectedItem = item;
        calloutBalloon = calloutBalloonAdapter == null ? null : calloutBalloonAdapter.getCalloutBalloon(item);
    }

    public void addPolyline(MapPolyline polyline) {
        polylines.add(polyline);
    }

    public MapPoint getMapCenterPoint() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /** The part of the plane that the view shows now. */
    public MapPointBounds getMapPointBounds() {
        double upp = unitsPerPixel(zoomLevel);
        MapPoint.PlainCoordinate c = center.getMapPointWCONGCoord();
        return new MapPointBounds()
                .add(MapPoint.mapPointWithWCONGCoord(c.x - getWidth() / 2.0 * upp, c.y - getHeight() / 2.0 * upp))
                .add(MapPoint.mapPointWithWCONGCoord(c.x + getWidth() / 2.0 * upp, c.y + getHeight() / 2.0 * upp));
    }

    /** The camera jumps at once; the listener hears of the move afterwards on the main thread. */
    public void moveCamera(CameraUpdate update) {
        MapPoint.PlainCoordinate c = center.getMapPointWCONGCoord();
        double[] next = update.apply(c.x, c.y, zoomLevel, getWidth(), getHeight());
        moveTo(MapPoint.mapPointWithWCONGCoord(next[0], next[1]), (int) next[2]);
    }

    /**
     * The animated flag is ignored and the centre jumps at once, where the SDK pans the map to the
     * point when animated is true.
     */
    public void setMapCenterPoint(MapPoint point, boolean animated) {
        moveTo(point, zoomLevel);
    }

    private void moveTo(final MapPoint point, final int level) {
        final boolean moved = point != center;
        final boolean zoomed = level != zoomLevel;
        center = point;
        zoomLevel = level;
        post(new Runnable() {
            @Override
            public void run() {
                if (!initialized || mapViewEventListener == null) {
                    return;
                }
                if (moved) {
                    mapViewEventListener.onMapViewCenterPointMoved(MapView.this, point);
                }
                if (zoomed) {
                    mapViewEventListener.onMapViewZoomLevelChanged(MapView.this, level);
                }
                mapViewEventListener.onMapViewMoveFinished(MapView.this, point);
            }
        });
    }

    /** With tracking on, fixes of the location service's providers are handed to the location listener. */
    public void setCurrentLocationTrackingMode(CurrentLocationTrackingMode mode) {
        trackingMode = mode;
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null) {
            manager.removeUpdates(locationListener);
            locationListener = null;
        }
        if (mode == CurrentLocationTrackingMode.TrackingModeOff) {
            return;
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (currentLocationEventListener != null) {
                    currentLocationEventListener.onCurrentLocationUpdate(MapView.this,
                            MapPoint.mapPointWithGeoCoord(location.getLatitude(), location.getLongitude()), location.getAccuracy());
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            boolean any = false;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.getProvider(provider) != null && manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
                    any = true;
                }
            }
            if (!any && currentLocationEventListener != null) {
                currentLocationEventListener.onCurrentLocationUpdateFailed(this);
            }
        } catch (SecurityException e) {
            if (currentLocationEventListener != null) {
                currentLocationEventListener.onCurrentLocationUpdateFailed(this);
            }
        }
    }

    /**
     * Only stored and never read in this stub, so no location marker appears; the SDK shows the
     * device's location marker on the map when this is true.
     */
    public void setShowCurrentLocationMarker(boolean show) {
        showCurrentLocationMarker = show;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                if (!initialized && mapViewEventListener != null) {
                    initialized = true;
                    mapViewEventListener.onMapViewInitialized(MapView.this);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (trackingMode != CurrentLocationTrackingMode.TrackingModeOff) {
            setCurrentLocationTrackingMode(CurrentLocationTrackingMode.TrackingModeOff);
        }
    }

    /**
     * Only one finger is followed, so pinch zoom does nothing in this stub, unlike the SDK's map,
     * which zooms on a pinch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!initialized || mapViewEventListener == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > TOUCH_SLOP) {
                    dragging = true;
                    mapViewEventListener.onMapViewDragStarted(this, pointAt(downX, downY));
                }
                if (dragging) {
                    double upp = unitsPerPixel(zoomLevel);
                    MapPoint.PlainCoordinate c = center.getMapPointWCONGCoord();
                    center = MapPoint.mapPointWithWCONGCoord(c.x - (x - lastX) * upp, c.y + (y - lastY) * upp);
                    mapViewEventListener.onMapViewCenterPointMoved(this, center);
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    mapViewEventListener.onMapViewDragEnded(this, pointAt(x, y));
                    mapViewEventListener.onMapViewMoveFinished(this, center);
                } else {
                    tap(x, y);
                }
                return true;
            default:
                return true;
        }
    }

    /** The nearest marker within reach of the tap is selected, or its balloon touched if it is selected already. */
    private void tap(float x, float y) {
        MapPOIItem hit = null;
        double best = TOUCH_SLOP;
        double upp = unitsPerPixel(zoomLevel);
        MapPoint.PlainCoordinate c = center.getMapPointWCONGCoord();
        for (MapPOIItem item : poiItems) {
            MapPoint.PlainCoordinate p = item.getMapPoint().getMapPointWCONGCoord();
            double d = Math.hypot(getWidth() / 2.0 + (p.x - c.x) / upp - x, getHeight() / 2.0 - (p.y - c.y) / upp - y);
            if (d <= best) {
                best = d;
                hit = item;
            }
        }
        if (hit == null) {
            selectedItem = null;
            calloutBalloon = null;
            mapViewEventListener.onMapViewSingleTapped(this, pointAt(x, y));
        } else if (hit == selectedItem) {
            if (poiItemEventListener != null) {
                poiItemEventListener.onCalloutBalloonOfPOIItemTouched(this, hit);
                poiItemEventListener.onCalloutBalloonOfPOIItemTouched(this, hit, MapPOIItem.CalloutBalloonButtonType.MainButton);
            }
        } else {
            selectPOIItem(hit, true);
            if (poiItemEventListener != null) {
                poiItemEventListener.onPOIItemSelected(this, hit);
            }
        }
    }

    private MapPoint pointAt(float x, float y) {
        double upp = unitsPerPixel(zoomLevel);
        MapPoint.PlainCoordinate c = center.getMapPointWCONGCoord();
        return MapPoint.mapPointWithWCONGCoord(c.x + (x - getWidth() / 2.0) * upp, c.y - (y - getHeight() / 2.0) * upp);
    }
}
