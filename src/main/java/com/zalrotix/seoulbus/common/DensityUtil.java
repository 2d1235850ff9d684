package com.zalrotix.seoulbus.common;

import android.content.res.Resources;
import android.view.View;

import androidx.core.view.ViewCompat;

/** dp to pixels, and running code once a view has its size. */
public final class DensityUtil {

    private DensityUtil() {}

    public static float dpToPx(double dp) {
        return (float) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** dp to whole pixels with the context's display density. */
    public static int dpToPx(android.content.Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Draws the text of the view underlined. */
    public static void underline(android.widget.TextView view) {
        view.setPaintFlags(view.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
    }

    public static float dp(double dp) {
        return dpToPx(dp);
    }

    /** Runs now when the view is laid out, otherwise after its next layout. */
    public static void doOnLayout(View view, Runnable action) {
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested()) {
            action.run();
        } else {
            runAfterLayoutOnce(view, action);
        }
    }

    public static void runWhenLaidOut(View view, Runnable action) {
        doOnLayout(view, action);
    }

    /** Runs once after the view's next layout pass, which it asks for. */
    public static void runAfterLayoutOnce(View view, final Runnable action) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                v.removeOnLayoutChangeListener(this);
                action.run();
            }
        });
        view.requestLayout();
    }

    public static void runAfterLayout(View view, Runnable action) {
        runAfterLayoutOnce(view, action);
    }

    public static void postOnView(View view, Runnable action) {
        view.post(action);
    }
}
