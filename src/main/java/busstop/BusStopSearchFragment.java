/*
 * Fills the search screen's bus stop tab through the same SearchTabFragment hooks. The query goes
 * into the stop search URL, results are read as a BusStopSearchItem list, and each row gets the
 * stop name over a subtitle. Picking a row calls open with only the stop id. screenFor builds the
 * BusStopDetailActivity Intent with the serialized stop, or gives null without a stop.
 */
package busstop;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.model.api.BusStopSearchItem;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import api.ApiUrls;
import searchtab.SearchTabFragment;

/**
 * The bus stop tab of the search screen: stops whose name or number matches the query. A stop
 * opens in the stop arrival screen.
 */
public class BusStopSearchFragment extends SearchTabFragment<BusStopSearchItem> {
    public static final String TAB_EVENT_ID = "KBE-Search-BusStopTab";

    public static BusStopSearchFragment newInstance() {
        return new BusStopSearchFragment();
    }

    @Override
    protected String buildUrl(String query) {
        return ApiUrls.SEARCH_BUS_STOP + "?query=" + Uri.encode(query);
    }

    @Override
    protected TypeReference<List<BusStopSearchItem>> getResultType() {
        return new TypeReference<List<BusStopSearchItem>>() {
        };
    }

    @Override
    protected void bindResult(BusStopSearchItem item, View row) {
        // Each part brings its own " | " only when it is present. For example, getItsId() "12345",
        // direction D and area A give "12345 | " + prefix + D + postfix + " | " + A.
        StringBuilder subtitle = new StringBuilder();
        if (!TextUtils.isEmpty(item.getItsId())) {
            subtitle.append(item.getItsId()).append(" | ");
        }
        if (!TextUtils.isEmpty(item.getDirection())) {
            subtitle.append(getString(R.string.busstop_direction_prefix)).append(item.getDirection())
                    .append(getString(R.string.busstop_direction_postfix)).append(" | ");
        }
        // A null area name adds nothing rather than the text "null".
        subtitle.append(item.getAreaName() == null ? "" : item.getAreaName());
        setTexts(row, item.getName(), subtitle);
    }

    @Override
    protected void openResult(BusStopSearchItem item) {
        open(item.getId(), null);
    }

    @Override
    protected Intent screenFor(BusStop stop, Bus bus) {
        return stop == null ? null : new Intent(getActivity(), BusStopDetailActivity.class).putExtra("EBS", stop.serialize());
    }

    @Override
    protected int getOtherTabMode() {
        return 1;
    }
}
