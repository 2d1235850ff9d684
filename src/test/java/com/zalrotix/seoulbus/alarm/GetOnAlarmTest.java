package com.zalrotix.seoulbus.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.geton.GetOnAlarmService;
import java.time.Clock;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

public class GetOnAlarmTest extends AppTest {

    @Test
    public void explore() throws Exception {
        Clock at = Clock.fixed(ZonedDateTime.of(2025, 3, 12, 10, 0, 0, 0, ZoneId.of("Asia/Seoul")).toInstant(), ZoneId.of("UTC"));
        ApiServer.setClock(at);
        AppHost host = new AppHost();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("seoulbus://alarm?stopid=11010004&lineid=1100001&order=8")));
        for (int i = 0; i < 10; i++) { host.run(1); Thread.sleep(100); }
        System.out.println("FRONT " + host.front() + " " + host.activities());
        RecyclerView rv = host.front().findViewById(R.id.recycler_view);
        System.out.println("ROWS " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.view.View v = rv.getChildAt(i);
            android.widget.TextView t = v.findViewById(R.id.title);
            android.widget.TextView s = v.findViewById(R.id.stops_left);
            android.widget.TextView b = v.findViewById(R.id.alarm_button);
            System.out.println("ROW " + i + " " + (t == null ? null : t.getText()) + " | " + (s == null ? null : s.getText()) + " | " + (b == null ? null : b.getText()));
        }
        rv.getChildAt(0).findViewById(R.id.alarm_button).performClick();
        for (int i = 0; i < 5; i++) { host.run(1); Thread.sleep(100); }
        System.out.println("SERVICE " + host.service(GetOnAlarmService.class) + " toast " + ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(3978);
        System.out.println("NOTIF " + (n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT) + " / " + n.getChannelId()));
        ApiServer.setClock(Clock.offset(at, Duration.ofMinutes(3)));
        for (int i = 0; i < 65; i++) { host.run(1); Thread.sleep(20); }
        n = shadowOf(nm).getNotification(3978);
        System.out.println("NOTIF2 " + (n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT) + " / " + n.getChannelId()));
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.view.View v = rv.getChildAt(i);
            android.widget.TextView t = v.findViewById(R.id.title);
            android.widget.TextView b = v.findViewById(R.id.alarm_button);
            System.out.println("ROW " + i + " " + (t == null ? null : t.getText()) + " | " + (b == null ? null : b.getText()));
        }
        n.actions[0].actionIntent.send();
        for (int i = 0; i < 3; i++) { host.run(1); Thread.sleep(50); }
        System.out.println("AFTER END service " + host.service(GetOnAlarmService.class) + " toast " + ShadowToast.getTextOfLatestToast() + " notif " + shadowOf(nm).getNotification(3978));
    }
}
