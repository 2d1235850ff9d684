/*
 * Shows a schedule alarm for one bus at one stop as a popup over the lock screen, built from JSON
 * intent extras, and sends the same alarm to a paired watch. onInitCreated runs the setup in a
 * fixed order: window flags and vibration, then readIntentExtras, which fills bus, busStop, sche,
 * busArrival and scheTime for the update methods and showOnWatch that follow. The user, or the
 * watch through local broadcasts tagged with notificationId, can close the popup, ask the server
 * for a snooze ten minutes later, or open the full alarm screen. When started for a result,
 * closing, going back or snoozing reports RESULT_OK unless openedAlarm is set, and opening the
 * full alarm screen reports RESULT_CANCELED.
 */
package com.zalrotix.seoulbus.alarm.sche;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.AlarmActivity;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.http.task.ScheSnoozeHttpTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.api.Sche;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import com.zalrotix.seoulbus.wear.MessageSenderService;
import com.kakao.bus.shared.wear.SharedConstants;
import com.kakao.bus.shared.wear.WearNotificationMessageBuilder;
import com.kakao.bus.shared.wear.model.VibrationType;
import com.fasterxml.jackson.core.type.TypeReference;

import util.ArrivalChecker;
import util.ArrivalUtils;
import util.JsonUtil;
import util.Logger;
import util.ResourceUtils;
import util.ToastUtils;

