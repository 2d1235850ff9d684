package com.kakao.vectormap;

/** Stand-in for the map SDK's scale bar: keeps its position as plain state; nothing is drawn. */
public final class ScaleBar {
    private int alignment;
    private float x;
    private float y;

    ScaleBar() {
    }

    /** Places the bar at (x, y), given as fractions of the viewport, with the given alignment code. */
    public void setPosition(int alignment, float x, float y) {
        this.alignment = alignment;
        this.x = x;
        this.y = y;
    }
}
