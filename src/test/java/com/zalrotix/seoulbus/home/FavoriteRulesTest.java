/*
 * Exercises the favourite rules through the running app and the stub server. Each test launches
 * the app with AppHost, taps past the start screen, and then works through FavoriteRepository, the
 * Favorites helper and UserSession. It polls with Favorites.await until background work shows its
 * effect. Titles are read straight from the repository, while home rows are read from the screen
 * and compared with the arrival text the server reports at its fixed clock.
 */
package com.zalrotix.seoulbus.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.sqlite.SQLiteDatabase;
import com.fasterxml.jackson.databind.JsonNode;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.FavoriteSyncManager;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.legacy.data.LegacyFavoriteDb;
import com.zalrotix.seoulbus.legacy.model.storage.LegacyBusLine;
import com.zalrotix.seoulbus.legacy.model.storage.LegacyBusStop;
import com.zalrotix.seoulbus.legacy.model.storage.LegacyFavoriteItem;
import com.zalrotix.seoulbus.legacy.model.storage.LegacyFavoriteItemData;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import java.io.File;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import prefs.AppPreferences;
import stubserver.ApiServer;
import x0.FavoriteRepository;

/** The rules under the home favourites: the limit, the sync merge, the refresh interval, the migration. */
@Config(qualifiers = "ko-w360dp-h640dp-xhdpi")
public class FavoriteRulesTest extends AppTest {

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (FavoriteItem item : FavoriteRepository.getFavorites(true)) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void theStarAddsUpToTheLimitThenRemoves() throws Exception {
        AppHost host = AppHost.launch();
        host.tap(R.id.start_button);
        // Adds MAX_FAVORITES - 1 placeholder stops with ids 91, 92 and so on, so that the next
        // star can fill only the last slot.
        for (int i = 1; i < FavoriteRepository.MAX_FAVORITES; i++) {
            BusStop stop = BusStop.createEmptyInstance();
            stop.setId("9" + i);
            FavoriteRepository.add(stop, "정류장" + i);
        }
        Favorites.star(host, "seoulbus://busstop?stopid=11010001");
        Favorites.star(host, "seoulbus://bus?lineid=1100003");
        // The line cannot be added because the stop took the last slot, and the count stays at the
        // limit.
        assertEquals(string(R.string.favorite_max_excceded), ShadowToast.getTextOfLatestToast());
        assertEquals(FavoriteRepository.MAX_FAVORITES, titles().size());
        // The starred stop ends up last, after the placeholders.
        assertEquals("광화문", titles().get(FavoriteRepository.MAX_FAVORITES - 1));

        // Starring the same stop a second time removes it instead of adding a duplicate.
        Favorites.star(host, "seoulbus://busstop?stopid=11010001");
        assertEquals(string(R.string.busstop_favortie_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(titles().contains("광화문"));
    }

    @Test
    public void syncMergesBothWaysAndAClosedSessionSignsOut() throws Exception {
        AppHost host = AppHost.launch();
        host.tap(R.id.start_button);
        // Signs in on the stub server as user 77 and keeps the returned token for direct API
        // calls.
        String token = Favorites.api(server, "POST", "api/session", "login", "{\"suid\":\"77\"}").path("auth_token").asText();
        // Another client's favourite is pushed to the server first, so the app's sync has an item
        // to pull in.
        String other = "{\"client_timestamp\":0,\"items\":[{\"client_token\":\"other\",\"title\":\"시청앞\",\"weight\":1,"
                + "\"deleted\":false,\"stop\":{\"id\":\"11010005\",\"name\":\"시청앞\",\"direction\":\"숭례문 방면\"},\"lines\":[]}]}";
        Favorites.api(server, "POST", "api/favorites/sync", token, other);
        // The local session opens only after the server holds the other item, so the app's sync
        // must merge it with the local addition.
        UserSession.instance.open(token, 77L, "사용자", null);

        BusStop stop = BusStop.createEmptyInstance();
        stop.setId("11010001");
        FavoriteRepository.add(stop, "광화문");
        // Waits for both items and for a server id on the local one, second in the list, which
        // shows its upload finished.
        Favorites.await(host, () -> titles().size() == 2 && FavoriteRepository.getFavorites(true).get(1).getServerId() != null);
        assertEquals(Arrays.asList("시청앞", "광화문"), titles());
        // The removal should reach the server too: a sync with an empty item list returns the
        // server's items, deleted ones included, and the loop filters those out.
        FavoriteRepository.removeByKey(FavoriteRepository.createKey(stop));
        Favorites.await(host, () -> FavoriteRepository.getFavorites(false).size() == 1);
        List<String> onServer = new ArrayList<>();
        for (JsonNode item : Favorites.api(server, "POST", "api/favorites/sync", token, "{\"client_timestamp\":0,\"items\":[]}").path("items")) {
            if (!item.path("deleted").asBoolean()) onServer.add(item.path("title").asText());
        }
        assertEquals(Arrays.asList("시청앞"), onServer);
        assertEquals(Arrays.asList("시청앞"), titles());

        // Closing the session on the server and then forcing a sync should sign the user out with
        // the session-closed toast.
        Favorites.api(server, "DELETE", "api/session", token, null);
        FavoriteSyncManager.getInstance().requestSyncNow(false);
        Favorites.await(host, () -> !UserSession.instance.isLoggedIn());
        assertEquals(string(R.string.login_error_bus_session_closed), ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.instance.isLoggedIn());
    }

    @Test
    public void homeRefreshesArrivalsAtTheStoredInterval() throws Exception {
        // Arrivals depend on the server clock, so it is fixed; 30000 ms sets a 30 s refresh
        // interval.
        Instant now = Instant.parse("2025-06-02T08:00:00+09:00");
        ApiServer.setClock(Clock.fixed(now, ZoneOffset.UTC));
        AppPreferences.setRefreshInterval(30000);
        AppHost host = AppHost.launch();
        host.tap(R.id.start_button);
        Favorites.star(host, "seoulbus://busstop?stopid=11010001");
        String first = "광화문\n" + Favorites.arrivals(server, "11010001");
        Favorites.await(host, () -> first.equals(Favorites.rows(host.front(), 1).get(0)));
        assertEquals(first, Favorites.rows(host.front(), 1).get(0));

        // The clock jumps 180 s so that a refresh would show different arrivals, but 20 s of app
        // time is under the 30 s interval, so the row must stay unchanged.
        ApiServer.setClock(Clock.fixed(now.plusSeconds(180), ZoneOffset.UTC));
        host.run(20);
        assertEquals(first, Favorites.rows(host.front(), 1).get(0));
        // Fifteen more seconds make 35, past one interval, so the row should switch to the
        // server's new answer.
        host.run(15);
        String later = "광화문\n" + Favorites.arrivals(server, "11010001");
        Favorites.await(host, () -> later.equals(Favorites.rows(host.front(), 1).get(0)));
        assertEquals(later, Favorites.rows(host.front(), 1).get(0));
    }

    @Test
    public void theOlderVersionsFavouritesComeOverAtTheFirstStart() throws Exception {
        ApiServer.setClock(Clock.fixed(Instant.parse("2025-06-02T08:00:00+09:00"), ZoneOffset.UTC));
        // Builds the legacy database by hand with its favorites table before LegacyFavoriteDb
        // opens it, so that the first start finds data to migrate.
        File file = RuntimeEnvironment.getApplication().getDatabasePath(LegacyFavoriteDb.NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase.openOrCreateDatabase(file, null).execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " label TEXT, data TEXT, hash TEXT, weight REAL, date INTEGER, memo TEXT, extra TEXT)");
        LegacyFavoriteDb legacy = new LegacyFavoriteDb(RuntimeEnvironment.getApplication());
        legacy.open();
        // Stores a stop under a custom label and a line under its number.
        legacy.insertFavorite(new LegacyFavoriteItem(new LegacyFavoriteItemData(
                new LegacyBusStop("11010001", "I", "종로구", "광화문", "", "01-001", -1, -1, false)), "회사 앞"));
        legacy.insertFavorite(new LegacyFavoriteItem(new LegacyFavoriteItemData(
                new LegacyBusLine("1100001", "I", "종로구", "472", "0101")), "472"));
        legacy.close();

        AppHost host = AppHost.launch();
        host.tap(R.id.start_button);
        // The migrated stop keeps its label and shows its arrivals, while the line's row is just
        // its label.
        List<String> expected = Arrays.asList("회사 앞\n" + Favorites.arrivals(server, "11010001"), "472");
        Favorites.await(host, () -> expected.equals(Favorites.rows(host.front(), 2)));
        assertEquals(expected, Favorites.rows(host.front(), 2));
    }
}
