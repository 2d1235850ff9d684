package com.zalrotix.seoulbus.event;

/**
 * An event fired when region information is fetched.
 */
public final class RegionInfoFetchedEvent {
}
