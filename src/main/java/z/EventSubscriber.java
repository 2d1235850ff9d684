package z;

import com.zalrotix.seoulbus.event.GetOffAlarmSectionInfoRequestEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSpeedLinkRequestEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusRequestEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmTravelTimeRequestEvent;

/** Receives the get-off alarm's request events from the event bus. */
public interface EventSubscriber {
    void onEvent(GetOffAlarmStatusRequestEvent event);

    void onEvent(GetOffAlarmSpeedLinkRequestEvent event);

    void onEvent(GetOffAlarmTravelTimeRequestEvent event);

    void onEvent(GetOffAlarmSectionInfoRequestEvent event);
}
