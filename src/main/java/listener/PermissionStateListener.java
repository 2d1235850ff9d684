package listener;

/** Told when the user refused the location permission. */
public interface PermissionStateListener {
    void onLocationPermissionDenied();
}
