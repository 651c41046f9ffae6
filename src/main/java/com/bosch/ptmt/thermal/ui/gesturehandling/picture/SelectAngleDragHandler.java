/*
 * Moves a selected three-point angle while the user drags on the picture. When a side was touched,
 * all three points shift together; when a vertex was touched, only that vertex is repositioned.
 * handleDragBegin snapshots the three positions into dragPoint1 to dragPoint3 and picks dragPoint
 * from the hit test. handleDrag updates the model live with undo registration off and moves the
 * magnifier. handleDragEnd silently restores the snapshot and reapplies the final positions inside
 * one undo group, so a whole drag undoes as one step; the handler state is reset only there, so
 * calls must come in begin, drag, end order.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.picture;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.bosch.ptmt.thermal.enums.AngleTypeSelection;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPictureObjectSelector;
import com.bosch.ptmt.thermal.ui.view.GLMMagnifierView;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

/**
 * Helper methods to drag/select angle object on the drawing (Bitmap).
 */
public class SelectAngleDragHandler implements IDragHandler {

    /**
     * Angle being dragged; set in handleDragBegin and nulled at the end of a completed drag.
     */
    private WallDrawAngleModel dragAngleModel;
    /**
     * For vertex drags this is the point that handleDrag moves and installs into the angle. For
     * side drags it only holds the touch start, and in every case it acts as the non-null flag
     * that lets handleDrag and handleDragEnd run.
     */
    private PointModel dragPoint;
    /**
     * Positions of the three points at drag begin; handleDragEnd puts them back with undo off so
     * that the undo group records the change from here to the final positions.
     */
    private PointModel dragPoint1;
    private PointModel dragPoint2;
    private PointModel dragPoint3;
    private final IPictureObjectSelector pictureObject;
    /**
     * Hit-test result at drag begin, used only to choose which vertex dragPoint is created from.
     */
    private AngleTypeSelection touchAngleLocation;
    private PictureModel plan;
    /**
     * Last translated touch position seen; side drags move the angle by the difference from it on
     * each event, then update it, so the motion is applied step by step.
     */
    private CGPoint mTouchPoint;
    /**
     * Zoom and screen scale are stored for the magnifier and for the portrait limit check in
     * handleDrag.
     */
    private float translationScale;
    private float constScreenScale;
    private CGPoint translatedStart;
    private GLMMagnifierView magnifierView;
    private Context context;

    public SelectAngleDragHandler(IPictureObjectSelector pictureObject, PictureModel plan, GLMMagnifierView magnifierView, Context context) {
        this.plan = plan;
        this.translatedStart = new CGPoint();
        this.magnifierView = magnifierView;
        this.pictureObject = pictureObject;
        this.mTouchPoint = new CGPoint();

        this.context = context;
    }

