/*
 * Adds drag-to-reorder and drag-to-delete to a DashboardLayout. A long click on a non-special
 * child starts a drag: the child moves to the end of the child list and follows the finger, while
 * an empty placeholder of the same height holds its slot in the order. Touch moves swap the
 * placeholder with the child under the finger. Hovering over the special child marks the drop as a
 * delete and tints the dragged view. On release the EditListener is told of a move or a delete,
 * and animateLayoutChanges slides the other children from their old spots to their new ones.
 */
package com.zalrotix.seoulbus.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ViewFlipper;

import com.zalrotix.seoulbus.R;
import com.zalrotix.util.PositionMap;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DashboardEditableLayout extends DashboardLayout implements View.OnLongClickListener {
    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
    static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final Random random = new Random();

    /**
     * Empty view that stands in for the dragged child in the order; it is in the layout only
     * between a long click and the drop.
     */
    final View placeholder;
    /**
     * Last on-screen position of each child, keyed by hashCode and packed as left in the high 32
     * bits plus top.
     */
    final PositionMap lastPositions;
    /**
     * Updated by both touch handlers on every event, so onLongClick can read where the finger is.
     */
    private float[] touchPosition;
    /**
     * Finger position relative to the dragged view's top-left corner at the moment of the long
     * click.
     */
    private float[] dragOffset;
    private boolean overDeleteZone;
    private boolean editable;
    private View dragView;
    /**
     * Child index the dragged view had when the drag began; the placeholder is inserted at this
     * index.
     */
    private int dragStartIndex;
    /**
     * The child tagged special, which serves as the delete zone; addViewAnimated keeps it after
     * the other items.
     */
    private View specialView;
    /**
     * Visibility of the special view before the drag, restored on drop.
     */
    private int savedVisibility;
    private EditListener editListener;

    public DashboardEditableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        placeholder = new View(getContext());
        lastPositions = new PositionMap();
        touchPosition = new float[2];
        dragOffset = new float[2];
        editListener = noOpListener;
        editable = true;

        init();
    }

    public DashboardEditableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        placeholder = new View(getContext());
        lastPositions = new PositionMap();
        touchPosition = new float[2];
        dragOffset = new float[2];
        editListener = noOpListener;
        editable = true;

        init();
    }

    public DashboardEditableLayout(Context context) {
        super(context);
        placeholder = new View(getContext());
        lastPositions = new PositionMap();
        touchPosition = new float[2];
        dragOffset = new float[2];
        editListener = noOpListener;
        editable = true;

        init();
    }

    private void init() {
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setEditListener(EditListener listener) {
        this.editListener = listener;
    }

    /**
     * Inserts before the special view so that it stays last. With animated set, the other children
     * slide to their new spots.
     */
    public void addViewAnimated(View v, boolean animated) {
        // Insert before the special view, if there is one
        super.addView(v, specialView != null ? indexOfChild(specialView) : getChildCount());

        if (animated) {
            animateLayoutChanges();
        }
    }

    public void removeNonSpecialViews() {
        // The children are copied first, because removing while walking by index would shift later
        // children and skip some.
        List<View> viewsToRemove = new ArrayList<View>(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            viewsToRemove.add(v);
        }

        for (View v : viewsToRemove) {
            // Tags are compared by identity. Autoboxed true is Boolean.TRUE, so a tag set with
            // setTag(id, true) matches.
            if (v.getTag(R.id.special) != Boolean.TRUE) {   // skip special strip
                removeView(v);
            }
        }
    }

    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getTag(R.id.special) != Boolean.TRUE)   // skip special strip
                count++;
        }
        return count;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        // The other addView overloads route here, so each ordinary child becomes draggable and the
        // last special child added is remembered.
        if (child.getTag(R.id.special) != Boolean.TRUE)
            child.setOnLongClickListener(this);
        else
            specialView = child;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onLongClick(View v) {
        // A long click is ignored while editing is off, while another drag is running, or while a
        // removal animation runs with the layout disabled.
        if (!editable || dragView != null || !isEnabled())
            return false;

        // Pass along event to listener
        editListener.onDragStart();

        dragView = v;
        dragView.setTag(R.id.hover, true);

        // Read before the placeholder is added, so the placeholder lands at this same index.
        dragStartIndex = indexOfChild(v);

        // Example: a finger at (120, 300) over a child at (100, 260) gives an offset of (20, 40).
        dragOffset[0] = touchPosition[0] - v.getLeft();
        dragOffset[1] = touchPosition[1] - v.getTop();

        // The dragged child moves to the end of the list, so it is drawn over its siblings while
        // the placeholder keeps its slot.
        addView(placeholder, indexOfChild(dragView));
        removeView(dragView);
        addView(dragView);

        // Make the placeholder as high as the dragView
        placeholder.getLayoutParams().height = dragView.getHeight();

        if (specialView != null) {
            savedVisibility = specialView.getVisibility();
            // The delete zone is shown for the whole drag and its flipper is advanced; the drop
            // advances the flipper once more.
            specialView.setVisibility(VISIBLE);

            ViewFlipper flipper = (ViewFlipper) specialView.findViewById(R.id.flipper);
            if (flipper != null)
                flipper.showNext();
        }

        animateLift();

        return true;
    }

    private void animateLift() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Lifted look: 5% larger and partly transparent, undone by animateDrop.
        animatorSet.playTogether(ObjectAnimator.ofFloat(dragView, "scaleX", 1.05f), ObjectAnimator.ofFloat(dragView, "scaleY", 1.05f),
                ObjectAnimator.ofFloat(dragView, "alpha", 0.7f));
        animatorSet.setDuration(200)
                .start();
    }

    private void animateDrop() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(dragView, "scaleX", 1.0f), ObjectAnimator.ofFloat(dragView, "scaleY", 1.0f),
                ObjectAnimator.ofFloat(dragView, "alpha", 1.0f));
        animatorSet.setDuration(200)
                .start();
    }

    /**
     * Shrinks the dragged view to 30%, turns it by a random angle between -45 and 45 degrees and
     * fades it out. The listener does the actual removal when the animation ends.
     */
    private void animateRemove(Animator.AnimatorListener listener) {

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(dragView, "scaleX", 0.3f),
                ObjectAnimator.ofFloat(dragView, "scaleY", 0.3f),
                ObjectAnimator.ofFloat(dragView, "rotation", random.nextFloat() * 90 - 45),
                ObjectAnimator.ofFloat(dragView, "alpha", 0.0f));
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(accelerateInterpolator);
        animatorSet.addListener(listener);
        animatorSet.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Also records points before any drag starts, which is the position onLongClick reads.
        touchPosition[0] = ev.getX();
        touchPosition[1] = ev.getY();
        boolean dragging = dragView != null;
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // While dragging, the layout keeps all events. An UP or CANCEL caught here is passed to
        // onTouchEvent directly, because no later event may reach onTouchEvent and the drop would
        // not be handled.
        if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
            onTouchEvent(ev);
        return dragging;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchPosition[0] = event.getX();
        touchPosition[1] = event.getY();

        if (dragView != null) {

            boolean shouldAnimate = false;
            final ViewFlipper flipper;

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    break;

                case MotionEvent.ACTION_MOVE:
                    // -1 when no child is under the finger, in which case getChildAt returns null.
                    // The dragged view is skipped through its hover tag.
                    final int targetIndex = childIndexAt(event.getX(), event.getY());
                    final View hoverView = getChildAt(targetIndex);

                    // Puts the placeholder back at the start index first, so at most one other
                    // child is ever displaced from its place.
                    if ((hoverView != placeholder || hoverView == null)
                            && getChildAt(dragStartIndex) != placeholder) {
                        swapViews(getChildAt(dragStartIndex), placeholder);
                        shouldAnimate = true;
                    }

                    boolean nowOverDeleteZone = false;
                    if (hoverView != placeholder && hoverView != null) {
                        if (hoverView.getTag(R.id.special) != Boolean.TRUE) {   // Not a special item
                            // The swap moves the hovered child into the start slot and the
                            // placeholder into the hovered child's slot.
                            if (targetIndex != dragStartIndex) {

                                swapViews(placeholder, hoverView);
                                shouldAnimate = true;

                            }
                        } else if (hoverView.getTag(R.id.special) == Boolean.TRUE) {   // Special item
                            nowOverDeleteZone = true;

                            // The view fades to half-transparent red only when it enters the zone,
                            // not on every move inside it.
                            if (!overDeleteZone) {
                                View tint = dragView.findViewById(R.id.tint);
                                int defaultColor;
                                Drawable backgroundDrawable = tint.getBackground();
                                // ColorDrawable.getColor needs Honeycomb. On earlier versions the
                                // fade starts from transparent.
                                if (backgroundDrawable instanceof ColorDrawable &&
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    defaultColor = ((ColorDrawable)
                                            backgroundDrawable).getColor();
                                } else {
                                    defaultColor = 0;
                                }
                                ObjectAnimator anim = ObjectAnimator.ofInt(tint,
                                        "backgroundColor",
                                        defaultColor,
                                        Color.argb(127, 255, 0, 0))
                                        .setDuration(200);
                                anim.setEvaluator(new ArgbEvaluator());
                                anim.start();
                            }
                        }
                    }

                    if (overDeleteZone && !nowOverDeleteZone) {
                        // Leaving delete zone
                        View tint = dragView.findViewById(R.id.tint);

                        // When the current color can't be read, the fade starts from the same red
                        // used on entry.
                        int defaultColor = Color.argb(127, 255, 0, 0);
                        Drawable backgroundDrawable = tint.getBackground();
                        if (backgroundDrawable instanceof ColorDrawable &&
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            defaultColor = ((ColorDrawable) backgroundDrawable).getColor();
                        }

                        ObjectAnimator anim = ObjectAnimator.ofInt(tint,
                                "backgroundColor",
                                defaultColor,
                                0)
                                .setDuration(200);
                        anim.setEvaluator(new ArgbEvaluator());
                        anim.start();
                    }
                    overDeleteZone = nowOverDeleteZone;

                    // Keeps the drag offset: with offset (20, 40), a finger at (150, 350) puts the
                    // view's top-left corner at (130, 310).
                    final int dragLeft = (int) (touchPosition[0] - dragOffset[0]);
                    final int dragTop = (int) (touchPosition[1] - dragOffset[1]);
                    dragView.layout(dragLeft, dragTop, dragLeft + dragView.getMeasuredWidth(),
                            dragTop + dragView.getMeasuredHeight());

                    invalidate();
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (specialView != null) {
                        specialView.setVisibility(savedVisibility);
                        flipper = (ViewFlipper) specialView.findViewById(R.id.flipper);
                    } else {
                        flipper = null;
                    }

                    // Drop on the delete zone: the listener gets the start index, and the view is
                    // removed only after the removal animation ends.
                    if (overDeleteZone) {
                        // Pass along drop event
                        editListener.onDrop(dragStartIndex);

                        // Kept in a local because dragView is cleared right after the animation
                        // starts.
                        final View inFlightView = dragView;
                        // The layout stays disabled until the animation ends, so no new drag can
                        // start while the view is leaving.
                        setEnabled(false);
                        // animateRemove reads dragView, so it has to run before dragView is set to
                        // null.
                        animateRemove(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                removeView(placeholder);
                                removeView(inFlightView);

                                animateLayoutChanges();

                                if (flipper != null)
                                    flipper.showNext();

                                setEnabled(true);
                            }
                        });
                        dragView = null;
                        overDeleteZone = false;
                    } else {
                        // The placeholder's index is the new slot, and onMove is only called when
                        // it differs from the start index.
                        int index = indexOfChild(placeholder);

                        // Pass along drop event
                        if (dragStartIndex != index) {
                            editListener.onMove(dragStartIndex, index);
                        }

                        // After the swap the placeholder is last, so removing it leaves the
                        // dragged view at the chosen index. animateDrop also reads dragView, so it
                        // runs before the field is cleared.
                        swapViews(dragView, placeholder);
                        removeView(placeholder);
                        dragView.setTag(R.id.hover, null);
                        animateDrop();
                        dragView = null;

                        if (flipper != null)
                            flipper.showNext();
                    }

                    // Pass along event to listener
                    editListener.onDragEnd();
                    shouldAnimate = true;
                    break;
            }

            if (shouldAnimate) {
                animateLayoutChanges();
            }
        } else {
            return super.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Exchanges the indices of two children. With [a, D, b, c, S], removing D shifts S to index 3
     * and D is put at 3. Then S is put at D's old index 1, giving [a, S, b, c, D].
     */
    private void swapViews(View dst, View src) {
        int dstIndex = indexOfChild(dst);
        int srcIndex = indexOfChild(src);
        removeView(dst);
        addView(dst, dstIndex < srcIndex ? srcIndex - 1 : srcIndex);
        removeView(src);
        addView(src, dstIndex);
    }

    /**
     * Call right before a change to the child order. It records where each child is drawn now, and
     * on the next pre-draw, after the new layout, slides each visible child from that spot to its
     * new one.
     */
    final void animateLayoutChanges() {
        // Save last positions
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            // Translation is included, so a child still moving from an earlier animation starts
            // from where it appears.
            int top = (int) (v.getTop() + ViewHelper.getTranslationY(v));
            int left = (int) (v.getLeft() + ViewHelper.getTranslationX(v));
            // A child drawn at (0, 0) gets no entry and so is not animated.
            if (top != 0 || left != 0) {
                // Example: left 10 and top 200 pack to (10 << 32) + 200.
                lastPositions.put(v.hashCode(), ((long) left << 32) + top);
            } else {
                lastPositions.remove(v.hashCode());
            }
        }

        // The dragged view follows the finger and is never slid.
        if (dragView != null)
            lastPositions.remove(dragView.hashCode());

        // Animate in new positions
        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        assert viewTreeObserver != null;
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener makes it run once per call, so later frames don't restart
                // the animations.
                viewTreeObserver.removeOnPreDrawListener(this);
                for (int i = 0; i < getChildCount(); i++) {
                    View v = getChildAt(i);
                    if (v.getVisibility() == VISIBLE) {

                        // Initial translate
                        long savedPos = lastPositions.get(v.hashCode(), Long.MIN_VALUE);
                        if (savedPos != Long.MIN_VALUE) {

                            AnimatorSet animatorSet = new AnimatorSet();
                            // Each child starts at its old position minus its new layout position,
                            // and its translation is animated to 0. The high 32 bits give left and
                            // the int cast gives top.
                            animatorSet.playTogether(
                                    ObjectAnimator.ofFloat(v, "translationX", (int) (savedPos >> 32) - v.getLeft(), 0f),
                                    ObjectAnimator.ofFloat(v, "translationY", (int) (savedPos & 0xffffffff) - v.getTop(), 0f));

                            animatorSet.setInterpolator(decelerateInterpolator);
                            animatorSet.setDuration(200).start();

                        }
                    }
                }

                return true;
            }
        });
    }

    /**
     * Bounds are strict, so a point exactly on an edge matches no child. Hover-tagged children are
     * skipped.
     */
    private int childIndexAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag(R.id.hover) != Boolean.TRUE
                    && x > child.getLeft() && x < child.getLeft() + child.getWidth()
                    && y > child.getTop() && y < child.getTop() + child.getHeight()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Used until setEditListener is called, so every event can be sent without a null check.
     */
    private static final EditListener noOpListener = new EditListener() {
        @Override
        public void onDragStart() {

        }

        @Override
        public void onMove(int fromIndex, int toIndex) {

        }

        @Override
        public void onDrop(int toIndex) {

        }

        @Override
        public void onDragEnd() {

        }
    };
}
