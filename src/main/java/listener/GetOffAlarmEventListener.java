/*
 * Declares one overloaded onEvent per get-off alarm response, so an implementer receives travel
 * time, status, section info and speed links as separate calls.
 */
package listener;

import com.zalrotix.seoulbus.event.GetOffAlarmSectionInfoResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSpeedLinkResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmTravelTimeResponseEvent;

/**
 * Receives the get-off alarm service's response events from the event bus.
 */
public interface GetOffAlarmEventListener {
    void onEvent(GetOffAlarmTravelTimeResponseEvent event);

    void onEvent(GetOffAlarmStatusResponseEvent event);

    void onEvent(GetOffAlarmSectionInfoResponseEvent event);

    void onEvent(GetOffAlarmSpeedLinkResponseEvent event);
}
