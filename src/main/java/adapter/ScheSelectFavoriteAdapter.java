/*
 * Flattens the favourite items into two parallel lists, one entry per bus, so each row is one bus
 * at one stop. setItems builds those lists, onBindViewHolder draws each row and compares it with
 * the schedule the activity holds, and a click ends the activity with that row as its result.
 */
package adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.sche.ScheSelectFavoriteActivity;
import com.zalrotix.seoulbus.model.api.Sche;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItemData;

import java.util.ArrayList;
import java.util.List;

import util.ResourceUtils;

/**
 * One row per bus of each "bus at stop" favourite. Picking a row returns the bus ("EB"), the stop
 * ("EBS") and the bus's order at the stop ("EO") to the schedule editor; the row of the schedule
 * being edited is shown selected.
 */
public class ScheSelectFavoriteAdapter extends RecyclerView.Adapter<ScheSelectFavoriteAdapter.Holder> {

    private final ScheSelectFavoriteActivity activity;
    /**
     * rowStops and rowBuses are parallel: index i of each describes the same row, so they are
     * always cleared and filled together, and a stop with three buses appears three times in
     * rowStops.
     */
    private final List<FavoriteBusStopItem> rowStops = new ArrayList<>();
    private final List<FavoriteBusItem> rowBuses = new ArrayList<>();

    public ScheSelectFavoriteAdapter(List<FavoriteItemData> items, ScheSelectFavoriteActivity activity) {
        this.activity = activity;
        setItems(items);
    }

    /**
     * Only rebuilds the row lists; nothing here calls notifyDataSetChanged, so a caller that
     * replaces the items of a list already shown must notify the adapter itself.
     */
    public void setItems(List<FavoriteItemData> items) {
        rowStops.clear();
        rowBuses.clear();
        // A null list leaves zero rows rather than failing.
        if (items == null) {
            return;
        }
        for (FavoriteItemData item : items) {
            // An item with a null bus list adds no row; an empty list adds none through the loop
            // below.
            if (item.getBusLines() == null) {
                continue;
            }
            for (FavoriteBusItem bus : item.getBusLines()) {
                // The stop is added once per bus so both lists keep the same length.
                rowStops.add(item.getBusStop());
                rowBuses.add(bus);
            }
        }
    }

    @Override
    public int getItemCount() {
        // rowBuses and rowStops always have the same size, so either gives the row count.
        return rowBuses.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sche_select_favorite_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final FavoriteBusStopItem stop = rowStops.get(position);
        final FavoriteBusItem bus = rowBuses.get(position);
        // The activity's schedule may be null, and then no row is selected.
        Sche sche = activity.getSche();
        // A row is selected only when bus id, stop id and order all match; a schedule without an
        // order selects nothing.
        holder.itemView.setSelected(sche != null && TextUtils.equals(sche.getBusId(), bus.getId())
                && TextUtils.equals(sche.getBusStopId(), stop.getId())
                && sche.getOrder() != null && sche.getOrder() == bus.getOrder());
        holder.busName.setText(bus.getName());
        holder.busName.setTextColor(ResourceUtils.getBusTypeColor(bus.getTypeId()));
        holder.busStopName.setText(stop.getName());
        // The listener is set on every bind because holders are reused; it captures this row's own
        // stop and bus.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("EB", bus.serialize());
                data.putExtra("EBS", stop.serialize());
                data.putExtra("EO", bus.getOrder());
                // Sets RESULT_OK with the three extras, then finish hands them back to the
                // activity that opened this one.
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView busName;
        final TextView busStopName;

        Holder(View view) {
            super(view);
            busName = view.findViewById(R.id.bus_name);
            busStopName = view.findViewById(R.id.busstop_name);
        }
    }
}
