package com.zalrotix.seoulbus.favorites;

import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.legacy.data.LegacyFavoriteDb;
import com.zalrotix.seoulbus.legacy.model.storage.LegacyFavoriteItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites of the older tab screen: the rows of the older favourites table
 * (LegacyFavoriteDb), which LegacyFavoriteSyncManager syncs with the server. getItems keeps the
 * rows read last; reload reads them again.
 */
public class FavoriteManager {
    private static List<LegacyFavoriteItem> items;

    private FavoriteManager() {
    }

    public static synchronized List<LegacyFavoriteItem> getItems() {
        if (items == null) {
            reload();
        }
        return items;
    }

    public static synchronized void reload() {
        LegacyFavoriteDb db = new LegacyFavoriteDb(GlobalApplication.getInstance());
        db.open();
        items = db.hasTable() ? db.getAllFavorites() : new ArrayList<LegacyFavoriteItem>();
        if (db.isOpen()) {
            db.close();
        }
    }

    /** Drops every favourite of the older table. */
    public static synchronized void clear() {
        final LegacyFavoriteDb db = new LegacyFavoriteDb(GlobalApplication.getInstance());
        db.open();
        if (db.hasTable()) {
            final List<LegacyFavoriteItem> all = db.getAllFavorites();
            db.runInTransaction(new Runnable() {
                @Override
                public void run() {
                    for (LegacyFavoriteItem item : all) {
                        db.deleteFavorite(item.getRowId());
                    }
                }
            });
        }
        if (db.isOpen()) {
            db.close();
        }
        items = new ArrayList<LegacyFavoriteItem>();
    }
}
