/*
 * Shows the live progress of a get-off alarm: the remaining stops in a vertical list, a bus marker
 * drawn in an overlay that follows the list's scroll, and a toolbar with a travel-time countdown,
 * a share button and a turn-off button. Each status response event is stored in statusEvent and
 * then redraws the toolbar, adapter and overlay height, auto-scrolls, and asks for travel time and
 * speed links. Travel-time and section-info events then refresh the countdown and the bus marker.
 * A one-second handler loop polls for status while resumed. Scroll and touch listeners are
 * attached in onResume and removed in onPause.
 */
package com.zalrotix.seoulbus.alarm.getoff;

import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmService.AlarmStatus;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.base.BaseFabActivity;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.MessageUtil;
import com.zalrotix.seoulbus.common.view.CountDownColor;
import com.zalrotix.seoulbus.common.view.CountDownTimeTextView;
import com.zalrotix.seoulbus.event.GetOffAlarmSectionInfoResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSpeedLinkResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmTravelTimeResponseEvent;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.EstimatedTravelTime;

import dialog.Dialog2;
import com.afollestad.materialdialogs.DialogAction;

import util.DialogHelper;
import util.NotificationHelper;
import util.ResourceUtils;

import com.nineoldandroids.view.ViewHelper;

import alarmcontent.StopListAdapter;
import alarmcontent.KakaoShareHelper;

import alarmrequest.AlarmRequests;

import prefs.AppPreferences;

public class GetOffAlarmActivity extends BaseFabActivity {

