package arrival;

import com.zalrotix.seoulbus.common.ListItem;

/**
 * A row of the stop arrival list, with its fixed height in pixels.
 */
public abstract class ArrivalItem implements ListItem {
    private final int height;

    protected ArrivalItem(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
