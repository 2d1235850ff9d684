/*
 * Sends each incoming broadcast on to GcmIntentService and holds a wake lock until that intent is
 * passed to completeWakefulIntent.
 */
package com.zalrotix.seoulbus.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // setComponent returns the received intent itself, now aimed at the service in this package.
    Intent targetIntent = intent.setComponent(new ComponentName(context.getPackageName(),
        GcmIntentService.class.getName()));
    startWakefulService(context, targetIntent);
  }
}
