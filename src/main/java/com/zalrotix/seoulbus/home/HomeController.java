package com.zalrotix.seoulbus.home;

import android.content.res.Configuration;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.LayoutChangeListener;
import com.zalrotix.seoulbus.common.base.BaseDataController;
import com.zalrotix.seoulbus.http.task.MultipleBusStopArrivalsHttpTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.MultipleBusStopArrival;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItemType;

import java.util.ArrayList;
import java.util.List;

import callback.ArrivalCallback;
import util.JsonUtil;
import x0.FavoriteRepository;

/**
 * Drives the home favourites list: each refresh reads the stored favourites into rows and asks the
 * server for the arrivals at all favourite stops (their chosen lines, or all lines) in one request;
 * the base class repeats it at the user's refresh interval while the screen is resumed.
 */
public class HomeController extends BaseDataController {

    private final HomeFragment fragment;
    private final FavoriteAdapter adapter;
    private List<FavoriteItem> favorites = new ArrayList<>();
    /** Answers to requests sent before the last resetPending() are dropped. */
    private int generation;
    /** Pixels the first row was scrolled past when the state was saved; -1 when none. */
    private int restoredScroll = -1;

    public HomeController(HomeFragment fragment, FragmentActivity activity) {
        super(activity);
        this.fragment = fragment;
        this.adapter = new FavoriteAdapter(activity);
    }

    @Override
    public void onInitCreated() {
        super.onInitCreated();
        final FavoriteRecyclerView recyclerView = fragment.getRecyclerView();
        adapter.setRangeChangeListener(recyclerView);
        recyclerView.setAdapter(adapter);
        // After the first layout that shows rows, the saved offset inside the first row is restored.
        fragment.setListener(new LayoutChangeListener() {
            @Override
            public void onLayoutCompleted() {
                if (adapter.getItemCount() == 0) {
                    return;
                }
                fragment.setListener(null);
                final int scroll = restoredScroll;
                restoredScroll = -1;
                if (scroll > 0) {
                    recyclerView.post(() -> recyclerView.scrollBy(0, scroll));
                }
            }
        });
        fragment.updateLaunchCountNotice();
    }

    public void restoreScrollPosition(int scroll) {
        restoredScroll = scroll;
    }

    public int getScrollPosition() {
        View first = fragment.getRecyclerView() == null ? null : fragment.getRecyclerView().getChildAt(0);
        return first == null ? -1 : -first.getTop();
    }

    /** The refresh button makes sense only with favourites to refresh. */
    public boolean isFabVisible() {
        return !favorites.isEmpty();
    }

    /** Without favourites the empty state with its login button is shown. */
    public boolean isLoginEnabled() {
        return favorites.isEmpty();
    }

    public void clearItems() {
        adapter.clear();
        notifyRefreshStarted();
    }

    /** Forgets the requests on their way, so their answers do not fill the cleared list. */
    public void resetPending() {
        generation++;
    }

    public void onConfigChanged(Configuration newConfig) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refresh() {
        List<FavoriteItem> stored = FavoriteRepository.getFavorites(true);
        favorites = stored == null ? new ArrayList<FavoriteItem>() : stored;
        List<ListItem> items = new ArrayList<>();
        List<MultipleBusStopArrivalsHttpTask.MultipleParam> params = new ArrayList<>();
        for (FavoriteItem favorite : favorites) {
            if (favorite.getData() == null) {
                continue;
            }
            FavoriteItemType type = favorite.getData().getType();
            if (type == FavoriteItemType.BUS) {
                items.add(new BusItem(favorite));
                continue;
            }
            items.add(type == FavoriteItemType.BUSSTOP ? new BusStopItem(favorite) : new ArrivalBusStopItem(favorite));
            // A stop without chosen lines asks for every line at the stop.
            MultipleBusStopArrivalsHttpTask.MultipleParam param =
                    new MultipleBusStopArrivalsHttpTask.MultipleParam(favorite.getData().getBusStop().getId());
            for (FavoriteBusItem line : favorite.getData().getBusLines()) {
                param.addBus(line.getId(), line.getOrder());
            }
            params.add(param);
        }
        // The cards follow the favourites; without favourites home shows its empty state instead.
        if (!favorites.isEmpty()) {
            items.addAll(SuggestionCardItem.enabledCards(mActivity));
        }
        adapter.setItems(items);
        if (params.isEmpty()) {
            notifyRefreshCompleted();
            return;
        }
        final int sent = generation;
        new MultipleBusStopArrivalsHttpTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                if (sent != generation || !fragment.isAdded()) {
                    return;
                }
                List<MultipleBusStopArrival> stops = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body,
                        new TypeReference<List<MultipleBusStopArrival>>() {});
                if (stops != null) {
                    for (MultipleBusStopArrival stop : stops) {
                        adapter.setArrivals(stop.getBusStopId(), stop.getBusVehicleArrivals());
                    }
                }
                adapter.notifyArrivalsChanged();
                notifyRefreshCompleted();
            }

            @Override
            public void onFailure(ApiError error) {
                if (sent == generation && fragment.isAdded()) {
                    notifyError(fragment.getString(R.string.home_arrival_load_failed));
                }
            }
        }, params).execute();
    }
}
