/*
 * Tracks a rider's progress along an ordered list of stop-to-stop sections by matching each
 * location fix onto the sections' edges. updateLocation clamps the speed, bounds how far the rider
 * could have moved since the last match, and projects the fix onto every edge in a forward window
 * of sections. It keeps projections within MAP_MATCHING_THRESHOLD, measures each one's distance
 * along the network from the previous matched point, and drops those beyond the bound. It then
 * ranks the rest and commits the best. moveToNextSection advances the section cursor and seeds the
 * previous matched point with the new section's first vertex. The indices and distances are
 * serialized; speed, previous point and time are not.
 */
package com.zalrotix.seoulbus.alarm.getoff;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.model.domain.LineSegment;
import com.zalrotix.seoulbus.model.domain.Point;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.kakao.vectormap.Coordinate;

import util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import arrival.ArrivalListUtils;

/**
 * Section and edge indices of -1 mean no section has been entered yet.
 */
public class TravelHandler implements JSONSerializable {

  /** current section index */
  @JsonProperty(value = "current_section")
  private int mCurrentSectionIndex;

  /** current edge index in the section */
  @JsonProperty(value = "current_edge_in_section")
  private int mCurrentEdgeInSectionIndex;

  /** distance above '0' means that first vertex in this section has already passed. */
  @JsonProperty(value = "current_section_traveled_distance")
  private double mCurrentSectionTraveledDistance;

  /**
   * accumulated distance which had been traveled before. it is used to optimize calculation in
   * {@link #getDistanceFromSectionStart(TravelSection, MatchCandidate)}
   */
  @JsonProperty(value = "distance_of_previously_traveled_edges")
  private double mCurrentSectionCompletelyTraveledEdgesDistance;

  /**
   * The no-arg constructor leaves this null, so it must be filled, for example by JSON binding,
   * before any location update or section move.
   */
  @JsonProperty(value = "sections")
  private List<TravelSection> mSections = null;

  /**
   * Floor applied by setCurrentSpeed, so the displacement bound is at least 1 * 10 * 1.5 = 15 once
   * a point has been matched.
   */
  @JsonIgnore
  private static final int MINIMUM_SPEED = 10;

  /**
   * Largest allowed gap between a fix and its projection on an edge, in the units of
   * ArrivalListUtils.getDistance.
   */
  @JsonIgnore
  private static final int MAP_MATCHING_THRESHOLD = 100;

  /**
   * Excluded from JSON, like the two fields below, so a restored handler has no previous point and
   * its first update searches without a displacement bound.
   */
  @JsonIgnore
  private int mCurrentSpeed;

  @JsonIgnore
  private Point mPrevMatchedPoint;

  @JsonIgnore
  private long mPrevElapsedTime;

  public TravelHandler() {
    mCurrentSectionIndex = -1;
    mCurrentEdgeInSectionIndex = -1;
    mCurrentSectionTraveledDistance = 0;
    mCurrentSectionCompletelyTraveledEdgesDistance = 0;
    mCurrentSpeed = 0;
    mPrevElapsedTime = 0;
    mPrevMatchedPoint = null;
  }

  public TravelHandler(List<TravelSection> sections) {
    mCurrentSectionIndex = -1;
    mCurrentEdgeInSectionIndex = -1;
    mCurrentSectionTraveledDistance = 0;
    mCurrentSectionCompletelyTraveledEdgesDistance = 0;
    mCurrentSpeed = 0;
    mPrevElapsedTime = 0;
    mPrevMatchedPoint = null;
    mSections = sections;
  }

  /**
   * On the first fix the previous point is null, so getDistanceOnNetwork returns 0 for every
   * candidate.
   */
  private void calcDistanceFromPreviousMatchingPoint(List<MatchCandidate> candidates) {

    for (MatchCandidate candidate : candidates) {
      candidate.networkDistance = getDistanceOnNetwork(
          mPrevMatchedPoint, mCurrentSectionIndex, mCurrentEdgeInSectionIndex,
          candidate.matchedPoint, candidate.sectionIndex, candidate.edgeIndex);
    }
  }

