/*
 * Draws LinearLayout dividers itself, using the divider, showDividers and dividerPadding
 * attributes read in the constructor. onMeasure makes room for each divider by setting the leading
 * margin of the child after it, and the last child's trailing margin for an end divider, to the
 * divider's thickness. onDraw then paints the dividers into those gaps before the children are
 * drawn. hasDividerAt decides which positions get a divider in both passes.
 */
package com.zalrotix.seoulbus.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A LinearLayout that draws its own dividers. */
public class IcsLinearLayout extends LinearLayout {

    /**
     * Read by position: index 0 is the drawable, 1 the show flags and 2 the padding.
     */
    private static final int[] DIVIDER_ATTRS = {
            android.R.attr.divider, android.R.attr.showDividers, android.R.attr.dividerPadding
    };

    private Drawable divider;
    private int dividerWidth;
    private int dividerHeight;
    private int showDividers;
    private int dividerPadding;

    public IcsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, DIVIDER_ATTRS);
        setDividerDrawable(a.getDrawable(0));
        // A default of 0 means no dividers until setShowDividers is called.
        showDividers = a.getInt(1, 0);
        dividerPadding = a.getDimensionPixelSize(2, 0);
        a.recycle();
    }

    @Override
    public void setShowDividers(int showDividers) {
        // Relayout only happens when the flags change, since they decide the margins in onMeasure.
        if (showDividers != this.showDividers) {
            requestLayout();
            invalidate();
        }
        this.showDividers = showDividers;
    }

    @Override
    public int getShowDividers() {
        return showDividers;
    }

    @Override
    public void setDividerDrawable(Drawable divider) {
        // Setting the same drawable again needs no new measurement.
        if (divider == this.divider) {
            return;
        }

        // Wraps ColorDrawable objects on pre-Honeycomb platforms.
        if ((divider instanceof ColorDrawable)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                && !this.isInEditMode()) {
            divider = new IcsColorDrawable((ColorDrawable) divider);
        }

        this.divider = divider;
        if (divider != null) {
            // The intrinsic size gives the thickness: height for a vertical layout, width for a
            // horizontal one.
            dividerWidth = divider.getIntrinsicWidth();
            dividerHeight = divider.getIntrinsicHeight();
        } else {
            dividerWidth = 0;
            dividerHeight = 0;
        }
        // With no divider onDraw has nothing to do, so the view is marked as not drawing.
        setWillNotDraw(divider == null);
        requestLayout();
    }

    @Override
    public void setDividerPadding(int padding) {
        // Only stored; the new inset is used at the next draw.
        this.dividerPadding = padding;
    }

    @Override
    public int getDividerPadding() {
        return dividerPadding;
    }

    @Override
    public int getDividerWidth() {
        return dividerWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Extends implementation in LinearLayout to add dividers.
        final int count = getChildCount();
        final int orientation = getOrientation();
        for (int i = 0; i < count; i++) {
            LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
            // A child with a divider before it gets a leading margin of exactly the divider's
            // thickness, replacing any margin it had on that side.
            if (hasDividerAt(i)) {
                if (orientation == VERTICAL) {
                    params.topMargin = dividerHeight;
                } else {
                    params.leftMargin = dividerWidth;
                }
            }
            // The end position is count, one past the last child, so only the last child carries
            // the end divider's margin.
            if (i == count - 1) {
                int childCount = getChildCount();
                if (hasDividerAt(childCount)) {
                    if (orientation == VERTICAL) {
                        params.bottomMargin = dividerHeight;
                    } else {
                        params.rightMargin = dividerWidth;
                    }
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Extends implementation in LinearLayout to draw dividers.
        if (divider != null) {
            if (getOrientation() == VERTICAL) {
                drawVertical(canvas);
            } else {
                drawHorizontal(canvas);
            }
        }
        // Drawn before super.onDraw and before the children, so the dividers sit in the margin
        // gaps around them.
        super.onDraw(canvas);
    }

    void drawVertical(Canvas canvas) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            // GONE children take no space and get no divider.
            if (child != null && child.getVisibility() != GONE) {
                if (hasDividerAt(i)) {
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    // The divider fills the top margin that onMeasure reserved just above the
                    // child.
                    final int top = child.getTop() - lp.topMargin;
                    drawVerticalDivider(canvas, top);
                }
            }
        }

        if (hasDividerAt(count)) {
            final View child = getChildAt(count - 1);
            int bottom = 0;
            // With no children, the end divider is placed against the bottom padding.
            if (child == null) {
                bottom = getHeight() - getPaddingBottom() - dividerHeight;
            } else {
                bottom = child.getBottom();
            }
            drawVerticalDivider(canvas, bottom);
        }
    }

    void drawHorizontal(Canvas canvas) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child != null && child.getVisibility() != GONE) {
                if (hasDividerAt(i)) {
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - lp.leftMargin;
                    drawHorizontalDivider(canvas, left);
                }
            }
        }

        if (hasDividerAt(count)) {
            final View child = getChildAt(count - 1);
            int right = 0;
            if (child == null) {
                right = getWidth() - getPaddingRight() - dividerWidth;
            } else {
                right = child.getRight();
            }
            drawHorizontalDivider(canvas, right);
        }
    }

    void drawVerticalDivider(Canvas canvas, int top) {
        // Example: width 300, padding 10 on each side and dividerPadding 8 give a divider from x
        // 18 to 282.
        divider.setBounds(getPaddingLeft() + dividerPadding, top,
                getWidth() - getPaddingRight() - dividerPadding, top + dividerHeight);
        divider.draw(canvas);
    }

    void drawHorizontalDivider(Canvas canvas, int left) {
        divider.setBounds(left, getPaddingTop() + dividerPadding,
                left + dividerWidth, getHeight() - getPaddingBottom() - dividerPadding);
        divider.draw(canvas);
    }

    protected boolean hasDividerAt(int childIndex) {
        final int count = getChildCount();
        // With no children, index 0 is both the start and the end. This branch comes first, so the
        // beginning flag decides.
        if (childIndex == 0) {
            return (showDividers & SHOW_DIVIDER_BEGINNING) != 0;
        } else if (childIndex == count) {
            return (showDividers & SHOW_DIVIDER_END) != 0;
        } else if ((showDividers & SHOW_DIVIDER_MIDDLE) != 0) {
            // A middle divider needs a visible child before it: for [A GONE, B], index 1 gets no
            // divider.
            boolean hasVisibleViewBefore = false;
            for (int i = childIndex - 1; i >= 0; i--) {
                if (getChildAt(i).getVisibility() != GONE) {
                    hasVisibleViewBefore = true;
                    break;
                }
            }
            return hasVisibleViewBefore;
        }
        return false;
    }

}
