/*
 * Receives the stop and line lookup that GcmIntentService started. When both are found, it
 * requests live arrivals for the push's stop, line and order. It passes itself to
 * ScheLoadResponseListener so that listener can reach all the push data kept in these fields.
 */
package com.zalrotix.seoulbus.gcm;

import android.content.Intent;

import com.zalrotix.seoulbus.common.StopBusLoader;
import com.zalrotix.seoulbus.model.api.Sche;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;

import request.ArrivalRequest;

@SuppressWarnings("LambdaConversionCanBeUsed")
class ScheLoadCallback implements StopBusLoader.BusLookupListener {
  final GcmIntentService service;
  final String stopId;
  final String lineId;
  final Integer order;
  final Short time;
  final Sche sche;
  final String stopName;
  final String lineName;
  final Intent intent;

  ScheLoadCallback(GcmIntentService service, String stopId, String lineId, Integer order,
      Short time, Sche sche, String stopName, String lineName, Intent intent) {
    this.service = service;
    this.stopId = stopId;
    this.lineId = lineId;
    this.order = order;
    this.time = time;
    this.sche = sche;
    this.stopName = stopName;
    this.lineName = lineName;
    this.intent = intent;
  }

  @Override
  public void onLoaded(BusStop stop, Bus bus) {
    // A null stop or bus is handled the same way as a failed lookup.
    if (stop != null && bus != null) {
      new ArrivalRequest(stopId, lineId, order.intValue(),
          new ScheLoadResponseListener(this, bus, stop)).execute();
    } else {
      onFailed();
    }
  }

  @Override
  public void onFailed() {
    // On failure the notification is shown first, and then the wake lock taken by
    // GcmBroadcastReceiver is released.
    service.showArrivalFailure(stopName, stopId, lineName, lineId, order);
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }
}
