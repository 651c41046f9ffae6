/*
 * Places a staircase on a tap. When enabled, and no plan object lies within the screen-scaled
 * tolerance of the tap, it creates a stairs object at the tap and adds it to the plan. It then
 * switches the action mode back to Select and selects the new object.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.plan;

import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.PlanObjectType;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.PlanObjectModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.selector.IPlanObjectSelector;

public class DrawStairTapHandler implements ITapHandler {
    private PlanModel plan;
    private IPlanObjectSelector planObjectSelector;
    /**
     * When false, every tap is ignored and returns false.
     */
    private boolean isNewStair;

    public DrawStairTapHandler(PlanModel plan, IPlanObjectSelector planObjectSelector, boolean isNewStair) {
        super();
        this.plan = plan;
        this.planObjectSelector = planObjectSelector;
        this.isNewStair = isNewStair;
    }

    @Override
    public boolean handleTap(CGPoint point, float scale, float screenScale) {
        if (isNewStair) {
            // Example: screenScale 3 and scale 2 give 18 * 3 / 2 = 27 plan units.
            float maxDistance = (screenScale * 18.0F) / scale;
            // only place a new stair where no plan object is hit
            if (plan.hitPlanObjectTest(point, maxDistance) == null) {
                PlanObjectModel newStair = plan.createPlanObjectAtPosition(point, PlanObjectType.Stairs);
                plan.addPlanObject(newStair);

                // Returns true only when a stair was placed; the mode switches to Select before
                // the new stair is selected.
                planObjectSelector.delegateSetActionMode(PlanActionMode.Select);
                planObjectSelector.selectPlanObject(newStair, false);
                return true;
            }
        }
        return false;
    }
}
