/*
 * Resolves a tap on the picture to one drawn object and selects it through the selector, or clears
 * the selection when nothing suitable is hit. All four hit tests run first. The first match in the
 * order line, rectangle, angle, circle marker wins, as long as the action mode is Select or that
 * object's own mode. Depending on the measurement type and, for angles, the touched side, a
 * numbered command goes to the GLM with the selection, and the return value tells the caller
 * whether the tap was used.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.picture;

import com.bosch.ptmt.thermal.enums.AngleTypeSelection;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGVector;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPictureObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPicturePlanHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.utils.MathUtils;

/**
 * Tap handler for picture object.(line,Rectangle,Angle,circle marker)
 *
 */
public class SelectPictureObjectTapHandler implements ITapHandler {

	private IPicturePlanHandler planHandler;
	private IPictureObjectSelector objectSelector;
	/**
	 * When false, every tap is declined before any hit test runs.
	 */
	private final boolean isObjectTapEnabled;

	public SelectPictureObjectTapHandler(IPictureObjectSelector objectSelector,
			IPicturePlanHandler picturePlanHandler,
			boolean isObjectTapEnabled) {
		this.planHandler = picturePlanHandler;
		this.objectSelector = objectSelector;
		this.isObjectTapEnabled = isObjectTapEnabled;
	}

	@Override
	public boolean handleTap(CGPoint tappedpoint, float scale,
			float constScreenScale) {
		if (!isObjectTapEnabled) {
			return false;
		}
		// Tolerance in picture units, e.g. constScreenScale 2 at zoom 4 gives 1.5, so it stays
		// constant on screen.
		float radius = 3.0f * constScreenScale / scale;

		// Hit test line model first
		WallLineModel lineModel = planHandler.hitLineTest(tappedpoint, radius,
				true);

		// Hit test rect model
		WallRectModel rectModel = planHandler.hitRectTest(tappedpoint, radius,
				false);

		// Hit test circle model
		WallRectModel circleModel = planHandler.hitCircleRectTest(tappedpoint,
				radius, false);

		// Hit test angle model
		WallDrawAngleModel angleModel = planHandler.hitAngleTest(tappedpoint,
				radius, true);

		// Perform line tapping operation
		if (lineModel != null
				&& (objectSelector.getActionMode() == PlanActionMode.Select || objectSelector
						.getActionMode() == PlanActionMode.Draw)) {

			WallTouchPos touchPos = lineModel.hitTest(tappedpoint, radius,
					false);

			if (touchPos == WallTouchPos.Wall) {
				// Perpendicular vector for line
				CGVector normVector = MathUtils
						.CGVectorCrossProduct(lineModel.getNormalizedVector());

				// Find point lying on 2nd line
				MathUtils.PointLineLineIntersection(
						lineModel.getStartPosition(),
						lineModel.getNormalizedVector(), tappedpoint,
						normVector);

			}
			// The line is selected whichever part of it was hit.
			objectSelector.selectLineModel(lineModel);

			// For these measurement types send command 1 to the GLM
			if (objectSelector.getMeasurementType() == 2
					|| objectSelector.getMeasurementType() == 3
					|| objectSelector.getMeasurementType() == 10
					|| objectSelector.getMeasurementType() == 4) {
				objectSelector.sendCommandToGLM(1);
			}

			return true;
		}// Perform rectangle selection operation
		else if (rectModel != null
				&& (objectSelector.getActionMode() == PlanActionMode.Select || objectSelector
						.getActionMode() == PlanActionMode.Rectangle)) {

			// Rectangles send command 2 unless the measurement type is 2, 3 or 10; type 4 is not
			// excluded here, unlike the line branch.
			objectSelector.selectedRectModel(rectModel);

			// For other measurement types send command 2 to the GLM
			if (objectSelector.getMeasurementType() != 2
					&& objectSelector.getMeasurementType() != 3
					&& objectSelector.getMeasurementType() != 10) {
				objectSelector.sendCommandToGLM(2);
			}

			return true;
		}// Perform angle tapping operation
		else if (angleModel != null
				&& (objectSelector.getActionMode() == PlanActionMode.Select || objectSelector
						.getActionMode() == PlanActionMode.Angle)) {

			// The side recorded on the angle decides the command. A side sends 1 only for types 2,
			// 3, 10 and 4; any other selection sends 4 whatever the type.
			AngleTypeSelection sideNo = angleModel.getSideSelection();

			if (sideNo == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO
					|| sideNo == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {

				if (objectSelector.getMeasurementType() == 2
						|| objectSelector.getMeasurementType() == 3
						|| objectSelector.getMeasurementType() == 10
						|| objectSelector.getMeasurementType() == 4) {
					objectSelector.sendCommandToGLM(1);
				}
			} else {

				objectSelector
						.sendCommandToGLM(4);
			}

			objectSelector.selectedAngleModel(angleModel);
			return true;
		}
		// Perform circle marker tapping operation
		else if (circleModel != null && (objectSelector.getActionMode()
				== PlanActionMode.Select || objectSelector.getActionMode()
				== PlanActionMode.Circle)) {

			// Circle markers are flagged selected directly and then handed to the selector; no
			// command is sent.
			circleModel.setSelected(true);
			objectSelector.setSelectedCircleMarkerModel(circleModel);
			return true;
		}

		else {
			// A miss, or a hit in a mode that does not allow it, clears every selection and
			// reports the tap release to the selector.
			objectSelector.deselectObjectModels();

			objectSelector.delegateOnViewTapRelease();
			return false;
		}
	}
}
