/*
 * Camera control contract for a map view, with every call keyed by view name. Changes are passed
 * as plain numbers and flags rather than objects: x and y for position, a zoom level, rotation and
 * tilt values paired with use flags, and the after, animation and blocking flags with a duration.
 */
package com.kakao.vectormap.internal;

import com.kakao.vectormap.CameraPosition;
import com.kakao.vectormap.MapPoint;

interface IMapCameraController {
    CameraPosition getCameraPosition(String viewName);

    void newCameraPosition(String viewName, double x, double y, int zoomLevel, boolean useRotation, double rotation,
                           boolean useTilt, double tilting, boolean after, boolean animation, boolean blocking, int duration);

    void newCenterPoint(String viewName, double x, double y, int zoomLevel, boolean after, boolean animation,
                        boolean blocking, int duration);

    void newCameraAngle(String viewName, boolean useRotation, double rotation, boolean useTilt, double tilting,
                        boolean animation, boolean blocking, int duration);

    void setEnableCameraAnimation(String viewName, boolean enable);

    void setZoomLevel(String viewName, int zoomLevel, boolean after, boolean animation, int duration);

    int getZoomLevel(String viewName);

    void zoomIn(String viewName, boolean after, boolean animation, int duration);

    void zoomOut(String viewName, boolean after, boolean animation, int duration);

    void setRotation(String viewName, double theta, boolean after, boolean animation, int duration);

    double getRotationAngle(String viewName);

    void setTilting(String viewName, double theta, boolean after, boolean animation, int duration);

    double getTiltAngle(String viewName);

    /**
     * Takes integer x and y, unlike the double coordinates of the camera moves.
     */
    MapPoint getMapPoint(String viewName, int x, int y);

    /**
     * The virtual viewport is given as left, top, right and bottom edges.
     */
    void setVirtualViewport(String viewName, int left, int top, int right, int bottom);

    /**
     * Both this and fitMapPoints take a bounding box as minX, minY, maxX, maxY plus padding in
     * pixels; fitMapPoints adds a maxZoom limit.
     */
    boolean canShowMapPoints(String viewName, double minX, double minY, double maxX, double maxY, int paddingInPx);

    void fitMapPoints(String viewName, double minX, double minY, double maxX, double maxY, int paddingInPx,
                      int maxZoom, boolean animation, boolean after, boolean blocking, int duration);
}
