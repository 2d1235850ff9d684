/*
 * Runs a foreground service that follows a rider's bus trip and alerts them when it is time to get
 * off. handleStart loads the bus, the stop list and the route offset from the start intent, or
 * from preferences after a sticky restart. It then builds a GetOffTracker whose listener callbacks
 * update the shared status, currentStop and index fields and refresh the phone and watch
 * notifications. Tracker callbacks cancel or rearm a countdown timer that marks the alarm LOST if
 * tracking goes quiet. Other screens reach the service only through EventBus request and response
 * events, and analytics events carry a per-session alarm id.
 */
package com.zalrotix.seoulbus.alarm.getoff;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.MessageUtil;
import com.zalrotix.seoulbus.event.GetOffAlarmSectionInfoRequestEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSectionInfoResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSpeedLinkRequestEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSpeedLinkResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusRequestEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmTravelTimeRequestEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmTravelTimeResponseEvent;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusSpeedLink;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.EstimatedTravelTime;
import com.zalrotix.seoulbus.wear.MessageSenderService;
import com.kakao.bus.shared.wear.SharedConstants;
import com.kakao.bus.shared.wear.WearNotificationMessageBuilder;
import com.kakao.bus.shared.wear.model.VibrationType;
import com.fasterxml.jackson.core.type.TypeReference;

import util.JsonUtil;
import util.Logger;
import util.NotificationHelper;
import util.ResourceUtils;
import util.StringUtils;
import util.ToastUtils;

import i0.SpeedLinkFetcher;
import i0.TravelTimeFetcher;

import callback.ArrivalCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import l.AlarmListener;
import l.TrackerConfig;

import location.GetOffTracker;
import location.LocationError;

import eventbus.EventBus;
import prefs.AppPreferences;

import z.EventSubscriber;

// 하차 알람을 담당하는 서비스
public class GetOffAlarmService extends Service implements EventSubscriber {

    /**
     * The ongoing notification, used by startForeground and by silent updates. onDestroy cancels
     * only this id, so a heads-up posted under the other id stays visible after the service stops.
     */
    private static final int NOTIFICATION_ID = 8951;    // 동작 중인 알람 Notification의 ID
    private static final int NOTIFICATION_HEADS_UP_ID = 8952;    // 완료 된 알람 Notification의 ID

    /**
     * updateNotification picks between these channels. It uses the silent one whenever sound is
     * false, or when both the service and the tracker are restored.
     */
    private static final String NOTIFICATION_SILENT_CHANNEL_ID = "3_GeToNOfFOnGoInG";  // 무음 알림 채널 ID
    private static final String NOTIFICATION_SOUND_CHANNEL_ID = "2_GeTOfF"; // 유음 알림 채널 ID

    private Bus bus = null;
    private List<BusStop> stops = null; // 이동 경로 중의 정류장들
    /**
     * Route order of stops.get(0). Every order sent to servers or logs is firstStopOrder plus a
     * list index.
     */
    private int firstStopOrder = 0; // 버스 노선 전체 중의 첫번째 정류장 순서

    /**
     * Holds only the slice of the route's links that covers this trip, cut in fetchSpeedLinks.
     * Null means not fetched yet or a failed parse, and the next request then refetches.
     */
    private List<BusSpeedLink> speedLinks = null; // 구간 속도
    /**
     * Stamped when a speed-link request is sent, not when it answers, and compared with the
     * preference interval in isSpeedLinksStale.
     */
    private long speedLinksUpdatedAt = 0; // 구간 속도 갱신 시각

    private EstimatedTravelTime travelTime = null; // 도착 예상 시간
    /**
     * Only onEntered stamps this, so replies to forced requests still carry the time of the last
     * stop entry.
     */
    private long travelTimeUpdatedAt = 0; // 도착 예상 시간 갱신 시각

    private PowerManager powerManager = null; // 전원 관리
    /**
     * Partial wake lock taken in onStartCommand and released in releaseResources, so the CPU keeps
     * running while the screen is off.
     */
    private PowerManager.WakeLock wakeLock = null;   // Wake Lock

    private GetOffTracker tracker = null; // 하차 알람 트래커
    private AlarmStatus status = AlarmStatus.PREPARING; // 현재 상태
    private TravelHandler travelHandler = null; // 이동 경로를 관리하는 객체

    private BusStop currentStop = null; // 현재 정류장
    /**
     * -1 means no stop has been matched yet. The remaining-stops arithmetic then counts the whole
     * list.
     */
    private int currentStopIndex = -1;
    /**
     * Filled only by onLeft, or by restoreState for a MOVING status. getExpandedText reads it in
     * MOVING.
     */
    private BusStop nextStop = null; // 다음 정류장
    private int nextStopIndex = -1;

    /**
     * onDeparted, onArrived and onEntered cancel it, and onLeft rearms it through startLostTimer.
     */
    private CountDownTimer lostTimer = null; // Lost 타이머

    /**
     * A new UUID is made for each fresh start and is saved and restored across sticky restarts, so
     * all analytics events of one trip share it. Clearing it in onDestroy makes every logger's
     * guard fail.
     */
    private String alarmId = null; // 알람 세션을 구분하기 위한 식별자

