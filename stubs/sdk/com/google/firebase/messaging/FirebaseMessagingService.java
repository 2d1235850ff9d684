// Stand-in for firebase-messaging's com.google.firebase.messaging.FirebaseMessagingService (push messages).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the app's push service. The push transport starts it with the SDK's intents:
 * {@link #ACTION_MESSAGE} with the message's data pairs as string extras, or
 * {@link #ACTION_NEW_TOKEN} with the device's push token in {@link #EXTRA_TOKEN}. Each is handed to
 * onMessageReceived or onNewToken, one at a time on a worker thread as the SDK does; the service
 * stops itself once the last one is done.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String action = intent == null ? null : intent.getAction();
                    if (ACTION_NEW_TOKEN.equals(action)) {
                        onNewToken(intent.getStringExtra(EXTRA_TOKEN));
                    } else if (ACTION_MESSAGE.equals(action)) {
                        onMessageReceived(new RemoteMessage(intent.getExtras()));
                    }
                } finally {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf(startId);
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    /** A data message has arrived; the SDK's own hook does nothing, the app overrides it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The device has a new push token; the SDK's own hook does nothing, the app overrides it. */
    public void onNewToken(String token) {
    }
}
