/*
 * Sends a path and payload to the wearable by starting itself with extras, queuing each send as a
 * task, and draining the queue once its GoogleApiClient is connected. Tasks are posted to a
 * Handler on the thread that created the service, where WearMessageSender.send runs with the
 * client. After each flush or connection failure, an idle timer stops the service 10 seconds later
 * unless another flush or failure resets it.
 */
package com.zalrotix.seoulbus.wear;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalrotix.seoulbus.application.GlobalApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.LinkedBlockingDeque;

public class MessageSenderService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    GoogleApiClient client;
    /**
     * Both onStartCommand and flushPendingTasks synchronize on this queue, so adding and draining
     * never interleave.
     */
    private final LinkedBlockingDeque<Runnable> pendingTasks = new LinkedBlockingDeque();
    private Handler taskHandler;
    private Handler idleHandler;

    public static void sendMessage(String path, String content) {
        content = TextUtils.isEmpty(content) ? "" : content;

        Context context = GlobalApplication.getInstance();
        Intent intent = new Intent(context, MessageSenderService.class);
        intent.putExtra("dp", path);
        intent.putExtra("mc", content);
        context.startService(intent);
    }

    public static void sendMessage(String path) {
        sendMessage(path, "");
    }

    /**
     * Clearing idleHandler first keeps only the latest deadline. A send that is flushed 8 seconds
     * after an earlier flush moves the stop to 10 seconds after the second flush.
     */
    private void scheduleSelfStop(int delayInMilliSeconds) {
        this.idleHandler.removeCallbacksAndMessages(null);
        this.idleHandler.postDelayed(new Runnable() {
            public void run() {
                stopSelf();
            }
        }, delayInMilliSeconds);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();

        this.idleHandler = new Handler();
        this.taskHandler = new Handler();
        this.client = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    public void onDestroy() {
        // Posts any tasks still queued, for example after a failed connection, before the client
        // is disconnected.
        flushPendingTasks();

        if (this.idleHandler != null) {
            this.idleHandler.removeCallbacksAndMessages(null);
        }

        if ((this.client != null) && (this.client.isConnected())) {
            this.client.disconnect();
        }
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this.pendingTasks) {
            try {
                final String path = intent.getStringExtra("dp");
                final String content = intent.getStringExtra("mc");

                // Path and content are captured when the intent arrives. If reading them throws,
                // nothing is queued, but the connect or flush below still runs.
                this.pendingTasks.add(new Runnable() {
                    public void run() {
                        WearMessageSender.send(client, path, content);
                    }
                });
            } catch (Exception ignored) {}
        }

        // Otherwise the task waits in the queue until onConnected below flushes it.
        if (this.client.isConnected()) {
            flushPendingTasks();
        } else {
            this.client.connect();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void onConnected(Bundle connectionHint) {
        flushPendingTasks();
    }

    public void onConnectionSuspended(int cause) {
        // Reconnecting leaves queued tasks waiting for onConnected, so none are dropped while the
        // connection is suspended.
        this.client.connect();
    }

    public void onConnectionFailed(ConnectionResult result) {
        // Tasks stay queued; a later sendMessage calls connect again, otherwise the service stops
        // after 10 seconds and onDestroy posts what remains.
        scheduleSelfStop(10000);
    }

    private void flushPendingTasks() {
        synchronized (this.pendingTasks) {
            while (this.pendingTasks.size() > 0) {
                this.taskHandler.post(this.pendingTasks.poll());
            }
        }
        scheduleSelfStop(10000);
    }
}
