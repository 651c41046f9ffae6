package com.bosch.ptmt.thermal.ui.gesturehandling;

import com.bosch.ptmt.thermal.model.CGPoint;

/**
 * public interface for tap handlers, returns true if the tap was consumed
 */
public interface ITapHandler {
    /**
     * State offers the tap to each handler in turn until one returns true.
     */
    boolean handleTap(CGPoint touchStart, float translationScale, float constScreenScale);
}
