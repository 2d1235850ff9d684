/*
 * Shows a dialog where the user picks which buses at one stop to keep, and returns that choice to
 * the caller. The stop and the previously chosen buses arrive as JSON extras. The stop's arrivals
 * are then fetched, and one selectable row is built per bus, pre-selecting rows that match the
 * earlier choice. The adapter's item list is the shared state that the button handlers, the
 * selection checks and updateButtonStates all read. Confirming returns the selected buses under
 * the same extra keys that were read at start.
 */
package com.zalrotix.seoulbus.appwidget.configuration;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseDialogActivity;
import com.zalrotix.seoulbus.common.DensityUtil;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.fasterxml.jackson.core.type.TypeReference;

import util.JsonUtil;
import util.ToastUtils;

import request.ArrivalRequest;

import callback.ArrivalCallback;

import arrival.ArrivalListUtils;

import java.util.ArrayList;
import java.util.List;

import q.SelectableBusItem;
import q.SelectionChangeListener;
import q.BusSelectionAdapter2;

public class StationAppWidgetConfigBusSelectionPopupActivity extends BaseDialogActivity implements SelectionChangeListener {
    private RecyclerView busListView = null;
    private BusSelectionAdapter2 busAdapter = null;
    private ViewGroup buttonWrap = null;
    private ViewGroup progressWrap = null;

