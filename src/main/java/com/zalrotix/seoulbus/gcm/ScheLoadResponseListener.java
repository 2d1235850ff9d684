package com.zalrotix.seoulbus.gcm;

import android.content.Intent;

import com.zalrotix.seoulbus.alarm.sche.SchePopupActivity;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.util.JsonUtils;
import com.zalrotix.seoulbus.util.MapperType;
import com.zalrotix.seoulbus.http.listener.ResponseListener;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.main.LaunchScreen;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusStop;

import java.util.List;

/**
 * Handles the arrival response. Each callback ends by completing the wakeful intent exactly once.
 */
class ScheLoadResponseListener extends ResponseListener {
  final ScheLoadCallback outer;
  final Bus bus;
  final BusStop stop;

  ScheLoadResponseListener(ScheLoadCallback outer, Bus bus, BusStop stop) {
    this.outer = outer;
    this.bus = bus;
    this.stop = stop;
  }

  @Override
  public void onSuccess(String s) {
    List array;
    try {
      // Any parse or conversion error falls through to the failure notification.
      array = JsonUtils.parse(MapperType.COMMON, s, new ArrivalListTypeReference(this));
      BusArrival arrival = com.zalrotix.seoulbus.model.ArrivalUtils.toBusArrival(array,
          outer.order.intValue());
      com.zalrotix.seoulbus.model.ArrivalUtils.handleArrivals(array);

      Intent intent;
      // The popup opens directly while MainActivity is active; otherwise MainActivity is started
      // with the same extras.
      if (MainActivity.isActive()) {
        intent = new Intent(GlobalApplication.getInstance(), SchePopupActivity.class);
      } else {
        intent = new Intent(GlobalApplication.getInstance(), MainActivity.class);
      }

      intent.putExtra("ESUS", LaunchScreen.SCHE_POPUP.value);
      intent.putExtra("EB", bus.serialize());
      intent.putExtra("EBS", stop.serialize());
      // Integer and Short pick the Serializable overload of putExtra, so readers must use
      // getSerializableExtra.
      intent.putExtra("EO", outer.order);
      intent.putExtra("ESBA", arrival.serialize());
      intent.putExtra("EST", outer.time);
      intent.putExtra("ES", outer.sche.serialize());
      GlobalApplication.getInstance().startActivity(intent);
    } catch (Exception e) {
      outer.service.showArrivalFailure(outer.stopName, outer.stopId, outer.lineName, outer.lineId,
          outer.order);
    } finally {
      // Releases the wake lock on success and on failure alike.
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
