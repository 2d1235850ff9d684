/*
 * A RecyclerView that turns off the item change animation and refreshes a range of adapter items
 * when told to. Through FavoriteAdapter.RangeChangeListener it receives an inclusive start and
 * end, and redraws those items 100 ms later.
 */
package com.zalrotix.seoulbus.home;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

public class FavoriteRecyclerView extends RecyclerView implements FavoriteAdapter.RangeChangeListener {

    /**
     * Casting the item animator assumes the default SimpleItemAnimator is still in place when the
     * view is built.
     */
    public FavoriteRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // disableChangeAnimation
        ((SimpleItemAnimator)getItemAnimator()).setSupportsChangeAnimations(false);
    }

    @Override
    public void onItemRangeChanged(final int start, final int end) {
        // 100ms 뒤에 start ~ end 범위(양 끝 포함)의 아이템을 갱신
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Adapter adapter = getAdapter();
                if (adapter == null) {
                    return;
                }
                // The end is inclusive, so the count is end-start+1: start 2 and end 5 give 4
                // items (2, 3, 4, 5). The adapter is read when the delayed task runs, so a list
                // with no adapter by then is skipped.
                adapter.notifyItemRangeChanged(start, end-start+1);
            }
        }, 100);
    }
}
