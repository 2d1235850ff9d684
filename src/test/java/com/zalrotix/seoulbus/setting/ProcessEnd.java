package com.zalrotix.seoulbus.setting;

import com.zalrotix.seoulbus.common.FavoriteSyncManager;
import java.lang.reflect.Field;
import java.time.Clock;
import network.RequestCache;
import stubserver.ApiServer;
import x0.FavoriteRepository;

/** What a new app process would not keep, dropped after a test: the open favourites database, the sync manager, cached answers, a pinned server clock. */
public final class ProcessEnd {
    private ProcessEnd() {}

    public static void reset() throws Exception {
        for (Field f : new Field[] {FavoriteRepository.class.getDeclaredField("database"), FavoriteSyncManager.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        RequestCache.getInstance().clear();
        ApiServer.setClock(Clock.systemUTC());
    }
}
