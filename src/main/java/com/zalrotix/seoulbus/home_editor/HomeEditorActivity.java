/*
 * An editor screen that lists the stored favorites in a RecyclerView with a shadow decoration. It
 * shows an empty layout when there are none. initList loads the favorites and registers the bus
 * lines of each stop-arrival favorite with ArrivalListUtils. It then wraps FavoriteItemAdapter in
 * the ListShadowDecorator and attaches both to the list. updateEmptyState and checkEmptyLayout
 * choose between the full and the small empty layout from the list's measured height, and they run
 * again after a configuration change. The decorator is cancelled on pause, and it and the wrapped
 * adapter are released on destroy.
 */
package com.zalrotix.seoulbus.home_editor;

import decorator.ListShadowDecorator;

import adapterutil.RecyclerAdapterUtils;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.common.DensityUtil;
import com.zalrotix.seoulbus.home_editor.suggestion_editor.SuggestionCardSettingActivity;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItemData;
import com.zalrotix.seoulbus.storage.model.FavoriteItemType;

import favoriteeditor.FavoriteItemAdapter;

import java.util.List;

import arrival.ArrivalListUtils;

import x0.FavoriteRepository;

public class HomeEditorActivity extends BaseActivity {
    /**
     * Wraps the favorites adapter to draw list shadows. It is cancelled in onPause and released
     * and cleared in onDestroy.
     */
    private ListShadowDecorator shadowDecorator = null;
    /**
     * The wrapper returned by the shadow decorator, which is what the RecyclerView holds. It is
     * released through RecyclerAdapterUtils on destroy.
     */
    private RecyclerView.Adapter adapter = null;

    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager layoutManager = null;

    private FavoriteItemAdapter favoriteListAdapter;    //ListView 와의 연결고리

    private ViewGroup emptyLayout = null;
    private ViewGroup smallEmptyWrap = null;

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_favorite_editor;
    }

    @Override
    protected void onInitCreated(Bundle extra) {
        setDefaultToolbarTitle(getString(R.string.favorite_editor_title));
        initList();
    }

    @Override
    protected void registerView() {
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        emptyLayout = (ViewGroup)findViewById(R.id.empty_layout);
        smallEmptyWrap = (ViewGroup)findViewById(R.id.small_empty_wrap);
        findViewById(R.id.suggestion_card_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeEditorActivity.this, SuggestionCardSettingActivity.class));
            }
        });
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (shadowDecorator != null) {
            shadowDecorator.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // The decorator is released before the adapter it wraps, and then every reference is
        // cleared so the destroyed screen holds no list objects.
        if (shadowDecorator != null) {
            shadowDecorator.release();
            shadowDecorator = null;
        }
        if (adapter != null) {
            RecyclerAdapterUtils.releaseAll(adapter);
            adapter = null;
        }
        favoriteListAdapter = null;
        layoutManager = null;

        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        return "KBS-HomeSetting";
    }

    private void initList()
    {
        List<FavoriteItem> favoriteItemList = FavoriteRepository.getFavorites(true);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        shadowDecorator = new ListShadowDecorator();
        NinePatchDrawable shadow = (NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.list_shadow);
        shadowDecorator.setShadowDrawable(shadow);

        // 정류장 도착정보 타입의 즐겨찾기에 속한 버스 노선들을 등록
        if (favoriteItemList != null && favoriteItemList.size() > 0) {
            // A null or empty list skips this loop. The adapter below still receives the same
            // list, even if it is null.
            for (int i = 0; i < favoriteItemList.size(); i++) {
                FavoriteItemData favoriteItemData = favoriteItemList.get(i).getData();
                if(favoriteItemData.getType() == FavoriteItemType.BUSSTOP_ARRIVAL) {
                    ArrivalListUtils.addBusLines(favoriteItemData.getBusLines());
                }
            }
        }

        // The unwrapped adapter is kept so updateEmptyState can read its items. The RecyclerView
        // only ever sees the wrapper.
        favoriteListAdapter = new FavoriteItemAdapter(favoriteItemList, this);
        adapter = shadowDecorator.wrapAdapter(favoriteListAdapter);
        recyclerView.setAdapter(adapter);
        shadowDecorator.attachRecyclerView(recyclerView);

        ((DefaultItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        updateEmptyState();
    }

    // 즐겨찾기가 하나도 없으면 EmptyLayout 을 보여준다.
    public void updateEmptyState() {
        // Counts as empty when there is no adapter, its items are null, or it holds zero items. In
        // that case the full empty layout is shown first, and checkEmptyLayout may switch it to
        // the small one after layout.
        if(favoriteListAdapter == null
                ||  (favoriteListAdapter.getItems() == null || favoriteListAdapter.getItems().size() < 1)) {
            emptyLayout.setVisibility(View.VISIBLE);
            checkEmptyLayout();
        }
        else{
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The same empty test as updateEmptyState. After rotation the list height changes, so the
        // small-or-full choice is redone once the view has been posted.
        if(favoriteListAdapter == null
                ||  (favoriteListAdapter.getItems() == null || favoriteListAdapter.getItems().size() < 1)) {
            DensityUtil.postOnView(recyclerView, new Runnable() {
                @Override
                public void run() {
                    checkEmptyLayout();
                }
            });
        }
    }

    private void checkEmptyLayout() {

        // Runs after the list is laid out so getHeight is real. With a density of 3, 360dp is
        // 1080px: a 1000px list shows smallEmptyWrap and hides emptyLayout, while a 1200px list
        // does the reverse.
        DensityUtil.doOnLayout(recyclerView, new Runnable() {
            @Override
            public void run() {
                if(recyclerView.getHeight() <= DensityUtil.dpToPx(360.0)){
                    smallEmptyWrap.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }
                else{
                    smallEmptyWrap.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

}
