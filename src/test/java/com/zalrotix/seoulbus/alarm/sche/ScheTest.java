/*
 * Drives the app's scheduled-alarm screens end to end under Robolectric against the stub API
 * server, checking both the rendered list rows and the schedules the server stores, read back over
 * HTTP with the session's token. Two clocks are set apart: clock() fixes the server's time, which
 * decides what takePushes hands out, while deviceTime() picks a default time zone so the device's
 * own clock reads a chosen minute of the day. Pushes reach the app as broadcasts built by send(),
 * either from the server's due list through deliver() or made directly by push(). run(), front()
 * and row() poll with real sleeps, because requests to the server take real time.
 */
package com.zalrotix.seoulbus.alarm.sche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.JsonNode;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.login.KakaoLoginPopupActivity;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import java.io.InputStream;
import network.RequestCache;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;
import util.JsonUtil;
import x0.FavoriteRepository;

/** Scheduled alarms: made from the list, kept by the server, pushed at their time, snoozed. */
public class ScheTest extends AppTest {
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    /**
     * Written as ANDROID_ID in device(); it is the id the server lists under push_devices and the
     * key takePushes uses.
     */
    private static final String DEVICE = "dev-1";
    /**
     * Captured before any test changes the default zone, so that restore() can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /** The server's clock: a Wednesday morning. The device's zone makes its own clock show 08:00 too. */
    private final ZonedDateTime now = ZonedDateTime.of(2025, 3, 12, 8, 0, 0, 0, SEOUL);

