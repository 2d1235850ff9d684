package com.zalrotix.seoulbus.ui;

/** Told of a drag in DashboardEditableLayout: its start, a move or a drop on the delete zone, its end. */
public interface EditListener {
    void onDragStart();

    void onMove(int fromIndex, int toIndex);

    void onDrop(int toIndex);

    void onDragEnd();
}