    /**
     * Each message first clears any queued messages, so repeated sendEmptyMessage calls restart
     * one polling chain instead of starting several. It then requests a status update and
     * schedules the next tick one second later. The no-argument Handler binds to the looper of the
     * thread that creates it, which here is the activity's main thread.
     */
    private static class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            removeCallbacksAndMessages(null);
            AlarmRequests.requestStatus(false);
            sendEmptyMessageDelayed(0, 1000L);
        }
    }

    private ViewGroup toolbar = null;
    private FrameLayout busLocationItemWrap = null;
    private RecyclerView recyclerView = null;
    private StopListAdapter adapter = null;

    private RecyclerView.OnScrollListener scrollListener = null;
    private RecyclerView.OnItemTouchListener touchListener = null;
    private TextView turnOffView = null;
    /**
     * Holds the latest accepted status. It stays null until the first valid status event arrives.
     * The update methods dereference it without checks, so they may run only after it is set.
     */
    private GetOffAlarmStatusResponseEvent statusEvent = null;
    /**
     * Holds the latest section info. It is read by updateBusItem to place the marker between two
     * stops.
     */
    private GetOffAlarmSectionInfoResponseEvent sectionInfoEvent = null;
    private RefreshHandler refreshHandler = null;
    /**
     * Starts true. It is cleared by any touch on the list and set again on resume and on a FAB
     * refresh. Status events scroll the list only while it is true.
     */
    private boolean autoScroll = true;
    private EstimatedTravelTime travelTime = null;
    /**
     * Wall-clock milliseconds, compared with System.currentTimeMillis. A value of zero or below
     * means no countdown, so a static minute count is shown instead.
     */
    private long lastBusStopEnteredTimeStamp = 0;
    /**
     * Comes from the "EIL" boolean extra. It is consumed and cleared by the first onResume.
     */
    private boolean pendingDialog = false;

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_get_off_alarm_content;
    }

    @Override
    public String getScreenName() {
        return "KBS-ArrivalAlarm_layer";
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    /**
     * Returns true for ARRIVAL or LOST after showing the arrived or timeout message. onEvent uses
     * a true result to stop asking for travel time and speed links.
     */
    private boolean showArrivalAlertIfNeeded() {
        if (statusEvent.getCurrentStatus() == AlarmStatus.ARRIVAL ||
            statusEvent.getCurrentStatus() == AlarmStatus.LOST) {
            showAlert(statusEvent.getCurrentStatus() != AlarmStatus.LOST ?
                getString(R.string.get_off_alarm_arrived) :
                getString(R.string.get_off_alarm_timeout), true);
            return true;
        }
        return false;
    }

    /**
     * Positions and styles the single bus marker view. The view is reused from the overlay if
     * present, otherwise inflated and added once. sectionIndex picks the stop row and sectionRatio
     * (traveled distance over section length) slides the marker toward the next row. A negative
     * index is clamped to 0 with no slide.
     */
    private void updateBusItem() {
        TravelSection travelSection = null;
        int sectionIndex = 0;
        double sectionRatio = 0.0f;
        if (sectionInfoEvent != null) {
            travelSection = sectionInfoEvent.getTravelSection();
            sectionIndex = sectionInfoEvent.getSectionIndex();

            if (sectionIndex < 0) {
                sectionIndex = 0;
                sectionRatio = 0.0f;
            } else {
                // Example: 150 traveled over a 600-long section gives a ratio of 0.25, moving the
                // marker a quarter of a row down.
                sectionRatio = travelSection != null ? sectionInfoEvent.getTraveledDistance() / travelSection.getSectionLength() : 0.0f;
            }

            // Only a moving bus is placed between stops
            if (statusEvent.getCurrentStatus() != AlarmStatus.MOVING) {
                sectionRatio = 0.0f;
            }
        }

        View busView = null;

        if (busLocationItemWrap.getChildCount() > 0) {
            busView = busLocationItemWrap.getChildAt(0);
        } else {
            LayoutInflater inflater = LayoutInflater.from(this);

            busView = inflater.inflate(
                R.layout.get_off_alarm_content_bus_item, busLocationItemWrap, false);
        }

        final View friendsView = busView.findViewById(R.id.friends);
        ImageView bus = busView.findViewById(R.id.bus);
        TextView thoughtBubble = busView.findViewById(R.id.thought_bubble_message);

        bus.setImageResource(ResourceUtils.getBusIconResource(statusEvent.getBus().getType()));

        // Counts the stops after the current one. Example: with 10 stops and current index 7, this
        // gives 2, so the normal bus-colored bubble is used. Index 8 gives 1, which falls to the
        // red alert branch.
        int remainingStops = statusEvent.getTravelBusStops().size() -
            statusEvent.getCurrentBusStopItemIndex() - 1;
        Drawable bubble = ContextCompat.getDrawable(this, R.drawable.bubble_alarm_b);

        if (statusEvent.getCurrentStatus() == AlarmStatus.ARRIVAL) {
            ResourceUtils.setBackground(thoughtBubble,
                ContextCompat.getDrawable(this, R.drawable.bubble_alarm_s));
            thoughtBubble.setText(statusEvent.getThoughtBubbleMessage());
            friendsView.setBackgroundResource(
                ResourceUtils.getFriendsAlertAnimation(statusEvent.getFriendsType()));
        } else if (remainingStops > 1 &&
            statusEvent.getCurrentStatus() != AlarmStatus.LOST) {

            // The multiply color 0xff000000 zeroes the bubble's RGB channels and the add color
            // then fills them. The shape keeps its alpha but becomes solid bus color.
            bubble.setColorFilter(new LightingColorFilter(0xff000000,
                ResourceUtils.getBusColor(statusEvent.getBus().getType())));

            ResourceUtils.setBackground(thoughtBubble, bubble);
            thoughtBubble.setText(statusEvent.getThoughtBubbleMessage());
            friendsView.setBackgroundResource(
                ResourceUtils.getFriendsAnimation(statusEvent.getFriendsType()));

        } else {

            bubble.setColorFilter(new LightingColorFilter(0xff000000,
                ResourceUtils.getColor(R.color.red_01)));

            ResourceUtils.setBackground(thoughtBubble, bubble);
            thoughtBubble.setText(statusEvent.getThoughtBubbleMessage());

            friendsView.setBackgroundResource(
                ResourceUtils.getFriendsAlertAnimation(statusEvent.getFriendsType()));
        }

        int itemHeight = ResourceUtils.getDimension(R.dimen.get_off_alarm_content_item_height);
        // Row start, plus half the spare height to center the marker in the row, plus the section
        // slide. Example: itemHeight 100, marker height 60, index 2, ratio 0.25 gives 200 + 20 +
        // 25 = 245 px.
        int offset = (int) (sectionIndex * itemHeight + (itemHeight -
            ResourceUtils.getDimension(R.dimen.get_off_alarm_content_bus_item_height)) / 2 +
            itemHeight * sectionRatio);

        // The cast holds because the view was inflated against the FrameLayout overlay, which
        // gives it FrameLayout layout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) busView.getLayoutParams();
        params.setMargins(0, offset, 0, 0);
        busView.setLayoutParams(params);

        if (busLocationItemWrap.getChildCount() == 0) {
            busLocationItemWrap.addView(busView);
        }

        // Set animation
        friendsView.post(new Runnable() {
            @Override
            public void run() {
                // Runs posted, after the background has been set and the view attached. The
                // background resource is cast to AnimationDrawable and started only if not already
                // running, so repeated updates do not restart it.
                AnimationDrawable animDrawable = (AnimationDrawable) friendsView.getBackground();

                if (!animDrawable.isRunning()) {
                    animDrawable.start();
                }
            }
        });
    }

    /**
     * Rebuilds the absolute scroll distance from the current layout. It negates the first child's
     * top, then adds the header height for position 0 and the item height for every other position
     * above the first visible one. Example: first visible 3, top -40 gives 40 + header + 2 × item.
     * Any exception, such as no attached child, yields 0.
     */
    private int getScrollOffset() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        View view = recyclerView.getChildAt(0);
        int top = 0;

        try {
            top = -view.getTop();

            for (int i = 0; i < layoutManager.findFirstVisibleItemPosition(); i++) {
                top += (i == 0 ?
                    getResources().getDimensionPixelSize(
                        R.dimen.get_off_alarm_content_header_height) :
                    getResources().getDimensionPixelSize(
                        R.dimen.get_off_alarm_content_item_height));
            }

        } catch (Exception e) {
            return 0;
        }

        return top;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        pendingDialog = intent.getBooleanExtra("EIL", false);
    }

    /**
     * Moves the marker overlay up by the scroll distance and down by the header height, so it
     * scrolls together with the stop rows. Example: header 120 and scroll 300 give a translation
     * of -180.
     */
    private void setBusItemOffset(int scrollOffset) {
        // 1. get header size

        int headerSize = getResources().getDimensionPixelSize(
            R.dimen.get_off_alarm_content_header_height);

        int offset = -scrollOffset + headerSize;

        ViewHelper.setTranslationY(busLocationItemWrap, offset);
    }

    /**
     * Wires four actions. Close logs and finishes. Share is guarded by stop and travel-time
     * checks. The FAB refreshes position and data. Turn-off confirms before stopping the alarm
     * service.
     */
    private void setupClickListeners() {
        // Set listeners
        toolbar.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logEvent("KBE-ArrivalAlarm-Layer",
                    "Layer-Type", "false");
                finish();
            }
        });

        // Share button
        toolbar.findViewById(R.id.share_with_kakaotalk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs at least one stop and a known travel time; otherwise the tap does
                // nothing. In the READY or PREPARING states an explanatory alert is shown instead
                // of sharing.
                if (statusEvent == null || statusEvent.getTravelBusStops() == null ||
                    statusEvent.getTravelBusStops().size() < 1) {
                    return;
                }

                if (travelTime == null) {
                    return;
                }

                AnalyticsLogger.logEvent("KBE-ArrivalAlarm-Layer-KakaoTalk");

                AlarmStatus currentStatus = statusEvent.getCurrentStatus();

                if (currentStatus == AlarmStatus.READY ||
                    currentStatus == AlarmStatus.PREPARING) {
                    Dialog2.DialogBuilder builder = DialogHelper.buildAlert(0, R.string.get_off_alarm_cannot_share,
                            R.string.confirm, null);

                    if (builder != null) {
                        builder.show();
                    }

                    return;
                }

                // Share through Kakaotalk
                KakaoShareHelper.share(GetOffAlarmActivity.this, statusEvent, travelTime,
                    lastBusStopEnteredTimeStamp);
            }
        });

        // Refresh re-enables auto-scroll and jumps to the same row the status handler would
        // choose. It then requests fresh travel time and speed links with a true argument, whereas
        // the status path passes false.
        setFabClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFabAnimation();
                endFabAnimation();
                AnalyticsLogger.logEvent("KBE-ArrivalAlarm-Layer-Refresh");

                // Refresh this page
                resumeAutoScroll();

                if (statusEvent != null) {
                    // scroll to current location
                    int index = statusEvent.getCurrentStatus() == AlarmStatus.MOVING ?
                        statusEvent.getNextBusStopItemIndex() - 1 :
                        statusEvent.getCurrentBusStopItemIndex();

                    // When MOVING at the first stop, next index minus one can be negative, so it
                    // is clamped to the top row.
                    if (index < 0) {
                        index = 0;
                    }
                    scrollToBusStop(index);
                }

                AlarmRequests.requestTravelTime(true);

                AlarmRequests.requestSpeedLinks(true);

            }
        });

        // Nothing happens until the confirm dialog's positive action runs. That action announces
        // the change, stops the service, and brings MainActivity forward. CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity and drops the activities above it, and this
        // screen is then finished.
        turnOffView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog2.DialogBuilder builder = DialogHelper.createConfirmDialog(0, R.string.get_off_alarm_end_confirm_message, R.string.end, R.string.cancel, new Dialog2.DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, DialogAction action) {
                        MessageUtil.announce(ResourceUtils.getString(R.string.vs_get_off_alarm_unset));

                        AnalyticsLogger.logEvent("KBE-ArrivalAlarm-Layer-Disable");

                        final Intent intent = new Intent(GetOffAlarmActivity.this, GetOffAlarmService.class);
                        stopService(intent);

                        final Intent mainIntent = new Intent(GetOffAlarmActivity.this, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(mainIntent);
                        finish();
                    }
                }, null, null);

                if (builder != null) {
                    builder.show();
                }
            }
        });
    }

    /**
     * Places the target row three item heights below the top. The jump takes effect at the next
     * layout, so the marker offset is recomputed in a posted runnable once the new positions
     * exist.
     */
    private void scrollToBusStop(int index) {
        // Leave three items of space above the target stop
        int scrollPadding = getResources().getDimensionPixelSize(
            R.dimen.get_off_alarm_content_item_height) * 3;
        ((LinearLayoutManager) recyclerView.getLayoutManager()).
            scrollToPositionWithOffset(index, scrollPadding);

        // Update bus item offset
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                setBusItemOffset(getScrollOffset());
            }
        });
    }

    /**
     * Sizes the overlay to one row per stop, matching the list's row heights, so the margins from
     * updateBusItem land inside it. Example: 12 stops at 100 px gives 1200 px.
     */
    private void updateContainerHeight(int itemSize) {
        int heightPx = ResourceUtils.getDimension(
            R.dimen.get_off_alarm_content_item_height) * itemSize;

        // width, height
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ResourceUtils.getDimension(R.dimen.get_off_alarm_content_bus_item_width), heightPx);
        busLocationItemWrap.setLayoutParams(params);
    }

    /**
     * Creates and attaches the adapter on first use only, then pushes the full current state and
     * rebinds every row. Speed links arriving before this point find no adapter.
     */
    private void updateAdapter() {
        if (adapter == null) {
            adapter = new StopListAdapter();
            recyclerView.setAdapter(adapter);
        }

        adapter.setBusStops(statusEvent.getTravelBusStops());
        adapter.setCurrentBusStopIndex(statusEvent.getCurrentBusStopItemIndex());
        adapter.setNextBusStopIndex(statusEvent.getNextBusStopItemIndex());
        adapter.setMoving(statusEvent.getCurrentStatus() == AlarmStatus.MOVING);
        adapter.notifyDataSetChanged();
    }

    /**
     * Hides the block when no valid travel time exists. Without an entry timestamp it shows whole
     * minutes rounded to the nearest and at least 1. Example: 89 s gives 119 / 60 = 1, and 95 s
     * gives 2. With a timestamp it counts down from the travel time minus seconds elapsed since
     * the stop was entered.
     */
    private void updateTravelTimeView() {
        ViewGroup travelTimeWrap = (ViewGroup) toolbar.findViewById(R.id.travel_time_wrap);
        CountDownTimeTextView travelTimeView = (CountDownTimeTextView) toolbar.findViewById(R.id.travel_time);
        TextView travelTimePostfixView = (TextView) toolbar.findViewById(R.id.travel_time_postfix);

        if (travelTime == null || !travelTime.isValid()) {
            travelTimeWrap.setVisibility(View.GONE);
            travelTimeView.reset();

            return;
        }

        travelTimeWrap.setVisibility(View.VISIBLE);

        // Set travel time
        int travelTimeSecs = 0;

        if (lastBusStopEnteredTimeStamp <= 0) {
            travelTimeSecs = travelTime.getTravelTime();
            int travelTimeMins = (travelTimeSecs + 30) / 60;
            travelTimeMins = travelTimeMins < 1 ? 1 : travelTimeMins;

            // Reset animation if no count down is enabled
            travelTimeView.reset();
            travelTimeView.setText(String.valueOf(travelTimeMins));
        } else {
            // Example: a travel time of 600 s with the stop entered 120 s ago starts the countdown
            // at 480.
            int diff = (int) ((System.currentTimeMillis() - lastBusStopEnteredTimeStamp) / 1000L);
            travelTimeSecs = travelTime.getTravelTime() - diff;

            travelTimeView.setFormatter(CountDownColor.DEFAULT);
            travelTimeView.startCountdown(travelTimeSecs);
        }

        // Set travel time postfix
        String travelTimePostfix = ResourceUtils.getString(
            R.string.get_off_alarm_content_travel_time_postfix_type_2);

        // The type_1 postfix is used once a current stop index exists (above -1); otherwise type_2
        // is kept.
        if (statusEvent != null &&
            statusEvent.getCurrentBusStopItemIndex() > -1) {
            travelTimePostfix = ResourceUtils.getString(
                R.string.get_off_alarm_content_travel_time_postfix_type_1);
        }

        // The plural is picked from whole minutes rounded down. Example: 480 s gives 8 minutes.
        // Zero, negative or one minute uses quantity 1.
        int travelTimeMinuteOnly = travelTimeSecs / 60;

        // Use the singular form of `minutes` if travelTimeMinuteOnly is 1 or less
        if (travelTimeMinuteOnly <= 1) {
            travelTimePostfixView.setText(String.format(travelTimePostfix,
                ResourceUtils.getQuantityString(R.plurals.minutes_string, 1)));
        } else {
            travelTimePostfixView.setText(String.format(travelTimePostfix,
                ResourceUtils.getQuantityString(R.plurals.minutes_string, travelTimeMinuteOnly)));
        }

    }

    /**
     * Other methods cast the layout manager to LinearLayoutManager, so it must stay linear.
     */
    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Fills the bus name, subtitle and turn-off color from statusEvent. The share button is hidden
     * in ARRIVAL and LOST. While visible, it is selected only when there is no current stop index.
     */
    private void updateToolbar() {
        // Set toolbar
        Bus bus = statusEvent.getBus();

        TextView busName = (TextView) toolbar.findViewById(R.id.bus_name);
        busName.setText(bus.getName());
        busName.setTextColor(ResourceUtils.getBusTextColor(bus.getType()));

        TextView message = (TextView) toolbar.findViewById(R.id.message);
        message.setText(statusEvent.getSubTitle());

        ImageView shareButton = (ImageView) toolbar.findViewById(R.id.share_with_kakaotalk);

        if (statusEvent.getCurrentStatus() != AlarmStatus.ARRIVAL &&
            statusEvent.getCurrentStatus() != AlarmStatus.LOST) {
            shareButton.setVisibility(View.VISIBLE);

            if (statusEvent.getCurrentBusStopItemIndex() > -1) {
                shareButton.setSelected(false);
            } else {
                shareButton.setSelected(true);
            }
        } else {
            shareButton.setVisibility(View.GONE);
        }

        turnOffView.setBackgroundColor(ResourceUtils.getBusColor(bus.getType()));
    }

    /**
     * In the final states it cancels NotificationHelper's 8952 before finishing, then plays the
     * slide-down exit animation.
     */
    @Override
    public void finish() {
        if (statusEvent != null && (statusEvent.getCurrentStatus() == AlarmStatus.ARRIVAL ||
            statusEvent.getCurrentStatus() == AlarmStatus.LOST)) {
            NotificationHelper.INSTANCE.cancel(8952);
        }

        super.finish();
        overridePendingTransition(R.anim.stay, R.anim.slid_to_bottom);
    }

    /**
     * Calls the base finish directly, skipping the notification cancel and the exit animation.
     * onResume uses it when the service has gone.
     */
    public void finishWithoutAnimation() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntentDelivered(Intent newIntent) {
    }

    /**
     * Binds the views used throughout. These fields stay null until this runs.
     */
    @Override
    protected void registerView() {
        super.registerView();

        toolbar = (ViewGroup) findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        busLocationItemWrap = (FrameLayout) findViewById(R.id.bus_location_item_wrap);
        turnOffView = (TextView) findViewById(R.id.turn_off);
    }

    /**
     * Setup continues after finish() when the service is not running. This keeps the listeners and
     * handler non-null for the onResume and onPause calls that still follow.
     */
    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        super.onInitCreated(savedInstanceState);

        readIntentExtras();

        setupRecyclerView();
        setupClickListeners();

        if (!isServiceRunning(GetOffAlarmService.class.getName())) {
            finish();
        }

        // Every scroll recomputes the absolute offset and moves the marker overlay to match.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                setBusItemOffset(getScrollOffset());
            }
        };

        // Any touch the list sees pauses auto-scroll. Returning false leaves the touch for the
        // list to scroll normally.
        touchListener = new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Stop auto scrolling when touched
                pauseAutoScroll();
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        };

        refreshHandler = new RefreshHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Drops events without stops or a bus. An ended service closes the screen unless the alarm
     * already reached ARRIVAL or LOST, so those results stay visible. UI work is posted to the
     * list's queue so it runs on the main thread. A second post that queues a status request
     * follows it in order.
     */
    @Override
    public synchronized void onEvent(GetOffAlarmStatusResponseEvent event) {
        if (event == null) {
            return;
        }

        if (event.getTravelBusStops() == null ||
            event.getBus() == null) {
            return;
        }

        if (event.getServiceEnded() &&
            event.getCurrentStatus() != AlarmStatus.LOST &&
            event.getCurrentStatus() != AlarmStatus.ARRIVAL) {
            GetOffAlarmActivity.this.finish();
            return;
        }

        // Update UI after view is loaded
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                statusEvent = event;
                // Restarts the one-second polling chain; the handler's own clearing keeps only one
                // chain alive.
                refreshHandler.sendEmptyMessage(0);

                updateToolbar();
                updateAdapter();
                updateContainerHeight(event.getTravelBusStops().size());

                // While MOVING, the row before the next stop is the stop just left, where the
                // marker sits. Otherwise the current stop row is used.
                int scrollTo = event.getCurrentStatus() == AlarmStatus.MOVING ?
                    event.getNextBusStopItemIndex() - 1 :
                    event.getCurrentBusStopItemIndex();

                if (autoScroll) {
                    scrollToBusStop(scrollTo);
                }

                // Final states stop here, so no more travel-time or speed-link requests are made.
                if (GetOffAlarmActivity.this.showArrivalAlertIfNeeded()) {
                    return;
                }

                AlarmRequests.requestTravelTime(false);
                AlarmRequests.requestSpeedLinks(false);
            }
        });

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                AlarmRequests.requestStatus(false);
            }
        });
    }

    /**
     * Detaches the listeners and stops polling while the screen is not in front. The next status
     * event restarts polling.
     */
    @Override
    protected void onPause() {
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.removeOnItemTouchListener(touchListener);
        refreshHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    /**
     * Re-attaches the listeners and turns auto-scroll back on. It closes silently if the alarm
     * service stopped while away.
     */
    @Override
    protected void onResume() {
        super.onResume();

        recyclerView.addOnItemTouchListener(touchListener);
        recyclerView.addOnScrollListener(scrollListener);
        resumeAutoScroll();

        // Close if the alarm service is no longer running
        if (!isServiceRunning(GetOffAlarmService.class.getName())) {
            finishWithoutAnimation();
        }

        // The guide dialog needs all four conditions: the pending extra, MessageUtil enabled,
        // Korean language, and the guide not yet shown. Clearing pendingDialog afterwards limits
        // it to the first resume.
        if (pendingDialog &&
            MessageUtil.isEnabled() &&
            TextUtils.equals(GlobalApplication.getLanguage(), "ko") &&
            !AppPreferences.isGuideDialogShown()) {
            runOnUiThread(() -> {

                Dialog2 guideDialog = DialogHelper.createGuideDialog();

                if (guideDialog != null) {
                    guideDialog.show();
                }
            });
        }

        pendingDialog = false;
    }

    /**
     * Applies speed links to the list on the main thread. Events are dropped while the activity is
     * finishing or before the adapter exists.
     */
    @Override
    public synchronized void onEvent(GetOffAlarmSpeedLinkResponseEvent event) {
        if (event == null || event.getSpeedLinks() == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        GetOffAlarmActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (adapter != null) {
                    adapter.setSpeedLinks(event.getSpeedLinks());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onEvent(GetOffAlarmTravelTimeResponseEvent event) {
        if (event == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        GetOffAlarmActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The values are stored before the finishing check, so they are kept even if the
                // view is not refreshed.
                travelTime = event.getTravelTime();
                lastBusStopEnteredTimeStamp = event.getLastBusStopEnteredTimeStamp();

                if (isFinishing()) {
                    return;
                }

                updateTravelTimeView();
            }
        });
    }

    /**
     * Always stores the section info. The marker is redrawn only once a status event exists,
     * because updateBusItem reads statusEvent. Status events themselves do not redraw the marker.
     */
    @Override
    public void onEvent(GetOffAlarmSectionInfoResponseEvent event) {
        if (event == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        GetOffAlarmActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sectionInfoEvent = event;
                if (statusEvent == null) {
                    return;
                }
                updateBusItem();
            }
        });
    }

    private void pauseAutoScroll() {
        autoScroll = false;
    }

    private void resumeAutoScroll() {
        autoScroll = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
