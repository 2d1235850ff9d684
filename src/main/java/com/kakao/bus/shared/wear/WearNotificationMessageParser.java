/*
 * Turns a JSON string into a WearNotificationMessage and reads typed values out of its content map
 * by short keys. parse builds a new ObjectMapper on each call and returns null when the input is
 * null, empty or fails to parse. Each getter looks up one key, calls toString on the stored value
 * and converts it, and returns its own default from the catch block. So a null message, a missing
 * key, a null value or an unparseable value all give the same default. Callers can pass parse's
 * result straight in, even when it is null.
 */
package com.kakao.bus.shared.wear;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.kakao.bus.shared.wear.model.WearNotificationMessage;

public class WearNotificationMessageParser {
    public static WearNotificationMessage parse(String content) {
        WearNotificationMessage message = null;
        // A null or zero-length string skips Jackson entirely and the method returns null.
        if(content != null && content.length() >= 1) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
                mapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
                // Only "i", "v" and "d" bind to the model, so any other top-level field in the
                // JSON would otherwise make readValue throw.
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                message = mapper.readValue(content, WearNotificationMessage.class);
            } catch (Exception e) {
                // A parse failure is printed and swallowed, so message stays null for the caller.
                e.printStackTrace();
            }
        }
        return message;
    }

    // bus name
    public static String getBusName(WearNotificationMessage message) {
        // Jackson fills the content map with Strings, Integers, Longs, Doubles or Booleans, so
        // toString gives one text form for all of them; a missing key makes get return null and
        // toString throws, leaving "".
        String value = "";
        try {
            value = message.getContent().get("bn").toString();
        } catch (Exception e) {}
        return value;
    }

    // bus id
    public static String getBusId(WearNotificationMessage message) {
        String value = "";
        try {
            value = message.getContent().get("bi").toString();
        } catch (Exception e) {}
        return value;
    }

    // busStop name
    public static String getBusStopName(WearNotificationMessage message) {
        String value = "";
        try {
            value = message.getContent().get("bsn").toString();
        } catch (Exception e) {}
        return value;
    }

    // busStop id
    public static String getBusStopId(WearNotificationMessage message) {
        String value = "";
        try {
            value = message.getContent().get("bsi").toString();
        } catch (Exception e) {}
        return value;
    }

    // order
    public static int getOrder(WearNotificationMessage message) {
        // The default here is 0, unlike the -1 used by the count getters. A stored 3 or "3" gives
        // 3, but 3.5 becomes "3.5", which parseInt rejects, so the result is 0.
        int value = 0;
        try {
            value = Integer.parseInt(message.getContent().get("o").toString());
        } catch (Exception e) {}
        return value;
    }

    // time
    public static long getTime(WearNotificationMessage message) {
        // Parsed as long, so values above Integer.MAX_VALUE survive; an absent or non-numeric
        // value gives -1.
        long value = -1;
        try {
            value = Long.parseLong(message.getContent().get("ft").toString());
        } catch (Exception e) {}
        return value;
    }

    // firstSecondsLeft
    public static int getFirstSecondsLeft(WearNotificationMessage message) {
        int value = -1;
        try {
            value = Integer.parseInt(message.getContent().get("sl").toString());
        } catch (Exception e) {}
        return value;
    }

    // firstStopsLeft
    public static int getFirstStopsLeft(WearNotificationMessage message) {
        int value = -1;
        try {
            value = Integer.parseInt(message.getContent().get("stl").toString());
        } catch (Exception e) {}
        return value;
    }

    // First Vehicle
    // first vehicle stateCode
    public static int getFirstVehicleStateCode(WearNotificationMessage message) {
        // An absent or unparseable value gives 1001 rather than -1.
        int value = 1001;
        try {
            value = Integer.parseInt(message.getContent().get("fvsc").toString());
        } catch (Exception e) {}
        return value;
    }

    // is first vehicle low floor
    public static boolean isFirstVehicleLowFloor(WearNotificationMessage message) {
        // parseBoolean never throws. Only a case-insensitive "true" gives true, so "yes" or 1
        // gives false; the catch handles only a null message, map or value.
        boolean value = false;
        try {
            value = Boolean.parseBoolean(message.getContent().get("fvlf").toString());
        } catch (Exception e) {}
        return value;
    }

    // is first vehicle articulated
    public static boolean isFirstVehicleArticulated(WearNotificationMessage message) {
        boolean value = false;
        try {
            value = Boolean.parseBoolean(message.getContent().get("fva").toString());
        } catch (Exception e) {}
        return value;
    }

    // get first vehicle numberPlate
    public static String getFirstVehicleNumberPlate(WearNotificationMessage message) {
        String value = "";
        try {
            value = message.getContent().get("fvnp").toString();
        } catch (Exception e) {}
        return value;
    }

    // get first vehicle seats left
    public static int getFirstVehicleSeatsLeft(WearNotificationMessage message) {
        int value = -1;
        try {
            value = Integer.parseInt(message.getContent().get("fvsl").toString());
        } catch (Exception e) {}
        return value;
    }

    // Second Vehicle
    // secondSecondsLeft
    public static int getSecondSecondsLeft(WearNotificationMessage message) {
        int value = -1;
        try {
            value = Integer.parseInt(message.getContent().get("ssl").toString());
        } catch (Exception e) {}
        return value;
    }

    // secondStopsLeft
    public static int getSecondStopsLeft(WearNotificationMessage message) {
        int value = -1;
        try {
            value = Integer.parseInt(message.getContent().get("sstl").toString());
        } catch (Exception e) {}
        return value;
    }

    // second vehicle stateCode
    public static int getSecondVehicleStateCode(WearNotificationMessage message) {
        int value = 1001;
        try {
            value = Integer.parseInt(message.getContent().get("svsc").toString());
        } catch (Exception e) {}
        return value;
    }

    // is second vehicle low floor
    public static boolean isSecondVehicleLowFloor(WearNotificationMessage message) {
        boolean value = false;
        try {
            value = Boolean.parseBoolean(message.getContent().get("svlf").toString());
        } catch (Exception e) {}
        return value;
    }

    // is second vehicle articulated
    public static boolean isSecondVehicleArticulated(WearNotificationMessage message) {
        boolean value = false;
        try {
            value = Boolean.parseBoolean(message.getContent().get("sva").toString());
        } catch (Exception e) {}
        return value;
    }

    // get second vehicle numberPlate
    public static String getSecondVehicleNumberPlate(WearNotificationMessage message) {
        String value = "";
        try {
            value = message.getContent().get("svnp").toString();
        } catch (Exception e) {}
        return value;
    }

    // get second vehicle seats left
    public static int getSecondVehicleSeatsLeft(WearNotificationMessage message) {
        int value = -1;
        try {
            value = Integer.parseInt(message.getContent().get("svsl").toString());
        } catch (Exception e) {}
        return value;
    }

    // nearStop
    public static boolean isNearStop(WearNotificationMessage message) {
        boolean value = false;
        try {
            value = Boolean.parseBoolean(message.getContent().get("ns").toString());
        } catch (Exception e) {}
        return value;
    }

    // locationFixed
    public static boolean isLocationFixed(WearNotificationMessage message) {
        boolean value = false;
        try {
            value = Boolean.parseBoolean(message.getContent().get("lf").toString());
        } catch (Exception e) {}
        return value;
    }

    // lost
    public static boolean hasLost(WearNotificationMessage message) {
        boolean value = false;
        try {
            value = Boolean.parseBoolean(message.getContent().get("l").toString());
        } catch (Exception e) {}
        return value;
    }

    // resultCode
    public static int getResultCode(WearNotificationMessage message) {
        // An absent or unparseable value gives 1.
        int value = 1;
        try {
            value = Integer.parseInt(message.getContent().get("rc").toString());
        } catch (Exception e) {}
        return value;
    }
}
