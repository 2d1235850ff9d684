package a1;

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

import com.fasterxml.jackson.core.type.TypeReference;
import com.kakao.vectormap.CoordConverter;
import com.kakao.vectormap.Coordinate;
import com.kakao.vectormap.LatLng;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.DirectRoute;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.zalrotix.seoulbus.suggestion.direct_route_to_home.SuggestionGoHomeDirectlyActivity;

import java.util.ArrayList;
import java.util.List;

import api.ApiUrls;
import callback.ArrivalCallback;
import l0.NearbyHelper;
import location.LocationCallback;
import location.LocationError;
import util.JsonUtil;
import util.ResourceUtils;
import x0.FavoriteRepository;

/**
 * Presenter of the "direct bus home" screen: the lines that run from a stop within 700 m of the
 * current location to the home favourite stop without a change, as the server finds them, best
 * first. Each route learns which of its lines run their last bus within the hour. A list handed
 * over in the "EPDR" extra is shown until the first lookup ends; a row opens its start stop.
 */
public class FavoriteRouteChecker implements LocationCallback {
    private static final int RADIUS_METERS = 700;
    private static final int LOCATION_TIMEOUT_MS = 10000;

    private final SuggestionGoHomeDirectlyActivity activity;
    private final RecyclerView recyclerView;
    private final NearbyHelper nearbyHelper = new NearbyHelper(this);
    private FavoriteItem homeItem = null;
    private List<DirectRoute> directRoutes = null;
    private LatLng location = null;
    private boolean fetching = false;
    private boolean locationServiceOff = false;

    public FavoriteRouteChecker(SuggestionGoHomeDirectlyActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    public void init() {
        homeItem = FavoriteRepository.getHomeItem();
        nearbyHelper.init();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new RouteAdapter());
    }

    public void applyExtras(Bundle extras) {
        setDirectRoutes(JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, extras.getString("EPDR", null),
                new TypeReference<List<DirectRoute>>() {
                }));
    }

    public void load() {
        fetching = true;
        activity.updateStateMessage();
        nearbyHelper.requestNearby(LOCATION_TIMEOUT_MS);
    }

    public void refresh() {
        load();
    }

    /** The home stop changed: the routes to the old one are dropped before the new lookup. */
    public void reloadRoutes() {
        directRoutes = null;
        recyclerView.getAdapter().notifyDataSetChanged();
        load();
    }

    public void setHomeItem(FavoriteItem homeItem) {
        this.homeItem = homeItem;
    }

    public FavoriteItem getHomeItem() {
        return homeItem;
    }

    public List<DirectRoute> getDirectRoutes() {
        return directRoutes;
    }

    public boolean isLocationServiceOff() {
        return locationServiceOff;
    }

    public boolean isFetching() {
        return fetching;
    }

    public LatLng getLocation() {
        return location;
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

    /**
     * Keeps the routes and gives each its last buses: the lines named in lastVehicleIds and
     * lastNightVehicleIds, and a line of text naming them all (null when none).
     */
    private void setDirectRoutes(List<DirectRoute> routes) {
        directRoutes = routes;
        if (routes == null) {
            return;
        }
        for (DirectRoute route : routes) {
            List<DirectRoute.RouteVehicle> last = new ArrayList<>();
            List<DirectRoute.RouteVehicle> lastNight = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (DirectRoute.RouteVehicle vehicle : route.getRouteVehicles()) {
                if (route.getLastVehicleIds() != null && route.getLastVehicleIds().contains(vehicle.getId())) {
                    last.add(vehicle);
                    names.add(vehicle.getName());
                } else if (route.getLastNightVehicleIds() != null && route.getLastNightVehicleIds().contains(vehicle.getId())) {
                    lastNight.add(vehicle);
                    names.add(vehicle.getName());
                }
            }
            route.setLastVehicles(last);
            route.setLastNightVehicles(lastNight);
            route.setLastVehicleInfo(names.isEmpty() ? null
                    : ResourceUtils.getFormattedString(R.string.go_home_directly_last_vehicles, TextUtils.join(", ", names)));
        }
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
        location = null;
        finish();
    }

    @Override
    public void onLocationChanged(LatLng latLng) {
        location = latLng;
        if (homeItem == null || homeItem.getData() == null || homeItem.getData().getBusStop() == null) {
            directRoutes = null;
            finish();
            return;
        }
        final String homeStopId = homeItem.getData().getBusStop().getId();
        final Coordinate wtm = CoordConverter.toWTMFromLatLng(latLng.getLatitude(), latLng.getLongitude());
        new HttpTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                setDirectRoutes(JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body, new TypeReference<List<DirectRoute>>() {
                }));
                finish();
            }

            @Override
            public void onFailure(ApiError error) {
                finish();
            }
        }) {
            @Override
            protected String buildUrl() {
                return url(ApiUrls.DIRECT_ROUTES_HOME, "x", String.valueOf(wtm.getX()), "y", String.valueOf(wtm.getY()),
                        "busStopId", homeStopId, "radius", String.valueOf(RADIUS_METERS));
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

    /** A blank header under the transparent toolbar, then one row per route. */
    private class RouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return directRoutes == null ? 1 : directRoutes.size() + 1;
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
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_go_home_route_item, parent, false);
            }
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                return;
            }
            final DirectRoute route = directRoutes.get(position - 1);
            View view = holder.itemView;
            List<String> names = new ArrayList<>();
            for (DirectRoute.RouteVehicle vehicle : route.getRouteVehicles()) {
                names.add(vehicle.getName());
            }
            ((TextView) view.findViewById(R.id.bus_names)).setText(TextUtils.join(", ", names));
            ((TextView) view.findViewById(R.id.busstop_name)).setText(route.getStartNode().getName() + " (" + route.getStartNode().getDirection() + ")");
            ((TextView) view.findViewById(R.id.route_info)).setText(ResourceUtils.getFormattedString(R.string.go_home_directly_route_info,
                    (route.getWalkingTimeToStartNode() + 59) / 60, (route.getTime() + 59) / 60));
            TextView lastInfo = view.findViewById(R.id.last_vehicle_info);
            lastInfo.setVisibility(route.getLastVehicleInfo() == null ? View.GONE : View.VISIBLE);
            lastInfo.setText(route.getLastVehicleInfo());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(new Intent(v.getContext(), BusStopDetailActivity.class)
                            .putExtra("EBS", route.getStartNode().serialize()));
                }
            });
        }
    }
}
