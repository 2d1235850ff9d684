package com.zalrotix.seoulbus.event;

/**
 * The event used to notify that the automatically detected region has changed.
 */
public class AutoDetectedRegionChangedEvent {
}
