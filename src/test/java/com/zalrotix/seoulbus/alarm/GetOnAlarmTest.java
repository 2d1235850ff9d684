/*
 * Tests the boarding alarm set from a bus row of the alarm screen. Each test sets the stub
 * server's clock, opens the alarm deep link and taps a row's alarm button, then moves the clock
 * and lets the app run about a minute to check notification 3978's text and channel, speech, and
 * the end notice 3979. Also covered are unknown stop and line codes, a restart of the service with
 * no intent after the process has died, and stopping the service while its first request is out.
 * The process is ended after every test.
 */
package com.zalrotix.seoulbus.alarm;

import static com.zalrotix.seoulbus.alarm.Alarms.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.geton.GetOnAlarmService;
import com.zalrotix.seoulbus.main.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import prefs.AppPreferences;

/** The boarding alarm: set on the alarm screen from its deep link, run by GetOnAlarmService. */
@Config(shadows = Alarms.RunningServices.class)
public class GetOnAlarmTest extends AppTest {

    @After
    public void endAlarms() throws Exception {
        killProcess();
    }

    @Test
    public void alarmFromTheDeepLinkFollowsTheBusUntilEnded() throws Exception {
        host(10, 0);
        AppPreferences.setVoiceGuidanceEnabled(true);
        RecyclerView rows = open(ALARM_LINK);
        // The first row's plate is read before the tap so the server can be asked for that same
        // bus's stop count.
        String plate = text(rows, 0, R.id.vehicle_number);
        tap(rows, 0);

        assertNotNull(host.service(GetOnAlarmService.class));
        // The stop count in brackets is the server's own answer for this plate at the same clock,
        // so it follows the stub's data.
        assertEquals("4분 뒤 도착 (" + serverStopsLeft(server, plate) + "정류장 전)", notificationText(3978));
        assertEquals("승차 알림 끄기", text(rows, 0, R.id.alarm_button));

        // At 10:03 the bus is close enough for "곧 도착" and the spoken warning.
        clock(10, 3);
        run(61);
        assertEquals("곧 도착 (" + serverStopsLeft(server, plate) + "정류장 전)", notificationText(3978));
        assertEquals("472 버스가 곧 도착합니다.", shadowOf(voice()).getLastSpokenText());

        // The notice's first action ends the alarm; the row's button goes back to its set label.
        notification(3978).actions[0].actionIntent.send();
        run(2);
        assertNull(host.service(GetOnAlarmService.class));
        assertNull(notification(3978));
        assertEquals("승차 알림을 껐습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("승차 알림", text(rows, 0, R.id.alarm_button));
    }

    @Test
    public void stopOrLineNotInTheDataGivesTheCodesError() throws Exception {
        // An unknown stop code and an unknown line code each leave the main screen in front, with
        // a different toast for each.
        host(10, 0);
        open("seoulbus://alarm?stopid=99999999&lineid=1100001&order=8");
        assertEquals(MainActivity.class, host.front().getClass());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.favorite_no_bus_at_stop), ShadowToast.getTextOfLatestToast());
        open("seoulbus://alarm?stopid=11010004&lineid=999&order=8");
        assertEquals(MainActivity.class, host.front().getClass());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.favorite_route_is_no_longer_in_service), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringsOnFirstResultAndThresholdsOnlyAndEndsWhenTheBusHasPassed() throws Exception {
        host(10, 0);
        RecyclerView rows = open(ALARM_LINK);
        tap(rows, 1);
        // Row 1's bus is 13 minutes and 6 stops away; the first result is posted on channel
        // 1_GeToN.
        assertEquals("13분 뒤 도착 (6정류장 전)", notificationText(3978));
        assertEquals("1_GeToN", notification(3978).getChannelId());

        clock(10, 1);
        run(61);
        // The change from 13 to 12 minutes crosses no threshold, so this update goes on channel
        // 3_GeToNOfFOnGoInG instead.
        assertEquals("12분 뒤 도착 (6정류장 전)", notificationText(3978));
        assertEquals("3_GeToNOfFOnGoInG", notification(3978).getChannelId());

        // At 10:10 the bus is 3 minutes and 3 stops off, a threshold, so the notice is back on
        // 1_GeToN.
        clock(10, 10);
        run(61);
        assertEquals("3분 뒤 도착 (3정류장 전)", notificationText(3978));
        assertEquals("1_GeToN", notification(3978).getChannelId());

        // Gone from the arrivals twice in a row: it came or has passed.
        clock(10, 15);
        run(70);
        // Once the bus is gone, 3978 is removed along with the service and the end notice 3979 is
        // posted.
        assertNull(host.service(GetOnAlarmService.class));
        assertNull(notification(3978));
        assertEquals("버스가 곧 도착하거나 이미 지나갔습니다.", notificationText(3979));

        // The end notice's action reopens the alarm screen with a toast to pick the next bus, and
        // clears the notice.
        notification(3979).actions[0].actionIntent.send();
        run(3);
        assertEquals(AlarmActivity.class, host.front().getClass());
        assertEquals("다음 버스를 골라 승차 알림을 다시 설정하세요.", ShadowToast.getTextOfLatestToast());
        assertNull(notification(3979));
    }

    @Test
    public void stickyRestartRestoresTheAlarmSilently() throws Exception {
        host(10, 0);
        tap(open(ALARM_LINK), 1);
        GetOnAlarmService killed = host.service(GetOnAlarmService.class);
        // Called as when the app's task is removed from recents, before the process is ended.
        killed.onTaskRemoved(null);
        // The process dies: nothing of it runs on.
        killProcess();
        killed.release();

        clock(10, 1);
        // A fresh instance started with a null intent, as for a sticky restart, has to bring back
        // the alarm without its original intent.
        Robolectric.buildService(GetOnAlarmService.class).create().get().onStartCommand(null, 0, 1);
        run(2);
        // The restored alarm posts the 12-minute notice on the ongoing channel, not the ringing
        // one, and the alarm screen still shows row 1's bus as set.
        assertEquals("12분 뒤 도착 (6정류장 전)", notificationText(3978));
        assertEquals("3_GeToNOfFOnGoInG", notification(3978).getChannelId());
        RecyclerView rows = open(ALARM_LINK);
        assertEquals("서울74사1002", text(rows, 1, R.id.vehicle_number));
        assertEquals("승차 알림 끄기", text(rows, 1, R.id.alarm_button));
    }

    @Test
    public void endedWhileItsRequestIsUnderWayTheAlarmPollsNoMore() throws Exception {
        host(10, 0);
        RecyclerView rows = open(ALARM_LINK);
        // performClick without tap's run(3), so the service starts before any request has been
        // answered.
        rows.getChildAt(1).findViewById(R.id.alarm_button).performClick();
        host.runServices();
        assertNotNull(host.service(GetOnAlarmService.class));
        // The user ends the alarm just after its first arrival request has gone out (100 ms in).
        Application app = RuntimeEnvironment.getApplication();
        // Posted 100 ms ahead on the main looper so the stop lands while the first arrival request
        // is out; runServices then lets the host act on it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            app.stopService(new Intent(app, GetOnAlarmService.class));
            try {
                host.runServices();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 100);

        // After 150 seconds there is still no service and no end notice 3979, so the answer to the
        // request that was out posted nothing.
        run(150);
        assertNull(host.service(GetOnAlarmService.class));
        assertNull(notification(3979));
    }
}
