/*
 * Keeps the local favorites list in step with a server, two ways. The first path is scheduleSync,
 * which runs a sync on a single background thread. The second is a direct call to syncWithServer.
 * Each sync sends locally dirty or deleted items with the last server token, then merges the
 * server's reply into the favorites database in one transaction. The server token and last sync
 * time are held in memory and also stored under two keys in the default SharedPreferences; both
 * reset methods set them to 0. Listeners get a local broadcast with sync_state 0 when a scheduled
 * sync starts and 1 when it ends.
 */
package com.zalrotix.seoulbus.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrotix.seoulbus.application.AppSession;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.db.FavoriteDatabase;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import com.zalrotix.util.ApiClient;
import com.zalrotix.util.ApiConfig;
import com.zalrotix.util.ApiResponse;
import com.zalrotix.util.ApiTarget;
import com.zalrotix.util.BusStopApi;
import com.zalrotix.util.Logger;
import com.zalrotix.util.NamedThreadFactory;
import com.zalrotix.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public enum FavoritesSyncManager {

    /**
     * The constructor runs once, on first access, so GlobalApplication.getContext() must already
     * return a usable context at that point.
     */
    INSTANCE; // Enum implementation of Singleton Pattern

    // region / fields

    volatile long token;

    /**
     * Time in epoch milliseconds of the last successful sync, or 0 if there has been none since
     * the last reset; stored under "favorites_last_synced".
     */
    long lastSyncedAt;

    /**
     * The most recently scheduled sync task, replaced on every scheduleSync call.
     */
    private volatile ScheduledFuture<?> pendingSync;

    /**
     * A single worker thread, so scheduled syncs and resetAsync run one at a time, in the order
     * they become due.
     */
    private ScheduledExecutorService executor;

    /**
     * Held by reset and by every server merge, so a blocking reset cannot interleave with a merge.
     */
    private final Object syncLock = new Object();

    // endregion

    // #region Constructor

    FavoritesSyncManager() {
        executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("FavoritesSync"));
        // Restores token and lastSyncedAt that were stored by an earlier sync.
        loadState();
    }

    private void loadState() {
        Context context = GlobalApplication.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, the same value a reset stores, which means no sync has been
        // done.
        token = prefs.getLong("favorites_token", 0);
        lastSyncedAt = prefs.getLong("favorites_last_synced", 0);
    }

    // #endregion

    // region / public methods

    public Future<?> resetAsync() {
        // Queued on the sync thread, so it waits for any sync already running there; callers can
        // block on the returned Future.
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                FavoriteManager.clear();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getContext());
                token = 0;
                lastSyncedAt = 0;
                PreferenceUtil.apply(prefs.edit()
                        .putLong("favorites_token", 0)
                        .putLong("favorites_last_synced", 0));
            }
        });
    }

    /**
     * Runs on the caller's thread and blocks while a merge holds syncLock.
     */
    public void reset() {
        synchronized (syncLock) {
            List<FavoriteItem> all = FavoriteManager.getAll();

            for (FavoriteItem item : all) {
                FavoriteManager.remove(item);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getContext());
            token = 0;
            lastSyncedAt = 0;
            PreferenceUtil.apply(prefs.edit()
                    .putLong("favorites_token", 0)
                    .putLong("favorites_last_synced", 0));
        }
    }

    /**
     * A zero delay and no forcing; synchronized on the same monitor as scheduleSync.
     */
    public synchronized void syncNow() {
        scheduleSync(0, false);
    }

    public synchronized void scheduleSync(long delayMilliseconds, final boolean forceToUpdate) {
        AppSession appSession = AppSession.INSTANCE;

        // When logged out, nothing is scheduled and pendingSync is left unchanged.
        if (!appSession.isLoggedIn()) {
            return;
        }

        // cancel previous one
        if (pendingSync != null && !pendingSync.isDone()) {
            // cancel(false) only stops a task that has not started yet; a sync already running
            // still completes.
            pendingSync.cancel(false);
        }

        pendingSync = executor.schedule(new Runnable() {
            public void run() {
                // Login is checked again because the session may have ended during the delay.
                if (!AppSession.INSTANCE.isLoggedIn()) {
                    return;
                }

                Context context = GlobalApplication.getContext();
                Intent intent = new Intent("com.zalrotix.seoulbus.broadcast.favoritessync.statechanged");
                // 0 marks the start of a sync; the closing broadcast sends 1 whether or not the
                // sync succeeded.
                intent.putExtra("sync_state", 0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // 즐겨찾기 동기화 실행. 실패했거나 동기화할 것이 없으면 false 반환.
                boolean success;
                try {
                    success = syncWithServer(forceToUpdate);
                } catch (Exception e) {
                    // Every exception is caught here, so the closing broadcast is still sent.
                    Logger.error(e);
                    success = false;
                }

                if (!success) {
                    Logger.warn("Favorites Sync Failed!");
                }

                intent = new Intent("com.zalrotix.seoulbus.broadcast.favoritessync.statechanged");
                intent.putExtra("sync_state", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }, delayMilliseconds, TimeUnit.MILLISECONDS);
    }

    // endregion

    // region / network methods

    final boolean syncWithServer(boolean forceToUpdate) {
        synchronized (syncLock) {
            return syncWithServerLocked(forceToUpdate);
        }
    }

    private boolean syncWithServerLocked(boolean forceToUpdate) {
        // This one snapshot is used both to collect outgoing changes and to match the server's
        // items below.
        List<FavoriteItem> locals = FavoriteManager.getAll();
        List<SyncFavoriteItem> dirty = new ArrayList<>();

        for (FavoriteItem item : locals) {
            // Only items flagged dirty or deleted are sent; unchanged items stay local.
            if (!item.isDirty() && !item.isDeleted()) {
                continue;
            }

            dirty.add(new SyncFavoriteItem(item));
        }

        // forceToUpdate인 경우 로컬에 싱크해야할 것이 없다면 패스시킵니다.
        if (forceToUpdate && dirty.isEmpty()) {
            return false;
        }

        SyncModel model;
        try {
            // The request carries the stored token, 0 on first use, with the pending changes.
            SyncModel syncModel = new SyncModel(token, dirty);
            ApiResponse response = ApiClient.post(ApiConfig.FAVORITES_SYNC_URL, syncModel.serialize());
            // A failed response returns false before any local data or the token changes.
            if (!response.isSuccess()) {
                Logger.error("Sync request not succeed");
                return false;
            }

            model = BusStopApi.fromJson(ApiTarget.API, response.getBody(), SyncModel.class);
        } catch (Exception e) {
            Logger.error(e);
            // An exception during the post or the parse ends in the same false return as a null
            // model.
            model = null;
        }

        if (model == null) {
            return false;
        }

        long newToken = model.token;
        List<SyncFavoriteItem> items = model.items;

        // A token that goes backwards is rejected, but an equal one is accepted: with a stored 42,
        // a reply of 41 returns false and changes nothing, while 42 goes on to merge.
        if (newToken < token) {
            Logger.error("updated token is lower than token");
            return false;
        }

        // region 클라이언트 데이터를 업데이트

        List<FavoriteItem> inserts = new ArrayList<>();
        List<FavoriteItem> updates = new ArrayList<>();
        List<FavoriteItem> deletes = new ArrayList<>();

        // 서버 항목과 일치하는 로컬 항목은 수정 또는 삭제 처리한다.
        for (Iterator<SyncFavoriteItem> iterator = items.iterator(); iterator.hasNext(); ) {
            SyncFavoriteItem serverItem = iterator.next();

            for (FavoriteItem item : locals) {
                boolean isSame = TextUtils.equals(item.getServerId(), serverItem._id) ||
                        (item.getServerId() == null && TextUtils.equals(item.getClientToken(), serverItem.client_token));

                if (isSame) {
                    if (serverItem.deleted) {
                        deletes.add(item);
                    } else {
                        // The server's copy replaces the local one but keeps the local row id, and
                        // is marked clean so it is not sent again.
                        FavoriteItem update = serverItem.toFavoriteItem();
                        update.setId(item.getId());
                        update.setDirty(false);
                        updates.add(update);
                    }

                    // Matched server items are removed, so only server items with no local match
                    // are left in the list.
                    iterator.remove();
                    break;
                }
            }
        }

        // 남은 데이터 모두 추가 처리
        for (SyncFavoriteItem serverItem : items) {
            // Leftover items the server marks deleted are skipped, since no local row exists to
            // remove.
            if (!serverItem.deleted) {
                FavoriteItem insert = serverItem.toFavoriteItem();
                insert.setDirty(false);
                inserts.add(insert);
            }
        }

        FavoriteDatabase db = new FavoriteDatabase(GlobalApplication.getContext());
        db.open();
        // All inserts, updates and deletes run in one transaction, in that order.
        db.runInTransaction(() -> {
            for (FavoriteItem item : inserts) {
                db.insert(item);
            }

            for (FavoriteItem item : updates) {
                db.update(item);
            }

            for (FavoriteItem item : deletes) {
                db.delete(item.getId());
            }
        });
        // Refreshes FavoriteManager from the database once the transaction has run.
        FavoriteManager.reload();
        db.close();

        // The token and time only move forward after the database write, so a failure earlier
        // leaves them as they were.
        token = newToken;
        lastSyncedAt = System.currentTimeMillis();
        PreferenceUtil.apply(PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getContext()).edit()
                .putLong("favorites_token", token)
                .putLong("favorites_last_synced", lastSyncedAt));

        return true;
        // endregion
    }

    /**
     * The request and the response share one JSON shape: a token and a list of items.
     */
    private static class SyncModel implements JSONSerializable {

        @SuppressWarnings("unused")
        public long token;
        @SuppressWarnings("unused")
        public List<SyncFavoriteItem> items;

        /**
         * reserved for JSON deserialization
         */
        @SuppressWarnings("unused")
        private SyncModel() {
        }

        protected SyncModel(long token, List<SyncFavoriteItem> items) {
            this.token = token;
            this.items = items;
        }

        @Override
        public String serialize() {
            return BusStopApi.toJson(ApiTarget.API, this);
        }
    }

    /**
     * A flat JSON form of one favorite, in which only the route or station fields for its type are
     * filled.
     */
    private static class SyncFavoriteItem implements JSONSerializable {

        public String _id;
        public int type;
        public double weight;
        @SuppressWarnings("unused")
        public int region;

        // 종류가 ROUTE거나 STATIONROUTE일 때
        public String route_id;     // 노선 아이디
        public String route_name;   // 노선 이름
        public String route_rid1;   // 1차 지역 코드
        public String route_rname2; // 2차 지역 이름
        public String route_typeid; // 버스 타입 아이디

        // 종류가 STATION나 STATIONROUTE일 때
        public String station_id;      // 정류장 아이디
        public String station_name;    // 정류장 이름
        public String station_rid1;    // 1차 지역 코드
        public String station_rname2;  // 2차 지역 이름
        public String station_typeids;
        public String station_stopid;  // 정류장 its_id (지역 이름 포함)
        @SuppressWarnings("unused")
        public String short_station_id;

        // 종류가 STATIONROUTE 일 떄
        public Integer ord; // 순서

        public String title; // 즐겨찾기 이름

        public String client_token;
        public boolean deleted;

        /**
         * reserved for JSON deserialization
         */
        @SuppressWarnings("unused")
        private SyncFavoriteItem() {
        }

        SyncFavoriteItem(FavoriteItem favoriteItem) {
            FavoriteItemData data = favoriteItem.getData();

            // _id is null until the server has assigned one; client_token is sent so the reply can
            // be matched to this item.
            _id = favoriteItem.getServerId();
            client_token = favoriteItem.getClientToken();
            type = data.getType().code;
            // region is always sent as 0.
            region = 0;

            switch (data.getType()) {
                case ROUTE:
                    route_id = data.getRoute().getId();
                    route_name = data.getRoute().getName();
                    route_rid1 = data.getRoute().getFirstLevelRegionCode();
                    route_rname2 = data.getRoute().getSecondLevelRegionName();
                    route_typeid = data.getRoute().getType();
                    break;

                case STATION:
                    station_id = data.getStation().getId();
                    station_name = data.getStation().getName();
                    station_rid1 = data.getStation().getFirstLevelRegionCode();
                    station_rname2 = data.getStation().getSecondLevelRegionName();
                    station_stopid = data.getStation().getItsIdWithRegionName();
                    // TypeIds 정보가 없음
                    short_station_id = null;
                    station_typeids = null;
                    break;

                case STATIONROUTE:
                    route_id = data.getRoute().getId();
                    route_name = data.getRoute().getName();
                    route_rid1 = data.getRoute().getFirstLevelRegionCode();
                    route_rname2 = data.getRoute().getSecondLevelRegionName();
                    route_typeid = data.getRoute().getType();
                    station_id = data.getStation().getId();
                    station_name = data.getStation().getName();
                    station_rid1 = data.getStation().getFirstLevelRegionCode();
                    station_rname2 = data.getStation().getSecondLevelRegionName();
                    station_stopid = data.getStation().getItsIdWithRegionName();
                    // TypeIds 정보가 없음
                    short_station_id = null;
                    station_typeids = null;

                    // Only STATIONROUTE favorites carry an order.
                    ord = data.getOrder();
                    break;
            }

            title = favoriteItem.getLabel();
            weight = favoriteItem.getWeight();
            // Deleted items are sent with this flag so that the server learns of the removal.
            deleted = favoriteItem.isDeleted();
        }

        /**
         * Rebuilds a FavoriteItem from server data, copying server id, client token and weight.
         * Local row id and dirty flag are left for the caller to set.
         */
        final FavoriteItem toFavoriteItem() {
            FavoriteItemData favoriteItemData = null;

            switch (FavoriteType.fromCode(type)) {
                case ROUTE:
                    BusLine route = new BusLine(route_id, route_rid1, route_rname2, route_name, route_typeid);
                    favoriteItemData = new FavoriteItemData(route);
                    break;

                case STATION:
                    // The sync data holds no position, so the stop gets -1.0 for both coordinates
                    // and an empty string in that slot.
                    BusStop station = new BusStop(station_id, station_rid1, station_rname2, station_name, "", station_stopid, -1.0D, -1.0D, false);
                    favoriteItemData = new FavoriteItemData(station);
                    break;

                case STATIONROUTE:
                    BusLine r = new BusLine(route_id, route_rid1, route_rname2, route_name, route_typeid);

                    BusStop s = new BusStop(station_id, station_rid1, station_rname2, station_name, "", station_stopid, -1.0D, -1.0D, false);

                    favoriteItemData = new FavoriteItemData(s, r, ord);
                    break;
            }

            FavoriteItem item = new FavoriteItem(favoriteItemData, title);
            item.setServerId(_id);
            item.setClientToken(client_token);
            item.setWeight(weight);

            return item;
        }

        @Override
        public String serialize() {
            return BusStopApi.toJson(ApiTarget.API, this);
        }

    }

}
