/*
 * Draws a three-point angle on a picture in a single drag gesture. Drag begin creates a
 * provisional angle at the touched point and stores it in the plan's insert list. Drag then moves
 * the second point with the finger until the direction turns by more than a tolerance; after that,
 * the third point follows instead. Drag end commits the valid provisional angles inside one undo
 * group, recalculates corners and resets. The state field, the captured scales and the cached line
 * angle carry data between these calls, so they must arrive in that order. On thermal pictures,
 * drawing is limited to the selector's shape limit rectangle, and a magnifier tracks the finger.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.picture;

import android.view.MotionEvent;
import android.view.View;

import com.bosch.ptmt.thermal.enums.AngleTypeSelection;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPictureObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IUserTouchEnabled;
import com.bosch.ptmt.thermal.ui.view.GLMMagnifierView;
import com.bosch.ptmt.thermal.utils.Screen;

import java.util.List;

public class DrawAngleDragHandler implements IDragHandler {
    private final IPictureObjectSelector pictureObjectSelector;
    private PictureModel plan;
    private IUserTouchEnabled userTouchEnabled;
    private CGPoint translatedStart;
    private GLMMagnifierView magnifier;
    private PointModel dragPoint;
    /**
     * This is the list the plan returned from getInsertWallAngles at construction. Its first entry
     * is the angle being drawn, and it is cleared at drag end.
     */
    private final List<WallDrawAngleModel> insertWallsAngles;
    private int DRAWING_ANGLE_STATE = 0; //0 = Idle - 1 = drawingLine - 2 = changeAngle
    private AppSettings appSettings;
    private CGPoint translatedPosition;
    private float translationScale;
    private float constScreenScale;
    /**
     * Direction from point 1 to the finger, recorded the first time the finger is more than 75 dp
     * away; later directions are compared with it to detect the turn into state 2.
     */
    private Float mLineAngle;
    /**
     * Tolerance in degrees, used both for the turn that starts state 2 and for the arm check at
     * drag end.
     */
    private float MAX_INITIAL_LINE_ANGLE = 10f;
    private boolean isNewAngle;
    private float constMaxDistance;


    public DrawAngleDragHandler(IPictureObjectSelector pictureObjectSelector, IUserTouchEnabled userTouchEnabled,
                                AppSettings appSettings, PictureModel plan, GLMMagnifierView magnifierView,
                                boolean isNewAngle) {

        this.plan = plan;
        this.userTouchEnabled = userTouchEnabled;

        translatedStart = new CGPoint();

        this.magnifier = magnifierView;
        this.insertWallsAngles = this.plan.getInsertWallAngles();
        this.appSettings = appSettings;
        translatedPosition = new CGPoint();
        this.isNewAngle = isNewAngle;
        this.pictureObjectSelector = pictureObjectSelector;
    }

    // Smallest difference between two angles in degrees, in the range 0 to 180.
    private static float angleDifference(float a, float b) {
        // For example, 350 and 10 give 340, which folds to 20.
        float diff = Math.abs(a - b) % 360f;
        return diff > 180f ? 360f - diff : diff;
    }

    @Override
    public boolean handleDragBegin(CGPoint point, float translationScaleParam, float constScreenScaleParam) {

        // Proceeds only for new angles. On thermal pictures the touch must also lie inside the
        // shape limit rectangle; non-thermal pictures accept any point.
        if (isNewAngle && ((pictureObjectSelector.getShapeLimitRect() != null && plan.isThermalPicture() && pictureObjectSelector.getShapeLimitRect().contains(point.x, point.y)) || !plan.isThermalPicture())) {

            translationScale = translationScaleParam;
            constScreenScale = constScreenScaleParam;
            // The scales are captured here because handleDrag receives none. The hit radius is 3
            // screen units divided by zoom, so constScreenScale 2 and scale 3 give 6 / 3 = 2.
            constMaxDistance = 3 * constScreenScale;

            float mPointDetectionPermission = (constMaxDistance / translationScale);

            translatedStart.set(point);

            WallDrawAngleModel hittestedAngle = plan.hitAngleTest(translatedStart, mPointDetectionPermission, true);

            // When an angle is already selected, a touch on any part of an existing angle is
            // reported as unhandled instead of starting a new angle.
            if (isNewAngle == true && pictureObjectSelector.getSelectedAngleModel() != null && hittestedAngle != null &&
                    hittestedAngle.hitTest(translatedStart, mPointDetectionPermission, false) != AngleTypeSelection.None) {
                return false;
            }

            PointModel pointModel = plan.createPointWithPosition(translatedStart);

            // The provisional angle is built with undo off; it enters the undo history only when
            // it is committed in handleDragEnd.
            plan.getUndoManager().disableUndoRegistration();

            WallDrawAngleModel cornerInsert = plan.createAngleWithStartPoint(pointModel, null, null, false, WallLineModel.getDefaultWallColor(), 50);
            DRAWING_ANGLE_STATE = 1;
            plan.setInsertWallAngles(cornerInsert);

            // The third point serves as the drag marker, both for showing the magnifier and for
            // snap highlighting.
            dragPoint = cornerInsert.getPoint3();

            plan.getUndoManager().enableUndoRegistration();

            //SHOW MAGNIFIER ON DRAG BEGIN
            if (dragPoint != null) {
                this.magnifier.showAtPosition(point.x, point.y, translationScale);
            }

            return true;
        }
        return false;
    }

    @Override
    public boolean handleDrag(MotionEvent event, float translatedX, float translatedY) {

        if (isNewAngle && dragPoint != null) {


            float x = event.getX();
            float y = event.getY();
            // Converts raw screen coordinates using the content offset, zoom and screen scale: x
            // 100, offset x -20, scale 2 and screen scale 1.5 give (100 - 20) / 2 * 1.5 = 60.
            translatedPosition.set((x - (-plan.getContentOffset().x)) / translationScale * constScreenScale,
                    (y - (-plan.getContentOffset().y)) / translationScale * constScreenScale);

            // With metric units the position is rounded to whole values.
            if (AppSettings.isMetricUnit(appSettings.getUnit())) {
                translatedPosition.x = Math.round(translatedPosition.x);
                translatedPosition.y = Math.round(translatedPosition.y);
            }

            AppSettings.verifyPosition(translatedPosition);

            float mergePointPermission = (constMaxDistance / translationScale);
            // Snapping prefers the nearest existing plan point. If there is none, a position
            // within reach of the angle's own start point snaps onto that point.
            PointModel mergePoint = plan.findNearestPoint(translatedPosition, mergePointPermission, null);

            if ((pictureObjectSelector.getShapeLimitRect() != null && plan.isThermalPicture() && pictureObjectSelector.getShapeLimitRect().contains(translatedX, translatedY)) || (!plan.isThermalPicture())) {
                WallDrawAngleModel inserted = null;
                if (insertWallsAngles.size() > 0) {
                    inserted = insertWallsAngles.get(0);
                }
                if (inserted != null) {
                    if (mergePoint == null) {
                        if (inserted.getPoint1().distanceToPosition(translatedPosition) < mergePointPermission) {
                            if (translatedPosition != null) {
                                translatedPosition.set(inserted.getPoint1().getPosition());
                            }
                        }
                    } else {
                        if (translatedPosition != null) {
                            translatedPosition.set(mergePoint.getPosition());
                        }
                    }

                    plan.getUndoManager().disableUndoRegistration();
                    // In state 1, point 2 tracks the finger. Once state 2 is entered, point 2
                    // stays where it was and point 3 follows instead.
                    if (DRAWING_ANGLE_STATE == 1) {
                        inserted.getPoint2().setPosition(new CGPoint(translatedPosition.x, translatedPosition.y));
                    }

                    // The line direction is fixed only once the finger is more than 75 dp from
                    // point 1. The event that exceeds the tolerance only switches the state to 2;
                    // point 3 starts moving on the following event.
                    if (Screen.getDistance(inserted.getPoint1().getPosition(), new CGPoint(translatedPosition.x, translatedPosition.y)) > Screen.dpToPx(75)) {
                        if (mLineAngle == null) {
                            mLineAngle = Float.valueOf(Screen.getAngleBetweenPoints(inserted.getPoint1().getPosition(), new CGPoint(translatedPosition.x, translatedPosition.y), false));
                        } else if (angleDifference(Screen.getAngleBetweenPoints(inserted.getPoint1().getPosition(), new CGPoint(translatedPosition.x, translatedPosition.y), false), mLineAngle) > MAX_INITIAL_LINE_ANGLE) {
                            if (DRAWING_ANGLE_STATE == 1) {
                                DRAWING_ANGLE_STATE = 2;
                            } else if (DRAWING_ANGLE_STATE == 2) {
                                inserted.getPoint3().setPosition(new CGPoint(translatedPosition.x, translatedPosition.y));
                            }
                        }
                    }

                    plan.getUndoManager().enableUndoRegistration();

                    inserted.getPoint1().postInvalidateCornersNotification();
                    inserted.getPoint2().postInvalidateCornersNotification();
                    inserted.getPoint3().postInvalidateCornersNotification();
                }

                if (dragPoint != null) {
                    this.magnifier.showAtPosition(x, y, translationScale);
                    // The drag marker is highlighted while a snap target is found.
                    if (mergePoint != null) {
                        dragPoint.setHighlighted(true);
                    } else {
                        dragPoint.setHighlighted(false);
                    }
                }

                return true;
            }

        }
        return false;
    }

    @Override
    public boolean handleDragEnd() {

        // Returns false early only when this is not a new-angle handler and drawing has not
        // reached state 2; otherwise the work below still needs a drag point.
        if (!isNewAngle && DRAWING_ANGLE_STATE != 2) {
            return false;
        }

        if (dragPoint != null) {
            WallDrawAngleModel wallDrawAngleModel = null;
            if (insertWallsAngles.size() > 0) {
                wallDrawAngleModel = insertWallsAngles.get(0);
            }
            if (wallDrawAngleModel != null) {

                // Point 2 is the vertex. When the two arm directions differ by more than the
                // tolerance and the second arm is longer than 50 dp, each point is re-set to its
                // current coordinates and Point2 becomes the side selection.
                if (Math.abs((double) Screen.getAngleBetweenPoints(wallDrawAngleModel.getPoint3().getPosition(),
                        wallDrawAngleModel.getPoint2().getPosition(), false) -
                        Screen.getAngleBetweenPoints(wallDrawAngleModel.getPoint1().getPosition(),
                                wallDrawAngleModel.getPoint2().getPosition(), false)) > MAX_INITIAL_LINE_ANGLE &&
                        Screen.getDistance(wallDrawAngleModel.getPoint3().getPosition(), wallDrawAngleModel.getPoint2().getPosition()) >
                                Screen.dpToPx(50.0f)) {
                    plan.getUndoManager().disableUndoRegistration();
                    wallDrawAngleModel.getPoint1().setPosition(wallDrawAngleModel.getPoint1().getX(), wallDrawAngleModel.getPoint1().getY());
                    wallDrawAngleModel.getPoint2().setPosition(wallDrawAngleModel.getPoint2().getX(), wallDrawAngleModel.getPoint2().getY());
                    wallDrawAngleModel.getPoint3().setPosition(wallDrawAngleModel.getPoint3().getX(), wallDrawAngleModel.getPoint3().getY());

                    wallDrawAngleModel.setSideSelection(AngleTypeSelection.Point2);

                    wallDrawAngleModel.getPoint1().postInvalidateCornersNotification();
                    wallDrawAngleModel.getPoint2().postInvalidateCornersNotification();
                    wallDrawAngleModel.getPoint3().postInvalidateCornersNotification();
                }
            }
            // Everything up to endUndoGrouping forms a single undo step for the committed angle.
            plan.getUndoManager().enableUndoRegistration();
            plan.getUndoManager().beginUndoGrouping();


            // Each pending angle is selected, but only valid ones are added to the plan.
            for (WallDrawAngleModel topSideModel : insertWallsAngles) {
                pictureObjectSelector.selectedAngleModel(topSideModel);

                if (topSideModel.isValidAngle()) {

                    plan.addWallAngles(topSideModel);

                }

            }

            plan.calculateAllAngleCorners();
            plan.getUndoManager().endUndoGrouping();
            pictureObjectSelector.sendCommandToGLM(4);

            // Resets to state 0, calls delegateOnTouchStarted(false), hides the magnifier and
            // empties the insert list, so the next drag starts with no pending angle.
            DRAWING_ANGLE_STATE = 0;
            userTouchEnabled.delegateOnTouchStarted(false);
            magnifier.setVisibility(View.GONE);
            dragPoint = null;

            plan.invalidateAllWallCorners();
            insertWallsAngles.clear();

            return true;
        }

        return false;
    }

}
