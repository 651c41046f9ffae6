/*
 * Drags a selected wall line, either moving the whole line by its centre or moving one endpoint,
 * depending on where handleDragBegin's hit test lands. handleDrag changes positions with undo
 * registration off and places the magnifier at the raw screen touch. handleDragEnd returns the
 * line to its drag start position silently and then applies the final position with undo on, so
 * one undo goes back to where the drag began. The selector's translated drag start holds that
 * starting position: the centre for a whole-line drag, and the endpoint position for an endpoint
 * drag.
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
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPictureObjectSelector;
import com.bosch.ptmt.thermal.ui.view.GLMMagnifierView;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

/**
 * Helper methods to drag/select line object on the drawing (Bitmap).
 */
public class SelectLineDragHandler implements IDragHandler {

    /**
     * Line being dragged; set only when the hit test found a part of the selected line.
     */
    private WallLineModel dragLineModel;
    /**
     * For a whole-line drag this is a separate point tracking the centre. For an endpoint drag it
     * is the line's own start or end point, so moving it moves the line.
     */
    private PointModel dragPoint;
    /**
     * Part of the line where the drag began; it picks the branch in handleDrag and handleDragEnd.
     */
    private WallTouchPos touchWallLocation;
    private float constScreenScale;
    private float translationScale;
    private final IPictureObjectSelector pictureObject;
    private PictureModel plan;
    private Context context;
    private GLMMagnifierView magnifierView;
    private CGPoint translatedStart;

    public SelectLineDragHandler(IPictureObjectSelector pictureObject,
                                 PictureModel plan, GLMMagnifierView magnifierView, Context context) {
        this.plan = plan;
        this.context = context;
        this.translatedStart = new CGPoint();
        this.magnifierView = magnifierView;
        this.touchWallLocation = WallTouchPos.None;
        this.pictureObject = pictureObject;
    }

    @Override
    public boolean handleDragBegin(CGPoint translatedStart,
                                   float translateScale, float constScreenScale) {

        this.translationScale = translateScale;
        this.constScreenScale = constScreenScale;
        // Same zoom-independent tolerance as the tap handler: 3 screen units divided by the zoom.
        float radius = 3.0f * constScreenScale / translateScale;
        this.translatedStart = translatedStart;

        if (pictureObject.getSelectedWallLine() != null) {

            touchWallLocation = pictureObject.getSelectedWallLine().hitTest(
                    this.translatedStart, radius, true);

            // A touch on the line body drags the whole line through its centre.
            if (touchWallLocation == WallTouchPos.Wall) {
                this.dragLineModel = pictureObject.getSelectedWallLine();
                this.dragLineModel.setSelected(true);
                this.dragLineModel.setConnected(true);

                this.dragPoint = plan.createPointWithPosition(pictureObject
                        .getSelectedWallLine().getCenterPoint());

                // The centre becomes the drag start, which handleDragEnd restores before recording
                // the move.
                pictureObject.setTranslatedDragStart(new CGPoint(dragPoint
                        .getPosition()));
            } else if (touchWallLocation != WallTouchPos.None) {

                this.dragLineModel = pictureObject.getSelectedWallLine();
                this.dragLineModel.setSelected(true);
                this.dragLineModel.setConnected(true);

                if (touchWallLocation == WallTouchPos.Start) {
                    dragPoint = pictureObject.getSelectedWallLine()
                            .getStartPoint();
                } else if (touchWallLocation == WallTouchPos.End) {
                    dragPoint = pictureObject.getSelectedWallLine()
                            .getEndPoint();
                }

                if (this.dragPoint != null) {
                    // For an endpoint, the drag start is the endpoint's original position;
                    // handleDragEnd sets the endpoint back to it before registering undo.
                    pictureObject.setTranslatedDragStart(new CGPoint(this.dragPoint.getPosition()));
                }
            }

            // Only a drag that found a point notifies the selector and is accepted.
            if (dragPoint != null) {

                pictureObject.delegateOnDragStarted();

                return true;
            }

        }
        return false;
    }

