package com.zalrotix.seoulbus.event;

/**
 * A dummy event used to notify that a check has completed.
 */
public class CheckCompletedEvent {
}
