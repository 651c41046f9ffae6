/*
 * Handles a tap in wall-select mode. A tap on the already selected wall keeps it, otherwise a wall
 * found by the plan's hit test becomes selected, and a tap on nothing clears the selection. It
 * returns true only when a wall ends up selected. With the mode off, it returns false and leaves
 * the selection unchanged.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.plan;

import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.selector.IWallSelector;

public class SelectWallTapHandler implements ITapHandler
{
	private final boolean isSelectWall;

	private final IWallSelector wallSelector;
	private final PlanModel plan;
	
	public SelectWallTapHandler(IWallSelector wallSelector, PlanModel plan, boolean isSelectWall)
	{
		super();
		this.wallSelector = wallSelector;
		this.plan = plan;
		this.isSelectWall = isSelectWall;
	}
	
	@Override
	public boolean handleTap(CGPoint translatedPoint, float scaleFactor, float clickTolerance) 
	{
		if(isSelectWall == false)
		{
			return false;
		}
		
		// The tolerance falls in proportion to the zoom, not with its square root. A click
		// tolerance of 2 at scale 4 gives 18 * 2 / 4 = 9.
		float hitTolerance = 18 * clickTolerance / scaleFactor;
		
		if(wallSelector.getSelectedWall() != null)
		{
			WallTouchPos touchWallLocation = wallSelector.getSelectedWall().hitTest(translatedPoint, hitTolerance, false);
            
            if (touchWallLocation != WallTouchPos.None) 
            {
            	//A wall is selected and we touched inside the wall (not outside, not clicked)
            	//No replace of selected Item --> keep the current selection and exit
            	wallSelector.selectWall(wallSelector.getSelectedWall(), false);
                return true;
            }
		}
		
		WallModel outWall = plan.hitWallTest(translatedPoint, hitTolerance, true);
		
		if(outWall != null)
		{
			wallSelector.selectWall(outWall,false);
			return true;
		}
		// A miss clears any selection and reports the tap as not handled.
		wallSelector.deselectWall();
		return false;
	}

}
