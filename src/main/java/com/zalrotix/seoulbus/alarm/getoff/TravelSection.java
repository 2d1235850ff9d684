/*
 * Holds one stop-to-stop leg: its start and end stops, its ordered road edges, and their total
 * length, serialized to JSON. The three-argument constructor sums the edge lengths. dump logs the
 * stop names and vertex coordinates.
 */
package com.zalrotix.seoulbus.alarm.getoff;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.LineSegment;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;
import util.Logger;

import java.util.List;

public class TravelSection implements JSONSerializable {

  @JsonProperty("from")
  private BusStop mStartBusStop;

  @JsonProperty("to")
  private BusStop mEndBusStop;

  /**
   * Stays 0 from the no-arg constructor unless JSON binding fills it.
   */
  @JsonProperty("section_length")
  private double mSectionLength;

  @JsonProperty("edges")
  private List<LineSegment> mEdges;

  @JsonIgnore
  public List<LineSegment> getEdges() {
    return mEdges;
  }

  @JsonIgnore
  public BusStop getEndBusStop() {
    return mEndBusStop;
  }

  @JsonIgnore
  public double getSectionLength() {
    return mSectionLength;
  }

  @JsonIgnore
  public BusStop getStartBusStop() {
    return mStartBusStop;
  }

  public TravelSection() {
    mStartBusStop = null;
    mEndBusStop = null;
    mEdges = null;
    mSectionLength = 0;
  }

  /**
   * edges must not be null, since the length loop iterates it.
   */
  public TravelSection(BusStop startBusStop, BusStop endBusStop, List<LineSegment> edges) {
    mStartBusStop = startBusStop;
    mEndBusStop = endBusStop;
    mEdges = edges;
    mSectionLength = 0;

    for (LineSegment edge : edges) {
      mSectionLength += edge.getLength();
    }
  }

  @JsonIgnore
  public void dump() {
    StringBuilder sb = new StringBuilder();

    sb.append(mStartBusStop.getName());
    sb.append(" ~ ");
    sb.append(mEndBusStop.getName());
    sb.append("\n");

    for (int i = 0; i < mEdges.size(); i++) {
      LineSegment edge = mEdges.get(i);
      sb.append(edge.getStart().getX());
      sb.append(",");
      sb.append(edge.getStart().getY());
      sb.append("|");

      if (i == mEdges.size() - 1) {
        sb.append(edge.getEnd().getX());
        sb.append(",");
        sb.append(edge.getEnd().getY());
      }
    }

    Logger.log(sb.toString());
  }

  public String serialize() {
    return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
  }
}
