/*
 * Lists four notification kinds as plain enum constants with no fields.
 */
package com.kakao.bus.shared.wear.model;

public enum NotificationType {
    GET_ON_ALARM_ONGOING,
    GET_ON_ALARM_ARRIVED_OR_PASSED,
    GET_OFF_ALARM_ONGOING,
    SCHE_ALARM
}
