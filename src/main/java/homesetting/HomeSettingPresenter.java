/*
 * Shows the favourite bus stops as tappable rows after a leading off row, and applies each tap.
 * onResume rebuilds the stop list from the repository and refreshes the adapter. select writes the
 * choice, marks the screen as changed and reloads the rows. onPause syncs once if anything
 * changed. init must run before onResume, because onResume reaches the adapter through the
 * recycler view.
 */
package homesetting;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.home_editor.suggestion_editor.home_setting.HomeSettingActivity;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;

import java.util.ArrayList;
import java.util.List;

import prefs.AppPreferences;
import x0.FavoriteRepository;

/**
 * Choosing the home stop of the "direct bus home" suggestion among the favourite stops: the first
 * row turns the suggestion off, each further row makes that stop home and turns it on. Every tap
 * is stored at once and answers RESULT_OK to the caller; the new home reaches the server when the
 * screen is left.
 */
public class HomeSettingPresenter {
    private final HomeSettingActivity activity;
    private final List<FavoriteItem> stops = new ArrayList<>();
    /**
     * Set by every tap and cleared by onPause, so several taps in one visit lead to a single sync.
     */
    private boolean changed = false;

    public HomeSettingPresenter(HomeSettingActivity activity) {
        this.activity = activity;
    }

    public void init() {
        activity.getRecyclerView().setAdapter(new StopAdapter());
    }

    public void onResume() {
        // The list is cleared first so that a reload does not duplicate rows. Favourites without
        // data or without a bus stop are dropped, because each row reads the stop's name and
        // direction.
        stops.clear();
        for (FavoriteItem item : FavoriteRepository.getFavorites(true)) {
            if (item.getData() != null && item.getData().getBusStop() != null) {
                stops.add(item);
            }
        }
        activity.getRecyclerView().getAdapter().notifyDataSetChanged();
    }

    public void onPause() {
        if (changed) {
            changed = false;
            FavoriteRepository.syncFavorites();
        }
    }

    /**
     * stop is null for the off row: the home item is left as it was and only the flag turns off.
     * Otherwise the stop becomes home and the flag turns on. The closing onResume re-reads the
     * favourites so the rows show the new home mark.
     */
    private void select(FavoriteItem stop) {
        if (stop != null) {
            FavoriteRepository.setHomeItem(stop);
        }
        AppPreferences.setGoHomeDirectlyEnabled(stop != null);
        changed = true;
        activity.setResult(Activity.RESULT_OK);
        onResume();
    }

    private class StopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // One more than the stops, for the off row at position 0; with no stops the list holds
            // only that row.
            return stops.size() + 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.suggestion_home_setting_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Position 0 maps to null, the off row; position p maps to stops[p-1], so position 2
            // shows the second stop.
            final FavoriteItem stop = position == 0 ? null : stops.get(position - 1);
            boolean enabled = AppPreferences.isGoHomeDirectlyEnabled();
            TextView title = holder.itemView.findViewById(R.id.title);
            TextView subtitle = holder.itemView.findViewById(R.id.subtitle);
            if (stop == null) {
                title.setText(R.string.suggestion_home_setting_off);
                subtitle.setText("");
                holder.itemView.setSelected(!enabled);
            } else {
                title.setText(stop.getData().getBusStop().getName());
                subtitle.setText(stop.getData().getBusStop().getDirection());
                // A stop is marked only while the feature is on and its home flag is TRUE; a null
                // flag counts as false. While the feature is off, only the off row is selected.
                holder.itemView.setSelected(enabled && Boolean.TRUE.equals(stop.getHome()));
            }
            // The listener captures this bind's stop, so a recycled holder gets a fresh listener
            // on each bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(stop);
                }
            });
        }
    }
}
