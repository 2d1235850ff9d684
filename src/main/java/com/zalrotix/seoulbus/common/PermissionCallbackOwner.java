package com.zalrotix.seoulbus.common;

/**
 * A screen that routes permission results to one PermissionCallback.
 */
public interface PermissionCallbackOwner {
    void setPermissionCallback(PermissionCallback callback);

    void notifyPermissionGranted(String[] permissions);
}
