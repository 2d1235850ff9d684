/*
 * Turns the arrival response into a screen. It parses the JSON into an arrival list and picks the
 * entry for the push's order. If MainActivity is active it starts SchePopupActivity; otherwise it
 * starts MainActivity with the popup start destination. Bus, stop, arrival, time and schedule go
 * along as serialized extras. Every outcome (success, thrown exception, API error or failure) ends
 * by releasing the wake lock held on the original push intent.
 */
package com.zalrotix.seoulbus.gcm;

import android.content.Intent;

import com.zalrotix.seoulbus.alarm.sche.SchePopupActivity;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusStop;

import java.util.List;

import arrival.ArrivalListUtils;
import callback.ArrivalCallback;
import util.JsonUtil;

class ScheLoadResponseListener extends ArrivalCallback {
  final ScheLoadCallback outer;
  final Bus bus;
  final BusStop stop;

  ScheLoadResponseListener(ScheLoadCallback outer, Bus bus, BusStop stop) {
    this.outer = outer;
    this.bus = bus;
    this.stop = stop;
  }

  @Override
  public void onSuccess(String json) {
    List arrivals;
    try {
      arrivals = JsonUtil.parse(JsonUtil.JsonMode.COMMON, json, new ArrivalListTypeReference(this));
      // Picks the arrival for the stop order; if this returns null, arrival.serialize() below
      // throws, and the catch shows the failure notification instead.
      BusArrival arrival = ArrivalListUtils.findArrival(arrivals,
          outer.order.intValue());
      // The list is recycled only after the chosen arrival has been taken from it.
      ArrivalListUtils.recycle(arrivals);

      Intent intent;
      if (MainActivity.isMainActive()) {
        intent = new Intent(GlobalApplication.getInstance(), SchePopupActivity.class);
      } else {
        intent = new Intent(GlobalApplication.getInstance(), MainActivity.class);
      }

      // NEW_TASK is needed because the activity is started from the application context, not from
      // an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("ESUS", MainActivity.StartDestination.SCHE_POPUP.code);
      intent.putExtra("EB", bus.serialize());
      intent.putExtra("EBS", stop.serialize());
      intent.putExtra("EO", outer.order);
      intent.putExtra("ESBA", arrival.serialize());
      intent.putExtra("EST", outer.time);
      intent.putExtra("ES", outer.sche.serialize());
      GlobalApplication.getInstance().startActivity(intent);
    } catch (Exception e) {
      outer.service.showArrivalFailure(outer.stopName, outer.stopId, outer.lineName, outer.lineId,
          outer.order);
    } finally {
      // Runs on both the started and the failed path, so the push intent is released exactly once
      // here.
      GcmBroadcastReceiver.completeWakefulIntent(outer.intent);
    }
  }

  @Override
  public void onError(ApiError error) {
    outer.service.showArrivalFailure(outer.stopName, outer.stopId, outer.lineName, outer.lineId,
        outer.order);
    GcmBroadcastReceiver.completeWakefulIntent(outer.intent);
  }

  @Override
  public void onFailure() {
    outer.service.showArrivalFailure(outer.stopName, outer.stopId, outer.lineName, outer.lineId,
        outer.order);
    GcmBroadcastReceiver.completeWakefulIntent(outer.intent);
  }
}
