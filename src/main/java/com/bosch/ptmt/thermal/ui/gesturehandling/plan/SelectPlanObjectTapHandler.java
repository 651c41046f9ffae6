/*
 * Selects the plan object found by the plan's hit test near the tap, or clears the object
 * selection when none is found, and returns true only on a hit.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.plan;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.PlanObjectModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.selector.IPlanObjectSelector;

public class SelectPlanObjectTapHandler implements ITapHandler 
{
	private IPlanObjectSelector iPlanObjectSelector;
	private PlanModel plan;

	public SelectPlanObjectTapHandler(IPlanObjectSelector iPlanObjectSelector, PlanModel plan)
	{
		this.iPlanObjectSelector = iPlanObjectSelector;
		this.plan = plan;
	}
	
	@Override
	public boolean handleTap(CGPoint translatedPoint, float dummy, float clickTolerance) 
	{
        // The tolerance depends only on the plan's screen scale: 18 * 2 = 36 at screen scale 2.
        // The scale and tolerance parameters are not part of it.
        float kIPadClickTolerance = 18 * plan.getScreenScale();
         
         PlanObjectModel hitPlanObject = plan.hitPlanObjectTest(translatedPoint, kIPadClickTolerance);

         if(hitPlanObject != null)
         {
        	 iPlanObjectSelector.selectPlanObject(hitPlanObject, false);
        	 return true;
         }
         // A miss also clears any earlier selection before it reports the tap as not handled.
         iPlanObjectSelector.deselectPlanObject();
		 return false;
	}
}
