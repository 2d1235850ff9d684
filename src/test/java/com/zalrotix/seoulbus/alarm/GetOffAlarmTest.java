package com.zalrotix.seoulbus.alarm;

import static com.zalrotix.seoulbus.alarm.Alarms.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmActivity;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmService;
import com.zalrotix.seoulbus.main.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import prefs.AppPreferences;
import prefs.Preferences;

/**
 * The destination alarm: picked on the alarm screen, run by GetOffAlarmService on location fixes.
 * Its route matching reads System.currentTimeMillis, which runs on the app's clock when instrumented.
 */
@Config(shadows = Alarms.RunningServices.class, instrumentedPackages = "com.zalrotix.seoulbus.alarm.getoff")
public class GetOffAlarmTest extends AppTest {
    // Line 472 from 종각 (order 8) to 서울역버스환승센터 (order 11): four stops.
    static final double[] JONGGAK = {126.9828, 37.5701};
    /**
     * Longitude first, latitude second, the order fix reads them in.
     */
    static final double[] CITY_HALL = {126.9778, 37.5658};
    static final double[] SUNGNYEMUN = {126.9752, 37.5600};
    static final double[] SEOUL_STATION = {126.9726, 37.5554};

    @After
    public void endAlarms() throws Exception {
        killProcess();
    }

    /** The user, who allowed location, picks the last stop of the line as the destination. */
    static RecyclerView startRide() throws Exception {
        // The server clock stands at 10:00 on a Wednesday, so the alarm screen lists that time's
        // arrivals.
        host(10, 0);
        // Both the runtime permission and the app's own location-term flag are set before the
        // destination is picked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Preferences.setLocationTermAgreed(true);
        RecyclerView rows = open(ALARM_LINK);
        assertEquals("서울역버스환승센터", text(rows, 5, R.id.title));
        tap(rows, 5);
        assertNotNull(host.service(GetOffAlarmService.class));
        assertEquals(GetOffAlarmActivity.class, host.front().getClass());
        return rows;
    }

    /**
     * Visibility of the front screen's banner, which carries the ride's state once the alarm
     * screen is closed.
     */
    static int banner() {
        return host.front().findViewById(R.id.banner).getVisibility();
    }

    @Test
    public void destinationAlarmFollowsTheRideToArrival() throws Exception {
        // Voice guidance is switched on before the ride so the start and arrival lines are spoken
        // and can be checked.
        AppPreferences.setVoiceGuidanceEnabled(true);
        startRide();
        assertEquals("위치를 확인하고 있습니다", text(R.id.message));
        // voice() fires the engine's init callback as a success; the start line is what was spoken
        // once it was ready.
        TextToSpeech tts = voice();
        assertEquals("472 버스 하차 알림을 시작합니다.", shadowOf(tts).getLastSpokenText());
        // A fix at 종각 itself gives three stops left: 시청앞, 숭례문 and the destination.
        fix(JONGGAK);
        run(2);
        assertEquals("3정류장 뒤에 내리세요.", notificationText(8951));
        assertEquals("3정류장 남았습니다", text(R.id.message));

        // ride sends 24 fixes two seconds apart; reaching 시청앞 drops the count to 2.
        ride(JONGGAK, CITY_HALL);
        assertEquals("2정류장 뒤에 내리세요.", notificationText(8951));
        assertEquals("2정류장 남았습니다", text(R.id.message));
        // Closing the alarm screen leaves the ride running and moves its state onto the banner.
        host.tap(R.id.close);
        assertEquals(View.VISIBLE, banner());
        assertEquals("시청앞 정차 중", text(R.id.banner_main_message));
        assertEquals("2정류장 남았어요", text(R.id.banner_sub_message));

        ride(CITY_HALL, SUNGNYEMUN);
        // Halfway between 숭례문 and the last stop the next stop is the destination, so the notice
        // turns to getting off at this stop.
        ride(SUNGNYEMUN, between(SUNGNYEMUN, SEOUL_STATION));
        assertEquals("이번 정류장에서 내리세요.", notificationText(8951));
        assertEquals("서울역버스환승센터로 가는 중", text(R.id.banner_main_message));
        assertEquals("이번 정류장에서 내리세요", text(R.id.banner_sub_message));
        // Tapping the banner brings the alarm screen back with the same message.
        host.tap(R.id.banner);
        assertEquals("이번 정류장에서 내리세요", text(R.id.message));

        ride(between(SUNGNYEMUN, SEOUL_STATION), SEOUL_STATION);
        // On arrival the ride notice 8951 is replaced by 8952, the arrival line is spoken and the
        // service stops.
        assertEquals("목적지에 도착했습니다", text(R.id.message));
        assertEquals("목적지에 도착했습니다.", notificationText(8952));
        assertEquals("목적지에 도착했습니다. 내릴 준비를 하세요.", shadowOf(tts).getLastSpokenText());
        assertNull(notification(8951));
        assertNull(host.service(GetOffAlarmService.class));
        host.tap(R.id.close);
        // Closing the screen after arrival hides the banner too.
        assertEquals(View.GONE, banner());
    }

