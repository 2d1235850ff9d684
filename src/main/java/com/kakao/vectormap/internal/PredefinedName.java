/*
 * Translates between PoiType and the native engine. getPOIType asks MapEngineController for the
 * engine's string for a type's numeric value, and getEnum maps a numeric value back to a PoiType
 * constant by comparing it with each constant's getValue() in turn.
 */
package com.kakao.vectormap.internal;

import com.kakao.vectormap.PoiType;

final class PredefinedName
{
  static String getPOIType(PoiType type)
  {
    return MapEngineController.getPredefinedPoiTypeString(type.getValue());
  }

  /**
   * The constants are tried in a fixed order, so if two of them shared a value the earlier one
   * would win. E.g. passing PoiType.CCTV.getValue() returns PoiType.CCTV, so a round trip gives
   * back the same constant.
   */
  static PoiType getEnum(int value)
  {
    if (value == PoiType.Unknown.getValue()) {
      return PoiType.Unknown;
    }
    if (value == PoiType.CurrentPositionMarker.getValue()) {
      return PoiType.CurrentPositionMarker;
    }
    if (value == PoiType.HighlightMarker.getValue()) {
      return PoiType.HighlightMarker;
    }
    if (value == PoiType.SearchMarker.getValue()) {
      return PoiType.SearchMarker;
    }
    if (value == PoiType.CCTV.getValue()) {
      return PoiType.CCTV;
    }
    if (value == PoiType.BusStopMarker.getValue()) {
      return PoiType.BusStopMarker;
    }
    if (value == PoiType.Accident.getValue()) {
      return PoiType.Accident;
    }
    if (value == PoiType.RoutePoint.getValue()) {
      return PoiType.RoutePoint;
    }
    if (value == PoiType.FavoritePlace.getValue()) {
      return PoiType.FavoritePlace;
    }
    if (value == PoiType.Address.getValue()) {
      return PoiType.Address;
    }
    if (value == PoiType.BusStop.getValue()) {
      return PoiType.BusStop;
    }
    if (value == PoiType.SubwaySymbol.getValue()) {
      return PoiType.SubwaySymbol;
    }
    if (value == PoiType.SubwayEntrance.getValue()) {
      return PoiType.SubwayEntrance;
    }
    if (value == PoiType.Platform.getValue()) {
      return PoiType.Platform;
    }
    if (value == PoiType.Land.getValue()) {
      return PoiType.Land;
    }
    if (value == PoiType.Bicycle.getValue()) {
      return PoiType.Bicycle;
    }
    if (value == PoiType.Landmark.getValue()) {
      return PoiType.Landmark;
    }
    if (value == PoiType.Place.getValue()) {
      return PoiType.Place;
    }
    if (value == PoiType.Climb.getValue()) {
      return PoiType.Climb;
    }
    if (value == PoiType.Sub.getValue()) {
      return PoiType.Sub;
    }
    if (value == PoiType.Dong.getValue()) {
      return PoiType.Dong;
    }
    if (value == PoiType.RoadNumber.getValue()) {
      return PoiType.RoadNumber;
    }
    if (value == PoiType.District.getValue()) {
      return PoiType.District;
    }
    if (value == PoiType.AddrMap.getValue()) {
      return PoiType.AddrMap;
    }
    if (value == PoiType.Background.getValue()) {
      return PoiType.Background;
    }
    if (value == PoiType.NumType.getValue()) {
      return PoiType.NumType;
    }
    // A value that matches none of the listed constants throws here instead of returning Unknown,
    // so callers must handle IllegalArgumentException.
    throw new IllegalArgumentException("No Enum specified for this value");
  }
}
