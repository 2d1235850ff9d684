/*
 * Maps adapter positions onto the ArrivalStore: position 0 is a spacer, and every later position
 * goes through store.getListIndex into store.getItems(), which must hold VehicleArrivalItem rows
 * there. Binding reads only the first BusArrival of each line and formats up to two of its
 * vehicles with formatArrival. It rebuilds the star state from FavoriteRepository on every bind.
 * The row tap and the alarm button hand the serialized line and stop, plus the stop order when
 * known, to other screens.
 */
package com.zalrotix.seoulbus.common;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.AlarmActivity;
import com.zalrotix.seoulbus.bus.BusDetailActivity;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;

import java.util.List;

import arrival.ArrivalListUtils;
import arrival.ArrivalStore;
import arrival.VehicleArrivalItem;
import util.ArrivalUtils;
import util.ResourceUtils;
import util.ToastUtils;
import x0.FavoriteRepository;

/**
 * The stop arrival list: a blank header under the toolbar, then one row per line with its next two
 * buses. A tap opens the line with this stop selected; the row's star keeps the line in the stop's
 * favourite and its alarm button opens the boarding alarm for the line at this stop.
 */
public class ArrivalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrivalStore store;
    private final BusStop busStop;

    public ArrivalAdapter(ArrivalStore store, BusStop busStop) {
        this.store = store;
        this.busStop = busStop;
    }

    /** Adapter position of the given 1-based row of the store. */
    public int toAdapterPosition(int position) {
        // Returns the row unchanged: the spacer takes position 0, so store row 1 sits at position
        // 1.
        return position;
    }

    @Override
    public int getItemCount() {
        // One extra position for the spacer, so an empty store still yields one item.
        return store.getItems().size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 reports type 0, which onCreateViewHolder turns into the spacer as long as it
        // differs from VehicleArrivalItem.VIEW_TYPE.
        return position == 0 ? 0 : store.getItems().get(store.getListIndex(position)).getViewType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == VehicleArrivalItem.VIEW_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.busstop_detail_arrival_item, parent, false);
        } else {
            // The spacer is as tall as the expanded toolbar, so the first line row starts below
            // it.
            view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ResourceUtils.getDimensionPixelSize(R.dimen.busstop_detail_expanded_toolbar_height)));
        }
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            return;
        }
        View view = holder.itemView;
        // Non-header positions are cast to VehicleArrivalItem, so the store must hold only such
        // items at them.
        BusVehicleArrival vehicleArrival = ((VehicleArrivalItem) store.getItems().get(store.getListIndex(position))).getVehicleArrival();
        final Bus bus = vehicleArrival.getBus();
        List<BusArrival> busArrivals = vehicleArrival.getBusArrivals();
        // Only the first BusArrival is used; a null or empty list leaves the direction blank and
        // leaves the arrival texts to formatArrival's no-bus messages.
        final BusArrival busArrival = busArrivals == null || busArrivals.isEmpty() ? null : busArrivals.get(0);
        TextView name = view.findViewById(R.id.bus_name);
        name.setText(bus.getName());
        name.setTextColor(ResourceUtils.getBusTypeColor(bus.getType()));
        ((TextView) view.findViewById(R.id.bus_direction)).setText(busArrival == null ? "" : busArrival.getDirection());
        // The first slot always gets text, for example arrival_no_info when vehicles is null,
        // while the second stays blank unless at least two vehicles are listed.
        List<VehicleArrival> vehicles = busArrival == null ? null : busArrival.getVehicleArrivals();
        ((TextView) view.findViewById(R.id.first_arrival)).setText(formatArrival(vehicles, 0, busArrival));
        ((TextView) view.findViewById(R.id.second_arrival)).setText(vehicles != null && vehicles.size() > 1 ? formatArrival(vehicles, 1, busArrival) : "");
        // -1 marks an unknown stop order; it is passed as is to the favourite calls and to the
        // alarm extra.
        final int order = busArrival == null || busArrival.getOrder() == null ? -1 : busArrival.getOrder();
        View favorite = view.findViewById(R.id.favorite_button);
        // Rebuilt on each bind because recycled rows keep the previous line's selection.
        favorite.setSelected(isFavorite(bus, order));
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected star removes the line; otherwise the result of add is checked, and a
                // toast tells the user when the favourite limit is exceeded.
                if (v.isSelected()) {
                    FavoriteRepository.remove(busStop, bus, order);
                } else if (FavoriteRepository.isLimitExceeded(FavoriteRepository.add(busStop, bus, order, busStop.getName()))) {
                    ToastUtils.showToastResource(R.string.favorite_max_excceded);
                }
            }
        });
        view.findViewById(R.id.alarm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(new Intent(v.getContext(), AlarmActivity.class).putExtra("EB", bus.serialize())
                        .putExtra("EBS", busStop.serialize()).putExtra("EO", order));
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), BusDetailActivity.class);
                intent.putExtra("EB", bus.serialize());
                intent.putExtra("ESB", busStop.serialize());
                // The detail screen gets ESO only when the order is known, unlike the alarm's EO,
                // which may carry -1.
                if (busArrival != null && busArrival.getOrder() != null) {
                    intent.putExtra("ESO", busArrival.getOrder().intValue());
                }
                v.getContext().startActivity(intent);
            }
        });
    }

    /** Whether the stop's favourite holds the line in this stop order (or in any order). */
    private boolean isFavorite(Bus bus, int order) {
        FavoriteItem item = FavoriteRepository.findByKey(FavoriteRepository.createKey(busStop));
        if (item == null || item.getData() == null) {
            return false;
        }
        for (FavoriteBusItem line : item.getData().getBusLines()) {
            // A saved order below 1 matches any stop order, so saved 0 with row order 5 counts as
            // favourite; otherwise ArrivalListUtils.isSameOrder decides.
            if (line.getId().equals(bus.getId()) && (line.getOrder() < 1 || ArrivalListUtils.isSameOrder(order, line.getOrder()))) {
                return true;
            }
        }
        return false;
    }

    /** For example "3분 2정류장 전", "막차 곧 도착", "출발 대기 5정류장 전 12석" or, with no bus, "운행 종료". */
    private static String formatArrival(List<VehicleArrival> vehicles, int index, BusArrival busArrival) {
        // With no vehicle at index, the text is arrival_end when the real-time state is END and
        // arrival_no_info otherwise.
        if (vehicles == null || vehicles.size() <= index) {
            return ResourceUtils.getString(busArrival != null && TextUtils.equals(busArrival.getRealTimeState(), "END")
                    ? R.string.arrival_end : R.string.arrival_no_info);
        }
        VehicleArrival vehicle = vehicles.get(index);
        StringBuilder sb = new StringBuilder();
        if (vehicle.isLastVehicle()) {
            sb.append(ResourceUtils.getString(R.string.last_bus)).append(' ');
        }
        // Arriving soon or lacking arrival info gives the state message; otherwise whole minutes
        // come from the seconds, e.g. 185 s gives 185 / 60 = 3 minutes.
        if (ArrivalUtils.isArrivingSoon(vehicle) || !ArrivalUtils.hasArrivalInfo(vehicle, false)) {
            sb.append(ArrivalUtils.getStateMessage(vehicle));
        } else {
            sb.append(ResourceUtils.getQuantityString(R.plurals.minutes, vehicle.getArrivalTime() / 60, vehicle.getArrivalTime() / 60));
        }
        // The stop count shows only when positive, and seats show whenever not negative, so zero
        // remaining seats is still shown.
        if (vehicle.getBusStopCount() != null && vehicle.getBusStopCount() > 0) {
            sb.append(' ').append(ResourceUtils.getQuantityString(R.plurals.busstop_count, vehicle.getBusStopCount(), vehicle.getBusStopCount()));
        }
        if (vehicle.getRemainSeat() != null && vehicle.getRemainSeat() >= 0) {
            sb.append(' ').append(ResourceUtils.getQuantityString(R.plurals.seat, vehicle.getRemainSeat(), vehicle.getRemainSeat()));
        }
        return sb.toString();
    }
}
