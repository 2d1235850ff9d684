package location;

import android.location.Location;

import com.kakao.vectormap.LatLng;

/**
 * Hears a location request (GetOffTracker, l0.NearbyHelper) on the main thread; a screen
 * overrides what it shows.
 */
public interface LocationCallback {

    default void onLocationRequestStarted() {
    }

    default void onLocationRequestStopped() {
    }

    default void onLocationError(LocationError error) {
    }

    /** No fix came in time. */
    default void onLocationTimeout() {
    }

    /** A one-shot request gave up without a fix. */
    default void onLocationFailed() {
    }

    default void onLastKnownLocationReceived(Location location) {
    }

    default void onFirstLocationReceived(Location location) {
    }

    default void onLocationUpdated(Location location) {
    }

    /** The fix of a one-shot request. */
    default void onLocationChanged(LatLng location) {
    }
}
