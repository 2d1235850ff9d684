/*
 * A runnable that does nothing until run() is called. It then puts the line id, wrapped in a
 * BusLineParam, under the "bus" key, sends that as a getBusInfo request through the shared
 * JsCallbackSender, and turns the answer string into a BusLine for the LoadCallback.
 */
package com.zalrotix.seoulbus.middle.loader;

import com.zalrotix.seoulbus.middle.JsCallbackSender;
import com.zalrotix.seoulbus.middle.LoadCallback;
import com.zalrotix.seoulbus.middle.MiddleWareArg;
import com.zalrotix.seoulbus.middle.MiddleWareCallback;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.request.params.BusLineParam;

import java.util.HashMap;
import java.util.Map;

/** Loads one line by its id through the middleware (getBusInfo) and hands it to the callback. */
public class LineLoader implements Runnable {

    private final String lineId;
    private final LoadCallback<BusLine> callback;

    public LineLoader(String lineId, LoadCallback<BusLine> callback) {
        this.lineId = lineId;
        this.callback = callback;
    }

    @Override
    public void run() {
        Map<String, Object> args = new HashMap<String, Object>();
        // The map key and the method name given to MiddleWareArg together form the request; the
        // parameter object carries only the id.
        args.put("bus", new BusLineParam(lineId));
        JsCallbackSender.INSTANCE.send(new MiddleWareArg("getBusInfo", args), new MiddleWareCallback() {
            @Override
            public void onSuccess(String result) {
                // The BusLine is built straight from the answer's JSON string.
                callback.onSuccess(new BusLine(result));
            }

            @Override
            public void onFailure(String errorMessage) {
                // Failures the bridge reports through onError end up here too, because
                // MiddleWareCallback's default onError forwards to onFailure.
                callback.onFailure(errorMessage);
            }
        });
    }
}
