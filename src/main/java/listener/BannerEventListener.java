package listener;

import com.zalrotix.seoulbus.event.AutoDetectedRegionChangedEvent;

/**
 * Receives the automatically detected region change that the drawer banner shows.
 */
public interface BannerEventListener {
    void onEvent(AutoDetectedRegionChangedEvent event);
}
