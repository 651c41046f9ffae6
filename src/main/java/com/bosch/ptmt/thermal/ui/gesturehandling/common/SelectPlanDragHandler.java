/*
 * Pans the plan by dragging, when the handler was created with dragPlan set. handleDragBegin
 * records the gesture detector's touch start and the plan's translation at that moment, taken as
 * the negated content offset. Each handleDrag sets the translation to that start translation plus
 * the finger's displacement from the touch start, keeping the current zoom. handleDragEnd then
 * signals the end of scrolling, so the begin call must come first for the stored start values to
 * be valid.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.common;

import android.view.MotionEvent;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.ui.gesturehandling.GestureDetector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPlanDragSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IScrollable;

/**
 * Select Plan drag handler.
 *
 */
public class SelectPlanDragHandler implements IDragHandler {
    private IScrollable view;
    private GestureDetector gestureDetector;

    private IPlanDragSelector plan;
    private CGPoint translationDragStart = new CGPoint();
    private CGPoint touchStart = new CGPoint();
    private final boolean dragPlan;

    /**
     * Create a new select plan drag handler instance.
     *
     * @param plan - instance conforms to IPlanDragSelector
     */
    public SelectPlanDragHandler(final IPlanDragSelector plan, final IScrollable view, GestureDetector gestureDetector,
            final boolean dragPlan) {
        this.plan = plan;
        this.view = view;
        this.gestureDetector = gestureDetector;
        this.dragPlan = dragPlan;
    }

    @Override
    public boolean handleDragBegin(CGPoint startPoint, float translationScale, float constScreenScale) {
        if (dragPlan) {
            touchStart.set(gestureDetector.getTouchStart());
            // The translation is the negated content offset. For example, an offset of (-40, -10)
            // becomes a start translation of (40, 10).
            translationDragStart.set(-plan.getContentOffset().x, -plan.getContentOffset().y);
            return true;
        } else {
            // With plan dragging disabled, the drag is declined and the start points keep their
            // previous values.
            return false;
        }
    }

    @Override
    public boolean handleDrag(MotionEvent motionEvent, float dx, float dy) {
        float eventOffsetX = motionEvent.getX() - touchStart.x;
        float eventOffsetY = motionEvent.getY() - touchStart.y;

        // The move is absolute from the drag start, not summed per event, so rounding does not add
        // up. Example: start translation (40, 10), touch start (200, 300), event (230, 280) gives
        // (70, -10).
        float translationDx = translationDragStart.x + eventOffsetX;
        float translationDy = translationDragStart.y + eventOffsetY;
        view.setTranslation(plan.getZoomScale(), translationDx, translationDy);
        view.delegateDoScrolling(plan.getZoomScale());

        return true;
    }

    @Override
    public boolean handleDragEnd() {
        view.delegateEndScrolling(plan.getZoomScale());
        return true;
    }
}
