package listener;

import com.zalrotix.seoulbus.event.AccountStatusChangedEvent;

/**
 * Receives login-state changes from the event bus.
 */
public interface AccountEventListener {
    void onEvent(AccountStatusChangedEvent event);
}
