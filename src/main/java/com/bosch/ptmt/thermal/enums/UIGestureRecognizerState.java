/*
 * Gesture phases without explicit codes; their ordinals follow the order Start, Began, Changed,
 * Ended, None.
 */
package com.bosch.ptmt.thermal.enums;

public enum  UIGestureRecognizerState {
    Start,
    Began,
    Changed,
    Ended,
    None;

}