    @Override
    public boolean handleDragBegin(CGPoint translatedStart,
                                   float translateScale, float constScreenScale) {

        this.translationScale = translateScale;
        this.constScreenScale = constScreenScale;
        // Hit radius of 3 screen units converted to picture units, e.g. constScreenScale 2 and
        // zoom 4 give 3 * 2 / 4 = 1.5, so the tolerance looks the same on screen at any zoom.
        float radius = 3.0f * constScreenScale / translateScale;
        this.translatedStart = translatedStart;

        // A drag needs an angle already selected by a tap; otherwise it is declined.
        if (pictureObject.getSelectedAngleModel() != null) {

            // Seeds the delta tracker so the first side-drag step moves by the distance travelled
            // since this touch.
            mTouchPoint = pictureObject.getTranslatedPosition();

            dragAngleModel = pictureObject.getSelectedAngleModel();

            dragAngleModel.setSideSelection(pictureObject
                    .getSelectedAngleModel().getSideSelection());

            touchAngleLocation = dragAngleModel.hitTest(this.translatedStart,
                    radius, false);

            dragAngleModel.setSelected(true);

            // Snapshot of the original positions, taken before any movement.
            dragPoint1 = plan.createPointWithPosition(dragAngleModel
                    .getPoint1().getPosition());
            dragPoint2 = plan.createPointWithPosition(dragAngleModel
                    .getPoint2().getPosition());
            dragPoint3 = plan.createPointWithPosition(dragAngleModel
                    .getPoint3().getPosition());

            // Selected angle model move them together
            if (dragAngleModel.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO
                    || dragAngleModel.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {

                // Move all three points at once
                this.dragPoint = plan
                        .createPointWithPosition(this.translatedStart);
                // For side drags the selector's drag start is the touch position itself.
                pictureObject.setTranslatedDragStart(new CGPoint(dragPoint
                        .getPosition()));
            }// Point wise updating
            else if (dragAngleModel.getSideSelection() != AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO
                    && dragAngleModel.getSideSelection() != AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE
                    && dragAngleModel.getSideSelection() != AngleTypeSelection.None) {

                // If the hit test found none of the three vertices, dragPoint stays null and the
                // drag is declined below.
                if (touchAngleLocation == AngleTypeSelection.Point1) {
                    this.dragPoint = plan.createPointWithPosition(dragAngleModel
                            .getPoint1().getPosition());
                } else if (touchAngleLocation == AngleTypeSelection.Point2) {
                    this.dragPoint = plan.createPointWithPosition(dragAngleModel
                            .getPoint2().getPosition());
                } else if (touchAngleLocation == AngleTypeSelection.Point3) {
                    this.dragPoint = plan.createPointWithPosition(dragAngleModel
                            .getPoint3().getPosition());
                }

                if (this.dragPoint != null) {
                    pictureObject.setTranslatedDragStart(new CGPoint(
                            dragPoint.getPosition()));
                }
            }

            return dragPoint != null;

        }
        return false;
    }

    @Override
    public boolean handleDrag(MotionEvent event, float translateX,
                              float translateY) {

        // Both checks fail when handleDragBegin declined, so stray move events are ignored.
        if (dragAngleModel != null && dragPoint != null) {
            if (dragAngleModel.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO
                    || dragAngleModel.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {


                // In portrait, an event whose translateY divided by constScreenScale exceeds the
                // space available for drawing is ignored, leaving the angle where it was.
                float checkYPositionForSave = translateY / constScreenScale;
                if (!DeviceUtils.isLandscape(context) && checkYPositionForSave > DeviceUtils.getAvailableSpaceToDrawShape((Activity) context)) {
                    return false;
                }

                // Example: last touch (10,10) and current touch (13,8) give dx 3 and dy -2, and
                // each of the three points moves by that amount.
                float dx = pictureObject.getTranslatedPosition().x - mTouchPoint.x;
                float dy = pictureObject.getTranslatedPosition().y - mTouchPoint.y;

                mTouchPoint.x = pictureObject.getTranslatedPosition().x;
                mTouchPoint.y = pictureObject.getTranslatedPosition().y;

                CGPoint p1 = new CGPoint(dragAngleModel.getPoint1().getX() + dx, dragAngleModel.getPoint1().getY() + dy);

                CGPoint p2 = new CGPoint(dragAngleModel.getPoint2().getX() + dx, dragAngleModel.getPoint2().getY() + dy);
                CGPoint p3 = new CGPoint(dragAngleModel.getPoint3().getX() + dx, dragAngleModel.getPoint3().getY() + dy);

                // Both undo managers stop recording so the many intermediate moves are not undo
                // steps; they are re-enabled in reverse order.
                plan.getUndoManager().disableUndoRegistration();
                pictureObject.getUndoManager().disableUndoRegistration();

                dragAngleModel.getPoint1().setPosition(p1);
                dragAngleModel.getPoint2().setPosition(p2);
                dragAngleModel.getPoint3().setPosition(p3);

                pictureObject.getUndoManager().enableUndoRegistration();
                plan.getUndoManager().enableUndoRegistration();

            } else if (dragAngleModel.getSideSelection() == AngleTypeSelection.Point1) {

                // Vertex positions are passed through the selector's verify methods before use;
                // the side-drag branch does not do this.
                translateX = pictureObject.verifyPositionX(translateX);
                translateY = pictureObject.verifyPositionY(translateY);

                plan.getUndoManager().disableUndoRegistration();

                this.dragPoint.setPosition(translateX, translateY);
                // The angle's point1 becomes dragPoint itself, so later events move it through
                // this same object.
                dragAngleModel.setPoint1(this.dragPoint);

                plan.getUndoManager().enableUndoRegistration();
            } else if (dragAngleModel.getSideSelection() == AngleTypeSelection.Point2) {

                translateX = pictureObject.verifyPositionX(translateX);
                translateY = pictureObject.verifyPositionY(translateY);

                plan.getUndoManager().disableUndoRegistration();

                this.dragPoint.setPosition(translateX, translateY);
                dragAngleModel.setPoint2(this.dragPoint);

                plan.getUndoManager().enableUndoRegistration();
            } else if (dragAngleModel.getSideSelection() == AngleTypeSelection.Point3) {

                translateX = pictureObject.verifyPositionX(translateX);
                translateY = pictureObject.verifyPositionY(translateY);

                plan.getUndoManager().disableUndoRegistration();

                this.dragPoint.setPosition(translateX, translateY);
                dragAngleModel.setPoint3(this.dragPoint);

                plan.getUndoManager().enableUndoRegistration();
            }

            // The magnifier follows the position used this event and shows the picture offset by
            // the current translated touch times the zoom; on thermal pictures it is not made
            // visible here.
            magnifierView.setPosition(translateX, translateY);
            magnifierView.setTranslation(constScreenScale, translationScale,
                    -pictureObject.getTranslatedPosition().x * translationScale,
                    -pictureObject.getTranslatedPosition().y * translationScale);
            if (!plan.isThermalPicture()) {
                magnifierView.setVisibility(View.VISIBLE);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean handleDragEnd() {

        // The angle stays highlighted only if the selector still reports it as the selected angle.
        if (dragAngleModel != null
                && dragAngleModel != pictureObject.getSelectedAngleModel()) {
            dragAngleModel.setSelected(false);
        }

        if (dragAngleModel != null && dragPoint != null) {

            // Every movable selection records undo; any other selection skips straight to cleanup.
            if (dragAngleModel.getSideSelection() == AngleTypeSelection.Point1
                    || dragAngleModel.getSideSelection() == AngleTypeSelection.Point2
                    || dragAngleModel.getSideSelection() == AngleTypeSelection.Point3
                    || dragAngleModel.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO
                    || dragAngleModel.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {

                // Final positions are captured as new points bound to the plan's undo manager
                // before the snapshot is reinstated.
                PointModel finalPoint1 = new PointModel(
                        dragAngleModel.getPoint1().getPosition(),
                        plan.getUndoManager());
                PointModel finalPoint2 = new PointModel(
                        dragAngleModel.getPoint2().getPosition(),
                        plan.getUndoManager());
                PointModel finalPoint3 = new PointModel(
                        dragAngleModel.getPoint3().getPosition(),
                        plan.getUndoManager());

                // Restore original positions without registering undo
                plan.getUndoManager().disableUndoRegistration();

                // Reinstating the snapshot points with undo off returns the model to its begin
                // state, so the grouped assignments below record one change from start to final
                // positions.
                dragAngleModel.setPoint1(dragPoint1);
                dragAngleModel.setPoint2(dragPoint2);
                dragAngleModel.setPoint3(dragPoint3);

                plan.getUndoManager().enableUndoRegistration();

                // Grouping the three point assignments makes one undo restore the whole angle.
                plan.getUndoManager().beginUndoGrouping();

                // Assign new logical values
                dragAngleModel.setPoint1(finalPoint1);
                dragAngleModel.setPoint2(finalPoint2);
                dragAngleModel.setPoint3(finalPoint3);
                plan.getUndoManager().endUndoGrouping();

            }

            if (magnifierView != null) {
                magnifierView.setVisibility(View.GONE);
            }

            // Selection is cleared and every drag field reset so a later drag starts from a fresh
            // hit test.
            pictureObject.deselectObjectModels();
            dragPoint = null;
            dragPoint1 = null;
            dragPoint2 = null;
            dragPoint3 = null;
            touchAngleLocation = null;
            dragAngleModel = null;
            return true;
        }

        return false;
    }
}
