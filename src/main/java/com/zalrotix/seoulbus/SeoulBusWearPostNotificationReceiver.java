/*
 * Turns arrival-data broadcasts into a single status notification and removes it on a cancel
 * broadcast. onReceive parses the "ad" string extra into a BusArrivalMessage and posts a
 * notification titled with the route name. The text depends on whether the bus is arriving soon,
 * and the "sn" extra decides whether notification defaults are applied. Posting and cancelling
 * share NOTIFICATION_ID, so each new arrival update replaces the previous one rather than adding
 * another.
 */
package com.zalrotix.seoulbus;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalrotix.seoulbus.model.BusArrivalMessage;

public class SeoulBusWearPostNotificationReceiver extends BroadcastReceiver {
    /**
     * Used by both the post and cancel paths; if only one side changed, cancel could no longer
     * remove the posted notification.
     */
    public static final int NOTIFICATION_ID = 1004;

    public SeoulBusWearPostNotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A null or empty action is ignored, so neither branch runs.
        if (TextUtils.isEmpty(action) == false) {
            if (action.equals("com.zalrotix.seoulbus.SHOW_NOTIFICATION")) {
                String arrivalData  = intent.getStringExtra("ad");
                boolean soonNotice  = intent.getBooleanExtra("sn", false);
                BusArrivalMessage arrivalMessage = new BusArrivalMessage(arrivalData);

                // Requires remaining stations and route id other than -1 and a non-empty route
                // name; otherwise nothing is posted and any notification already shown stays as it
                // was.
                if (arrivalMessage.getRemainingStations() != -1
                        && arrivalMessage.getRouteId() != -1
                        && !TextUtils.isEmpty(arrivalMessage.getRouteName())) {
                    String routeName = arrivalMessage.getRouteName();

                    if (!TextUtils.isEmpty(arrivalMessage.getRouteDetail())) {
                        // For example, name "7016" with detail "X" gives the title "7016 (X)".
                        routeName += " (" + arrivalMessage.getRouteDetail() + ")";
                    }

                    String arrivalMessageText = null;
                    // The soon text fills in only the remaining stations, while the normal text
                    // takes the arrival time first and then the stations.
                    if (arrivalMessage.isArrivingSoon()) {
                        arrivalMessageText = context.getString(R.string.notification_arrives_soon_message
                                , String.valueOf(arrivalMessage.getRemainingStations()));
                    }
                    else {
                        arrivalMessageText = context.getString(R.string.notification_message
                                , String.valueOf(arrivalMessage.getArrivalTime())
                                , String.valueOf(arrivalMessage.getRemainingStations()));

                    }

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "4_GeNeRaL");

                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    mBuilder.setTicker(arrivalMessageText);
                    mBuilder.setContentTitle(routeName);
                    mBuilder.setContentText(arrivalMessageText);
                    // A missing "sn" extra reads as false, so plain updates are built without
                    // these defaults.
                    if (soonNotice) {
                        mBuilder.setDefaults(6);
                    }

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Reusing the same ID replaces any earlier arrival notification in place.
                    notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                }
            }
            else if (action.equals("com.zalrotix.seoulbus.CANCEL_NOTIFICATION")) {
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_ID);
            }
        }

    }
}
