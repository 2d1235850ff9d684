package busstops;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.suggestion.nearby_busstop.SuggestionNearbyBusStopsActivity;
import com.fasterxml.jackson.core.type.TypeReference;
import com.kakao.vectormap.CoordConverter;
import com.kakao.vectormap.Coordinate;
import com.kakao.vectormap.LatLng;

import java.util.List;

import api.ApiUrls;
import callback.ArrivalCallback;
import l0.NearbyHelper;
import location.LocationCallback;
import location.LocationError;
import util.JsonUtil;
import util.ResourceUtils;

/**
 * Stops within 500 m of the current location, nearest first, for the nearby stops screen. A list
 * handed over in the "EPNS" extra is shown until the first lookup ends.
 */
public class NearbyBusStopPresenter implements LocationCallback {
    private static final int RADIUS_METERS = 500;
    private static final int LOCATION_TIMEOUT_MS = 10000;

    private final SuggestionNearbyBusStopsActivity activity;
    private final RecyclerView recyclerView;
    private final NearbyHelper nearbyHelper = new NearbyHelper(this);
    private List<BusStop> nearbyBusStops = null;
    private LatLng currentLocation = null;
    private boolean fetching = false;
    private boolean locationServiceOff = false;

    public NearbyBusStopPresenter(SuggestionNearbyBusStopsActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    public void initialize() {
        nearbyHelper.init();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new StopAdapter());
    }

    public void handleExtras(Bundle extras) {
        nearbyBusStops = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, extras.getString("EPNS", null), new TypeReference<List<BusStop>>() {
        });
    }

    public void onViewReady() {
        fetching = true;
        activity.updateStateMessage();
        nearbyHelper.requestNearby(LOCATION_TIMEOUT_MS);
    }

    public void onFabClicked() {
        onViewReady();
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

    public List<BusStop> getNearbyBusStops() {
        return nearbyBusStops;
    }

    public boolean isLocationServiceOff() {
        return locationServiceOff;
    }

    public boolean isFetching() {
        return fetching;
    }

    public LatLng getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public void onLocationRequestStarted() {
        locationServiceOff = false;
    }

    @Override
    public void onLocationError(LocationError locationError) {
        if (locationError == LocationError.LOCATION_SERVICE_DISABLED) {
            locationServiceOff = true;
        } else if (locationError == LocationError.LOCATION_TERMS_DECLINED) {
            GlobalApplication.getInstance().openLocationTerms();
        }
        finish();
    }

    @Override
    public void onLocationFailed() {
        currentLocation = null;
        finish();
    }

    @Override
    public void onLocationChanged(LatLng latLng) {
        currentLocation = latLng;
        final Coordinate wtm = CoordConverter.toWTMFromLatLng(latLng.getLatitude(), latLng.getLongitude());
        new HttpTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                nearbyBusStops = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body, new TypeReference<List<BusStop>>() {
                });
                finish();
            }

            @Override
            public void onFailure(ApiError error) {
                finish();
            }
        }) {
            @Override
            protected String buildUrl() {
                return url(ApiUrls.NEARBY_BUS_STOPS, "x", String.valueOf(wtm.getX()), "y", String.valueOf(wtm.getY()),
                        "radius", String.valueOf(RADIUS_METERS));
            }
        }.execute();
    }

    private void finish() {
        fetching = false;
        if (activity.isFinishing()) {
            return;
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        activity.updateStateMessage();
        activity.endFabAnimation();
    }

    /** A blank header under the transparent toolbar, then one row per stop. */
    private class StopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return nearbyBusStops == null ? 1 : nearbyBusStops.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ResourceUtils.getDimensionPixelSize(R.dimen.suggestion_header_item_height)));
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_nearby_busstop_item, parent, false);
            }
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                return;
            }
            final BusStop stop = nearbyBusStops.get(position - 1);
            View view = holder.itemView;
            ((TextView) view.findViewById(R.id.busstop_name)).setText(stop.getName());
            String info = stop.getReadableItsId();
            if (!TextUtils.isEmpty(stop.getDirection())) {
                info = TextUtils.isEmpty(info) ? stop.getDirection() : info + " | " + stop.getDirection();
            }
            ((TextView) view.findViewById(R.id.busstop_info)).setText(info);
            ((TextView) view.findViewById(R.id.distance)).setText(stop.getDistance() == null ? ""
                    : ResourceUtils.getQuantityString(R.plurals.meters, stop.getDistance(), stop.getDistance()));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), BusStopDetailActivity.class);
                    intent.putExtra("EBS", stop.serialize());
                    v.getContext().startActivity(intent);
                }
            });
        }
    }
}