    @Override
    public boolean handleDrag(MotionEvent event, float translateX,
                              float translateY) {
        if (dragPoint != null && dragLineModel != null) {

            // Raw screen coordinates are kept so the magnifier sits under the finger, not at the
            // picture position.
            float touchX = event.getX();
            float touchY = event.getY();

            // In portrait, an event whose translateY divided by constScreenScale exceeds the
            // available drawing space is ignored.
            float checkYPositionForSave = translateY / constScreenScale;
            if (!DeviceUtils.isLandscape(context) && checkYPositionForSave > DeviceUtils.getAvailableSpaceToDrawShape((Activity) context)) {
                return false;
            }

            if (touchWallLocation == WallTouchPos.Wall) {

                // Check if both ends of the moved line stay inside the shape limit region
                float offsetX = (dragLineModel.getEndPoint().getX() - dragLineModel
                        .getStartPoint().getX()) / 2;
                // Offsets are half the start-to-end vector, e.g. start (0,0) and end (10,4) give 5
                // and 2; a centre at (50,50) then needs (45,48) and (55,52) inside the limit rect.
                float offsetY = (dragLineModel.getEndPoint().getY() - dragLineModel
                        .getStartPoint().getY()) / 2;


                // Non-thermal pictures always move. On thermal pictures the move is skipped for
                // this event unless a limit rect exists and holds both ends, but the magnifier
                // below still updates.
                if ((pictureObject.getShapeLimitRect() != null && plan.isThermalPicture()
                        && pictureObject.getShapeLimitRect().contains(translateX - offsetX, translateY - offsetY)
                        && pictureObject.getShapeLimitRect().contains(translateX + offsetX, translateY + offsetY))
                        || !plan.isThermalPicture()) {
                    plan.getUndoManager().disableUndoRegistration();

                    // The line is moved by its centre, and dragPoint mirrors it so the two stay in
                    // step.
                    dragLineModel.setCenterPoint(translateX,
                            translateY);
                    dragPoint.setPosition(translateX, translateY);

                    plan.getUndoManager().enableUndoRegistration();
                }


                magnifierView.setPosition(touchX, touchY);
                magnifierView.setTranslation(constScreenScale, translationScale,
                        -pictureObject.getTranslatedPosition().x * translationScale,
                        -pictureObject.getTranslatedPosition().y * translationScale);

                if (!plan.isThermalPicture()) {
                    magnifierView.setVisibility(View.VISIBLE);
                }

            } else if (touchWallLocation == WallTouchPos.Start
                    || touchWallLocation == WallTouchPos.End) {

                // Endpoint moves use the raw translated position with no limit check, moving the
                // line's own point directly.
                plan.getUndoManager().disableUndoRegistration();

                dragPoint.setPosition(translateX, translateY);

                plan.getUndoManager().enableUndoRegistration();

                magnifierView.setPosition(touchX, touchY);
                magnifierView.setTranslation(constScreenScale, translationScale,
                        -pictureObject.getTranslatedPosition().x * translationScale,
                        -pictureObject.getTranslatedPosition().y * translationScale);

                if (!plan.isThermalPicture()) {
                    magnifierView.setVisibility(View.VISIBLE);
                }

            } else {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean handleDragEnd() {
        // The line stays highlighted only if it is still the selector's selected line.
        if (dragLineModel != null && dragLineModel != pictureObject.getSelectedWallLine()) {
            dragLineModel.setSelected(false);
        }

        if (dragLineModel != null) {
            if (touchWallLocation == WallTouchPos.Wall) {

                // The final centre is kept, the line returns to the drag start with undo off, then
                // the final centre is set inside an undo group so one undo returns it to the
                // start.
                float revertPositionX = dragLineModel.getCenterPoint().x;
                float revertPositionY = dragLineModel.getCenterPoint().y;

                // Undo transform here
                this.plan.getUndoManager().disableUndoRegistration();
                this.dragLineModel.setCenterPoint(pictureObject.getTranslatedDragStart());
                this.plan.getUndoManager().enableUndoRegistration();

                this.plan.getUndoManager().beginUndoGrouping();
                this.dragLineModel
                        .setCenterPoint(revertPositionX, revertPositionY);
                this.plan.getUndoManager().endUndoGrouping();

            } else if (touchWallLocation == WallTouchPos.Start
                    || touchWallLocation == WallTouchPos.End) {
                if (touchWallLocation == WallTouchPos.Start && dragPoint != null) {


                    // The endpoint's final position is copied before the restore overwrites it.
                    CGPoint updatedP1 = new CGPoint(dragLineModel.getStartPosition());

                    CGPoint startP1 = new CGPoint(pictureObject.getTranslatedDragStart());

                    plan.getUndoManager().disableUndoRegistration();
                    dragLineModel.getStartPoint().setPosition(startP1);
                    plan.getUndoManager().enableUndoRegistration();

                    // This set runs with registration on, so it is the step that undo reverses,
                    // back to the drag start.
                    dragLineModel.getStartPoint().setPosition(updatedP1);

                } else if (touchWallLocation == WallTouchPos.End
                        && dragPoint != null) {

                    CGPoint updatedP1 = new CGPoint(dragLineModel.getEndPosition());
                    CGPoint startP1 = new CGPoint(pictureObject.getTranslatedDragStart());

                    plan.getUndoManager().disableUndoRegistration();
                    dragLineModel.getEndPoint().setPosition(startP1);
                    plan.getUndoManager().enableUndoRegistration();
                    dragLineModel.getEndPoint().setPosition(updatedP1);

                }
            }

            if (magnifierView != null) {
                magnifierView.setVisibility(View.GONE);
            }

            // Only the line and point are cleared; the next handleDragBegin recomputes the touch
            // location whenever a line is selected.
            dragLineModel = null;
            dragPoint = null;

            return true;
        } else {
            return false;
        }
    }
}
