/*
 * Lists bus stops around the current location on top of NearbyListPresenter. The constructor hands
 * the base class the row layout and the BusStop list type. initialize runs its setUp, handleExtras
 * reads a ready list from the "EPNS" extra, and onViewReady and the floating button both start a
 * lookup. The base class calls query with the WTM position, endpoint for the URL, and bind for
 * each row. updateStateMessage is passed on to the activity.
 */
package busstops;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.suggestion.nearby_busstop.SuggestionNearbyBusStopsActivity;
import com.fasterxml.jackson.core.type.TypeReference;
import com.kakao.vectormap.Coordinate;
import com.kakao.vectormap.LatLng;

import java.util.List;

import api.ApiUrls;
import l0.NearbyListPresenter;
import util.ResourceUtils;

/**
 * Stops within 500 m of the current location, nearest first, for the nearby stops screen. A list
 * handed over in the "EPNS" extra is shown until the first lookup ends.
 */
public class NearbyBusStopPresenter extends NearbyListPresenter<BusStop> {
    private static final int RADIUS_METERS = 500;

    private final SuggestionNearbyBusStopsActivity activity;

    public NearbyBusStopPresenter(SuggestionNearbyBusStopsActivity activity, RecyclerView recyclerView) {
        super(activity, recyclerView, R.layout.suggestion_nearby_busstop_item, new TypeReference<List<BusStop>>() {
        });
        this.activity = activity;
    }

    public void initialize() {
        setUp();
    }

    public void handleExtras(Bundle extras) {
        readExtra(extras, "EPNS");
    }

    public void onViewReady() {
        request();
    }

    /**
     * Repeats the lookup exactly as onViewReady does.
     */
    public void onFabClicked() {
        onViewReady();
    }

    public List<BusStop> getNearbyBusStops() {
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
        return ApiUrls.NEARBY_BUS_STOPS;
    }

    @Override
    protected String[] query(Coordinate wtm) {
        // Flat key-value pairs: the x and y of the position, then the radius, for example
        // "radius", "500".
        return new String[] {"x", String.valueOf(wtm.getX()), "y", String.valueOf(wtm.getY()),
                "radius", String.valueOf(RADIUS_METERS)};
    }

    @Override
    protected void bind(View view, final BusStop stop) {
        ((TextView) view.findViewById(R.id.busstop_name)).setText(stop.getName());
        // A readable id "12345" and direction "City Hall" give "12345 | City Hall". With no id
        // only the direction shows, and with no direction only the id.
        String info = stop.getReadableItsId();
        if (!TextUtils.isEmpty(stop.getDirection())) {
            info = TextUtils.isEmpty(info) ? stop.getDirection() : info + " | " + stop.getDirection();
        }
        ((TextView) view.findViewById(R.id.busstop_info)).setText(info);
        ((TextView) view.findViewById(R.id.distance)).setText(stop.getDistance() == null ? ""
                : ResourceUtils.getQuantityString(R.plurals.meters, stop.getDistance(), stop.getDistance()));
        // stop is final, so each row's listener opens the detail screen for its own stop,
        // serialized in the "EBS" extra.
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
