/*
 * Synchronizes the locally stored favorites with a server sync endpoint. run gathers modified or
 * deleted favorites, posts them together with the stored sync token, and merges the items the
 * server returns into the favorites database. LegacySyncFavoriteItem is the wire form that
 * converts to and from LegacyFavoriteItem, and LegacySyncModel carries the token and item list in
 * both the request and the response. The constructor reads the token and last sync time from the
 * default shared preferences, and a completed merge writes them back. The optional latch lets a
 * waiting caller continue once run has finished.
 */
package com.zalrotix.seoulbus.migration.task;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zalrotix.common.ApiClient;
import com.zalrotix.common.ApiConfig;
import com.zalrotix.common.ApiResponse;
import com.zalrotix.common.ApiTarget;
import com.zalrotix.common.BusStopApi;
import com.zalrotix.common.Logger;
import com.zalrotix.common.PreferenceUtil;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.database.FavoriteDatabase;
import com.zalrotix.seoulbus.favorites.FavoriteManager;
import com.zalrotix.seoulbus.favorites.FavoriteType;
import com.zalrotix.seoulbus.migration.model.legacy.LegacyFavoriteItem;
import com.zalrotix.seoulbus.migration.model.legacy.LegacyFavoriteItemData;
import com.zalrotix.seoulbus.migration.model.legacy.LegacyRoute;
import com.zalrotix.seoulbus.migration.model.legacy.LegacyStation;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LegacyFavoriteSyncTask implements Runnable {
	/**
	 * When true, run sends every favorite that is modified or deleted. When false it sends an
	 * empty list, so the request only fetches server state. The constructor starts it as true.
	 */
	private boolean selectPending;	
	/**
	 * May be null. Each handled exit of run counts it down once.
	 */
	CountDownLatch latch;
	
	static class LegacySyncFavoriteItem implements JSONSerializable {
		public String _id;
		public String client_token;
		public int type;
		public int region;		
		public String station_id;
		public String short_station_id;
		public String route_id;
		public Integer ord;
		public String title;
		public double weight;
		public boolean deleted;
		
		/**
		 * The favorite type decides which of station, route and ord go into the data. Fields that
		 * do not belong to that type are ignored.
		 */
		final LegacyFavoriteItem toFavoriteItem() {
			LegacyFavoriteItemData data = null;
			FavoriteType type_ = FavoriteType.fromValue(type);
			switch (type_) {
			case ROUTE:
				LegacyRoute lr = new LegacyRoute();
				lr.mRegion = region;
				lr.mRouteId = route_id;
				data = new LegacyFavoriteItemData(lr);				
				break;
			case STATION:
				LegacyStation ls = new LegacyStation();
				ls.mRegion = region;
				ls.mStationId = station_id;
				ls.mShortStationId = short_station_id;
				data = new LegacyFavoriteItemData(ls);
				break;
			case STATIONROUTE:
				LegacyStation lsr_ls = new LegacyStation();
				lsr_ls.mRegion = region;
				lsr_ls.mStationId = station_id;
				lsr_ls.mShortStationId = short_station_id;
				LegacyRoute lsr_lr = new LegacyRoute();
				lsr_lr.mRegion = region;
				lsr_lr.mRouteId = route_id;
				// ord is an Integer, so a null from the server is passed through unchanged.
				data = new LegacyFavoriteItemData(lsr_ls, lsr_lr, ord);
				break;
			}
			LegacyFavoriteItem favoriteItem = new LegacyFavoriteItem(data, title);
			favoriteItem.setServerId(_id);
			favoriteItem.setClientToken(client_token);
			favoriteItem.setWeight(weight);
			return favoriteItem;			
		}
		
		@Override
		public String serialize() {
			return BusStopApi.toJson(ApiTarget.API, this);
		}
		
		private LegacySyncFavoriteItem() {
			
		}
		
		/**
		 * Fills only the fields that the item's type uses, so a ROUTE item leaves station_id,
		 * short_station_id and ord unset.
		 */
		LegacySyncFavoriteItem(LegacyFavoriteItem favoriteItem) {
			LegacyFavoriteItemData data = favoriteItem.getData();
			_id = favoriteItem.getServerId();
			client_token = favoriteItem.getClientToken();
			type = data.getType().value;
			region = data.getRegion();
			switch (data.getType()) {
			case STATION:
				station_id = data.getStation().mStationId;
				short_station_id = data.getStation().mShortStationId;
				break;
			case ROUTE:
				route_id = data.getRoute().mRouteId;
				break;
			case STATIONROUTE:
				route_id = data.getRoute().mRouteId;
				station_id = data.getStation().mStationId;
				short_station_id = data.getStation().mShortStationId;
				ord = data.getOrd();
				break;
			}
			title = favoriteItem.getTitle();
			weight = favoriteItem.getWeight();
			deleted = favoriteItem.isDeleted();
		}
	}
	
	/**
	 * The same shape serves as the request body and as the parsed response: the client's token
	 * with its pending items, or the server's token with the items to apply.
	 */
	static class LegacySyncModel implements JSONSerializable {
		public long token;
		public List<LegacySyncFavoriteItem> items;
		protected LegacySyncModel(long token,
				List<LegacySyncFavoriteItem> items) {
			this.token = token;
			this.items = items;
		}
		private LegacySyncModel() {
			
		}
		@Override
		public String serialize() {
			return BusStopApi.toJson(ApiTarget.API, this);
		}		
	}
	
	private volatile long syncToken;
	private long lastSyncedAt;
	
	public void setSelectPending(boolean value) {
		this.selectPending = value;
	}

	public LegacyFavoriteSyncTask(CountDownLatch latch) {
		this.latch = latch;
		selectPending = true;
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(GlobalApplication.getContext());
		// Defaults to 0 before the first successful sync.
		syncToken = pref.getLong("legacy_favorites_token", 0);
		lastSyncedAt = pref.getLong("legacy_favorites_last_synced", 0);
	}

	@Override
	public void run() {
		final SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
				GlobalApplication.getContext()).edit();
		List<LegacySyncFavoriteItem> pendingItems = 
				new ArrayList<LegacyFavoriteSyncTask.LegacySyncFavoriteItem>();
		// This snapshot is used twice: to choose the pending items, and later to match the server
		// items against local rows.
		List<LegacyFavoriteItem> favoriteItems = FavoriteManager.getItems();
		if (selectPending) {
			for (LegacyFavoriteItem fi : favoriteItems) {
				if (fi.isModified() || fi.isDeleted()) {
					pendingItems.add(new LegacySyncFavoriteItem(fi));
				}						
			}	
		}
		LegacySyncModel syncResponse = null;
		try {
			LegacySyncModel syncModel = new LegacySyncModel(syncToken, pendingItems);
			ApiResponse response = ApiClient.post(ApiConfig.LEGACY_FAVORITES_SYNC, syncModel.serialize());
			// A failed response returns without touching the fetched flag or the token.
			if (!response.isSuccessful()) {
				Logger.warn("Sync request not succeed");
				if (latch != null)
					latch.countDown();
				return;
			}
			
			syncResponse = BusStopApi.fromJson(ApiTarget.API, response.getBody(), LegacySyncModel.class);						
		} catch (Exception e1) {
			e.putBoolean("favorite_old_items_fetched", false);
			PreferenceUtil.apply(e);
			if (latch != null)
				latch.countDown();
			return;
		}
		// No parsed body counts as fetched, but nothing is merged and the token stays the same.
		if (syncResponse == null) {
			e.putBoolean("favorite_old_items_fetched", true);
			PreferenceUtil.apply(e);			
			if (latch != null)
				latch.countDown();
		} else {
			final long lastToken = syncResponse.token;
			final List<LegacySyncFavoriteItem> replaceItems = syncResponse.items;			
			// With a local token of 12, a server token of 10 skips the merge, while 12 or higher
			// merges and stores the server's token.
			if (lastToken < syncToken) {
				e.putBoolean("favorite_old_items_fetched", true);
				PreferenceUtil.apply(e);
				// The server token is older than the local one; nothing is applied.
				if (latch != null)
					latch.countDown();
			} else {
				final List<LegacyFavoriteItem> inserts = new ArrayList<LegacyFavoriteItem>();
				final List<LegacyFavoriteItem> updates = new ArrayList<LegacyFavoriteItem>();
				final List<LegacyFavoriteItem> deletes = new ArrayList<LegacyFavoriteItem>();
				
				// Match server items to local favorites; matched ones become updates or deletes.
				Iterator<LegacySyncFavoriteItem> i = replaceItems.iterator();
				while (i.hasNext()) {
					boolean found = false;
					LegacySyncFavoriteItem sfi = i.next();
					for (LegacyFavoriteItem ofi : favoriteItems) {
						// A server item matches a local row by server id. A local row that has no
						// server id yet, meaning it was never synced, can also match by client
						// token.
						if (TextUtils.equals(ofi.getServerId(), sfi._id) ||
								(ofi.getServerId() == null && 
								TextUtils.equals(ofi.getClientToken(), sfi.client_token))) {
							found = true;
							if (sfi.deleted) {
								deletes.add(ofi);
							} else {
								LegacyFavoriteItem ufi = sfi.toFavoriteItem();
								// Keeping the local id makes the update overwrite the existing row
								// instead of adding a new one.
								ufi.setLocalId(ofi.getLocalId());
								ufi.setModified(false);
								updates.add(ufi);
							}							
							break;
						}
					}
					if (found) {
						// Removing matched items leaves replaceItems holding only items that have
						// no local row.
						i.remove();
					}
				}
				
				// Remaining unmatched, non-deleted server items are new.
				for (LegacySyncFavoriteItem sfi : replaceItems) {
					// A deleted item with no local row has nothing to remove, so it is skipped.
					if (!sfi.deleted) {
						LegacyFavoriteItem ifi = sfi.toFavoriteItem();
						ifi.setModified(false);
						inserts.add(ifi);
					}
				}
				 
				final FavoriteDatabase provider = new FavoriteDatabase(GlobalApplication.getContext());
				provider.open();
				// Inserts, updates and deletes are applied in one transaction, and the fetched
				// flag is set inside it, after all three kinds of change.
				provider.runInTransaction(new Runnable() {					
						@Override
						public void run() {
							for (LegacyFavoriteItem fi : inserts) {
								provider.insert(fi);
							}
							for (LegacyFavoriteItem fi : updates) {
								provider.update(fi);
							}
							for (LegacyFavoriteItem fi : deletes) {
								provider.delete(fi.getLocalId());
							}							
							e.putBoolean("favorite_old_items_fetched", true);
							PreferenceUtil.apply(e);
						
					}
				});
				// Reloading before the latch is released means waiters see the merged favorites.
				FavoriteManager.reload();				
				provider.close();
				// The token moves forward only after the merge, so a run that fails earlier sends
				// the old token again next time.
				syncToken = lastToken;
				lastSyncedAt = System.currentTimeMillis();
				e.putLong("legacy_favorites_token", syncToken);
				e.putLong("legacy_favorites_last_synced", lastSyncedAt);
				PreferenceUtil.apply(e);
				// Latch waiters are released after the reload and after the new token is stored.
				if (latch != null)
					latch.countDown();
			}
		}		
	}

}
