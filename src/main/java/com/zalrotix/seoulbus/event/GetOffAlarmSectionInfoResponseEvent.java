package com.zalrotix.seoulbus.event;

import com.zalrotix.seoulbus.alarm.getoff.TravelSection;

/**
 * The response event to notify that a {@link TravelSection} at the specified section index is
 * requested.
 */
public class GetOffAlarmSectionInfoResponseEvent {

    private TravelSection mTravelSection;

    private int mSectionIndex;

    private double mTraveledDistance;

    /**
     * All three values are stored as given, with no null or range checks, so receivers cannot
     * assume a non-null section or a valid index.
     */
    public GetOffAlarmSectionInfoResponseEvent(TravelSection travelSection, int sectionIndex,
            double traveledDistance) {
        mTravelSection = travelSection;
        mSectionIndex = sectionIndex;
        mTraveledDistance = traveledDistance;
    }

    public int getSectionIndex() {
        return mSectionIndex;
    }

    public TravelSection getTravelSection() {
        return mTravelSection;
    }

    public double getTraveledDistance() {
        return mTraveledDistance;
    }

}
