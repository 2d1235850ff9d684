/*
 * Shows the stored list of regions in the activity's RecyclerView and tracks one selected region
 * code. resume() reads the current code and reloads the list from the stored region JSON. Each tap
 * on a row changes the selected code and rebinds every row, so only the row with that code is
 * marked selected. pause() writes the pick back. attach() must come before resume() and detach()
 * after pause(), because loadRegions() reaches the activity, which detach() clears.
 */
package com.zalrotix.seoulbus.setting;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.model.api.RealTimeRegion;
import com.zalrotix.seoulbus.model.api.RegionResult;

import java.util.ArrayList;
import java.util.List;

import prefs.AppPreferences;
import util.JsonUtil;

/**
 * Fills the region screen from the stored region info. A tap picks the region; it is saved as
 * the region code when the screen pauses.
 */
public class RegionPresenter {

    private RegionSettingActivity mActivity;
    private final List<RealTimeRegion> mRegions = new ArrayList<>();
    private String mSelectedCode;
    /**
     * Each row's view is the root of the inflated item_region layout; there is no separate holder
     * class with cached child views.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass; the layout's root must
            // be a TextView, since onBindViewHolder casts itemView to one.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_region, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final RealTimeRegion region = mRegions.get(position);
            TextView name = (TextView) holder.itemView;
            // The Korean name is shown only when the app language is exactly "ko"; any other
            // language, null included, gets the English name.
            name.setText(TextUtils.equals(GlobalApplication.getLanguage(), "ko") ? region.getKorean() : region.getEnglish());
            name.setSelected(TextUtils.equals(region.getCode(), mSelectedCode));
            name.setOnClickListener(v -> {
                mSelectedCode = region.getCode();
                // Rebinds all rows so the previously selected row loses its mark; the pick stays
                // in memory until pause() saves it.
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return mRegions.size();
        }
    };

    public RegionPresenter(RegionSettingActivity activity) {
        mActivity = activity;
    }

    public void attach() {
        mActivity.getRegionRecyclerView().setAdapter(mAdapter);
    }

    public void detach() {
        mActivity.getRegionRecyclerView().setAdapter(null);
        mActivity = null;
    }

    public void resume() {
        mSelectedCode = AppPreferences.getCityCode();
        loadRegions();
    }

    public void pause() {
        // Nothing is written when no code was read or picked, or when the pick equals the stored
        // city code.
        if (mSelectedCode != null && !TextUtils.equals(mSelectedCode, AppPreferences.getCityCode())) {
            AppPreferences.setRegionCode(mSelectedCode);
        }
    }

    /** Reads the regions that GlobalApplication stored with the last region info fetch. */
    public void loadRegions() {
        mRegions.clear();
        String json = AppPreferences.getRegionInfo();
        // An empty or missing string skips parsing; a null result or a null region list leaves the
        // list empty.
        RegionResult result = TextUtils.isEmpty(json) ? null : JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, json, RegionResult.class);
        if (result != null && result.getRegionList() != null) {
            mRegions.addAll(result.getRegionList());
        }
        mAdapter.notifyDataSetChanged();
        // The description shows only when at least one region was loaded.
        mActivity.setDescriptionVisible(!mRegions.isEmpty());
    }
}
