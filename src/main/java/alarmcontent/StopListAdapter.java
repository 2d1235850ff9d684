/*
 * Draws the trip as a list whose position 0 is a header and whose positions 1 to n map to stops 0
 * to n-1. The setters only store values, so the caller must notify the adapter afterwards for a
 * change to show. Bold, dimmed and road colours all derive from one focus index (next stop while
 * moving, current stop otherwise) and from the speed link of each row's index.
 */
package alarmcontent;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.model.domain.BusSpeedLink;
import com.zalrotix.seoulbus.model.domain.BusStop;

import java.util.List;

import util.ResourceUtils;

/**
 * The stops of a get-off trip under a header row. Each stop row draws the road to the next stop in
 * the colour of its speed link; stops already passed are dimmed, the current (or, while moving,
 * the next) stop is bold and the destination is marked.
 */
public class StopListAdapter extends RecyclerView.Adapter<StopListAdapter.Holder> {

    /** Below these speeds (km/h) a link counts as jammed or slow. */
    private static final int JAMMED_SPEED = 15;
    /**
     * Example: 14 gives jammed, 15 to 24 gives slow, 25 and above gives smooth.
     */
    private static final int SLOW_SPEED = 25;

    /**
     * Null until set; while null, only the header row exists.
     */
    private List<BusStop> busStops;
    private List<BusSpeedLink> speedLinks;
    /**
     * -1 means unknown; with a focus of -1 no row is bold or dimmed.
     */
    private int currentBusStopIndex = -1;
    private int nextBusStopIndex = -1;
    private boolean moving;

    public void setBusStops(List<BusStop> busStops) {
        this.busStops = busStops;
    }

    public void setCurrentBusStopIndex(int currentBusStopIndex) {
        this.currentBusStopIndex = currentBusStopIndex;
    }

    public void setNextBusStopIndex(int nextBusStopIndex) {
        this.nextBusStopIndex = nextBusStopIndex;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public void setSpeedLinks(List<BusSpeedLink> speedLinks) {
        this.speedLinks = speedLinks;
    }

    @Override
    public int getItemCount() {
        // One extra position for the header, so null stops still give one row.
        return busStops == null ? 1 : busStops.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header, 1 a stop row; onCreateViewHolder inflates the layout from it.
        return position == 0 ? 0 : 1;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(viewType == 0
                ? R.layout.get_off_alarm_content_header : R.layout.get_off_alarm_content_stop_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // The header binds no data.
        if (position == 0) {
            return;
        }
        // Position 3, for example, shows stop index 2.
        int index = position - 1;
        int last = busStops.size() - 1;
        // Example: moving with current 2 and next 3 gives focus 3, so stops 0 to 2 are dimmed and
        // stop 3 is bold.
        int focus = moving ? nextBusStopIndex : currentBusStopIndex;
        holder.name.setText(busStops.get(index).getName());
        holder.name.setTypeface(null, index == focus ? Typeface.BOLD : Typeface.NORMAL);
        // The passed colour wins over the destination red, so a destination already passed is
        // dimmed.
        holder.name.setTextColor(ResourceUtils.getColor(focus > -1 && index < focus ? R.color.get_off_stop_passed
                : index == last ? R.color.red_01 : R.color.get_off_stop_default));
        holder.destination.setVisibility(index == last ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the last row laid out like the others while showing no
        // road after the destination.
        holder.road.setVisibility(index < last ? View.VISIBLE : View.INVISIBLE);
        holder.road.setBackgroundColor(ResourceUtils.getColor(roadColor(index)));
    }

    /**
     * The road under stop index i takes the speed of speedLinks[i]; returns a colour resource id,
     * not a colour value.
     */
    private int roadColor(int index) {
        // A missing list, a list shorter than the stops, or a null speed all give the unknown
        // colour.
        if (speedLinks == null || index >= speedLinks.size() || speedLinks.get(index).getSpeed() == null) {
            return R.color.get_off_road_unknown;
        }
        int speed = speedLinks.get(index).getSpeed();
        return speed < JAMMED_SPEED ? R.color.get_off_road_jammed
                : speed < SLOW_SPEED ? R.color.get_off_road_slow : R.color.get_off_road_smooth;
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView name;
        View destination;
        View road;

        /**
         * Used for both view types.
         */
        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.busstop_name);
            destination = view.findViewById(R.id.destination);
            road = view.findViewById(R.id.road);
        }
    }
}
