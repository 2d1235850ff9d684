/*
 * Clears the state description on an accessibility node through the AndroidX compat wrapper. This
 * undoes the new-item state that NewItemStateAccessibility puts on the menu button.
 */
package com.zalrotix.seoulbus.home

import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * 메뉴 버튼에 관한 접근성 안내문을 원복한다.
 */
internal object ClearStateAccessibility : (AccessibilityNodeInfo?) -> Unit {
    override operator fun invoke(node: AccessibilityNodeInfo?) {
        val nodeCompat: AccessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(node!!)
        nodeCompat.setStateDescription(null);
    }
}
