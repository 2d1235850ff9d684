/*
 * Makes the favorites edit area announce as a Button labelled with the edit text. A null node
 * throws at the `!!` dereference.
 */
package com.zalrotix.seoulbus.home

import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button

/**
 * 즐겨찾기 수정 영역 접근성 처리 객체
 */
internal object EditButtonAccessibility : (AccessibilityNodeInfo?) -> Unit {
    override operator fun invoke(node: AccessibilityNodeInfo?) {
        node!!.setClassName(Button::class.java.getName())
        node.setContentDescription("편집");
    }
}
