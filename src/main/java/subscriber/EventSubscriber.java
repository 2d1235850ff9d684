package subscriber;

import com.zalrotix.seoulbus.event.GetOnAlarmStatusResponseEvent;

/** Receives the get-on alarm's status from the event bus. */
public interface EventSubscriber {
    void onEvent(GetOnAlarmStatusResponseEvent event);
}
