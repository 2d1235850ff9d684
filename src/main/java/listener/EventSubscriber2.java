package listener;

import com.zalrotix.seoulbus.event.GetOnAlarmStatusRequestEvent;

/** Receives the get-on alarm's status request from the event bus. */
public interface EventSubscriber2 {
    void onEvent(GetOnAlarmStatusRequestEvent event);
}
