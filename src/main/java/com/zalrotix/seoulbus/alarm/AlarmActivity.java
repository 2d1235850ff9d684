/*
 * Shows the alarm screen for one bus at one stop and hands list loading and alarm status to an
 * AlarmPresenter. Route details come in as JSON intent extras and are decoded before any view is
 * filled in. Presenter callbacks trigger get-on and get-off status requests through AlarmRequests,
 * and the replies come back as events that this activity forwards to the presenter. It also keeps
 * the list's scroll position across recreation, handles the notification-permission result, and
 * opens bus or stop detail screens from the two header labels.
 */
package com.zalrotix.seoulbus.alarm;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.bus.BusDetailActivity;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.AlarmStatusCallback;
import com.zalrotix.seoulbus.common.LayoutChangeListener;
import com.zalrotix.seoulbus.common.StopBusLoader;
import com.zalrotix.seoulbus.common.base.BaseFabActivity;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.event.GetOnAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.utils.CompositeNativeAdView;

import util.AccessibilityUtils;
import util.JsonUtil;
import util.Logger;
import util.NotificationHelper;
import util.ResourceUtils;
import util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import presenter.AlarmPresenter;
import presenter.BusEventListener;

import alarmrequest.AlarmRequests;

import subscriber.EventSubscriber;

public class AlarmActivity extends BaseFabActivity implements EventSubscriber, BusEventListener {

    /**
     * Request code matched in onRequestPermissionsResult to recognise the notification-permission
     * reply.
     */
    private static int notificationPermissionRequestCode = 999;

    private boolean notifyBeforeArrival;
    private AlarmPresenter presenter;
    private Bus bus;
    private BusStop busStop;
    private int stopOrder;
    /**
     * Item index to restore after loading; -1 means no restore.
     */
    private int scrollPosition;
    private ViewGroup toolbarContainer;
    private RecyclerView recyclerView;

    /**
     * Set from outside through setLayoutListener and told after every layout pass of the list; it
     * may be null.
     */
    private LayoutChangeListener layoutListener;

    private ViewGroup progressWrap;

