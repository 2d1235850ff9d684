/*
 * Runs a two-way sync between favorites in the legacy local database and a server, using a numeric
 * token kept in preferences. A sync loads all local rows and uploads the dirty or deleted ones
 * with the last token. It blocks the worker thread until the request's callback fires, then
 * matches the returned items to local rows by server id or by client token. Matches become updates
 * or deletes, unmatched items not marked deleted become inserts, and all are written in one
 * runInTransaction call before the new token and sync time are stored. Token and time are read
 * from preferences at construction and again at each syncNow.
 */
package com.zalrotix.seoulbus.legacy;

import android.text.TextUtils;

import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.JSONSerializable;
import callback.ArrivalCallback;
import util.Logger;
import util.JsonUtil;
import com.zalrotix.seoulbus.legacy.http.LegacyFavoriteSyncRequest;
import com.zalrotix.seoulbus.legacy.data.LegacyFavoriteDb;
import com.zalrotix.seoulbus.legacy.data.LegacySyncPrefs;
import com.zalrotix.seoulbus.legacy.model.api.LegacySyncFavoriteItem;
import com.zalrotix.seoulbus.legacy.model.storage.LegacyFavoriteItem;
import com.zalrotix.seoulbus.model.api.ApiError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class LegacyFavoriteSyncManager {
    /**
     * Created on the first getInstance call; the constructor reads the stored token and sync time.
     */
    private static LegacyFavoriteSyncManager instance = null;
    /**
     * Sent with each request and replaced by the server's token after changes are applied. Being
     * volatile, a value reloaded by syncNow on the caller's thread is visible to the background
     * thread.
     */
    private volatile long lastToken;
    private long lastSyncTime;

    private LegacyFavoriteSyncManager () {
        loadSyncPrefs();
    }

    public static LegacyFavoriteSyncManager getInstance() {
        if (instance == null) instance = new LegacyFavoriteSyncManager();
        return instance;
    }

    /**
     * Returns an empty list when the favorites table does not exist, so nothing is uploaded. The
     * database is closed after reading if it is still open.
     */
    private List<LegacyFavoriteItem> loadFavorites() {
        LegacyFavoriteDb db = new LegacyFavoriteDb(GlobalApplication.getInstance());
        List<LegacyFavoriteItem> items = new ArrayList<LegacyFavoriteItem>();

        db.open();

        if (db.hasTable()) {
            items = db.getAllFavorites();
        }

        if (db.isOpen()) {
            db.close();
        }

        return items;
    }

    private void loadSyncPrefs() {
        lastToken = LegacySyncPrefs.getInstance().getLastToken();
        lastSyncTime = LegacySyncPrefs.getInstance().getLastSyncTime();
    }

    /**
     * Returns false when the request reports failure or error, or throws before a callback marks
     * success. Otherwise it returns true: with no server URL, with nothing to send while
     * skipIfEmptyList is set, when the reply parses to null or fails to parse, when the returned
     * token is older, and after applying changes. A null or empty url falls back to the stored
     * server URL.
     */
    private boolean syncFavorites(String url, boolean skipIfEmptyList) {
        List<LegacyFavoriteItem> localItems = loadFavorites();
        List<LegacySyncFavoriteItem> items = new ArrayList<>();

        if (TextUtils.isEmpty(url)) {
            url = LegacySyncPrefs.getInstance().getServerUrl();
        }

        if (TextUtils.isEmpty(url)) {
            return true;
        }

        // Only changed rows are uploaded; rows marked deleted are still in the local list, so
        // their deletion can be sent.
        for (LegacyFavoriteItem item : localItems) {
            if (item.isDirty() || item.isDeleted()) {
                LegacySyncFavoriteItem dto = new LegacySyncFavoriteItem(item);
                items.add(dto);
            }
        }

        // When skipIfEmptyList is false, an empty upload is still sent, so the reply can still
        // bring remote changes to apply.
        if (items.isEmpty() && skipIfEmptyList) {
            return true;
        }

        SyncModel syncModel;
        final AtomicBoolean success = new AtomicBoolean(false);

        try {
            final StringBuilder responseBody = new StringBuilder();

            SyncModel requestModel = new SyncModel(lastToken, items);
            // The latch has a count of one, so this thread waits until a callback counts it down.
            // Only then are responseBody and success read.
            final CountDownLatch latch = new CountDownLatch(1);
            LegacyFavoriteSyncRequest request = new LegacyFavoriteSyncRequest(new ArrivalCallback() {
                @Override
                public void onSuccess(String body) {
                    responseBody.append(body);
                    success.set(true);
                    latch.countDown();
                }

                @Override
                public void onFailure() {
                    success.set(false);
                    latch.countDown();
                }

                @Override
                public void onError(ApiError apiError) {
                    success.set(false);
                    latch.countDown();
                }
            }, requestModel, url);

            request.execute();

            try {
                latch.await();
            } catch (Exception ignored) {
            }

            // After a failure responseBody is empty; whatever parsing does with it, the success
            // check below returns false.
            syncModel = JsonUtil.fromJson(JsonUtil.JsonMode.API, responseBody.toString(), SyncModel.class);

        } catch (Exception e) {
            Logger.error(e);
            syncModel = null;
        }

        if (!success.get()) {
            return false;
        }

        // A successful request whose body parses to null counts as success, but nothing is applied
        // and the token stays the same.
        if (syncModel == null)  {
            return true;
        }

        long updatedSyncToken = syncModel.token;
        List<LegacySyncFavoriteItem> remoteItems = syncModel.items;

        // A token lower than the one sent is ignored but still reported as success; an equal token
        // is applied.
        if (updatedSyncToken < lastToken) {
            Logger.warn("updated token is lower than token");
            return true;
        }

        final List<LegacyFavoriteItem> added = new ArrayList<>();
        final List<LegacyFavoriteItem> updated = new ArrayList<>();
        final List<LegacyFavoriteItem> deleted = new ArrayList<>();

        // A remote item matches a local row by equal server id, or by equal client token when the
        // row has no server id. Only the first matching row is used, and the matched item is
        // removed, so afterwards remoteItems holds only unmatched items. TextUtils.equals treats
        // two nulls as equal, so a row and an item that both lack a server id match on the first
        // test. Example: a row with a null server id and client token c1, and an item with _id s9
        // and token c1, match on the token test.
        Iterator<LegacySyncFavoriteItem> iterator = remoteItems.iterator();
        while(iterator.hasNext()) {
            LegacySyncFavoriteItem dto = iterator.next();
            for (LegacyFavoriteItem item : localItems) {
                if (TextUtils.equals(item.getServerId(), dto._id) || (item.getServerId() == null && TextUtils.equals(item.getClientToken(), dto.client_token))) {
                    if (dto.deleted) {
                        deleted.add(item);
                    } else {
                        // The server's data goes into a new item that keeps the local row id, so
                        // updateFavorite rewrites that row, and dirty is cleared so the row is not
                        // uploaded again.
                        LegacyFavoriteItem tempItem = dto.toFavoriteItem();
                        tempItem.setRowId(item.getRowId());
                        tempItem.setDirty(false);
                        updated.add(tempItem);
                    }
                    iterator.remove();
                    break;
                }
            }
        }

        // Leftover items have no local row; those marked deleted are dropped because there is no
        // local row to remove.
        for (LegacySyncFavoriteItem dto : remoteItems) {
            if (!dto.deleted) {
                LegacyFavoriteItem tempItem = dto.toFavoriteItem();
                tempItem.setDirty(false);
                added.add(tempItem);
            }
        }

        final LegacyFavoriteDb db = new LegacyFavoriteDb(GlobalApplication.getInstance());
        db.open();

        // Inserts run first, then updates, then deletes by row id.
        db.runInTransaction(new Runnable() {
            @Override
            public void run() {
                for (LegacyFavoriteItem item : added) {
                    db.insertFavorite(item);
                }
                for (LegacyFavoriteItem item : updated) {
                    db.updateFavorite(item);
                }
                for (LegacyFavoriteItem item : deleted) {
                    db.deleteFavorite(item.getRowId());
                }
            }
        });

        if(db.isOpen()) db.close();

        // The token and time are saved only after the writes, so any earlier return keeps the old
        // token for the next request.
        lastToken = updatedSyncToken;
        lastSyncTime = System.currentTimeMillis();
        LegacySyncPrefs.getInstance().setLastSyncTime(lastSyncTime);
        LegacySyncPrefs.getInstance().setLastToken(lastToken);

        return true;
    }

    /**
     * Runs on the calling thread and blocks until the server answers; any exception is swallowed
     * and reported as false.
     */
    public boolean sync(boolean skipIfEmptyList) {
        boolean result = false;
        try {
            result = syncFavorites(null, skipIfEmptyList);
        } catch (Exception ignored) {
        }

        return result;
    }

    /** Runs {@link #sync(boolean)} (nothing skipped) off the calling thread, from the stored token. */
    public void syncNow() {
        loadSyncPrefs();
        executor.BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sync(false);
            }
        });
    }

    /**
     * Carries both the request (lastToken plus changed items) and the reply (new token plus remote
     * items).
     */
    public static class SyncModel implements JSONSerializable {
        public long token;
        public List<LegacySyncFavoriteItem> items;

        private SyncModel() {

        }

        public String serialize() {
            return JsonUtil.toJson(JsonUtil.JsonMode.API, this);
        }

        protected SyncModel(long token, List<LegacySyncFavoriteItem> items) {
            this.token = token;
            this.items = items;
        }
    }
}
