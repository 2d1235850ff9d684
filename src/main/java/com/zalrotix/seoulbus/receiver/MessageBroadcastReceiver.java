/*
 * Takes a broadcast carrying a message path and serialized message data, parses the data and
 * routes by path prefix to the get-on, get-off or schedule alarm dispatcher. Each dispatcher
 * matches the exact path suffix and then posts a wearable notification, cancels one, or sends the
 * local dismiss broadcast that ProgressActivity waits for, or a mix of these. Get-on and get-off
 * notifications use fixed ids, and schedule alarms use the id carried in the message, so a new
 * post replaces the earlier one and a cancel targets it. Notification actions reopen
 * ProgressActivity with new paths, and appContext, set in onReceive before dispatch, is what those
 * pending intents are built from.
 */
package com.zalrotix.seoulbus.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrotix.seoulbus.BusTextFormatter;
import com.zalrotix.seoulbus.ProgressActivity;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.VibrationPatterns;
import com.zalrotix.seoulbus.service.MessageSenderService;
import com.kakao.bus.shared.wear.WearNotificationMessageBuilder;
import com.kakao.bus.shared.wear.WearNotificationMessageParser;
import com.kakao.bus.shared.wear.model.NotificationType;
import com.kakao.bus.shared.wear.model.VibrationType;
import com.kakao.bus.shared.wear.model.WearNotificationMessage;

public class MessageBroadcastReceiver extends BroadcastReceiver {
  private static final String MESSAGE_BROADCAST_ACTION = "com.zalrotix.seoulbus.MESSAGE_ACTION";
  /**
   * The action, the mr key and the mp/md keys must equal the ones ProgressActivity uses, or the
   * progress screen never closes or never gets its path.
   */
  private static final String MESSAGE_DISMISS_ACTIVITY_ACTION = "com.zalrotix.seoulbus.DISMISS_ACTIVITY";
  private static final String MESSAGE_DISMISS_ACTIVITY_PARAM_RESULT_CODE = "mr";
  private static final String MESSAGE_DISMISS_ACTIVITY_PARAM_NOTIFICATION_ID = "ni";
  private static final String MESSAGE_DATA_PATH_KEY = "mp";
  private static final String MESSAGE_DATA_KEY = "md";
  private static final String MESSAGE_GET_ON_ALARM_PATH = "/kb-wear/get_on";
  private static final String MESSAGE_GET_OFF_ALARM_PATH = "/kb-wear/get_off";
  private static final String MESSAGE_SCHE_ALARM_PATH = "/kb-wear/sche";
  /**
   * Posting with the same id replaces the earlier notification, so repeated ongoing updates
   * refresh a single entry, and cancelNotification removes it by this id.
   */
  private static final int GET_ON_ALARM_ONGOING_ID = 3340;
  private static final int GET_ON_ALARM_PASSED_ID = 3341;
  private static final int GET_OFF_ALARM_ONGOING_ID = 3350;

  /**
   * Overwritten on each matching broadcast and read by showNotification when it builds the action
   * pending intents.
   */
  private Context appContext;

  @Override
  public void onReceive(Context context, Intent intent) {
    WearNotificationMessage message = null;
    // Broadcasts with any other action are ignored.
    if (TextUtils.equals(MESSAGE_BROADCAST_ACTION, intent.getAction())) {
      Bundle extras = intent.getExtras();
      String path = extras.getString(MESSAGE_DATA_PATH_KEY, null);
      String data = extras.getString(MESSAGE_DATA_KEY, "");
      appContext = context;
      // A parse failure is swallowed and leaves message null; sendDismissBroadcast then sends no
      // extras.
      try {
        message = WearNotificationMessageParser.parse(data);
      } catch (Exception ignored) {}
      // A prefix check only picks the dispatcher; for example "/kb-wear/get_on/passed/next/result"
      // goes to dispatchGetOn, which then needs an exact match.
      if (path.contains(MESSAGE_GET_ON_ALARM_PATH)) {
        dispatchGetOn(context, path, message);
      } else if (path.contains(MESSAGE_GET_OFF_ALARM_PATH)) {
        dispatchGetOff(context, path, message);
      } else if (path.contains(MESSAGE_SCHE_ALARM_PATH)) {
        dispatchSchedule(context, path, message);
      }
    }
  }

