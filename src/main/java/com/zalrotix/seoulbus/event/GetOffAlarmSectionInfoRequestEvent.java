package com.zalrotix.seoulbus.event;

/**
 * The request event to notify that a browsable travel section data is required.
 */
public class GetOffAlarmSectionInfoRequestEvent {

    /**
     * Only carried here; how a forced update is honoured is up to the receiver.
     */
    boolean mForceUpdate;

    public GetOffAlarmSectionInfoRequestEvent(boolean forceUpdate) {
        mForceUpdate = forceUpdate;
    }

    public boolean getForceUpdate() {
        return mForceUpdate;
    }

}
