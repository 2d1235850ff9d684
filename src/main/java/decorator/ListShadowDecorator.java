/*
 * Drag-to-reorder with a drawn shadow, in three steps. wrapAdapter records the adapter as the move
 * listener and returns a wrapper, attachRecyclerView installs an ItemTouchHelper, and release
 * detaches it. The callback forwards each position swap to the listener and tracks whether a drag
 * is in progress. It calls onItemDropped exactly once when the drag ends, whether the row is let
 * go or cancel is called.
 */
package decorator;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-to-reorder for a list: a long press lifts a row, which is drawn over a nine-patch shadow
 * while it moves. The adapter given to wrapAdapter must implement MoveListener; the RecyclerView
 * shows the returned wrapper.
 */
public class ListShadowDecorator {

    /** What the list's adapter does when a lifted row passes another and when it is dropped. */
    public interface MoveListener {
        void onItemMove(int from, int to);

        void onItemDropped();
    }

    /**
     * Optional; when null, dragged rows are drawn without a shadow.
     */
    private NinePatchDrawable shadow;
    private MoveListener moveListener;
    private RecyclerView recyclerView;
    private ItemTouchHelper touchHelper;
    /**
     * Set once a drag starts and cleared only when it is reported as dropped. This keeps
     * onItemDropped from firing for selections that were never drags.
     */
    private boolean dragging;

    /**
     * Only vertical drags are allowed and swipe directions are 0, so onSwiped is never expected to
     * act.
     */
    private final ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
            // wrapAdapter must have been called first, or moveListener is null here.
            moveListener.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
            // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking the
            // row at its new position.
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            // The OR means a later idle-state callback cannot clear the flag; only clearView or
            // cancel resets it.
            dragging |= actionState == ItemTouchHelper.ACTION_STATE_DRAG;
        }

        @Override
        public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
            super.clearView(rv, holder);
            // clearView also runs for rows that were selected but never dragged. The flag filters
            // those out.
            if (dragging) {
                dragging = false;
                moveListener.onItemDropped();
            }
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Drawn only while the finger is down, so the shadow vanishes during the settle
            // animation after release.
            if (isCurrentlyActive && shadow != null) {
                View v = holder.itemView;
                Rect pad = new Rect();
                shadow.getPadding(pad);
                int left = v.getLeft() + (int) dX;
                int top = v.getTop() + (int) dY;
                // Worked example: a row at left 0, top 100, 300 by 80, dragged dY 50 with 8 px
                // padding on each side gets shadow bounds (-8, 142, 308, 238).
                shadow.setBounds(left - pad.left, top - pad.top, left + v.getWidth() + pad.right, top + v.getHeight() + pad.bottom);
                shadow.draw(c);
            }
            // Called after the shadow is drawn, so the row paints on top of it.
            super.onChildDraw(c, rv, holder, dX, dY, actionState, isCurrentlyActive);
        }
    };

    public void setShadowDrawable(NinePatchDrawable shadow) {
        this.shadow = shadow;
    }

    public RecyclerView.Adapter wrapAdapter(RecyclerView.Adapter adapter) {
        // Throws ClassCastException if the adapter does not implement MoveListener.
        moveListener = (MoveListener) adapter;
        return new WrapperAdapter(adapter);
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // A new helper each call; calling this twice without release leaves the earlier helper
        // attached.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /** Ends a drag in progress: the row stays where it is and counts as dropped. */
    public void cancel() {
        if (touchHelper != null && dragging) {
            // Detaching and reattaching the helper drops the row it is holding, which ends the
            // drag without a clearView-based drop.
            touchHelper.attachToRecyclerView(null);
            touchHelper.attachToRecyclerView(recyclerView);
            dragging = false;
            moveListener.onItemDropped();
        }
    }

    public void release() {
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
        }
        // After this, cancel does nothing because touchHelper is null.
        touchHelper = null;
        recyclerView = null;
    }

    /** Shows an adapter unchanged and passes its change notices on, until released. */
    public static class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private RecyclerView.Adapter<RecyclerView.ViewHolder> inner;
        /**
         * Forwards the inner adapter's change notices so the RecyclerView, which sees only the
         * wrapper, updates.
         */
        private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { notifyDataSetChanged(); }
            @Override public void onItemRangeChanged(int start, int count) { notifyItemRangeChanged(start, count); }
            @Override public void onItemRangeInserted(int start, int count) { notifyItemRangeInserted(start, count); }
            @Override public void onItemRangeRemoved(int start, int count) { notifyItemRangeRemoved(start, count); }
            @Override public void onItemRangeMoved(int from, int to, int count) { notifyItemMoved(from, to); }
        };

        @SuppressWarnings("unchecked")
        WrapperAdapter(RecyclerView.Adapter adapter) {
            inner = adapter;
            // Must be undone with release, or the inner adapter keeps notifying this wrapper.
            inner.registerAdapterDataObserver(observer);
        }

        public RecyclerView.Adapter getWrappedAdapter() {
            return inner;
        }

        /**
         * Safe to call twice; the null check makes the second call a no-op.
         */
        public void release() {
            if (inner != null) {
                inner.unregisterAdapterDataObserver(observer);
                inner = null;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            inner.onBindViewHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            // Returns 0 once released so the RecyclerView asks for no rows; the other methods use
            // inner directly.
            return inner == null ? 0 : inner.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }
    }
}
