/*
 * Runs a two-phase list. While selectedStop is null, the rows are the stops from the latest
 * search; once a stop is tapped in STATIONROUTE mode, they are the lines with arrivals at that
 * stop. Every text edit calls search, which returns the list to the stop phase, and stop and line
 * taps reach the activity's SelectionListener through onStopClicked and onLineClicked. Both server
 * replies arrive asynchronously, so each callback first checks that the query or stop it was sent
 * for is still current and that the fragment is attached, and only then touches stops, lines or
 * the adapter.
 */
package com.zalrotix.seoulbus.fragments.selection;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.middle.JsCallbackSender;
import com.zalrotix.seoulbus.model.api.BusStopSearchItem;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;

import java.util.ArrayList;
import java.util.List;

import api.ApiUrls;
import callback.ArrivalCallback;
import request.ArrivalRequest;
import util.JsonUtil;
import util.ToastUtils;

/**
 * Picker of the older widget configuration: the user searches stops by name or number on the
 * server and taps one; for {@link DashboardStep#STATIONROUTE} the lines that stop there are listed
 * next and the user taps one. The activity (a {@link SelectionListener}) is told each pick.
 */
public class RouteStationFragment extends Fragment {

    private static final String ARG_STEP = "step";

    private DashboardStep step;
    private EditText queryView;
    private ArrayAdapter<String> adapter;
    /**
     * stops and lines hold the items behind the adapter's rows in the same order, so a row
     * position indexes them directly.
     */
    private final List<BusStopSearchItem> stops = new ArrayList<>();
    private final List<BusVehicleArrival> lines = new ArrayList<>();
    /**
     * Non-null means the line phase; it decides which list the rows and taps use.
     */
    private BusStop selectedStop;
    /**
     * Holds the trimmed text of the latest search; replies to older text are dropped.
     */
    private String query = "";

    public static RouteStationFragment newInstance(DashboardStep step) {
        RouteStationFragment fragment = new RouteStationFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_STEP, step);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The step comes only from the arguments that newInstance sets.
        step = (DashboardStep) getArguments().getSerializable(ARG_STEP);
        View view = inflater.inflate(R.layout.fragment_route_station, container, false);
        queryView = view.findViewById(R.id.search_query);
        ListView list = view.findViewById(R.id.result_list);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (selectedStop == null) {
                    onStopClicked(stops.get(position));
                } else {
                    onLineClicked(lines.get(position));
                }
            }
        });
        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a new search, and text made only of whitespace counts as
                // empty.
                search(s.toString().trim());
            }
        });
        return view;
    }

    private SelectionListener listener() {
        // The host activity has to implement SelectionListener, or this cast throws
        // ClassCastException.
        return (SelectionListener) getActivity();
    }

    private void search(String newQuery) {
        query = newQuery;
        // Returns to the stop phase and empties the list at once, so no rows from the previous
        // query can be tapped while the request runs; an empty query sends no request.
        selectedStop = null;
        stops.clear();
        showRows();
        if (TextUtils.isEmpty(query)) {
            return;
        }
        final String sent = query;
        new HttpTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                // Drops stale replies: if the user types 12 and then 123, the reply for 12 arrives
                // while query is 123 and is ignored. A reply is also ignored once a stop has been
                // picked or the fragment has left its activity.
                if (!sent.equals(query) || selectedStop != null || getActivity() == null) {
                    return;
                }
                stops.clear();
                stops.addAll(JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body, new TypeReference<List<BusStopSearchItem>>() {
                }));
                showRows();
            }
        }) {
            @Override
            protected String buildUrl() {
                return url(ApiUrls.SEARCH_BUS_STOP, "query", sent);
            }
        }.execute();
    }

    private void onStopClicked(BusStopSearchItem item) {
        // A missing coordinate becomes 0; the others are scaled by JsCallbackSender.WCONG_PER_WTM.
        double x = item.getX() == null ? 0 : item.getX() * JsCallbackSender.WCONG_PER_WTM;
        double y = item.getY() == null ? 0 : item.getY() * JsCallbackSender.WCONG_PER_WTM;
        final BusStop stop = new BusStop(item.getId(), item.getRegionCode(), item.getRegionName(), item.getName(),
                item.getItsId(), item.getItsId(), x, y, item.isTurningPoint());
        // The activity is told about the stop in both steps; for STATION, the picker's work ends
        // here.
        listener().onStopSelected(stop);
        if (step != DashboardStep.STATIONROUTE) {
            return;
        }
        // Entering the line phase clears the rows until the arrival reply fills them.
        selectedStop = stop;
        lines.clear();
        showRows();
        new ArrivalRequest(stop.getId(), new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                // This is an identity check: a new search sets selectedStop to null, so a late
                // reply for this stop is dropped.
                if (selectedStop != stop || getActivity() == null) {
                    return;
                }
                lines.clear();
                for (BusVehicleArrival line : JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body,
                        new TypeReference<List<BusVehicleArrival>>() {
                        })) {
                    // Only lines with a bus and at least one arrival are kept, because
                    // onLineClicked reads the bus and the first arrival's order.
                    if (line.getBus() != null && line.getBusArrivals() != null && !line.getBusArrivals().isEmpty()) {
                        lines.add(line);
                    }
                }
                showRows();
            }

            @Override
            public void onFailure(com.zalrotix.seoulbus.model.api.ApiError error) {
                ToastUtils.showToast(R.string.please_retry_later);
            }
        }).execute();
    }

    private void onLineClicked(BusVehicleArrival item) {
        Bus bus = item.getBus();
        // A bus without a region gets an empty region code and name.
        String regionCode = bus.getRegion() == null ? "" : bus.getRegion().getCode();
        String regionName = bus.getRegion() == null ? "" : bus.getRegion().getName2();
        BusLine line = new BusLine(bus.getId(), regionCode, regionName, bus.getName(), bus.getType());
        listener().onStopAndLineSelected(selectedStop, line, item.getBusArrivals().get(0).getOrder());
    }

    private void showRows() {
        adapter.clear();
        if (selectedStop == null) {
            for (BusStopSearchItem stop : stops) {
                // A stop row shows the name, followed by the getItsId value when that value is not
                // empty.
                adapter.add(TextUtils.isEmpty(stop.getItsId()) ? stop.getName() : stop.getName() + " " + stop.getItsId());
            }
        } else {
            for (BusVehicleArrival line : lines) {
                adapter.add(line.getBus().getName());
            }
        }
        adapter.notifyDataSetChanged();
    }
}
