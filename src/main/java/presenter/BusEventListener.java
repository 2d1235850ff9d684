package presenter;

import com.zalrotix.seoulbus.event.GetOffAlarmStatusResponseEvent;

/** The alarm screen as its presenter sees it: get-off status events and the notification permission. */
public interface BusEventListener {
    void onEvent(GetOffAlarmStatusResponseEvent event);

    void requestNotificationPermission();
}
