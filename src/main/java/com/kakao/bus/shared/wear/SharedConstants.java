/*
 * Defines the vocabulary that the phone and the wearable share: short JSON keys for a notification
 * message's content, integer result codes carried in that content, and message paths. Each path is
 * built by appending segments to DATA_PATH, so each kind of alarm forms a prefix tree. The
 * listener routes on the prefix with contains and then compares the full path to find the exact
 * command.
 */
package com.kakao.bus.shared.wear;

public class SharedConstants {

    /**
     * Keys are one to four letters long and must stay unique within the content, because two
     * setters that share a key would overwrite each other's value.
     */
    public static final String KEY_RESULT_CODE = "rc";
    public static final String KEY_BUS_NAME = "bn";
    public static final String KEY_BUS_ID = "bi";
    public static final String KEY_BUS_STOP_NAME = "bsn";
    public static final String KEY_BUS_STOP_ID = "bsi";
    public static final String KEY_ORDER = "o";
    public static final String KEY_FETCHED_TIME = "ft";
    public static final String KEY_FIRST_VEHICLE_STATE_CODE = "fvsc";
    public static final String KEY_FIRST_VEHICLE_LOW_FLOOR = "fvlf";
    public static final String KEY_FIRST_VEHICLE_ARTICULATED = "fva";
    public static final String KEY_FIRST_VEHICLE_SEATS_LEFT = "fvsl";
    public static final String KEY_FIRST_VEHICLE_NUMBER_PLATE = "fvnp";
    /**
     * Unlike the keys above, these drop the vehicle segment: "sl" and "ssl" differ only by a
     * leading letter, as do "stl" and "sstl".
     */
    public static final String KEY_FIRST_SECONDS_LEFT = "sl";
    public static final String KEY_FIRST_STOPS_LEFT = "stl";
    public static final String KEY_SECOND_VEHICLE_STATE_CODE = "svsc";
    public static final String KEY_SECOND_VEHICLE_LOW_FLOOR = "svlf";
    public static final String KEY_SECOND_VEHICLE_ARTICULATED = "sva";
    public static final String KEY_SECOND_VEHICLE_SEATS_LEFT = "svsl";
    public static final String KEY_SECOND_VEHICLE_NUMBER_PLATE = "svnp";
    public static final String KEY_SECOND_SECONDS_LEFT = "ssl";
    public static final String KEY_SECOND_STOPS_LEFT = "sstl";
    public static final String KEY_LOCATION_FIXED = "lf";
    public static final String KEY_NEAR_STOP = "ns";
    public static final String KEY_LOST = "l";

    /**
     * Negative codes mark outcomes other than success and positive codes mark success. The
     * listener replies to a next-bus request with -31, -32, -100 or 100.
     */
    public static final int RESULT_CODE_SNOOZE_DUPLICATED = -1;
    public static final int RESULT_CODE_SNOOZE_SUCCEEDED = 1;
    public static final int RESULT_CODE_SHOW_MORE_SUCCEEDED = 2;
    public static final int RESULT_CODE_FAILED = -100;
    public static final int RESULT_CODE_NEXT_BUS_ALARM_FAILED_NO_ARRIVAL_INFO = -31;
    public static final int RESULT_CODE_NEXT_BUS_ALARM_FAILED_ARRIVING_SOON = -32;
    public static final int RESULT_CODE_SUCCEEDED = 100;

    public static final String DATA_PATH = "/kb-wear";

    /**
     * Every get-on path below starts with GET_ON_ALARM_PATH, so the listener's contains check
     * sends all of them to the get-on handler. The "/get_off" and "/sche" paths don't contain it.
     */
    public static final String GET_ON_ALARM_PATH = DATA_PATH + "/get_on";
    public static final String GET_ON_ALARM_ONGOING_NOTIFICATION_PATH = GET_ON_ALARM_PATH + "/ongoing";
    public static final String GET_ON_ALARM_ONGOING_NOTIFICATION_CANCEL_PATH = GET_ON_ALARM_ONGOING_NOTIFICATION_PATH + "/cancel";
    public static final String GET_ON_ALARM_TURN_OFF_PATH = GET_ON_ALARM_PATH + "/off";
    public static final String GET_ON_ALARM_ARRIVED_OR_PASSED_NOTIFICATION_PATH = GET_ON_ALARM_PATH + "/passed";
    /**
     * This path is used in both directions. The listener cancels the phone notification when it
     * receives the path, and requestNextBusAlarm sends the path after cancelling that notification
     * itself.
     */
    public static final String GET_ON_ALARM_ARRIVED_OR_PASSED_NOTIFICATION_CANCELED = GET_ON_ALARM_ARRIVED_OR_PASSED_NOTIFICATION_PATH + "/cancel";
    public static final String GET_ON_ALARM_ARRIVED_OR_PASSED_NEXT_BUS_ALARM = GET_ON_ALARM_ARRIVED_OR_PASSED_NOTIFICATION_PATH + "/next";
    public static final String GET_ON_ALARM_ARRIVED_OR_PASSED_NEXT_BUS_ALARM_RESULT = GET_ON_ALARM_ARRIVED_OR_PASSED_NEXT_BUS_ALARM + "/result";

    public static final String GET_OFF_ALARM_PATH = DATA_PATH + "/get_off";
    public static final String GET_OFF_ALARM_TURN_OFF_PATH = GET_OFF_ALARM_PATH + "/off";
    public static final String GET_OFF_ALARM_NOTIFICATION_PATH = GET_OFF_ALARM_PATH + "/noti";
    public static final String GET_OFF_ALARM_NOTIFICATION_CANCEL_PATH = GET_OFF_ALARM_NOTIFICATION_PATH + "/cancel";

    public static final String SCHE_ALARM_PATH = DATA_PATH + "/sche";
    public static final String SCHE_ALARM_NOTIFICATION_PATH = SCHE_ALARM_PATH + "/noti";
    public static final String SCHE_ALARM_NOTIFICATION_CANCEL_PATH = SCHE_ALARM_NOTIFICATION_PATH + "/cancel";
    public static final String SCHE_ALARM_NOTIFICATION_CANCELED_NOTIFY_PATH = SCHE_ALARM_NOTIFICATION_CANCEL_PATH + "/notify";
    public static final String SCHE_ALARM_SNOOZE_PATH = SCHE_ALARM_PATH + "/snooze";
    public static final String SCHE_ALARM_SNOOZE_RESULT_PATH = SCHE_ALARM_SNOOZE_PATH + "/result";
    public static final String SCHE_ALARM_SHOW_MORE_PATH = SCHE_ALARM_PATH + "/more";
    public static final String SCHE_ALARM_SHOW_MORE_RESULT_PATH = SCHE_ALARM_SHOW_MORE_PATH + "/result";
}