  /**
   * Only exact paths act, and any other suffix under the prefix does nothing. The ongoing cancel
   * both removes notification 3340 and closes the progress screen.
   */
  private void dispatchGetOn(Context context, String path, WearNotificationMessage message) {
    if (TextUtils.equals(path, MESSAGE_GET_ON_ALARM_PATH.concat("/ongoing"))) {
      showNotification(context, NotificationType.GET_ON_ALARM_ONGOING, message);
    } else if (TextUtils.equals(path, MESSAGE_GET_ON_ALARM_PATH.concat("/ongoing/cancel"))) {
      cancelNotification(context, NotificationType.GET_ON_ALARM_ONGOING, message);
      sendDismissBroadcast(context, message);
    } else if (TextUtils.equals(path, MESSAGE_GET_ON_ALARM_PATH.concat("/passed"))) {
      showNotification(context, NotificationType.GET_ON_ALARM_ARRIVED_OR_PASSED, message);
    } else if (TextUtils.equals(path, MESSAGE_GET_ON_ALARM_PATH.concat("/passed/cancel"))) {
      cancelNotification(context, NotificationType.GET_ON_ALARM_ARRIVED_OR_PASSED, message);
    } else if (TextUtils.equals(path, MESSAGE_GET_ON_ALARM_PATH.concat("/passed/next/result"))) {
      sendDismissBroadcast(context, message);
    }
  }

  /**
   * The cancel path removes the ongoing get-off notification and also closes any progress screen.
   */
  private void dispatchGetOff(Context context, String path, WearNotificationMessage message) {
    if (TextUtils.equals(path, MESSAGE_GET_OFF_ALARM_PATH.concat("/noti"))) {
      showNotification(context, NotificationType.GET_OFF_ALARM_ONGOING, message);
    } else if (TextUtils.equals(path, MESSAGE_GET_OFF_ALARM_PATH.concat("/noti/cancel"))) {
      cancelNotification(context, NotificationType.GET_OFF_ALARM_ONGOING, message);
      sendDismissBroadcast(context, message);
    }
  }

  /**
   * The snooze and more results both remove the schedule notification and close the progress
   * screen, while a plain cancel only removes the notification.
   */
  private void dispatchSchedule(Context context, String path, WearNotificationMessage message) {
    if (TextUtils.equals(path, MESSAGE_SCHE_ALARM_PATH.concat("/noti"))) {
      showNotification(context, NotificationType.SCHE_ALARM, message);
    } else if (TextUtils.equals(path, MESSAGE_SCHE_ALARM_PATH.concat("/noti/cancel"))) {
      cancelNotification(context, NotificationType.SCHE_ALARM, message);
    } else if (TextUtils.equals(path, MESSAGE_SCHE_ALARM_PATH.concat("/snooze/result"))) {
      cancelNotification(context, NotificationType.SCHE_ALARM, message);
      sendDismissBroadcast(context, message);
    } else if (TextUtils.equals(path, MESSAGE_SCHE_ALARM_PATH.concat("/more/result"))) {
      cancelNotification(context, NotificationType.SCHE_ALARM, message);
      sendDismissBroadcast(context, message);
    }
  }

