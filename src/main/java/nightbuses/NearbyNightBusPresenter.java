package nightbuses;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.kakao.vectormap.CoordConverter;
import com.kakao.vectormap.Coordinate;
import com.kakao.vectormap.LatLng;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusStopAndBusPair;
import com.zalrotix.seoulbus.suggestion.nearby_night_bus.SuggestionNearbyNightBusesActivity;

import java.util.List;

import api.ApiUrls;
import callback.ArrivalCallback;
import l0.NearbyHelper;
import location.LocationCallback;
import location.LocationError;
import util.JsonUtil;
import util.ResourceUtils;

/**
 * Night lines at the stops within 1 km of the current location, one row per line at its nearest
 * stop, for the nearby night buses screen. A list handed over in the "EPNNB" extra is shown until
 * the first lookup ends; a row opens the stop with that line.
 */
public class NearbyNightBusPresenter implements LocationCallback {
    private static final int RADIUS_METERS = 1000;
    private static final int LOCATION_TIMEOUT_MS = 10000;

    private final SuggestionNearbyNightBusesActivity activity;
    private final RecyclerView recyclerView;
    private final NearbyHelper nearbyHelper = new NearbyHelper(this);
    private List<BusStopAndBusPair> nearbyNightBuses = null;
    private LatLng currentLocation = null;
    private boolean fetching = false;
    private boolean locationServiceOff = false;

    public NearbyNightBusPresenter(SuggestionNearbyNightBusesActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    public void initialize() {
        nearbyHelper.init();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new PairAdapter());
    }

    public void handleExtras(Bundle extras) {
        nearbyNightBuses = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, extras.getString("EPNNB", null),
                new TypeReference<List<BusStopAndBusPair>>() {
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

    public List<BusStopAndBusPair> getNearbyNightBuses() {
        return nearbyNightBuses;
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
                nearbyNightBuses = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body, new TypeReference<List<BusStopAndBusPair>>() {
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
                return url(ApiUrls.NEARBY_NIGHT_BUSES, "x", String.valueOf(wtm.getX()), "y", String.valueOf(wtm.getY()),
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

    /** A blank header under the transparent toolbar, then one row per line and stop. */
    private class PairAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return nearbyNightBuses == null ? 1 : nearbyNightBuses.size() + 1;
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
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_nearby_night_bus_item, parent, false);
            }
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                return;
            }
            final BusStopAndBusPair pair = nearbyNightBuses.get(position - 1);
            final BusStop stop = pair.getBusStop();
            View view = holder.itemView;
            ((TextView) view.findViewById(R.id.bus_name)).setText(pair.getBus().getName());
            ((TextView) view.findViewById(R.id.busstop_name)).setText(stop.getName());
            ((TextView) view.findViewById(R.id.busstop_info)).setText(stop.getDirection());
            ((TextView) view.findViewById(R.id.distance)).setText(stop.getDistance() == null ? ""
                    : ResourceUtils.getQuantityString(R.plurals.meters, stop.getDistance(), stop.getDistance()));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), BusStopDetailActivity.class);
                    intent.putExtra("EBS", stop.serialize());
                    intent.putExtra("ESBUS", pair.getBus().serialize());
                    v.getContext().startActivity(intent);
                }
            });
        }
    }
}
