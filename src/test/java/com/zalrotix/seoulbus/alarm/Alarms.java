package com.zalrotix.seoulbus.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.http.task.HttpTask;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import stubserver.ApiServer;

/** Test aids for the alarm tests: the host, the server clock, notifications, location fixes. */
final class Alarms {
    static final String ALARM_LINK = "seoulbus://alarm?stopid=11010004&lineid=1100001&order=8";
    static AppHost host;

    /** A new host; the server's clock stands at that time of a Wednesday in Seoul. */
    static AppHost host(int hour, int minute) throws Exception {
        clock(hour, minute);
        return host = new AppHost();
    }

    static void clock(int hour, int minute) {
        ApiServer.setClock(Clock.fixed(ZonedDateTime.of(2025, 3, 12, hour, minute, 0, 0, ZoneId.of("Asia/Seoul")).toInstant(), ZoneId.of("UTC")));
    }

    /** Lets the app run; each second starts when the server has answered the requests sent before. */
    static void run(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            awaitRequests();
            host.run(1);
        }
    }

    private static void awaitRequests() throws Exception {
        Field f = HttpTask.class.getDeclaredField("EXECUTOR");
        f.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) f.get(null);
        for (int w = 0; w < 1000 && (requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()); w++) {
            Thread.sleep(10);
        }
    }

    /** Opens a deep link as another app would; the rows of the alarm screen when it opens. */
    static RecyclerView open(String link) throws Exception {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        run(8);
        return host.front().findViewById(R.id.recycler_view);
    }

    static String text(RecyclerView rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The user taps the alarm button of a row. */
    static void tap(RecyclerView rows, int row) throws Exception {
        rows.getChildAt(row).findViewById(R.id.alarm_button).performClick();
        run(3);
    }

    static String text(int id) {
        return host.front().<TextView>findViewById(id).getText().toString();
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    static String notificationText(int id) {
        Notification n = notification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Stops between the vehicle and the alarm stop, as the server computes them now. */
    static int serverStopsLeft(ApiServer server, String plate) throws Exception {
        JsonNode list = new ObjectMapper().readTree(new URL(server.baseUrl() + "api/arrivals?busStopId=11010004&busId=1100001&order=8"));
        for (JsonNode v : list.get(0).get("busArrivals").get(0).get("vehicleArrivals")) {
            if (v.get("vehicleNumber").asText().equals(plate)) return v.get("busStopCount").asInt();
        }
        throw new AssertionError("no arrival of " + plate);
    }

    /** A GPS fix at that point, moving at 15 m/s. */
    static void fix(double[] lonLat) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lonLat[0]);
        l.setLatitude(lonLat[1]);
        l.setSpeed(15);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
    }

    /** Rides from one point to another in steps of about 30 m, a fix every 2 s. */
    static void ride(double[] from, double[] to) throws Exception {
        for (int k = 1; k <= 24; k++) {
            fix(new double[] {from[0] + (to[0] - from[0]) * k / 24, from[1] + (to[1] - from[1]) * k / 24});
            run(2);
        }
    }

    static double[] between(double[] a, double[] b) {
        return new double[] {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
    }

    /** The process ends once its requests are answered: a new one keeps nothing of it. */
    static void killProcess() throws Exception {
        awaitRequests();
        AppTest.newProcess();
    }

    /** The platform's speech engine of the app, once it has come up. */
    static TextToSpeech voice() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** The ActivityManager reports the services that the host runs, as Android reports an app's own. */
    @Implements(ActivityManager.class)
    public static class RunningServices extends ShadowActivityManager {
        @Implementation
        @Override
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int max) {
            List<ActivityManager.RunningServiceInfo> out = new ArrayList<>();
            try {
                Field f = AppHost.class.getDeclaredField("services");
                f.setAccessible(true);
                for (Object name : ((Map<?, ?>) f.get(host)).keySet()) {
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new ComponentName(RuntimeEnvironment.getApplication(), (String) name);
                    out.add(info);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return out;
        }
    }

    private Alarms() {}
}
