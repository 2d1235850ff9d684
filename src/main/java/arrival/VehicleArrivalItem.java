/*
 * Wraps one line's BusVehicleArrival as a row of view type 1 in the stop arrival list.
 */
package arrival;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;

import util.ResourceUtils;

/**
 * The row of one line at the stop (view type 1).
 */
public class VehicleArrivalItem extends ArrivalItem {
    public static final int VIEW_TYPE = 1;

    private final BusVehicleArrival vehicleArrival;

    public VehicleArrivalItem(BusVehicleArrival vehicleArrival) {
        // Reads the height from the dimension resource each time a row is built, so every row of
        // this type gets the same pixel height.
        super(ResourceUtils.getDimensionPixelSize(R.dimen.busstop_detail_arrival_item_height));
        this.vehicleArrival = vehicleArrival;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE;
    }

    public BusVehicleArrival getVehicleArrival() {
        return vehicleArrival;
    }
}
