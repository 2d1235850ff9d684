package com.zalrotix.seoulbus.event;

/**
 * The request event for the current status of the Get-off alarm.
 */
public class GetOffAlarmStatusRequestEvent {

}
