/*
 * Selects the wall angle under a tap. For each plan point joined to more than one wall, it builds
 * the pie-shaped sector that each connected wall forms at that corner and tests the tap against
 * it. The first hit fills the selector's WallAngleModel with the wall, the point, the corner and a
 * label position, then passes it to the selector's change delegate. With no hit, or with angle
 * mode off, the angle is deselected. The path and rect fields are rewritten for every sector
 * tested.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.plan;

import android.graphics.Path;
import android.graphics.RectF;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.WallAngleModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.selector.IAngleSelector;

public class SelectPlanAngleTapHandler implements ITapHandler
{
	private Path path;
	private RectF rect;
	
	private IAngleSelector angleSelector;
	private PlanModel plan;
	private boolean isAngleMode;
	
	public SelectPlanAngleTapHandler(IAngleSelector angleSelector, PlanModel plan, boolean isAngleMode) 
	{
		this.angleSelector = angleSelector;
		this.plan = plan;
		this.isAngleMode = isAngleMode;
		
		path = new Path();
		rect = new RectF();
	}
	
	@Override
	public boolean handleTap(CGPoint translatedPoint, float scale, float clickTolerance) 
	{
		if(isAngleMode == true)
		{
			// Sector radius is 46 / sqrt(scale) * clickTolerance, so scale 4 with a tolerance of 1
			// gives 23.
			float angleRadius = 46 * (float) (1/Math.sqrt(scale)) * clickTolerance;
			
			for(PointModel point:plan.getAllPoints())
			{
				if(point.getWallIdentifiers().size() > 1)
				{
					for(WallModel wall:plan.getConnectedWallsForPoint(point, null))
					{
						wall.drawWallFillPath(null, null);
						
						CGPoint cornerPoint = wall.getPs1();
						
						double relativeAngle = wall.getStartArc();
						double corredAngle = wall.getWallArc();
						
						// The point is this wall's end: the end corner and end arc are used, and
						// the wall direction turns by pi so it points back into the wall. For
						// example 0.5 becomes 3.64 and 4.0 becomes 0.86.
						if(wall.getStartPoint() != point)
						{
							cornerPoint = wall.getPe2();
							relativeAngle = wall.getEndArc();
							
							if(corredAngle >= Math.PI)
							{
								corredAngle = corredAngle-Math.PI;
							}
							else
							{
								corredAngle = corredAngle+Math.PI;
							}
						}
						
						// The square holds the circle of the given radius around the corner, which
						// Path.addArc needs.
						rect.set(cornerPoint.x -angleRadius, cornerPoint.y- angleRadius,
								 cornerPoint.x +angleRadius, cornerPoint.y + angleRadius);
						
						path.rewind();
						
						float start = (float)Math.toDegrees(corredAngle);
						// The model's angles are in radians, but Path.addArc takes degrees. The
						// sector starts on the wall direction and sweeps the corner arc in the
						// negative sense.
						float sweep = (float)Math.toDegrees(-relativeAngle);
						
						path.addArc (rect,start, sweep);
						
						// Closing to the center turns the arc into a pie slice.
						path.lineTo(rect.centerX(), rect.centerY());
						path.close();
						// computeBounds overwrites rect with the slice's bounding box, so the tap
						// is tested against that box, not the exact slice.
						path.computeBounds(rect, true);
						
						if(rect.contains(translatedPoint.x, translatedPoint.y))
						{
							// The label sits on the bisector of the sector, 32 / sqrt(scale) *
							// clickTolerance from the corner, which is 16 at scale 4 with a
							// tolerance of 1.
							double textAngle = (float) (corredAngle - (relativeAngle/2.0f));
							
							float textPadding = 32 * (float) (1/Math.sqrt(scale)) * clickTolerance;
							
							float placeTextPositionX = (float)(cornerPoint.x + Math.cos(textAngle) * textPadding);
							float placeTextPositionY = (float)(cornerPoint.y + Math.sin(textAngle) * textPadding);
							
							// The selector's existing angle model is changed in place and then
							// handed back through the delegate.
							WallAngleModel selectedAngle = angleSelector.getSelectedWallAngle();
							selectedAngle.set(wall, point);
							selectedAngle.getCorner().set(cornerPoint);
							selectedAngle.getTextPos().set(placeTextPositionX, placeTextPositionY);
							
							
							angleSelector.delegateOnSelectedWallAngleChanged(angleSelector.getSelectedWallAngle());
							
							return true;
						}
					}
				}
			}
		}	
		
		// Reached when angle mode is off or no sector holds the tap.
		angleSelector.deselectWallAngle();
		return false;
	}

}
