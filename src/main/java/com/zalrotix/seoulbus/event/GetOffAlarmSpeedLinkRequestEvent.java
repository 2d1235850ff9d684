package com.zalrotix.seoulbus.event;

/**
 * The request event to notify that a list of bus speed links is required.
 */
public class GetOffAlarmSpeedLinkRequestEvent {

    /**
     * Only carried here; how a forced update is honoured is up to the receiver.
     */
    private boolean mForceUpdate;

    public GetOffAlarmSpeedLinkRequestEvent(boolean forceUpdate) {
        mForceUpdate = forceUpdate;
    }

    public boolean getForceUpdate() {
        return mForceUpdate;
    }

}
