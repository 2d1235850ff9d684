/*
 * Tests the older boarding alarm screen and BusArriveAlarmService. openAlarmScreen asks the
 * middleware through JsCallbackSender for the stop and for the line's arrivals there, keeps the
 * first bus, hooks the screen's bind to the service the host runs and starts
 * BusArriveAlarmActivity with stop, line and bus serialized. The tests then move the server clock
 * and check notice 7171, its end notice 7172 and the screen reopened from it, and that cancelling
 * while a refresh is out ends the alarm without a notice.
 */
package com.zalrotix.seoulbus.alarm;

import static com.zalrotix.seoulbus.alarm.Alarms.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.middle.JsCallbackSender;
import com.zalrotix.seoulbus.middle.MiddleWareArg;
import com.zalrotix.seoulbus.middle.MiddleWareCallback;
import com.zalrotix.seoulbus.models.BusArrival;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.parser.BusStopParser;
import com.zalrotix.seoulbus.models.request.params.BusLineParam;
import com.zalrotix.seoulbus.models.request.params.BusStopParam;
import com.zalrotix.seoulbus.activities.BusArriveAlarmActivity;
import com.zalrotix.seoulbus.services.BusArriveAlarmService;
import com.zalrotix.seoulbus.services.ServiceBinder;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The older boarding alarm: its screen, opened as the older stop screen opened it with the
 * stop, line and bus that the middleware gave, starts BusArriveAlarmService; the service's notice
 * follows the bus on the server's clock, and the last notice opens the screen again.
 */
public class OldArrivalAlarmTest extends AppTest {
    private static final String STOP = "11010004";
    private static final String LINE = "1100001";
    private static final int ORDER = 8;

    @After
    public void endAlarm() throws Exception {
        killProcess();
    }

    @Test
    public void alarmFollowsTheBusUntilItHasPassedAndTheLastNoticeOpensTheScreen() throws Exception {
        // The plate comes from the same arrival handed to the screen, so the screen's labels and
        // notice are checked against it.
        String plate = openAlarmScreen().vehicleNumber;
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(host.service(BusArriveAlarmService.class));
        assertEquals("종각", text(R.id.busarrivealarm_stationname));
        assertEquals("472 (" + plate + ")", text(R.id.busarrivealarm_busnumber));
        assertEquals("4분 뒤 도착 (" + serverStopsLeft(server, plate) + "정류장 전)", notificationText(7171));
        assertEquals("4분 뒤 도착", text(R.id.busarrivealarm_arrive_time));

        // After the set button, moving the clock to 10:02 and running a minute turns the 4-minute
        // notice into 2 minutes.
        host.tap(R.id.busarrivealarm_set_alram);
        clock(10, 2);
        run(61);
        assertEquals("2분 뒤 도착 (" + serverStopsLeft(server, plate) + "정류장 전)", notificationText(7171));

        // By 10:08 the bus that was 4 minutes off at 10:00 is gone: the service stops and 7171 is
        // replaced by 7172.
        clock(10, 8);
        run(61);
        assertNull(host.service(BusArriveAlarmService.class));
        assertNull(notification(7171));
        assertEquals("버스가 도착했거나 지나갔습니다", notificationText(7172));

        // Makes the bind from the reopened screen fail; the screen then shows the no-bus view and
        // its set button reads 닫기.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BusArriveAlarmService.class));
        notification(7172).contentIntent.send();
        run(2);
        assertEquals(BusArriveAlarmActivity.class, host.front().getClass());
        assertEquals("472 (" + plate + ")", text(R.id.busarrivealarm_busnumber));
        assertEquals(View.VISIBLE, host.front().findViewById(R.id.busarrivealarm_no_bus).getVisibility());
        assertEquals("닫기", text(R.id.busarrivealarm_set_alram));
    }

    @Test
    public void cancellingWhileARefreshIsUnderwayEndsTheAlarmQuietly() throws Exception {
        openAlarmScreen();
        // Cancel is tapped before the refresh's answer has come back.
        host.front().findViewById(R.id.busarrivealarm_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.front().findViewById(R.id.busarrivealarm_cancel_alram).performClick();
        // runServices lets the host act on the cancel; run(3) then lets the refresh's answer come
        // back, after which neither the service nor 7171 is back.
        host.runServices();
        run(3);
        assertNull(host.service(BusArriveAlarmService.class));
        assertNull(notification(7171));
    }

    /**
     * Opens the alarm screen at 10:00 with what the older stop screen held: the stop and the line's next bus, from
     * the middleware. Returns that bus.
     */
    private BusArrival openAlarmScreen() throws Exception {
        // The clock is set before launch so the middleware answers with the arrivals at 10:00.
        clock(10, 0);
        host = AppHost.launch();
        // The stop is built from the middleware's getBusStopInfo answer for STOP.
        BusStop stop = new BusStop(middleware("getBusStopInfo", "busStop", new BusStopParam(STOP)));
        Map<String, Object> args = new HashMap<>();
        args.put("bus", new BusLineParam(LINE));
        args.put("busStop", new BusStopParam(STOP, ORDER));
        // Arrivals are parsed for stop order 8; the first entry is split into two arrivals and the
        // first of them is kept.
        BusArrival next = BusStopParser.parseArrivals("getStationRouteItem", middleware("getStationRouteItem", args), ORDER)
                .get(0).splitIntoTwoSeparateArrivals().get(0);
        // The line is rebuilt from the arrival's id, region code, name and type, with an empty
        // third field.
        BusLine line = new BusLine(next.id, next.regionCode, "", next.name, next.type);

        // The bind hook is set before the screen starts so the bind the screen makes reaches the
        // host's service.
        bindToTheRunningService();
        host.start(new Intent(RuntimeEnvironment.getApplication(), BusArriveAlarmActivity.class)
                .putExtra("station", stop.serialize()).putExtra("route", line.serialize()).putExtra("bus", next.serialize()));
        run(3);
        return next;
    }

    /**
     * Wraps a single argument under its key and sends it as the argument map.
     */
    private String middleware(String method, String key, Object arg) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put(key, arg);
        return middleware(method, args);
    }

    /** One answer of the middleware, as the older screens asked for it. */
    private String middleware(String method, Map<String, Object> args) throws Exception {
        // A one-element array lets the anonymous callback hand back its answer; a failure comes
        // back as text starting with "failed: ".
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
        // Up to ten one-second runs wait for the callback; if none comes, null is returned.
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
        // getService first runs the host's pending services, so the service the screen started
        // exists before it is handed over; it is null once the service has stopped.
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BusArriveAlarmService.class),
                new ServiceBinder(null) {
                    @Override
                    public BusArriveAlarmService getService() {
                        try {
                            host.runServices();
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        return host.service(BusArriveAlarmService.class);
                    }
                });
    }
}
