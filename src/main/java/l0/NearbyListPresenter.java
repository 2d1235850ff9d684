/*
 * Drives a list screen from one location fix to one HTTP lookup. request() marks the fetch as
 * running and asks NearbyHelper for a fix within a time limit. The fix is converted to WTM
 * coordinates and turned into a query by the subclass, and the parsed JSON answer replaces the
 * items. Every ending path goes through finish(): a location error, a timeout, a null query, or a
 * failed or successful lookup. Subclasses must call setUp() before request() or onDestroy(), since
 * these reach the helper's source, which init creates.
 */
package l0;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.kakao.vectormap.CoordConverter;
import com.kakao.vectormap.Coordinate;
import com.kakao.vectormap.LatLng;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.base.BaseFabActivity;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.model.api.ApiError;

import java.util.List;

import callback.ArrivalCallback;
import location.LocationCallback;
import location.LocationError;
import util.JsonUtil;
import util.ResourceUtils;

/**
 * The part that the suggestion screens' presenters share: one location fix, one lookup on the API
 * server around it, and the answer as rows under a blank header (the transparent toolbar's room).
 * A list handed over in an extra is shown until the first lookup ends.
 */
public abstract class NearbyListPresenter<T> implements LocationCallback {
    /**
     * How long the fix may take before NearbyHelper gives up and onLocationFailed ends the fetch.
     */
    private static final int LOCATION_TIMEOUT_MS = 10000;

    private final BaseFabActivity activity;
    private final RecyclerView recyclerView;
    private final NearbyHelper nearbyHelper = new NearbyHelper(this);
    private final int rowLayout;
    private final TypeReference<List<T>> listType;
    /**
     * null means there is nothing to show, and the adapter then holds only the header. Each lookup
     * replaces the list whole.
     */
    private List<T> items = null;
    /**
     * The last fix. A timeout clears it, but a location error or a failed lookup keeps it.
     */
    private LatLng location = null;
    private boolean fetching = false;
    /**
     * Set by a LOCATION_SERVICE_DISABLED error and cleared when the next location request starts.
     */
    private boolean locationServiceOff = false;

    protected NearbyListPresenter(BaseFabActivity activity, RecyclerView recyclerView, int rowLayout,
                                  TypeReference<List<T>> listType) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.rowLayout = rowLayout;
        this.listType = listType;
    }

    /** The screen's state line follows the presenter's state. */
    protected abstract void updateStateMessage();

    /** The lookup's endpoint. */
    protected abstract String endpoint();

    /** The lookup's query names and values around the fix, or null when there is nothing to look up. */
    protected abstract String[] query(Coordinate wtm);

    protected abstract void bind(View row, T item);

    protected void setItems(List<T> items) {
        this.items = items;
    }

    protected void setUp() {
        nearbyHelper.init();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new Adapter());
    }

    protected void readExtra(Bundle extras, String key) {
        setItems(JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, extras.getString(key, null), listType));
    }

    protected void request() {
        // fetching is set before the state line is updated, so the screen shows the fetch as
        // running. requestNearby also cancels any earlier fix request.
        fetching = true;
        updateStateMessage();
        nearbyHelper.requestNearby(LOCATION_TIMEOUT_MS);
    }

    protected List<T> getItems() {
        return items;
    }

    public LatLng getLocation() {
        return location;
    }

    public boolean isLocationServiceOff() {
        return locationServiceOff;
    }

    public boolean isFetching() {
        return fetching;
    }

    public void onResume() {
        nearbyHelper.resume();
    }

    public void onPause() {
        nearbyHelper.pause();
    }

    public void onDestroy() {
        nearbyHelper.destroy();
    }

    @Override
    public void onLocationRequestStarted() {
        locationServiceOff = false;
    }

    @Override
    public void onLocationError(LocationError locationError) {
        // Declined terms open the terms screen. Any other error only ends the fetch.
        if (locationError == LocationError.LOCATION_SERVICE_DISABLED) {
            locationServiceOff = true;
        } else if (locationError == LocationError.LOCATION_TERMS_DECLINED) {
            GlobalApplication.getInstance().openLocationTerms();
        }
        finish();
    }

    @Override
    public void onLocationFailed() {
        location = null;
        finish();
    }

    @Override
    public void onLocationChanged(LatLng latLng) {
        location = latLng;
        // query() works in WTM coordinates, so the fix is converted first; the converter takes
        // longitude before latitude.
        final String[] query = query(CoordConverter.toWTMFromLatLng(latLng.getLongitude(), latLng.getLatitude()));
        // A null query ends the fetch at once with no rows and no network call.
        if (query == null) {
            setItems(null);
            finish();
            return;
        }
        // The URL is built from the subclass's endpoint and the captured query pairs. A failure
        // also ends in finish, but it keeps the rows already shown.
        new HttpTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                // Parsed with the list type given to the constructor; the result replaces the
                // items whole.
                setItems(JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body, listType));
                finish();
            }

            @Override
            public void onFailure(ApiError error) {
                finish();
            }
        }) {
            @Override
            protected String buildUrl() {
                return url(endpoint(), query);
            }
        }.execute();
    }

    private void finish() {
        fetching = false;
        // fetching is cleared even while the activity is finishing, but the views are left alone
        // then.
        if (activity.isFinishing()) {
            return;
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        updateStateMessage();
        activity.endFabAnimation();
    }

    protected void refreshRows() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // Always one row more than the items, for the blank header; null items give the header
            // alone.
            return items == null ? 1 : items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the header and type 1 a data row; onCreateViewHolder picks the view from
            // it.
            return position == 0 ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                // The header is an empty view whose only job is its height, the suggestion header
                // dimension.
                view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ResourceUtils.getDimensionPixelSize(R.dimen.suggestion_header_item_height)));
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
            }
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The header has nothing to bind; row p shows items[p-1], so position 1 shows the
            // first item.
            if (position > 0) {
                bind(holder.itemView, items.get(position - 1));
            }
        }
    }
}
