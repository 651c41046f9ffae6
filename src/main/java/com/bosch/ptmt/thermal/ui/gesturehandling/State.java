/*
 * Forwards each drag and tap event to an ordered list of handlers until one consumes it: every
 * method walks its list from index 0 and stops at the first handler that returns true, so earlier
 * handlers take priority and later ones never see a consumed event. Drag begin, drag and drag end
 * each make their own walk, so a different handler may consume each phase.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

import android.view.MotionEvent;

import com.bosch.ptmt.thermal.model.CGPoint;

import java.util.List;

/**
 * Mediator for gesture controllers.
 * Simplifies chain of responsibility code delivering gesture events.
 */
public class State {
    private List<ITapHandler> tapHandlers;
    private List<IDragHandler> dragHandlers;

    /**
     * The lists are kept by reference, not copied, so later changes by the caller affect dispatch;
     * an empty list makes a call do nothing.
     */
    public State(List<ITapHandler> tapHandlers, List<IDragHandler> dragHandlers) {
        this.tapHandlers = tapHandlers;
        this.dragHandlers = dragHandlers;
    }

    public void handleDragBegin(CGPoint touchStart, float translationScale, float constScreenScale) {
        for (int i = 0; i < dragHandlers.size(); i++) {
            IDragHandler it = dragHandlers.get(i);
            if (it.handleDragBegin(touchStart, translationScale, constScreenScale)) break;
        }
    }

    public void handleDrag(MotionEvent ev, float x, float y) {
        for (int i = 0; i < dragHandlers.size(); i++) {
            IDragHandler it = dragHandlers.get(i);
            if (it.handleDrag(ev, x, y)) break;
        }
    }

    public void handleDragEnd() {
        for (int i = 0; i < dragHandlers.size(); i++) {
            IDragHandler it = dragHandlers.get(i);
            if (it.handleDragEnd()) break;
        }
    }

    public void handleTap(CGPoint touchStart, float translationScale, float constScreenScale) {
        for (int i = 0; i < tapHandlers.size(); i++) {
            ITapHandler it = tapHandlers.get(i);
            if (it.handleTap(touchStart, translationScale, constScreenScale)) break;
        }
    }
}
