/*
 * Makes an accessibility node announce as a Button with the ad-link description. A null node
 * throws at the `!!` dereference.
 */
package com.zalrotix.seoulbus.home

import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button

/**
 * 광고 영역 접근성 처리 객체
 */
internal object AdButtonAccessibility : (AccessibilityNodeInfo?) -> Unit {
    override operator fun invoke(node: AccessibilityNodeInfo?) {
        node!!.setClassName(Button::class.java.getName())
        node.setContentDescription("광고, 웹으로 이동");
    }
}
