package com.zalrotix.seoulbus.busstop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Shadows;
import stubserver.ApiServer;

public class BusStopExploreTest extends AppTest {
    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
    static void dump(AppHost host, String tag) {
        Activity a = host.front();
        StringBuilder sb = new StringBuilder();
        if (a != null) texts(a.getWindow().getDecorView(), sb);
        System.out.println("DUMP " + tag + " front=" + (a == null ? null : a.getClass().getSimpleName()) + " acts=" + host.activities() + " toast=" + ShadowToast.getTextOfLatestToast() + "\n  " + sb);
    }
    static void run(AppHost host, int n) throws Exception { for (int i = 0; i < n; i++) { host.run(1); Thread.sleep(150); } }

    @Test
    public void explore() throws Exception {
        ApiServer.setClock(Clock.fixed(ZonedDateTime.of(2025, 6, 2, 8, 0, 0, 0, ZoneId.of("Asia/Seoul")).toInstant(), ZoneId.of("UTC")));
        AppHost host = new AppHost();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("seoulbus://busstop?stopid=11010005&lineid=1100003&order=3")));
        run(host, 8);
        dump(host, "deeplink");
        if (host.front() != null && host.front().findViewById(R.id.expanded_subway_button_wrap) != null) {
            host.front().findViewById(R.id.expanded_subway_button_wrap).performClick();
            run(host, 6);
            dump(host, "subway");
            host.front().finish();
            run(host, 2);
            host.front().findViewById(R.id.expanded_map_button_wrap).performClick();
            run(host, 6);
            dump(host, "map");
        }
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("seoulbus://busstop?stopid=99999999")));
        run(host, 6);
        dump(host, "missing");
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("seoulbuslink://x?stopid=11010001")));
        run(host, 6);
        dump(host, "link");
    }
}
