/*
 * Handles a push for a scheduled bus alarm. If a user is logged in and the push time is within ten
 * minutes of now, it builds a Sche record. For type "s" it then asks StopBusLoader to resolve the
 * stop and line and hands the result to ScheLoadCallback. Every exit path, here or in the
 * callbacks, calls completeWakefulIntent so the receiver's wake lock is released.
 * showArrivalFailure is the shared fallback that posts a notification linking back into the alarm
 * screen.
 */
package com.zalrotix.seoulbus.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.zalrotix.seoulbus.R;
import util.NotificationHelper;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.common.StopBusLoader;
import com.zalrotix.seoulbus.model.api.Sche;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GcmIntentService extends IntentService {
  public GcmIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();

    // Pushes with no extras, or that arrive while no user is logged in, are released at once.
    if (extras != null && !extras.isEmpty() && UserSession.instance.isLoggedIn()) {
      String id = extras.getString("id");
      String type = extras.getString("type");
      String lineId = extras.getString("line_id");
      String lineName = extras.getString("line_name");
      String stopId = extras.getString("stop_id");
      String stopName = extras.getString("stop_name");
      // A missing order or time defaults to "0"; a non-numeric value makes parseInt or parseShort
      // throw NumberFormatException.
      Integer order = Integer.parseInt(extras.getString("order", "0"));
      @SuppressWarnings("boxing") Short time = Short.parseShort(extras.getString("time", "0"));
      // The current time in the same HHmm form, so 14:05 becomes 1405.
      @SuppressWarnings("boxing") Short nTime = Short.parseShort(new SimpleDateFormat("HHmm",
          Locale.getDefault()).format(Calendar.getInstance().getTime()));

      /*
       * Skip the push when its scheduled time is more than 10 minutes away from now.
       */
      int arrivalTime = (time / 100) * 60 + (time % 100);
      // Converts HHmm to minutes since midnight, e.g. 930 -> 9*60+30 = 570. The difference goes
      // round midnight: 2355 vs 0003 gives 8.
      int nowTime = (nTime / 100) * 60 + (nTime % 100);
      int diff = Math.min(Math.abs(nowTime - arrivalTime), 1440 - Math.abs(nowTime - arrivalTime));
      if (diff > 10) {
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        return;
      }

      /* 스케줄 객체 */
      Sche sche = new Sche();
      sche.setBusId(lineId);
      sche.setBusName(lineName);
      sche.setBusStopId(stopId);
      sche.setBusStopName(stopName);
      sche.setOrder(order);
      sche.setTime(time);
      sche.setId(id);

      // Type, line id and stop id are required, because without them there is nothing to look up.
      if (TextUtils.isEmpty(type) || TextUtils.isEmpty(lineId) || TextUtils.isEmpty(stopId)) {
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        return;
      }

      // Only type "s" starts a lookup, and ScheLoadCallback then owns the release of the wake
      // lock; any other type is released here.
      if (TextUtils.equals(type, "s")) {
        StopBusLoader.load(stopId, lineId, new ScheLoadCallback(this, stopId, lineId,
            order, time, sche, stopName, lineName, intent));
      } else {
        GcmBroadcastReceiver.completeWakefulIntent(intent);
      }

      /*
       * Keep the service running for a while after starting the lookup.
       */
      try {
        Thread.sleep(2000L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    } else {
      GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
  }

  final void showArrivalFailure(String stopName, String stopId, String lineName, String lineId,
      int order) {
    String scheme = getString(R.string.kakaobus_scheme);
    String host = getString(R.string.kakaobus_host_alarm);
    Uri alarm = Uri.parse(String.format("%s://%s", scheme, host)).buildUpon()
        .appendQueryParameter("stopid", stopId)
        .appendQueryParameter("lineid", lineId)
        .appendQueryParameter("order", String.valueOf(order))
        .build();

    Intent intent = new Intent(Intent.ACTION_VIEW, alarm);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // The request code comes from nanoTime, so each call gets a distinct PendingIntent even for
    // the same stop, line and order.
    @SuppressWarnings("boxing") int hash = Long.valueOf(System.nanoTime()).hashCode();
    PendingIntent pendingIntent = PendingIntent.getActivity(this, hash, intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    String title = stopName + " - " + lineName;
    String text = getString(R.string.arrival_info_fail);
    NotificationCompat.Builder builder = NotificationHelper.INSTANCE.createBuilder("4_GeNeRaL", title, text, null, pendingIntent);

    // The id depends only on stop, line and order, so repeated failures for the same alarm share
    // one id.
    @SuppressWarnings("boxing") int id = (stopId + "-" + lineId + "-" + order + "-").hashCode();
    NotificationHelper.INSTANCE.show(builder, id);
  }
}
