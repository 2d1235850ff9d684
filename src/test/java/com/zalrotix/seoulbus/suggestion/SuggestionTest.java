/*
 * Exercises the suggestion screens opened from home cards against the test server. The server
 * clock is set by at, and device location is fed by locate through Robolectric's LocationManager
 * shadow. Setup grants fine location, enables GPS, records the location terms as agreed and adds a
 * favourite stop before launch. tapRow finds a row by its exact text anywhere in the window,
 * scrolling the list until it appears, while rows and state read back what the screen shows.
 * resultGoesTo edits AppHost's private callers map so a settings screen's result reaches the
 * screen under test.
 */
package com.zalrotix.seoulbus.suggestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.home_editor.suggestion_editor.SuggestionCardSettingActivity;
import com.zalrotix.seoulbus.model.domain.BusStop;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import prefs.Preferences;
import stubserver.ApiServer;
import util.JsonUtil;
import x0.FavoriteRepository;

/**
 * The suggestion screens from their home cards, at a location near the server's stops (광화문) and one far from all
 * of them, on a weekday morning unless a test says otherwise.
 */
public class SuggestionTest extends AppTest {
    /**
     * Longitude then latitude, the order locate reads them: two points near the server's stops and
     * one far from all of them.
     */
    private static final double[] GWANGHWAMUN = {126.9769, 37.5715}, CITY_HALL = {126.9778, 37.5658}, FAR = {129.07, 35.17};
    private AppHost host;

    @Before
    public void home() throws Exception {
        // The clock is set before launch; tests that need another hour call at again.
        at(8, 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Preferences.setLocationTermAgreed(true);
        // favourite fetches the stop from the server, so it must run after the server is up and
        // before launch for home to be built with it.
        favourite("11010001");
        host = AppHost.launch();
        host.tap(R.id.start_button);
    }

    private static void at(int hour, int minute) {
        // The hour and minute are taken as Seoul local time, then pinned as an instant on a UTC
        // clock.
        ApiServer.setClock(Clock.fixed(ZonedDateTime.of(2025, 6, 2, hour, minute, 0, 0, ZoneId.of("Asia/Seoul")).toInstant(), ZoneOffset.UTC));
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device's next location fix, then the screen's answer. */
    private void locate(double[] lonLat) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lonLat[0]);
        l.setLatitude(lonLat[1]);
        l.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(l);
        host.settle();
    }

    private static View find(View v, String text) {
        // contentEquals compares the whole text, so a view matches only on the exact string, and
        // the first match in depth-first order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A tap on the row showing that text, scrolling the screen's list to it. */
    private void tapRow(String text) throws Exception {
        RecyclerView list = host.front().findViewById(R.id.recycler_view);
        View v = find(host.front().getWindow().getDecorView(), text);
        // While the text is not in the window, the list is scrolled one adapter position at a time
        // and searched again after each step.
        for (int i = 0; v == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            host.run(1);
            v = find(host.front().getWindow().getDecorView(), text);
        }
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        host.run(1);
    }

    /** The texts of the screen's list rows, one string per row. */
    private String rows() {
        RecyclerView list = host.front().findViewById(R.id.recycler_view);
        StringBuilder sb = new StringBuilder();
        // Each row ends with a newline and each text with a space. So "\nN26 ... 49m \n" means a
        // first row with no shown text, then one N26 row.
        for (int i = 0; i < list.getChildCount(); i++) sb.append(texts(list.getChildAt(i), new StringBuilder())).append('\n');
        return sb.toString();
    }

    private static StringBuilder texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append(' ');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        return sb;
    }

    private String state() {
        TextView msg = host.front().findViewById(R.id.state_msg);
        // A hidden message reads as "", which is how the tests assert that no state message is
        // shown.
        return msg.isShown() ? msg.getText().toString() : "";
    }

