/*
 * Builds the picker's change listener: after each tap it collects the ticked items' buses, in list
 * order, and passes them to StationConfigCallbacks.setBuses. With this setup a tick updates the
 * configuration at once, with no confirm step.
 */
package q;

import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;

import java.util.ArrayList;
import java.util.List;

/** The buses at a widget's stop; the ticked ones become the configuration's buses at once. */
public class BusSelectionAdapter extends BusSelectionAdapter2 {

    public BusSelectionAdapter(final List<SelectableBusItem> items, final StationConfigCallbacks callbacks) {
        super(items, new SelectionChangeListener() {
            @Override
            public void updateButtonStates() {
                // Rebuilt from all items on each tap; an empty list clears the buses.
                List<FavoriteBusItem> buses = new ArrayList<>();
                for (SelectableBusItem item : items) {
                    if (item.isSelected()) {
                        buses.add(item.getFavoriteBusItem());
                    }
                }
                callbacks.setBuses(buses);
            }
        });
    }
}
