/*
 * Receives messages from the wearable, parses each payload into a WearNotificationMessage, and
 * routes by path prefix to a handler for get-on, get-off or scheduled alarms. Each handler matches
 * the exact path and then stops an alarm service, cancels a phone notification, sends a local
 * broadcast carrying the message's notification id, or starts a next-bus request. That request
 * runs in two asynchronous steps: a bus and stop lookup, then an arrival fetch. Each of its
 * callback branches ends by sending a result code back on the next-bus result path through
 * MessageSenderService.
 */
package com.zalrotix.seoulbus.wear;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmService;
import com.zalrotix.seoulbus.alarm.geton.GetOnAlarmService;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.StopBusLoader;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.kakao.bus.shared.wear.SharedConstants;
import com.kakao.bus.shared.wear.WearNotificationMessageBuilder;
import com.kakao.bus.shared.wear.WearNotificationMessageParser;
import com.kakao.bus.shared.wear.model.WearNotificationMessage;

import java.util.List;

import arrival.ArrivalListUtils;
import callback.ArrivalCallback;
import request.ArrivalRequest;
import util.ArrivalUtils;
import util.JsonUtil;
import util.NotificationHelper;

public class MessageListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        final String path = messageEvent.getPath();
        // Stays null when the payload fails to parse, and the handlers still receive it. The
        // schedule handler then falls back to id 0.
        WearNotificationMessage message = null;

        try {
            message = WearNotificationMessageParser.parse(new String(messageEvent.getData()));
        } catch (Exception e) {
            // ignore
        }

        // The prefixes are tested in this order, and a path matching none of them is ignored.
        // Using contains rather than equals lets every sub-path of an alarm kind reach its
        // handler, which then matches the exact path.
        if (path.contains(SharedConstants.GET_ON_ALARM_PATH)) {
            handleGetOnCommand(path, message);
        } else if (path.contains(SharedConstants.GET_OFF_ALARM_PATH)) {
            handleGetOffCommand(path, message);
        } else if (path.contains(SharedConstants.SCHE_ALARM_PATH)) {
            handleScheCommand(path, message);
        }
    }

    private void handleGetOnCommand(String path, WearNotificationMessage message) {
        if (TextUtils.equals(path, SharedConstants.GET_ON_ALARM_TURN_OFF_PATH)) {
            stopService(new Intent(this, GetOnAlarmService.class));
        } else if (TextUtils.equals(
                path,
                SharedConstants.GET_ON_ALARM_ARRIVED_OR_PASSED_NOTIFICATION_CANCELED)) {
            // Cancels notification 3979 when the wearable reports it cancelled;
            // requestNextBusAlarm cancels the same id before judging the next bus.
            NotificationHelper.INSTANCE.cancel(3979);
        } else if (TextUtils.equals(
                path,
                SharedConstants.GET_ON_ALARM_ARRIVED_OR_PASSED_NEXT_BUS_ALARM)) {
            // The reply does not return here. It is sent later, as a separate result message, from
            // the callbacks inside requestNextBusAlarm.
            requestNextBusAlarm(
                    WearNotificationMessageParser.getBusId(message),
                    WearNotificationMessageParser.getBusStopId(message),
                    WearNotificationMessageParser.getOrder(message));
        }
    }

    private void handleGetOffCommand(String path, WearNotificationMessage message) {
        if (TextUtils.equals(path, SharedConstants.GET_OFF_ALARM_TURN_OFF_PATH)) {
            stopService(new Intent(this, GetOffAlarmService.class));
        }
    }

    private void handleScheCommand(String path, WearNotificationMessage message) {
        // Every schedule command forwards this id as the "eni" extra.
        final int eni = (message == null ? 0 : message.getCustomNotificationId());

        // LocalBroadcastManager delivers only to receivers registered in this app's process. Other
        // paths under SCHE_ALARM_PATH, such as the notification path itself, fall through with no
        // action.
        if (TextUtils.equals(path, SharedConstants.SCHE_ALARM_SNOOZE_PATH)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.zalrotix.seoulbus.SCHE_SNOOZE")
                            .putExtra("eni", eni));
        } else if (TextUtils.equals(path, SharedConstants.SCHE_ALARM_SHOW_MORE_PATH)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.zalrotix.seoulbus_SCHE_SHOW_MORE")
                            .putExtra("eni", eni));
        } else if (TextUtils.equals(path, SharedConstants.SCHE_ALARM_NOTIFICATION_CANCELED_NOTIFY_PATH)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.zalrotix.seoulbus.SCHE_NOTIFICATION_DISMISSED")
                            .putExtra("eni", eni));
        }
    }

    /**
     * order picks which arrival entry is used, through ArrivalListUtils.findArrival.
     */
    private void requestNextBusAlarm(String busId, String busStopId, final int order) {
        StopBusLoader.load(busStopId, busId, new StopBusLoader.BusLookupListener() {
            @Override
            public void onLoaded(final BusStop busStop, final Bus bus) {
                // If the lookup returns null for the bus, the stop or both, it is treated like a
                // failed lookup, and onFailed replies RESULT_CODE_FAILED.
                if (bus != null && busStop != null) {
                    new ArrivalRequest(busStop.getId(), bus.getId(), order, new ArrivalCallback() {
                        @Override
                        public void onSuccess(String json) {
                            try {
                                // assess whether a bus is arriving soon or not
                                NotificationHelper.INSTANCE.cancel(3979);
                                // The notification is cancelled before the arrival data is
                                // examined, so it is gone even if parsing then throws and the
                                // catch replies -31. This message tells the wearable the same.
                                MessageSenderService.sendMessage(SharedConstants.GET_ON_ALARM_ARRIVED_OR_PASSED_NOTIFICATION_CANCELED);

                                Context context = GlobalApplication.getInstance();
                                // Any exception from parsing, from finding the arrival, or from
                                // get(0) on an empty vehicle list jumps to the catch below.
                                List<BusVehicleArrival> arrivals = JsonUtil.parse(JsonUtil.JsonMode.COMMON, json, new TypeReference<List<BusVehicleArrival>>() {});
                                BusArrival arrival = ArrivalListUtils.findArrival(arrivals, order);
                                // The first vehicle arrival is the one judged below; it is taken
                                // out before the list is passed to recycle.
                                VehicleArrival vehicleArrival = arrival.getVehicleArrivals().get(0);
                                ArrivalListUtils.recycle(arrivals);
                                boolean serviceable = ArrivalUtils.hasArrivalInfo(vehicleArrival, false);

                                // There are three outcomes. No arrival info replies -31, arriving
                                // soon replies -32, and otherwise the get-on alarm service is
                                // restarted for this bus and the reply is 100.
                                if (!serviceable) {
                                    MessageSenderService.sendMessage(
                                            SharedConstants.GET_ON_ALARM_ARRIVED_OR_PASSED_NEXT_BUS_ALARM_RESULT,
                                            new WearNotificationMessageBuilder()
                                                    .resultCode(SharedConstants.RESULT_CODE_NEXT_BUS_ALARM_FAILED_NO_ARRIVAL_INFO)
                                                    .build());
                                } else {
                                    if (ArrivalUtils.isArrivingSoon(vehicleArrival)) {
                                        // already arriving soon. cannot start alarm
                                        MessageSenderService.sendMessage(
                                                SharedConstants.GET_ON_ALARM_ARRIVED_OR_PASSED_NEXT_BUS_ALARM_RESULT,
                                                new WearNotificationMessageBuilder()
                                                        .resultCode(SharedConstants.RESULT_CODE_NEXT_BUS_ALARM_FAILED_ARRIVING_SOON)
                                                        .build());
                                    } else {
                                        // start next bus alarm
                                        Intent intent = new Intent(context, GetOnAlarmService.class);
                                        // The bus and stop travel as serialized extras under EB
                                        // and EBS, with the order under EO and the first vehicle's
                                        // number as a string under EVPLN.
                                        intent.putExtra("EB", bus.serialize());
                                        intent.putExtra("EBS", busStop.serialize());
                                        intent.putExtra("EO", order);
                                        intent.putExtra("EVPLN", String.valueOf(arrival.getVehicleArrivals().get(0).getVehicleNumber()));

                                        // stop and re-start
                                        context.stopService(intent);
                                        // Since stopService ran first on the same component, an
                                        // instance that nothing is bound to is destroyed, and this
                                        // start delivers the new extras to a fresh one.
                                        context.startService(intent);

                                        MessageSenderService.sendMessage(
                                                SharedConstants.GET_ON_ALARM_ARRIVED_OR_PASSED_NEXT_BUS_ALARM_RESULT,
                                                new WearNotificationMessageBuilder()
                                                        .resultCode(SharedConstants.RESULT_CODE_SUCCEEDED)
                                                        .build());
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception in the success path is reported as no arrival info
                                // (-31) rather than the generic failure code.
                                MessageSenderService.sendMessage(
                                        SharedConstants.GET_ON_ALARM_ARRIVED_OR_PASSED_NEXT_BUS_ALARM_RESULT,
                                        new WearNotificationMessageBuilder()
                                                .resultCode(SharedConstants.RESULT_CODE_NEXT_BUS_ALARM_FAILED_NO_ARRIVAL_INFO)
                                                .build());
                            }
                        }

                        @Override
                        public void onError(ApiError error) {
                            // API errors and transport failures both reply RESULT_CODE_FAILED
                            // (-100), the same code as a failed bus or stop lookup.
                            MessageSenderService.sendMessage(
                                    SharedConstants.GET_ON_ALARM_ARRIVED_OR_PASSED_NEXT_BUS_ALARM_RESULT,
                                    new WearNotificationMessageBuilder()
                                            .resultCode(SharedConstants.RESULT_CODE_FAILED)
                                            .build());
                        }

                        @Override
                        public void onFailure() {
                            MessageSenderService.sendMessage(
                                    SharedConstants.GET_ON_ALARM_ARRIVED_OR_PASSED_NEXT_BUS_ALARM_RESULT,
                                    new WearNotificationMessageBuilder()
                                            .resultCode(SharedConstants.RESULT_CODE_FAILED)
                                            .build());
                        }
                    }).execute();
                } else {
                    onFailed();
                }
            }

            @Override
            public void onFailed() {
                MessageSenderService.sendMessage(
                        SharedConstants.GET_ON_ALARM_ARRIVED_OR_PASSED_NEXT_BUS_ALARM_RESULT,
                        new WearNotificationMessageBuilder()
                                .resultCode(SharedConstants.RESULT_CODE_FAILED)
                                .build());
            }
        });
    }
}
