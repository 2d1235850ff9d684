package com.zalrotix.util;

import android.util.SparseLongArray;

/** Positions packed into a long, kept by an int key (a view's hash code). */
public class PositionMap {
    private final SparseLongArray positions = new SparseLongArray();

    public void put(int key, long position) {
        positions.put(key, position);
    }

    public long get(int key, long valueIfAbsent) {
        return positions.get(key, valueIfAbsent);
    }

    public void remove(int key) {
        positions.delete(key);
    }
}
