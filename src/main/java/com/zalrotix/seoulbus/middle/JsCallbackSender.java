/*
 * Bridges the older screens' requests to the API server. send() registers the callback under the
 * session id, then picks a case by method name and builds a query URL. A Fetch GET runs on
 * HttpTask's background pool and delivers on the main thread. There a Converter reshapes the
 * parsed JSON tree into a string. respond() or fail() then removes the pending entry and calls the
 * callback once.
 */
package com.zalrotix.seoulbus.middle;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.models.BusArrival;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.request.params.BusLineParam;
import com.zalrotix.seoulbus.models.request.params.BusStopParam;
import com.zalrotix.seoulbus.models.request.params.LocationParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import api.ApiUrls;
import callback.ArrivalCallback;
import util.JsonUtil;
import util.Logger;

/**
 * The middleware of the older screens. Each request names a method and its arguments
 * (MiddleWareArg); the answer is asked from the app's API server (api.ApiUrls) and handed back, on
 * the main thread, as the JSON that models.parser.BusStopParser reads:
 * <ul>
 * <li>getStationRouteItem {bus: BusLineParam, busStop: BusStopParam}: an array of models.BusArrival,
 * one per order of the line at the stop, with the next two buses (the second in the 2-suffixed
 * fields); vehicleState 0 on its way, 1 arriving soon, 2 waiting at the first stop;</li>
 * <li>getBusStopInfo {busStop: BusStopParam}: one models.BusStop;</li>
 * <li>getBusInfo {bus: BusLineParam}: one models.BusLine;</li>
 * <li>getNearbyBusStopForMap {location: LocationParam}: an array of models.BusStop with distance;</li>
 * <li>getRouteMap {bus: BusLineParam}: an array of points {x, y} along the line.</li>
 * </ul>
 * Coordinates of the older screens (models.BusStop, LocationParam, route points) are WCONG: WTM metres
 * times {@link #WCONG_PER_WTM}. A request is kept under its session id until respond or fail ends it.
 */
public final class JsCallbackSender {

    /**
     * The three public fields point to the one instance, so callers may use any of them.
     */
    public static final JsCallbackSender INSTANCE = new JsCallbackSender();
    public static final JsCallbackSender instance = INSTANCE;
    public static final JsCallbackSender sender = INSTANCE;

    /**
     * Example: a WTM point of x 200000 m is sent to these screens as 500000 WCONG, and 500000
     * WCONG becomes 200000.0 WTM on the way to the server.
     */
    public static final double WCONG_PER_WTM = 2.5;

    /**
     * Concurrent map because send() may run on any thread while respond() and fail() run on the
     * main thread. A second request with a session id already pending replaces the earlier
     * callback.
     */
    private final ConcurrentHashMap<String, MiddleWareCallback> pending = new ConcurrentHashMap<>();

    private JsCallbackSender() {
    }

    /** What a server answer becomes for the caller. */
    private interface Converter {
        /**
         * May throw on an unexpected shape; fetch() turns any exception into a "bad response"
         * failure.
         */
        String convert(JsonNode body);
    }

    /**
     * Same as send().
     */
    public void invoke(MiddleWareArg arg, MiddleWareCallback callback) {
        send(arg, callback);
    }

