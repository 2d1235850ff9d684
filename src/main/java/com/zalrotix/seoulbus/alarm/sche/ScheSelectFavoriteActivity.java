/*
 * Lets the user pick one of their favorite bus-stop arrival entries for a schedule alarm.
 * onInitCreated parses the Sche passed in the intent, builds a vertical list with an adapter that
 * starts with no items, fills in the empty-state text with one part colored red, and then loads
 * the favorites. Only favorites of type BUSSTOP_ARRIVAL reach the adapter, and the empty layout is
 * hidden once at least one is found. The adapter is given this activity, and getSche exposes the
 * parsed schedule, which stays null if parsing failed. showEmptyMessage and loadFavoriteBusStops
 * use the views that registerView looks up.
 */
package com.zalrotix.seoulbus.alarm.sche;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.model.api.Sche;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItemData;
import com.zalrotix.seoulbus.storage.model.FavoriteItemType;

import util.JsonUtil;
import util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import adapter.ScheSelectFavoriteAdapter;

import x0.FavoriteRepository;

public class ScheSelectFavoriteActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private ViewGroup emptyLayout;
    private ScheSelectFavoriteAdapter adapter;
    /**
     * Parsed from the "ES" intent extra by loadSche; null when parsing throws.
     */
    private Sche sche;

    public ScheSelectFavoriteActivity() {
        recyclerView = null;
        emptyLayout = null;
        adapter = null;
        sche = null;
    }

    /**
     * Any exception from reading or parsing the extra is caught and leaves sche null, so the
     * screen still opens without a schedule.
     */
    private void loadSche() {
        try {
            String argData = getIntent().getStringExtra("ES");
            sche = JsonUtil.fromJson(argData, Sche.class);
        } catch (Exception e) {
            sche = null;
        }
    }

    /**
     * Asks the repository for favorites (with true) and keeps only the bus-stop arrival entries.
     * If the repository returns null, nothing is changed and the empty layout stays visible.
     */
    private void loadFavoriteBusStops() {
        List<FavoriteItem> loadData = FavoriteRepository.getFavorites(true);
        List<FavoriteItemData> listData = new ArrayList<>();

        if (loadData != null) {
            FavoriteItemData data;
            for (int i = 0; i < loadData.size(); i++) {
                data = loadData.get(i).getData();

                // For example, three favorites of which one is BUSSTOP_ARRIVAL give a one-item
                // list.
                if (data.getType() == FavoriteItemType.BUSSTOP_ARRIVAL)
                    listData.add(data);
            }

            try {
                adapter.setItems(listData);
                adapter.notifyDataSetChanged();

                // The empty layout is only ever hidden here, never shown again, so an empty list
                // leaves it as it was.
                if (listData.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Colors the part of the empty message that matches the colored string resource. For example,
     * message "abcdef" and colored part "cd" give pos 2 and a red span over 2 to 4.
     */
    private void showEmptyMessage() {
        String emptyMsg = getString(R.string.sche_alarm_select_favorite_empty_message);
        String redMsg = getString(R.string.sche_alarm_select_favorite_empty_message_colored);
        int pos = emptyMsg.indexOf(redMsg);
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(emptyMsg);

        text.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.red_01)),
                pos, pos + redMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView emptyTextView = emptyLayout.findViewById(R.id.empty_message);
        emptyTextView.setText(text);
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutMgr = new LinearLayoutManager(this);

        layoutMgr.setOrientation(RecyclerView.VERTICAL);

        // Created with no items; loadFavoriteBusStops supplies the list afterwards, so it must run
        // after this.
        adapter = new ScheSelectFavoriteAdapter(null, this);
        recyclerView.setLayoutManager(layoutMgr);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_sche_select_favorite;
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    protected void onInitCreated(Bundle savedInstance) {
        setDefaultToolbarTitle(getString(R.string.sche_alarm_select_favorite));

        // Order matters: the adapter must exist before loadFavoriteBusStops uses it, and the empty
        // text is set before the list decides whether to hide it.
        loadSche();
        setupRecyclerView();
        showEmptyMessage();
        loadFavoriteBusStops();
    }

    @Override
    protected void registerView() {
        recyclerView = findViewById(R.id.recycler_view);
        emptyLayout = findViewById(R.id.empty_layout);
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    @Override
    protected void preSetContentView() {

    }

    public Sche getSche() {
        return sche;
    }
}
