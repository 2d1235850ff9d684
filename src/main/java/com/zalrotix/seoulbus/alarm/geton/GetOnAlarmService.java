/*
 * Runs a foreground, wake-locked alarm that follows one bus vehicle, matched by plate number, as
 * it approaches a chosen stop. As the remaining minutes reach 5, 3, 1 and 0, it updates a
 * notification, makes spoken announcements and mirrors progress to a wearable. A start intent, or
 * the preferences saved when the task is removed, fills the bus, stop, order and plate fields.
 * FetchHandler then requests arrivals and hands the matching BusArrival to ArrivalHandler, which
 * schedules the next fetch with a delay that shrinks as the bus gets closer. Both handlers share
 * the service's passed, retryCount, notified and lastArrival state, and a fetch callback acts only
 * while its handler is still the service's current fetchHandler. The loop ends through stopSelf
 * when the vehicle goes missing twice in a row or fetching fails too often; onDestroy then clears
 * the saved state and releases everything.
 */
package com.zalrotix.seoulbus.alarm.geton;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.MessageUtil;
import com.zalrotix.seoulbus.event.GetOnAlarmStatusRequestEvent;
import com.zalrotix.seoulbus.event.GetOnAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import com.zalrotix.seoulbus.wear.MessageSenderService;
import com.kakao.bus.shared.wear.SharedConstants;
import com.kakao.bus.shared.wear.WearNotificationMessageBuilder;
import com.kakao.bus.shared.wear.model.VibrationType;
import com.fasterxml.jackson.core.type.TypeReference;

import arrival.ArrivalListUtils;

import callback.ArrivalCallback;

import prefs.AppPreferences;
import com.zalrotix.seoulbus.storage.prefs.DevPreferences;

import eventbus.EventBus;

import listener.EventSubscriber2;

import request.ArrivalRequest;

