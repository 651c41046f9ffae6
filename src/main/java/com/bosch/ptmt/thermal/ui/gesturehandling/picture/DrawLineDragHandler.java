/*
 * Lets the user draw one new wall line on a picture by dragging. handleDragBegin creates a
 * provisional line whose end point follows the finger, handleDrag moves that end point and snaps
 * it, and handleDragEnd commits the line to the plan inside an undo group and resets the state.
 * The calls must come in that order: dragPoint is set only by a successful begin and cleared by
 * the end, so drag and end return false without a prior begin. On thermal pictures a touch counts
 * only inside the selector's shape limit rectangle. On other pictures any position is accepted and
 * a magnifier follows the finger.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.picture;

import android.view.MotionEvent;
import android.view.View;

import com.bosch.ptmt.thermal.enums.WallDrawMode;
import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGVector;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPictureObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IUserTouchEnabled;
import com.bosch.ptmt.thermal.ui.view.GLMMagnifierView;
import com.bosch.ptmt.thermal.utils.MathUtils;

import java.util.List;

public class DrawLineDragHandler implements IDragHandler {
    private AppSettings appSettings;
    /**
     * End point of the provisional line. It is non-null only between a successful handleDragBegin
     * and handleDragEnd, and it gates both handleDrag and handleDragEnd.
     */
    private PointModel dragPoint;
    private GLMMagnifierView magnifier;
    private PictureModel plan;
    /**
     * Picture screen scale stored by handleDragBegin; handleDrag multiplies converted touch
     * coordinates by it.
     */
    private float constScreenScale;
    private float translationScale;
    /**
     * Snap radius in screen points, three times the screen scale, divided by translationScale
     * wherever a bitmap distance is needed; for example screen scale 2 and translation scale 1.5
     * give 6 / 1.5 = 4 bitmap points.
     */
    private float constMaxDistance;
    /**
     * Touch position where the line starts; in Line mode it may be replaced by a point projected
     * onto an existing wall.
     */
    private CGPoint translatedStart;
    /**
     * Reused buffer for the converted current touch position, overwritten on every handleDrag.
     */
    private CGPoint translatedPosition;
    private boolean isNewLine;

    private final IPictureObjectSelector pictureObjectSelector;
    /**
     * List obtained from plan.getInsertWallLines() at construction. Only its first entry is
     * treated as the line being drawn, and handleDragEnd clears it.
     */
    private final List<WallLineModel> insertWalls;
    private IUserTouchEnabled userTouchEnabled;


    public DrawLineDragHandler(IPictureObjectSelector pictureObjectSelector, IUserTouchEnabled userTouchEnabled, AppSettings appSettings, PictureModel plan, GLMMagnifierView magnifier, boolean isNewLine) {
        this.plan = plan;
        this.userTouchEnabled = userTouchEnabled;
        this.translatedStart = new CGPoint();
        this.magnifier = magnifier;
        this.insertWalls = this.plan.getInsertWallLines();
        this.appSettings = appSettings;
        this.translatedPosition = new CGPoint();
        this.isNewLine = isNewLine;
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

        // Proceeds only for a new line, and then either on a non-thermal picture or when the shape
        // limit rectangle exists and contains p. Java precedence binds the && group before ||, so
        // the isNewLine check covers both cases.
        if (isNewLine && (pictureObjectSelector.getShapeLimitRect() != null && plan.isThermalPicture() &&
                pictureObjectSelector.getShapeLimitRect().contains(p.x, p.y) || !(plan.isThermalPicture()))) {
            this.translationScale = translationScale;
            this.constScreenScale = pictureScreenScale;
            this.constMaxDistance = 3 * this.constScreenScale; // in screen points.
            float maxDistance = this.constMaxDistance / translationScale; // in bitmap points.
            this.translatedStart.set(p);
            WallLineModel selLine = plan.hitLineTest(this.translatedStart, maxDistance, true);
            // If a wall is already selected and the touch lands on any part of a line, the begin
            // is refused and no provisional line is created.
            if (pictureObjectSelector.getSelectedWallLine() != null && selLine != null) {
                WallTouchPos hitTest = selLine.hitTest(this.translatedStart, maxDistance, false);
                if (hitTest != WallTouchPos.None) {
                    return false;
                }
            }
            // In Line mode, a touch on a wall body (not on an end) moves the start onto that wall.
            // The wall's direction vector is turned with CGVectorCrossProduct, and the line
            // through the touch along that vector is intersected with the wall's line from its
            // start position; translatedStart then refers to the returned point object.
            if (pictureObjectSelector.getWallDrawMode() == WallDrawMode.Line) {
                WallLineModel wallAtTapPosition = plan.hitLineTest(translatedStart, maxDistance, true);
                if (wallAtTapPosition != null) {
                    WallTouchPos hitTest = wallAtTapPosition.hitTest(translatedStart, maxDistance, false);
                    if (hitTest == WallTouchPos.Wall) {
                        CGVector crossProduct = MathUtils.CGVectorCrossProduct(wallAtTapPosition.getNormalizedVector());
                        translatedStart = MathUtils.PointLineLineIntersection(wallAtTapPosition.getStartPosition(),
                                wallAtTapPosition.getNormalizedVector(), translatedStart, crossProduct);
                    }
                }
            }
            // The start point is created at the touch position, and translatedStart then takes
            // whatever position the plan gave that point. The line itself is built from a second
            // point created at the same spot, and that line's end point becomes dragPoint.
            PointModel startPoint = this.plan.createPointWithPosition(this.translatedStart);
            this.translatedStart.set(startPoint.getPosition());
            PointModel endPoint = this.plan.createPointWithPosition(this.translatedStart);
            // Undo registration is off while the provisional line is created and stored, so the
            // draft is not recorded; the committed line is registered later inside the undo group
            // in handleDragEnd.
            this.plan.getUndoManager().disableUndoRegistration();
            WallLineModel currentWallLine = this.plan.createLineWithStartPoint(endPoint, null, false, WallLineModel.getDefaultWallColor(), 50);
            this.plan.setInsertWallLines(currentWallLine);
            dragPoint = currentWallLine.getEndPoint();
            this.plan.getUndoManager().enableUndoRegistration();

            // The magnifier appears only on non-thermal pictures, centred on the raw touch p.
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
        // Without a successful begin, dragPoint is null and every drag event is rejected.
        if (isNewLine && dragPoint != null) {
            float posX = event.getX();
            float posY = event.getY();
            // Converts the event's screen position to picture coordinates: add the content offset,
            // divide by the translation scale, then multiply by the screen scale. For example, x
            // 200, offset -50, translation scale 2 and screen scale 1 give (200 - 50) / 2 * 1 =
            // 75.
            this.translatedPosition.set(
                    ((posX - (-this.plan.getContentOffset().x)) / translationScale) * constScreenScale,
                    ((posY - (-this.plan.getContentOffset().y)) / translationScale) * constScreenScale
            );
            // With metric units the position is rounded to whole picture units, so 75.4 becomes
            // 75; other units keep fractions.
            if (AppSettings.isMetricUnit(appSettings.getUnit())) {
                this.translatedPosition.x = Math.round(this.translatedPosition.x);
                this.translatedPosition.y = Math.round(this.translatedPosition.y);
            }
            AppSettings.verifyPosition(translatedPosition);
            float maxDistance = this.constMaxDistance / translationScale; // in bitmap points.
            // Nearest existing point within the snap radius, used below both for snapping and for
            // highlighting.
            PointModel pointAtTapPosition = this.plan.findNearestPoint(this.translatedPosition,
                    maxDistance, null);

            // This shape-limit check uses the x and y arguments, not the event coordinates that
            // produced the position.
            if (pictureObjectSelector.getShapeLimitRect() != null && plan.isThermalPicture() &&
                    pictureObjectSelector.getShapeLimitRect().contains(x, y) || !(plan.isThermalPicture())) {

                WallLineModel currentWallLine = null;
                if (insertWalls.size() > 0)
                    currentWallLine = insertWalls.get(0);

                if (currentWallLine != null) {
                    // Snapping prefers an existing point. Otherwise, when the finger is within the
                    // snap radius of the line's own start, the end is pulled onto the start
                    // position.
                    if (pointAtTapPosition != null) {
                        this.translatedPosition.set(pointAtTapPosition.getPosition());
                    } else {
                        float distanceToStartPoint = (float) currentWallLine.getStartPoint().distanceToPosition(this.translatedPosition);
                        if (distanceToStartPoint < maxDistance) {
                            this.translatedPosition.set(currentWallLine.getStartPosition());
                        }
                    }
                    // Moving the end point is kept out of undo history, like the creation in
                    // handleDragBegin.
                    this.plan.getUndoManager().disableUndoRegistration();
                    currentWallLine.getEndPoint().setPosition(translatedPosition);
                    this.plan.getUndoManager().enableUndoRegistration();
                    // Both ends post corner-invalidation notifications after every move.
                    currentWallLine.getStartPoint().postInvalidateCornersNotification();
                    currentWallLine.getEndPoint().postInvalidateCornersNotification();
                    if (dragPoint != null && !plan.isThermalPicture()) {
                        magnifier.showAtPosition(posX, posY, translationScale);
                        // The dragged point is highlighted while it is snapped to an existing
                        // point and unhighlighted otherwise.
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
        if (isNewLine && dragPoint != null) {
            WallLineModel currentWallLine = null;
            if (insertWalls.size() > 0)
                currentWallLine = insertWalls.get(0);

            if (currentWallLine != null) {
                currentWallLine.getStartPoint().postInvalidateCornersNotification();
                currentWallLine.getEndPoint().postInvalidateCornersNotification();
            }
            // Adding the line and selecting it sit inside one begin/end undo grouping.
            plan.getUndoManager().beginUndoGrouping();
            plan.addWallLines(currentWallLine, null, null);
            pictureObjectSelector.selectLineModel(currentWallLine);
            plan.getUndoManager().endUndoGrouping();
            // Command 1 is sent through sendCommandToGLM only for measurement types 2, 3, 4 and
            // 10; other types send nothing.
            if (pictureObjectSelector.getMeasurementType() == 2 ||
                    pictureObjectSelector.getMeasurementType() == 3 ||
                    pictureObjectSelector.getMeasurementType() == 10 ||
                    pictureObjectSelector.getMeasurementType() == 4
                    ) {

                pictureObjectSelector.sendCommandToGLM(1);
            }
            // Resets for the next gesture: the touch delegation flag is turned off, the magnifier
            // is hidden, and dragPoint is cleared so that stray drag events are rejected. All wall
            // corners are then invalidated and the insert list is emptied.
            this.userTouchEnabled.delegateOnTouchStarted(false);
            this.magnifier.setVisibility(View.GONE);
            dragPoint = null;
            plan.invalidateAllWallCorners();
            insertWalls.clear();
            return true;
        } else {
            return false;
        }
    }
}
