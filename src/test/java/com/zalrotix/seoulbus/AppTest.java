package com.zalrotix.seoulbus;

import com.squareup.picasso.Picasso;
import com.zalrotix.seoulbus.common.FavoriteSyncManager;
import com.zalrotix.seoulbus.common.MessageUtil;
import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import network.RequestCache;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.ApiServer;
import x0.FavoriteRepository;

/**
 * Base of the tests that run the app: the API server replacement for the class, and after each
 * test the process-wide state that a new app process would not have. The server's clock stands at one daytime
 * moment unless a test sets its own, so that answers don't change with the hour of the run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ApiServer server;
    /** Monday 2 June 2025, 10:00 in Seoul. */
    public static final Clock DAYTIME = Clock.fixed(Instant.parse("2025-06-02T10:00:00+09:00"), ZoneOffset.UTC);

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pinClock() {
        ApiServer.setClock(DAYTIME);
    }

    @After
    public void endProcess() throws Exception {
        clearStatic(Picasso.class, "singleton");
        newProcess();
    }

    /** Drops what a new app process would not have (also in mid-test, where a test kills the process). */
    public static void newProcess() throws Exception {
        clearStatic(FavoriteSyncManager.class, "instance");
        clearStatic(FavoriteRepository.class, "database");
        RequestCache.getInstance().clear();
        eventbus.EventBus.clear();
        Field bus = eventbus.EventBus.class.getDeclaredField("BUS");
        bus.setAccessible(true);
        for (String map : new String[] {"subscriptionsByEventType", "typesBySubscriber", "stickyEvents"}) {
            Field f = org.greenrobot.eventbus.EventBus.class.getDeclaredField(map);
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(bus.get(null))).clear();
        }
        clearStatic(MessageUtil.class, "tts");
        Field ready = MessageUtil.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.set(null, false);
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
