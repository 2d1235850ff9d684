package l0;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.kakao.vectormap.LatLng;

import location.LocationCallback;
import location.LocationError;
import location.LocationSource;

/**
 * One current-location fix for a nearby search: waits at most the given time for the first fix of
 * a LocationSource (which checks terms, permission and location service) and stops listening while
 * the screen is paused.
 */
public class NearbyHelper implements LocationSource.Receiver {
    private final LocationCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationSource source;
    private boolean requesting = false;
    private boolean paused = false;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (requesting) {
                cancel();
                callback.onLocationFailed();
            }
        }
    };

    public NearbyHelper(LocationCallback callback) {
        this.callback = callback;
    }

    public void init() {
        source = new LocationSource(this);
    }

    public void requestNearby(int timeoutMs) {
        cancel();
        requesting = true;
        handler.postDelayed(timeout, timeoutMs);
        source.start(0, false, true);
    }

    @Override
    public void onStarted(Location lastKnown) {
        if (!paused) {
            callback.onLocationRequestStarted();
        }
        paused = false;
    }

    @Override
    public void onFix(Location location) {
        if (requesting) {
            cancel();
            callback.onLocationChanged(LatLng.from(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public void onError(LocationError error) {
        cancel();
        callback.onLocationError(error);
    }

    public void cancel() {
        requesting = false;
        paused = false;
        handler.removeCallbacks(timeout);
        source.stop();
    }

    public void pause() {
        if (requesting) {
            paused = true;
            source.stop();
        }
    }

    /** Goes on with a request that pause() interrupted. */
    public void resume() {
        if (requesting && paused) {
            source.start(0, false, false);
        }
    }

    public void destroy() {
        cancel();
    }
}
