/*
 * Drags a plan object so that the whole drag becomes one undoable move. handleDragBegin hit-tests
 * the plan, selects the object if needed and records its position as the drag start. handleDrag
 * moves it without undo registration. handleDragEnd reads the final position, puts the object back
 * at the start without undo, then moves it to the final position with undo grouping, so one undo
 * returns it to where the drag began.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.plan;

import android.view.MotionEvent;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.PlanObjectModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.selector.IPlanObjectSelector;

public class StairsDragHandler implements IDragHandler
{
	private final PlanModel plan;
	/**
	 * Position at drag start, used as the base of the single undoable move.
	 */
	private CGPoint dragStart;
	private final IPlanObjectSelector planObjectSelector;
	private PlanObjectModel planObject;
	
	public StairsDragHandler(PlanModel plan, IPlanObjectSelector iPlanObjectSelector) 
	{
		this.plan = plan;
		this.planObjectSelector = iPlanObjectSelector;
		
		this.dragStart = new CGPoint();
	}
	
	@Override
	public boolean handleDragBegin(CGPoint translatedPoint, float scaleFactor, float clickTolerance) 
	{
		// The tolerance shrinks with the square root of the zoom: 300 at scale 1 and 150 at scale
		// 4.
		float deltaDistanceAtZoomMax300 = (float) (1/ Math.sqrt(scaleFactor)) * 300;
		
		planObject = plan.hitPlanObjectTest(translatedPoint, deltaDistanceAtZoomMax300);
		
		if(planObject != null)
		{		
			// The object is selected only if it differs from the current selection, so an object
			// that is already selected is left as it is.
			if(planObjectSelector.getSelectedPlanObject() != planObject)
			{
				planObjectSelector.selectPlanObject(planObject, true);
			}
			// The drag start is the object's own position, not the touched point.
			dragStart.set(planObjectSelector.getSelectedPlanObject().getPosition());
			planObjectSelector.setTranslatedDragStart(dragStart);
			return true;
		}
		
		return false;
	}

	@Override
	public boolean handleDrag(MotionEvent event, float x, float y) {
		
		if(planObject != null)
		{
			// Intermediate moves are not recorded for undo.
			planObject.moveWithoutUndoRegistration(x, y);
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean handleDragEnd() 
	{
		if(planObject != null)
		{
			// The final position is read before the move back to the start overwrites it.
			float finalTargetX = planObject.getPosition().x;
			float finalTagetY = planObject.getPosition().y;
			
			// Moving back first makes the grouped move below record the full change from the drag
			// start to the final position.
			planObject.moveWithoutUndoRegistration(dragStart.x, dragStart.y);
			
			planObject.moveWithUndoGrouping(finalTargetX, finalTagetY);
			
			return true;
		}
		
		
		return false;
	}
}