  /**
   * Maps each type to the id it was posted with in showNotification, so a cancel removes the right
   * entry.
   */
  private void cancelNotification(Context context, NotificationType type,
      WearNotificationMessage message) {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    if (type == NotificationType.GET_ON_ALARM_ONGOING) {
      notificationManager.cancel(GET_ON_ALARM_ONGOING_ID);
    } else if (type == NotificationType.GET_OFF_ALARM_ONGOING) {
      notificationManager.cancel(GET_OFF_ALARM_ONGOING_ID);
    } else if (type == NotificationType.GET_ON_ALARM_ARRIVED_OR_PASSED) {
      notificationManager.cancel(GET_ON_ALARM_PASSED_ID);
    } else if (type == NotificationType.SCHE_ALARM) {
      // Schedule alarms have no fixed id, so the id must come from the parsed message.
      notificationManager.cancel(message.getCustomNotificationId());
    }
  }

  /**
   * Broadcasts locally that the progress screen should close, passing the result code and
   * notification id when a message is present.
   *
   * @param context The context used to send the broadcast.
   * @param message The parsed message, or null.
   */
  private void sendDismissBroadcast(Context context, WearNotificationMessage message) {
    // The intent carries only an action, and LocalBroadcastManager delivers it only to in-process
    // receivers registered with that action.
    Intent intent = new Intent();
    intent.setAction(MESSAGE_DISMISS_ACTIVITY_ACTION);
    // Without a message no result code is put, so ProgressActivity falls back to its default code,
    // shows no toast and still finishes.
    if (message != null) {
      intent.putExtra(MESSAGE_DISMISS_ACTIVITY_PARAM_RESULT_CODE,
          WearNotificationMessageParser.getResultCode(message));
      intent.putExtra(MESSAGE_DISMISS_ACTIVITY_PARAM_NOTIFICATION_ID,
          message.getCustomNotificationId());
    }
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Builds and posts the notification for the given type from the message.
   * @param context   The context used to build the notification.
   * @param type   The notification type, which selects a get on alarm, get off alarm or
   *                schedule alarm notification
   * @param message The parsed message
   */
  private void showNotification(Context context, NotificationType type,
      WearNotificationMessage message) {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    Resources resources = context.getResources();
    // Stays -1 only for a type not covered by the switch.
    int customNotificationId = -1;

    final NotificationCompat.Builder notificationBuilder;
    final NotificationCompat.WearableExtender wearableExtender;

    // The notification channel is identified by this fixed string id.
    notificationBuilder = new NotificationCompat.Builder(context, "4_GeNeRaL");
    wearableExtender = new NotificationCompat.WearableExtender();
    // Decoded on each call and recycled after the notification is posted.
    final Bitmap background = BitmapFactory.decodeResource(resources, R.drawable.bg);
    wearableExtender.setBackground(background);
    notificationBuilder.setSmallIcon(R.drawable.ico_launcher);
    notificationBuilder.setAutoCancel(true);
    // Weak and Strong each set their own vibration pattern plus default lights; any other type
    // sets no defaults, so there is no default sound, vibration or lights.
    if (message.getVibrateType() == VibrationType.Weak) {
      notificationBuilder.setVibrate(VibrationPatterns.WEAK);
      notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
    } else if (message.getVibrateType() == VibrationType.Strong) {
      notificationBuilder.setVibrate(VibrationPatterns.STRONG);
      notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
    } else {
      notificationBuilder.setDefaults(0);
    }

    switch (type) {
      case GET_ON_ALARM_ONGOING: {
        customNotificationId = GET_ON_ALARM_ONGOING_ID;
        String busNumber = WearNotificationMessageParser.getBusName(message);
        int secondsLeft = WearNotificationMessageParser.getFirstSecondsLeft(message);
        int stopsLeft = WearNotificationMessageParser.getFirstStopsLeft(message);
        int vehicleStateCode = WearNotificationMessageParser.getFirstVehicleStateCode(message);
        // Without a bus name or with a negative time or stop count, no notification is posted.
        if (TextUtils.isEmpty(busNumber) || secondsLeft < 0 || stopsLeft < 0) {
          return;
        }
        notificationBuilder.setContentTitle(
            resources.getString(R.string.get_on_alarm_notification_title, busNumber));
        // The quantity selects the plural form, and the count is also the format argument.
        String pluralStops = resources.getQuantityString(R.plurals.get_on_alarm_stops_left,
            stopsLeft, stopsLeft);
        if (BusTextFormatter.isArrivingSoon(vehicleStateCode)) {
          notificationBuilder.setContentText(resources
              .getString(R.string.get_on_alarm_notification_arrives_soon, pluralStops));
        } else {
          // Integer division truncates to whole minutes: 150 seconds shows 2, and 59 seconds shows
          // 0.
          notificationBuilder.setContentText(resources.getString(R.string.get_on_alarm_notification_content,
              resources.getQuantityString(R.plurals.minutes, secondsLeft / 60, secondsLeft / 60),
              pluralStops));
        }
        // The request code comes from the hash of the current nano time, so each call gets a
        // different code and FLAG_UPDATE_CURRENT does not overwrite the extras of an action built
        // earlier.
        wearableExtender.addAction(new NotificationCompat.Action(
            R.drawable.ico_close, resources.getString(R.string.stop_alarm),
            PendingIntent.getActivity(appContext, Long.valueOf(System.nanoTime()).hashCode(),
                new Intent(appContext, ProgressActivity.class)
                    .putExtra(MESSAGE_DATA_PATH_KEY, MESSAGE_GET_ON_ALARM_PATH.concat("/off"))
                    .putExtra(MESSAGE_DATA_KEY, ""), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        break;
      }
      case GET_ON_ALARM_ARRIVED_OR_PASSED: {
        String busNumber = WearNotificationMessageParser.getBusName(message);
        String busId = WearNotificationMessageParser.getBusId(message);
        String stopId = WearNotificationMessageParser.getBusStopId(message);
        int order = WearNotificationMessageParser.getOrder(message);
        customNotificationId = GET_ON_ALARM_PASSED_ID;
        notificationBuilder.setContentTitle(
            resources.getString(R.string.get_on_alarm_notification_title, busNumber));
        notificationBuilder.setContentText(resources.getString(R.string.get_on_alarm_notification_passed));
        // Swiping the notification away starts MessageSenderService with the passed-cancel path.
        notificationBuilder.setDeleteIntent(
            PendingIntent.getService(context, Long.valueOf(System.currentTimeMillis()).hashCode(),
                new Intent(context, MessageSenderService.class)
                    .putExtra(MESSAGE_DATA_PATH_KEY, MESSAGE_GET_ON_ALARM_PATH.concat("/passed/cancel"))
                    .putExtra(MESSAGE_DATA_KEY, ""),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The next-bus action re-serializes the bus id, stop id and order into the message data,
        // which ProgressActivity forwards to the service.
        wearableExtender.addAction(new NotificationCompat.Action(
            R.drawable.ico_alarm, resources.getString(R.string.next_bus_alarm),
            PendingIntent.getActivity(appContext, Long.valueOf(System.nanoTime()).hashCode(),
                new Intent(appContext, ProgressActivity.class)
                  .putExtra(MESSAGE_DATA_PATH_KEY, MESSAGE_GET_ON_ALARM_PATH.concat("/passed/next"))
                  .putExtra(MESSAGE_DATA_KEY, new WearNotificationMessageBuilder().busId(busId)
                      .busStopId(stopId).order(order).build()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        break;
      }
      case GET_OFF_ALARM_ONGOING: {
        customNotificationId = GET_OFF_ALARM_ONGOING_ID;
        String busNumber= WearNotificationMessageParser.getBusName(message);
        int stopsLeft = WearNotificationMessageParser.getFirstStopsLeft(message);
        boolean nearStop = WearNotificationMessageParser.isNearStop(message);
        boolean lost = WearNotificationMessageParser.hasLost(message);
        boolean locationFixed = WearNotificationMessageParser.isLocationFixed(message);

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentTitle(
            resources.getString(R.string.get_off_alarm_notification_title, busNumber));
        // The checks run in priority order: no location fix, then lost, then near a stop, then the
        // stop count. For example, near a stop with 0 stops left shows arrived, and with 3 shows
        // the after-some-stops text.
        if (!locationFixed) {
          notificationBuilder.setContentText(resources.getString(
              R.string.get_off_alarm_notification_finding_current_location));
        } else if (lost) {
          notificationBuilder.setContentText(resources.getString(
              R.string.get_off_alarm_notification_timeout));
        } else if (nearStop) {
          if (stopsLeft < 1) {
            notificationBuilder.setContentText(
                resources.getString(R.string.get_off_alarm_notification_arrived));
          } else {
            notificationBuilder.setContentText(
                resources.getString(R.string.get_off_alarm_notification_get_off_after_some_stops,
                    resources.getQuantityString(R.plurals.stops, stopsLeft, stopsLeft)));
          }
        } else {
          // Away from a stop, content text is set only when exactly one stop is left; otherwise
          // the notification has only a title.
          if (stopsLeft == 1) {
            notificationBuilder.setContentText(resources.getString(
                R.string.get_off_alarm_notification_get_off_at_this_stop));
          }
        }
        wearableExtender.addAction(new NotificationCompat.Action(
            R.drawable.ico_close, resources.getString(R.string.stop_alarm),
            PendingIntent.getActivity(appContext, Long.valueOf(System.nanoTime()).hashCode(),
                new Intent(appContext, ProgressActivity.class)
                    .putExtra(MESSAGE_DATA_PATH_KEY, MESSAGE_GET_OFF_ALARM_PATH.concat("/off"))
                    .putExtra(MESSAGE_DATA_KEY, ""),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        break;
      }
      case SCHE_ALARM: {
        // The message's own id becomes the notification id, and the delete and action intents
        // below carry it back so the later cancel can target it.
        customNotificationId = message.getCustomNotificationId();
        String busNumber = WearNotificationMessageParser.getBusName(message);
        String stopName = WearNotificationMessageParser.getBusStopName(message);
        long time = WearNotificationMessageParser.getTime(message);
        int firstStopsLeft = WearNotificationMessageParser.getFirstStopsLeft(message);
        int firstSecondsLeft = WearNotificationMessageParser.getFirstSecondsLeft(message);
        int firstVehicleStateCode = WearNotificationMessageParser.getFirstVehicleStateCode(message);
        int secondStopsLeft = WearNotificationMessageParser.getSecondStopsLeft(message);
        int secondSecondsLeft = WearNotificationMessageParser.getSecondSecondsLeft(message);
        int secondVehicleStateCode = WearNotificationMessageParser.getSecondVehicleStateCode(message);
        notificationBuilder.setAutoCancel(true);
        // Without a bus name or stop name, or with a negative time, no notification is posted.
        if (TextUtils.isEmpty(busNumber)
            || TextUtils.isEmpty(stopName)
            || time < 0) {
          return;
        }
        // Bus number and stop name are shown on two lines of the title.
        notificationBuilder.setContentTitle(busNumber + "\n" + stopName);
        StringBuilder content = new StringBuilder();
        content.append(BusTextFormatter.formatTime(resources, time))
            .append("\n\n")
            .append(resources.getString(R.string.sche_alarm_notification_first))
            .append("\n");
        // When either first-bus count is zero or less and hasVehicleState is false for the code,
        // only the formatted vehicle state is shown and the second bus is skipped.
        if ((firstSecondsLeft <= 0 || firstStopsLeft <= 0)
            && !BusTextFormatter.hasVehicleState(firstVehicleStateCode)) {
          content.append(BusTextFormatter.formatVehicleState(resources, firstVehicleStateCode));
        } else {
          String timeLeftStr = BusTextFormatter.formatSeconds(resources, firstSecondsLeft);
          String stopsLeftStr
              = resources.getQuantityString(R.plurals.stops, firstStopsLeft, firstStopsLeft);
          if (BusTextFormatter.isArrivingSoon(firstVehicleStateCode)) {
            content.append(resources.getString(R.string.sche_alarm_notification_page_arrives_soon));
          } else {
            content.append(resources.getString(R.string.sche_alarm_notification_page_arrives_in,
                timeLeftStr));
          }
          content.append("\n")
              .append("(")
              .append(resources.getString(R.string.sche_alarm_notification_page_stops_left,
                  stopsLeftStr))
              .append(")");
          // The second bus is listed only when both of its counts are positive.
          if (secondStopsLeft > 0 && secondSecondsLeft > 0) {
            content.append("\n\n")
                .append(resources.getString(R.string.sche_alarm_notification_second))
                .append("\n");
            timeLeftStr = BusTextFormatter.formatSeconds(resources, secondSecondsLeft);
            stopsLeftStr
                = resources.getQuantityString(R.plurals.stops, secondStopsLeft, secondStopsLeft);
            if (BusTextFormatter.isArrivingSoon(secondVehicleStateCode)) {
              content.append(
                  resources.getString(R.string.sche_alarm_notification_page_arrives_soon));
            } else {
              content.append(resources.getString(R.string.sche_alarm_notification_page_arrives_in,
                  timeLeftStr));
            }
            content.append("\n")
                .append("(")
                .append(resources.getString(R.string.sche_alarm_notification_page_stops_left,
                    stopsLeftStr))
                .append(")");
          }
        }
        notificationBuilder.setContentText(content.toString());
        // Swiping away sends the cancel-notify path with only the custom id, so the other side can
        // identify which schedule alarm was dismissed.
        notificationBuilder.setDeleteIntent(
            PendingIntent.getService(context, Long.valueOf(System.currentTimeMillis()).hashCode(),
                new Intent(context, MessageSenderService.class)
                    .putExtra(MESSAGE_DATA_PATH_KEY, MESSAGE_SCHE_ALARM_PATH.concat("/noti/cancel/notify"))
                    .putExtra(MESSAGE_DATA_KEY,
                        new WearNotificationMessageBuilder().customNotificationId(customNotificationId).build()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Snooze opens the progress screen, and the later "/snooze/result" path is handled in
        // dispatchSchedule by cancelling this id and closing the screen.
        wearableExtender.addAction(new NotificationCompat.Action(
            R.drawable.ico_alarm, resources.getString(R.string.snooze),
            PendingIntent.getActivity(appContext, Long.valueOf(System.nanoTime()).hashCode(),
                new Intent(appContext, ProgressActivity.class)
                    .putExtra(MESSAGE_DATA_PATH_KEY, MESSAGE_SCHE_ALARM_PATH.concat("/snooze"))
                    .putExtra(MESSAGE_DATA_KEY,
                        new WearNotificationMessageBuilder().customNotificationId(customNotificationId).build()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        // Show more follows the same round trip, returning as "/more/result".
        wearableExtender.addAction(new NotificationCompat.Action(
            R.drawable.ico_alarm_arrow, resources.getString(R.string.show_more),
            PendingIntent.getActivity(appContext, Long.valueOf(System.nanoTime()).hashCode(),
                new Intent(appContext, ProgressActivity.class)
                    .putExtra(MESSAGE_DATA_PATH_KEY, MESSAGE_SCHE_ALARM_PATH.concat("/more"))
                    .putExtra(MESSAGE_DATA_KEY,
                        new WearNotificationMessageBuilder().customNotificationId(customNotificationId).build()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        break;
      }
      default:
        break;
    }
    // The wearable extender has to be applied before build, or its background and actions are not
    // part of the notification.
    notificationBuilder.extend(wearableExtender);

    // The same id replaces an existing notification; an unmatched type posts under -1.
    notificationManager.notify(customNotificationId, notificationBuilder.build());
    // The bitmap is recycled only after build and notify have used it.
    background.recycle();
  }
}
