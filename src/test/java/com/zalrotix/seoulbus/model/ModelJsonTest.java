/*
 * Checks the domain and API models against live answers from the stub server, which runs once for
 * the class on a free port with its clock set to AppTest.DAYTIME. Bus and BusStop are parsed,
 * turned back into JSON with serialize and parsed again, and chosen fields are compared. Arrivals,
 * the app check and a Sche built from a literal are each checked for a few fields.
 */
package com.zalrotix.seoulbus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.model.api.BottomBanner;
import com.zalrotix.seoulbus.model.api.Check;
import com.zalrotix.seoulbus.model.api.Sche;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubserver.ApiServer;
import util.JsonUtil;

/** The models against the server's JSON, and the JSON extras that screens hand on. */
public class ModelJsonTest {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take a free port; baseUrl then carries the real one.
        server = ApiServer.start(0);
        ApiServer.setClock(AppTest.DAYTIME);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Reads the whole body as UTF-8; the stream is closed even when reading fails.
     */
    private static String get(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void busAndStopSurviveTheirExtras() throws Exception {
        Bus bus = JsonUtil.fromJson(get("api/bus?busId=1100001"), Bus.class);
        // The second parse works on the model's own serialize output, the form in which screens
        // pass it on as an extra.
        Bus handedOn = JsonUtil.fromJson(bus.serialize(), Bus.class);
        assertEquals("472", handedOn.getName());
        assertEquals("0101", handedOn.getType());
        assertEquals("I", handedOn.getRegion().getCode());
        // Intervals are compared by count only, and first-last times only by the first entry's day
        // type.
        assertEquals(bus.getIntervals().size(), handedOn.getIntervals().size());
        assertEquals(bus.getFirstLastTimes().get(0).getDayType(), handedOn.getFirstLastTimes().get(0).getDayType());

        BusStop stop = JsonUtil.fromJson(get("api/stop?busStopId=11010001"), BusStop.class);
        BusStop stopHandedOn = JsonUtil.fromJson(stop.serialize(), BusStop.class);
        assertEquals("11010001", stopHandedOn.getId());
        assertEquals(stop.getName(), stopHandedOn.getName());
        assertEquals(stop.getPoint().getX(), stopHandedOn.getPoint().getX(), 0.001);
        assertEquals(stop.getDirection(), stopHandedOn.getDirection());
    }

    @Test
    public void arrivalsFillTheArrivalModels() throws Exception {
        // The TypeReference keeps the list's element type, which a plain Class cannot carry
        // through erasure.
        List<BusVehicleArrival> arrivals = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON,
                get("api/arrivals?busStopId=11010001"), new TypeReference<List<BusVehicleArrival>>() {});
        assertFalse(arrivals.isEmpty());
        BusVehicleArrival first = arrivals.get(0);
        assertNotNull(first.getBus().getId());
        BusArrival arrival = first.getBusArrivals().get(0);
        assertEquals("11010001", arrival.getBusStopId());
        VehicleArrival vehicle = arrival.getVehicleArrivals().get(0);
        // Only the first line's first vehicle is checked.
        assertTrue(vehicle.getArrivalTime() > 0);
        assertTrue(vehicle.getBusStopCount() > 0);
    }

    @Test
    public void appCheckFillsItsTypedBanners() throws Exception {
        Check check = JsonUtil.fromJson(get("api/check"), Check.class);
        assertNotNull(check.getAppInfo().getApp().getVersion());
        assertTrue(check.getServiceVersionInfo().getServerVersion() > 0);
        // Banners are read polymorphically: at least one must come out as the BottomBanner
        // subtype.
        assertTrue(check.getHelp().getActiveBanners().stream().anyMatch(b -> b instanceof BottomBanner));
    }

    @Test
    public void scheKeepsTheApiKeys() {
        // The literal uses the API's own keys, such as _id and line_id.
        Sche sche = new Sche("{\"_id\":\"s1\",\"line_id\":\"1100001\",\"stop_id\":\"11010001\","
                + "\"order\":3,\"weekday\":31,\"time\":830,\"enabled\":true}");
        String json = sche.serialize();
        // serialize must keep those keys unrenamed, and parsing its output again must give the
        // same order.
        assertTrue(json.contains("\"_id\":\"s1\""));
        assertTrue(json.contains("\"weekday\":31"));
        assertEquals(Integer.valueOf(3), new Sche(json).getOrder());
    }
}
