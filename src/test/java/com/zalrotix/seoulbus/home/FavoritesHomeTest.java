/*
 * Drives the app end to end against the stub server. The first test logs in, then stars a stop and
 * then a line through deep links. It compares home's first two rows with text built from the
 * server's own arrivals answer, reorders the rows in the editor by a simulated long-press drag,
 * and reads the stored order back from the sync endpoint. The second test sets up location
 * permission, GPS and the terms agreement, feeds one position and waits for the stored city code.
 */
package com.zalrotix.seoulbus.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.fasterxml.jackson.databind.JsonNode;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.main.MainActivity;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import prefs.AppPreferences;
import prefs.Preferences;
import stubserver.ApiServer;

/** Favourites from the stop and line screens on home, reordered in the editor, synced to the server; home's region. */
@Config(qualifiers = "ko-w360dp-h640dp-xhdpi")
public class FavoritesHomeTest extends AppTest {

    @Test
    public void starredStopAndLineShowOnHomeWithArrivalsInTheEditorsOrderAndReachTheServer() throws Exception {
        // Pins the server's clock so that the arrivals it gives home agree with the ones
        // Favorites.arrivals reads for the expected text.
        ApiServer.setClock(Clock.fixed(Instant.parse("2025-06-02T08:00:00+09:00"), ZoneOffset.UTC));
        AppHost host = AppHost.launch();
        host.tap(R.id.start_button);
        assertTrue(host.tap(R.id.login_button));
        assertTrue(host.tap(R.id.kakao_account_login_button));
        // Login finishes in the background, so the session is polled. Favorites.await swallows
        // exceptions from the condition and just returns after about 5 s, so the assert below is
        // what reports a failure.
        Favorites.await(host, () -> host.front() instanceof MainActivity && UserSession.instance.isLoggedIn());
        assertTrue(UserSession.instance.isLoggedIn());

        Favorites.star(host, "seoulbus://busstop?stopid=11010001");
        Favorites.star(host, "seoulbus://bus?lineid=1100003");
        List<String> expected = Arrays.asList("광화문\n" + Favorites.arrivals(server, "11010001"), "7016");
        Favorites.await(host, () -> expected.equals(Favorites.rows(host.front(), 2)));
        assertEquals(expected, Favorites.rows(host.front(), 2));

        assertTrue(host.tap(R.id.edit_wrap));
        // Row 0 (the stop) is dragged over row 1 in the editor, so the line should come first once
        // back on home.
        drag(host.front().findViewById(R.id.recycler_view), 0, 1);
        host.front().onBackPressed();
        Favorites.await(host, () -> host.front() instanceof MainActivity && "7016".equals(Favorites.rows(host.front(), 1).get(0)));
        assertEquals("7016", Favorites.rows(host.front(), 1).get(0));

        // Keys are the items' weights, so the TreeMap yields titles in ascending weight; two items
        // with equal weight would leave only one entry.
        TreeMap<Double, String> onServer = new TreeMap<>();
        // The sync carries no local items and timestamp 0; the answer's items are what the server
        // has stored for this user.
        String sync = "{\"client_timestamp\":0,\"items\":[]}";
        for (JsonNode item : Favorites.api(server, "POST", "api/favorites/sync", UserSession.instance.getAuthToken(), sync).path("items")) {
            onServer.put(item.path("weight").asDouble(), item.path("title").asText());
        }
        assertEquals(Arrays.asList("7016", "광화문"), Arrays.asList(onServer.values().toArray()));
    }

    @Test
    public void aLocationFixOnHomeFindsTheRegionOfThatPlace() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Preferences.setLocationTermAgreed(true);
        AppHost host = AppHost.launch();
        host.tap(R.id.start_button);

        // A fix in Incheon: the server's nearest region centre is Incheon's (code K).
        Location incheon = new Location(LocationManager.GPS_PROVIDER);
        incheon.setLongitude(126.6210);
        incheon.setLatitude(37.4720);
        incheon.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(incheon);
        host.await(() -> "K".equals(AppPreferences.getCityCode()));
        assertEquals("K", AppPreferences.getCityCode());
    }

    /** A user's long press on a row and its drag over another. */
    private static void drag(RecyclerView list, int from, int to) {
        View a = list.getChildAt(from);
        float x = a.getWidth() / 2f, y = a.getTop() + a.getHeight() / 2f;
        // This is the distance to the middle of the target row, measured with the source row's
        // height; e.g. rows of 100 px at tops 0 and 100 give y = 50 and dy = 100.
        float dy = list.getChildAt(to).getTop() + a.getHeight() / 2f - y;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press longer than the platform's long-press timeout is what starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each a tenth further, plus 5 px past the target in the drag's direction:
            // for dy = 100 the points run from y+15 to y+105, so the row clearly crosses the
            // target.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10 + Math.signum(dy) * 5, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
