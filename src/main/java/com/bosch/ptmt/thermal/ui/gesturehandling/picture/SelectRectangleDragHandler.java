/*
 * Lets the user drag a selected rectangle shape on a picture, either a wall rect or a circle
 * marker rect, moving the whole shape or one corner. handleDragBegin hit-tests the touch against
 * the selected shape, snapshots its four corners and picks a drag point. Each handleDrag then
 * moves the shape or the corner with undo registration off; on thermal pictures the two corners
 * next to a dragged one are kept lined up with it. handleDragEnd restores the snapshot silently,
 * reapplies the final corners as one undo group and clears all drag state, so calls must run
 * begin, then any number of drags, then end.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.picture;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPictureObjectSelector;
import com.bosch.ptmt.thermal.ui.view.GLMMagnifierView;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

public class SelectRectangleDragHandler implements IDragHandler {
    /**
     * Part of the shape hit at drag begin; it selects the branch in handleDrag and whether
     * handleDragEnd records an undo step.
     */
    private WallTouchPos touchWallLocation;
    /**
     * Point moved by corner drags; for whole-shape drags it only marks that a drag is active,
     * since handleDrag returns false while it is null.
     */
    private PointModel dragPoint;
    /**
     * dragPoint1 to dragPoint4 hold the corner positions captured at drag begin.
     */
    private PointModel dragPoint1;
    private PointModel dragPoint2;
    private PointModel dragPoint3;
    private PointModel dragPoint4;
    private final IPictureObjectSelector pictureObject;
    private WallRectModel dragRectModel;
    private WallRectModel dragCircleMarkerRectModel;
    /**
     * Last translated position seen, used to turn the current translated position into a per-event
     * delta for whole-shape moves.
     */
    private CGPoint mTouchPoint;
    private GLMMagnifierView magnifierView;
    private PictureModel plan;
    /**
     * Both scales are stored at drag begin and reused by every handleDrag call for the bounds
     * check and the magnifier.
     */
    private float translationScale;
    private float constScreenScale;
    private Context context;

    /**
     * The hit test starts as None and the touch point as an empty point until handleDragBegin
     * fills them in.
     */
    public SelectRectangleDragHandler(IPictureObjectSelector pictureObject, PictureModel plan, GLMMagnifierView magnifierView, Context context) {
        super();
        this.plan = plan;
        this.magnifierView = magnifierView;
        this.pictureObject = pictureObject;

        touchWallLocation = WallTouchPos.None;

        mTouchPoint = new CGPoint();
        this.context = context;
    }

    @Override
    public boolean handleDragBegin(CGPoint pnt, float translationScale, float constScreenScale) {
        this.translationScale = translationScale;
        this.constScreenScale = constScreenScale;

        // Three screen units in picture units, so the touch area stays the same on screen at any
        // zoom; e.g. constScreenScale 2 and translationScale 4 give 3 * 2 / 4 = 1.5.
        float hitTolerance = 3.0f * constScreenScale / translationScale;

        if (pictureObject.getSelectedWallRect() == null && pictureObject.getSelectedCircleRectModel() == null) {
            return false;
        }
        // Seeds the delta baseline so the first handleDrag moves the shape only by how far the
        // position has changed since the drag began.
        mTouchPoint = pictureObject.getTranslatedPosition();
        if (pictureObject.getSelectedWallRect() != null) {
            dragRectModel = pictureObject.getSelectedWallRect();
            dragRectModel.setSelected(true);

        } else if (pictureObject.getSelectedCircleRectModel() != null) {
            dragCircleMarkerRectModel = pictureObject.getSelectedCircleRectModel();
            dragCircleMarkerRectModel.setSelected(true);
        }

        // The wall rect wins over the circle rect, the same order as the branch above, so the hit
        // test runs on the shape just marked selected.
        WallRectModel wallRectModel = (pictureObject.getSelectedWallRect() != null) ? pictureObject.getSelectedWallRect() : pictureObject.getSelectedCircleRectModel();

        touchWallLocation = wallRectModel.hitTest(pnt, hitTolerance, false);

        // Original corners, restored before the undoable move in handleDragEnd
        dragPoint1 = plan.createPointWithPosition(wallRectModel.getPoint1().getPosition());
        dragPoint2 = plan.createPointWithPosition(wallRectModel.getPoint2().getPosition());
        dragPoint3 = plan.createPointWithPosition(wallRectModel.getPoint3().getPosition());
        dragPoint4 = plan.createPointWithPosition(wallRectModel.getPoint4().getPosition());

        if (touchWallLocation == WallTouchPos.Wall || touchWallLocation == WallTouchPos.None) {
            if (touchWallLocation == WallTouchPos.Wall) {
                // A whole-shape drag starts from the touch itself, not from any corner.
                dragPoint = plan.createPointWithPosition(pnt);
                pictureObject.setTranslatedDragStart(new CGPoint(dragPoint.getPosition()));
            }
        } else {
            if (touchWallLocation == WallTouchPos.Point1) {
                dragPoint = plan.createPointWithPosition(wallRectModel.getPoint1().getPosition());
            } else if (touchWallLocation == WallTouchPos.Point2) {
                dragPoint = plan.createPointWithPosition(wallRectModel.getPoint2().getPosition());
            } else if (touchWallLocation == WallTouchPos.Point3) {
                dragPoint = plan.createPointWithPosition(wallRectModel.getPoint3().getPosition());
            } else if (touchWallLocation == WallTouchPos.Point4) {
                dragPoint = plan.createPointWithPosition(wallRectModel.getPoint4().getPosition());
            }
            // A corner drag starts from the corner's own position, so a touch that lands slightly
            // off the corner does not make it jump.
            pictureObject.setTranslatedDragStart(new CGPoint(dragPoint.getPosition()));
        }

        // On a None hit no drag point is made here, so the drag is only accepted when a corner or
        // the outline was hit.
        return dragPoint != null;
    }

    @Override
    public boolean handleDrag(MotionEvent event, final float x, final float y) {
        float mx;
        float my;
        if ((dragPoint != null) && (dragRectModel != null || dragCircleMarkerRectModel != null)) {
            // Touches below the area available for drawing shapes are ignored; the shape stays
            // where it is and the event is reported as unhandled.
            if ((y / constScreenScale) > DeviceUtils.getAvailableSpaceToDrawShape((Activity) context)) {
                return false;
            }

            WallRectModel wall = dragRectModel != null ? dragRectModel : dragCircleMarkerRectModel;
            PointModel p;
            mx = x;
            my = y;

            // Whole-shape move: each corner shifts by the change in translated position since the
            // last event, e.g. from (10, 20) to (13, 18) gives dx 3 and dy -2.
            if (touchWallLocation == WallTouchPos.Wall) {
                mx = pictureObject.verifyPositionX(x);
                my = pictureObject.verifyPositionY(y);

                float dx = pictureObject.getTranslatedPosition().x - mTouchPoint.x;
                float dy = pictureObject.getTranslatedPosition().y - mTouchPoint.y;

                // The baseline is updated even if the move below is rejected, so a rejected step
                // is dropped, not added to the next one.
                mTouchPoint.x = pictureObject.getTranslatedPosition().x;
                mTouchPoint.y = pictureObject.getTranslatedPosition().y;

                // On thermal pictures the shape may only move while all corners stay inside the limit rect
                if ((pictureObject.getShapeLimitRect() != null && plan.isThermalPicture() &&
                        pictureObject.getShapeLimitRect().contains(wall.getPoint1().getX() + dx, wall.getPoint1().getY() + dy) &&
                        pictureObject.getShapeLimitRect().contains(wall.getPoint2().getX() + dx, wall.getPoint2().getY() + dy) &&
                        pictureObject.getShapeLimitRect().contains(wall.getPoint3().getX() + dx, wall.getPoint3().getY() + dy) &&
                        pictureObject.getShapeLimitRect().contains(wall.getPoint4().getX() + dx, wall.getPoint4().getY() + dy)) || !plan.isThermalPicture()) {

                    CGPoint point1 = new CGPoint(wall.getPoint1().getX() + dx, wall.getPoint1().getY() + dy);
                    CGPoint point2 = new CGPoint(wall.getPoint2().getX() + dx, wall.getPoint2().getY() + dy);
                    CGPoint point3 = new CGPoint(wall.getPoint3().getX() + dx, wall.getPoint3().getY() + dy);
                    CGPoint point4 = new CGPoint(wall.getPoint4().getX() + dx, wall.getPoint4().getY() + dy);

                    p = plan.createPointWithPosition(point1);
                    PointModel p2 = plan.createPointWithPosition(point2);
                    PointModel p3 = plan.createPointWithPosition(point3);
                    PointModel p4 = plan.createPointWithPosition(point4);

                    // Per-event moves are kept out of the undo history; handleDragEnd records the
                    // whole drag as one step.
                    plan.getUndoManager().disableUndoRegistration();
                    wall.setRectPositions(p, p2, p3, p4);
                    plan.getUndoManager().enableUndoRegistration();

                    // Each corner posts a notification so views depending on the corners can
                    // refresh.
                    wall.getPoint1().postInvalidateCornersNotification();
                    wall.getPoint2().postInvalidateCornersNotification();
                    wall.getPoint3().postInvalidateCornersNotification();
                    wall.getPoint4().postInvalidateCornersNotification();
                }
            }

            plan.getUndoManager().disableUndoRegistration();

            // This picks the circle rect first while wall picks the wall rect first; when only one
            // of them is set, both name the same shape.
            WallRectModel mainWall = dragCircleMarkerRectModel != null ? dragCircleMarkerRectModel : dragRectModel;
            // Point1 shares its y with Point2 and its x with Point3, so on thermal pictures moving
            // Point1 to (5, 8) sets Point2's y to 8 and Point3's x to 5, keeping the shape
            // axis-aligned.
            if (touchWallLocation == WallTouchPos.Point1) {
                mx = pictureObject.verifyPositionX(x);
                my = pictureObject.verifyPositionY(y);
                dragPoint.setPosition(mx, my);
                wall.setStartPoint(dragPoint);
                if (mainWall != null && plan.isThermalPicture()) {
                    p = mainWall.getPoint2();
                    p.setPosition(mainWall.getPoint2().getX(), my);
                    mainWall.setPoint2(p);

                    p = mainWall.getPoint3();
                    p.setPosition(mx, mainWall.getPoint3().getY());
                    mainWall.setPoint3(p);
                }
            } else if (touchWallLocation == WallTouchPos.Point2) {
                mx = pictureObject.verifyPositionX(x);
                my = pictureObject.verifyPositionY(y);
                dragPoint.setPosition(mx, my);
                wall.setPoint2(dragPoint);
                if (mainWall != null && plan.isThermalPicture()) {
                    p = mainWall.getPoint1();
                    p.setPosition(mainWall.getPoint1().getX(), my);
                    mainWall.setPoint1(p);

                    p = mainWall.getPoint4();
                    p.setPosition(mx, mainWall.getPoint4().getY());
                    mainWall.setPoint4(p);
                }
            } else if (touchWallLocation == WallTouchPos.Point3) {
                mx = pictureObject.verifyPositionX(x);
                my = pictureObject.verifyPositionY(y);
                dragPoint.setPosition(mx, my);
                wall.setPoint3(dragPoint);
                if (mainWall != null && plan.isThermalPicture()) {
                    p = mainWall.getPoint1();
                    p.setPosition(mx, mainWall.getPoint1().getY());
                    mainWall.setPoint1(p);

                    p = mainWall.getPoint4();
                    p.setPosition(mainWall.getPoint4().getX(), my);
                    mainWall.setPoint4(p);
                }
            } else if (touchWallLocation == WallTouchPos.Point4) {
                mx = pictureObject.verifyPositionX(x);
                my = pictureObject.verifyPositionY(y);
                dragPoint.setPosition(mx, my);
                wall.setPoint4(dragPoint);
                if (mainWall != null && plan.isThermalPicture()) {
                    p = mainWall.getPoint2();
                    p.setPosition(mx, mainWall.getPoint2().getY());
                    mainWall.setPoint2(p);

                    p = mainWall.getPoint3();
                    p.setPosition(mainWall.getPoint3().getX(), my);
                    mainWall.setPoint3(p);
                }
            }

            plan.getUndoManager().enableUndoRegistration();

            // The magnifier is shown only on non-thermal pictures, centred on the checked position
            // and offset by the negated translated position times translationScale.
            if (!plan.isThermalPicture()) {
                magnifierView.setPosition(mx, my);
                magnifierView.setTranslation(constScreenScale, translationScale, -pictureObject.getTranslatedPosition().x * translationScale, -pictureObject.getTranslatedPosition().y * translationScale);
                magnifierView.setVisibility(View.VISIBLE);
            }

            return true;
        }
        return false;
    }

    @Override
    public boolean handleDragEnd() {
        // A shape stays selected if the selector still reports it as the current selection;
        // otherwise the selection made at drag begin is cleared.
        if (dragRectModel != null && dragRectModel != pictureObject.getSelectedWallRect()) {
            dragRectModel.setSelected(false);
        }

        if (dragCircleMarkerRectModel != null && dragCircleMarkerRectModel != pictureObject.getSelectedCircleRectModel()) {
            dragCircleMarkerRectModel.setSelected(false);
        }

        if (dragRectModel == null && dragCircleMarkerRectModel == null) {
            return false;
        }

        // A None hit moved nothing, so no undo step is recorded for it.
        if (touchWallLocation == WallTouchPos.Point1 || touchWallLocation == WallTouchPos.Point2 || touchWallLocation == WallTouchPos.Point3 || touchWallLocation == WallTouchPos.Point4 || touchWallLocation == WallTouchPos.Wall) {
            WallRectModel wallRectModel = dragRectModel != null ? dragRectModel : dragCircleMarkerRectModel;

            // The final corners are copied before the restore below, which would otherwise
            // overwrite them.
            CGPoint pnt1 = new CGPoint(wallRectModel.getPoint1().getPosition());
            CGPoint pnt2 = new CGPoint(wallRectModel.getPoint2().getPosition());
            CGPoint pnt3 = new CGPoint(wallRectModel.getPoint3().getPosition());
            CGPoint pnt4 = new CGPoint(wallRectModel.getPoint4().getPosition());

            PointModel p = plan.createPointWithPosition(pnt1);
            PointModel p2 = plan.createPointWithPosition(pnt2);
            PointModel p3 = plan.createPointWithPosition(pnt3);
            PointModel p4 = plan.createPointWithPosition(pnt4);

            // Restore the start corners silently, then apply the final ones as a single undo step
            plan.getUndoManager().disableUndoRegistration();
            wallRectModel.setRectPositions(dragPoint1, dragPoint2, dragPoint3, dragPoint4);
            plan.getUndoManager().enableUndoRegistration();

            // Grouping the move lets a single undo take the shape from its final corners back to
            // the ones captured at drag begin.
            plan.getUndoManager().beginUndoGrouping();
            wallRectModel.setRectPositions(p, p2, p3, p4);
            plan.getUndoManager().endUndoGrouping();

            wallRectModel.getPoint1().postInvalidateCornersNotification();
            wallRectModel.getPoint2().postInvalidateCornersNotification();
            wallRectModel.getPoint3().postInvalidateCornersNotification();
            wallRectModel.getPoint4().postInvalidateCornersNotification();
        }
        // The magnifier is hidden on every drag end, including drags on thermal pictures that
        // never showed it.
        if (magnifierView != null) {
            magnifierView.setVisibility(View.GONE);
        }

        // Object selection in the selector is cleared after every drag, whether or not the shape
        // moved.
        pictureObject.deselectObjectModels();

        // Reset variables
        dragPoint = null;
        dragPoint1 = null;
        dragPoint2 = null;
        dragPoint3 = null;
        dragPoint4 = null;

        // With both shape fields null, handleDrag returns false until the next handleDragBegin.
        dragCircleMarkerRectModel = null;
        dragRectModel = null;

        return true;
    }
}
