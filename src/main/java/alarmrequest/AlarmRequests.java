package alarmrequest;

import com.zalrotix.seoulbus.event.GetOffAlarmSectionInfoRequestEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSpeedLinkRequestEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusRequestEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmTravelTimeRequestEvent;
import com.zalrotix.seoulbus.event.GetOnAlarmStatusRequestEvent;

import eventbus.EventBus;

/**
 * Posts the request events that the running get-on and get-off alarm services answer with their
 * response events.
 */
public final class AlarmRequests {

    private AlarmRequests() {}

    public static void requestGetOnStatus() {
        EventBus.post(new GetOnAlarmStatusRequestEvent());
    }

    public static void requestGetOffStatus() {
        EventBus.post(new GetOffAlarmStatusRequestEvent());
    }

    /**
     * Asks the get-off alarm for the bus position in the current section. Its status comes on every
     * change; asking for it here too would answer each status with another (a busy loop).
     */
    public static void requestStatus(boolean force) {
        EventBus.post(new GetOffAlarmSectionInfoRequestEvent(force));
    }

    public static void requestTravelTime(boolean force) {
        EventBus.post(new GetOffAlarmTravelTimeRequestEvent(force));
    }

    public static void requestSpeedLinks(boolean force) {
        EventBus.post(new GetOffAlarmSpeedLinkRequestEvent(force));
    }
}
