/*
 * Moves one endpoint or the whole of a measure line by dragging. When nothing is hit, it draws a
 * new line starting at the touch point. handleDragBegin chooses the line and the part to move
 * (start, end or center) and records that part's start position. handleDrag moves the part with
 * undo recording off and shows the magnifier while an endpoint moves. handleDragEnd sets the part
 * back to its start without undo, then moves it to the final spot inside one undo group. In that
 * same group it adds a valid new line or removes an existing line that has become invalid, and
 * then it clears the selection.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.plan;

import android.view.MotionEvent;
import android.view.View;

import com.bosch.ptmt.thermal.enums.LineTouchPos;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.MeasureLineModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.selector.IPlanMeasureLineSelector;
import com.bosch.ptmt.thermal.ui.view.MagnifierView;

public class SelectMeasureLineDragHandler implements IDragHandler
{
	/**
	 * When false, handleDragBegin returns false before any other test, so this handler only acts
	 * in new-line mode.
	 */
	private final boolean isNewMeasureLine;

	private IPlanMeasureLineSelector planMeasureLineSelector;
	private final MagnifierView magnifierView;
	
	private PlanModel plan;
	
	/**
	 * Plan point that follows the finger. At drag end, its position is the final position.
	 */
	private PointModel dragStartPosition;
	private MeasureLineModel dragMeasureLine;
	private float translationScale;
	
	/**
	 * Part of the line being dragged. None means the whole line moves by its center.
	 */
	private LineTouchPos touchLineLocation;
	
	/**
	 * Starting position of the dragged part. handleDragEnd moves the part back here without undo
	 * before it commits.
	 */
	private CGPoint dragStartPoint;

	public SelectMeasureLineDragHandler(IPlanMeasureLineSelector planMeasureLineSelector, PlanModel plan,boolean isNewMeasureLine, MagnifierView magnifierView) 
	{
		super();
		this.planMeasureLineSelector = planMeasureLineSelector;
		this.plan = plan;
		this.dragStartPoint = new CGPoint();
		this.isNewMeasureLine = isNewMeasureLine;
		this.magnifierView = magnifierView;
	}
	
	@Override
	public boolean handleDragBegin(CGPoint translatedPoint, float scaleFactor, float clickTolerance) 
	{
		if(isNewMeasureLine == false)
		{
			return false;
		}
			
		// The tolerance shrinks with the square root of the zoom: 300 at scale 1 and 150 at scale
		// 4.
		float deltaDistanceAtZoomMax300 = (float) (1/ Math.sqrt(scaleFactor)) * 300;
		this.translationScale = scaleFactor;
		
        touchLineLocation = LineTouchPos.None;

        if (planMeasureLineSelector.getSelectedMeasureLine() != null) 
        {
        	// The selected line gets a wider tolerance of (1/sqrt(scale) + 1.5) * 300. At scale 4
        	// this is (0.5 + 1.5) * 300 = 600.
        	touchLineLocation = planMeasureLineSelector.getSelectedMeasureLine().hitTest(translatedPoint, (float) (1/ Math.sqrt(scaleFactor) + 1.5) * 300, false);
            
            if (touchLineLocation != LineTouchPos.None) 
            {
            	dragMeasureLine = planMeasureLineSelector.getSelectedMeasureLine();
            }
        }
        
        // A line hit anywhere in the plan takes priority over the selected line and becomes the
        // selection.
        MeasureLineModel outMeasureLine = plan.hitMeasureLineTest(translatedPoint, deltaDistanceAtZoomMax300, true);
        
        if(outMeasureLine != null) 
        {
        	dragMeasureLine = outMeasureLine;
        	planMeasureLineSelector.selectMeasureLine(dragMeasureLine, true);
        	touchLineLocation = dragMeasureLine.hitTest(translatedPoint,(float) (1/ Math.sqrt(scaleFactor) + 1.5) * 300, false);
        }
        
        if(touchLineLocation == LineTouchPos.None && dragMeasureLine == null && isNewMeasureLine == false)
        {
        	return false;
        }
        		
        // Nothing was hit, so a zero-length line is created at the touch point and its end point
        // is dragged out.
        if(dragMeasureLine == null && isNewMeasureLine)
        {
        	planMeasureLineSelector.deselectMeasureLine();
        	
			this.plan.setInsertMeasureLine(plan.createMeasureLineWithStartPoint(translatedPoint, translatedPoint));
        	planMeasureLineSelector.selectMeasureLine(plan.getInsertMeasureLine(), true);
        	dragMeasureLine = plan.getInsertMeasureLine();
        	touchLineLocation = LineTouchPos.End;
        }
        
        // If a line was found but neither endpoint was touched, the location stays None and the
        // center is used.
        if (touchLineLocation == LineTouchPos.Start) 
        {
        	dragStartPosition = plan.createPointWithPosition(dragMeasureLine.getStartPoint());
        } 
        else if (touchLineLocation == LineTouchPos.End)
        {
        	dragStartPosition = plan.createPointWithPosition(dragMeasureLine.getEndPoint());
        }
        else
        {
        	dragStartPosition = plan.createPointWithPosition(dragMeasureLine.getCenterPoint());
        }
		
        dragStartPoint.set(dragStartPosition.getPosition());
		planMeasureLineSelector.setTranslatedDragStart(dragStartPoint);

		return true;
	}
	
	@Override
	public boolean handleDrag(MotionEvent event, float x, float y)
	{
		// No line was chosen in handleDragBegin, so moves are ignored.
		if (dragMeasureLine == null)
		{
			return false;
		}
    	
        // Undo recording is off for each move. Only handleDragEnd records one undoable step.
        plan.getUndoManager().disableUndoRegistration();

        // Tracks the latest position so handleDragEnd can read the final position after it resets
        // the line.
        dragStartPosition.setPosition(x, y);

    	if (touchLineLocation == LineTouchPos.Start)
        {
        	dragMeasureLine.setStartPoint(x, y);
        }
        
		else if(touchLineLocation == LineTouchPos.End)
        {
			dragMeasureLine.setEndPoint(x, y);
        }
		else
		{
			dragMeasureLine.setCenterPoint(x, y);
		}
    	
        plan.getUndoManager().enableUndoRegistration();
        
        // The magnifier appears only for endpoint drags, at the raw screen coordinates of the
        // event.
        if(touchLineLocation == LineTouchPos.Start || touchLineLocation == LineTouchPos.End)
		{ 
        	magnifierView.showAtPosition(event.getX(), event.getY(), translationScale);
		}

		return true;
	}
	
	@Override
	public boolean handleDragEnd() 
	{
		if (dragMeasureLine == null)
		{
			return false;
		}
    	
        // Read before the reset below, which moves the line but not this tracking point.
        CGPoint finalPosition = dragStartPosition.getPosition();

        // Validity is judged on the dragged geometry, before the temporary reset changes it.
        boolean measurelineIsValid = dragMeasureLine.isValid();

        plan.getUndoManager().disableUndoRegistration();

        // first move back to the origin point (without undo)
        if (touchLineLocation == LineTouchPos.Start)
        {
        	dragMeasureLine.setStartPoint(dragStartPoint);
        }
		else if(touchLineLocation == LineTouchPos.End)
        {
			dragMeasureLine.setEndPoint(dragStartPoint);
        }
		else
		{
			dragMeasureLine.setCenterPoint(dragStartPoint);
		}
     
		plan.getUndoManager().enableUndoRegistration();

        plan.getUndoManager().beginUndoGrouping();

        // then move to the final position with undo grouping
        if (touchLineLocation == LineTouchPos.Start)
        {
			dragMeasureLine.setStartPoint(finalPosition);
        }
        
		else if(touchLineLocation == LineTouchPos.End)
        {
			dragMeasureLine.setEndPoint(finalPosition);
        }
		else
		{
			dragMeasureLine.setCenterPoint(finalPosition);
		}

        // An insert line means this drag created the line, so it is added only if valid. Otherwise
        // an existing line that became invalid is removed. Both happen inside the same undo group,
        // so one undo reverses the move together with the add or removal.
        if(this.plan.getInsertMeasureLine() != null)
        {
        	if(measurelineIsValid)
        	{
				plan.addMeasureLine(plan.getInsertMeasureLine());
			}
        }
		else
		{
			if(!measurelineIsValid)
			{
				plan.removeMeasureLine(dragMeasureLine);
			}
		}

        plan.getUndoManager().endUndoGrouping();

        // Clearing the insert line and dragMeasureLine makes the next drag start fresh, and
        // handleDrag returns false until then.
        plan.setInsertMeasureLine(null);

        dragMeasureLine = null;
        planMeasureLineSelector.selectMeasureLine(null, false);
        magnifierView.setVisibility(View.GONE);
		
		return true;
	}
}
