package com.zalrotix.seoulbus.common;

import android.text.TextUtils;

import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;

import api.ApiUrls;
import api.BusStopApi;
import callback.ArrivalCallback;
import util.JsonUtil;

/**
 * Looks up a stop and then a line by id and reports both on the main thread. An empty id, or one
 * the server does not know, gives null for that part; onFailed means the server could not be
 * reached.
 */
public final class StopBusLoader {

    public interface BusLookupListener {
        void onLoaded(BusStop stop, Bus bus);

        void onFailed();
    }

    private StopBusLoader() {
    }

    public static void load(String stopId, final String busId, final BusLookupListener listener) {
        if (TextUtils.isEmpty(stopId)) {
            loadBus(null, busId, listener);
            return;
        }
        new BusStopApi(stopId, new Lookup(listener) {
            @Override
            void found(String body) {
                loadBus(body == null ? null : JsonUtil.fromJson(body, BusStop.class), busId, listener);
            }
        }).execute();
    }

    private static void loadBus(final BusStop stop, String busId, final BusLookupListener listener) {
        if (TextUtils.isEmpty(busId)) {
            listener.onLoaded(stop, null);
            return;
        }
        new BusRequest(busId, new Lookup(listener) {
            @Override
            void found(String body) {
                listener.onLoaded(stop, body == null ? null : JsonUtil.fromJson(body, Bus.class));
            }
        }).execute();
    }

    /** Hands the body on, null when the server had no such item; a lost connection ends the lookup. */
    private abstract static class Lookup extends ArrivalCallback {
        private final BusLookupListener listener;

        Lookup(BusLookupListener listener) {
            this.listener = listener;
        }

        abstract void found(String body);

        @Override
        public void onSuccess(String body) {
            found(body);
        }

        @Override
        public void onError(ApiError error) {
            found(null);
        }

        @Override
        public void onFailure() {
            listener.onFailed();
        }
    }

    /** GET the line by id: model.domain.Bus. */
    private static final class BusRequest extends HttpTask {
        private final String busId;

        BusRequest(String busId, ArrivalCallback callback) {
            super(callback);
            this.busId = busId;
        }

        @Override
        protected String buildUrl() {
            return url(ApiUrls.BUS, "busId", busId);
        }
    }
}