    @Before
    public void device() {
        // Cleared so that no answer cached by an earlier test in this JVM is served again.
        RequestCache.getInstance().clear();
        // 480 minutes, so the device reads 08:00, the same wall time as now.
        deviceTime(8 * 60);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        clock(now);
        // The user has let the app show its popup over other apps.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** What this class changed that outlives a test in this JVM (AppTest resets neither). */
    @After
    public void restore() {
        TimeZone.setDefault(zone);
        FavoriteRepository.clear();
    }

    /**
     * Signs in from the empty list, makes a Wednesday 08:05 schedule, receives its push at that
     * time, then snoozes it for ten minutes.
     */
    @Test
    public void aScheduleMadeFromTheListRingsAtItsTimeAndSnoozes() throws Exception {
        AppHost host = AppHost.launch();
        host.tap(R.id.start_button);
        host.tap(R.id.sche_alarm);
        assertTrue(host.front().findViewById(R.id.empty_layout).isShown());
        host.tap(R.id.add_button);
        // Adding while signed out opens the login popup instead of the edit screen.
        assertEquals(KakaoLoginPopupActivity.class, host.front().getClass());
        host.tap(R.id.kakao_account_login_button);
        run(host, 4);
        // Signing in registered this device's ANDROID_ID with the server as a push device.
        assertEquals(DEVICE, api("GET", "api/user", null).path("push_devices").path(0).path("did").asText());

        // Needed because pickFavourite takes the first favourite on the select screen.
        favourite();
        ZonedDateTime at = now.plusMinutes(5);
        host.tap(R.id.add_button);
        host.tap(R.id.wed);
        type(host, R.id.hour_picker, 8);
        type(host, R.id.min_picker, 5);
        pickFavourite(host);
        host.tap(R.id.done);
        run(host, 3);
        Activity list = host.front();
        // Row 0 is the first schedule after the header row.
        assertEquals("오전 08:05", text(row(host, 0), R.id.time));
        assertEquals("472", text(row(host, 0), R.id.bus_name));
        JsonNode sche = api("GET", "api/sches", null).path("items").path(0);
        // The time is stored as an HHmm integer: 08:05 becomes 805.
        assertEquals(805, sche.path("time").asInt());
        // One bit per day, counted from Sunday as bit 0, so Wednesday is bit 3: 0b1000 = 8.
        assertEquals(0b1000, sche.path("weekday").asInt());

        clock(at);
        // With the server's clock at 08:05, exactly one due push exists for this device.
        assertEquals(1, deliver());
        Activity popup = front(host, SchePopupActivity.class);
        assertEquals("종각", text(popup, R.id.busstop_name));
        // The same arrival the popup asked for; order 8 is the favourite's stop order on the line.
        int seconds = api("GET", "api/arrivals?busStopId=11010004&busId=1100001&order=8", null)
                .path(0).path("busArrivals").path(0).path("vehicleArrivals").path(0).path("arrivalTime").asInt();
        // The expected text drops the minutes when there are none: 125 seconds gives "2분 5초", 45
        // gives "45초".
        assertEquals((seconds / 60 > 0 ? seconds / 60 + "분 " : "") + seconds % 60 + "초", text(popup, R.id.first_arrival_time));

        host.tap(R.id.again_in_ten_mins);
        run(host, 2);
        assertEquals("10분 뒤에 다시 알려드릴게요.", ShadowToast.getTextOfLatestToast());
        // Snoozing closes the popup and leaves the list in front.
        assertEquals(list, host.front());
        clock(at.plusMinutes(9));
        // Nine minutes after the first push, nothing is due yet; at ten minutes the snoozed push
        // is released.
        assertEquals(0, deliver());
        clock(at.plusMinutes(10));
        assertEquals(1, deliver());
        front(host, SchePopupActivity.class);
    }

    @Test
    public void aBusStarredOnItsStopsRowIsPickedForASchedule() throws Exception {
        AppHost host = signedIn();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("seoulbus://busstop?stopid=11010001")));
        host.await(() -> star(host, "472") != null);
        assertTrue(!star(host, "472").isSelected());
        star(host, "472").performClick();
        host.await(() -> star(host, "472").isSelected());
        // Only the tapped line is starred; 7016 on the same stop stays off.
        assertTrue(star(host, "472").isSelected() && !star(host, "7016").isSelected());
        host.front().onBackPressed();
        run(host, 1);
        host.tap(R.id.sche_alarm);
        host.tap(R.id.add_button);
        host.tap(R.id.mon);
        // Favourites are cleared after each test, so the first favourite here is the one just
        // starred.
        pickFavourite(host);
        host.tap(R.id.done);
        run(host, 3);
        assertEquals("472", text(row(host, 0), R.id.bus_name));
        JsonNode sche = api("GET", "api/sches", null).path("items").path(0);
        assertEquals("광화문", sche.path("stop_name").asText());
        // The schedule takes the stop name and the line's order at that stop from the starred row,
        // here order 6, not 종각's order 8.
        assertEquals(6, sche.path("order").asInt());
    }

    @Test
    public void theListEditsAndDeletesAndStopsAtFifteen() throws Exception {
        AppHost host = signedIn();
        // Posted straight to the server, all with weekday 0: times 2300, 2200 and so on down to
        // 900 at i = 14.
        for (int i = 0; i < 15; i++) {
            api("POST", "api/sches", "{\"line_id\":\"1100001\",\"stop_id\":\"11010004\",\"order\":8,\"weekday\":0,\"time\":" + (2300 - 100 * i) + "}");
        }
        // Leaving and reopening the list makes it load all fifteen.
        host.front().onBackPressed();
        run(host, 1);
        host.tap(R.id.sche_alarm);
        run(host, 3);
        Activity list = host.front();
        // The list shows the earliest time first, so row 0 is the 900 schedule that was posted
        // last.
        assertEquals("오전 09:00", text(row(host, 0), R.id.time));
        host.tap(R.id.add_button);
        // At fifteen schedules the add button shows a limit toast and opens no edit screen.
        assertEquals(list.getString(R.string.api_error_sche_limit_exceeded), ShadowToast.getTextOfLatestToast());
        assertEquals(list, host.front());

        row(host, 0).performClick();
        run(host, 2);
        type(host, R.id.min_picker, 30);
        host.front().onBackPressed();
        // Going back with an unsaved change asks to save; confirm() presses the positive button.
        assertEquals("바꾼 내용을 저장할까요?", confirm());
        run(host, 3);
        assertEquals("오전 09:30", text(row(host, 0), R.id.time));
        // The edited schedule was posted last, so it is still item 14 on the server, now 930.
        assertEquals(930, api("GET", "api/sches", null).path("items").path(14).path("time").asInt());

        row(host, 0).findViewById(R.id.delete).performClick();
        assertEquals("이 정기 알림을 삭제할까요?", confirm());
        run(host, 3);
        assertEquals(14, api("GET", "api/sches", null).path("items").size());
        // Deleting 09:30 leaves fourteen, and 10:00 moves up to row 0.
        assertEquals("오전 10:00", text(row(host, 0), R.id.time));
    }

    @Test
    public void daysAreBitsFromSundayAndTwelveIsMidnightOrNoon() throws Exception {
        AppHost host = signedIn();
        favourite();
        host.tap(R.id.add_button);
        // Monday is tapped twice and so ends unselected, leaving Sunday (bit 0) and Saturday (bit
        // 6).
        for (int day : new int[] {R.id.sun, R.id.mon, R.id.sat, R.id.mon}) host.tap(day);
        assertEquals("반복", text(host.front(), R.id.repeat_text));
        type(host, R.id.hour_picker, 12);
        type(host, R.id.min_picker, 5);
        pickFavourite(host);
        host.tap(R.id.done);
        run(host, 3);
        JsonNode sche = api("GET", "api/sches", null).path("items").path(0);
        // 0b1000001 = 65: bits 0 and 6.
        assertEquals(0b1000001, sche.path("weekday").asInt());
        // Twelve in the 오전 half is stored as hour 0, so 00:05 becomes 5.
        assertEquals(5, sche.path("time").asInt());
        assertEquals("오전 12:05", text(row(host, 0), R.id.time));
        assertEquals("일 토", text(row(host, 0), R.id.repeat_text));

        row(host, 0).performClick();
        run(host, 2);
        // A tap low on the meridiem picker moves it to the next value, 오후; with the same minutes
        // the stored time becomes 1205.
        touch(host, R.id.meridiem_picker, 0.9f);
        host.tap(R.id.done);
        run(host, 3);
        assertEquals(1205, api("GET", "api/sches", null).path("items").path(0).path("time").asInt());
        assertEquals("오후 12:05", text(row(host, 0), R.id.time));
    }

    @Test
    public void aPushRingsWithinTenMinutesOfItsTimeEvenAcrossMidnight() throws Exception {
        AppHost host = signedIn();
        // The device now reads 23:58.
        deviceTime(23 * 60 + 58);
        // 2346 is twelve minutes before the device's time, outside the ten-minute window, so after
        // six seconds the list is still in front.
        send(push("2346"));
        run(host, 6);
        assertEquals(ScheListActivity.class, host.front().getClass());
        // "5" is 00:05, seven minutes after 23:58 across midnight, so it rings.
        send(push("5"));
        assertEquals("오전 12:05", text(front(host, SchePopupActivity.class), R.id.fetched_time));
    }

    @Test
    public void aPushOutOfTheAppIsANotificationAndOnAnotherScreenGoesThroughHome() throws Exception {
        AppHost host = signedIn();
        // Without overlay permission the push can't open the popup over other apps.
        ShadowSettings.setCanDrawOverlays(false);
        // Finishing every screen puts the app out of the foreground.
        for (Activity a : host.activities()) a.finish();
        run(host, 1);
        // 800 matches the device's 08:00 set in device().
        send(push("800"));
        NotificationManager shown = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 40 rounds for the push service to post the notification.
        for (int i = 0; i < 40 && shadowOf(shown).getAllNotifications().isEmpty(); i++) run(host, 1);
        assertTrue(host.activities().isEmpty());
        Notification n = shadowOf(shown).getAllNotifications().get(0);
        assertEquals("종각 - 472", n.extras.getString(Notification.EXTRA_TITLE));
        JsonNode bus = api("GET", "api/arrivals?busStopId=11010004&busId=1100001&order=8", null)
                .path(0).path("busArrivals").path(0).path("vehicleArrivals").path(0);
        int seconds = bus.path("arrivalTime").asInt();
        // Same minute and second format as the popup, followed by the stops-away count, e.g. "2분
        // 5초 후 도착, 3정류장 전".
        assertEquals((seconds / 60 > 0 ? seconds / 60 + "분 " : "") + seconds % 60 + "초 후 도착, "
                + bus.path("busStopCount").asInt() + "정류장 전", n.extras.getString(Notification.EXTRA_TEXT));

        ShadowSettings.setCanDrawOverlays(true);
        host.start(new Intent(RuntimeEnvironment.getApplication(), ScheListActivity.class));
        send(push("800"));
        front(host, SchePopupActivity.class);
        // With the list in front, the popup's stack gains the home screen: the host's second
        // activity is MainActivity, not the list started just before.
        assertEquals(MainActivity.class, host.activities().get(1).getClass());
    }

    // ---- the host's and the user's part ----

    /** A schedule's push as the server sends it: line 472 at 종각 at that time "HHmm". */
    private static Map<String, String> push(String time) {
        // A LinkedHashMap keeps the pairs in the order written, which is the order they become
        // extras.
        Map<String, String> data = new java.util.LinkedHashMap<>();
        // Keys and values alternate; only the time varies between pushes.
        String[] kv = {"id", "s1", "type", "s", "line_id", "1100001", "line_name", "472", "stop_id", "11010004",
                "stop_name", "종각", "order", "8", "time", time};
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        return data;
    }

    /** Home, the drawer's schedule row, + and the login popup's account login: the list, signed in. */
    private static AppHost signedIn() throws Exception {
        AppHost host = AppHost.launch();
        host.tap(R.id.start_button);
        host.tap(R.id.sche_alarm);
        host.tap(R.id.add_button);
        host.tap(R.id.kakao_account_login_button);
        // Four seconds for the login's requests to the server to finish.
        run(host, 4);
        return host;
    }

    /** The positive button of the dialog on screen; returns the dialog's message. */
    private static String confirm() {
        // The cast assumes the latest dialog is a MaterialDialog; any other dialog throws here.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        String message = dialog.getContentView().getText().toString();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return message;
    }


    /** The device's zone: one in which its clock shows that minute of the day now. */
    private static void deviceTime(int minuteOfDay) {
        // Minutes since midnight UTC right now, 0 to 1439.
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        // The offset is folded into -720..719 minutes: for 480 wanted and 1380 UTC, 480 - 1380 +
        // 720 = -180, floorMod gives 1260, minus 720 is 540 minutes (+9 hours). It holds for the
        // current minute; the device clock then moves on in real time.
        TimeZone.setDefault(new SimpleTimeZone((Math.floorMod(minuteOfDay - utc + 720, 1440) - 720) * 60000, "device"));
    }

    private static void clock(ZonedDateTime at) {
        // A fixed clock, so the server's time stays put between steps; only pushes due by this
        // instant are released.
        ApiServer.setClock(Clock.fixed(at.toInstant(), SEOUL));
    }

    /** The push transport: the server's due pushes for this device, each sent as the transport would. */
    private static int deliver() {
        int n = 0;
        // takePushes hands over the due pushes for this device; the count returned is how many
        // were sent.
        for (Map<String, String> data : server.takePushes(DEVICE)) {
            send(data);
            n++;
        }
        return n;
    }

    /**
     * The transport's broadcast of one message, its data pairs as extras, in the foreground as for a message of high
     * priority (an alarm's); the push SDK's receiver takes it.
     */
    private static void send(Map<String, String> data) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        app.sendBroadcast(intent);
    }

    /** Lets the app run, with time for its requests to the server. */
    private static void run(AppHost host, int seconds) throws Exception {
        // Each second is one host step plus a 150 ms real sleep, so HTTP exchanges with the stub
        // server can complete.
        for (int i = 0; i < seconds; i++) {
            host.run(1);
            Thread.sleep(150);
        }
    }

    /** Lets the app run until that screen is in front (the push service takes a few seconds), or fails. */
    private static Activity front(AppHost host, Class<? extends Activity> screen) throws Exception {
        // Up to 40 rounds of run(host, 1) before the assertion fails.
        for (int i = 0; i < 40 && (host.front() == null || host.front().getClass() != screen); i++) run(host, 1);
        assertEquals(screen, host.front().getClass());
        return host.front();
    }

    /** A tap on a picker's middle row opens its typed-entry dialog: the value is typed and confirmed. */
    private static void type(AppHost host, int picker, int value) throws Exception {
        touch(host, picker, 0.5f);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(String.valueOf(value));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** A tap at that height of a picker (0.5: the middle row; 0.9: the next value). */
    private static void touch(AppHost host, int picker, float at) throws Exception {
        View v = host.front().findViewById(picker);
        // Down and up at the same point, at that fraction of the picker's height, make one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() * at, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() * at, 0));
        host.run(1);
    }

    /** A stop-arrival favourite: line 472 at 종각 (its 8th stop). */
    private static void favourite() throws Exception {
        // BusStop and Bus are built from the server's own JSON, with stop order 8 and the stop's
        // name.
        FavoriteRepository.add(JsonUtil.fromJson(api("GET", "api/stop?busStopId=11010004", null).toString(), BusStop.class),
                JsonUtil.fromJson(api("GET", "api/bus?busId=1100001", null).toString(), Bus.class), 8, "종각");
    }

    /**
     * Picks the first favourite on the select screen. AppHost hands a result to the bottom
     * activity of its stack, so the edit screen is given it here as Android would.
     */
    private static void pickFavourite(AppHost host) throws Exception {
        // Kept before the select screen opens, since the result is delivered to this screen by
        // hand below.
        Activity edit = host.front();
        host.tap(R.id.select_favorite);
        Activity select = host.front();
        ((RecyclerView) select.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        host.run(1);
        // The request intent names the select screen, as the edit screen's request would.
        shadowOf(edit).receiveResult(new Intent(edit, ScheSelectFavoriteActivity.class),
                shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        host.run(1);
    }

    /** The star on that line's row of the stop screen in front, or null. */
    private static View star(AppHost host, String line) {
        ViewGroup list = host.front().findViewById(R.id.recycler_view);
        // Searches only the rows laid out now; a line that isn't on screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.bus_name);
            if (name != null && line.equals(((TextView) name).getText().toString())) {
                return list.getChildAt(i).findViewById(R.id.favorite_button);
            }
        }
        return null;
    }

    private static String text(Object in, int id) {
        // Accepts either an activity or a view as the place to search.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Row i of the schedule list in front (its first row is the header), once the list is loaded. */
    private static View row(AppHost host, int i) throws Exception {
        RecyclerView list = host.front().findViewById(R.id.recycler_view);
        // The list waits for the header plus i + 1 rows, up to 20 rounds; if they never load, the
        // child returned is null.
        for (int n = 0; n < 20 && list.getChildCount() < i + 2; n++) run(host, 1);
        return list.getChildAt(i + 1);
    }

    /** The server's answer, as the signed-in user. */
    private static JsonNode api(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // The AuthToken header is sent only while the app's session is signed in, so calls before
        // login go without it.
        if (UserSession.instance.isLoggedIn()) c.setRequestProperty("AuthToken", UserSession.instance.getAuthToken());
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // An error status makes getInputStream throw, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return JsonUtil.mapper.readTree(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
