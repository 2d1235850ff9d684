package com.zalrotix.seoulbus.common;

/**
 * Result of a runtime permission request made through GlobalApplication.requestPermission.
 */
public interface PermissionCallback {
    void onGranted(String[] permissions);

    /** A permission was denied with "don't ask again". */
    void onDenied(String[] permissions);

    /** A permission was denied and the system would explain it on the next request. */
    void onShowRationale(String[] permissions);
}
