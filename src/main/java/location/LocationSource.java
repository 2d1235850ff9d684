/*
 * Turns platform LocationManager updates into Receiver calls. start() checks three things in
 * order: the location terms, then the permission (asking for it if allowed), then the enabled
 * providers. If all pass, it registers one platform listener for GPS and, unless gpsOnly, for
 * network. The listener forwards each fix to onFix. The active flag lets a permission answer that
 * arrives after stop() be ignored. The requested flag tracks whether updates are registered, so
 * stop() removes them only then. An interval of 0 makes the first fix end the request.
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.PermissionCallback;
import com.zalrotix.seoulbus.common.UserSession;

/**
 * Fixes from the platform LocationManager (GPS and network), on the main thread, once the location
 * terms are agreed, the permission is granted and the location service is on; otherwise the
 * Receiver hears which of these is missing.
 */
public final class LocationSource {

    public interface Receiver {
        /** Fixes are requested now; lastKnown is the newest fix the system still has, or null. */
        void onStarted(Location lastKnown);

        void onFix(Location location);

        void onError(LocationError error);
    }

    private final Receiver receiver;
    private final LocationManager manager;
    private final android.location.LocationListener platformListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // One-shot mode: updates are removed before the fix is handed on, so a receiver that
            // calls start() from onFix keeps its fresh registration.
            if (intervalMillis == 0) {
                stop();
            }
            receiver.onFix(location);
        }
    };
    private long intervalMillis;
    private boolean active;
    private boolean requested;

    public LocationSource(Receiver receiver) {
        this.receiver = receiver;
        this.manager = (LocationManager) GlobalApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks for a fix every intervalMillis, or a single one for 0. gpsOnly needs the GPS (else
     * GPS_DISABLED); askPermission lets the current screen ask for a missing permission.
     */
    public void start(long intervalMillis, final boolean gpsOnly, boolean askPermission) {
        // Clears any earlier registration first, so repeated starts do not leave the listener
        // registered twice.
        stop();
        this.intervalMillis = intervalMillis;
        active = true;
        if (!UserSession.instance.isAcceptedLocationTerms()) {
            receiver.onError(LocationError.LOCATION_TERMS_DECLINED);
        } else if (hasPermission()) {
            request(gpsOnly);
        } else if (!askPermission || !askForPermission(gpsOnly)) {
            receiver.onError(LocationError.PERMISSION_DENIED);
        }
    }

    public void stop() {
        active = false;
        if (requested) {
            requested = false;
            manager.removeUpdates(platformListener);
        }
    }

    private boolean hasPermission() {
        Context context = GlobalApplication.getInstance();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean askForPermission(final boolean gpsOnly) {
        GlobalApplication app = GlobalApplication.getInstance();
        boolean asked = app.requestPermission(new PermissionCallback() {
            @Override
            public void onGranted(String[] permissions) {
                // The answer comes later; if stop() has run meanwhile, active is false and no
                // updates are requested.
                if (active) {
                    request(gpsOnly);
                }
            }

            @Override
            public void onDenied(String[] permissions) {
                active = false;
                receiver.onError(LocationError.PERMISSION_NEVER_ASK_DENIED);
            }

            @Override
            public void onShowRationale(String[] permissions) {
                active = false;
                receiver.onError(LocationError.PERMISSION_DENIED);
            }
        });
        // Registers the callback, then requests the fine permission; false from either call makes
        // start() report PERMISSION_DENIED.
        return asked && app.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @SuppressWarnings("MissingPermission")
    private void request(boolean gpsOnly) {
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = !gpsOnly && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps && !network) {
            // With gpsOnly, GPS off and network on, the error is GPS_DISABLED; any other case,
            // such as both providers off, is LOCATION_SERVICE_DISABLED.
            receiver.onError(gpsOnly && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationError.GPS_DISABLED : LocationError.LOCATION_SERVICE_DISABLED);
            return;
        }
        Location lastKnown = null;
        try {
            // Picks the newest cached fix by getTime() across both providers, even when network
            // updates are not requested; it stays null if neither has one.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            }
            // The interval is at least one second: 0 (one-shot) becomes 1000 ms, while 5000 stays
            // 5000. A distance of 0 means fixes are not filtered by movement.
            long minTime = Math.max(intervalMillis, 1000L);
            if (gps) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0f, platformListener, Looper.getMainLooper());
            }
            if (network) {
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0f, platformListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            receiver.onError(LocationError.PERMISSION_DENIED);
            return;
        }
        requested = true;
        receiver.onStarted(lastKnown);
    }
}