  /**
   * Lower rank is better. Example: A with network 20 and point 10, B with network 40 and point 5,
   * gives maxima 40 and 10, so A = 0.415 + 1.17 = 1.585 and B = 0.83 + 0.585 = 1.415, and B wins.
   */
  private void calcMatchingQualityRank(List<MatchCandidate> candidates) {
  //
  //                 networkDistance                  pointDistance
  // rank = 0.83 * ------------------  + 1.17 * ----------------------
  //               maxNetworkDistance              maxPointDistance

    double maxNetworkDist = Double.MIN_VALUE;
    // Double.MIN_VALUE is the smallest positive double, so when every distance is 0 the maximum
    // stays positive and each normalized term becomes 0.
    double maxPointDist = Double.MIN_VALUE;

    for (MatchCandidate candidate : candidates) {
      double networkDistance = candidate.networkDistance;

      if (networkDistance > maxNetworkDist) {
        maxNetworkDist = networkDistance;
      }

      double pointDist = candidate.pointDistance;

      if (pointDist > maxPointDist) {
        maxPointDist =  pointDist;
      }
    }

    for (MatchCandidate candidate : candidates) {
      double normalizedNetDist =
          maxNetworkDist > 0 ? candidate.networkDistance / maxNetworkDist : 0;
      double normalizedPointDist =
          maxPointDist > 0 ? candidate.pointDistance / maxPointDist : 0;

      candidate.rank = 0.83 * normalizedNetDist + 1.17 * normalizedPointDist;
    }
  }

  private void eliminateNotFeasibleCandidate(List<MatchCandidate> candidates,
                                             double maximumDisplacement) {
    // After a removal, i is decremented so the element that shifted into slot i is still checked.
    // Candidates with network distance 0 are never removed.
    for (int i = 0; i < candidates.size(); i++) {
      MatchCandidate cand = candidates.get(i);

      if (cand.networkDistance > maximumDisplacement) {
        candidates.remove(i);
        i--;
      }
    }
  }

  /**
   * returns the point on the given edge that is nearest to the given point,
   * or null if there is no edge.
   */
  @JsonIgnore
  private Point findNearestPointOnLineSegment(Point point, LineSegment edge) {

    if (edge == null) {
      return null;
    }

    Point vertex1 = edge.getStart();
    Point vertex2 = edge.getEnd();

    double projectedX;
    double projectedY;

    double px = point.getX() - vertex1.getX();
    double py = point.getY() - vertex1.getY();

    double ex = vertex2.getX() - vertex1.getX();
    double ey = vertex2.getY() - vertex1.getY();

    double dotProduct = px * ex + py * ey;
    double edgeLength2 = ex * ex + ey * ey;
    // ratio is the projection parameter along the edge. For edge (0,0)-(10,0) and point (4,3): dot
    // 40, length² 100, ratio 0.4, giving (4,0). For point (-2,1) the ratio is -0.2, which clamps
    // to (0,0). A zero-length edge gets -1 and returns its start.
    double ratio = edgeLength2 > 0 ? dotProduct / edgeLength2 : -1;

    if (ratio < 0) {
      projectedX = vertex1.getX();
      projectedY = vertex1.getY();
    } else if (ratio > 1) {
      projectedX = vertex2.getX();
      projectedY = vertex2.getY();
    } else {
      projectedX = vertex1.getX() + ratio * ex;
      projectedY = vertex1.getY() + ratio * ey;
    }

    return new Point(projectedX, projectedY);
  }

  /**
   * returns distance from start point of current section to the map-matched point.
   * This value is used for calculating traveled-distance in current section.
   */
  private double getDistanceFromSectionStart(final TravelSection section,
      final MatchCandidate matchCandidate) {
    final double remnantDistance;
    double distance;
    final List<LineSegment> edges = section.getEdges();

    remnantDistance = ArrivalListUtils.getDistance(
        edges.get(matchCandidate.edgeIndex).getStart(), matchCandidate.matchedPoint);

    // The cached sum is reused only for the already-current section and edge. On edge 0 the cache
    // is 0, so the empty loop below recomputes 0.
    if (mCurrentSectionCompletelyTraveledEdgesDistance > 0
        && matchCandidate.sectionIndex == mCurrentSectionIndex
        && matchCandidate.edgeIndex == mCurrentEdgeInSectionIndex) {
      return mCurrentSectionCompletelyTraveledEdgesDistance + remnantDistance;
    }

    distance = 0;

    // Sums the whole edges before the matched one. With edges 30, 50, 20, a match on edge 2 and a
    // remnant of 5, the result is 80 + 5 = 85.
    for (int edgeIndex = 0; edgeIndex < matchCandidate.edgeIndex; edgeIndex++) {
      distance += edges.get(edgeIndex).getLength();
    }
    // Overwrites the shared cache before updateLocation updates the indices it is tied to.
    mCurrentSectionCompletelyTraveledEdgesDistance = distance;

    return mCurrentSectionCompletelyTraveledEdgesDistance + remnantDistance;
  }

