package com.zalrotix.seoulbus.event;

/**
 * This event notifies that the optional terms are outdated.
 */
public class OptionalTermsOutdatedEvent {
}