    private Mascot mascot; // 마스코트 (상태 이벤트 응답에 포함)
    /**
     * Set by restoreState. It skips the second notify in handleStart and, together with the
     * tracker's own flag, forces the silent channel.
     */
    private boolean restored = false; // 서비스가 죽었다가 복구된 상태인지 여부

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service; clients use EventBus events instead of
        // binding.
        return null;
    }

    // 도착 예상 시간을 요청한다.
    private void fetchTravelTime(final boolean logAfter) {
        // No request is sent until bus and stops are loaded, so callers get no response event in
        // that case.
        if(bus == null || stops == null) return; // 방어로직
        // Before any stop is matched (index -1), the first stop is used as the origin. Example:
        // firstStopOrder 10, six stops and index -1 give origin stops[0] at order 10 and
        // destination stops[5] at order 15.
        final BusStop current = stops.get(currentStopIndex < 0 ? 0 : currentStopIndex);
        final int currentOrder = firstStopOrder + (currentStopIndex < 0 ? 0 : currentStopIndex);
        final BusStop destination = stops.get(stops.size() - 1);
        int destinationOrder = firstStopOrder + stops.size() - 1;
        new TravelTimeFetcher(bus.getId(), current.getId(), currentOrder, destination.getId(), destinationOrder, new ArrivalCallback() {
            @Override
            public void onResponse(String responseText) {
                // The parsed estimate replaces the cached one and is broadcast with the timestamp
                // set by the last onEntered.
                travelTime = JsonUtil.parse(responseText, EstimatedTravelTime.class);
                EventBus.postTravelTime(new GetOffAlarmTravelTimeResponseEvent(travelTime, travelTimeUpdatedAt));

                // Only the onEntered path passes true, which pairs the ETT log with the stop entry
                // that triggered the fetch.
                if (logAfter) {
                    logEttUpdated();
                }
            }
        }).execute();
    }

    // 정류장 도착 시 ETT 시간 로그 남기기.
    private void logEttUpdated() {
        // Logs only when a session id exists, the trip has at least two stops, a stop has been
        // entered and an estimate is cached. Otherwise it does nothing.
        if (!TextUtils.isEmpty(alarmId) && bus != null && stops != null && stops.size() >= 2 && currentStop != null && currentStopIndex >= 0 && travelTime != null) {
            Map<String, String> labels = new HashMap<>();
            labels.put("Alarm-Id", alarmId);
            labels.put("Current-Stop-Id", currentStop.getId());
            labels.put("Current-Stop-Order", Integer.toString(firstStopOrder + currentStopIndex));
            labels.put("Estimated-Travel-Time", Integer.toString(travelTime.getTravelTime()));
            AnalyticsLogger.logEvent("AAL-BusStop-Entered-ETT-Updated", labels);
        }
    }

    // 알람이 종료될 때 로그 남기기.
    private void logEnded(String type) {
        // Same guard as the other loggers: without an alarm id, or with fewer than two stops, no
        // event is sent. The type comes from onArrived, the lost timer or onDestroy.
        if (!TextUtils.isEmpty(alarmId) && bus != null && stops != null && stops.size() >= 2) {
            Map<String, String> labels = new HashMap<>();
            labels.put("Alarm-Id", alarmId);
            labels.put("Type", type); // Arrived / Lost / ByUser
            AnalyticsLogger.logEvent("AAL-Ended", labels);
        }
    }

    // 정류장 도착 시 로그 남기기.
    private void logStopEntered() {
        if (!TextUtils.isEmpty(alarmId) && bus != null && stops != null && stops.size() >= 2 && currentStop != null && currentStopIndex >= 0) {
            Map<String, String> labels = new HashMap<>();
            labels.put("Alarm-Id", alarmId);
            labels.put("Current-Stop-Id", currentStop.getId());
            labels.put("Current-Stop-Order", Integer.toString(firstStopOrder + currentStopIndex));
            AnalyticsLogger.logEvent("AAL-BusStop-Entered", labels);
        }
    }

    // 알람 시작할 때 로그 남기기.
    private void logStarted() {
        // Example: firstStopOrder 5 with four stops logs departure order 5 and destination order
        // 8.
        if (!TextUtils.isEmpty(alarmId) && bus != null && stops != null && stops.size() >= 2) {
            Map<String, String> labels = new HashMap<>();
            final BusStop departureStop = stops.get(0);
            final int departureStopOrder = firstStopOrder;
            final BusStop destinationStop = stops.get(stops.size() - 1);
            final int destinationStopOrder = firstStopOrder + stops.size() - 1;
            labels.put("Alarm-Id", alarmId);
            labels.put("Bus-Id", bus.getId());
            labels.put("Departure-Stop-Id", departureStop.getId());
            labels.put("Departure-Stop-Order", Integer.toString(departureStopOrder));
            labels.put("Destination-Stop-Id", destinationStop.getId());
            labels.put("Destination-Stop-Order", Integer.toString(destinationStopOrder));
            AnalyticsLogger.logEvent("AAL-Started", labels);
        }
    }


    // 괄호 앞까지의 정류장 이름에 마지막 글자에 따라 접미사를 붙인다.
    private String buildStopLabel(String name) {
        // An empty or null name gives an empty label.
        if (TextUtils.isEmpty(name)) return "";

        // Everything from the first '(' on is dropped, so "Stop(Exit 3)" becomes "Stop".
        if (name.indexOf('(') > -1) {
            name = name.substring(0, name.indexOf('('));
        }
        StringBuilder builder = new StringBuilder();
        builder.append(name);

        // A name that began with '(' is now empty and gets no suffix.
        if (!TextUtils.isEmpty(name)) {
            // The suffix depends on the last character: the short postfix when
            // StringUtils.getFinalConsonant returns an empty result for it, the long postfix
            // otherwise.
            if (TextUtils.isEmpty(StringUtils.getFinalConsonant(name.charAt(name.length() - 1))))
                builder.append(getString(R.string.get_off_alarm_stop_name_short_postfix));
            else builder.append(getString(R.string.get_off_alarm_stop_name_long_postfix));
        }
        return builder.toString();
    }

    // 알람을 시작하는 메소드
    private void handleStart(Intent intent) {
        if (intent == null) {
            // 프로세스가 죽었던 상태에서 다시 시작됐다면 인텐트는 null
            restoreState();
        } else {
            // 정상적으로 서비스를 시작한 경우라면 인텐트에서 정보 읽기
            try {
                // A parse failure or missing extra lands in the catch, which nulls bus and stops
                // so the check below stops the service.
                bus = JsonUtil.parse(intent.getStringExtra("EB"), Bus.class);
                stops = JsonUtil.parseTyped(
                        JsonUtil.JsonMode.COMMON, intent.getStringExtra("ETBSL"), new TypeReference<List<BusStop>>() {
                        });
                firstStopOrder = intent.getIntExtra("EOO", 0);

                // The travel handler is handed over through a preference slot that is cleared
                // right away, so a later start cannot pick up the same object.
                travelHandler = new TravelHandler((List) AppPreferences.getObject("get_off_bulk"));
                AppPreferences.putObject("get_off_bulk", null);

                // The session id must exist before logStarted, whose guard skips logging without
                // one.
                alarmId = UUID.randomUUID().toString();

                pickMascot(); // 마스코트 선택

                // 알람 시작 로그
                logStarted();

                MessageUtil.announce(ResourceUtils.getFormattedString(R.string.vs_get_off_alarm_set, bus.getSimpleName()));
                ToastUtils.showToast(R.string.get_off_alarm_started, true);
                // The first timeout gives the tracker 15 minutes to report a departure, stop entry
                // or arrival. onLeft later rearms it with one hour.
                startLostTimer(900000); // 15분
            } catch (Exception e) {
                bus = null;
                stops = null;
            }
        }

        // 버스 정보나 정류장 정보가 없으면 시작할 수 없음
        if (bus == null
                || stops == null || stops.size() < 1) {
            ToastUtils.show(R.string.please_retry_later);
            stopSelf();
            return;
        }

        // The tracker shares travelHandler with this service. Its callbacks update the stop fields
        // and status, refresh the notification and post status events.
        tracker = new GetOffTracker(new TrackerConfig(stops, travelHandler, new AlarmListener() {
            @Override
            public void onError(LocationError error) {
                // Every error ends the alarm through stopSelf below. The listed cases show a toast
                // first; other cases show none.
                switch (error) {
                    case NO_GOOGLE_PLAY_SERVICE:
                        ToastUtils.showToast(R.string.google_play_service_update_required, true);
                        break;
                    case LOCATION_SERVICE_DISABLED:
                        ToastUtils.show(R.string.suggest_turn_on_location_service);
                        break;
                    case LOCATION_TERMS_DECLINED:
                        ToastUtils.show(R.string.suggest_accept_location_terms);
                        break;
                    case GPS_DISABLED:
                        ToastUtils.showToast(R.string.suggest_turn_on_gps, true);
                        break;
                    case PERMISSION_DENIED:
                    case PERMISSION_NEVER_ASK_DENIED:
                        ToastUtils.show(R.string.permission_denied_error);
                        break;
                    default:
                        break;
                }
                stopSelf();
            }

            @Override
            public void onDeparted(BusStop stop, int currentStopIndex) {
                Logger.debug("[GET-OFF] onDeparted: " + stop.getName() + " @ " + currentStopIndex);

                cancelLostTimer();

                // DEPARTURE only moves the status and current index; nextStop keeps its old value
                // and the update stays soundless.
                status = AlarmStatus.DEPARTURE;
                currentStop = stop;
                GetOffAlarmService.this.currentStopIndex = currentStopIndex;
                updateNotificationSilently(false, true, NOTIFICATION_ID);
                EventBus.postStatus(getStatusEvent());
            }

            @Override
            public void onArrived(BusStop stop, int currentStopIndex) {
                Logger.debug("[GET-OFF] onArrived: " + stop.getName() + " @ " + currentStopIndex);

                cancelLostTimer();

                // ARRIVAL is set before the event and the notification so both report arrival, and
                // onDestroy then skips the ByUser log.
                status = AlarmStatus.ARRIVAL;
                EventBus.postStatus(getStatusEvent());

                MessageUtil.announce(ResourceUtils.getString(R.string.vs_get_off_alarm_arrived));

                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
                // The bitmap goes only into the wearable extender of the heads-up notification.
                // That notification uses high priority and the sound channel unless the service
                // was restored.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
                wearableExtender.setBackground(bitmap);
                updateNotification(true, false, NOTIFICATION_HEADS_UP_ID, wearableExtender, true);

                // 알람 종료 로그
                logEnded("Arrived");

                // The bitmap is recycled only after the notification has been built and posted.
                bitmap.recycle();
                stopSelf();
            }

            @Override
            public void onEntered(BusStop stop, int currentStopIndex) {
                Logger.debug("[GET-OFF] onEntered: " + stop.getName() + " @ " + currentStopIndex);

                cancelLostTimer();

                // Example: with five stops, index 3 leaves one stop, so the rider hears the
                // one-stop announcement and gets a sound update. Index 4 leaves zero (the
                // destination), where neither the notification nor the travel time is touched.
                int stopsRemaining = (stops.size() - currentStopIndex - 1);

                status = AlarmStatus.STAYING;
                currentStop = stop;
                GetOffAlarmService.this.currentStopIndex = currentStopIndex;

                if (stopsRemaining <= 2) {
                    // 2개 이하의 정거장이 남으면 소리 있는 알림
                    if (stopsRemaining == 1) {
                        MessageUtil.announce(ResourceUtils.getFormattedString(R.string.vs_get_off_alarm_one_stop_left, bus.getSimpleName(), stop.getBusLineDependentDisplayName()));
                    } else if (stopsRemaining == 2) {
                        MessageUtil.announce(ResourceUtils.getFormattedString(R.string.vs_get_off_alarm_two_stops_left, bus.getSimpleName(), stop.getBusLineDependentDisplayName()));
                    }
                    if(stopsRemaining != 0) { // 목적지 정류장에서는 알림을 업데이트하지 않음
                        updateNotificationSilently(true, true, NOTIFICATION_ID);
                    }
                } else {
                    // 소리 없는 알림
                    updateNotificationSilently(false, true, NOTIFICATION_ID);
                }

                // 정류장 도착 로그
                logStopEntered();

                EventBus.postStatus(getStatusEvent());

                // At the destination no travel-time request is made. The stamp is set before the
                // fetch so the response carries this entry time.
                if (stopsRemaining > 0) {
                    travelTimeUpdatedAt = System.currentTimeMillis();
                    fetchTravelTime(true);
                }
            }

            @Override
            public void onLeft(BusStop fromStop, int departedIndex, BusStop nextStop, int nextIndex) {
                Logger.debug("[GET-OFF] onLeft: from " + fromStop.getName() + " @ " + departedIndex);
                Logger.debug("[GET-OFF] onLeft: next " + nextStop.getName() + " @ " + nextIndex);

                // Both the departed stop and the next stop are recorded so getExpandedText can
                // name the next stop while the bus is moving.
                status = AlarmStatus.MOVING;
                currentStop = fromStop;
                currentStopIndex = departedIndex;
                GetOffAlarmService.this.nextStop = nextStop;
                nextStopIndex = nextIndex;

                // 소리 없는 알림
                updateNotificationSilently(false, true, NOTIFICATION_ID);

                EventBus.postStatus(getStatusEvent());

                // 1시간 동안 다음 콜백이 없으면 알람에 실패했다고 본다.
                startLostTimer(3600000);
            }

            @Override
            public void onReady() {
                // READY changes only the status; on a fresh start the stop fields stay at null and
                // -1.
                status = AlarmStatus.READY;
                updateNotificationSilently(false, true, NOTIFICATION_ID);
                EventBus.postStatus(getStatusEvent());
            }
        }));

        NotificationHelper notificationHelper = NotificationHelper.INSTANCE;
        // The first notification uses the sound channel and the location-fix text because no stop
        // is known yet. Later calls to updateNotification replace it under the same id.
        NotificationCompat.Builder builder = notificationHelper.createBuilder(
                NOTIFICATION_SOUND_CHANNEL_ID,
                getNotificationTitle(),
                getString(R.string.get_off_alarm_notification_location_fix),
                null,
                createContentIntent());
        // The end-alarm action is a broadcast limited to this app's package by setPackage, wrapped
        // in an immutable PendingIntent.
        builder.addAction(new NotificationCompat.Action(0, ResourceUtils.getString(R.string.end_alarm),
                PendingIntent.getBroadcast(this, 0,
                        new Intent("com.zalrotix.seoulbus.DISABLE_GET_OFF_ALARM").setPackage(GlobalApplication.getInstance().getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));

        // The service enters the foreground with this notification before tracker.start(), so it
        // runs as a foreground service while location tracking runs.
        startForeground(NOTIFICATION_ID, builder.build());

        // After a restore the notification is not posted a second time. The tracker is told it was
        // restored, which makes updateNotification pick the silent channel.
        if(!restored) {
            notificationHelper.show(builder, NOTIFICATION_ID); // Note: notify를 한번 더 불러줌
        } else {
            tracker.setRestored(true);
        }
        tracker.setTrackingEnabled(true);
        tracker.setForegroundMode(true);
        // 위치 정보 트래킹 시작
        tracker.start();
    }

    // 마스코트 랜덤 선택
    // 단, 버스 타입이 "0101"이면 NEO는 제외한다.
    private void pickMascot() {
        // nextInt(7)+1 gives codes 1 to 7, one for each Mascot constant.
        mascot = Mascot.fromCode(new Random().nextInt(7) + 1);
        // For bus type "0101", drawing NEO recurses and draws again until another mascot comes up.
        if (TextUtils.equals(bus.getType(), "0101") && mascot == Mascot.NEO) {
            pickMascot();
        }
    }

    // 서비스가 다시 시작되었을 때 이전 상태를 복구하는 메소드
    private void restoreState() {
        // Set first, so it stays true even if parsing fails and the service then stops.
        restored = true;
        try {
            // Reads the keys written by saveState. Any exception nulls bus, stops and
            // travelHandler, so handleStart stops the service.
            bus = JsonUtil.parse(AppPreferences.getString("EGFB"), Bus.class);
            travelHandler = JsonUtil.parse(AppPreferences.getString("EGFTH"), TravelHandler.class);
            // An unknown code, including the -1 left by clearSavedState, maps to PREPARING.
            status = AlarmStatus.fromCode(AppPreferences.getInt("EGFCS"));
            stops = JsonUtil.parseTyped(
                    JsonUtil.JsonMode.COMMON, AppPreferences.getString("EGFBSL"), new TypeReference<List<BusStop>>() {
                    });
            currentStopIndex = AppPreferences.getInt("EGFBSI");
            firstStopOrder = AppPreferences.getInt("EGFOO");
            // An index of -1 leaves currentStop null instead of indexing the list.
            currentStop = currentStopIndex > -1 ? stops.get(currentStopIndex) : null; // 방어로직
            // MOVING always heads for the stop after the current one (see onLeft).
            nextStopIndex = status == AlarmStatus.MOVING ? currentStopIndex + 1 : -1;
            nextStop = nextStopIndex > -1 ? stops.get(nextStopIndex) : null;
            alarmId = AppPreferences.getString("EGFAU");
            // The default 1 applies only when the key is missing. A stored -1 from clearSavedState
            // goes through fromCode's fallback, which also gives APEACH.
            mascot = Mascot.fromCode(AppPreferences.getIntWithDefault("EGOFI", 1));
        } catch (Exception e) {
            bus = null;
            stops = null;
            travelHandler = null;
        }

        // Cleared right after reading, so each save is restored at most once.
        clearSavedState();
    }

    // 현재 상태를 프리퍼런스에 저장해두는 메소드
    private void saveState() {
        try {
            // Called from onTaskRemoved. It writes every field that restoreState reads, under the
            // same keys.
            AppPreferences.putString("EGFB", bus.serialize());
            AppPreferences.putString("EGFTH", travelHandler.serialize());
            AppPreferences.putInt("EGFCS", status.code);
            AppPreferences.putString("EGFBSL", JsonUtil.stringify(JsonUtil.JsonMode.COMMON, stops));
            AppPreferences.putInt("EGFBSI", currentStopIndex);
            AppPreferences.putInt("EGFOO", firstStopOrder);
            AppPreferences.putString("EGFAU", alarmId);
            AppPreferences.putInt("EGOFI", mascot.code);
        } catch (Exception e) {
            // A failure part-way, for example when bus or mascot is still null, wipes the whole
            // set so restoreState never mixes fresh and stale values.
            clearSavedState();
        }
    }

    // 타임아웃 시작
    private void startLostTimer(final int duration) {
        // Only one countdown runs at a time; a new call replaces the previous timer.
        if (lostTimer != null) {
            lostTimer.cancel();
        }

        // The one-second ticks are ignored; only onFinish acts. Examples: 900000 ms is 15 minutes,
        // 3600000 ms is one hour.
        lostTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // nothing
            }

            @Override
            public void onFinish() {
                // LOST is set before posting, so listeners and the notification text show the
                // timeout, and onDestroy skips the ByUser log.
                status = AlarmStatus.LOST;
                EventBus.postStatus(getStatusEvent());

                // 사용자는 요 메시지에서 타임아웃이 되었다는 것을 알아차려야 함
                MessageUtil.announce(ResourceUtils.getString(R.string.vs_get_off_alarm_lost));

                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
                wearableExtender.setBackground(bitmap);
                updateNotification(true, false, NOTIFICATION_HEADS_UP_ID, wearableExtender, true);

                // 알람 종료 로그
                logEnded("Lost");

                bitmap.recycle();
                stopSelf();
            }
        }.start();
    }

    // 타임아웃 취소
    private void cancelLostTimer() {
        // This only stops the countdown. The field keeps the cancelled timer until startLostTimer
        // replaces it.
        if (lostTimer != null) {
            lostTimer.cancel();
        }
    }

    // 현재 상태에 따른 텍스트로 알림을 갱신한다.
    // 타이틀은 버스 이름을 포함한다.
    private void updateNotification(boolean sound, boolean locationUpdating, int notificationID, NotificationCompat.WearableExtender wearableExtender, boolean isHeadsUp) {

        // 복구된 상태에서 트래커도 복구 상태라면 무음 알림 채널을 사용한다
        String channelID = !(tracker.isRestored() && restored) && sound ? NOTIFICATION_SOUND_CHANNEL_ID : NOTIFICATION_SILENT_CHANNEL_ID;

        // The text comes from getNotificationTitle, getNotificationText and getExpandedText, which
        // all read the current status. Callers therefore set status and the stop fields before
        // calling this.
        NotificationHelper notificationHelper = NotificationHelper.INSTANCE;
        NotificationCompat.Builder builder = notificationHelper.createBuilder(
                channelID,
                getNotificationTitle(),
                getNotificationText(),
                getExpandedText(),
                createContentIntent());
        // Only ongoing updates carry the end-alarm action. The heads-up arrival and lost
        // notifications omit it, and the service stops right after posting them.
        if (locationUpdating) {
            builder.addAction(new NotificationCompat.Action(0, ResourceUtils.getString(R.string.end_alarm),
                    PendingIntent.getBroadcast(this, 0,
                            new Intent("com.zalrotix.seoulbus.DISABLE_GET_OFF_ALARM").setPackage(GlobalApplication.getInstance().getPackageName()),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
        }
        if (isHeadsUp) {
            // heads up 알림을 띄우기 위해서는 아래 Priority 설정이 필요합니다.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // Silent updates stay on the phone. Only heads-up posts with an extender may be bridged to
        // paired wearables.
        if (wearableExtender == null) {
            builder.setLocalOnly(true);
        } else {
            builder.setLocalOnly(false);

            // 웨어러블 확장 설정
            builder.extend(wearableExtender);
        }

        // The same state then goes to the watch as a message. Vibration follows sound, and stops
        // left is size minus index minus one (five stops at index -1 report 5). locationFixed is
        // false in PREPARING and READY, and nearStop covers DEPARTURE, STAYING and ARRIVAL.
        notificationHelper.show(builder, notificationID);
        MessageSenderService.sendMessage(SharedConstants.GET_OFF_ALARM_NOTIFICATION_PATH, new WearNotificationMessageBuilder()
                .vibrate(sound ? VibrationType.Strong : VibrationType.None).busName(bus.getSimpleName()).firstStopsLeft(stops.size() - currentStopIndex - 1)
                .locationFixed(status != AlarmStatus.PREPARING && status != AlarmStatus.READY).lost(status == AlarmStatus.LOST)
                .nearStop(status == AlarmStatus.DEPARTURE || status == AlarmStatus.STAYING || status == AlarmStatus.ARRIVAL).build());
    }

    // 저장된 상태를 프리퍼런스에서 삭제하는 메소드
    private void clearSavedState() {
        // Strings are set to null and ints to -1. restoreState treats an index of -1 as no current
        // stop.
        AppPreferences.putString("EGFB", null);
        AppPreferences.putString("EGFTH", null);
        AppPreferences.putString("EGFBSL", null);
        AppPreferences.putString("EGFAU", null);

        AppPreferences.putInt("EGFCS", -1);
        AppPreferences.putInt("EGFBSI", -1);
        AppPreferences.putInt("EGFOO", -1);
        AppPreferences.putInt("EGOFI", -1);
    }

    // 하차 알람 Notification을 눌렀을 때의 인텐트로 MainActivity 띄우기
    private PendingIntent createContentIntent() {
        Intent intent = new Intent(GlobalApplication.getInstance().getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new one. The extra asks it to open the get-off banner destination.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("ESUS", MainActivity.StartDestination.GET_OFF_BANNER.code);
        // The request code is the hash of the current nanoTime, so successive content intents
        // usually get different codes and do not overwrite each other under FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(this, Long.valueOf(System.nanoTime()).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fetches every speed link of the bus route, keeps the slice for this trip and broadcasts it.
     * Nothing is posted when parsing fails or the slice is out of range.
     */
    private void fetchSpeedLinks() {

        if (bus == null) {
            return;
        }

        speedLinksUpdatedAt = System.currentTimeMillis();
        new SpeedLinkFetcher(bus.getId(), new ArrivalCallback() {
            @Override
            public void onResponse(String responseText) {
                List<BusSpeedLink> allSpeedLinks = JsonUtil.parseTyped(
                        JsonUtil.JsonMode.COMMON, responseText, new TypeReference<List<BusSpeedLink>>() {
                        });

                if (allSpeedLinks == null) {
                    speedLinks = null;
                    return;
                }

                try {
                    final int first = firstStopOrder;                // 정류장의 시작 오더
                    final int last = firstStopOrder + stops.size() - 1;    // 정류장의 끝 오더
                    // Example: firstStopOrder 5 and four stops give last 8 and subList(4, 7),
                    // three links for the three gaps between four stops. An out-of-range slice
                    // throws, and speedLinks becomes null.
                    speedLinks = allSpeedLinks.subList(first - 1, last - 1);
                    EventBus.postSpeedLinks(new GetOffAlarmSpeedLinkResponseEvent(speedLinks));
                } catch (Exception e) {
                    speedLinks = null;
                }
            }
        }).execute();
    }

    public String getNotificationTitle() {
        // Needs bus to be non-null; the callers shown run after handleStart's null check.
        return getString(R.string.get_off_alarm_notification_title, bus.getSimpleName());
    }

    public String getNotificationText() {
        StringBuilder builder = new StringBuilder();
        // 남은 정류장 수
        int stopsRemaining = (stops.size() - currentStopIndex - 1);
        // Example: five stops at index 2 leave 2 stops, which selects the plural form for 2.
        String stopsString = ResourceUtils.getQuantityString(R.plurals.stops, stopsRemaining, stopsRemaining);

        switch (status) {
            case ARRIVAL: {
                // 하차 알람이 끝났을 때
                builder.append(getString(R.string.get_off_alarm_notification_arrived));
                break;
            }
            case MOVING: {
                // With one stop left while moving, the next stop is the destination, so the text
                // tells the rider to get off there.
                if (stopsRemaining == 1) {
                    builder.append(getString(R.string.get_off_alarm_notification_get_off_at_this_stop));
                } else {
                    builder.append(getString(R.string.get_off_alarm_notification_get_off_after_some_stops, stopsString));
                }
                break;
            }
            case READY:
            case PREPARING: {
                // 위치 확인 단계
                builder.append(getString(R.string.get_off_alarm_notification_location_fix));
                break;
            }
            case DEPARTURE:
            case STAYING: {
                // 남은 정류장이 없으면 도착
                if (stopsRemaining < 1) {
                    builder.append(getString(R.string.get_off_alarm_notification_arrived));
                } else {
                    builder.append(getString(R.string.get_off_alarm_notification_get_off_after_some_stops, stopsString));
                }
                break;
            }
            case LOST: {
                // 타임아웃
                builder.append(getString(R.string.get_off_alarm_notification_timeout));
                break;
            }
        }
        return builder.toString();
    }

    public String getExpandedText() {
        // The expanded line is empty for PREPARING and READY, which have no case here, and for
        // STAYING at the first stop.
        StringBuilder builder = new StringBuilder();
        int stopsRemaining = (stops.size() - currentStopIndex - 1);
        String stopsString = ResourceUtils.getQuantityString(R.plurals.stops, stopsRemaining, stopsRemaining);

        switch (status) {
            case ARRIVAL: {
                builder.append(bus.getMainName());
                builder.append(", ");
                builder.append(getString(R.string.get_off_alarm_notification_arrived));
                break;
            }
            case DEPARTURE: {
                builder.append(getString(R.string.get_off_alarm_notification_get_off_after_some_stops, stopsString));
                break;
            }
            case MOVING: {
                if (stopsRemaining == 1) {
                    builder.append(bus.getMainName());
                    builder.append(", ");
                    builder.append(getString(R.string.get_off_alarm_notification_get_off_at_this_stop));
                } else {
                    // The next stop is named through buildStopLabel, which drops any parenthesised
                    // part and adds a suffix. It needs nextStop, which onLeft or restoreState
                    // sets.
                    builder.append(getString(R.string.get_off_alarm_notification_moving, bus.getMainName(), buildStopLabel(nextStop.getName())));
                }
                break;
            }
            case STAYING: {
                // 첫 정류장에서는 표시하지 않음
                if (currentStopIndex != 0) {
                    builder.append(bus.getMainName());
                    builder.append(", ");
                    builder.append(getString(R.string.get_off_alarm_notification_staying, currentStop.getName()));
                }
                break;
            }
            case LOST: {
                // 타임아웃
                builder.append(getString(R.string.get_off_alarm_notification_ticker_timeout));
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Each step checks its own state, so it can run even when no wake lock is held or no tracker
     * was made.
     */
    public void releaseResources() {
        // WakeLock 해제
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        if (tracker != null) {
            // 하차 알람 종료
            tracker.stop();
        }

        cancelLostTimer();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The power manager is kept for onStartCommand, which creates the wake lock when needed.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Registering here and unregistering in onDestroy ties event handling to the service's
        // lifetime.
        EventBus.register(this);
    }

    @Override
    public void onDestroy() {
        // Saved state is wiped first, so a stop of any kind is never restored on a later restart.
        clearSavedState();
        releaseResources();
        stopForeground(true);
        NotificationHelper.INSTANCE.cancel(NOTIFICATION_ID);

        // This last status event carries terminated=true and is posted before unregistering, so
        // screens learn the alarm is gone.
        EventBus.postStatus(buildStatusEvent(true));

        // 이벤트버스 구독 해제
        EventBus.unregister(this);

        // 서비스가 디스트로이되었는데 알람이 LOST거나 ARRIVAL인 경우가 아니면 사용자 의지로 종료된 것임
        if (status != AlarmStatus.ARRIVAL && status != AlarmStatus.LOST) {
            logEnded("ByUser");
            // The watch is told to drop its notification only for user-ended alarms. Arrival and
            // timeout already sent their final message from updateNotification.
            MessageSenderService.sendMessage(SharedConstants.GET_OFF_ALARM_NOTIFICATION_CANCEL_PATH);
        }
        alarmId = null;
        super.onDestroy();
    }

    @Override
    public void onEvent(GetOffAlarmStatusRequestEvent event) {
        // Replies with the current snapshot and changes no state.
        EventBus.postStatus(getStatusEvent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The wake lock is created once and reused by later start commands while it is still held.
        if (wakeLock == null || !wakeLock.isHeld()) {
            wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            wakeLock.acquire();
        }
        handleStart(intent);
        // START_STICKY lets the system recreate the service after its process is killed. It then
        // calls onStartCommand with a null intent, which handleStart sends to restoreState.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 태스크가 제거될 때 상태를 Preference에 저장
        saveState();
        // State is saved when the app's task is removed so a sticky restart can resume the trip.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onEvent(GetOffAlarmSpeedLinkRequestEvent event) {
        // Refetches when nothing is cached, the cache is at least one refresh interval old, or the
        // caller forces it. Otherwise it replies from the cache without a network call.
        if (speedLinks == null || isSpeedLinksStale() || event.getForceUpdate()) {
            fetchSpeedLinks();
        } else {
            EventBus.postSpeedLinks(new GetOffAlarmSpeedLinkResponseEvent(speedLinks));
        }
    }

    @Override
    public void onEvent(GetOffAlarmTravelTimeRequestEvent event) {
        // Once the alarm has arrived or been lost, callers get a null estimate with time 0 and no
        // request is made.
        if (status == AlarmStatus.ARRIVAL || status == AlarmStatus.LOST) {
            // 알람이 끝난 상태
            EventBus.postTravelTime(new GetOffAlarmTravelTimeResponseEvent(null, 0));
            return;
        }
        // A forced request or an empty cache triggers a fetch whose callback posts the reply. The
        // timestamp is not re-stamped for it.
        if (travelTime == null || event.getForceUpdate()) {
            fetchTravelTime(false);
        } else {
            EventBus.postTravelTime(new GetOffAlarmTravelTimeResponseEvent(travelTime, travelTimeUpdatedAt));
        }
    }

    @Override
    public void onEvent(GetOffAlarmSectionInfoRequestEvent event) {
        // Section data comes from the travelHandler that the tracker also uses.
        EventBus.postSectionInfo(new GetOffAlarmSectionInfoResponseEvent(travelHandler.getCurrentSection(), travelHandler.getCurrentSectionIndex(),
                travelHandler.getCurrentSectionTraveledDistance()));
    }

    private GetOffAlarmStatusResponseEvent getStatusEvent() {
        return buildStatusEvent(false);
    }


    /**
     * Every status event is a full snapshot of the alarm. terminated is true only for the event
     * posted from onDestroy.
     */
    private GetOffAlarmStatusResponseEvent buildStatusEvent(final boolean terminated) {
        return new GetOffAlarmStatusResponseEvent(terminated, status, bus, stops, firstStopOrder, currentStop, currentStopIndex, nextStop, nextStopIndex, mascot);
    }

    private boolean isSpeedLinksStale() {
        // Example: with an interval of 60000, links fetched 59 seconds ago are reused, and at 60
        // seconds they are refetched.
        return System.currentTimeMillis() - speedLinksUpdatedAt >= AppPreferences.getSpeedLinkRefreshInterval();
    }

    // 웨어러블 확장과 heads up 없이 알림 갱신
    private void updateNotificationSilently(boolean sound, boolean locationUpdating, int id) {
        // Posts with no wearable extender, so the update is local-only, and at normal priority.
        // Sound still follows the flag; onEntered uses it for the last two stops.
        updateNotification(sound, locationUpdating, id, null, false);
    }

    /**
     * saveState writes the code, not the ordinal, and restoreState reads it back through fromCode,
     * so a changed code would no longer match saved alarms.
     */
    public static enum AlarmStatus {
        PREPARING(0),   // 위치 찾는 중
        READY(1),       // 위치 찾아서 정류장과 인덱스 잡기 시작
        DEPARTURE(2),   // 출발 콜백이 오고 아직 도착 콜백 안왔음
        STAYING(3),     // 특정 정거장에 정차 중일 때
        MOVING(4),      // 이동 중
        ARRIVAL(5),     // 하차 알람 종료
        LOST(6);        // 하차 알람 종료 (타임아웃)

        public final int code;

        private AlarmStatus(int code) {
            this.code = code;
        }

        /**
         * A linear scan over the constants; an unmatched code falls back to PREPARING.
         */
        public static AlarmStatus fromCode(int code) {
            int length = values().length;
            for (int i = 0; i < length; ++i) {
                AlarmStatus status = values()[i];
                if (status.code == code) {
                    return status;
                }
            }
            return PREPARING;
        }
    }

    // 마스코트
    public static enum Mascot {
        APEACH(1),
        FRODO(2),
        JAYZ(3),
        MUZI(4),
        NEO(5),
        TUBE(6),
        RYAN(7);

        /**
         * Codes 1 to 7 are the range pickMascot draws from and the value saveState persists.
         */
        public final int code;

        private Mascot(int code) {
            this.code = code;
        }

        /**
         * An unmatched code, such as the -1 written by clearSavedState, returns APEACH.
         */
        public static Mascot fromCode(int code) {
            int length = values().length;
            for (int i = 0; i < length; ++i) {
                Mascot mascot = values()[i];
                if (mascot.code == code) {
                    return mascot;
                }
            }
            return APEACH;
        }
    }
}
