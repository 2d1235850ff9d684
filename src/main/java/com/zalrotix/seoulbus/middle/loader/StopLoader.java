/*
 * A runnable that does nothing until run() is called. It then puts the stop id, wrapped in a
 * BusStopParam, under the "busStop" key, sends that as a getBusStopInfo request through the shared
 * JsCallbackSender, and turns the answer string into a BusStop for the LoadCallback.
 */
package com.zalrotix.seoulbus.middle.loader;

import com.zalrotix.seoulbus.middle.JsCallbackSender;
import com.zalrotix.seoulbus.middle.LoadCallback;
import com.zalrotix.seoulbus.middle.MiddleWareArg;
import com.zalrotix.seoulbus.middle.MiddleWareCallback;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.request.params.BusStopParam;

import java.util.HashMap;
import java.util.Map;

/** Loads one stop by its id through the middleware (getBusStopInfo) and hands it to the callback. */
public class StopLoader implements Runnable {

    private final String stopId;
    private final LoadCallback<BusStop> callback;

    public StopLoader(String stopId, LoadCallback<BusStop> callback) {
        this.stopId = stopId;
        this.callback = callback;
    }

    @Override
    public void run() {
        Map<String, Object> args = new HashMap<String, Object>();
        // The one-argument BusStopParam sets order 0, so the request names the stop in no
        // particular order or direction on a line.
        args.put("busStop", new BusStopParam(stopId));
        JsCallbackSender.INSTANCE.send(new MiddleWareArg("getBusStopInfo", args), new MiddleWareCallback() {
            @Override
            public void onSuccess(String result) {
                // The BusStop is built straight from the answer's JSON string, in the same way
                // BusStopParser.parseBusStop builds one.
                callback.onSuccess(new BusStop(result));
            }

            @Override
            public void onFailure(String errorMessage) {
                // The message is passed on unchanged, and onError failures reach this method
                // through MiddleWareCallback's default.
                callback.onFailure(errorMessage);
            }
        });
    }
}
