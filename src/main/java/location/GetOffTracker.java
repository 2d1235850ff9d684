package location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.zalrotix.seoulbus.application.GlobalApplication;

import l.GetOffProgress;
import l.TrackerConfig;

/**
 * Follows the user's location from start() to stop() and tells a LocationCallback: the last known
 * fix, the first fresh fix, then every update, and onLocationTimeout when no fix came within 30 s.
 * In foreground mode (a get-off trip run by a service) it needs the GPS, takes a fix every second
 * and marks a trip as being tracked, so a tracker built while that mark is still set (after the
 * process was killed) counts as restored.
 */
public class GetOffTracker {

    private static final long FIX_TIMEOUT_MILLIS = 30000L;
    private static final String PREFS = "location_tracker";
    private static final String KEY_TRACKING = "tracking";

    private final LocationCallback callback;
    private final LocationSource source;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            callback.onLocationTimeout();
        }
    };
    private boolean restored;
    private boolean trackingEnabled = true;
    private boolean foregroundMode;
    private boolean active;
    private boolean hadFix;

    /** Follows a get-off trip: the fixes drive the trip's progress (l.GetOffProgress). */
    public GetOffTracker(TrackerConfig config) {
        this(new GetOffProgress(config));
    }

    public GetOffTracker(final LocationCallback callback) {
        this.callback = callback;
        this.restored = GlobalApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_TRACKING, false);
        this.source = new LocationSource(new LocationSource.Receiver() {
            @Override
            public void onStarted(Location lastKnown) {
                if (lastKnown != null) {
                    callback.onLastKnownLocationReceived(lastKnown);
                }
                handler.postDelayed(timeout, FIX_TIMEOUT_MILLIS);
            }

            @Override
            public void onFix(Location location) {
                handler.removeCallbacks(timeout);
                if (hadFix) {
                    callback.onLocationUpdated(location);
                } else {
                    hadFix = true;
                    callback.onFirstLocationReceived(location);
                }
            }

            @Override
            public void onError(LocationError error) {
                stop();
                callback.onLocationError(error);
            }
        });
    }

    /** Marks whether a get-off trip is being tracked; a fresh start of the app clears it. */
    public static void setTracking(boolean tracking) {
        GlobalApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_TRACKING, tracking).apply();
    }

    public void start() {
        if (active) {
            return;
        }
        active = true;
        hadFix = false;
        if (foregroundMode) {
            setTracking(true);
        }
        callback.onLocationRequestStarted();
        source.start(!trackingEnabled ? 0L : foregroundMode ? 1000L : 3000L, foregroundMode, !foregroundMode);
    }

    public void stop() {
        if (!active) {
            return;
        }
        active = false;
        source.stop();
        handler.removeCallbacks(timeout);
        if (foregroundMode) {
            setTracking(false);
        }
        callback.onLocationRequestStopped();
    }

    public boolean isActive() {
        return active;
    }

    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    public boolean isRestored() {
        return restored;
    }

    /** false: a single fix instead of continuous tracking. */
    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public void setForegroundMode(boolean foregroundMode) {
        this.foregroundMode = foregroundMode;
    }
}
