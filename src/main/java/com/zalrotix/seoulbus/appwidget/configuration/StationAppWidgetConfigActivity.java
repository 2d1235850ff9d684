/*
 * Lets the user set up a bus-stop arrival widget, or change one already placed. For a new widget
 * it lists the favorites that are not single buses; picking one opens another screen through
 * launchForResult, and that screen's result fills in the memo, stop and buses. When reconfiguring,
 * it loads the saved config, fetches live arrivals for its stop and shows a checkable bus list.
 * Every setter writes into the one shared widgetConfig, refreshes the done button's selected state
 * and pushes the change to the hidden preview fragment. Done saves the config, returns RESULT_OK
 * with the widget id and broadcasts an update to the widget provider.
 */
package com.zalrotix.seoulbus.appwidget.configuration;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.appwidget.providers.StationAppWidgetProvider;
import com.zalrotix.seoulbus.common.base.BaseFragmentActivity;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigData;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItemType;
import com.fasterxml.jackson.core.type.TypeReference;

import util.JsonUtil;
import util.ResourceUtils;
import util.ToastUtils;

import request.ArrivalRequest;

import callback.ArrivalCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import q.SelectableBusItem;
import q.StationConfigCallbacks;
import q.StationPreview;
import q.StationListAdapter;
import q.BusSelectionAdapter;
import q.FavoriteStopAdapter;
import q.StationPreviewFactory;

import arrival.ArrivalListUtils;

import repository.AppWidgetConfigRepository;
import x0.FavoriteRepository;

/**
 * Also acts as the StationConfigCallbacks target for the preview fragment and the list adapters,
 * so they read and write the widget config through this activity.
 */
public class StationAppWidgetConfigActivity extends BaseFragmentActivity implements StationConfigCallbacks {

    /**
     * Stays INVALID_APPWIDGET_ID until readIntentExtras runs; it is later written into the saved
     * config and into both the result and the update broadcast.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private RecyclerView recyclerView = null;
    /**
     * Holds either a FavoriteStopAdapter for a new widget or a BusSelectionAdapter when
     * reconfiguring; onActivityResult refreshes whichever one is set.
     */
    private StationListAdapter adapter = null;
    private ViewGroup emptyLayout = null;
    private ViewGroup progressLayout = null;
    private ViewGroup toolbarLayout = null;
    private DiscreteSeekBar opacitySlider = null;

    private StationPreview previewFragment = null;

    /**
     * Created lazily by the setters, or loaded from the repository when reconfiguring; it stays
     * null until one of these happens.
     */
    private AppWidgetConfigHolder widgetConfig = null;
    /**
     * Chooses the loading path in setupRecyclerView and the wording of the done button's error
     * toast.
     */
    private boolean isReconfiguring = false;

    /**
     * Only a stop plus at least one bus counts as complete; opacity and memo are optional. For
     * example, a stop with an empty bus list is still invalid.
     */
    private boolean hasValidConfig() {
        return widgetConfig != null && widgetConfig.getData() != null
            && widgetConfig.getData().getBuses() != null && widgetConfig.getData().getBuses().size() > 0
            && widgetConfig.getData().getBusStop() != null;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // The id falls back to INVALID_APPWIDGET_ID when the launching intent carries none.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);
        // A true value under the "EWEM" key means an existing widget is being edited, not a new
        // one placed.
        isReconfiguring = intent.getBooleanExtra("EWEM", false);
    }

