/*
 * Lays the rows out in three bands by position: vehicle rows from 0, a header right after them,
 * then the remaining stops of the line. The adapter holds the two chosen alarms, the get-on plate
 * and the 1-based get-off order. Each setter redraws the whole list. Button clicks go back to
 * AlarmPresenter with the row's plate or its index into the stop list, and the presenter decides
 * the new selection.
 */
package presenter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;

import java.util.List;

import util.ArrivalUtils;
import util.ResourceUtils;

/**
 * Rows of the alarm screen: the bus's next vehicles with a get-on alarm button each (or one row
 * telling there is no arrival information), then a header and the stops after this stop on the
 * line, each with a get-off alarm button.
 */
public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.Holder> {

    private static final int TYPE_ARRIVAL = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_STOP = 2;

    private final AlarmPresenter presenter;
    private List<VehicleArrival> vehicles;
    private List<BusStop> stops;
    /**
     * Index of this stop in stops; the stop rows start at the next index.
     */
    private int stopIndex = -1;
    private String getOnPlate;
    /**
     * 1-based order on the line compared with lineIndex + 1 below; -1 means no get-off alarm.
     */
    private int getOffDestinationOrder = -1;

    AlarmAdapter(AlarmPresenter presenter) {
        this.presenter = presenter;
    }

    void setArrival(BusArrival arrival) {
        // A null arrival clears the vehicles, which leaves the single "no information" row.
        vehicles = arrival != null ? arrival.getVehicleArrivals() : null;
        notifyDataSetChanged();
    }

    void setStops(List<BusStop> stops, int stopIndex) {
        this.stops = stops;
        this.stopIndex = stopIndex;
        notifyDataSetChanged();
    }

    String getGetOnPlate() {
        return getOnPlate;
    }

    void setGetOnPlate(String plate) {
        getOnPlate = plate;
        notifyDataSetChanged();
    }

    int getGetOffDestinationOrder() {
        return getOffDestinationOrder;
    }

    void setGetOffDestinationOrder(int order) {
        getOffDestinationOrder = order;
        notifyDataSetChanged();
    }

    private int arrivalRows() {
        // Never 0: an empty or missing vehicle list still takes one row for the message.
        return vehicles == null || vehicles.isEmpty() ? 1 : vehicles.size();
    }

    private int stopRows() {
        // Stops after this one: with 10 stops and stopIndex 3 this gives 6; at the last stop it
        // gives 0. With the initial -1 it counts every stop.
        return stops == null ? 0 : stops.size() - stopIndex - 1;
    }

    @Override
    public int getItemCount() {
        // The header is added only when at least one stop row follows, e.g. 2 vehicles and 6 stops
        // give 2 + 1 + 6 = 9 rows.
        return arrivalRows() + (stopRows() > 0 ? 1 + stopRows() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 arrival rows, positions 0 and 1 are vehicles, 2 is the header and 3 onwards are
        // stops.
        return position < arrivalRows() ? TYPE_ARRIVAL : position == arrivalRows() ? TYPE_HEADER : TYPE_STOP;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_ARRIVAL ? R.layout.alarm_arrival_item
                : viewType == TYPE_HEADER ? R.layout.alarm_header_item : R.layout.alarm_stop_item;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Header rows have no branch here and keep their layout as inflated.
        int type = getItemViewType(position);
        if (type == TYPE_ARRIVAL) {
            // Vehicle rows map one-to-one to positions; when the list is empty, the single row
            // binds null.
            bindArrival(holder, vehicles == null || vehicles.isEmpty() ? null : vehicles.get(position));
        } else if (type == TYPE_STOP) {
            // Maps position to stop index: with stopIndex 3 and 2 arrival rows, the first stop row
            // (position 3) gives 3 + 3 - 2 = 4, the stop right after this one.
            final int lineIndex = stopIndex + position - arrivalRows();
            boolean selected = lineIndex + 1 == getOffDestinationOrder;
            holder.title.setText(stops.get(lineIndex).getName());
            holder.button.setSelected(selected);
            holder.button.setText(selected ? R.string.alarm_get_off_unset : R.string.alarm_get_off_set);
            // The presenter receives the index into stops, not the 1-based order.
            holder.button.setOnClickListener(v -> presenter.onGetOffAlarmClicked(lineIndex));
        }
    }

    private void bindArrival(Holder holder, VehicleArrival vehicle) {
        // Without arrival information the row shows the vehicle's state message, or the
        // no-information text when there is no vehicle.
        boolean info = vehicle != null && ArrivalUtils.hasArrivalInfo(vehicle, true);
        if (!info) {
            holder.title.setText(vehicle != null ? ArrivalUtils.getStateMessage(vehicle)
                    : ResourceUtils.getString(R.string.state_msg_no_information));
        } else if (ArrivalUtils.isArrivingSoon(vehicle)) {
            holder.title.setText(R.string.state_msg_arriving_soon);
        } else {
            // Integer division: 150 s gives 2 minutes; 45 s gives 0, so the seconds plural is used
            // with 45.
            int minutes = vehicle.getArrivalTime() / 60;
            holder.title.setText(minutes > 0 ? ResourceUtils.getQuantityString(R.plurals.minutes, minutes, minutes)
                    : ResourceUtils.getQuantityString(R.plurals.seconds, vehicle.getArrivalTime(), vehicle.getArrivalTime()));
        }
        // The stops-left count is shown only when the vehicle has arrival information.
        holder.stopsLeft.setText(info ? vehicle.getBusStopCount() + ResourceUtils.getString(R.string.stops_left) : "");
        final String plate = vehicle != null ? vehicle.getVehicleNumber() : null;
        holder.plate.setText(plate);
        // A row without a plate is never selected, even when no get-on plate is set.
        boolean selected = plate != null && TextUtils.equals(plate, getOnPlate);
        // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned.
        holder.button.setVisibility(info && !TextUtils.isEmpty(plate) ? View.VISIBLE : View.INVISIBLE);
        holder.button.setSelected(selected);
        holder.button.setText(selected ? R.string.alarm_get_on_unset : R.string.alarm_get_on_set);
        holder.button.setOnClickListener(v -> presenter.onGetOnAlarmClicked(plate));
    }

    /**
     * One holder type for all three layouts; stop rows use only title and button, and on a layout
     * without an id the matching field is null.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView stopsLeft;
        final TextView plate;
        final TextView button;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            stopsLeft = view.findViewById(R.id.stops_left);
            plate = view.findViewById(R.id.vehicle_number);
            button = view.findViewById(R.id.alarm_button);
        }
    }
}
