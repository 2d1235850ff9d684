package util;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Accessibility helpers: whether a screen reader is on, and how a view describes itself to it (a
 * clickable view as a button, or a handler that edits the node info).
 */
public final class AccessibilityUtils {

    private AccessibilityUtils() {}

    private static AccessibilityManager manager(Context context) {
        return (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager am = manager(context);
        return am != null && am.isEnabled();
    }

    public static boolean isTouchExplorationEnabled(Context context) {
        AccessibilityManager am = manager(context);
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    public static boolean isTalkBackOn(Context context) {
        return isTouchExplorationEnabled(context);
    }

    /** Makes the view a screen-reader stop; a clickable one is announced as a button. */
    public static void setupAccessibility(final View view) {
        if (view == null) return;
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        applyNodeInfo(view, new Function1<AccessibilityNodeInfo, Unit>() {
            @Override
            public Unit invoke(AccessibilityNodeInfo info) {
                if (view.isClickable()) {
                    info.setClassName(Button.class.getName());
                }
                return Unit.INSTANCE;
            }
        });
    }

    public static void markAccessible(View view) {
        setupAccessibility(view);
    }

    public static void configureForAccessibility(View view) {
        setupAccessibility(view);
    }

    /** The handler edits the node info each time the view describes itself. */
    public static void applyNodeInfo(View view, final Function1<? super AccessibilityNodeInfo, Unit> handler) {
        if (view == null) return;
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                handler.invoke(info);
            }
        });
    }

    public static void setInfoProvider(View view, Function1<? super AccessibilityNodeInfo, Unit> handler) {
        applyNodeInfo(view, handler);
    }

    public static void setNodeInfoHandler(View view, Function1<? super AccessibilityNodeInfo, Unit> handler) {
        applyNodeInfo(view, handler);
    }
}
