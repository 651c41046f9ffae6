package com.bosch.ptmt.thermal.ui.gesturehandling.thermo;

import android.view.MotionEvent;
import android.view.View;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.ICrossHairSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.view.GLMMagnifierView;

/**
 * Moves the selected cross hair by drag while a magnifier follows the finger, and records the
 * whole move as one undo step.
 */
public class SelectCrosshairDragHandler implements IDragHandler {

    private ThermoModel plan;
    private final ICrossHairSelector crossHairSelector;
    private float translationScale;

    /** The object which helps the user to position the center of its finger over the position of the crossHair */
    private GLMMagnifierView magnifierView;

    /** Dragged point during a drag session */
    private PointModel dragPoint;

    /**
     * SelectCrosshairDragHandler is responsible for handling CrossHairModel drag actions
     *
     * @param aCrossHairSelector CrossHairModel Selector
     * @param aPlan              CrossHairModel plan
     * @param aView              Magnifier view shown while dragging
     */
    public SelectCrosshairDragHandler(ICrossHairSelector aCrossHairSelector, ThermoModel aPlan, GLMMagnifierView aView) {
        plan = aPlan;
        magnifierView = aView;
        crossHairSelector = aCrossHairSelector;
    }

    @Override
    public boolean handleDragBegin(CGPoint point, float aScale, float aConstScreenScale) {
        // Kept for the magnifier in handleDrag.
        translationScale = aScale;
        float aXAxisShapeOffset1 = (float) (1.0 / Math.sqrt(aScale));
        // Fixed radius of 620 divided by the square root of the zoom, so it is 310 at scale 4.
        // Unlike the tap handlers, it ignores picture size and screen scale.
        float aCrossHairSize = 620 * aXAxisShapeOffset1;

        // Only a cross hair that is already selected can be dragged. Hitting an unselected one
        // returns false.
        CrossHairModel aCrossHair = plan.hitTest(point, aCrossHairSize);
        // check if there is a crossHair at the touches position
        if (aCrossHair != null) {

            // check if currently selected crossHair is hit
            if (crossHairSelector.getSelectedCrossHair() != null && crossHairSelector.getSelectedCrossHair() == aCrossHair) {
                // Get the crossHair position and put the offset to where the touch occured.
                dragPoint = plan.createPointWithPosition(crossHairSelector.getSelectedCrossHair().getPosition());
                // The start position is kept on the selector so handleDragEnd can restore it
                // before the undoable move.
                crossHairSelector.setTranslatedDragStart(dragPoint.getPosition());

                // check if point has been assigned
                if (dragPoint != null) {
                    // check if drag are allowed
                    if (crossHairSelector.getSelectedCrossHair() == aCrossHair) {
                        crossHairSelector.delegateOnDragStarted();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Handles the draging of CrossHairModel point around the screen
     *
     * @param event The MotionEvent.
     * @param x     The new x position of the crossHair.
     * @param y     The new y position of the crossHair.
     * @return true, if successful
     */
    public boolean handleDrag(MotionEvent event, float x, float y) {
        // Check if drag has been initiated
        if (dragPoint != null) {
            // Check if drag has been ended
            if (crossHairSelector.getSelectedCrossHair() != null) {
                float eventX = event.getX();
                float eventY = event.getY();

                // Moves during the drag are not registered for undo, so a drag does not leave one
                // undo step per move event.
                plan.getUndoManager().disableUndoRegistration();
                crossHairSelector.getSelectedCrossHair().setPosition(x, y);
                plan.getUndoManager().enableUndoRegistration();
                // The magnifier is placed from the raw event coordinates, while the cross hair
                // takes the x and y given by the caller.
                magnifierView.showAtPosition(eventX, eventY, translationScale);
                magnifierView.setVisibility(View.VISIBLE);
                return true;

            }
        }
        return false;
    }

    @Override
    public boolean handleDragEnd() {
        // Check if drag has been initiated
        if (dragPoint != null) {
            // Check if drag has been ended
            if (crossHairSelector.getSelectedCrossHair() != null) {
                float aCurrentXPos = crossHairSelector.getSelectedCrossHair().getPosition().x;
                float aCurrentYPos = crossHairSelector.getSelectedCrossHair().getPosition().y;

                plan.getUndoManager().disableUndoRegistration();
                // Jumps back to the start silently, then replays the final position inside an undo
                // group, so undo holds one step from drag start to drag end.
                crossHairSelector.getSelectedCrossHair().setPosition(crossHairSelector.getTranslatedDragStart());
                plan.getUndoManager().enableUndoRegistration();
                plan.getUndoManager().beginUndoGrouping();
                crossHairSelector.getSelectedCrossHair().setPosition(aCurrentXPos, aCurrentYPos);

                plan.getUndoManager().endUndoGrouping();
                // Hide the zoom view upon completion of view
                if (magnifierView != null)
                    magnifierView.setVisibility(View.GONE);
                // Ends the session. handleDrag returns false until a new drag begins.
                dragPoint = null;

                return true;
            }
        }
        return false;
    }
}
