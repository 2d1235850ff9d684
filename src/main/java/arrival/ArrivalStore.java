package arrival;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the stop arrival list. List row 0 is the header, so row r shows item r - 1.
 */
public class ArrivalStore {
    private final List<ArrivalItem> items = new ArrayList<>();

    public List<ArrivalItem> getItems() {
        return items;
    }

    public int getListIndex(int row) {
        return row - 1;
    }
}
