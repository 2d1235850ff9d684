/*
 * Wraps a stored favourite bus with a tick flag that starts unticked; setChecked and setSelected
 * change the same flag, so callers may use either name.
 */
package q;

import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;

/** A bus in a pick list, ticked or not. */
public class SelectableBusItem {
    private final FavoriteBusItem favoriteBusItem;
    private boolean selected;

    public SelectableBusItem(FavoriteBusItem favoriteBusItem) {
        this.favoriteBusItem = favoriteBusItem;
    }

    public FavoriteBusItem getFavoriteBusItem() {
        return favoriteBusItem;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setChecked(boolean checked) {
        setSelected(checked);
    }
}
