package com.zalrotix.seoulbus;

import com.squareup.picasso.Picasso;
import com.zalrotix.seoulbus.common.FavoriteSyncManager;
import com.zalrotix.seoulbus.common.MessageUtil;
import java.lang.reflect.Field;
import java.time.Clock;
import network.RequestCache;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.ApiServer;
import x0.FavoriteRepository;

/**
 * Base of the tests that run the app: the API server replacement for the class, and after each
 * test the process-wide state that a new app process would not have.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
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
        ApiServer.setClock(Clock.systemUTC());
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
