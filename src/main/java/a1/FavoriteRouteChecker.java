package a1;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.kakao.vectormap.Coordinate;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.model.domain.DirectRoute;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.zalrotix.seoulbus.suggestion.direct_route_to_home.SuggestionGoHomeDirectlyActivity;

import java.util.ArrayList;
import java.util.List;

import api.ApiUrls;
import l0.NearbyListPresenter;
import util.ResourceUtils;
import x0.FavoriteRepository;

/**
 * Presenter of the "direct bus home" screen: the lines that run from a stop within 700 m of the
 * current location to the home favourite stop without a change, as the server finds them, best
 * first. Each route learns which of its lines run their last bus within the hour. A list handed
 * over in the "EPDR" extra is shown until the first lookup ends; a row opens its start stop.
 */
public class FavoriteRouteChecker extends NearbyListPresenter<DirectRoute> {
    private static final int RADIUS_METERS = 700;

    private final SuggestionGoHomeDirectlyActivity activity;
    private FavoriteItem homeItem = null;

    public FavoriteRouteChecker(SuggestionGoHomeDirectlyActivity activity, RecyclerView recyclerView) {
        super(activity, recyclerView, R.layout.suggestion_go_home_route_item, new TypeReference<List<DirectRoute>>() {
        });
        this.activity = activity;
    }

    public void init() {
        homeItem = FavoriteRepository.getHomeItem();
        setUp();
    }

    public void applyExtras(Bundle extras) {
        readExtra(extras, "EPDR");
    }

    public void load() {
        request();
    }

    public void refresh() {
        load();
    }

    /** The home stop changed: the routes to the old one are dropped before the new lookup. */
    public void reloadRoutes() {
        setItems(null);
        refreshRows();
        load();
    }

    public void setHomeItem(FavoriteItem homeItem) {
        this.homeItem = homeItem;
    }

    public FavoriteItem getHomeItem() {
        return homeItem;
    }

    public List<DirectRoute> getDirectRoutes() {
        return getItems();
    }

    /**
     * Keeps the routes and gives each its last buses: the lines named in lastVehicleIds and
     * lastNightVehicleIds, and a line of text naming them all (null when none).
     */
    @Override
    protected void setItems(List<DirectRoute> routes) {
        super.setItems(routes);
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
    protected void updateStateMessage() {
        activity.updateStateMessage();
    }

    @Override
    protected String endpoint() {
        return ApiUrls.DIRECT_ROUTES_HOME;
    }

    /** No home stop, no lookup: the screen asks for one. */
    @Override
    protected String[] query(Coordinate wtm) {
        if (homeItem == null || homeItem.getData() == null || homeItem.getData().getBusStop() == null) {
            return null;
        }
        return new String[] {"x", String.valueOf(wtm.getX()), "y", String.valueOf(wtm.getY()),
                "busStopId", homeItem.getData().getBusStop().getId(), "radius", String.valueOf(RADIUS_METERS)};
    }

    @Override
    protected void bind(View view, final DirectRoute route) {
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
