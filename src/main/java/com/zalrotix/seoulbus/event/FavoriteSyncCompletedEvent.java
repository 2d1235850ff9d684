package com.zalrotix.seoulbus.event;

/**
 * The event used to notify an sync of Favorite has completed.
 */
public class FavoriteSyncCompletedEvent {

    /**
     * Posted for both outcomes; false means the sync did not succeed.
     */
    private boolean mHasSucceeded;

    public FavoriteSyncCompletedEvent(boolean hasSucceeded) {
        mHasSucceeded = hasSucceeded;
    }

    public boolean hasSucceeded() {
        return mHasSucceeded;
    }

}
