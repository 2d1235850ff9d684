package com.zalrotix.seoulbus.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "ko-w360dp-h640dp-xhdpi")
public class FavExploreTest extends AppTest {
    static void dump(String tag, AppHost host) {
        Activity a = host.front();
        System.out.println("[x] " + tag + " front=" + (a == null ? null : a.getClass().getSimpleName()) + " toast=" + ShadowToast.getTextOfLatestToast() + " stack=" + host.activities());
        if (a != null) texts(a.getWindow().getDecorView());
    }
    static void texts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("[x]   " + ((TextView) v).getText().toString().replace('\n', '|'));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
    }

    @Test
    public void explore() throws Exception {
        AppHost host = AppHost.launch();
        host.tap(R.id.start_button);
        dump("home", host);
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("seoulbus://busstop?stopid=11010001")));
        host.run(4);
        dump("stop", host);
        System.out.println("[x] tap star " + host.tap(R.id.expanded_favorite_wrap));
        dump("stop after star", host);
        host.front().onBackPressed(); host.run(2);
        dump("after back", host);
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("seoulbus://bus?lineid=1100003")));
        host.run(4);
        dump("line", host);
        System.out.println("[x] tap star " + host.tap(R.id.expanded_favorite_wrap));
        dump("line after star", host);
        host.front().onBackPressed(); host.run(2);
        host.run(3);
        dump("home2", host);
    }
}
