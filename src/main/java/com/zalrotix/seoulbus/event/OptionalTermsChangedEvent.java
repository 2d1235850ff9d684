package com.zalrotix.seoulbus.event;

/**
 * Posted when the optional terms are changed.
 */
public final class OptionalTermsChangedEvent {
}
