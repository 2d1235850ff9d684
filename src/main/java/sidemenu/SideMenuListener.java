package sidemenu;

import com.zalrotix.seoulbus.event.CheckCompletedEvent;

/** A side menu host: receives the finished app check that the menu's banners depend on. */
public interface SideMenuListener {
    void onEvent(CheckCompletedEvent event);
}
