/*
 * Keeps every row in one list and inflates one shared layout for all row types. Suggestion cards
 * bind themselves, and lines and stops are bound here. setArrivals stores results on the matching
 * stop rows without redrawing. A later notifyArrivalsChanged then reports the whole range, so all
 * stop rows are refreshed in one batch.
 */
package com.zalrotix.seoulbus.home;

import android.content.Context;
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
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the home favourites list: stops with the arrivals of all their lines, stops with their
 * chosen lines and arrivals, and lines. A tap opens the stop or line screen; the alarm button of a
 * stop with chosen lines opens the alarm for its first line. New arrivals are announced to the
 * RangeChangeListener, which refreshes the rows.
 */
public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.Holder> {

    /** Told which rows (start to end, both inclusive) have new content. */
    public interface RangeChangeListener {
        void onItemRangeChanged(int start, int end);
    }

    /**
     * Used to read strings and to start screens from row and alarm taps.
     */
    private final Context context;
    private final List<ListItem> items = new ArrayList<>();
    private RangeChangeListener rangeChangeListener;

    public FavoriteAdapter(Context context) {
        this.context = context;
    }

    public void setRangeChangeListener(RangeChangeListener listener) {
        rangeChangeListener = listener;
    }

    public List<ListItem> getItems() {
        return items;
    }

    /**
     * Copies the given rows into this adapter's own list.
     */
    public void setItems(List<ListItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Hands each stop row the arrivals of its stop. */
    public void setArrivals(String busStopId, List<BusVehicleArrival> arrivals) {
        // Does not stop at the first match, so two rows of the same stop both get the list. Lines
        // and cards are skipped.
        for (ListItem item : items) {
            if (item instanceof BusStopItem && TextUtils.equals(busStopId, ((BusStopItem) item).busStop().getId())) {
                ((BusStopItem) item).arrivals = arrivals;
            }
        }
    }

    public void notifyArrivalsChanged() {
        // With five rows it reports 0..4, cards included. With no rows it reports nothing, since
        // the end would be -1.
        if (rangeChangeListener != null && !items.isEmpty()) {
            rangeChangeListener.onItemRangeChanged(0, items.size() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type inflates the same layout, so a holder may have shown another kind of
        // row. Each branch therefore sets the visibility of arrivals and alarm again.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_favorite, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final ListItem item = items.get(position);
        // Cards carry no favourite, so they are handled before favorite() is read.
        if (item instanceof SuggestionCardItem) {
            ((SuggestionCardItem) item).bind(holder);
            return;
        }
        final Intent intent;
        // Any row that is neither a card nor a line is cast to BusStopItem.
        if (item instanceof BusItem) {
            FavoriteBusItem line = item.favorite().getData().getBusLines().get(0);
            holder.title.setText(line.getName());
            holder.subtitle.setText(line.getAreaName());
            holder.arrivals.setVisibility(View.GONE);
            holder.alarm.setVisibility(View.GONE);
            intent = new Intent(context, BusDetailActivity.class).putExtra("EB", ((BusItem) item).bus().serialize());
        } else {
            final BusStop stop = ((BusStopItem) item).busStop();
            // The favourite's own title wins. The stop name is used only when that title is empty.
            holder.title.setText(TextUtils.isEmpty(item.favorite().getTitle()) ? stop.getName() : item.favorite().getTitle());
            holder.subtitle.setText(stop.getDirection());
            holder.arrivals.setVisibility(View.VISIBLE);
            holder.arrivals.setText(arrivalText((BusStopItem) item));
            intent = new Intent(context, BusStopDetailActivity.class).putExtra("EBS", stop.serialize());
            // Only a stop with chosen lines gets the alarm button, and it is tied to its first
            // chosen line.
            final FavoriteBusItem line = item instanceof ArrivalBusStopItem ? item.favorite().getData().getBusLines().get(0) : null;
            holder.alarm.setVisibility(line == null ? View.GONE : View.VISIBLE);
            holder.alarm.setOnClickListener(line == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the line as a Bus, the stop, and the line's order, which tells the
                    // line's directions apart.
                    context.startActivity(new Intent(context, AlarmActivity.class).putExtra("EB", BusItem.toBus(line).serialize())
                            .putExtra("EBS", stop.serialize()).putExtra("EO", line.getOrder()));
                }
            });
        }
        // The intent is chosen above so this one listener works for both line and stop rows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(intent);
            }
        });
    }

    /**
     * One line per chosen bus, or per bus at the stop once arrivals are there: "name  N분 후",
     * "곧 도착" under a minute, or no information.
     */
    private String arrivalText(BusStopItem item) {
        // Rows are joined with newline separators and no trailing newline.
        StringBuilder text = new StringBuilder();
        List<FavoriteBusItem> lines = item.favorite().getData().getBusLines();
        // A stop with chosen lines always lists those lines. A plain stop lists its stored lines
        // until arrivals come, then lists every bus named in the arrivals, skipping entries
        // without a bus.
        if (!(item instanceof ArrivalBusStopItem) && item.arrivals != null) {
            lines = new ArrayList<>();
            for (BusVehicleArrival arrival : item.arrivals) {
                if (arrival.getBus() != null) {
                    lines.add(arrival.getBus().toFavoriteBusItem(-1));
                }
            }
        }
        for (FavoriteBusItem line : lines) {
            Integer seconds = arrivalSeconds(item.arrivals, line);
            if (text.length() > 0) {
                text.append('\n');
            }
            // For example, 45 seconds gives the soon text, and 130 seconds gives 130/60 = 2
            // minutes, because integer division drops the rest.
            if (seconds == null) {
                text.append(context.getString(R.string.home_arrival_none, line.getName()));
            } else if (seconds < 60) {
                text.append(context.getString(R.string.home_arrival_soon, line.getName()));
            } else {
                text.append(context.getString(R.string.home_arrival_minutes, line.getName(), seconds / 60));
            }
        }
        return text.toString();
    }

    /** Seconds until the next vehicle of the line in the favourite's order, or null if unknown. */
    private static Integer arrivalSeconds(List<BusVehicleArrival> arrivals, FavoriteBusItem line) {
        // Null means no answer yet, so every line shows no information.
        if (arrivals == null) {
            return null;
        }
        for (BusVehicleArrival arrival : arrivals) {
            if (arrival.getBus() == null || !TextUtils.equals(arrival.getBus().getId(), line.getId()) || arrival.getBusArrivals() == null) {
                continue;
            }
            for (BusArrival busArrival : arrival.getBusArrivals()) {
                // A favourite order below 1, or an arrival without an order, matches any
                // direction. For example, order 2 skips the order-1 entry and takes the order-2
                // entry.
                boolean sameOrder = line.getOrder() < 1 || busArrival.getOrder() == null || busArrival.getOrder() == line.getOrder();
                List<VehicleArrival> vehicles = busArrival.getVehicleArrivals();
                if (sameOrder && vehicles != null && !vehicles.isEmpty()) {
                    // Returns the first listed vehicle of the first matching entry. An empty
                    // vehicle list lets the search continue.
                    return vehicles.get(0).getArrivalTime();
                }
            }
        }
        return null;
    }

    /**
     * Finds the four views once per inflated row and shares them across every row type.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final TextView arrivals;
        final View alarm;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            arrivals = view.findViewById(R.id.arrival_info);
            alarm = view.findViewById(R.id.alarm_button);
        }
    }
}
