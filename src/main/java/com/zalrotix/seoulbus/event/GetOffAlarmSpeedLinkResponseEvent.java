package com.zalrotix.seoulbus.event;

import com.zalrotix.seoulbus.model.domain.BusSpeedLink;

import java.util.List;

/**
 * The response event to notify that a list of {@link BusSpeedLink}s are prepared.
 */
public class GetOffAlarmSpeedLinkResponseEvent {

    private List<BusSpeedLink> mSpeedLinks;

    /**
     * Keeps the caller's list reference, so later changes to that list show through getSpeedLinks.
     */
    public GetOffAlarmSpeedLinkResponseEvent(List<BusSpeedLink> speedLinks) {
        mSpeedLinks = speedLinks;
    }

    public List<BusSpeedLink> getSpeedLinks() {
        return mSpeedLinks;
    }

}
