/*
 * Sends text messages to every connected Wearable node, with each start request supplying a path
 * ("mp") and data ("md"). Every onStartCommand wraps its request in a task and adds it to a shared
 * queue. If the client is connected, the queue is flushed at once; otherwise the service connects
 * and onConnected flushes it. A flush posts the queued tasks to a handler on the thread that
 * created the service. Every flush or failed connection restarts a ten-second timer that stops the
 * service.
 */
package com.zalrotix.seoulbus.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.LinkedBlockingDeque;

public class MessageSenderService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Holds tasks until a connection exists; this deque is also the lock shared by the queue, the
     * requeue and the flush.
     */
    private final LinkedBlockingDeque<Runnable> pendingTasks = new LinkedBlockingDeque<Runnable>();
    private Handler stopHandler;
    private Handler taskHandler;
    GoogleApiClient apiClient;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both handlers are created in onCreate, so they use that thread's looper, and the tasks
        // and the stop run there in post order.
        stopHandler = new Handler();
        taskHandler = new Handler();
        apiClient = new GoogleApiClient.Builder(MessageSenderService.this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    @Override
    public void onDestroy() {
        // Flushing first means the stop the flush schedules is removed by the next step.
        flushQueue();
        if(stopHandler != null) {
            stopHandler.removeCallbacksAndMessages(null);
        }
        if(apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If the intent is null, reading its extras throws inside this try and is ignored, so
        // nothing is queued for that start.
        synchronized (pendingTasks) {
            try {

                //큐에 쌓아두었다가 처리한다.
                final String messagePath = intent.getStringExtra("mp");
                final String messageData = intent.getStringExtra("md");

                pendingTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Without a connection the task goes back to the queue for onConnected.
                            if (!apiClient.isConnected()) {
                                synchronized (pendingTasks) {
                                    // Putting the task at the front keeps it ahead of later
                                    // requests, and the next onConnected flush posts it again.
                                    pendingTasks.addFirst(this);
                                }
                                Log.w("bus-wear", "Sender - not connected, task requeued");
                                return;
                            }
                            // A null or empty path sends nothing, and null data is sent as an
                            // empty payload.
                            if (!TextUtils.isEmpty(messagePath)) {
                                final String data = messageData == null ? "" : messageData;
                                Wearable.NodeApi.getConnectedNodes(apiClient)
                                        .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                                            @Override
                                            public void onResult(NodeApi.GetConnectedNodesResult result) {
                                                // Each node gets the same bytes; if no node is
                                                // connected, nothing is sent and no error is logged.
                                                for (Node
                                                        node : result.getNodes()) {
                                                    Wearable.MessageApi.sendMessage(apiClient,
                                                            node.getId(), messagePath, data.getBytes());
                                                }
                                            }
                                        });
                            }

                        } catch (Exception e) {
                            Log.w("bus-wear", "Sender - send failed", e);
                        }
                    }
                });

            } catch (Exception ignored) {
            }
        }
        Log.d("bus-wear", "Sender - queued: " + pendingTasks.size());

        if (apiClient.isConnected()) {
            flushQueue();
        } else {
            // Several starts before the connection completes only add to the queue, and one
            // onConnected flush posts them all in order.
            apiClient.connect();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConnected(Bundle bundle) {
        flushQueue();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Nothing is retried here, so queued tasks stay unsent unless a later start reconnects
        // before the stop fires.
        scheduleStop(10000);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting leads to onConnected, which flushes any tasks requeued while suspended.
        apiClient.connect();
    }

    private void flushQueue() {
        synchronized (pendingTasks) {
            while (pendingTasks.size() > 0) {
                taskHandler.post(pendingTasks.poll());
            }
        }
        scheduleStop(10000);
    }

    private void scheduleStop(int millis) {
        // Clearing first makes the newest call win: a flush at 0 s and another at 4 s stop the
        // service at 14 s, not 10 s.
        stopHandler.removeCallbacksAndMessages(null);
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, millis);
    }
}
