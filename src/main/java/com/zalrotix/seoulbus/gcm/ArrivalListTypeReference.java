/*
 * Holds the generic type List<BusVehicleArrival> so the JSON parser can build typed arrival lists
 * at runtime.
 */
package com.zalrotix.seoulbus.gcm;

import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

@SuppressWarnings("ClassExtendsConcreteCollection")
class ArrivalListTypeReference extends TypeReference<List<BusVehicleArrival>> {
  ArrivalListTypeReference(ScheLoadResponseListener ignore) {
  }
}