import util.ArrivalUtils;
import util.JsonUtil;
import util.NotificationHelper;
import util.ResourceUtils;
import util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetOnAlarmService extends Service implements EventSubscriber2 {

    /**
     * The alarm target, filled by handleStart or restoreState. The fetch loop runs only when bus
     * and busStop are both non-null; order is what findArrival uses to pick an arrival from the
     * fetched list, and plateNumber is compared as text against each vehicle's number.
     */
    private BusStop busStop = null;
    private Bus bus = null;
    private Integer order = null;
    private String plateNumber = null;

    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * FetchHandler is replaced on every accepted start, so a request still in flight from an
     * earlier start sees a different handler and drops its result; release sets both handlers to
     * null.
     */
    private FetchHandler fetchHandler = null;
    private ArrivalHandler arrivalHandler = null;

    /**
     * The arrival last shown to the user. A new reading for the same vehicle with the same whole
     * minute skips the notification update; the field is reset to null on each start, so the first
     * reading always notifies.
     */
    private VehicleArrival lastArrival = null;

    /**
     * Counts consecutive fetch failures and is reset on success and on each start. Failures 1 to
     * 12 retry after 10 s each and the 13th ends the alarm, so roughly 120 s of failed fetches
     * stop it.
     */
    private int retryCount = 0;
    private boolean passed = false; // 해당 버스가 내가 선택한 버스정류장을 지났거나, 지났을 가능성이 있을때

    // 알림을 주고 싶은 잔여 시간(분)
    private final int[] stopThresholds = new int[] { 5, 3, 1, 0 };
    // 각각의 잔여 시간에 대한 알림 여부
    private boolean[] notified = null;

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.register(this);
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.fetchHandler = new FetchHandler(this);
        this.arrivalHandler = new ArrivalHandler(this);
        this.notified = new boolean[this.stopThresholds.length];
    }

    @Override
    public void onDestroy() {
        this.clearStoredState();
        EventBus.unregister(this);
        this.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.wakeLock == null || !this.wakeLock.isHeld()) {
            this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            this.wakeLock.acquire();
        }
        this.handleStart(intent);
        return START_STICKY;
    }

    @Override
    public void onEvent(GetOnAlarmStatusRequestEvent event) {
        EventBus.post(this.createStatusEvent());
    }

    private void sendLog(String process, String log) {
        if (!DevPreferences.isTraceGetOn()) {
            return;
        }
        // Debug progress goes to its own id 3980 and is posted only when the get-on trace dev setting is on.
        NotificationHelper.INSTANCE.show(NotificationHelper.INSTANCE.createBuilder(
                "3_GeToNOfFOnGoInG",
                process, log, null, null), 3980);
    }

    /**
     * Loads the target from the intent extras, or from preferences when the intent is null; an
     * exception while parsing sets bus and stop to null, which leads to the retry-later toast and
     * stopSelf. A valid target resets all per-alarm progress, cancels pending work on both
     * handlers and starts foreground notification 3978 before the first fetch, 100 ms later.
     */
    private void handleStart(Intent intent) {
        if (intent == null) {
            this.restoreState();
        } else {
            try {
                this.bus = JsonUtil.fromJson(intent.getStringExtra("EB"), Bus.class);
                this.busStop = JsonUtil.fromJson(intent.getStringExtra("EBS"), BusStop.class);
                // A missing order extra becomes 0.
                this.order = intent.getIntExtra("EO", 0);
                this.plateNumber = intent.getStringExtra("EVPLN");
                // firstRun makes the first shown arrival ring even when it crosses no threshold;
                // only fresh starts set it, because restoreState clears it.
                this.arrivalHandler.firstRun = true;
                EventBus.post(this.createStatusEvent());
                MessageUtil.announce(ResourceUtils.format(R.string.vs_get_on_alarm_set, this.bus.getSimpleName()));

                ToastUtils.show(R.string.get_on_alarm_set_message);
            } catch (Exception e) {
                this.bus = null;
                this.busStop = null;
            }
        }

        if (this.bus == null || this.busStop == null) {
            ToastUtils.show(R.string.please_retry_later);
            stopSelf();
        } else {
            this.retryCount = 0;
            this.passed = false;
            // A fresh notified array lets thresholds that rang during an earlier alarm ring again
            // for this one.
            this.notified = new boolean[this.stopThresholds.length];
            this.lastArrival = null;
            this.arrivalHandler.removeCallbacksAndMessages(null);
            this.fetchHandler.removeCallbacksAndMessages(null);
            // Installing a new FetchHandler, rather than only clearing its messages, is what
            // invalidates callbacks of a request already in flight, since each callback compares
            // service.fetchHandler with its own handler.
            this.fetchHandler = new FetchHandler(this);
            startForeground(3978, NotificationHelper.INSTANCE.createBuilder(
                    "1_GeToN",
                    getString(R.string.get_on_alarm_fetching_message),
                    getString(R.string.get_on_alarm_fetching_message),
                    null, createContentIntent()).build());
            // FetchHandler ignores the message's what value; any message triggers one request.
            this.fetchHandler.sendEmptyMessageDelayed(0, 100);
        }
    }

    /**
     * Posts a status event with null ids and order 0 so listeners see no active alarm, cancels the
     * ongoing wearable notification, drops pending handler messages, frees the wake lock and
     * removes the foreground notification. Setting the handlers to null makes any later fetch
     * callback fail its handler identity check and return.
     */
    public void release() {
        EventBus.post(new GetOnAlarmStatusResponseEvent(null, null, 0, null));
        MessageSenderService.sendMessage(SharedConstants.GET_ON_ALARM_ONGOING_NOTIFICATION_CANCEL_PATH);

        if (this.arrivalHandler != null) {
            this.arrivalHandler.removeCallbacksAndMessages(null);
            this.arrivalHandler = null;
        }

        if (this.fetchHandler != null) {
            this.fetchHandler.removeCallbacksAndMessages(null);
            this.fetchHandler = null;
        }

        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
            this.wakeLock = null;
        }

        stopForeground(true);
    }

    /**
     * Reads bus and busStop directly, so a target must already be loaded.
     */
    private GetOnAlarmStatusResponseEvent createStatusEvent() {
        return new GetOnAlarmStatusResponseEvent(
                this.bus.getId(),
                this.busStop.getId(),
                this.order,
                this.plateNumber);
    }

    /**
     * Used on a sticky restart with a null intent. firstRun is cleared and suppressNotify silences
     * the next processed arrival once, so a resumed alarm updates its notification without
     * ringing. The stored keys are wiped right after reading, so a later restart cannot pick them
     * up again.
     */
    private void restoreState() {
        this.arrivalHandler.firstRun = false;
        this.arrivalHandler.suppressNotify = true;
        try {
            this.bus = JsonUtil.fromJson(AppPreferences.getString("EGOB"), Bus.class);
            this.busStop = JsonUtil.fromJson(AppPreferences.getString("EGOBS"), BusStop.class);
            this.order = AppPreferences.getInt("EGOO", 0);
            this.plateNumber = AppPreferences.getString("EGOVN");
        } catch (Exception e) {
            this.bus = null;
            this.busStop = null;
        }
        this.clearStoredState();
    }

    /**
     * Writes the target under the same keys restoreState reads. If serialising throws, all keys
     * are cleared so no partly written set is left behind.
     */
    private void saveState() {
        try {
            AppPreferences.putString("EGOB", this.bus.serialize());
            AppPreferences.putString("EGOBS", this.busStop.serialize());
            AppPreferences.putInt("EGOO", this.order);
            AppPreferences.putString("EGOVN", this.plateNumber);
        } catch (Exception e) {
            this.clearStoredState();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        this.saveState();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The order key is reset to -1, while restoreState falls back to 0 when the key is absent.
     */
    private void clearStoredState() {
        AppPreferences.putString("EGOB", null);
        AppPreferences.putString("EGOBS", null);
        AppPreferences.putInt("EGOO", -1);
        AppPreferences.putString("EGOVN", null);
    }

    /**
     * Each message starts one arrival request for the current stop, bus and order. The callbacks
     * either hand the chosen BusArrival to ArrivalHandler or count a failure and retry; the
     * handler holds a strong reference to the service.
     */
    private static class FetchHandler extends Handler {

        private GetOnAlarmService service;

        public FetchHandler(GetOnAlarmService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // When no target is loaded, the service stops itself and the retry-later toast is
            // shown instead of making a request.
            if (this.service == null || this.service.getBus() == null || this.service.getStop() == null) {
                if (this.service != null) {
                    this.service.stopSelf();
                }
                ToastUtils.show(R.string.please_retry_later);
                return;
            }
            final ArrivalRequest arrivalRequest = new ArrivalRequest(
                    this.service.getStop().getId(),
                    this.service.getBus().getId(),
                    this.service.getOrder(),
                    new ArrivalCallback() {
                        @Override
                        public void onSuccess(String json) {
                            GetOnAlarmService service = FetchHandler.this.service;
                            // The result belongs to a handler that was superseded by a newer start
                            // or nulled by release, so it is ignored.
                            if (service.fetchHandler != FetchHandler.this) {
                                return;
                            }
                            try {
                                List<BusVehicleArrival> busVehicleArrivals = JsonUtil.readValue(JsonUtil.JsonMode.COMMON, json,
                                        new TypeReference<List<BusVehicleArrival>>() {
                                        });
                                // recycle is called only after findArrival has taken the entry it
                                // needs from the list.
                                BusArrival busArrival = ArrivalListUtils.findArrival(busVehicleArrivals, service.getOrder());
                                ArrivalListUtils.recycle(busVehicleArrivals);
                                Message msg = service.arrivalHandler.obtainMessage();
                                msg.obj = busArrival;
                                // retryCount is reset before logging, so the success log always
                                // shows a connection count of 0.
                                service.retryCount = 0;
                                service.sendLog("FETCHED", "Likely to be passed: " + service.passed + ", CONNECTION: " + service.retryCount);
                                service.arrivalHandler.sendMessageDelayed(msg, 100);
                            } catch (Exception e) {
                                // Parse or lookup failures are routed through onError and counted
                                // exactly like network failures.
                                onError(null);
                            }
                        }

                        @Override
                        public void onFailure() {
                            GetOnAlarmService service = FetchHandler.this.service;
                            if (service.fetchHandler != FetchHandler.this) {
                                return;
                            }
                            service.retryCount++;
                            // With the limit of 12, the first twelve failures each schedule a
                            // retry 10 s later. The thirteenth posts notification 3979 with the
                            // connection-failed texts, logs an analytics event with the bus and
                            // stop ids, and stops the service.
                            if (service.retryCount <= 12) {
                                FetchHandler.this.sendMessageDelayed(FetchHandler.this.obtainMessage(), 10 * 1000);
                            } else {
                                NotificationCompat.Builder builder = NotificationHelper.INSTANCE.createBuilder(
                                        "1_GeToN",
                                        ResourceUtils.format(R.string.get_on_alarm_formatted_notification_title,
                                                service.getBus().getSimpleName()),
                                        ResourceUtils.getString(R.string.get_on_alarm_connection_failed),
                                        ResourceUtils.getString(R.string.get_on_alarm_connection_failed_ticker),
                                        service.createContentIntent());
                                builder.setContentText(ResourceUtils.getString(R.string.get_on_alarm_connection_failed_longer));
                                builder.setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(ResourceUtils.getString(R.string.get_on_alarm_connection_failed_longer)));

                                Map<String, String> params = new HashMap<>();
                                params.put("Bus-ID", service.bus.getId());
                                // A missing region is logged as an empty region code instead of
                                // being dereferenced.
                                params.put("BusRegion-Code", service.bus.getRegion() != null ? service.bus.getRegion().getCode() : "");
                                params.put("Stop-ID", service.busStop.getId());
                                params.put("StopRegion-Code", service.busStop.getRegion() != null ? service.busStop.getRegion().getCode() : "");
                                AnalyticsLogger.logEvent("KBE-DepartureAlarm-Abnormal-Termination", params);

                                NotificationHelper.INSTANCE.show(builder, 3979);
                                service.stopSelf();
                            }
                            // The log is also posted on the terminal path, after stopSelf has been
                            // requested.
                            service.sendLog("FETCH FAILED", "Likely to be passed: " + service.passed + ", CONNECTION: " + service.retryCount);
                        }

                        @Override
                        public void onError(ApiError error) {
                            // API errors take the same retry path as transport failures.
                            onFailure();
                        }
                    });
            arrivalRequest.setShowLoading(false);
            arrivalRequest.execute();
        }
    }

    /**
     * Receives the BusArrival from FetchHandler, finds the tracked vehicle, decides whether to
     * ring, refreshes notification 3978 and the wearable, and schedules the next fetch. A missing
     * vehicle is handled with two strikes through service.passed.
     */
    private static class ArrivalHandler extends Handler {

        private GetOnAlarmService service;

        /**
         * firstRun forces a ring and suppressNotify forces silence, each for the next shown
         * arrival only; when both are set, suppressNotify wins because it is checked second.
         */
        private boolean firstRun = true;
        private boolean suppressNotify = false;

        public ArrivalHandler(GetOnAlarmService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            VehicleArrival vehicleArrival = null;
            try {
                BusArrival arrive = (BusArrival) msg.obj;
                List<VehicleArrival> arrivals = arrive.getVehicleArrivals();
                for (int idx = 0; idx < arrivals.size(); idx++) {
                    // The match requires the plate and the vehicle number to be equal as text and
                    // the entry to have arrival information. String.valueOf turns null values into
                    // the text "null" instead of throwing.
                    VehicleArrival eta = arrivals.get(idx);
                    // 도착 정보 중 해당 차량의 도착 정보만 추출
                    if ((String.valueOf(this.service.plateNumber)).compareTo(String.valueOf(eta.getVehicleNumber())) == 0 &&
                            ArrivalUtils.hasArrivalInfo(eta, true)) {
                        vehicleArrival = eta;
                        break;
                    }
                }
            } catch (Exception e) {
            }

            if (vehicleArrival == null) {
                // A first miss only marks the bus as possibly passed and re-checks in 30 s. A
                // second consecutive miss ends the alarm with the arrived-or-passed notification.
                // Exceptions above also land here, because they leave vehicleArrival null.
                if (!this.service.passed) {
                    // 처음 찾지 못한 경우에는 잠시 후 한 번 더 조회함
                    this.service.passed = true;

                    // The 30 s re-check goes through the current fetchHandler, so a new start
                    // before it fires cancels it.
                    Message fetchMsg = this.service.fetchHandler.obtainMessage();
                    this.service.fetchHandler.sendMessageDelayed(fetchMsg, 30 * 1000);
                    this.service.sendLog("PROCESSED-FAILED", "Feasible to be passed: " + this.service.passed + ", CONNECTION: " + this.service.retryCount);
                } else {
                    // Second consecutive miss: announces, shows high-priority notification 3979
                    // with a set-next-bus-alarm action, sends a strong-vibration message to the
                    // wearable, then stops the service.
                    MessageUtil.announce(ResourceUtils.format(R.string.vs_get_on_alarm_arrived_or_passed, this.service.bus.getSimpleName()));
                    NotificationHelper.INSTANCE.show(
                            NotificationHelper.INSTANCE.createBuilder(
                                    "1_GeToN",
                                    ResourceUtils.format(R.string.get_on_alarm_formatted_notification_title, this.service.getBus().getSimpleName()),
                                    ResourceUtils.getString(R.string.get_on_alarm_notification_content_arrives_soon_or_passed),
                                    ResourceUtils.format(R.string.get_on_alarm_formatted_ticker_arrives_soon_or_passed, this.service.getBus().getSimpleName()),
                                    this.service.createContentIntent())
                                    .addAction(new NotificationCompat.Action(
                                            0, ResourceUtils.getString(R.string.get_on_alarm_notification_action_set_next_bus_alarm), this.service.createAlarmIntent()))
                                    .setPriority(NotificationCompat.PRIORITY_HIGH),
                            3979);
                    MessageSenderService.sendMessage(SharedConstants.GET_ON_ALARM_ARRIVED_OR_PASSED_NOTIFICATION_PATH, new WearNotificationMessageBuilder()
                            .vibrate(VibrationType.Strong).busName(this.service.getBus().getSimpleName()).busId(this.service.getBus().getId())
                            .busStopId(this.service.getStop().getId()).order(this.service.getOrder()).build());
                    this.service.sendLog("PROCESSED-PASSED", "Likely to be passed: " + this.service.passed + ", CONNECTION: " + this.service.retryCount);
                    this.service.stopSelf();
                }
                return;
            }

            String contentTitle = ResourceUtils.format(R.string.get_on_alarm_formatted_notification_title, this.service.getBus().getSimpleName());

            // Integer division truncates, so 179 s gives 2 minutes, 60 s gives 1 and 59 s gives 0.
            int arrivalMinute = vehicleArrival.getArrivalTime() / 60; // NOTE: 어쨌든-분단위로 쓰이는거 같음 그래서 미리 연산해놓음
            VehicleArrival lastVehicleArrival = this.service.lastArrival;
            int stopLeft = vehicleArrival.getBusStopCount();
            final String minuteString = ResourceUtils.getQuantityString(R.plurals.minutes, arrivalMinute, arrivalMinute);
            final String stopsShort = ResourceUtils.getQuantityString(R.plurals.get_on_alarm_stops_left_shorter, stopLeft, stopLeft);
            final String stopsLong = ResourceUtils.getQuantityString(R.plurals.get_on_alarm_stops_left_longer, stopLeft, stopLeft);
            final String busName = this.service.getBus().getSimpleName();
            String contentText;
            String ticker;
            boolean ring = false;

            // 남은 시간이 알림 기준(5/3/1/0분) 중 하나와 같은 경우
            if (arrivalMinute == 0 || arrivalMinute == 1 || arrivalMinute == 3 || arrivalMinute == 5) {
                ring = true;
                // 값이 같은것을 notify에 모두 TRUE로 SETTING
                // 이미 알람이 울린 상태라면 다시 울리지 않음
                for (int i = 0; i < this.service.stopThresholds.length; i++) {
                    if (this.service.stopThresholds[i] == arrivalMinute) {
                        if (this.service.notified[i]) {
                            ring = false;
                        }
                        // Thresholds are stored in descending order, so this marks the matched
                        // threshold and every larger one. A first reading of 3 minutes therefore
                        // also marks 5 as done, and a later 5-minute reading will not ring.
                        for (int j = 0; j <= i; j++) {
                            this.service.notified[j] = true;
                        }
                    }
                }

                // 곧 도착하거나 0분이면 "곧 도착" 문구 사용
                if (ArrivalUtils.isArrivingSoon(vehicleArrival) || arrivalMinute == 0) {
                    contentText = ResourceUtils.format(R.string.get_on_alarm_formatted_notification_arrives_soon, stopsLong);
                    ticker = ResourceUtils.format(R.string.get_on_alarm_formatted_ticker_arrives_soon, busName, stopsShort);
                } else {
                    contentText = ResourceUtils.format(R.string.get_on_alarm_formatted_notification_content, minuteString, stopsLong);
                    ticker = ResourceUtils.format(R.string.get_on_alarm_formatted_ticker_arrives_in, busName, minuteString, stopsShort);
                }
            } else {
                // 지나간 알림 기준 중 아직 알리지 않은 것이 있으면 알림
                contentText = ResourceUtils.format(R.string.get_on_alarm_formatted_notification_content, minuteString, stopsLong);
                ticker = ResourceUtils.format(R.string.get_on_alarm_formatted_ticker_arrives_in, busName, minuteString, stopsShort);
                // Catches thresholds that were skipped between polls. A first reading of 4 minutes
                // rings and marks 5; a later reading of 2 minutes finds 3 not yet marked and rings
                // again; a reading of 7 minutes finds nothing above it and stays silent.
                for (int i = 0; i < this.service.stopThresholds.length; i++) {
                    if (this.service.stopThresholds[i] > arrivalMinute && !this.service.notified[i]) {
                        this.service.notified[i] = true;
                        ring = true;
                    }
                }
            }

            // 만일! 처음 도착하는 알람일때!! 당연히!!! 무조건!!!! 알려줘야겠지!!!!!
            if (this.firstRun) {
                this.firstRun = false;
                ring = true;
            }
            if (this.suppressNotify) {
                this.suppressNotify = false;
                ring = false;
            }
            long interval;
            // The poll interval is 10 s at 0 minutes, 15 s at 1, 30 s from 2 to 5 and 60 s above
            // 5.
            if (arrivalMinute <= 0) {
                interval = 10 * 1000; // 얼마 안남았단 소리니까
            } else if (arrivalMinute <= 1) {
                interval = 15 * 1000;
            } else if (arrivalMinute <= 5) {
                interval = 30 * 1000;
            } else {
                interval = 60 * 1000;
            }
            this.service.sendLog("PROCESSED-COMING", "SECS: " + vehicleArrival.getArrivalTime() + ", BACK-OFF: " + interval / 1000);

            boolean sendImmediately = true;
            // A reading for the same vehicle with the same whole minute only schedules the next
            // fetch. The notification, announcements, wearable message and lastArrival are left
            // unchanged, but notified flags set above stay set.
            if (lastVehicleArrival != null) {
                int lastArrivalMinute = lastVehicleArrival.getArrivalTime() / 60;
                // 같은 차량이고 표출된 분이 같으면 알림 없이 다시 조회
                if (String.valueOf(vehicleArrival.getVehicleNumber()).compareTo(String.valueOf(lastVehicleArrival.getVehicleNumber())) == 0 &&
                        arrivalMinute == lastArrivalMinute) {
                    sendImmediately = false;
                }
            }

            if (!sendImmediately) {
                this.service.fetchHandler.sendEmptyMessageDelayed(0, interval);
                return;
            }

            // Announcements depend on the arriving-soon state or an exact 1, 3 or 5 minutes, not
            // on ring, so they still play when suppressNotify silenced the notification.
            if (ArrivalUtils.isArrivingSoon(vehicleArrival)) {
                MessageUtil.announce(ResourceUtils.format(R.string.vs_get_on_alarm_arriving_soon, this.service.bus.getSimpleName()));
            } else if (arrivalMinute == 1 || arrivalMinute == 3 || arrivalMinute == 5) {
                MessageUtil.announce(ResourceUtils.getQuantityString(R.plurals.vs_get_on_alarm_arrive_in, arrivalMinute, service.bus.getSimpleName(), arrivalMinute));
            }

            // ring chooses between the two channel ids for notification 3978. The end-alarm action
            // broadcasts the DISABLE_GET_ON_ALARM intent, and setPackage limits its delivery to
            // this app's package.
            NotificationHelper.INSTANCE.show(
                    NotificationHelper.INSTANCE.createBuilder(
                            ring ? "1_GeToN" : "3_GeToNOfFOnGoInG",
                            contentTitle,
                            contentText,
                            ticker,
                            this.service.createContentIntent())
                            .addAction(0, ResourceUtils.getString(R.string.end_alarm),
                                    PendingIntent.getBroadcast(
                                            this.service, 0,
                                            new Intent("com.zalrotix.seoulbus.DISABLE_GET_ON_ALARM")
                                                    .setPackage(GlobalApplication.getInstance().getPackageName()),
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)),
                    3978);
            // The wearable gets a weak vibration only when ring is set; otherwise it is updated
            // silently.
            MessageSenderService.sendMessage(SharedConstants.GET_ON_ALARM_ONGOING_NOTIFICATION_PATH, new WearNotificationMessageBuilder()
                    .vibrate(ring ? VibrationType.Weak : VibrationType.None).busName(busName).firstSecondsLeft(vehicleArrival.getArrivalTime())
                    .firstStopsLeft(stopLeft).firstVehicleStateCode(vehicleArrival.getVehicleState()).build());
            this.service.fetchHandler.sendEmptyMessageDelayed(0, interval);
            this.service.lastArrival = vehicleArrival;

            // 임박한 버스가 지났을 경우를 대비하여 fetch 재시도 중에 passed라 표시
            if (vehicleArrival.getArrivalTime() <= 120) {
                // Once the bus is within 120 s, a single later fetch that no longer finds the
                // vehicle ends the alarm immediately instead of re-checking after 30 s.
                this.service.passed = true;
            }
        }
    }

    // PendingIntent: 미리 Intent를 생성하고 어느 시점에 실행할 지를 나중에 선언하는 객체
    private PendingIntent createContentIntent() {
        // Opens MainActivity on the alarm start destination with the same bus, stop and order
        // extra keys that handleStart reads. SINGLE_TOP together with CLEAR_TOP reuses an existing
        // instance. Deriving the request code from System.nanoTime usually gives each call its own
        // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
        Intent intent = new Intent(GlobalApplication.getInstance().getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EB", this.getBus().serialize());
        intent.putExtra("EBS", this.getStop().serialize());
        intent.putExtra("EO", this.getOrder());
        intent.putExtra("ESUS", MainActivity.StartDestination.ALARM.code);
        return PendingIntent.getActivity(this, Long.valueOf(System.nanoTime()).hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }

    /**
     * Same as createContentIntent, plus ESNBA set to true and EDNI set to 3979, the id of the
     * arrived-or-passed notification that carries this action.
     */
    private PendingIntent createAlarmIntent() {
        Intent intent = new Intent(GlobalApplication.getInstance().getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EB", this.getBus().serialize());
        intent.putExtra("EBS", this.getStop().serialize());
        intent.putExtra("EO", this.getOrder());
        intent.putExtra("ESUS", MainActivity.StartDestination.ALARM.code);
        intent.putExtra("ESNBA", true);
        intent.putExtra("EDNI", 3979);
        return PendingIntent.getActivity(this, Long.valueOf(System.nanoTime()).hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public Bus getBus() {
        return this.bus;
    }

    public BusStop getStop() {
        return this.busStop;
    }

    public Integer getOrder() {
        return this.order;
    }
}
