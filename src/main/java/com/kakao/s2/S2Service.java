/*
 * Adds a second event queue on top of S2ServiceLight whose batches are sent together with the
 * device advertising ID. addAdidEvent appends to a list and calls publishEvents once the list
 * reaches mBatchSize. publishEvents first runs the superclass publish, then copies and clears this
 * list under INSTANCE_LOCK. After that it queues a background task that fetches the advertising ID
 * and sends the copied batch through S2Api. The same callback is handed to both the superclass
 * publish and this task.
 */
package com.kakao.s2;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.network.tasks.KakaoResultTask;
import com.kakao.network.tasks.KakaoTaskQueue;
import com.kakao.util.IConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * S2 Service with ADID support
 * 
 */
public class S2Service extends S2ServiceLight {

    /**
     * The synchronized wrapper serialises each single add and size call from addAdidEvent.
     */
    private final List<Event> adidEvents = Collections.synchronizedList(new ArrayList<Event>());

    S2Service(Context context, IConfiguration configuration) {
        super(context, configuration);
    }

    public void addAdidEvent(Event event) {
        addAdidEvent(event, mAddEventCallback);
    }

    public void addAdidEvent(Event event, ResponseCallback<Integer> callback) {
        try {
            adidEvents.add(event);

            // Counted right after the add and before any publish, so the callback gets this count
            // even when publishing then empties the list. For example, with mBatchSize 10 the
            // tenth add reports 10.
            int eventsLeft = adidEvents.size();
            if (eventsLeft >= mBatchSize) {
                // Uses the shared publish callback, not the per-add callback, to report the batch
                // result.
                publishEvents(mPublishCallback);
            }
            if (callback != null) {
                callback.onSuccess(eventsLeft);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(new ErrorResult(e));
            }
        }
    }

    @Override
    public void publishEvents(ResponseCallback<EventsLogResponse> callback) {
        // Runs before this class's own try block, so a failure there goes to the caller uncaught.
        super.publishEvents(callback);

        try {
            final ArrayList<Event> eventsToPublish;
            synchronized (INSTANCE_LOCK) {
                // With nothing queued, no task is started and this part never invokes the
                // callback.
                if (adidEvents.size() == 0) {
                    return;
                }

                // The copy is a fixed batch for the task, and new events can go into the cleared
                // list meanwhile.
                eventsToPublish = new ArrayList<>(adidEvents);
                adidEvents.clear();
            }

            KakaoTaskQueue.getInstance().addTask(new KakaoResultTask<EventsLogResponse>(callback) {
                @Override
                public EventsLogResponse call() throws GooglePlayServicesNotAvailableException, IOException {
                    final AdvertisingIdClient.Info adidInfo;
                    try {
                        // This blocking Play services call runs inside the queued task and not on
                        // the caller's thread.
                        adidInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    } catch (GooglePlayServicesRepairableException e) {
                        // call() declares only two checked exceptions, so the repairable case is
                        // rethrown as an unchecked one.
                        throw new IllegalStateException("Failed to get ADID from the device.", e);
                    }
                    if (adidInfo == null) {
                        throw new IllegalStateException("Failed to get ADID from the device.");
                    }
                    // The second argument is true when the user has not limited ad tracking.
                    final Event captainEvent = new Event(adidInfo.getId(), !adidInfo.isLimitAdTrackingEnabled());

                    return S2Api.getInstance().requestPublishingAdidEvents(configuration, captainEvent, eventsToPublish);
                }
            });

        } catch (Exception e) {
            // Covers failures before the task is queued; errors inside call() are left to
            // KakaoResultTask.
            if (callback != null) {
                callback.onFailure(new ErrorResult(e));
            }
        }
    }
}