    @Test
    public void stopsLeftFollowTheSectionsAcrossGapsInFixes() throws Exception {
        startRide();
        // The first fix lies between the first two stops: the bus has left 종각.
        fix(between(JONGGAK, CITY_HALL));
        run(2);
        // Still 3: the bus has left 종각 but not yet reached 시청앞.
        assertEquals("3정류장 뒤에 내리세요.", notificationText(8951));
        // Too far for two seconds at the bus's speed: not taken.
        fix(SUNGNYEMUN);
        // The jump is roughly 1 km from the last fix, where 15 m/s for two seconds covers about 30
        // m.
        run(2);
        assertEquals("3정류장 뒤에 내리세요.", notificationText(8951));
        // A minute without fixes, then past 시청앞: it was entered and left on the way.
        run(60);
        // A point a quarter of the way from 시청앞 to 숭례문; after the minute's gap the distance is
        // plausible again and 시청앞 counts as passed.
        fix(new double[] {CITY_HALL[0] + (SUNGNYEMUN[0] - CITY_HALL[0]) / 4, CITY_HALL[1] + (SUNGNYEMUN[1] - CITY_HALL[1]) / 4});
        run(2);
        assertEquals("2정류장 뒤에 내리세요.", notificationText(8951));
        assertEquals("2정류장 남았습니다", text(R.id.message));
        host.tap(R.id.close);
        // Between stops the banner names the next stop, where at a stop it read "정차 중".
        assertEquals("숭례문으로 가는 중", text(R.id.banner_main_message));
        // The notification's tap intent brings the alarm screen back to the front.
        notification(8951).contentIntent.send();
        run(2);
        assertEquals(GetOffAlarmActivity.class, host.front().getClass());

        // The ride notice's first action turns the alarm off: service and notice go, a toast
        // confirms, the main screen shows and the banner is hidden.
        notification(8951).actions[0].actionIntent.send();
        run(2);
        assertNull(host.service(GetOffAlarmService.class));
        assertNull(notification(8951));
        assertEquals("하차 알림을 껐습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, host.front().getClass());
        assertEquals(View.GONE, banner());
    }

    @Test
    public void endsAsLostWithoutMovementOrWithoutLocation() throws Exception {
        RecyclerView rows = startRide();
        // Fourteen minutes without any fix leaves the service running; one more minute ends it as
        // lost.
        host.run(14 * 60);
        assertNotNull(host.service(GetOffAlarmService.class));
        host.run(60);
        assertNull(host.service(GetOffAlarmService.class));
        assertEquals("오랫동안 이동이 확인되지 않아 알림을 끝냈습니다.", notificationText(8952));
        assertEquals("하차 알림이 끝났습니다", text(R.id.message));
        host.tap(R.id.close);
        assertNull(notification(8952));
        assertEquals(View.GONE, banner());

        // With GPS off and only the network provider on, picking the destination again is refused
        // with the turn-on-GPS toast and the alarm screen stays in front.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tap(rows, 5);
        assertNull(host.service(GetOffAlarmService.class));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.suggest_turn_on_gps), ShadowToast.getTextOfLatestToast());
        assertEquals(AlarmActivity.class, host.front().getClass());
    }
}