  /**
   * returns the distance along the road network from point1 (on the given section and edge)
   * to point2 (on the given section and edge), or 0 if any of them is unknown.
   */
  @JsonIgnore
  private double getDistanceOnNetwork(
      Point point1, int sectionIndex1, int edgeIndex1,
      Point point2, int sectionIndex2, int edgeIndex2) {

    if (point1 == null || sectionIndex1 == -1 || edgeIndex1 == -1 ||
        point2 == null || sectionIndex2 == -1 || edgeIndex2 == -1) {
      return 0;
    }

    double distance = 0;

    // On the same edge the straight-line distance between the two points is used.
    if (sectionIndex1 == sectionIndex2) {
      if (edgeIndex1 == edgeIndex2) {
        return ArrivalListUtils.getDistance(point1, point2);
      }

      final List<LineSegment> edges = mSections.get(sectionIndex1).getEdges();

      distance += ArrivalListUtils.getDistance(point1, edges.get(edgeIndex1).getEnd());

      // Example: edges 1 to 3 of one section give the tail of edge 1, the full length of edge 2,
      // and the head of edge 3 up to point2.
      for (int i = edgeIndex1 + 1; i <= edgeIndex2 - 1; i++) {
        distance += edges.get(i).getLength();
      }
      distance += ArrivalListUtils.getDistance(edges.get(edgeIndex2).getStart(), point2);

      return distance;
    } else {
      // Across sections the sum is: the rest of section 1 from point1, every whole section
      // strictly between, section 2's edges before edgeIndex2, and the head of that edge.
      // Candidates lie at or after the current section.
      final List<LineSegment> edges = mSections.get(sectionIndex1).getEdges();

      distance += ArrivalListUtils.getDistance(point1, edges.get(edgeIndex1).getEnd());

      for (int i = edgeIndex1 + 1; i < edges.size(); i++) {
        distance += edges.get(i).getLength();
      }

      for (int i = sectionIndex1 + 1; i <= sectionIndex2 - 1; i++) {
        distance += mSections.get(i).getSectionLength();
      }

      final List<LineSegment> nextEdges = mSections.get(sectionIndex2).getEdges();
      for (int i = 0; i <= edgeIndex2 - 1; i++) {
        distance += nextEdges.get(i).getLength();
      }
      distance += ArrivalListUtils.getDistance(nextEdges.get(edgeIndex2).getStart(), point2);

      return distance;
    }
  }

  @JsonIgnore
  private double getMaximumDisplacement() {
    // Before any match the bound is unlimited, which also disables the search-window cut below.
    if (mPrevMatchedPoint == null) {
      return Double.MAX_VALUE;
    }

    long curTime = System.currentTimeMillis();
    // Elapsed time is floored to whole seconds, with a minimum of 1. Example: 4 s at speed 20
    // gives 4 * 20 * 1.5 = 120.
    long diffTime = (curTime - mPrevElapsedTime) / 1000;
    if (diffTime < 1) {
      diffTime = 1;
    }

    return diffTime * mCurrentSpeed * 1.5;
  }

  @JsonIgnore
  private int getSearchSpaceLimitSectionIndex(double displacement) {
    if (displacement == Double.MAX_VALUE) {
      return mSections.size();
    }

    double dist = 0;
    int startSectionIndex = mCurrentSectionIndex >= 0 ? mCurrentSectionIndex : 0;

    for (int i = startSectionIndex; i < mSections.size(); i++) {
      dist += mSections.get(i).getSectionLength();
      if (dist > displacement) {
        return i + 2;
      }
    }

    return mSections.size();
  }

  @JsonIgnore
  public TravelSection getCurrentSection() {
    // Null before the first move and after the last section.
    return mCurrentSectionIndex > -1 && mCurrentSectionIndex < mSections.size() ?
               mSections.get(mCurrentSectionIndex) : null;
  }

  public int getCurrentSectionIndex() {
    return mCurrentSectionIndex;
  }

  public double getCurrentSectionTraveledDistance() {
    return mCurrentSectionTraveledDistance;
  }

  @JsonIgnore
  public TravelSection moveToNextSection() {
    mCurrentSectionIndex++;
    mCurrentEdgeInSectionIndex = 0;
    mCurrentSectionTraveledDistance = 0;
    mCurrentSectionCompletelyTraveledEdgesDistance = 0;

    TravelSection nextSection =
        mCurrentSectionIndex < mSections.size() ? mSections.get(mCurrentSectionIndex) : null;

    if (nextSection != null) {
      // sections without edges are reported and skipped
      if (nextSection.getEdges() == null || nextSection.getEdges().size() <= 0) {
        Map<String, String> param = new HashMap<>();
        param.put("type", "invalid_road_network");
        if(nextSection.getStartBusStop()!=null)
          param.put("section_startId",nextSection.getStartBusStop().getId());
        if(nextSection.getEndBusStop()!=null)
          param.put("section_endId",nextSection.getEndBusStop().getId());
        AnalyticsLogger.logEvent("GET_OFF_DEBUG", param);
        // Recursion keeps advancing past empty sections. Past the end it returns null and clears
        // the previous point.
        return moveToNextSection();
      } else {
        mPrevMatchedPoint = nextSection.getEdges().get(0).getStart();
      }
    } else {
      mPrevMatchedPoint = null;
    }
    return nextSection;
  }