    @Override
    protected void preSetContentView() {
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_alarm;
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {
    }

    @Override
    protected boolean useBottomBanner() {
        return true;
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        super.onInitCreated(savedInstanceState);

        // Must run before setupClickListeners, which reads bus, busStop and stopOrder to fill the
        // header and build click targets.
        readIntentExtras();

        setupClickListeners();
        setupRecyclerView();

        // The presenter is created only after the extras and list are ready, because it is
        // constructed with this activity.
        presenter = new AlarmPresenter(this);
        presenter.onInitCreated();
        presenter.setStatusListener(new AlarmStatusCallback() {
            @Override
            public void onLoaded() {

                // Each successful load asks for both alarm statuses again; the answers arrive
                // later through the onEvent methods.
                AlarmRequests.requestGetOnStatus();
                AlarmRequests.requestGetOffStatus();

                // The stored value is read when the callback runs. With a saved value of 5, item 5
                // is placed at the top with zero offset; -1 leaves the list where it is.
                if (scrollPosition > -1) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .scrollToPositionWithOffset(scrollPosition, 0);
                }

                progressWrap.setVisibility(View.GONE);

                if (notifyBeforeArrival) {
                    // Posting defers the dialog to the view's message queue, so it runs after this
                    // callback has returned and pending layout work has been queued.
                    recyclerView.post(new Runnable() {
                        @Override public void run() {
                            presenter.showNotifyBeforeArrival();
                        }
                    });
                }
            }

            @Override public void onRefreshed() {
                endFabAnimation();
                progressWrap.setVisibility(View.GONE);
            }

            @Override public void onCleared() {
                // Both statuses are reset to null before fresh requests, so stale alarm state is
                // not shown while they are pending.
                presenter.onGetOnStatusResponse(null);
                presenter.onGetOffStatusResponse(null);
                AlarmRequests.requestGetOnStatus();
                AlarmRequests.requestGetOffStatus();
            }

            // Only "ROUTE_CHANGED" gets a toast. Every error still stops the refresh animation and
            // hides the progress view.
            @Override public void onError(String errorCode) {
                if (TextUtils.equals(errorCode,"ROUTE_CHANGED")) {
                    ToastUtils.show(R.string.route_changed);
                }
                endFabAnimation();
                progressWrap.setVisibility(View.GONE);
            }
        });

        setFabClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //refreshing
                AnalyticsLogger.logEvent("KBE-Alarm-Refresh");

                // The animation started here is stopped by onRefreshed or onError.
                startFabAnimation();
                presenter.requestUpdate();
            }
        });

        // Runs after the listener is set; it only assigns scrollPosition, which onLoaded reads
        // when it fires.
        restoreScrollPosition(savedInstanceState);
    }

    private void readIntentExtras() {
        try {
            Bundle bundle = getIntent().getExtras();

            // A positive "EDNI" extra identifies a notification that opened this screen, and that
            // notification is dismissed; 0 or absence cancels nothing.
            int notificationId = bundle.getInt("EDNI", 0);
            if (notificationId > 0) {
                NotificationHelper.INSTANCE.cancel(notificationId);
            }

            // Any failure here, including missing extras making bundle null, is logged and the
            // activity is finished. Fields not yet assigned keep their defaults.
            bus = JsonUtil.fromJson(bundle.getString("EB"), Bus.class);
            busStop = JsonUtil.fromJson(bundle.getString("EBS"), BusStop.class);
            stopOrder = bundle.getInt("EO", 0);

            notifyBeforeArrival =
                    bundle.getBoolean("ESNBA", false);
        } catch (Exception e) {
            Logger.logException(e);
            finish();
        }
    }

    private void setupClickListeners() {

        // toolbarContainer must already have been assigned by registerView, or this line throws.
        toolbarContainer.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView busNameTv = findViewById(R.id.bus_name);
        TextView busStopNameTv = findViewById(R.id.busstop_name);

        // Header text setup is wrapped so that a missing bus or busStop leaves the labels unfilled
        // instead of throwing, and the click listeners below are still attached.
        try {
            busNameTv.setText(bus.getSimpleName());
            busNameTv.setContentDescription(bus.getSimpleName() + "번");
            busNameTv.setTextColor(ResourceUtils.getBusTypeColor(bus.getType()));
            busStopNameTv.setText(busStop.getName());

            // Marquee selection is turned on only when accessibility is off.
            if (!AccessibilityUtils.isAccessibilityEnabled(this)) {
                busNameTv.setSelected(true);
                busStopNameTv.setSelected(true);
            }

            AccessibilityUtils.configureForAccessibility(busStopNameTv);
            AccessibilityUtils.configureForAccessibility(busNameTv);
        } catch (Exception e) {

        }

        busNameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lookup re-fetches the current bus and stop by ID. A failed lookup does
                // nothing, and a null result shows a toast instead of opening a screen.
                StopBusLoader.load(busStop.getId(), bus.getId(),
                        new StopBusLoader.BusLookupListener() {

                            @Override
                            public void onFailed() {
                            }

                            @Override
                            public void onLoaded(final BusStop targetStop, final Bus targetBus) {
                                // The bus is checked before the stop, so when both are null only
                                // the "no longer in service" message appears.
                                if (targetBus == null) {
                                    ToastUtils.show(R.string.favorite_route_is_no_longer_in_service);
                                    return;
                                }
                                if (targetStop == null) {
                                    ToastUtils.show(R.string.favorite_no_bus_at_stop);
                                    return;
                                }
                                Map<String, String> map = new HashMap<>();
                                map.put("Stop-ID", targetStop.getId());
                                // A stop or bus without a region is logged with an empty region
                                // code rather than being skipped.
                                map.put("StopRegion-Code", (targetStop.getRegion() != null) ?
                                        targetStop.getRegion().getCode() : "");
                                map.put("Bus-ID", targetBus.getId());
                                map.put("BusRegion-Code", (targetBus.getRegion() != null) ?
                                        targetBus.getRegion().getCode() : "");
                                AnalyticsLogger.logEventWithParams("KBE-Alarm-Bus", map);

                                // Bus details need both objects, serialised under "EB" and "ESB",
                                // plus the stop order under "ESO".
                                Intent intent = new Intent(AlarmActivity.this, BusDetailActivity.class);
                                intent.putExtra("EB", targetBus.serialize());
                                intent.putExtra("ESB", targetStop.serialize());
                                intent.putExtra("ESO", stopOrder);
                                startActivity(intent);
                            }
                        });
            }
        });

        busStopNameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StopBusLoader.load(busStop.getId(), bus.getId(),
                        new StopBusLoader.BusLookupListener() {

                            @Override
                            public void onFailed() {
                            }

                            @Override
                            public void onLoaded(final BusStop targetStop, final Bus curBus) {
                                // Only the stop is required here. The bus and stop order are added
                                // only when the lookup found the bus, so the stop screen also
                                // opens without one.
                                if (targetStop == null) {
                                    ToastUtils.show(R.string.favorite_no_bus_at_stop);
                                    return;
                                }
                                Map<String, String> map = new HashMap<>();
                                map.put("Stop-ID", targetStop.getId());
                                map.put("StopRegion-Code", (targetStop.getRegion() != null) ?
                                        targetStop.getRegion().getCode() : "");
                                AnalyticsLogger.logEventWithParams("KBE-Alarm-Stop", map);

                                Intent intent = new Intent(AlarmActivity.this, BusStopDetailActivity.class);
                                intent.putExtra("EBS", targetStop.serialize());

                                if (curBus != null) {
                                    intent.putExtra("ESBUS", curBus.serialize());
                                    intent.putExtra("ESO", stopOrder);
                                }

                                startActivity(intent);
                            }
                        });

            }
        });
    }

    private void restoreScrollPosition(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // -1 is the default when nothing was saved under "TII", matching the no-restore value.
            scrollPosition = savedInstanceState.getInt("TII", -1);
        } else {
            scrollPosition = -1;
        }
    }

    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {

                    @Override
                    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                        super.onLayoutChildren(recycler, state);

                        // The listener is called after the base class finishes laying out
                        // children, so it sees the final item positions of that pass.
                        if (layoutListener != null) {
                            layoutListener.onLayoutCompleted();
                        }

                    }
                };

        recyclerView.setLayoutManager(linearLayoutManager);

        // Disable item change animations
        DefaultItemAnimator animator = (DefaultItemAnimator) recyclerView.getItemAnimator();
        // The cast assumes the list keeps RecyclerView's default item animator. Turning off change
        // animations stops items from cross-fading when they are rebound in place.
        animator.setSupportsChangeAnimations(false);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Only a long press of the back key is logged; the key is still passed to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AnalyticsLogger.logEventWithParam("KBE-Alarm-Home", "Method", "BACK_KEY");
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onEvent(GetOnAlarmStatusResponseEvent event) {
        // Events that arrive while presenter is still unassigned are ignored.
        if (presenter != null) {
            presenter.onGetOnStatusResponse(event);
        }
    }

    @Override
    public synchronized void onEvent(GetOffAlarmStatusResponseEvent event) {
        // Unlike the get-on handler, this one is synchronized and also passes the event to the
        // base class before forwarding it.
        super.onEvent(event);
        if (presenter != null) {
            presenter.onGetOffStatusResponse(event);
        }

    }

    @Override
    protected void onPause() {
        // The presenter is notified before the base class in both pause and resume.
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        presenter.onResume();
        super.onResume();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public void requestNotificationPermission() {
        // POST_NOTIFICATIONS exists only from API 33, which is why the method carries that
        // minimum-API annotation.
        requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                notificationPermissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The application's current activity is set back to this screen before the result is
        // handled.
        GlobalApplication.getInstance().setCurrentActivity(this);

        if (requestCode == notificationPermissionRequestCode) {
            // The outcome is taken from areNotificationsEnabled, not from grantResults. A denial
            // is passed to NotificationHelper, and requests with other codes go to the base class.
            boolean notificationEnabled =
                    NotificationManagerCompat.from(this).areNotificationsEnabled();
            if (notificationEnabled) {
                presenter.onNotificationPermissionGranted();
            } else {
                NotificationHelper.INSTANCE.onPermissionDenied(null);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // findFirstVisibleItemPosition returns -1 when nothing is visible, the same value
        // restoreScrollPosition treats as no restore.
        outState.putInt("TII",
                ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Override
    protected void registerView() {
        super.registerView();

        // These lookups give the toolbar, list and progress view the values that onInitCreated and
        // setupClickListeners dereference.
        toolbarContainer = findViewById(R.id.alarm_toolbar);
        recyclerView = findViewById(R.id.recycler_view);
        progressWrap = findViewById(R.id.progress_wrap);

        CompositeNativeAdView adView = findViewById(R.id.ad_container);
        // The ad view is bound to this activity with the alarm screen's ad unit string.
        adView.registerToActivity(this, getString(R.string.adunit_adfit_alarm));
    }

    @Override
    public String getScreenName() {
        return "KBS-Alarm";
    }

    public Bus getBus() {
        return bus;
    }

    public BusStop getBusStop() {
        return busStop;
    }

    public int getStopOrder() {
        return stopOrder;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setLayoutListener(LayoutChangeListener layoutListener) {
        this.layoutListener = layoutListener;
    }
}
