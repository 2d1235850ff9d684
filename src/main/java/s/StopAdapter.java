/*
 * Supplies the bus line screen's list. Position 0 is an empty spacer view whose height depends on
 * search mode, and position n shows stop n-1, so a row's position is also the stop's 1-based order
 * on the line. Each stop row takes the line's type colour and an optional highlight from
 * getHighlight, which subclasses can override. A tap opens the stop detail screen with the stop,
 * the bus and that order.
 */
package s;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.common.StopListAdapter;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;

import java.util.List;

import util.ResourceUtils;

/**
 * Rows of the bus line screen: a blank header under the toolbars (large, or small while searching),
 * then one row per stop in line order. A tap opens the stop's arrivals for this line.
 */
public class StopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StopListAdapter {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_STOP = 1;

    private final Bus bus;
    private List<BusStop> stops;
    private boolean searchMode = false;

    public StopAdapter(Bus bus) {
        this.bus = bus;
    }

    public List<BusStop> getStops() {
        return stops;
    }

    /**
     * Replacing the list redraws every row.
     */
    void setStops(List<BusStop> stops) {
        this.stops = stops;
        notifyDataSetChanged();
    }

    /**
     * Does not redraw by itself; the header takes its new height at its next bind.
     */
    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    @Override
    public int findPosition(int stopIndex) {
        // Returns the index unchanged: with the header at row 0, a 1-based stop order equals its
        // row position.
        return stopIndex;
    }

    /** Background colour resource of a stop row, 0 for none. */
    protected int getHighlight(int order) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Even with no stops there is one row, the header.
        return stops == null ? 1 : stops.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_STOP;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = viewType == TYPE_HEADER ? new View(parent.getContext())
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.bus_detail_busstop_item, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        if (position == 0) {
            // The header uses the small height dimension while searching and the large one
            // otherwise.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ResourceUtils.getDimensionPixelSize(searchMode ? R.dimen.bus_detail_small_dummy_header_height : R.dimen.bus_detail_large_dummy_header_height)));
            return;
        }
        final BusStop stop = stops.get(position - 1);
        // Example: position 1 binds stops.get(0) and sends order 1.
        final int order = position;
        ((TextView) view.findViewById(R.id.busstop_name)).setText(stop.getName());
        // Uses the line-specific display id when present, otherwise the readable id; the direction
        // follows after " | " when it is set.
        String id = TextUtils.isEmpty(stop.getBusLineDependentDisplayId()) ? stop.getReadableItsId() : stop.getBusLineDependentDisplayId();
        String info = TextUtils.isEmpty(stop.getDirection()) ? id : id + " | " + stop.getDirection();
        ((TextView) view.findViewById(R.id.busstop_info)).setText(info);
        view.findViewById(R.id.route_line).setBackgroundColor(ResourceUtils.getBusTypeColor(bus.getType()));
        int highlight = getHighlight(order);
        // Colour 0 is transparent, which also clears any highlight left over on a recycled row.
        view.setBackgroundColor(highlight == 0 ? 0 : ResourceUtils.getColor(highlight));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), BusStopDetailActivity.class);
                intent.putExtra("EBS", stop.serialize());
                intent.putExtra("ESBUS", bus.serialize());
                intent.putExtra("ESO", order);
                v.getContext().startActivity(intent);
            }
        });
    }
}
