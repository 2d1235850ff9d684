/*
 * Keeps the local favorites store in step with a server by exchanging changed items over HTTP on
 * one background thread. A lazily created singleton loads the last server token and sync time from
 * preferences when it is built. scheduleSync queues a task on the single-thread executor,
 * cancelling a pending one first, and that task calls performSync. performSync sends dirty or
 * deleted items with the current token and checks that the reply's token does not go backwards. It
 * then saves the new token and time, and matches returned items against local ones to build
 * insert, update and delete lists that go to the repository in one call.
 */
package com.zalrotix.seoulbus.common;

import android.text.TextUtils;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.http.task.HttpRequestTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.api.SyncFavoriteItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import crash.CrashReporter;

import util.JsonUtil;
import util.Logger;
import util.NamedThreadFactory;
import util.ToastUtils;

import okhttp3.Response;

import x0.FavoriteRepository;

import event.AppEvents;

import prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FavoriteSyncManager {
    /**
     * One worker thread, so sync tasks never overlap. Tasks wait in its queue, and the task that
     * finishes checks that queue to decide whether to announce completion.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("FavoritesSync"));

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static FavoriteSyncManager instance = null;

    /**
     * Handle of the most recently scheduled task, kept so a newer request can cancel it while it
     * is still waiting.
     */
    private Future<?> syncFuture = null;

    /**
     * Wall-clock millis of the last accepted sync response. It is saved together with the token
     * after each accepted reply and is zeroed by clearSyncState.
     */
    private long lastSyncTime;
    /**
     * Server timestamp from the last accepted response, sent back as client_timestamp on the next
     * request. It is volatile so that a reset from clearSyncState is seen by the sync thread.
     */
    private volatile long serverToken;


    private FavoriteSyncManager() {
        loadSyncState();

    }

    /**
     * Restores both values saved after the last sync, so a restarted process continues from the
     * same token.
     */
    private void loadSyncState() {
        serverToken = AppPreferences.getSyncToken();
        lastSyncTime = AppPreferences.getLastSyncTime();

    }

    public static FavoriteSyncManager getInstance() {
        if (instance == null) {
            instance = new FavoriteSyncManager();
        }

        return instance;
    }

    /**
     * Request body: the stored server token goes out under client_timestamp, together with the
     * items that changed locally.
     */
    public static class SyncRequestModel implements JSONSerializable {

        @JsonProperty("client_timestamp")
        public long mClientTimeStamp;

        @JsonProperty("items")
        public List<SyncFavoriteItem> mItems;

        protected SyncRequestModel(long token, List<SyncFavoriteItem> items) {
            mClientTimeStamp = token;
            mItems = items;
        }

        public String serialize() {
            return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
        }
    }

    /**
     * Response body. The defaults of 0 and null remain if the server omits a field.
     */
    public static class SyncResponseModel implements JSONSerializable {
        @JsonProperty("server_timestamp")
        public long mServerTimeStamp = 0L;

        @JsonProperty("items")
        public List<SyncFavoriteItem> mItems = null;

        public String serialize() {
            return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
        }
    }


    /**
     * 서버 Sync 프로토콜을 이용하여 DB 동기화 작업이 수행된다.
     *
     * @param dirtyOnly true이면 변경된 항목이 없을 때 동기화하지 않고 false를 반환한다.
     *
     * @return Sync작업이 성공적으로 완료되었으면 true (데이터 수정이 있었든 없든
     * 성공적으로 완료된 경우 true.
     */
    private boolean performSync(List<FavoriteItem> allFavorites, boolean dirtyOnly) {
        // With no list given, the favorites are read from the repository.
        if (allFavorites == null) {
            allFavorites = FavoriteRepository.getFavorites(false);
        }

        final List<SyncFavoriteItem> syncList = new ArrayList<SyncFavoriteItem>();
        // Only items that are dirty or marked deleted are sent. For example, of five favorites
        // where one is dirty and one is deleted, the request carries two.
        for (FavoriteItem item : allFavorites) {
            if (!item.isDirty() && !item.isDeleted()) {
                continue;
            }
            syncList.add(new SyncFavoriteItem(item));
        }

        // When dirtyOnly is false, an empty list is still sent, so the server can return changes
        // made elsewhere.
        if (dirtyOnly && syncList.isEmpty()) {
            Logger.debug("[SYNC] no dirty item");
            return false;
        }

        SyncResponseModel resModel = null;

        try {
            SyncRequestModel reqModel = new SyncRequestModel(serverToken, syncList);
            HttpRequestTask task = new HttpRequestTask(null, reqModel);
            Response response = task.execute();

            // Any non-200 status ends the sync with false and leaves the token, the time and the
            // local items untouched.
            if (response.code() != 200) {
                if (response.code() == 400) {
                    try {
                        ApiError error = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, response.body().string(), new TypeReference<ApiError>() {
                        });
                        // A 400 reply whose error code is 4205 shows the session-closed message,
                        // logs the user out and broadcasts the session-closed event.
                        if (error.getCode() == 4205) {
                            ToastUtils.show(R.string.login_error_bus_session_closed);
                            UserSession.instance.logout();
                            AppEvents.notifySessionClosed();
                        }
                    } catch (Throwable e) {
                        // Failures while reading the error body are only reported, so the method
                        // still returns false below.
                        CrashReporter.report(e);
                    }
                }

                Logger.warn("sync resp code is not 200 - " + response.code());
                return false;
            }

            resModel = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, response.body().string(), new TypeReference<SyncResponseModel>() {
            });

        } catch (Exception e) {
            // Network and parse errors are swallowed here. resModel stays null, and the check
            // below returns false.
            Logger.error("[SYNC] sync failed " + e.toString());

        }
        if (resModel == null) {
            Logger.debug("[SYNC] no sync response.");
            return false;
        }

        long serverToken = resModel.mServerTimeStamp;
        List<SyncFavoriteItem> items = resModel.mItems;

        // A reply older than the stored token is rejected, while an equal token is accepted. For
        // example, with 500 stored, a reply of 499 returns false with nothing saved, and a reply
        // of 500 proceeds.
        if (serverToken < this.serverToken) {
            Logger.warn("[SYNC] updated token is lower than token - " + serverToken + " <= " + this.serverToken);
            return false;
        }

        // The token and time are saved before the local items are applied.
        this.serverToken = serverToken;
        lastSyncTime = System.currentTimeMillis();

        // 동기화 이후 상태저장
        AppPreferences.setSyncToken(this.serverToken);
        AppPreferences.setLastSyncTime(lastSyncTime);

        final List<FavoriteItem> insertList = new ArrayList<>();
        final List<FavoriteItem> updateList = new ArrayList<>();
        final List<FavoriteItem> deleteList = new ArrayList<>();
        // Server items that match a local favorite are removed from items, leaving only unmatched
        // ones for the insert pass below.
        Iterator<SyncFavoriteItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            SyncFavoriteItem si = iterator.next();
            for (FavoriteItem fi : allFavorites) {
                // A match is by server id or, for a local item that has no server id yet, by the
                // client token it was created with.
                if (TextUtils.equals(fi.getServerId(), si._id) || (fi.getServerId() == null && TextUtils.equals(fi.getClientToken(), si.client_token))) {
                    if (si.deleted) {
                        deleteList.add(fi);

                    } else {
                        // The server copy replaces the local one but keeps its row id, so the
                        // repository changes the same row. It is marked clean so it is not sent
                        // again.
                        FavoriteItem newFi = si.toFavoriteItem();
                        newFi.setRowId(fi.getRowId());
                        newFi.setDirty(false);
                        updateList.add(newFi);
                    }
                    // Only the first matching local item is used for each server item.
                    iterator.remove();
                    break;
                }
            }
        }

        // Items still left are new to this device. Deleted ones among them are dropped because
        // there is nothing local to delete.
        for (SyncFavoriteItem si : items) {
            if (!si.deleted) {
                FavoriteItem fi = si.toFavoriteItem();
                fi.setDirty(false);
                insertList.add(fi);
            }
        }

        FavoriteRepository.applySyncResult(insertList, updateList, deleteList);

        Logger.debug("[SYNC] > END SYNC");
        return true;
    }

    /**
     * Replaces any pending sync with a new one that runs after delay milliseconds. If no user is
     * logged in, it reports a failed finish at once and schedules nothing.
     */
    public void scheduleSync(final boolean dirtyOnly, long delay) {
        Logger.debug("[SYNC] requestSync()");
        if (!UserSession.instance.isLoggedIn()) {
            Logger.debug("[SYNC] not logged in..");
            AppEvents.notifySyncFinished(false);
            return;
        }

        // A task that is still waiting is cancelled without interrupting one that is already
        // running. purge removes it from the queue, so the queue-size check in the task sees only
        // live tasks.
        if (syncFuture != null && !syncFuture.isDone()) {
            syncFuture.cancel(false);
            executor.purge();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    success = performSync(null, dirtyOnly);
                } catch (Exception e) {
                    Logger.logException(e);
                }
                if (!success) {
                    Logger.error("[SYNC] Favorites Sync Failed!");
                }
                // Finish is announced only when no other sync is queued, so back-to-back requests
                // produce a single notification, from the last one.
                if (executor.getQueue().size() < 1) {
                    AppEvents.notifySyncFinished(success);
                }
            }
        };
        syncFuture = executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Zeroes the token and time both in memory and in preferences. The next request then sends
     * client_timestamp 0, and any server token, even 0, passes the ordering check.
     */
    public void clearSyncState() {
        serverToken = 0;
        lastSyncTime = 0;
        AppPreferences.setSyncToken(0L);
        AppPreferences.setLastSyncTime(0L);
    }

    /**
     * Equivalent to scheduleSync with no delay.
     */
    public void requestSyncNow(boolean dirtyOnly) {
        scheduleSync(dirtyOnly, 0);
    }
}
