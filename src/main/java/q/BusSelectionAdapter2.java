/*
 * Binds selectable buses into the shared station list rows: the name tinted by bus type, the
 * type's name and a visible check box. A tap flips the item's own selected flag, rebinds that row
 * and calls the listener. The items themselves hold the selection state, so the listener reads
 * from them.
 */
package q;

import android.view.View;

import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;

import java.util.List;

import util.ResourceUtils;

/** Buses to tick: a tap on a row ticks or unticks it and tells the listener. */
public class BusSelectionAdapter2 extends StationListAdapter {
    /**
     * May be null or replaced by setItems; the item count handles null as zero.
     */
    private List<SelectableBusItem> items;
    private final SelectionChangeListener listener;

    public BusSelectionAdapter2(List<SelectableBusItem> items, SelectionChangeListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public List<SelectableBusItem> getItems() {
        return items;
    }

    public void setItems(List<SelectableBusItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final SelectableBusItem item = items.get(position);
        FavoriteBusItem bus = item.getFavoriteBusItem();
        holder.title.setText(bus.getName());
        holder.title.setTextColor(ResourceUtils.getBusTypeColor(bus.getTypeId()));
        holder.subtitle.setText(ResourceUtils.getBusTypeName(bus.getTypeId()));
        holder.check.setVisibility(View.VISIBLE);
        holder.check.setChecked(item.isSelected());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the item itself, so its state lives on the item rather than in the row.
                item.setSelected(!item.isSelected());
                // Uses the holder's current adapter position, not the position it was bound at.
                notifyItemChanged(holder.getAdapterPosition());
                // Called after the flip, so the listener sees the new state.
                listener.updateButtonStates();
            }
        });
    }
}