    public void send(MiddleWareArg arg, MiddleWareCallback callback) {
        final String id = arg.getSessId();
        // Registered before the switch, so the default case's fail() finds the entry and removes
        // it.
        pending.put(id, callback);
        Map<String, Object> args = arg.getArgs();
        switch (arg.getMethod()) {
            case "getStationRouteItem": {
                // args must hold a BusLineParam under bus and a BusStopParam under busStop.
                BusLineParam bus = (BusLineParam) args.get("bus");
                BusStopParam stop = (BusStopParam) args.get("busStop");
                // The stop's order goes as a string, because url() takes only strings and drops
                // pairs whose value is null.
                fetch(id, Fetch.query(ApiUrls.ARRIVALS, "busStopId", stop.getId(), "busId", bus.getId(),
                        "order", String.valueOf(stop.getOrder())), new Converter() {
                    @Override
                    public String convert(JsonNode body) {
                        return toArrivals(body);
                    }
                });
                break;
            }
            case "getBusStopInfo": {
                BusStopParam stop = (BusStopParam) args.get("busStop");
                fetch(id, Fetch.query(ApiUrls.BUS_STOP, "busStopId", stop.getId()), new Converter() {
                    @Override
                    public String convert(JsonNode body) {
                        return toBusStop(body).serialize();
                    }
                });
                break;
            }
            case "getBusInfo": {
                BusLineParam bus = (BusLineParam) args.get("bus");
                fetch(id, Fetch.query(ApiUrls.BUS, "busId", bus.getId()), new Converter() {
                    @Override
                    public String convert(JsonNode body) {
                        // path() never returns null; for a missing field asText() gives an empty
                        // string.
                        JsonNode region = body.path("region");
                        return new com.zalrotix.seoulbus.models.BusLine(body.path("id").asText(), region.path("code").asText(),
                                region.path("name2").asText(), body.path("name").asText(), body.path("type").asText()).serialize();
                    }
                });
                break;
            }
            case "getNearbyBusStopForMap": {
                LocationParam location = (LocationParam) args.get("location");
                // The server takes WTM, so the WCONG location is divided by the factor, e.g. x
                // 500000 to 200000.0.
                fetch(id, Fetch.query(ApiUrls.NEARBY_BUS_STOPS, "x", String.valueOf(location.getX() / WCONG_PER_WTM),
                        "y", String.valueOf(location.getY() / WCONG_PER_WTM)), new Converter() {
                    @Override
                    public String convert(JsonNode body) {
                        List<BusStop> stops = new ArrayList<>();
                        // The body is expected to be an array, and each element becomes one stop;
                        // a missing body node iterates as empty.
                        for (JsonNode node : body) {
                            stops.add(toBusStop(node));
                        }
                        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, stops);
                    }
                });
                break;
            }
            case "getRouteMap": {
                BusLineParam bus = (BusLineParam) args.get("bus");
                fetch(id, Fetch.query(ApiUrls.BUS_ROUTE, "busId", bus.getId()), new Converter() {
                    @Override
                    public String convert(JsonNode body) {
                        List<Map<String, Double>> points = new ArrayList<>();
                        // coords holds [x, y] pairs. An absent coords gives an empty list, and a
                        // pair shorter than two makes get() return null, which ends as "bad
                        // response".
                        for (JsonNode xy : body.path("coords")) {
                            Map<String, Double> point = new java.util.LinkedHashMap<>();
                            // Example: [200000, 450000] becomes {x: 500000.0, y: 1125000.0}.
                            point.put("x", xy.get(0).asDouble() * WCONG_PER_WTM);
                            point.put("y", xy.get(1).asDouble() * WCONG_PER_WTM);
                            points.add(point);
                        }
                        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, points);
                    }
                });
                break;
            }
            default:
                // No request is sent; the caller hears a failure at once, on the calling thread.
                fail(id, "unknown method " + arg.getMethod());
                break;
        }
    }

    /** Ends the request kept under callbackId with its answer. */
    public void respond(String callbackId, String payload) {
        // remove() makes each id end once: a later respond or fail for the same id finds nothing
        // and does nothing.
        MiddleWareCallback callback = pending.remove(callbackId);
        if (callback != null) {
            callback.onSuccess(payload);
        }
    }

    /** Ends the request kept under callbackId with a failure. */
    public void fail(String callbackId, String message) {
        MiddleWareCallback callback = pending.remove(callbackId);
        if (callback != null) {
            callback.onFailure(message);
        }
    }

    private void fetch(final String id, String url, final Converter converter) {
        new Fetch(url, new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                String result;
                // Invalid JSON and converter exceptions both become one failure instead of
                // reaching the caller.
                try {
                    result = converter.convert(JsonUtil.mapper.readTree(body));
                } catch (Exception e) {
                    Logger.logException(e);
                    fail(id, "bad response");
                    return;
                }
                // Kept outside the try, so an exception from the caller's callback is not reported
                // as "bad response".
                respond(id, result);
            }

            @Override
            public void onFailure(ApiError error) {
                // Uses the server's message when there is one, else a fixed text.
                fail(id, error != null && error.getMessage() != null ? error.getMessage() : "server request failed");
            }
        }).execute();
    }

    /** [model.domain.BusVehicleArrival] to [models.BusArrival]. */
    static String toArrivals(JsonNode body) {
        List<BusArrival> arrivals = new ArrayList<>();
        // Each top-level item is one line (bus) with its busArrivals, and every entry yields one
        // BusArrival. Two items with 2 and 1 entries give 3 arrivals.
        for (JsonNode item : body) {
            JsonNode bus = item.path("bus");
            for (JsonNode entry : item.path("busArrivals")) {
                BusArrival arrival = new BusArrival();
                arrival.id = entry.path("busId").asText();
                arrival.type = bus.path("type").asText();
                arrival.name = bus.path("name").asText();
                arrival.regionCode = bus.path("region").path("code").asText();
                arrival.busStopId = entry.path("busStopId").asText();
                // asText("") yields "" for a missing or JSON-null field, where plain asText()
                // yields the text null for a JSON null.
                arrival.nextBusStopName = entry.path("nextBusStopName").asText("");
                arrival.direction = entry.path("direction").asText();
                arrival.order = entry.path("order").asInt();
                arrival.expectedFirstTime = bus.path("first").asText("");
                arrival.expectedLastTime = bus.path("last").asText("");
                // realTime is true only for exactly NORMAL; any other state, or none, gives false.
                arrival.realTime = "NORMAL".equals(entry.path("realtimeState").asText());
                JsonNode vehicles = entry.path("vehicleArrivals");
                // At most the first two vehicles are used. With none, the vehicle fields are not
                // set here.
                if (vehicles.size() > 0) {
                    JsonNode v = vehicles.get(0);
                    arrival.vehicleNumber = v.path("vehicleNumber").asText();
                    arrival.arrivalTime = v.path("arrivalTime").asInt();
                    arrival.busStopCount = v.path("busStopCount").asInt();
                    arrival.vehicleState = v.path("vehicleState2").asInt();
                    arrival.vehicleType = v.path("vehicleType").asInt();
                    arrival.lastVehicle = v.path("lastVehicle").asBoolean();
                    arrival.currentBusStopName = v.path("currentBusStopName").asText();
                    // -1 stands for an absent seat count, since a missing node returns the
                    // default.
                    arrival.remainSeat = v.path("remainSeat").asInt(-1);
                }
                if (vehicles.size() > 1) {
                    JsonNode v = vehicles.get(1);
                    arrival.vehicleNumber2 = v.path("vehicleNumber").asText();
                    arrival.arrivalTime2 = v.path("arrivalTime").asInt();
                    arrival.busStopCount2 = v.path("busStopCount").asInt();
                    arrival.vehicleState2 = v.path("vehicleState2").asInt();
                    arrival.vehicleType2 = v.path("vehicleType").asInt();
                    arrival.lastVehicle2 = v.path("lastVehicle").asBoolean();
                    arrival.currentBusStopName2 = v.path("currentBusStopName").asText();
                    arrival.remainSeat2 = v.path("remainSeat").asInt(-1);
                }
                arrivals.add(arrival);
            }
        }
        // No items gives the JSON text of an empty list.
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, arrivals);
    }

    /** model.domain.BusStop to models.BusStop, in WCONG. */
    static BusStop toBusStop(JsonNode node) {
        JsonNode region = node.path("region");
        // The point is scaled into WCONG, and a missing point gives 0.0 for both axes.
        BusStop stop = new BusStop(node.path("id").asText(), region.path("code").asText(), region.path("name2").asText(),
                node.path("name").asText(), node.path("itsId").asText(), node.path("readableItsId").asText(),
                node.path("point").path("x").asDouble() * WCONG_PER_WTM, node.path("point").path("y").asDouble() * WCONG_PER_WTM,
                node.path("turningPoint").asBoolean());
        stop.setIsVirtual(node.path("virtual").asBoolean());
        // 0 when the answer has no distance, as for a single stop lookup.
        stop.setDistanceToCurrentLocation(node.path("distance").asInt());
        return stop;
    }

    /** One GET to the API server (through HttpTask, so arrival answers share RequestCache). */
    private static final class Fetch extends HttpTask {
        private final String url;

        Fetch(String url, ArrivalCallback callback) {
            super(callback);
            this.url = url;
        }

        /**
         * Pairs are name, value; a trailing name without a value is ignored.
         */
        static String query(String base, String... namesAndValues) {
            return HttpTask.url(base, namesAndValues);
        }

        @Override
        protected String buildUrl() {
            return url;
        }
    }
}