    /**
     * Parsed from the "EBS" extra; it stays null when parsing fails, which makes the dialog finish
     * and skips loading.
     */
    private FavoriteBusStopItem stopItem = null;
    /**
     * Passed through untouched from the "EM" extra into the result intent.
     */
    private String extraMessage = null;
    /**
     * Earlier selections from the "EFBL" extra, matched by bus id and arrival order when the rows
     * are built.
     */
    private List<FavoriteBusItem> favoriteBusItems = null;

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_station_app_widget_config_bus_select_popup;
    }

    @Override
    protected void onInitCreated(Bundle bundleData) {
        // Sizes the window first, from screen metrics alone, before any data is read.
        adjustWindowSize();

        Intent intent = getIntent();
        try {
            stopItem = JsonUtil.parseJson(intent.getStringExtra("EBS"), FavoriteBusStopItem.class);
        } catch (Exception ex) {
            stopItem = null;
        }
        try {
            favoriteBusItems = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, intent.getStringExtra("EFBL"), new TypeReference<List<FavoriteBusItem>>() {
            });
        } catch (Exception ex) {
            // An unparseable list becomes empty, so no row matches and the no-match rule selects
            // every row.
            favoriteBusItems = new ArrayList<>();
        }

        extraMessage = intent.getStringExtra("EM");

        if (stopItem == null) {
            // finish() does not end this method, so setUpBusList still runs; loadBusArrivals then
            // returns early because stopItem is null.
            finish();
        }


        setUpBusList();
        bindButtons();
    }

    @Override
    protected void registerView() {
        busListView = findViewById(R.id.bus_list);
        buttonWrap = findViewById(R.id.button_wrap);
        progressWrap = findViewById(R.id.progress_wrap);
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    private void setUpBusList() {
        // The adapter starts with null items, so hasSelectedBus and isAllSelected return false
        // until a load succeeds.
        busAdapter = new BusSelectionAdapter2(null, this);
        busListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        busListView.setAdapter(busAdapter);
        ((SimpleItemAnimator) busListView.getItemAnimator()).setSupportsChangeAnimations(false);
        loadBusArrivals();

    }

    private void loadBusArrivals() {
        if (stopItem == null) {
            return;
        }
        // Requests arrivals for the stop's id; success, error and cancel are handled by the
        // callback below.
        ArrivalRequest req = new ArrivalRequest(stopItem.getId(), new ArrivalCallback() {
            @Override
            public void onError(ApiError apiError) {
                ToastUtils.show(R.string.please_retry_later);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

            @Override
            public void onSuccess(String body) {
                // Views are touched only inside runOnUiThread blocks, so this callback can do its
                // parsing on whatever thread delivers it.
                try {
                    List<BusVehicleArrival> list = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body, new TypeReference<List<BusVehicleArrival>>() {
                    });
                    // A null or empty result hides the progress view and leaves the list empty.
                    if (list == null || list.size() < 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressWrap.setVisibility(View.GONE);
                            }
                        });
                        return;
                    }
                    // Rows follow the list order after sorting and normalizing, so the adapter
                    // shows them in that order.
                    ArrivalListUtils.sortArrivals(list);
                    ArrivalListUtils.normalize(list);

                    final List<SelectableBusItem> selectableItems = new ArrayList<>();
                    boolean hasFav = false;
                    for (BusVehicleArrival item : list) {
                        Bus bus = item.getBus();
                        // Only the first arrival's order is used; an entry with no bus or no
                        // arrivals produces no row.
                        BusArrival firstBusArrival = null;
                        if (item.getBusArrivals() != null && !item.getBusArrivals().isEmpty()) {
                            firstBusArrival = item.getBusArrivals().get(0);
                        }
                        if (bus != null && firstBusArrival != null) {
                            SelectableBusItem selectableBusItem = new SelectableBusItem(bus.toFavoriteBusItem(firstBusArrival.getOrder()));
                            for (int i = 0; i < favoriteBusItems.size(); i++) {
                                FavoriteBusItem favItem = favoriteBusItems.get(i);
                                if (TextUtils.equals(bus.getId(), favItem.getId())) {
                                    // A row is pre-selected when the bus id matches and the orders
                                    // match, either as equal ints or through isSameOrder. If
                                    // getOrder() returns null, intValue() throws and the catch
                                    // below sends the load down the error path.
                                    if (firstBusArrival.getOrder().intValue() == favItem.getOrder() || ArrivalListUtils.isSameOrder(firstBusArrival.getOrder(), favItem.getOrder())) {
                                        selectableBusItem.setSelected(true);
                                        hasFav = true;
                                    }
                                }
                            }
                            // hasFav records whether any favorite matched at all; it decides the
                            // fallback below.
                            selectableItems.add(selectableBusItem);
                        }
                    }

                    if (!hasFav) {
                        // 즐겨찾기 버스 리스트에 매치되는 버스가 없으면 전체 확인으로 한다.
                        for (SelectableBusItem item : selectableItems) {
                            item.setSelected(true);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressWrap.setVisibility(View.GONE);
                            busAdapter.setItems(selectableItems);
                            busAdapter.notifyDataSetChanged();

                            updateButtonStates();
                        }
                    });
                } catch (Exception ex) {
                    // Any parsing or building failure is reported like an API error: a retry
                    // toast, a cancelled result, and finish.
                    onError(null);
                }
            }

            @Override
            public void onCancelled() {
                // A cancelled request also ends the dialog with RESULT_CANCELED, so the caller
                // gets no selection.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        req.execute();
    }


    private void bindButtons() {
        buttonWrap.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming with nothing selected only shows a toast and keeps the dialog open.
                boolean canProceed = hasSelectedBus();

                if (!canProceed) {
                    ToastUtils.show(R.string.select_one_or_more_buses);
                    return;
                }
                // This local list shadows the field and collects the selected buses in adapter
                // order.
                List<FavoriteBusItem> favoriteBusItems = new ArrayList<>();
                for (SelectableBusItem item : busAdapter.getItems()) {
                    if (item.isSelected()) {
                        favoriteBusItems.add(item.getFavoriteBusItem());
                    }
                }
                Intent intent = new Intent();
                // The extra keys mirror the incoming ones, so the caller reads back the new list
                // together with the unchanged stop and message.
                intent.putExtra("EFBL", JsonUtil.toJson(JsonUtil.JsonMode.COMMON, favoriteBusItems));
                intent.putExtra("EBS", stopItem.serialize());
                intent.putExtra("EM", extraMessage);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        buttonWrap.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        buttonWrap.findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards clicks made before arrivals have loaded, while the items are still null.
                if (busAdapter == null || busAdapter.getItems() == null) {
                    return;
                }

                for (SelectableBusItem item : busAdapter.getItems()) {
                    item.setSelected(true);
                }
                // Each bulk change redraws every row and then refreshes the buttons, so the
                // select-all/deselect-all toggle stays in step with the items.
                busAdapter.notifyDataSetChanged();
                updateButtonStates();
            }
        });
        buttonWrap.findViewById(R.id.deselect_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busAdapter == null || busAdapter.getItems() == null) {
                    return;
                }

                for (SelectableBusItem item : busAdapter.getItems()) {
                    item.setSelected(false);
                }
                busAdapter.notifyDataSetChanged();
                updateButtonStates();
            }
        });
    }

    @Override
    public void updateButtonStates() {
        TextView confirmButton = buttonWrap.findViewById(R.id.confirm);
        TextView selectAllButton = buttonWrap.findViewById(R.id.select_all);
        TextView deselectAllButton = buttonWrap.findViewById(R.id.deselect_all);

        // The confirm button's selected state only changes how it looks; the click handler checks
        // hasSelectedBus again on its own.
        if (hasSelectedBus()) {
            confirmButton.setSelected(true);
        } else {
            confirmButton.setSelected(false);
        }

        // Exactly one of select-all and deselect-all is visible. An empty non-null list counts as
        // all selected, so deselect-all shows when every arrival was skipped.
        if (isAllSelected()) {
            selectAllButton.setVisibility(View.GONE);
            deselectAllButton.setVisibility(View.VISIBLE);
        } else {
            selectAllButton.setVisibility(View.VISIBLE);
            deselectAllButton.setVisibility(View.GONE);
        }
    }

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Returns true only when a non-null item list has no unselected row; null adapter or items
     * give false.
     */
    private boolean isAllSelected() {
        if (busAdapter == null) {
            return false;
        }

        List<SelectableBusItem> items = busAdapter.getItems();

        if (items == null) {
            return false;
        }

        for (SelectableBusItem item : items) {
            if (!item.isSelected()) {
                return false;
            }
        }

        return true;
    }


    /**
     * Returns true at the first selected row; null adapter or items give false.
     */
    private boolean hasSelectedBus() {
        if (busAdapter == null) {
            return false;
        }

        List<SelectableBusItem> items = busAdapter.getItems();

        if (items == null) {
            return false;
        }

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Caps the window at the screen size minus margins of 50dp in width and 142dp in height, but
     * never lets it go below 150x250dp unless the screen itself is smaller. For example, at a
     * density of 2 on a 1080x1920 screen, the minimum is 300x500 and the window is 980x1636. On a
     * screen 200 pixels wide, the width cap of 100 is below the minimum of 300, and because 300
     * exceeds the screen, the width becomes 180.
     */
    private void adjustWindowSize() {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // dpToPx(1.0) gives pixels per dp, which scales the dp constants below.
        double density = DensityUtil.dpToPx(1.0);
        int minWidth = (int) (150 * density);
        int minHeight = (int) (250 * density);
        int maxWidth = (int) (metrics.widthPixels - 50 * density);
        int maxHeight = (int) (metrics.heightPixels - 142 * density);

        if (maxWidth < minWidth) {
            maxWidth = minWidth > metrics.widthPixels ? metrics.widthPixels - 20 : minWidth;
        }
        if (maxHeight < minHeight) {
            maxHeight = minHeight > metrics.heightPixels ? metrics.heightPixels - 40 : minHeight;
        }

        // Sets the dialog's size directly on the window's layout attributes.
        getWindow().getAttributes().width = maxWidth;
        getWindow().getAttributes().height = maxHeight;
    }


}
