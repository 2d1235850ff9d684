package com.zalrotix.seoulbus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.middle.JsCallbackSender;
import com.zalrotix.seoulbus.middle.MiddleWareArg;
import com.zalrotix.seoulbus.middle.MiddleWareCallback;
import com.zalrotix.seoulbus.models.BusArrival;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.parser.BusStopParser;
import com.zalrotix.seoulbus.models.request.params.BusLineParam;
import com.zalrotix.seoulbus.models.request.params.BusStopParam;
import com.zalrotix.seoulbus.services.BusArriveAlarmService;
import com.zalrotix.seoulbus.services.ServiceBinder;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import stubserver.ApiServer;

/**
 * The older boarding alarm (issue 17): its screen, opened as the older stop screen opened it with the
 * stop, line and bus that the middleware gave, starts BusArriveAlarmService; the service's notice
 * follows the bus on the server's clock, and the last notice opens the screen again.
 */
public class OldArrivalAlarmTest extends AppTest {
    private static final String STOP = "11010004";
    private static final String LINE = "1100001";
    private static final int ORDER = 8;
    private AppHost host;

    @Test
    public void alarmFollowsTheBusUntilItHasPassedAndTheLastNoticeOpensTheScreen() throws Exception {
        clock(10, 0);
        host = AppHost.launch();
        Application app = RuntimeEnvironment.getApplication();

        // What the older stop screen held: the stop and the line's next bus, from the middleware.
        BusStop stop = new BusStop(middleware("getBusStopInfo", "busStop", new BusStopParam(STOP)));
        Map<String, Object> args = new HashMap<>();
        args.put("bus", new BusLineParam(LINE));
        args.put("busStop", new BusStopParam(STOP, ORDER));
        BusArrival next = BusStopParser.parseArrivals("getStationRouteItem", middleware("getStationRouteItem", args), ORDER)
                .get(0).splitIntoTwoSeparateArrivals().get(0);
        BusLine line = new BusLine(next.id, next.regionCode, "", next.name, next.type);
        String plate = next.vehicleNumber;

        bindToTheRunningService();
        host.start(new Intent(app, BusArriveAlarmActivity.class).putExtra("station", stop.serialize())
                .putExtra("route", line.serialize()).putExtra("bus", next.serialize()));
        run(3);
        assertNotNull(host.service(BusArriveAlarmService.class));
        assertEquals("종각", text(R.id.busarrivealarm_stationname));
        assertEquals("472 (" + plate + ")", text(R.id.busarrivealarm_busnumber));
        assertEquals("4분 뒤 도착 (" + stopsLeft(plate) + "정류장 전)", notificationText(7171));
        assertEquals("4분 뒤 도착", text(R.id.busarrivealarm_arrive_time));

        host.tap(R.id.busarrivealarm_set_alram);
        clock(10, 2);
        run(61);
        assertEquals("2분 뒤 도착 (" + stopsLeft(plate) + "정류장 전)", notificationText(7171));

        clock(10, 8);
        run(61);
        assertNull(host.service(BusArriveAlarmService.class));
        assertNull(notification(7171));
        assertEquals("버스가 도착했거나 지나갔습니다", notificationText(7172));

        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BusArriveAlarmService.class));
        notification(7172).contentIntent.send();
        run(2);
        assertEquals(BusArriveAlarmActivity.class, host.front().getClass());
        assertEquals("472 (" + plate + ")", text(R.id.busarrivealarm_busnumber));
        assertEquals(View.VISIBLE, host.front().findViewById(R.id.busarrivealarm_no_bus).getVisibility());
        assertEquals("닫기", text(R.id.busarrivealarm_set_alram));
    }

    /** The server's clock at that time of a Wednesday in Seoul. */
    private static void clock(int hour, int minute) {
        ApiServer.setClock(Clock.fixed(ZonedDateTime.of(2025, 3, 12, hour, minute, 0, 0, ZoneId.of("Asia/Seoul")).toInstant(), ZoneId.of("UTC")));
    }

    private String middleware(String method, String key, Object arg) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put(key, arg);
        return middleware(method, args);
    }

    /** One answer of the middleware, as the older screens asked for it. */
    private String middleware(String method, Map<String, Object> args) throws Exception {
        final String[] answer = new String[1];
        JsCallbackSender.sender.send(new MiddleWareArg(method, args), new MiddleWareCallback() {
            @Override
            public void onSuccess(String result) {
                answer[0] = result;
            }

            @Override
            public void onFailure(String errorMessage) {
                answer[0] = "failed: " + errorMessage;
            }
        });
        for (int i = 0; i < 10 && answer[0] == null; i++) {
            run(1);
        }
        return answer[0];
    }

    /**
     * The system's part of a bind: the screen's connection reaches the service that it has started,
     * once the host runs that service.
     */
    private void bindToTheRunningService() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BusArriveAlarmService.class),
                new ServiceBinder(null) {
                    @Override
                    public BusArriveAlarmService getService() {
                        try {
                            Method runServices = AppHost.class.getDeclaredMethod("runServices");
                            runServices.setAccessible(true);
                            runServices.invoke(host);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                        return host.service(BusArriveAlarmService.class);
                    }
                });
    }

    /** Stops between the bus and the alarm stop, as the server computes them now. */
    private static int stopsLeft(String plate) throws Exception {
        JsonNode list = new ObjectMapper().readTree(new URL(server.baseUrl() + "api/arrivals?busStopId=" + STOP + "&busId=" + LINE + "&order=" + ORDER));
        for (JsonNode v : list.get(0).get("busArrivals").get(0).get("vehicleArrivals")) {
            if (v.get("vehicleNumber").asText().equals(plate)) return v.get("busStopCount").asInt();
        }
        throw new AssertionError("no arrival of " + plate);
    }

    /** Lets the app run; each second starts when the server has answered the requests sent before. */
    private void run(int seconds) throws Exception {
        Field f = HttpTask.class.getDeclaredField("EXECUTOR");
        f.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) f.get(null);
        for (int i = 0; i < seconds; i++) {
            for (int w = 0; w < 1000 && (requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()); w++) {
                Thread.sleep(10);
            }
            host.run(1);
        }
    }

    private String text(int id) {
        return host.front().<TextView>findViewById(id).getText().toString();
    }

    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private static String notificationText(int id) {
        Notification n = notification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
