package com.zalrotix.seoulbus.event;

/**
 * The request event for the current status of the Get-on alarm.
 */
public class GetOnAlarmStatusRequestEvent {

}
