package com.zalrotix.seoulbus.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.fasterxml.jackson.databind.JsonNode;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.AlarmActivity;
import com.zalrotix.seoulbus.alarm.geton.GetOnAlarmService;
import com.zalrotix.seoulbus.appwidget.alarm_popup.GetOnAlarmSettingPopupActivity;
import com.zalrotix.seoulbus.appwidget.configuration.StationAppWidgetConfigActivity;
import com.zalrotix.seoulbus.appwidget.providers.ArriveMediumAppWidgetProvider;
import com.zalrotix.seoulbus.appwidget.providers.ArriveSmallAppWidgetProvider;
import com.zalrotix.seoulbus.appwidget.providers.StationAppWidgetProvider;
import com.zalrotix.seoulbus.bus.BusDetailActivity;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigData;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import repository.AppWidgetConfigRepository;
import stubserver.ApiServer;
import util.JsonUtil;
import x0.FavoriteRepository;

/** Each widget added, configured on a favourite, refreshed and used as on a home screen. */
@Config(shadows = WidgetHost.class)
public class WidgetJobsTest extends AppTest {
    private AppHost host;
    private WidgetHost widgets;

    private static String get(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A weekday morning, and the favourite stop 광화문 with bus 7016 (its 4th stop). */
    @Before
    public void favourite() throws Exception {
        // Fixed at a Wednesday 10:00 in Seoul; giving the clock the UTC zone leaves the instant
        // unchanged.
        ApiServer.setClock(Clock.fixed(ZonedDateTime.of(2025, 3, 12, 10, 0, 0, 0, ZoneId.of("Asia/Seoul")).toInstant(), ZoneId.of("UTC")));
        host = new AppHost();
        widgets = WidgetHost.start(host);
        BusStop stop = JsonUtil.fromJson(get("api/stop?busStopId=11010001"), BusStop.class);
        // The stop order 4 and the stop's own name identify the favourite row the configuration
        // screens list first.
        FavoriteRepository.add(stop, JsonUtil.fromJson(get("api/bus?busId=1100003"), Bus.class), 4, stop.getName());
    }

    /** The favourites live in a database that the next test's app would otherwise find. */
    @After
    public void dropFavourites() {
        FavoriteRepository.clear();
    }

    /** The server's next bus 7016 at the stop: [time as shown, stops away as shown]. */
    private static String[] serverNextBus() throws Exception {
        // get() returns null for a missing field, so an empty arrival answer ends in a
        // NullPointerException.
        JsonNode bus = JsonUtil.mapper.readTree(get("api/arrivals?busStopId=11010001&busId=1100003&order=4"))
                .get(0).get("busArrivals").get(0).get("vehicleArrivals").get(0);
        int seconds = bus.get("arrivalTime").asInt();
        // Unlike the alarm popup, this keeps the minutes even when there are none, e.g. "0분 45초".
        return new String[]{seconds / 60 + "분 " + seconds % 60 + "초", bus.get("busStopCount").asInt() + "정류장 전"};
    }

    /** Adds a widget and configures it: the favourite's row, the bus picker's confirm, Done. */
    private int addOnFavourite(Class<? extends AppWidgetProvider> provider) throws Exception {
        int id = widgets.add(provider);
        RecyclerView favourites = host.front().findViewById(R.id.recycler_view);
        widgets.click(favourites.getChildAt(0));
        // The bus picker loads from the server; confirm is tapped only once its progress view
        // hides, or after 30 rounds.
        widgets.runUntil(() -> !host.front().findViewById(R.id.progress_wrap).isShown());
        widgets.tap(R.id.confirm);
        widgets.tap(R.id.done);
        // The arrival widgets show arrival_info_wrap and the station widget shows arriveinfo_wrap,
        // so either means the first load is done.
        widgets.runUntil(() -> shown(id, R.id.arrival_info_wrap) || shown(id, R.id.arriveinfo_wrap));
        return id;
    }

    /** "6분 57초..." in seconds. */
    private static int seconds(String shown) {
        String[] parts = shown.split(" ");
        // Only the first two tokens count: "6분 57초 3정류장 전" gives 6 * 60 + 57 = 417.
        return Integer.parseInt(parts[0].replace("분", "")) * 60 + Integer.parseInt(parts[1].replace("초", ""));
    }

    /** The server's next bus, or its answer from a few seconds ago less its age (the request cache). */
    private static void assertNextBus(String shown) throws Exception {
        // Server 417 and shown 410 give 7 and pass; a shown 420 gives -3 and fails. The second
        // server call only builds the failure message.
        int aged = seconds(serverNextBus()[0]) - seconds(shown);
        assertTrue(shown + " / " + serverNextBus()[0], aged >= 0 && aged <= 20);
    }

    private boolean shown(int appWidgetId, int viewId) {
        // Null-safe while the widget has no view yet, which runUntil needs while polling.
        View view = widgets.getViewFor(appWidgetId) == null ? null : widgets.getViewFor(appWidgetId).findViewById(viewId);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private String text(int appWidgetId, int viewId) {
        return ((TextView) widgets.getViewFor(appWidgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void smallWidgetShowsNextBusesAndOpensTheAlarm() throws Exception {
        int id = addOnFavourite(ArriveSmallAppWidgetProvider.class);
        assertEquals("7016", text(id, R.id.bus_name));
        assertEquals("광화문", text(id, R.id.busstop_name));
        // A tap on the arrival area refreshes it; the wait is for its view to show again.
        widgets.tap(id, R.id.arrival_info_wrap);
        widgets.runUntil(() -> shown(id, R.id.arrival_info_wrap));
        assertNextBus(text(id, R.id.first));
        widgets.tap(id, R.id.title_wrap);
        // The title area opens the alarm screen.
        assertTrue(host.front() instanceof AlarmActivity);
    }

    @Test
    public void mediumWidgetShowsNextBusesWithStops() throws Exception {
        int id = addOnFavourite(ArriveMediumAppWidgetProvider.class);
        widgets.tap(id, R.id.arrival_info_wrap);
        widgets.runUntil(() -> shown(id, R.id.arrival_info_wrap));
        assertNextBus(text(id, R.id.first_arrival_time));
        assertEquals(serverNextBus()[1], text(id, R.id.first_stops_count));
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.second_arrival_wrap).getVisibility());
    }

    @Test
    public void stationWidgetListsBusesStartsAndStopsGetOnAlarmAndOpensBus() throws Exception {
        int id = addOnFavourite(StationAppWidgetProvider.class);
        assertEquals("광화문", text(id, R.id.title));
        ListView rows = widgets.list(id, R.id.arrival_list);
        // The favourite's stop lists exactly one row here.
        assertEquals(1, rows.getChildCount());
        String row = ((TextView) rows.getChildAt(0).findViewById(R.id.first_arrival_time)).getText().toString();
        assertNextBus(row);
        // The row's arrival text ends with the stops-away part after a space.
        assertTrue(row, row.endsWith(" " + serverNextBus()[1]));

        widgets.click(rows.getChildAt(0).findViewById(R.id.alarm_button));
        assertTrue(host.front() instanceof GetOnAlarmSettingPopupActivity);
        widgets.runUntil(() -> !host.front().findViewById(R.id.progress_wrap).isShown());
        widgets.tap(R.id.first_alarm_button);
        // Choosing the first alarm starts the get-on alarm service.
        assertNotNull(host.service(GetOnAlarmService.class));

        widgets.tap(id, R.id.refresh_btn);
        widgets.runUntil(() -> shown(id, R.id.arriveinfo_wrap));
        // The refresh loads a new adapter, so the rows are laid out again before the second tap.
        rows = widgets.list(id, R.id.arrival_list);
        widgets.click(rows.getChildAt(0).findViewById(R.id.alarm_button));
        // A second tap on the alarm button while the service runs stops it and shows the unset
        // toast.
        assertNull(host.service(GetOnAlarmService.class));
        assertEquals(WidgetHost.app().getString(R.string.get_on_alarm_unset_message), ShadowToast.getTextOfLatestToast());

        rows = widgets.list(id, R.id.arrival_list);
        // A click on the row itself opens the bus's detail screen.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        widgets.run(4);
        assertTrue(host.front() instanceof BusDetailActivity);
    }

    @Test
    public void configurationWithoutStopAsksForFavourite() throws Exception {
        // Both configuration screens need a favourite chosen before Done.
        for (Class<? extends AppWidgetProvider> provider : new Class[]{ArriveSmallAppWidgetProvider.class, StationAppWidgetProvider.class}) {
            int id = widgets.add(provider);
            widgets.tap(R.id.done);
            assertEquals(host.front().getString(R.string.widget_please_select_favorite), ShadowToast.getTextOfLatestToast());
            // Nothing is saved for the widget when no favourite was chosen.
            assertNull(AppWidgetConfigRepository.get(id));
            host.front().finish();
            // The screen is closed and allowed to finish before the next provider is added.
            widgets.run(1);
        }
    }

    /** The bus-stop widget's settings on a stop that no bus serves (제주시청): the bus list stops loading. */
    @Test
    public void reconfiguringStopWithoutBusesStopsLoading() throws Exception {
        AppWidgetConfigHolder holder = new AppWidgetConfigHolder();
        // The configuration is saved directly under widget id 900, without adding a widget through
        // the host.
        holder.setAppWidgetId(900);
        holder.setType(AppWidgetConfigHolder.WidgetType.BUS_STOP);
        holder.setData(new AppWidgetConfigData(JsonUtil.fromJson(get("api/stop?busStopId=40010001"), BusStop.class).toFavoriteBusStopItem(),
                JsonUtil.fromJson("{\"id\":\"1100003\",\"name\":\"7016\",\"typeid\":\"0102\",\"order\":4}", FavoriteBusItem.class)));
        AppWidgetConfigRepository.save(holder);
        host.start(new Intent(WidgetHost.app(), StationAppWidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 900).putExtra("EWEM", true));
        // Waits up to 30 rounds for the bus list's progress view to hide; the assertions then
        // check that it did and that the screen is still open.
        widgets.runUntil(() -> !host.front().findViewById(R.id.progress_layout).isShown());
        assertTrue(host.front() instanceof StationAppWidgetConfigActivity);
        assertFalse(host.front().findViewById(R.id.progress_layout).isShown());
    }
}
