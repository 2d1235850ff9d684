package com.zalrotix.seoulbus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.login.VideoSplashActivity;
import org.junit.Test;

/** The start: launcher, splash, the intro once, then home; home's tip on the first start. */
public class StartTest extends AppTest {

    @Test
    public void firstStartShowsTheIntroOnceThenHome() throws Exception {
        AppHost host = AppHost.launch();
        assertEquals(VideoSplashActivity.class, host.front().getClass());

        assertTrue(host.tap(R.id.start_button));
        assertEquals(MainActivity.class, host.front().getClass());
        View search = host.front().findViewById(R.id.dummy_search);
        assertTrue(search.isShown());
        assertTrue(host.front().findViewById(R.id.empty_wrap).isShown());
        // Home's tip shows on the first start.
        host.run(2);
        assertTrue(host.front().findViewById(R.id.launch_count_notice).isShown());

        // A start after that goes straight to home, without the tip.
        AppHost again = AppHost.launch();
        assertEquals(MainActivity.class, again.front().getClass());
        again.run(2);
        assertEquals(View.GONE, again.front().findViewById(R.id.launch_count_notice).getVisibility());
    }

    @Test
    public void doubleBackOnTheIntroEndsTheApp() throws Exception {
        AppHost host = AppHost.launch();
        host.front().onBackPressed();
        host.run(1);
        assertEquals(VideoSplashActivity.class, host.front().getClass());
        host.front().onBackPressed();
        host.run(2);
        assertTrue(host.activities().isEmpty());
    }
}
