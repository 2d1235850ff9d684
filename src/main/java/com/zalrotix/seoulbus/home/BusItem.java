/*
 * Turns a favourite line into a list row and into the Bus that the line and alarm screens receive.
 */
package com.zalrotix.seoulbus.home;

import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.Region;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;

/** A favourite line (type BUS): its name and area, opens the line screen. */
public class BusItem extends ListItem {

    public static final int VIEW_TYPE = 4533;

    public BusItem(FavoriteItem favorite) {
        super(favorite);
    }

    @Override
    public int viewType() {
        return VIEW_TYPE;
    }

    /**
     * Uses the first stored line, so the favourite must store at least one line.
     */
    public Bus bus() {
        return toBus(favorite.getData().getBusLines().get(0));
    }

    /**
     * Copies only the id, name, type and region. The name fills both name and simpleName, and the
     * area name becomes name1.
     */
    static Bus toBus(FavoriteBusItem line) {
        Bus bus = new Bus();
        bus.setId(line.getId());
        bus.setName(line.getName());
        bus.setSimpleName(line.getName());
        bus.setType(line.getTypeId());
        Region region = new Region();
        region.setCode(line.getRegionCode());
        region.setName1(line.getAreaName());
        bus.setRegion(region);
        return bus;
    }
}
