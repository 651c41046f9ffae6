/*
 * Lets the user slide the selected breakthrough along its host wall while stopping it from ending
 * up on top of another object on that wall. handleDragBegin stores the breakthrough and its
 * starting left reference and gives the selector a drag start at the center of the breakthrough's
 * zone. handleDrag moves it through the selector with undo recording off, checks its zone against
 * every other object on the wall, and keeps the left reference it had before the first overlap.
 * handleDragEnd puts back the start value without undo and sets the final value in one undo group,
 * using the kept value if the breakthrough still overlaps. The fields carry state from one call to
 * the next, so the calls must come in begin, drag, end order.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.plan;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.selector.IObjectSelector;

public class SelectBreakthroughDragHandler implements IDragHandler
{
	/**
	 * When false, handleDragBegin and handleDrag return false at once, so no breakthrough is ever
	 * picked up.
	 */
	private final boolean isBreakthroughSelect;
	
	private IObjectSelector objectSelector;
	private PlanModel plan;
	private float translationScale;
	
	/**
	 * Left reference the breakthrough had just before the first overlapping move of the current
	 * drag. A value of 0 means no overlap is pending, so a valid reference of exactly 0 cannot be
	 * kept here.
	 */
	private float selectedBreakThroughLastValidLeftReference;
	/**
	 * Left reference at drag start. handleDragEnd restores it without undo, so the later undoable
	 * set records one step from here to the final value.
	 */
	private float breakThroughInitialLeftWallReference;
	private ObjectModel selectedBreakThrough;
	/**
	 * Other wall object the selected breakthrough currently overlaps. It holds a placeholder
	 * between overlaps.
	 */
	private ObjectModel overlappingBreakThrough;
	
	public SelectBreakthroughDragHandler(IObjectSelector objectSelector, PlanModel plan,boolean isBreakthroughSelect) 
	{
		super();
		this.objectSelector = objectSelector;
		this.plan = plan;
		this.isBreakthroughSelect = isBreakthroughSelect;
	}
	
	@Override
	public boolean handleDragBegin(CGPoint translatedPoint, float scale, float constScreenScale) 
	{
		if(isBreakthroughSelect == false)
		{
			return false;
		}
		
		// handleDrag uses this scale for the wall hit tolerance of 500 / scale, so the tolerance
		// is 250 at scale 2.
		translationScale = scale;
		
		this.translationScale = scale;
		
		selectedBreakThrough = objectSelector.getSelectedBreakThrough();
		
		if(selectedBreakThrough == null)
		{
			return false;
		}
		
		else
		{
			WallModel hostWall = plan.wallsContainer.getWallWithIdentifier(selectedBreakThrough.getWallIdentifier());
			
			RectF breakThroughZone = hostWall.breakThroughRectForObject(selectedBreakThrough);
			
			// The drag start is the center of the breakthrough's zone on the wall, not the touched
			// point.
			CGPoint initialPointForDrag = new CGPoint(breakThroughZone.centerX(), breakThroughZone.centerY());
			
			objectSelector.setTranslatedDragStart(initialPointForDrag);
			
			breakThroughInitialLeftWallReference = selectedBreakThrough.getLeftReferenceToWall();
		}
		
		return true;
	}

	@Override
	public boolean handleDrag(MotionEvent event, float x, float y) 
	{
		if(isBreakthroughSelect == true && selectedBreakThrough != null) 
		{
			WallModel wall = plan.wallsContainer.getWallWithIdentifier(selectedBreakThrough.getWallIdentifier());
			
			CGPoint point =  new CGPoint(x,y);
			
			// Touches farther from the host wall than the tolerance are not applied, but the event
			// is still reported as handled.
			WallTouchPos wallTouchPos = wall.hitTest(point, 500 / translationScale, false);
			
			if(wallTouchPos != WallTouchPos.None) 
			{
				// Undo recording stays off for every intermediate move, so a drag never leaves
				// many undo steps behind.
				plan.getUndoManager().disableUndoRegistration();
				
				// Read before the update, so this is the position before this move, which the
				// overlap check below may keep.
				float leftRefToWall = selectedBreakThrough.getLeftReferenceToWall();
				
				objectSelector.updateBreakThroughObject(selectedBreakThrough, point);
				
				boolean collision = false;
				
				// Fresh placeholder, so the isHighlighted writes below always have an object even
				// when no real overlap is found.
				overlappingBreakThrough = new ObjectModel(plan.getUndoManager(), ObjectType.Breakthrough);
				
				for(ObjectModel object: wall.getAllObjects())
				{
					if(selectedBreakThrough == object)
					{
						continue;
					}

					RectF breakThroughZoneObject = wall.breakThroughRectForObject(object);
					RectF breakThroughZoneSelected = wall.breakThroughRectForObject(selectedBreakThrough);
					
					// RectF.intersects reports only overlap with a positive area, so the equality
					// test also counts identical zones, including empty ones.
					if(RectF.intersects(breakThroughZoneObject, breakThroughZoneSelected) || breakThroughZoneObject.equals(breakThroughZoneSelected))
					{
						collision = true;
						
						selectedBreakThrough.isHighlighted = true;
						
						// Clears the highlight on the previously tracked object (or the
						// placeholder) before replacing it.
						overlappingBreakThrough.isHighlighted = false;
						overlappingBreakThrough = object;
						
						// Only the first overlapping move stores a value. Later overlapping moves
						// keep the older, valid reference.
						if(selectedBreakThroughLastValidLeftReference == 0)
						{
							selectedBreakThroughLastValidLeftReference = leftRefToWall;
						}
						 
						break;
					}
				}
				
				plan.getUndoManager().enableUndoRegistration();
				
				// A move that ends free of overlap clears both highlights and resets the kept
				// reference to 0, so the next overlap records a new one.
				if(!collision)
				{
					selectedBreakThrough.isHighlighted = false;
					selectedBreakThroughLastValidLeftReference = 0;
					overlappingBreakThrough.isHighlighted = false;
					objectSelector.selectBreakthrough(null);
					overlappingBreakThrough = null;
				}
				
				return true;
			}
			
			// A touch too far from the wall is still consumed, so the breakthrough stays where it
			// is.
			return true;
		}
		
		return false;
	}

	@Override
	public boolean handleDragEnd() 
	{
		if(selectedBreakThrough != null)
		{
			// Value the drag reached. It is read before the reset below overwrites it.
			float leftRef = selectedBreakThrough.getLeftReferenceToWall();
			
			//don't register "set-" operation to undo manager
			plan.getUndoManager().disableUndoRegistration();
			// Resetting without undo makes the undo group below record a single step from the
			// start value to the committed value.
			selectedBreakThrough.setLeftReferenceToWall(breakThroughInitialLeftWallReference);
			plan.getUndoManager().enableUndoRegistration();
			
			// Still overlapping at the end: the breakthrough goes back to its last free position.
			// Example: start 100, a free move to 180, then an overlapping move to 200 keeps 180.
			// The reset sets 100 and the undo group then sets 180.
			if(selectedBreakThroughLastValidLeftReference != 0 && selectedBreakThrough.isHighlighted)
			{
				plan.getUndoManager().beginUndoGrouping();
				selectedBreakThrough.setLeftReferenceToWall(selectedBreakThroughLastValidLeftReference);
				plan.getUndoManager().endUndoGrouping();
				
				overlappingBreakThrough.isHighlighted = false;
				
				selectedBreakThrough.isHighlighted = false;
				
				overlappingBreakThrough = null;
				
				selectedBreakThroughLastValidLeftReference = 0;
			}

			else
			{
				// No pending overlap: the dragged value is committed as one undoable step.
				plan.getUndoManager().beginUndoGrouping();
				selectedBreakThrough.setLeftReferenceToWall(leftRef);
				plan.getUndoManager().endUndoGrouping();
			}

			// "object drag" done, inform the wall (host) about this
			plan.calculateAllWallCorners();
			plan.validateMeasureLocks();
			plan.invalidateAllWallCorners();
			
			// Clearing the field makes handleDrag and handleDragEnd do nothing until the next
			// handleDragBegin.
			selectedBreakThrough.isSelected = false;
			selectedBreakThrough.isHighlighted = false;
			selectedBreakThrough = null;
			objectSelector.deselectBreakthrough();	
		}
		else
		{
			// No drag is in progress, but the breakthrough selection is still cleared.
			objectSelector.deselectBreakthrough();
			return false;
		}
		
		return true;
	}
}
