package com.zalrotix.seoulbus.event;

import com.zalrotix.seoulbus.model.domain.EstimatedTravelTime;

/**
 * The response event that distributes current {@link EstimatedTravelTime}, along with the
 * timestamp when the last bus stop is entered.
 */
public class GetOffAlarmTravelTimeResponseEvent {

    private EstimatedTravelTime mTravelTime;
    private long mLastBusStopEnteredTimeStamp;

    /**
     * Both values are stored unchanged; the timestamp's unit and clock come from whoever posts the
     * event and are not converted here.
     */
    public GetOffAlarmTravelTimeResponseEvent(EstimatedTravelTime travelTime,
            long lastBusStopEnteredTimeStamp) {
        mTravelTime = travelTime;
        mLastBusStopEnteredTimeStamp = lastBusStopEnteredTimeStamp;
    }

    public long getLastBusStopEnteredTimeStamp() {
        return mLastBusStopEnteredTimeStamp;
    }

    public EstimatedTravelTime getTravelTime() {
        return mTravelTime;
    }

}
