package com.bosch.ptmt.thermal.ui.gesturehandling;

import android.view.MotionEvent;

import com.bosch.ptmt.thermal.model.CGPoint;

/**
 * public interface for drag handlers, each method returns true if the event was consumed
 */
public interface IDragHandler {
    /**
     * State stops at the first handler returning true, so handler order decides priority.
     */
    boolean handleDragBegin(CGPoint touchStart, float translationScale, float constScreenScale);
    boolean handleDrag(MotionEvent ev, float x, float y);
    boolean handleDragEnd();
}
