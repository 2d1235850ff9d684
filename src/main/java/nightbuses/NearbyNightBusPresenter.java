/*
 * Fills in the hooks of the shared nearby-list presenter for night lines: the night-bus endpoint,
 * a query built from a WTM coordinate, a row binder, and state messages sent back to the activity.
 * The activity drives it through initialize, handleExtras and onViewReady; the floating button
 * reruns the same lookup, and the list and location are read back from the base class.
 */
package nightbuses;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.kakao.vectormap.Coordinate;
import com.kakao.vectormap.LatLng;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusStopAndBusPair;
import com.zalrotix.seoulbus.suggestion.nearby_night_bus.SuggestionNearbyNightBusesActivity;

import java.util.List;

import api.ApiUrls;
import l0.NearbyListPresenter;
import util.ResourceUtils;

/**
 * Night lines at the stops within 1 km of the current location, one row per line at its nearest
 * stop, for the nearby night buses screen. A list handed over in the "EPNNB" extra is shown until
 * the first lookup ends; a row opens the stop with that line.
 */
public class NearbyNightBusPresenter extends NearbyListPresenter<BusStopAndBusPair> {
    /**
     * Sent as the "radius" query value, so the server receives "1000".
     */
    private static final int RADIUS_METERS = 1000;

    private final SuggestionNearbyNightBusesActivity activity;

    public NearbyNightBusPresenter(SuggestionNearbyNightBusesActivity activity, RecyclerView recyclerView) {
        // The anonymous TypeReference keeps the generic element type, which Java erases at
        // runtime, so the base class can have Jackson parse the answer into a list of
        // BusStopAndBusPair.
        super(activity, recyclerView, R.layout.suggestion_nearby_night_bus_item, new TypeReference<List<BusStopAndBusPair>>() {
        });
        this.activity = activity;
    }

    public void initialize() {
        setUp();
    }

    public void handleExtras(Bundle extras) {
        readExtra(extras, "EPNNB");
    }

    public void onViewReady() {
        request();
    }

    public void onFabClicked() {
        // A refresh is the same request as the first one, made from the current location again.
        onViewReady();
    }

    public List<BusStopAndBusPair> getNearbyNightBuses() {
        return getItems();
    }

    public LatLng getCurrentLocation() {
        return getLocation();
    }

    @Override
    protected void updateStateMessage() {
        activity.updateStateMessage();
    }

    @Override
    protected String endpoint() {
        return ApiUrls.NEARBY_NIGHT_BUSES;
    }

    @Override
    protected String[] query(Coordinate wtm) {
        // Flat name/value pairs, names at even indexes and values at odd ones, e.g. {"x", "<wtm
        // x>", "y", "<wtm y>", "radius", "1000"}; the coordinate is the WTM one the base class
        // passes in.
        return new String[] {"x", String.valueOf(wtm.getX()), "y", String.valueOf(wtm.getY()),
                "radius", String.valueOf(RADIUS_METERS)};
    }

    @Override
    protected void bind(View view, final BusStopAndBusPair pair) {
        // Held final so the click listener below can use the same stop the row shows.
        final BusStop stop = pair.getBusStop();
        ((TextView) view.findViewById(R.id.bus_name)).setText(pair.getBus().getName());
        ((TextView) view.findViewById(R.id.busstop_name)).setText(stop.getName());
        ((TextView) view.findViewById(R.id.busstop_info)).setText(stop.getDirection());
        ((TextView) view.findViewById(R.id.distance)).setText(stop.getDistance() == null ? ""
                : ResourceUtils.getQuantityString(R.plurals.meters, stop.getDistance(), stop.getDistance()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), BusStopDetailActivity.class);
                // The stop and the line travel in serialized form under "EBS" and "ESBUS", so the
                // detail screen must read these same keys.
                intent.putExtra("EBS", stop.serialize());
                intent.putExtra("ESBUS", pair.getBus().serialize());
                v.getContext().startActivity(intent);
            }
        });
    }
}
