package util

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/** Describes the view to screen readers through [handler]; nothing for no view. */
fun View?.setupAccessibility(handler: (AccessibilityNodeInfo?) -> Unit) {
    AccessibilityUtils.applyNodeInfo(this) { handler(it) }
}

/** Makes the view a screen-reader stop; a clickable one is announced as a button. */
fun View?.setDefaultAccessibility() {
    AccessibilityUtils.setupAccessibility(this)
}
