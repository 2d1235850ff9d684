/*
 * Assembles one WearNotificationMessage through chained setters and serializes it to a JSON
 * string. Each content setter stores one value in the message's content under its short key from
 * SharedConstants. vibrate and customNotificationId instead set fields on the message itself.
 * Callers chain any subset of setters and finish with build; MessageListenerService, for example,
 * sets only resultCode before sending the JSON on a result path.
 */
package com.kakao.bus.shared.wear;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.kakao.bus.shared.wear.model.VibrationType;
import com.kakao.bus.shared.wear.model.WearNotificationMessage;

public class WearNotificationMessageBuilder {
    /**
     * Every setter changes this one message, and build reads it without resetting it, so building
     * again includes all values set so far.
     */
    private WearNotificationMessage mMessage = new WearNotificationMessage();

    public WearNotificationMessageBuilder vibrate(VibrationType vibrationType) {
        mMessage.setVibrateType(vibrationType);
        return this;
    }

    public WearNotificationMessageBuilder customNotificationId(int customNotificationId) {
        mMessage.setCustomNotificationId(customNotificationId);
        return this;
    }

    /**
     * Meant for the RESULT_CODE constants; for example, RESULT_CODE_SUCCEEDED puts 100 under "rc".
     */
    public WearNotificationMessageBuilder resultCode(int resultCode) {
        mMessage.getContent().put(SharedConstants.KEY_RESULT_CODE, resultCode);
        return this;
    }

    public WearNotificationMessageBuilder busName(String busName) {
        mMessage.getContent().put(SharedConstants.KEY_BUS_NAME, busName);
        return this;
    }

    public WearNotificationMessageBuilder busId(String busId) {
        mMessage.getContent().put(SharedConstants.KEY_BUS_ID, busId);
        return this;
    }

    public WearNotificationMessageBuilder busStopName(String busStopName) {
        mMessage.getContent().put(SharedConstants.KEY_BUS_STOP_NAME, busStopName);
        return this;
    }

    public WearNotificationMessageBuilder busStopId(String busStopId) {
        mMessage.getContent().put(SharedConstants.KEY_BUS_STOP_ID, busStopId);
        return this;
    }

    public WearNotificationMessageBuilder order(int order) {
        mMessage.getContent().put(SharedConstants.KEY_ORDER, order);
        return this;
    }

    /**
     * Stores the fetch time in milliseconds under "ft" as a long, the only long-valued key; the
     * seconds-left setters below take int seconds.
     */
    public WearNotificationMessageBuilder time(long fetchedTimeInMillis) {
        mMessage.getContent().put(SharedConstants.KEY_FETCHED_TIME, fetchedTimeInMillis);
        return this;
    }

    public WearNotificationMessageBuilder firstVehicleStateCode(int stateCode) {
        mMessage.getContent().put(SharedConstants.KEY_FIRST_VEHICLE_STATE_CODE, stateCode);
        return this;
    }

    public WearNotificationMessageBuilder firstVehicleLowFloor(boolean lowFloor) {
        mMessage.getContent().put(SharedConstants.KEY_FIRST_VEHICLE_LOW_FLOOR, lowFloor);
        return this;
    }

    public WearNotificationMessageBuilder firstVehicleArticulated(boolean articulated) {
        mMessage.getContent().put(SharedConstants.KEY_FIRST_VEHICLE_ARTICULATED, articulated);
        return this;
    }

    public WearNotificationMessageBuilder firstVehicleSeatsLeft(int seatsLeft) {
        mMessage.getContent().put(SharedConstants.KEY_FIRST_VEHICLE_SEATS_LEFT , seatsLeft);
        return this;
    }

    public WearNotificationMessageBuilder firstVehicleNumberPlate(String numberPlate) {
        mMessage.getContent().put(SharedConstants.KEY_FIRST_VEHICLE_NUMBER_PLATE, numberPlate);
        return this;
    }

    /**
     * The per-vehicle setters come in a first and a second set that write separate keys. If only
     * the first set is called, no second-vehicle key is added to the content.
     */
    public WearNotificationMessageBuilder firstSecondsLeft(int sec) {
        mMessage.getContent().put(SharedConstants.KEY_FIRST_SECONDS_LEFT, sec);
        return this;
    }

    public WearNotificationMessageBuilder firstStopsLeft(int stopsLeft) {
        mMessage.getContent().put(SharedConstants.KEY_FIRST_STOPS_LEFT, stopsLeft);
        return this;
    }

    public WearNotificationMessageBuilder secondVehicleStateCode(int stateCode) {
        mMessage.getContent().put(SharedConstants.KEY_SECOND_VEHICLE_STATE_CODE, stateCode);
        return this;
    }

    public WearNotificationMessageBuilder secondVehicleLowFloor(boolean lowFloor) {
        mMessage.getContent().put(SharedConstants.KEY_SECOND_VEHICLE_LOW_FLOOR, lowFloor);
        return this;
    }

    public WearNotificationMessageBuilder secondVehicleArticulated(boolean articulated) {
        mMessage.getContent().put(SharedConstants.KEY_SECOND_VEHICLE_ARTICULATED, articulated);
        return this;
    }

    public WearNotificationMessageBuilder secondVehicleSeatsLeft(int seatsLeft) {
        mMessage.getContent().put(SharedConstants.KEY_SECOND_VEHICLE_SEATS_LEFT, seatsLeft);
        return this;
    }

    public WearNotificationMessageBuilder secondVehicleNumberPlate(String numberPlate) {
        mMessage.getContent().put(SharedConstants.KEY_SECOND_VEHICLE_NUMBER_PLATE, numberPlate);
        return this;
    }

    public WearNotificationMessageBuilder secondSecondsLeft(int sec) {
        mMessage.getContent().put(SharedConstants.KEY_SECOND_SECONDS_LEFT, sec);
        return this;
    }

    public WearNotificationMessageBuilder secondStopsLeft(int stopsLeft) {
        mMessage.getContent().put(SharedConstants.KEY_SECOND_STOPS_LEFT, stopsLeft);
        return this;
    }

    public WearNotificationMessageBuilder locationFixed(boolean fixed) {
        mMessage.getContent().put(SharedConstants.KEY_LOCATION_FIXED, fixed);
        return this;
    }

    public WearNotificationMessageBuilder nearStop(boolean nearStop) {
        mMessage.getContent().put(SharedConstants.KEY_NEAR_STOP, nearStop);
        return this;
    }

    public WearNotificationMessageBuilder lost(boolean lost) {
        mMessage.getContent().put(SharedConstants.KEY_LOST, lost);
        return this;
    }

    /**
     * A fresh ObjectMapper is created on each call, so the configuration below affects only this
     * serialization.
     */
    public String build() {
        // With FAIL_ON_EMPTY_BEANS off, an object with no serializable properties is written as {}
        // instead of throwing. With WRITE_NULL_MAP_VALUES off, map entries whose value is null,
        // such as one from busName(null), are left out. FAIL_ON_UNKNOWN_PROPERTIES affects only
        // reading and has no effect on writeValueAsString.
        ObjectMapper objectMapper = new ObjectMapper()
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .disable(SerializationFeature.WRITE_NULL_MAP_VALUES)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        String json = null;

        // Any serialization exception is swallowed, leaving json null.
        // MessageSenderService.sendMessage turns null content into an empty string, so the peer
        // then gets an empty payload.
        try {
            json = objectMapper.writeValueAsString(mMessage);
        } catch (Exception e) {
            // ignore
        }

        return json;
    }
}