import callback.ArrivalCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SchePopupActivity extends BaseActivity {
    /**
     * Off/on durations in milliseconds: start at once, vibrate 500, pause 200, vibrate 500;
     * vibrate() passes -1, so the pattern plays once.
     */
    public static final long[] VIBRATE_PATTERN = {0, 500, 200, 500};

    private Bus bus = null;
    private BusStop busStop = null;
    /**
     * Read from extra "EO" with a default of 0 and passed unchanged to AlarmActivity.
     */
    private Integer stopOrder = null;
    private BusArrival busArrival = null;
    private Sche sche = null;
    /**
     * Scheduled time packed as hours * 100 + minutes, so 14:30 is 1430; stays 0 when the extra is
     * missing.
     */
    private short scheTime = 0;

    private TextView busNameView = null;
    private TextView busStopNameView = null;
    private ViewGroup noArrivalWrap = null;
    private ViewGroup arrivalInfoWrap = null;
    private ImageView closeButton = null;
    private TextView fetchedTimeView = null;
    private TextView firstArrivalTimeView = null;
    private TextView secondArrivalTimeView = null;
    private TextView firstStopsLeftView = null;
    private TextView secondStopsLeftView = null;
    private TextView firstCurrentStopView = null;
    private TextView secondCurrentStopView = null;
    private ViewGroup firstArrivalWrap = null;
    private ViewGroup secondArrivalWrap = null;
    private ImageView firstIndicator = null;
    private ImageView secondIndicator = null;
    private ViewGroup againButton = null;
    private ViewGroup showMoreButton = null;
    private ImageView friendsOnBus = null;

    /**
     * Hash of the creation time in milliseconds, set in onInitCreated; it tags every watch message
     * and must match the "eni" extra of an incoming command, so several open popups never act on
     * each other's commands.
     */
    private int notificationId = 0;

    private BroadcastReceiver scheReceiver = null;
    private BroadcastReceiver popupToAlarmReceiver = null;
    /**
     * True only when getCallingActivity() is non-null, that is, when the popup was started for a
     * result; setResult is called only in that case.
     */
    private boolean isPopupCaller = false;
    /**
     * Set by popupToAlarmReceiver when a SCHE_POPUP_TO_ALARM broadcast arrives; every popup
     * instance with that receiver registered reacts, not just the one that sent it.
     */
    private boolean openedAlarm = false;

    /**
     * Picks one of three displays: the empty-check state, details for up to two vehicles, or a
     * no-information message. Any exception is swallowed, so the views keep whatever they showed
     * before.
     */
    private void updateArrivalViews() {
        try {
            // Without parsed arrival data only the generic no-information message can be shown.
            if (null == busArrival) {
                showNoInfo(null);
                return;
            }

            List<VehicleArrival> vehicleArrivals = busArrival.getVehicleArrivals();
            // The empty-check state takes priority even when vehicle data is present.
            if(ArrivalChecker.shouldShowEmptyCheck(busArrival)){
                showEmptyCheck();
            } else if (vehicleArrivals.size() > 0
                    && ArrivalUtils.hasArrivalInfo(vehicleArrivals.get(0), true)) {
                showArrivalInfo();
                firstIndicator.setVisibility(View.VISIBLE);
                firstStopsLeftView.setVisibility(View.VISIBLE);
                firstCurrentStopView.setVisibility(View.VISIBLE);

                VehicleArrival firstVehiclearrival = vehicleArrivals.get(0);

                // The count is joined directly to the suffix resource, for example 3 followed by
                // the stops-left text.
                String stopsLeft = firstVehiclearrival.getBusStopCount() + getString(R.string.stops_left);
                // An arriving-soon vehicle shows the state text instead of a countdown; the second
                // slot uses the short form of that text.
                if (ArrivalUtils.isArrivingSoon(firstVehiclearrival)) {
                    firstArrivalTimeView.setText(R.string.state_msg_arriving_soon);
                } else {
                    firstArrivalTimeView.setText(formatRemainTime(firstVehiclearrival.getArrivalTime()));
                }
                firstStopsLeftView.setText(stopsLeft);
                firstCurrentStopView.setText(formatCurrentStop(firstVehiclearrival.getCurrentBusStopName()));

                // Once the first vehicle has data, the second time view and indicator are always
                // shown; the branches below fill them with details, a gray state message, or gray
                // no-information text.
                secondArrivalTimeView.setVisibility(View.VISIBLE);
                secondIndicator.setVisibility(View.VISIBLE);
                if (vehicleArrivals.size() > 1
                        && ArrivalUtils.hasArrivalInfo(vehicleArrivals.get(1), true)) {
                    secondStopsLeftView.setVisibility(View.VISIBLE);
                    secondCurrentStopView.setVisibility(View.VISIBLE);
                    secondIndicator.setVisibility(View.VISIBLE);
                    VehicleArrival secondVehiclearrival = vehicleArrivals.get(1);

                    String stopsLeft2 = secondVehiclearrival.getBusStopCount() + getString(R.string.stops_left);
                    if (ArrivalUtils.isArrivingSoon(secondVehiclearrival)) {
                        secondArrivalTimeView.setText(R.string.state_short_msg_arriving_soon);
                    } else {
                        secondArrivalTimeView.setText(formatRemainTime(secondVehiclearrival.getArrivalTime()));
                    }
                    secondStopsLeftView.setText(stopsLeft2);
                    secondCurrentStopView.setText(formatCurrentStop(secondVehiclearrival.getCurrentBusStopName()));
                } else if(vehicleArrivals.size() > 1) {
                    VehicleArrival vehicleArrival = vehicleArrivals.get(1);
                    secondArrivalTimeView.setText(ArrivalUtils.getStateMessage(vehicleArrival));
                    secondArrivalTimeView.setTextColor(ResourceUtils.getColor(R.color.gray_09));
                } else {
                    secondArrivalTimeView.setText(R.string.state_msg_no_information);
                    secondArrivalTimeView.setTextColor(ResourceUtils.getColor(R.color.gray_09));
                }
            } else {
                // The first vehicle is passed on so that showNoInfo can choose its state message
                // and icon.
                if (vehicleArrivals.size() > 0) {
                    showNoInfo(vehicleArrivals.get(0));
                } else {
                    showNoInfo(null);
                }
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    private void updateBusInfo() {
        // readIntentExtras has already called finish() in this case; returning here leaves the
        // views at their layout defaults.
        if (null == bus || null == busStop) {
            return;
        }

        busNameView.setText(bus.getSimpleName());
        // Name color and indicator image both depend on the bus type.
        busNameView.setTextColor(ResourceUtils.getBusTypeColor(bus.getType()));
        firstIndicator.setImageResource(ResourceUtils.getBusTypeIndicator(bus.getType()));
        busStopNameView.setText(busStop.getName());
    }

    /**
     * Converts scheTime to 12-hour text: 1430 gives pm 02:30, 1205 gives pm 12:05, and 30 gives am
     * 12:30.
     */
    private void updateTime() {
        try {
            int hours = scheTime / 100;
            int mins = scheTime % 100;

            StringBuilder timeStringBuilder = new StringBuilder();
            if (hours < 12) {
                timeStringBuilder.append(ResourceUtils.getString(R.string.am));
            } else {
                timeStringBuilder.append(ResourceUtils.getString(R.string.pm));
            }
            timeStringBuilder.append(" ")
                    .append(String.format(Locale.getDefault(), "%02d", hours % 12 != 0 ? hours % 12 : 12))
                    .append(":")
                    .append(String.format(Locale.getDefault(), "%02d", mins));

            fetchedTimeView.setText(timeStringBuilder.toString());
        } catch(Exception e) {
            // On any failure the time is left blank rather than showing partial text.
            fetchedTimeView.setText("");
        }
    }

    /**
     * Splits seconds into plural minute and second strings: 135 gives minute 2 and second 15. The
     * minute part is left out below 60 seconds, while the second part is always added, so 120 ends
     * with a zero-seconds string.
     */
    private String formatRemainTime(int seconds) {
        StringBuilder remainTime = new StringBuilder();
        int minute = seconds / 60;
        if (minute > 0) {
            remainTime.append(ResourceUtils.getQuantityString(R.plurals.minutes, minute, minute));
            remainTime.append(" ");
        }
        int second = seconds % 60;
        remainTime.append(ResourceUtils.getQuantityString(R.plurals.seconds, second, second));
        return remainTime.toString();
    }

    /**
     * Returns "" for a null or empty name; otherwise prefix, name, a space, then postfix.
     */
    private String formatCurrentStop(String stopName) {
        String currentStop = "";
        if (!TextUtils.isEmpty(stopName)) {
            currentStop =
                    getString(R.string.current_busstop_name_prefix) +
                            stopName +
                            " " +
                            getString(R.string.current_busstop_name_postfix);
        }
        return currentStop;
    }

    /**
     * Bus and stop arrive under "EB" and "EBS", the schedule under "ES", the arrivals under "ESBA"
     * and the time under "EST". A missing bus or stop, or any parse exception, calls finish(), but
     * onInitCreated still runs its remaining steps, so the later methods must tolerate null bus
     * and busStop.
     */
    private void readIntentExtras() {
        try {
            Intent intent = getIntent();

            String busJson = intent.getStringExtra("EB");
            bus = JsonUtil.parse(busJson, Bus.class);
            String busStopJson = intent.getStringExtra("EBS");
            busStop = JsonUtil.parse(busStopJson, BusStop.class);

            stopOrder = intent.getIntExtra("EO", 0);

            String scheJson = intent.getStringExtra("ES");
            sche = JsonUtil.parse(scheJson, Sche.class);

            String arrivalInfoJson = intent.getStringExtra("ESBA");
            // Parsed in COMMON mode through a type reference; a null result is handled by
            // updateArrivalViews and showOnWatch.
            busArrival = JsonUtil.parseTyped(JsonUtil.JsonMode.COMMON, arrivalInfoJson,
                    new TypeReference<BusArrival>() {});

            scheTime = intent.getShortExtra("EST", (short) 0);

            if (null == bus || null == busStop) {
                finish();
            }
        } catch (Exception e) {
            // Both are cleared so that the null checks in updateBusInfo and showOnWatch skip the
            // partly parsed data.
            bus = null;
            busStop = null;
            finish();
        }
    }

    private void showArrivalInfo() {
        noArrivalWrap.setVisibility(View.INVISIBLE);
        arrivalInfoWrap.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the server to repeat this alarm ten minutes from now. Both callers check that sche is
     * non-null first, because its fields fill the request.
     */
    private void requestSnooze() {
        SimpleDateFormat formatter = new SimpleDateFormat("HHmm", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 10);
        // The local clock time ten minutes ahead as HHmm: at 23:55 this formats "0005", which
        // parses to 5; the largest value, 2359, fits in a short.
        Short timeToSend = Short.parseShort(formatter.format(cal.getTime()));

        Map<String, Object> reqMap = new HashMap<>();
        reqMap.put("type", "s");
        reqMap.put("_id", sche.getId());
        reqMap.put("line_id", sche.getBusId());
        reqMap.put("line_name", sche.getBusName());
        reqMap.put("stop_id", sche.getBusStopId());
        reqMap.put("stop_name", sche.getBusStopName());
        reqMap.put("order", sche.getOrder());
        reqMap.put("time", timeToSend);
        Map<String, String> pushMap = new HashMap<>();
        pushMap.put("type", "gcm");
        pushMap.put("did", GlobalApplication.getInstance().getAndroidId());

        ScheSnoozeHttpTask.SnoozeRequest req = new ScheSnoozeHttpTask.SnoozeRequest();
        req.setRepeatData(reqMap);
        req.setPushData(pushMap);
        // 600000 ms is the same ten minutes added to the clock above.
        req.setDelayTimeMills(600000L);
        req.setRequestTimeStamp(System.currentTimeMillis());

        ScheSnoozeHttpTask task = new ScheSnoozeHttpTask(new ArrivalCallback() {
            @Override
            public void onFailure(ApiError error) {
                // The request is asynchronous, so the popup may already be closing when the answer
                // comes back.
                if (isFinishing()) {
                    return;
                }

                // A server error code 500 shows a retry message and leaves the popup open so the
                // user can try again; any other failure, including a null error, is reported as a
                // duplicate snooze and closes the popup.
                if (error != null && 500 == error.getCode()) {
                    ToastUtils.show(R.string.please_retry_later);
                    toWatch(SharedConstants.SCHE_ALARM_SNOOZE_RESULT_PATH, new WearNotificationMessageBuilder().resultCode(SharedConstants.RESULT_CODE_FAILED));
                } else {
                    ToastUtils.show(R.string.sche_snooze_duplicated);
                    toWatch(SharedConstants.SCHE_ALARM_SNOOZE_RESULT_PATH, new WearNotificationMessageBuilder().resultCode(SharedConstants.RESULT_CODE_SNOOZE_DUPLICATED));
                    if (!isFinishing()) {
                        if (isPopupCaller) {
                            setResult(openedAlarm ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
                        }
                        finish();
                    }
                }
            }

            @Override
            public void onSuccess(String result) {
                if (isFinishing()) {
                    return;
                }

                // Success is shown on the phone and on the watch, then the popup closes with the
                // usual result rule.
                ToastUtils.show(R.string.sche_snooze_accepted);
                toWatch(SharedConstants.SCHE_ALARM_SNOOZE_RESULT_PATH, new WearNotificationMessageBuilder().resultCode(SharedConstants.RESULT_CODE_SNOOZE_SUCCEEDED));
                if (!isFinishing()) {
                    if (isPopupCaller) {
                        setResult(openedAlarm ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
                    }
                    finish();
                }
            }
        }, req);
        task.execute();
    }

    /**
     * Opens the full alarm screen with the same bus, stop and order extras, tells the watch, and
     * broadcasts SCHE_POPUP_TO_ALARM. Any exception, such as a null bus, is swallowed and the
     * popup stays open.
     */
    private void openAlarmActivity() {
        try {
            AnalyticsLogger.logEvent("KBE-Notification-Show_more");

            Intent alarmIntent = new Intent(SchePopupActivity.this, AlarmActivity.class);

            alarmIntent.putExtra("EB", bus.serialize());
            alarmIntent.putExtra("EBS", busStop.serialize());
            alarmIntent.putExtra("EO", stopOrder);
            startActivity(alarmIntent);
            toWatch(SharedConstants.SCHE_ALARM_SHOW_MORE_RESULT_PATH, new WearNotificationMessageBuilder().resultCode(SharedConstants.RESULT_CODE_SHOW_MORE_SUCCEEDED));
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.zalrotix.seoulbus.SCHE_POPUP_TO_ALARM").setPackage(getPackageName()));

            if (!SchePopupActivity.this.isFinishing()) {
                if (isPopupCaller) {
                    // Set directly, without waiting for the broadcast above to flip openedAlarm.
                    setResult(Activity.RESULT_CANCELED);
                }
                SchePopupActivity.this.finish();
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Shows the no-information panel; vehicleArrival may be null and is passed as is to the state
     * checks and the icon lookup.
     */
    private void showNoInfo(VehicleArrival vehicleArrival) {
        noArrivalWrap.setVisibility(View.VISIBLE);
        arrivalInfoWrap.setVisibility(View.INVISIBLE);

        // No arrival data at all gives the generic message.
        if (null == busArrival) {
            ((TextView) noArrivalWrap
                    .findViewById(R.id.no_information_message))
                    .setText(R.string.state_msg_no_information);
        } else if (ArrivalUtils.isNoInformation(vehicleArrival)) {
            // 도착정보가 없음.
            ((TextView) noArrivalWrap
                    .findViewById(R.id.no_information_message))
                    .setText(ArrivalChecker.getNoInfoMessage(busArrival.getRealTimeState(), busArrival.getITSRegion()));
        } else {
            ((TextView) noArrivalWrap
                    .findViewById(R.id.no_information_message))
                    .setText(ArrivalUtils.getStateMessage(vehicleArrival));
        }
        ((ImageView) noArrivalWrap
                .findViewById(R.id.no_information_icon))
                .setImageResource(ArrivalUtils.getStateIcon(vehicleArrival));
    }

    /**
     * Called only from updateArrivalViews after its null check, so busArrival is non-null here;
     * the icon is fixed and the message depends on the real-time state and ITS region.
     */
    private void showEmptyCheck() {
        noArrivalWrap.setVisibility(View.VISIBLE);
        arrivalInfoWrap.setVisibility(View.INVISIBLE);

        ((ImageView) noArrivalWrap
                .findViewById(R.id.no_information_icon))
                .setImageResource(R.drawable.empty_check);

        ((TextView) noArrivalWrap
                .findViewById(R.id.no_information_message))
                .setText(ArrivalChecker.getNoInfoMessage(busArrival.getRealTimeState(), busArrival.getITSRegion()));
    }

    private void vibrate() {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // The system may return no vibrator service, in which case nothing vibrates.
        if (null != v) {
            v.vibrate(VIBRATE_PATTERN, -1);
        }
    }

    /**
     * Lets the popup show over the lock screen, dismiss the keyguard and turn the screen on;
     * failures are only logged.
     */
    private void setWindowFlags() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // Implements BaseActivity methods
    @Override
    protected int getContentViewResource() {
        return R.layout.activity_sche_popup;
    }

    @Override
    protected void preSetContentView() {
        // Do nothing
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {
        // Do nothing
    }

    /**
     * Wires close, snooze-in-ten-minutes and show-more; the views must already be bound by
     * registerView.
     */
    public void setClickListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    if (isPopupCaller) {
                        setResult(openedAlarm ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
                    }
                    finish();
                }
            }
        });
        againButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a parsed schedule there is nothing to send, so only an error message is
                // shown.
                if (null == sche) {
                    ToastUtils.show(R.string.api_error);
                } else {
                    AnalyticsLogger.logEvent("KBE-Notification-In_ten_mins");

                    requestSnooze();
                }
            }
        });
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlarmActivity();
            }
        });
    }

    /**
     * Binds every view field used by the update methods, the click listeners and the animation, so
     * it must run before they do.
     */
    @Override
    protected void registerView() {
        busNameView = (TextView) findViewById(R.id.bus_name);
        busStopNameView = (TextView) findViewById(R.id.busstop_name);
        fetchedTimeView = (TextView) findViewById(R.id.fetched_time);
        closeButton = (ImageView) findViewById(R.id.close);
        noArrivalWrap = (ViewGroup) findViewById(R.id.no_arrival_info_wrap);
        arrivalInfoWrap = (ViewGroup) findViewById(R.id.arrival_info_wrap);
        firstArrivalWrap = (ViewGroup) findViewById(R.id.first_arrival_wrap);
        firstArrivalTimeView = (TextView) findViewById(R.id.first_arrival_time);
        firstStopsLeftView = (TextView) findViewById(R.id.first_arrival_stops_left);
        firstCurrentStopView = (TextView) findViewById(R.id.first_arrival_current_stop);
        firstIndicator = (ImageView) findViewById(R.id.first_arrival_indicator);
        secondArrivalWrap = (ViewGroup) findViewById(R.id.second_arrival_wrap);
        secondArrivalTimeView = (TextView) findViewById(R.id.second_arrival_time);
        secondStopsLeftView = (TextView) findViewById(R.id.second_arrival_stops_left);
        secondCurrentStopView = (TextView) findViewById(R.id.second_arrival_current_stop);
        secondIndicator = (ImageView) findViewById(R.id.second_arrival_indicator);
        againButton = (ViewGroup) findViewById(R.id.again_in_ten_mins);
        showMoreButton = (ViewGroup) findViewById(R.id.show_more);
        friendsOnBus = (ImageView) findViewById(R.id.friends_on_bus);
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        // Long.hashCode folds the 64-bit time into an int as (int) (value ^ (value >>> 32)).
        notificationId = Long.valueOf(System.currentTimeMillis()).hashCode();

        // Flags and vibration come before reading the extras, so even a popup that finishes for
        // missing data wakes the screen and vibrates once.
        setWindowFlags();
        vibrate();

        // The extras must be read before the update calls and showOnWatch, which read the fields
        // they fill.
        readIntentExtras();
        setClickListeners();
        updateBusInfo();
        updateTime();
        updateArrivalViews();
        showOnWatch();

        friendsOnBus.setBackgroundResource(R.drawable.ani_friends_on_bus);

        // The frame animation is started in a posted runnable so that it begins after the view has
        // been attached and laid out.
        friendsOnBus.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animationDrawable = (AnimationDrawable) friendsOnBus.getBackground();
                animationDrawable.start();
            }
        });

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(SchePopupActivity.this);
        // Handles commands forwarded from the watch: snooze, show more, or the notification being
        // dismissed. Broadcasts without extras are ignored.
        scheReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Bundle data = intent.getExtras();
                String action = intent.getAction();
                if (null == data) {
                    return;
                }
                // Ignore broadcasts meant for another popup
                int eni = data.getInt("eni", 0);
                if (eni != notificationId) {
                    return;
                }
                if (TextUtils.equals(action, "com.zalrotix.seoulbus.SCHE_SNOOZE")) {
                    if (null == sche) {
                        ToastUtils.show(R.string.api_error);
                    } else {
                        requestSnooze();
                    }
                } else if (TextUtils.equals(action, "com.zalrotix.seoulbus_SCHE_SHOW_MORE")) {
                    openAlarmActivity();
                } else if (TextUtils.equals(action, "com.zalrotix.seoulbus.SCHE_NOTIFICATION_DISMISSED")) {
                    // Dismissal only closes the popup, with no result set.
                    finish();
                }
            }
        };
        IntentFilter scheFilter = new IntentFilter();
        scheFilter.addAction("com.zalrotix.seoulbus.SCHE_SNOOZE");
        scheFilter.addAction("com.zalrotix.seoulbus_SCHE_SHOW_MORE");
        scheFilter.addAction("com.zalrotix.seoulbus.SCHE_NOTIFICATION_DISMISSED");
        lbm.registerReceiver(scheReceiver, scheFilter);


        // Must be known before any close path, since they all consult it when setting a result.
        isPopupCaller = (null != getCallingActivity());
        if (isPopupCaller) {
            // Registered only when started for a result, so finish and onDestroy check it for
            // null.
            popupToAlarmReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }

                    String action = intent.getAction();
                    if (TextUtils.equals(action, "com.zalrotix.seoulbus.SCHE_POPUP_TO_ALARM")) {
                        openedAlarm = true;
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalrotix.seoulbus.SCHE_POPUP_TO_ALARM");
            LocalBroadcastManager.getInstance(this).registerReceiver(popupToAlarmReceiver, filter);
        }
    }

    @Override
    public String getScreenName() {
        return "KBS-Notification_popup";
    }

    /**
     * Every close path, including the early finish in readIntentExtras, passes through here, so
     * the receivers are removed before the activity goes away.
     */
    @Override
    public void finish() {
        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(SchePopupActivity.this);
        if (popupToAlarmReceiver != null) {
            lbManager.unregisterReceiver(popupToAlarmReceiver);
        }
        lbManager.unregisterReceiver(scheReceiver);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back uses the same result rule as the close button.
        if (isPopupCaller) {
            setResult(openedAlarm ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
        }
        super.onBackPressed();
    }

    /** The alarm on the watch too, with the arrivals of the first two buses that have them. */
    private void showOnWatch() {
        if (null == bus || null == busStop) {
            return;
        }
        WearNotificationMessageBuilder message = new WearNotificationMessageBuilder().vibrate(VibrationType.Strong)
                .busName(bus.getSimpleName()).busStopName(busStop.getName()).time(System.currentTimeMillis());
        // A missing arrival object is treated like an empty list.
        List<VehicleArrival> vehicles = busArrival == null ? null : busArrival.getVehicleArrivals();
        // Each vehicle is checked on its own, so the second slot can be filled even when the first
        // has no data.
        if (vehicles != null && vehicles.size() > 0 && ArrivalUtils.hasArrivalInfo(vehicles.get(0), true)) {
            message.firstSecondsLeft(vehicles.get(0).getArrivalTime()).firstStopsLeft(vehicles.get(0).getBusStopCount())
                    .firstVehicleStateCode(vehicles.get(0).getVehicleState());
        }
        if (vehicles != null && vehicles.size() > 1 && ArrivalUtils.hasArrivalInfo(vehicles.get(1), true)) {
            message.secondSecondsLeft(vehicles.get(1).getArrivalTime()).secondStopsLeft(vehicles.get(1).getBusStopCount())
                    .secondVehicleStateCode(vehicles.get(1).getVehicleState());
        }
        toWatch(SharedConstants.SCHE_ALARM_NOTIFICATION_PATH, message);
    }

    /** Sends under this popup's id, which the watch's snooze, more and dismiss send back as "eni". */
    private void toWatch(String path, WearNotificationMessageBuilder message) {
        MessageSenderService.sendMessage(path, message.customNotificationId(notificationId).build());
    }

    @Override
    protected void onDestroy() {
        // Removes the receivers again for the case where the activity is destroyed without
        // finish() being called.
        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(SchePopupActivity.this);
        if (popupToAlarmReceiver != null) {
            lbManager.unregisterReceiver(popupToAlarmReceiver);
        }
        lbManager.unregisterReceiver(scheReceiver);
        super.onDestroy();
    }
}
