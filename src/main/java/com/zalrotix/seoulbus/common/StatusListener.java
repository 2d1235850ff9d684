package com.zalrotix.seoulbus.common;

/**
 * Progress of a BaseDataController refresh, called on the UI thread. A listener overrides the
 * steps it shows.
 */
public abstract class StatusListener {

    public void onRefreshStarted() {
    }

    /** Once per controller, just before the first onRefreshCompleted. */
    public void onFirstFetched() {
    }

    public void onRefreshCompleted() {
    }

    public void onError(String message) {
    }
}
