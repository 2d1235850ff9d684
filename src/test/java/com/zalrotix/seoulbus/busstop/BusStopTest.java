package com.zalrotix.seoulbus.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import api.ApiUrls;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.setting.BusStopArrivalSortingRuleSettingActivity;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import repository.AppWidgetConfigRepository;
import stubserver.ApiServer;

/** A stop from its links: the server's arrivals at Monday 08:00, the sort rule, the link's parts, the subway times. */
public class BusStopTest extends AppTest {
    private AppHost host;

    /** The server's clock at that minute past 08:00 of a Monday. */
    private static void at(int minute) {
        ApiServer.setClock(Clock.fixed(ZonedDateTime.of(2025, 6, 2, 8, minute, 0, 0, ZoneId.of("Asia/Seoul")).toInstant(), ZoneOffset.UTC));
    }

    @Before
    public void at8() throws Exception {
        at(0);
        // ApiUrls reads the server's address once per class loader, which the test classes share.
        ApiUrls.init();
        host = new AppHost();
    }

    /** The stop screen that the link opens, once the server's arrivals are in. */
    private Activity open(String uri) throws Exception {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        host.await(() -> rows(host.front()).size() >= 3);
        return host.front();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Each arrival row as "line | first | second". */
    private static List<String> rows(Activity stop) {
        ViewGroup list = stop.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.bus_name) != null) {
                rows.add(text(row, R.id.bus_name) + " | " + text(row, R.id.first_arrival) + " | " + text(row, R.id.second_arrival));
            }
        }
        return rows;
    }

    @Test
    public void deepLinkShowsTheStopsArrivalsAndItsSubwayTimes() throws Exception {
        Activity stop = open("seoulbus://busstop?stopid=11010005");
        assertEquals(BusStopDetailActivity.class, stop.getClass());
        assertEquals("시청앞", text(stop, R.id.large_busstop_name));
        assertEquals("(숭례문 방면)", text(stop, R.id.direction));
        // Rule 1 (the default): by type, trunk 0101 before branch 0102 before night 0106; 7016 passes twice (orders 3 and 11).
        assertEquals(List.of("472 | 4분 3정류장 전 | 10분 4정류장 전", "7016 | 곧 도착 1정류장 전 | 출발 대기 2정류장 전",
                "7016 | 6분 2정류장 전 | 14분 5정류장 전", "N26 | 운행 종료 | "), rows(stop));
        // The list refreshes itself every 15 s: a minute later the buses are a minute nearer.
        at(1);
        host.await(() -> rows(stop).get(0).startsWith("472 | 3분"));
        assertEquals("472 | 3분 2정류장 전 | 9분 4정류장 전", rows(stop).get(0));

        assertTrue(host.tap(R.id.expanded_subway_button_wrap));
        host.await(() -> ((ViewGroup) host.front().findViewById(R.id.timetable)).getChildCount() > 0);
        Activity subway = host.front();
        assertEquals("1호선 시청", text(subway, R.id.subway_name));
        // Trains leave the line's ends from 05:30 every 7 minutes and reach 시청 2 minutes later.
        View firstHour = ((ViewGroup) subway.findViewById(R.id.timetable)).getChildAt(0);
        assertEquals("5", text(firstHour, R.id.hour));
        assertEquals("32 39 46 53", text(firstHour, R.id.up_times));
    }

    @Test
    public void theStoredSortRuleOrdersByArrivalThenType() throws Exception {
        host.start(new Intent(RuntimeEnvironment.getApplication(), BusStopArrivalSortingRuleSettingActivity.class));
        assertTrue(host.tap(R.id.byArrivalAndTypeAndName));
        // 7016 comes in 2 minutes, 472 in 4, 7016 on its second visit in 6; N26 has no bus and goes last.
        List<String> rows = rows(open("seoulbus://busstop?stopid=11010005"));
        assertTrue(rows.get(0).startsWith("7016 ") && rows.get(1).startsWith("472 ") && rows.get(2).startsWith("7016 ") && rows.get(3).startsWith("N26 "));
    }

    @Test
    public void linksResolveTheLineTheWidgetAndAnUnknownStop() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_widget_config", Context.MODE_PRIVATE).edit()
                .putString("7", "{\"appWidgetId\":7,\"item\":{}}").commit();
        BusStopDetailActivity stop = (BusStopDetailActivity) open(
                "seoulbus://busstop?stopid=11010005&lineid=1100003&order=3&app_widget_id=7&update_type=busstop");
        // 7016 stops here as its 3rd stop: its row (2 of 4) is the chosen one.
        assertEquals(2, stop.getSelectedOrder());
        host.await(() -> AppWidgetConfigRepository.get(7).getItem().getBusStop() != null);
        assertEquals("시청앞", AppWidgetConfigRepository.get(7).getItem().getBusStop().getName());

        assertEquals("광화문", text(open("seoulbuslink://open?stopid=11010001"), R.id.large_busstop_name));

        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("seoulbus://busstop?stopid=99999999")));
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.favorite_no_bus_at_stop), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, host.front().getClass());
    }
}