    private void hidePreview() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // Nothing is hidden when no fragment is registered under the preview tag, which keeps the
        // transaction from acting on an unadded fragment.
        Fragment fragment = manager.findFragmentByTag("S_PREVIEW");
        if (fragment == null) {
            return;
        }
        transaction.setCustomAnimations(R.anim.fad_in_longer, R.anim.fad_out_longer);
        transaction.hide(previewFragment);
        transaction.commit();
    }

    /**
     * Fetches arrivals for the saved stop and shows each bus that has one as a checkable row,
     * pre-checking the buses already in the widget.
     */
    private void loadBusArrivals() {
        // show progress layout
        progressLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);

        // A missing stop or stop id leaves nothing to query, so the screen reports corrupted data
        // and closes.
        if (widgetConfig == null || widgetConfig.getData() == null ||
                widgetConfig.getData().getBusStop() == null ||
                TextUtils.isEmpty(widgetConfig.getData().getBusStop().getId())) {
            // no favorite bus stop
            ToastUtils.show(R.string.widget_data_corrupted);
            finish();
            return;
        }

        // Both failure callbacks close the screen after a toast, so an edit never continues
        // without the live bus list.
        new ArrivalRequest(widgetConfig.getData().getBusStop().getId(), new ArrivalCallback() {
            @Override
            public void onFailure() {
                ToastUtils.show(R.string.please_retry_later);
                finish();
            }

            @Override
            public void onApiError(ApiError apiError) {
                ToastUtils.show(R.string.please_retry_later);
                finish();
            }

            @Override
            public void onSuccess(String arrivalList) {
                List<BusVehicleArrival> busVehicleArrivals = JsonUtil.parseTyped(JsonUtil.JsonMode.COMMON,
                    arrivalList, new TypeReference<List<BusVehicleArrival>>() { });

                // When the stop has no arrivals, the spinner is hidden and no adapter is set.
                if (busVehicleArrivals == null || busVehicleArrivals.size() < 1) {
                    // View changes are posted with runOnUiThread so they run on the UI thread,
                    // whatever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.GONE);
                        }
                    });
                    return;
                }

                // The list is sorted and normalized before rows are built, so the rows follow the
                // order these two calls leave behind.
                ArrivalListUtils.sortArrivals(busVehicleArrivals);
                ArrivalListUtils.normalize(busVehicleArrivals);

                List<SelectableBusItem> selectableItems = new ArrayList<>();

                // 위젯에 미리 설정된 버스인지 체크
                List<FavoriteBusItem> selectedItems = widgetConfig.getData().getBuses();
                List<FavoriteBusItem> initialSelectedItems = new ArrayList<>();
                boolean isInitSet = false;
                for (BusVehicleArrival item : busVehicleArrivals) {
                    Bus busItem = item.getBus();

                    // Only the first arrival of each bus supplies the order value; a bus without
                    // any arrival gets no row.
                    BusArrival arrival = null;
                    if (item.getBusArrivals() != null && !item.getBusArrivals().isEmpty()) {
                        arrival = item.getBusArrivals().get(0);
                    }

                    if (busItem != null && arrival != null) {
                        FavoriteBusItem fb = busItem.toFavoriteBusItem(arrival.getOrder());

                        SelectableBusItem selectableItem = new SelectableBusItem(fb);
                        // Every listed bus is collected here, but this list is used only when no
                        // saved bus matches.
                        initialSelectedItems.add(fb);

                        for (FavoriteBusItem selected : selectedItems) {
                            // A saved bus matches when its id is equal and its order is equal or
                            // counted as the same by isSameOrder. For example, saved id "100" with
                            // order 5 against an arrival of id "100" with order 5 checks that row.
                            if (TextUtils.equals(selected.getId(), busItem.getId()) &&
                                    (arrival.getOrder() == selected.getOrder() ||
                                    ArrivalListUtils.isSameOrder(arrival.getOrder(),
                                            selected.getOrder()))) {
                                selectableItem.setChecked(true);
                                isInitSet = true;
                            }
                        }

                        selectableItems.add(selectableItem);
                    }
                }

                // When no saved bus matches any listed bus, every row is checked and all listed
                // buses become the widget's buses; when at least one matches, the saved bus list
                // is left as it is.
                if (!isInitSet) {
                    for (SelectableBusItem item : selectableItems) {
                        item.setChecked(true);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setBuses(initialSelectedItems);
                        }
                    });
                }

                // The adapter is built here, but it is attached to the list only inside the posted
                // runnable.
                adapter = new BusSelectionAdapter(selectableItems,
                    StationAppWidgetConfigActivity.this);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.GONE);
                        recyclerView.setAdapter(adapter);
                    }
                });
            }
        }).execute();
    }

    /**
     * Builds the list of favorites a new widget can be based on; a null result leaves the list
     * without an adapter.
     */
    private void loadFavoriteStops() {
        List<FavoriteItem> favorites = FavoriteRepository.getFavorites(true);
        final List<FavoriteItem> stops = new ArrayList<>();

        if (favorites == null) {
            return;
        }

        for (int i = 0; i < favorites.size(); i++) {
            FavoriteItem favorite = favorites.get(i);

            // Favorites of type BUS are left out; every other favorite type is offered.
            if (favorite.getData().getType() != FavoriteItemType.BUS) {
                stops.add(favorite);
            }
        }

        // Any exception while setting the adapter is swallowed and the screen stays as it is.
        try {
            adapter = new FavoriteStopAdapter(stops, this);
            recyclerView.setAdapter(adapter);
            // The empty message stays visible when no favorite qualifies.
            if (stops.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    private void setupOpacitySlider() {
        opacitySlider.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Only drags by the user change the opacity, so a programmatic setProgress, such
                // as the one in setupRecyclerView, never writes back into the config.
                if (!fromUser) {
                    return;
                }
                setOpacity(value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                // The preview is hidden while the thumb is held and shown again on release.
                hidePreview();
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                showPreview();
            }
        });

        opacitySlider.setIndicatorPopupEnabled(false);
        opacitySlider.setThumbColor(ResourceUtils.getColor(R.color.red_02),
            ResourceUtils.getColor(R.color.red_02));
        opacitySlider.setScrubberColor(ResourceUtils.getColor(R.color.red_04));
        opacitySlider.setTrackColor(ResourceUtils.getColor(R.color.gray_01));
    }

    private void setupEmptyMessage() {
        String message = getString(R.string.station_widget_empty_message);
        String subMessage = getString(R.string.station_widget_empty_message_colored);
        // The colored text must occur inside the full message; indexOf would give -1 otherwise,
        // and setSpan would get a negative start.
        int start = message.indexOf(subMessage);

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(message);
        // For example, if the colored part starts at index 10 and has 4 characters, the red span
        // covers indices 10 to 13.
        spannable.setSpan(
            new ForegroundColorSpan(ResourceUtils.getColor(R.color.red_01)),
            start,
            start + subMessage.length(),
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        TextView tv = (TextView) emptyLayout.findViewById(R.id.empty_message);
        tv.setText(spannable);
    }

    private void setupPreviewFragment() {
        FragmentManager manager = getSupportFragmentManager();
        // A re-created screen keeps its restored preview rather than adding a second one.
        previewFragment = (StationPreview) manager.findFragmentByTag("S_PREVIEW");
        // When a restored preview is found, it is reused and its callbacks are rewired to this
        // activity.
        if (previewFragment != null) {
            previewFragment.setCallbacks(this);
            return;
        }
        previewFragment = StationPreviewFactory.create();
        previewFragment.setCallbacks(this);

        FragmentTransaction transaction = manager.beginTransaction();
        // The preview is added hidden and appears only through showPreview.
        transaction.add(R.id.container, previewFragment, "S_PREVIEW");
        transaction.hide(previewFragment);
        transaction.commit();
    }

    private void setupRecyclerView() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(manager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator())
            .setSupportsChangeAnimations(false);

        // When reconfiguring, a missing saved config leaves widgetConfig null, sets opacity 0, and
        // then loadBusArrivals closes the screen.
        if (isReconfiguring) {
            AppWidgetConfigHolder holder =
                AppWidgetConfigRepository.load(appWidgetId);
            widgetConfig = holder;
            // The progress is set before setupOpacitySlider registers its listener.
            opacitySlider.setProgress(holder != null ? holder.getOpacity() : 0);
            loadBusArrivals();
        } else {
            loadFavoriteStops();
        }
    }

    private void showPreview() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fad_in_longer, R.anim.fad_out_longer);

        Fragment fragment = manager.findFragmentByTag("S_PREVIEW");
        // If no fragment is found under the tag, the kept previewFragment is added again instead
        // of shown.
        if (fragment == null) {
            transaction.add(R.id.container, previewFragment, "S_PREVIEW");
        } else {
            transaction.show(fragment);
        }

        transaction.commit();
    }

    /**
     * The selected state only marks the button as ready; the click handler still checks
     * hasValidConfig on its own.
     */
    private void updateDoneButton() {
        if (hasValidConfig()) {
            toolbarLayout.findViewById(R.id.done).setSelected(true);
        } else {
            toolbarLayout.findViewById(R.id.done).setSelected(false);
        }
    }

    @Override
    public String getScreenName() {
        return "KBS-WidgetSetting_busstop";
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        setupToolbar();
        readIntentExtras();
        setupPreviewFragment();
        setupRecyclerView();
        setupEmptyMessage();
        setupOpacitySlider();
        updateDoneButton();
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {
        // Do nothing
    }

    @Override
    protected void registerViewHandler() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        toolbarLayout = (ViewGroup) findViewById(R.id.toolbar);
        emptyLayout = (ViewGroup) findViewById(R.id.empty_layout);
        progressLayout = (ViewGroup) findViewById(R.id.progress_layout);
        opacitySlider = (DiscreteSeekBar) findViewById(R.id.opacity_slider);
    }


    @Override
    protected int getContentViewResource() {
        return R.layout.activity_station_app_widget_config;
    }

    @Override
    protected void preSetContentView() {
        // Do nothing
    }

    protected void setupToolbar() {
        toolbarLayout.findViewById(R.id.back_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }
        );

        toolbarLayout.findViewById(R.id.done).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An incomplete config shows a toast that suits the mode and saves nothing.
                    if (!hasValidConfig()) {
                        if (isReconfiguring) {
                            ToastUtils.show(R.string.select_one_or_more_buses);
                        } else {
                            ToastUtils.show(R.string.widget_please_select_favorite);
                        }
                        return;
                    }

                    // The id and the BUS_STOP type are stamped on just before saving, so a config
                    // loaded in a mode with a different type is stored as a bus-stop widget.
                    widgetConfig.setAppWidgetId(appWidgetId);
                    widgetConfig.setType(AppWidgetConfigHolder.WidgetType.BUS_STOP);

                    Map<String, String> params = new HashMap<>();

                    // Reading the analytics values cannot stop the save; if one read fails, the
                    // event is logged with whatever keys were already put.
                    try {
                        String stopId = widgetConfig.getData().getBusStop().getId();
                        int busCount = widgetConfig.getData().getBuses().size();
                        int opacity = widgetConfig.getOpacity();

                        params.put("Stop-ID", stopId);
                        params.put("Bus-Count", Integer.toString(busCount));
                        params.put("Transparency", Integer.toString(opacity));
                    } catch (Exception e) {
                        // Ignore
                    }

                    if (isReconfiguring) {
                        AnalyticsLogger.logEvent("KBE-3*2Widget-Reconfigured", params);
                    } else {
                        AnalyticsLogger.logEvent("KBE-3*2Widget-Added", params);
                    }

                    AppWidgetConfigRepository.save(widgetConfig);

                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // The widget host gets RESULT_OK together with the same widget id it passed
                    // in.
                    setResult(RESULT_OK, resultValue);

                    // finish does not end this method, so the update broadcast below is still
                    // sent.
                    finish();

                    // Asks StationAppWidgetProvider to refresh this widget id with the "EFKE"
                    // extra set to false.
                    Intent intent = new Intent(StationAppWidgetConfigActivity.this,
                        StationAppWidgetProvider.class);
                    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                    intent.setAction("com.zalrotix.seoulbus.UPDATE_STATION_ARRIVAL");
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    intent.putExtra("EFKE", false);
                    sendBroadcast(intent);
                }
            }
        );

        ((TextView) toolbarLayout.findViewById(R.id.title)).setText(
            ResourceUtils.getString(R.string.appwidget_arrive_conf));
    }

    @Override
    public void launchForResult(Intent intent) {
        // Request code 1801 is the one onActivityResult checks for.
        startActivityForResult(intent, 1801);
    }

    @Override
    public void setBusStop(FavoriteBusStopItem busStop) {
        if (widgetConfig == null) {
            widgetConfig = new AppWidgetConfigHolder();
        }

        if (widgetConfig.getData() == null) {
            widgetConfig.setData(new AppWidgetConfigData());
        }

        widgetConfig.getData().setBusStop(busStop);

        updateDoneButton();

        if (previewFragment != null && !previewFragment.isDetached()) {
            previewFragment.updateBusStop(busStop, widgetConfig.getData().getMemo());
        }
    }

    @Override
    public FavoriteBusStopItem getBusStop() {
        // Returns null until a stop has been set or loaded.
        if (widgetConfig != null && widgetConfig.getData() != null) {
            return widgetConfig.getData().getBusStop();
        }
        return null;
    }

    @Override
    public void setBuses(List<FavoriteBusItem> buses) {
        if (widgetConfig == null) {
            widgetConfig = new AppWidgetConfigHolder();
        }

        if (widgetConfig.getData() == null) {
            widgetConfig.setData(new AppWidgetConfigData());
        }

        widgetConfig.getData().setBuses(buses);

        updateDoneButton();

        if (previewFragment != null && !previewFragment.isDetached()) {
            previewFragment.updateBuses(buses);
        }
    }

    @Override
    public List<FavoriteBusItem> getBuses() {
        if (widgetConfig != null && widgetConfig.getData() != null) {
            return widgetConfig.getData().getBuses();
        }
        return null;
    }

    public void setMemo(String memo) {
        // Only stores the memo; unlike the other setters, it neither touches the done button nor
        // updates the preview.
        if (widgetConfig == null) {
            widgetConfig = new AppWidgetConfigHolder();
        }

        if (widgetConfig.getData() == null) {
            widgetConfig.setData(new AppWidgetConfigData());
        }

        widgetConfig.getData().setMemo(memo);
    }

    @Override
    public String getMemo() {
        if (widgetConfig != null && widgetConfig.getData() != null) {
            return widgetConfig.getData().getMemo();
        }
        return null;
    }

    public void setOpacity(int opacity) {
        // Creates only the holder, not its data, so setting opacity alone never makes
        // hasValidConfig true.
        if (widgetConfig == null) {
            widgetConfig = new AppWidgetConfigHolder();
        }

        widgetConfig.setOpacity(opacity);
        if (previewFragment != null && !previewFragment.isDetached()) {
            previewFragment.updateOpacity(opacity);
        }
    }

    @Override
    public int getOpacity() {
        // Gives 0 when there is no holder yet.
        return widgetConfig != null ? widgetConfig.getOpacity() : 0;
    }

    @Override
    public void setWidgetTitle(String title) {
        // Do nothing
    }

    @Override
    public String getWidgetTitle() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go straight to the superclass.
        if (requestCode == 1801) {
            if (resultCode == RESULT_OK) {
                // The buses, stop and memo come back as the "EFBL" and "EBS" JSON extras and the
                // "EM" text extra.
                List<FavoriteBusItem> favoriteBuses = JsonUtil.parseTyped(JsonUtil.JsonMode.COMMON,
                    data.getStringExtra("EFBL"),
                    new TypeReference<List<FavoriteBusItem>>() { });

                FavoriteBusStopItem favoriteBusStopItem =
                    JsonUtil.parse(data.getStringExtra("EBS"),
                        FavoriteBusStopItem.class);

                String memo = data.getStringExtra("EM");

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // The memo is set before setBusStop because that call reads the memo and sends it
                // to the preview along with the stop.
                setMemo(memo);
                setBusStop(favoriteBusStopItem);
                setBuses(favoriteBuses);
            }
            // The button state is refreshed even when the user cancelled.
            updateDoneButton();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
