/*
 * Wraps one public, mutable integer result code, set at construction.
 */
package com.zalrotix.seoulbus.event;

public class LoadNativeAdEvent {
    public int resultCode;

    public LoadNativeAdEvent(int resultCode) {
        this.resultCode = resultCode;
    }
}
