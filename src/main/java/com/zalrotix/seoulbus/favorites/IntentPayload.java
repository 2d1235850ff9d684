package com.zalrotix.seoulbus.favorites;

import android.os.Bundle;

import util.JsonUtil;

/**
 * The "initialintent" extra of a deep link into the older tab screen: a serialized FavoriteItemData
 * (stop, line and order, as widgets and pushes send it). It names the fragment that opens the
 * favourite ("stationroute", "station" or "route", by its type) and the arguments that fragment
 * reads: "stationroute" (the stop), "route" (the line) and "order".
 */
public class IntentPayload {

    private final FavoriteItemData data;

    public IntentPayload(String url) {
        FavoriteItemData parsed = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, url, FavoriteItemData.class);
        this.data = parsed != null ? parsed : new FavoriteItemData();
    }

    public String getFragmentName() {
        switch (data.getType()) {
            case STATIONROUTE:
                return "stationroute";
            case STATION:
                return "station";
            default:
                return "route";
        }
    }

    public Bundle getArguments() {
        Bundle args = new Bundle();
        if (data.getStation() != null) {
            args.putString("stationroute", data.getStation().serialize());
        }
        if (data.getRoute() != null) {
            args.putString("route", data.getRoute().serialize());
        }
        args.putInt("order", data.getOrder());
        return args;
    }
}
