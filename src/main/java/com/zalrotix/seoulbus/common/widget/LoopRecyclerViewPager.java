/*
 * Makes a RecyclerView pager scroll endlessly: the adapter is wrapped in a LoopAdapter that
 * presents a very large virtual range, and virtual positions map back to real ones by modulo of
 * the real item count. After an adapter is set or swapped, the pager jumps to a middle position
 * that is a multiple of that count, so it shows real item 0 with room to scroll far either way.
 */
package com.zalrotix.seoulbus.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import pager.LoopAdapter;

public class LoopRecyclerViewPager extends RecyclerViewPager {

    public LoopRecyclerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopRecyclerViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Position near the middle of the virtual range, aligned to the first real item.
    private int getMiddlePosition() {
        final int length = getRealItemCount();
        int currentPosition = Integer.MAX_VALUE / 2;

        if (length > 0) {
            // Example: Integer.MAX_VALUE / 2 is 1073741823; with 5 items the remainder is 3,
            // giving 1073741820, which maps to real position 0. With no items the unaligned
            // midpoint is returned.
            int diff = Integer.MAX_VALUE / 2 % length;
            if (diff != 0) {
                currentPosition = Integer.MAX_VALUE / 2 - diff;
            }
        }

        return currentPosition;
    }

    @Override
    @NonNull
    protected WrappedAdapter wrapAdapter(RecyclerView.Adapter adapter) {
        // An adapter that is already a LoopAdapter is used as is rather than wrapped twice.
        return adapter instanceof LoopAdapter
                ? (LoopAdapter) adapter
                : new LoopAdapter<>(this, adapter);
    }

    public int getRealCurrentPosition() {
        return toRealPosition(getCurrentPosition());
    }

    private int getRealItemCount() {
        return ((LoopAdapter) getWrapperAdapter()).getRealItemCount();
    }

    public int toRealPosition(int position) {
        // With zero real items this divides by zero and throws ArithmeticException.
        return position % getRealItemCount();
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);
        // Uses the superclass scroll so the pager starts at the aligned midpoint right after the
        // adapter changes.
        super.scrollToPosition(getMiddlePosition());
    }

    @Override
    public void swapAdapter(RecyclerView.Adapter adapter, boolean removeAndRecycleExistingViews) {
        super.swapAdapter(adapter, removeAndRecycleExistingViews);
        super.scrollToPosition(getMiddlePosition());
    }
}
