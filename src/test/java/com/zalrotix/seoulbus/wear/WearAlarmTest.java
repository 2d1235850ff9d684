/*
 * Tests the get-on alarm as a watch sees it. Messages reach the phone through WearLink, the phone
 * posts notifications for the watch, and the test taps their wearable actions by starting the
 * saved intents on AppHost. askNextBus plays the bus-passed message and then the next-bus action.
 * The tests then check the alarm service, the reply sent back on the link, and the toasts or
 * notifications that follow. Server time is pinned at 10:00 Seoul time and ApiUrls is read again
 * before each test.
 */
package com.zalrotix.seoulbus.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import androidx.core.app.NotificationCompat;
import api.ApiUrls;
import com.kakao.bus.shared.wear.WearNotificationMessageBuilder;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.alarm.geton.GetOnAlarmService;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

/** The get-on alarm on the watch: its notifications from the phone and the wearer's commands back. */
public class WearAlarmTest extends AppTest {
    private static final String LINE = "1100001";
    private AppHost host;
    private WearLink link;

    @Before
    public void setUp() throws Exception {
        ApiServer.setClock(Clock.fixed(LocalDateTime.parse("2025-06-02T10:00").atZone(ZoneId.of("Asia/Seoul")).toInstant(), ZoneOffset.UTC));
        ApiUrls.init(); // this class's server; the app reads the setting only once per process
        // A bare host with no home launched; screens only come up through tapped notification
        // intents.
        host = new AppHost();
        link = new WearLink();
    }

    private Notification watchNotification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification posted with this id from the shadow manager, or null once it
        // has been cancelled.
        return shadowOf(nm).getNotification(id);
    }

    /** The wearer taps an action of a watch notification: the progress screen sends its command. */
    private Activity tap(Notification n, int action) throws Exception {
        // The actions come from the wearable extender, which the watch shows, not from the phone's
        // own actions. The PendingIntent's saved intent is started so its screen comes to the
        // front.
        NotificationCompat.Action a = new NotificationCompat.WearableExtender(n).getActions().get(action);
        host.start(shadowOf(a.getActionIntent()).getSavedIntent());
        return host.front();
    }

    /** The phone tells the watch that the bus has passed; the wearer asks for the next bus. */
    private Activity askNextBus(String stopId, int order) throws Exception {
        link.deliver("com.zalrotix.seoulbus.wear", "/kb-wear/get_on/passed",
                new WearNotificationMessageBuilder().busName("472").busId(LINE).busStopId(stopId).order(order).build());
        link.run(1);
        // After the passed message, notification 3341 offers the next-bus action as action 0.
        Activity progress = tap(watchNotification(3341), 0);
        link.run(8);
        return progress;
    }

    @Test
    public void nextBusFromTheWatchRestartsTheAlarmWhichTheWatchShowsAndStops() throws Exception {
        Activity progress = askNextBus("11010003", 7);

        GetOnAlarmService alarm = link.service(GetOnAlarmService.class);
        assertEquals(LINE, alarm.getBus().getId());
        assertEquals("11010003", alarm.getStop().getId());
        // The link records the exact reply sent on the result path, here the one carrying rc 100.
        assertTrue(link.delivered.contains("/kb-wear/get_on/passed/next/result {\"i\":null,\"v\":\"None\",\"d\":{\"rc\":100}}"));
        assertTrue(progress.isFinishing());
        // Once the alarm restarts, the progress screen finishes and the passed notification is
        // cancelled.
        assertNull(watchNotification(3341));

        Notification ongoing = watchNotification(3340);
        assertEquals("472 승차 알림", ongoing.extras.getString(Notification.EXTRA_TITLE));
        // The ongoing notification 3340 names the line and gives the arrival time and stops away.
        assertEquals("3분 뒤 도착 (2정류장 전)", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Its first action stops the alarm: the service is gone, the notification is cancelled and
        // the screen finishes.
        Activity stop = tap(ongoing, 0);
        link.run(3);
        assertNull(link.service(GetOnAlarmService.class));
        assertNull(watchNotification(3340));
        assertTrue(stop.isFinishing());
    }

    @Test
    public void nextBusResultCodes() throws Exception {
        // Three stop and order pairs draw three different server outcomes, each shown as a toast.
        askNextBus("11010001", 6);
        assertEquals("다음 버스가 곧 도착합니다.", ShadowToast.getTextOfLatestToast());
        askNextBus("11010012", 1);
        assertEquals("다음 버스의 도착 정보가 없습니다.", ShadowToast.getTextOfLatestToast());
        askNextBus("99999999", 6);
        assertEquals("알 수 없는 오류가 발생했습니다.", ShadowToast.getTextOfLatestToast());
        // None of the three failed requests leaves an alarm service running.
        assertNull(link.service(GetOnAlarmService.class));
    }
}
