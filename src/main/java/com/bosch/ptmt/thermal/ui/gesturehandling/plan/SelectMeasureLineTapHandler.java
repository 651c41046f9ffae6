/*
 * Handles a tap in measure mode by selecting a measure line. A tap on the already selected line
 * keeps it, otherwise a line found by the plan's hit test becomes selected, and a tap on nothing
 * clears the selection. It returns true only when a line ends up selected. With measure mode off,
 * it returns false and leaves the selection as it is.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.plan;

import com.bosch.ptmt.thermal.enums.LineTouchPos;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.MeasureLineModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.selector.IPlanMeasureLineSelector;

public class SelectMeasureLineTapHandler implements ITapHandler
{
	private final boolean isMeasureMode;
	
	private IPlanMeasureLineSelector measureLineSelector;
	private PlanModel plan;

	public SelectMeasureLineTapHandler(IPlanMeasureLineSelector measureLineSelector, PlanModel plan, boolean isMeasureMode) 
	{
		this.plan = plan;
		this.measureLineSelector = measureLineSelector;
		this.isMeasureMode = isMeasureMode;
	}
	
	@Override
	public boolean handleTap(CGPoint translatedPoint, float scale, float dimensionSide) 
	{
		if(isMeasureMode == false)
		{
			return false;
		}
		
		// The tolerance shrinks with the square root of the zoom: 300 at scale 1 and 100 at scale
		// 9.
		float deltaDistanceAtZoomMax300 = (float) (1/ Math.sqrt(scale)) * 300;
		
		if(measureLineSelector.getSelectedMeasureLine() != null)
		{
			LineTouchPos touchLineLocation = measureLineSelector.getSelectedMeasureLine().hitTest(translatedPoint, deltaDistanceAtZoomMax300, false);
            
            if (touchLineLocation != LineTouchPos.None) 
            {
            	//A measureLine is selected and we touched inside the measureline (not outside, not clicked)
            	//No replace of selected Item --> keep the current selection and exit
            	measureLineSelector.selectMeasureLine(measureLineSelector.getSelectedMeasureLine(), false);

                return true;
            }
		}
		
		MeasureLineModel outMeasureLine = plan.hitMeasureLineTest(translatedPoint, deltaDistanceAtZoomMax300, true);
		
		if(outMeasureLine != null)
		{
			measureLineSelector.selectMeasureLine(outMeasureLine, false);
			return true;
		}
		// A miss clears any selection and reports the tap as not handled.
		measureLineSelector.deselectMeasureLine();
		return false;
	}
}
