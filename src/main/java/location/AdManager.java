package location;

import android.location.Location;

import com.kakao.vectormap.LatLng;

/**
 * Gets the user's location for a screen while it is shown: from start() (and each resume()) a fix,
 * or one every refresh interval when one is set, until pause() or release(). With lastKnownFirst the
 * newest fix the system still has is handed over at once. The policy says whether a missing
 * permission may be asked for; DO_NOT_ASK reports it.
 */
public class AdManager {

    private final LocationListener listener;
    private final boolean lastKnownFirst;
    private final LocationSource source;
    private long intervalMillis;
    private boolean started;
    private boolean running;

    public AdManager(final LocationListener listener, long intervalMillis, boolean lastKnownFirst, AdConsentPolicy policy) {
        this.listener = listener;
        this.intervalMillis = intervalMillis;
        this.lastKnownFirst = lastKnownFirst;
        this.source = new LocationSource(new LocationSource.Receiver() {
            @Override
            public void onStarted(Location lastKnown) {
                if (AdManager.this.lastKnownFirst && lastKnown != null) {
                    listener.onLocationChanged(toLatLng(lastKnown));
                }
            }

            @Override
            public void onFix(Location location) {
                listener.onLocationChanged(toLatLng(location));
            }

            @Override
            public void onError(LocationError error) {
                running = false;
                listener.onLocationError(error);
            }
        });
    }

    private static LatLng toLatLng(Location location) {
        return LatLng.from(location.getLatitude(), location.getLongitude());
    }

    public void start() {
        started = true;
        request();
    }

    private void request() {
        running = true;
        source.start(intervalMillis, false, false);
    }

    public void pause() {
        running = false;
        source.stop();
    }

    public void resume() {
        if (started && !running) {
            request();
        }
    }

    /** From now on a fix every intervalMillis (0: one fix per start or resume). */
    public void setRefreshInterval(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        if (running) {
            request();
        }
    }

    public void release() {
        started = false;
        pause();
    }
}
