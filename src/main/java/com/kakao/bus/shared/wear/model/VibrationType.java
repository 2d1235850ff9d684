/*
 * Vibration strength levels; a new message starts at None.
 */
package com.kakao.bus.shared.wear.model;

public enum VibrationType {
    None, Weak, Strong
}
