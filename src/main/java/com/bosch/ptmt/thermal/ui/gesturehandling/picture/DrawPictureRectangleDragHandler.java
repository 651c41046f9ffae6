/*
 * Lets the user draw a new axis-aligned rectangle by dragging from one corner to the opposite one;
 * a circle marker is drawn the same way, from the same four-point rectangle. handleDragBegin
 * builds a provisional WallRectModel with all four corners at the touch. It stores that model in
 * the plan's rectangle or circle insert list, depending on the wall draw mode. handleDrag
 * recomputes the other three corners from the fixed start and the current touch. handleDragEnd
 * snaps the corners to existing points, adds and selects every queued shape inside nested undo
 * groups, and resets the state. dragPoint, set by begin and cleared by end, enforces that order,
 * and the thermal limit rectangle and magnifier behave as in DrawLineDragHandler.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.picture;

import android.view.MotionEvent;
import android.view.View;

import com.bosch.ptmt.thermal.enums.WallDrawMode;
import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPictureObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IUserTouchEnabled;
import com.bosch.ptmt.thermal.ui.view.GLMMagnifierView;

import java.util.List;

public class DrawPictureRectangleDragHandler implements IDragHandler {
    private AppSettings appSettings;
    /**
     * The fourth corner of the provisional shape, the one the finger drags. It is non-null only
     * between a successful begin and the end.
     */
    private PointModel dragPoint;
    private GLMMagnifierView magnifier;
    private PictureModel plan;
    private float constScreenScale;
    private float translationScale;
    /**
     * Snap radius in screen points, three times the screen scale, turned into bitmap points by
     * dividing by translationScale.
     */
    private float constMaxDistance;
    /**
     * Fixed corner of the shape. It does not change during the drag and supplies point1 plus the
     * start-side coordinates of point2 and point3.
     */
    private CGPoint translatedStart;
    private CGPoint translatedPosition;
    private boolean isNewRectangle;

    private final IPictureObjectSelector pictureObjectSelector;
    /**
     * Which of these two lists is used depends on the wall draw mode at the time of each call;
     * handleDragEnd clears both.
     */
    private final List<WallRectModel> insertWallsRectangles;
    private final List<WallRectModel> insertCircleMarkers;
    private IUserTouchEnabled userTouchEnabled;


    public DrawPictureRectangleDragHandler(IPictureObjectSelector pictureObjectSelector, IUserTouchEnabled userTouchEnabled, AppSettings appSettings, PictureModel plan, GLMMagnifierView magnifier, boolean isNewRectangle) {
        this.plan = plan;
        this.userTouchEnabled = userTouchEnabled;
        this.translatedStart = new CGPoint();
        this.magnifier = magnifier;
        this.insertWallsRectangles = this.plan.getInsertWallRects();
        this.appSettings = appSettings;
        this.insertCircleMarkers = this.plan.getInsertCircleMarkers();
        this.translatedPosition = new CGPoint();
        this.isNewRectangle = isNewRectangle;
        this.pictureObjectSelector = pictureObjectSelector;
    }

    /**
     * Handle drag begin.
     *
     * @param p                  the p
     * @param translationScale   the translation scale
     * @param pictureScreenScale the picture screen scale
     * @return true, if successful
     */
    @Override
    public boolean handleDragBegin(CGPoint p, float translationScale, float pictureScreenScale) {

        // Proceeds only for a new shape, and then either on a non-thermal picture or when the
        // shape limit rectangle exists and contains p; the && group binds before ||.
        if (isNewRectangle && (pictureObjectSelector.getShapeLimitRect() != null && plan.isThermalPicture() &&
                pictureObjectSelector.getShapeLimitRect().contains(p.x, p.y) || !(plan.isThermalPicture()))) {
            this.translationScale = translationScale;
            this.constScreenScale = pictureScreenScale;
            this.constMaxDistance = 3 * this.constScreenScale; // in screen points.

            float maxDistance = this.constMaxDistance / translationScale; // in bitmap points.
            this.translatedStart.set(p);
            // Touching any part of an existing rectangle refuses the begin, so no new shape is
            // started there.
            WallRectModel selRect = plan.hitRectTest(this.translatedStart, maxDistance, true);
            if (isNewRectangle && selRect != null) {
                WallTouchPos hitTest = selRect.hitTest(this.translatedStart, maxDistance, false);
                if (hitTest != WallTouchPos.None) {
                    return false;
                }
            }

            // All four corners start at point1's position, giving a zero-size shape until the
            // first drag moves the fourth corner.
            PointModel point1 = this.plan.createPointWithPosition(this.translatedStart);
            this.plan.getUndoManager().disableUndoRegistration();
            PointModel point2 = this.plan.createPointWithPosition(point1.getPosition());
            PointModel point3 = this.plan.createPointWithPosition(point1.getPosition());
            PointModel point4 = this.plan.createPointWithPosition(point1.getPosition());


            // The circle flag is true only in Circle mode.
            WallRectModel currentWallRect = this.plan.createRectWithStartPoint(point1, point2, point3, point4, (pictureObjectSelector.getWallDrawMode() == WallDrawMode.Circle) ? true : false, WallLineModel.getDefaultWallColor(), 50);

            // In Rect mode the shape goes to the rectangle insert list, and in Circle mode to the
            // circle list. In any other mode it is stored in neither, and handleDrag returns
            // false.
            if (pictureObjectSelector.getWallDrawMode() == WallDrawMode.Rect) {
                this.plan.setInsertWallRect(currentWallRect);
            } else if (pictureObjectSelector.getWallDrawMode() == WallDrawMode.Circle) {
                this.plan.setInsertCircleMarkers(currentWallRect);
            }
            dragPoint = currentWallRect.getPoint4();
            this.plan.getUndoManager().enableUndoRegistration();

            if (dragPoint != null && !plan.isThermalPicture()) {
                magnifier.showAtPosition(p.x, p.y, translationScale);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handle drag.
     *
     * @param event the event
     * @return true, if successful
     */
    @Override
    public boolean handleDrag(MotionEvent event, float x, float y) {
        if (isNewRectangle && dragPoint != null) {
            float posX = event.getX();
            float posY = event.getY();

            // Screen-to-picture conversion as in the line handler: (screen coordinate + content
            // offset) / translationScale * constScreenScale, then optional metric rounding and
            // verifyPosition.
            this.translatedPosition.set(
                    ((posX - (-this.plan.getContentOffset().x)) / translationScale) * constScreenScale,
                    ((posY - (-this.plan.getContentOffset().y)) / translationScale) * constScreenScale
            );
            if (AppSettings.isMetricUnit(appSettings.getUnit())) {
                this.translatedPosition.x = Math.round(this.translatedPosition.x);
                this.translatedPosition.y = Math.round(this.translatedPosition.y);
            }
            AppSettings.verifyPosition(translatedPosition);
            float maxDistance = this.constMaxDistance / translationScale; // in bitmap points.
            PointModel pointAtTapPosition = this.plan.findNearestPoint(this.translatedPosition, maxDistance, null);

            // Besides the thermal limit check, the mode must be Rect or Circle, because the mode
            // picks which insert list holds the shape.
            if (((pictureObjectSelector.getShapeLimitRect() != null && plan.isThermalPicture() && pictureObjectSelector.getShapeLimitRect().contains(x, y)) || !(plan.isThermalPicture())) && (pictureObjectSelector.getWallDrawMode() == WallDrawMode.Rect || pictureObjectSelector.getWallDrawMode() == WallDrawMode.Circle)) {

                WallRectModel currentWallRect = null;
                // Only the first entry of the mode's list is edited.
                if ((pictureObjectSelector.getWallDrawMode() == WallDrawMode.Rect ? insertWallsRectangles : insertCircleMarkers).size() > 0)
                    currentWallRect = (pictureObjectSelector.getWallDrawMode() == WallDrawMode.Rect ? insertWallsRectangles : insertCircleMarkers).get(0);

                if (currentWallRect != null) {
                    // Snapping prefers an existing point near the finger. Otherwise, within the
                    // snap radius of the first corner, the dragged corner is pulled back onto that
                    // corner's position.
                    if (pointAtTapPosition != null) {
                        if (this.translatedPosition != null) {
                            this.translatedPosition.set(pointAtTapPosition.getPosition());
                        }
                    } else {
                        float distanceToStartPoint = (float) currentWallRect.getPoint1().distanceToPosition(this.translatedPosition);
                        if (distanceToStartPoint < maxDistance) {
                            if (this.translatedPosition != null) {
                                this.translatedPosition.set(currentWallRect.getPoint1().getPosition());
                            }
                        }
                    }

                    // Corner updates are made with undo registration off; the two disable calls
                    // are matched by the two enable calls after them.
                    this.plan.getUndoManager().disableUndoRegistration();
                    this.plan.getUndoManager().disableUndoRegistration();
                    // Corners are derived from start S and current touch T: point1 = S, point2 =
                    // (T.x, S.y), point3 = (S.x, T.y), point4 = T. For example, S (10, 20) and T
                    // (50, 80) give (10, 20), (50, 20), (10, 80), (50, 80).
                    currentWallRect.getPoint1().setPosition(new CGPoint(translatedStart.x, translatedStart.y));
                    currentWallRect.getPoint2().setPosition(new CGPoint(translatedPosition.x, translatedStart.y));
                    currentWallRect.getPoint3().setPosition(new CGPoint(translatedStart.x, translatedPosition.y));
                    currentWallRect.getPoint4().setPosition(new CGPoint(translatedPosition.x, translatedPosition.y));

                    this.plan.getUndoManager().enableUndoRegistration();
                    this.plan.getUndoManager().enableUndoRegistration();
                    // Every corner posts a corner-invalidation notification after each move.
                    currentWallRect.getPoint1().postInvalidateCornersNotification();
                    currentWallRect.getPoint2().postInvalidateCornersNotification();
                    currentWallRect.getPoint3().postInvalidateCornersNotification();
                    currentWallRect.getPoint4().postInvalidateCornersNotification();


                    // The magnifier appears only on non-thermal pictures, and the dragged corner
                    // is highlighted while it is snapped to an existing point.
                    if (dragPoint != null && !plan.isThermalPicture()) {
                        magnifier.showAtPosition(posX, posY, translationScale);
                        if (pointAtTapPosition != null) {
                            dragPoint.setHighlighted(true);
                        } else {
                            dragPoint.setHighlighted(false);
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Handle drag end.
     *
     * @return true, if successful
     */
    @Override
    public boolean handleDragEnd() {
        // Without a successful begin, dragPoint is null and the end is rejected.
        if (isNewRectangle && dragPoint != null) {
            // Committing happens only in Rect or Circle mode, but the cleanup after it runs in
            // every mode.
            if (pictureObjectSelector.getWallDrawMode() == WallDrawMode.Rect || pictureObjectSelector.getWallDrawMode() == WallDrawMode.Circle) {
                WallRectModel currentWallRect = null;
                if ((pictureObjectSelector.getWallDrawMode() == WallDrawMode.Rect ? insertWallsRectangles : insertCircleMarkers).size() > 0)
                    currentWallRect = (pictureObjectSelector.getWallDrawMode() == WallDrawMode.Rect ? insertWallsRectangles : insertCircleMarkers).get(0);

                // Corner snapping at the end is done with undo registration off, restored by the
                // enable call inside the null check.
                plan.getUndoManager().disableUndoRegistration();
                if (currentWallRect != null) {

                    // Each corner is looked up with a search distance of zero; when the plan
                    // returns a point, the corner takes that point's coordinates.
                    PointModel pointAtPosition = plan.findNearestPoint(currentWallRect.getPoint1().getPosition(),
                            0, null);
                    if (pointAtPosition != null) {
                        currentWallRect.getPoint1().setPosition(pointAtPosition.getX(), pointAtPosition.getY());
                    }
                    pointAtPosition = plan.findNearestPoint(currentWallRect.getPoint2().getPosition(),
                            0, null);
                    if (pointAtPosition != null) {
                        currentWallRect.getPoint2().setPosition(pointAtPosition.getX(), pointAtPosition.getY());
                    }

                    pointAtPosition = plan.findNearestPoint(currentWallRect.getPoint3().getPosition(),
                            0, null);
                    if (pointAtPosition != null) {
                        currentWallRect.getPoint3().setPosition(pointAtPosition.getX(), pointAtPosition.getY());
                    }
                    pointAtPosition = plan.findNearestPoint(currentWallRect.getPoint4().getPosition(),
                            0, null);
                    if (pointAtPosition != null) {
                        currentWallRect.getPoint4().setPosition(pointAtPosition.getX(), pointAtPosition.getY());
                    }

                    plan.getUndoManager().enableUndoRegistration();
                    currentWallRect.getPoint1().postInvalidateCornersNotification();
                    currentWallRect.getPoint2().postInvalidateCornersNotification();
                    currentWallRect.getPoint3().postInvalidateCornersNotification();
                    currentWallRect.getPoint4().postInvalidateCornersNotification();
                }

                // Two nested undo groups, closed by the two end calls below, enclose adding,
                // selecting and corner calculation.
                plan.getUndoManager().beginUndoGrouping();
                plan.getUndoManager().beginUndoGrouping();

                List<WallRectModel> allWallRect = (pictureObjectSelector.getWallDrawMode() == WallDrawMode.Rect ? insertWallsRectangles : insertCircleMarkers);

                // Every shape queued in the mode's list is added to the plan and passed to the
                // matching selection call; the draw mode is read again for each shape.
                for (WallRectModel wallRect : allWallRect) {
                    if (pictureObjectSelector.getWallDrawMode() == WallDrawMode.Rect) {
                        plan.addWallRect(wallRect);
                        pictureObjectSelector.selectedRectModel(wallRect);
                    } else if (pictureObjectSelector.getWallDrawMode() == WallDrawMode.Circle) {
                        plan.addCircleMarker(wallRect);
                        pictureObjectSelector.setSelectedCircleMarkerModel(wallRect);
                    }
                }
                // Rectangle corners are recalculated inside the undo groups, after all shapes have
                // been added.
                plan.calculateAllRectCorners();

                plan.getUndoManager().endUndoGrouping();
                plan.getUndoManager().endUndoGrouping();
                // Command 2 is sent for every measurement type except 2, 3 and 10, the reverse of
                // the line handler, which sends command 1 only for listed types.
                if (pictureObjectSelector.getMeasurementType() != 2 &&
                        pictureObjectSelector.getMeasurementType() != 3 &&
                        pictureObjectSelector.getMeasurementType() != 10) {
                    pictureObjectSelector.sendCommandToGLM(2);
                }
            }

            // Reset for the next gesture: touch delegation off, magnifier hidden and dragPoint
            // cleared so stray drag events are rejected. All wall corners are invalidated, and
            // both insert lists are emptied whatever the mode.
            this.userTouchEnabled.delegateOnTouchStarted(false);
            this.magnifier.setVisibility(View.GONE);
            dragPoint = null;
            plan.invalidateAllWallCorners();
            insertWallsRectangles.clear();
            insertCircleMarkers.clear();
            return true;
        } else {
            return false;
        }
    }
}
