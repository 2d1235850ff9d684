/*
 * Binds favourite stops into station list rows with the check box hidden. A row is highlighted
 * when its stop id equals the stop that StationConfigCallbacks already holds. A tap hands the
 * picker intent to callbacks.launchForResult, so the configuring activity receives the result. The
 * stop and its buses travel as JSON extras.
 */
package q;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.zalrotix.seoulbus.appwidget.configuration.StationAppWidgetConfigBusSelectionPopupActivity;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;

import java.util.ArrayList;
import java.util.List;

import util.JsonUtil;

/**
 * Favourite stops to build a widget on. A tap opens the bus picker for that stop with the
 * favourite's buses ticked, and its name (when the user gave one) as the widget's memo.
 */
public class FavoriteStopAdapter extends StationListAdapter {
    private final List<FavoriteItem> items;
    private final StationConfigCallbacks callbacks;

    public FavoriteStopAdapter(List<FavoriteItem> items, StationConfigCallbacks callbacks) {
        this.items = items;
        this.callbacks = callbacks;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final FavoriteItem favorite = items.get(position);
        final FavoriteBusStopItem stop = favorite.getData().getBusStop();
        // A favourite with no bus lines gets an empty list, so both the subtitle and the extra
        // still work.
        final List<FavoriteBusItem> buses = favorite.getData().getBusLines() == null
                ? new ArrayList<FavoriteBusItem>() : favorite.getData().getBusLines();
        // The user's title wins; an empty one falls back to the stop's name.
        holder.title.setText(TextUtils.isEmpty(favorite.getTitle()) ? stop.getName() : favorite.getTitle());
        List<String> names = new ArrayList<>();
        for (FavoriteBusItem bus : buses) {
            names.add(bus.getName());
        }
        // Bus names joined by commas, or the stop's direction when there are none.
        holder.subtitle.setText(names.isEmpty() ? stop.getDirection() : TextUtils.join(", ", names));
        holder.check.setVisibility(View.GONE);
        // Highlights the stop already chosen; compared by id, with no stop meaning no highlight.
        holder.itemView.setSelected(callbacks.getBusStop() != null && TextUtils.equals(callbacks.getBusStop().getId(), stop.getId()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), StationAppWidgetConfigBusSelectionPopupActivity.class)
                        .putExtra("EBS", stop.serialize())
                        .putExtra("EFBL", JsonUtil.toJson(JsonUtil.JsonMode.COMMON, buses))
                        .putExtra("EM", TextUtils.equals(favorite.getTitle(), stop.getName()) ? null : favorite.getTitle());
                callbacks.launchForResult(intent);
            }
        });
    }
}
