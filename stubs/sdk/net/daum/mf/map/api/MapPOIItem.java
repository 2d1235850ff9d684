/*
 * Keeps each marker setting in a field with no checks; only the point, name and user object can be
 * read back.
 */
package net.daum.mf.map.api;

/** Stand-in for the legacy map SDK's marker: its point, name, image and user object as plain state; draws nothing. */
public class MapPOIItem {
    public enum MarkerType {
        BluePin, RedPin, YellowPin, CustomImage
    }

    public enum CalloutBalloonButtonType {
        MainButton, LeftSideButton, RightSideButton
    }

    private MapPoint mapPoint;
    private String itemName;
    private MarkerType markerType = MarkerType.BluePin;
    private int customImageResourceId;
    private boolean customImageAutoscale = true;
    private Object userObject;

    public void setMapPoint(MapPoint mapPoint) {
        this.mapPoint = mapPoint;
    }

    public MapPoint getMapPoint() {
        return mapPoint;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }

    public void setMarkerType(MarkerType markerType) {
        this.markerType = markerType;
    }

    public void setCustomImageResourceId(int resourceId) {
        this.customImageResourceId = resourceId;
    }

    public void setCustomImageAutoscale(boolean autoscale) {
        this.customImageAutoscale = autoscale;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return userObject;
    }
}
