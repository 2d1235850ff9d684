package com.zalrotix.seoulbus.event;

/**
 * The request event to notify that an estimated travel time should be posted.
 */
public class GetOffAlarmTravelTimeRequestEvent {

    /**
     * Only carried here; how a forced update is honoured is up to the receiver.
     */
    boolean mForceUpdate;

    public GetOffAlarmTravelTimeRequestEvent(boolean forceUpdate) {
        mForceUpdate = forceUpdate;
    }

    public boolean getForceUpdate() {
        return mForceUpdate;
    }

}