  @JsonIgnore
  public void updateLocation(Coordinate coord, int speed) {

    Point point = new Point(coord.getX(), coord.getY());
    setCurrentSpeed(speed);

    double maximumDisplacement = getMaximumDisplacement();

    int curSectionIndex = mCurrentSectionIndex;
    int curEdgeIndex = mCurrentEdgeInSectionIndex;
    // Computed from the raw indices, before the -1 clamp below.
    int searchLimitSectionIndex = getSearchSpaceLimitSectionIndex(maximumDisplacement);

    if (curSectionIndex < 0) {
      curSectionIndex = 0;
    }
    if (curEdgeIndex < 0) {
      curEdgeIndex = 0;
    }

    List<MatchCandidate> candidates = new ArrayList<>();

    for (int sectionIdx = curSectionIndex;
         sectionIdx < mSections.size() &&
         sectionIdx <= searchLimitSectionIndex;
         sectionIdx++) {

      List<LineSegment> edges = mSections.get(sectionIdx).getEdges();
      // A null edge list is skipped. An empty list simply yields no edges.
      if (edges == null) {
        continue;
      }
      // The current section is searched from its current edge onward, so earlier edges are never
      // candidates. Later sections start at edge 0.
      int edgeIdx = sectionIdx == curSectionIndex ? curEdgeIndex : 0;
      for (; edgeIdx < edges.size(); edgeIdx++) {

        Point matchedPoint = findNearestPointOnLineSegment(point, edges.get(edgeIdx));

        double pointDistance = ArrivalListUtils.getDistance(matchedPoint, point);

        if (pointDistance <= MAP_MATCHING_THRESHOLD) {
          MatchCandidate candidate = new MatchCandidate(point);
          candidate.matchedPoint = matchedPoint;
          candidate.pointDistance = pointDistance;
          candidate.sectionIndex = sectionIdx;
          candidate.edgeIndex = edgeIdx;

          candidates.add(candidate);
        }
      }
    }

    // Network distances must exist before elimination, which filters on them.
    calcDistanceFromPreviousMatchingPoint(candidates);

    eliminateNotFeasibleCandidate(candidates, maximumDisplacement);
    // With no candidate, no state changes, not even the timestamp, so the next bound grows with
    // the elapsed time.
    if (candidates.size() < 1) {
      return;
    }
    calcMatchingQualityRank(candidates);

    // Ascending order, so index 0 holds the lowest, best rank.
    Collections.sort(candidates, new Comparator<MatchCandidate>() {
      @Override
      public int compare(MatchCandidate s1, MatchCandidate s2) {
        double diff = s1.rank - s2.rank;
        if (diff == 0) {
          return 0;
        }
        return diff < 0 ? -1 : 1;
      }
    });

    MatchCandidate matchCandidate = candidates.get(0);
    TravelSection curSection = mSections.get(matchCandidate.sectionIndex);
    double remnantDistance = ArrivalListUtils.getDistance(
        (curSection.getEdges().get(matchCandidate.edgeIndex)).getStart(),
        matchCandidate.matchedPoint);

    // never move backwards on the same edge
    if (mCurrentSectionIndex == matchCandidate.sectionIndex
        && mCurrentEdgeInSectionIndex == matchCandidate.edgeIndex
        && mCurrentSectionCompletelyTraveledEdgesDistance + remnantDistance < mCurrentSectionTraveledDistance) {
      return;
    }

    // This call rewrites the edge-distance cache. The backward check above reads the old cache, so
    // it has to run first.
    double distance = getDistanceFromSectionStart(curSection, matchCandidate);

    mCurrentSectionTraveledDistance = distance;
    mCurrentSectionIndex = matchCandidate.sectionIndex;
    mCurrentEdgeInSectionIndex = matchCandidate.edgeIndex;
    mPrevMatchedPoint = matchCandidate.matchedPoint;
    // The timestamp feeds the next getMaximumDisplacement.
    mPrevElapsedTime = System.currentTimeMillis();
  }

  public String serialize() {
    return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
  }

  @JsonIgnore
  private void setCurrentSpeed(int speed) {
    mCurrentSpeed = speed;

    if (mCurrentSpeed < MINIMUM_SPEED) {
      mCurrentSpeed = MINIMUM_SPEED;
    }
  }

  /**
   * Holds one projection of a fix. pointDistance and rank start at Double.MAX_VALUE until they are
   * computed.
   */
  public static class MatchCandidate {
    Point location = null;
    int sectionIndex = -1;
    int edgeIndex = -1;
    Point matchedPoint = null;
    double pointDistance = Double.MAX_VALUE;
    double networkDistance = 0;
    double rank = Double.MAX_VALUE;

    public MatchCandidate(Point loc) {
      location = loc;
    }
  }
}
