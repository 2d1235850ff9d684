/*
 * Sets a new-item state description on a node through the AndroidX compat wrapper.
 * ClearStateAccessibility removes it again.
 */
package com.zalrotix.seoulbus.home

import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * 메뉴버튼에 배지표시 안내문을 부여한다
 */
internal object NewItemStateAccessibility : (AccessibilityNodeInfo?) -> Unit {
    override operator fun invoke(node: AccessibilityNodeInfo?) {
        val nodeCompat: AccessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(node!!)
        nodeCompat.setStateDescription("새로운 항목 있음");
    }
}
