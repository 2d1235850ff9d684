/*
 * Forwards each message that arrives from a paired Wearable node to this app as a broadcast. The
 * message path goes in the "mp" extra and the payload, decoded as text with the platform default
 * charset, goes in the "md" extra.
 */
package com.zalrotix.seoulbus.service;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.android.gms.wearable.DataEventBuffer;

public class MessageListenerService extends WearableListenerService {
    @Override
    public void onDataChanged(DataEventBuffer events) {
        super.onDataChanged(events);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        final Intent intent = new Intent();
        intent.setAction("com.zalrotix.seoulbus.MESSAGE_ACTION");
        // Setting the package limits delivery to receivers inside this same app.
        intent.setPackage(getPackageName());
        intent.putExtra("mp", messageEvent.getPath());
        intent.putExtra("md", new String(messageEvent.getData()));
        sendBroadcast(intent);
    }
}
