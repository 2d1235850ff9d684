/*
 * Fills the search screen's bus line tab through the SearchTabFragment hooks. buildUrl forms the
 * request from the query, getResultType tells the parser to read a BusSearchItem list, and
 * bindResult writes each item into its row. Picking a row calls open with only the line id.
 * screenFor turns a Bus into the BusDetailActivity Intent carrying the serialized line, and gives
 * null when no Bus is passed.
 */
package busline;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.bus.BusDetailActivity;
import com.zalrotix.seoulbus.model.api.BusSearchItem;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import api.ApiUrls;
import searchtab.SearchTabFragment;
import util.ResourceUtils;

/**
 * The bus line tab of the search screen: lines whose number matches the query. A line opens in
 * the bus line screen.
 */
public class BusLineSearchFragment extends SearchTabFragment<BusSearchItem> {
    public static final String TAB_EVENT_ID = "KBE-Search-BusLineTab";

    public static BusLineSearchFragment newInstance() {
        return new BusLineSearchFragment();
    }

    @Override
    protected String buildUrl(String query) {
        // Uri.encode escapes spaces and other reserved or non-ASCII characters, so "N 15" goes out
        // as "N%2015".
        return ApiUrls.SEARCH_BUS + "?query=" + Uri.encode(query);
    }

    @Override
    protected TypeReference<List<BusSearchItem>> getResultType() {
        return new TypeReference<List<BusSearchItem>>() {
        };
    }

    @Override
    protected void bindResult(BusSearchItem item, View row) {
        SpannableStringBuilder title = new SpannableStringBuilder(item.getName());
        // The whole name takes the colour of the line's type id.
        title.setSpan(new ForegroundColorSpan(ResourceUtils.getBusTypeColor(item.getTypeId())), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        StringBuilder subtitle = new StringBuilder();
        // The region and a space come only when the region is present. The start-end route comes
        // only when both ends are known, so one missing end adds no route at all.
        if (!TextUtils.isEmpty(item.getRegionName())) {
            subtitle.append(item.getRegionName()).append(' ');
        }
        subtitle.append(item.getTypeName()).append(getString(R.string.bus));
        if (!TextUtils.isEmpty(item.getStartPoint()) && !TextUtils.isEmpty(item.getEndPoint())) {
            subtitle.append(" | ").append(item.getStartPoint()).append(" - ").append(item.getEndPoint());
        }
        setTexts(row, title, subtitle);
    }

    @Override
    protected void openResult(BusSearchItem item) {
        open(null, item.getId());
    }

    @Override
    protected Intent screenFor(BusStop stop, Bus bus) {
        return bus == null ? null : new Intent(getActivity(), BusDetailActivity.class).putExtra("EB", bus.serialize());
    }

    @Override
    protected int getOtherTabMode() {
        return 0;
    }
}