    private void favourite(String stopId) throws Exception {
        String body = new String(new URL(server.baseUrl() + "api/stop?busStopId=" + stopId).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The server's stop JSON is parsed into a BusStop and added to favourites, with the second
        // argument passed as null.
        FavoriteRepository.add(JsonUtil.fromJson(body, BusStop.class), null);
    }

    /** AppHost hands a result to the first activity it finds; the screen in front started the one for result. */
    private void resultGoesTo(Activity caller) throws Exception {
        Field f = AppHost.class.getDeclaredField("callers");
        f.setAccessible(true);
        // Every pending entry's first slot is overwritten with caller, so whichever entry AppHost
        // picks first delivers the result to caller.
        for (Object v : ((Map<?, ?>) f.get(host)).values()) ((Object[]) v)[0] = caller;
    }

    @Test
    public void nearbyStopsListWhatTheServerFindsWithTheirStateMessages() throws Exception {
        tapRow("주변 정류장");
        locate(GWANGHWAMUN);
        // Rows give stop name, number and direction, then distance. At 광화문 the stop on this side
        // is 0m away, the one across 49m, and 종로1가 follows.
        assertTrue(rows(), rows().startsWith("\n광화문 01-001 | 종로1가 방면 0m \n광화문 01-002 | 서대문 방면 49m \n종로1가"));
        assertEquals("", state());
        tapRow("종로1가");
        assertEquals(BusStopDetailActivity.class, host.front().getClass());

        host.front().onBackPressed();
        host.run(1);
        // After a tap on fab_background, the next fix decides what the screen shows.
        host.front().findViewById(R.id.fab_background).performClick();
        locate(FAR);
        assertEquals("주변에 정류장이 없습니다.", state());

        // With GPS turned off, the same refresh ends in the location-service message without any
        // fix being fed.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.front().findViewById(R.id.fab_background).performClick();
        host.settle();
        assertEquals("위치 서비스를 켜 주세요.", state());
    }

    @Test
    public void nightBusesNearbyAndFar() throws Exception {
        tapRow("주변 심야버스");
        locate(GWANGHWAMUN);
        // At 광화문 exactly one night-bus row shows: N26 at the stop 49m away.
        assertEquals("\nN26 광화문 서대문역 방면 49m \n", rows());
        host.front().findViewById(R.id.fab_background).performClick();
        locate(FAR);
        assertEquals("주변에 심야버스가 없습니다.", state());
    }

    @Test
    public void goHomeReadsTheHomeStopChosenInItsSetting() throws Exception {
        favourite("11010006");
        favourite("11010001");
        tapRow("집으로 한 번에");
        locate(GWANGHWAMUN);
        // Favourites alone choose no home stop, so the screen reports that no bus goes home
        // directly until one is picked in its setting.
        assertEquals("집까지 한 번에 가는 버스가 없습니다.", state());

        Activity goHome = host.front();
        assertTrue(host.tap(R.id.setting_button));
        // This is called once the setting screen is in front, so its pick comes back to goHome.
        resultGoesTo(goHome);
        tapRow("서울역버스환승센터");
        host.front().onBackPressed();
        host.run(1);
        locate(GWANGHWAMUN);
        // Each row holds its lines, the boarding stop and direction, walking minutes and the
        // estimated total; the shortest trip comes first.
        String routes = "\n7016 광화문 (서대문 방면) 도보 1분 · 약 11분 \n472, 7016 광화문 (종로1가 방면) 도보 0분 · 약 13분 \n"
                + "472 종로1가 (종각 방면) 도보 4분 · 약 15분 \n";
        assertEquals(routes, rows());

        // Opened again from home, the screen starts from the stored home stop.
        host.front().onBackPressed();
        host.settle();
        tapRow("집으로 한 번에");
        locate(GWANGHWAMUN);
        assertEquals(routes, rows());
    }

    @Test
    public void directRoutesRunFromANearbyStopToHomeAndNameTheirLastBuses() throws Exception {
        // At 22:40 each direct line's last bus falls within the hour, so each row names it.
        at(22, 40);
        favourite("11010001");
        // The first favourite becomes the home item directly, without the setting screen.
        FavoriteRepository.setHomeItem(FavoriteRepository.getFavorites(true).get(0));
        tapRow("집으로 한 번에");
        locate(CITY_HALL);
        // 472 leaves 시청앞 away from 광화문; 7016 and 종로09 reach it without a change, each within an hour of its last bus.
        assertEquals("\n7016 시청앞 (숭례문 방면) 도보 0분 · 약 3분 1시간 안에 막차: 7016 \n"
                + "종로09 종로1가 (종각 방면) 도보 8분 · 약 9분 1시간 안에 막차: 종로09 \n", rows());
    }

    @Test
    public void cardSettingSwitchesTheHomeCardsAndShowsTheHome() throws Exception {
        host.tap(R.id.edit_favorite);
        host.tap(R.id.suggestion_card_setting);
        assertEquals(SuggestionCardSettingActivity.class, host.front().getClass());
        // Going home is on by default, and no home stop has been set yet.
        assertEquals("켜짐", ((TextView) host.front().findViewById(R.id.go_home_directly_status)).getText().toString());
        assertEquals("집 정류장을 정해 주세요", ((TextView) host.front().findViewById(R.id.home_busstop_name)).getText().toString());
        // Night buses are switched off, then two backs return to home.
        host.front().findViewById(R.id.nearby_night_buses_switch).performClick();
        host.front().onBackPressed();
        host.run(1);
        host.front().onBackPressed();
        host.settle();
        // After the redraw, the night-bus card is gone, the nearby-stops card stays, and the
        // choice is stored in AppPreferences.
        assertNull(find(host.front().getWindow().getDecorView(), "주변 심야버스"));
        assertTrue(find(host.front().getWindow().getDecorView(), "주변 정류장") != null);
        assertFalse(prefs.AppPreferences.isNearbyNightBusesEnabled());
    }
}
