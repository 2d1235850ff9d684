/*
 * Relays Wearable messages from a connected node into local broadcasts for the notification
 * receiver. Messages on "/sb-wear.sn" or "/sb-wear.svn" become a SHOW_NOTIFICATION broadcast
 * carrying the payload text, and "svn" also sets the "sn" flag. "/sb-wear.ca" becomes
 * CANCEL_NOTIFICATION, and every other path is passed to the superclass.
 */
package com.zalrotix.seoulbus.services;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class SeoulBusWearListenerService extends WearableListenerService {
    public SeoulBusWearListenerService() {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        byte[] data = messageEvent.getData();

        if (TextUtils.equals(path, "/sb-wear.sn")
                || TextUtils.equals(path, "/sb-wear.svn")) {
            Intent intent = new Intent();

            String message = null;

            try {
                // Decodes the payload as UTF-8; if that throws, it falls back to the platform
                // default charset.
                message = new String(data, "UTF-8");
            }
            catch (Exception e) {
                message = new String(data);
            }

            intent.setAction("com.zalrotix.seoulbus.SHOW_NOTIFICATION");
            // Restricts delivery to receivers in this app's own package.
            intent.setPackage(getPackageName());
            intent.putExtra("ad", message);

            // Only "/sb-wear.svn" contains "svn", so "/sb-wear.sn" leaves "sn" unset and the
            // receiver reads it as false.
            if (path.contains("svn")) {
                intent.putExtra("sn", true);
            }

            sendBroadcast(intent);
        }
        else if (TextUtils.equals(path, "/sb-wear.ca")) {
            Intent intent = new Intent();

            intent.setAction("com.zalrotix.seoulbus.CANCEL_NOTIFICATION");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        else {
            super.onMessageReceived(messageEvent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
