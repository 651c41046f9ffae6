/*
 * Changes a wall's height by dragging near its top edge, once the tap handler has set the
 * selector's height-adjustment flag. That flag, kept on objectSelector, is the shared state: a
 * touch 250 or more away from the line at minus the top suspended space clears it and stops the
 * gesture. Moves update the height live without undo, and handleDragEnd either records one undo
 * step or restores the height saved at tap time.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.wall;

import android.view.MotionEvent;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IWallHandler;

public class SelectWallHeightDragHandler implements IDragHandler {

    private final IWallHandler wallHandler;
    private IObjectSelector objectSelector;
    /**
     * Half-width of the band around the top edge line in which the drag is accepted.
     */
    private float MMWallConstWallTouchDistance = 250.0F;

    public SelectWallHeightDragHandler(IObjectSelector objectSelector, IWallHandler wallHandler) {
        this.objectSelector = objectSelector;
        this.wallHandler = wallHandler;
    }

    @Override
    public boolean handleDragBegin(CGPoint startPoint, float originX, float originY) {

        if (objectSelector.canDragForHeightAdjustment()) {
            // Accepts only starts strictly within 250 of y = -topSuspendedSpace; with top space 0,
            // that means y between -250 and 250.
            if (startPoint.y < -wallHandler.getTopSuspendedSpace() + MMWallConstWallTouchDistance && startPoint.y > -wallHandler.getTopSuspendedSpace() - MMWallConstWallTouchDistance) {
                return objectSelector.canDragForHeightAdjustment();
            }
        }
        // Outside the band the flag is cleared and its value reported.
        objectSelector.setCanDragForHeightAdjustment(false);
        return objectSelector.canDragForHeightAdjustment();
    }

    @Override
    public boolean handleDrag(MotionEvent event, float originX, float currentY) {

        if (objectSelector.canDragForHeightAdjustment()) {
            if (currentY < -wallHandler.getTopSuspendedSpace() + MMWallConstWallTouchDistance && currentY > -wallHandler.getTopSuspendedSpace() - MMWallConstWallTouchDistance) {
                // Moving up (smaller y) grows the wall: height 2500, top space 0 and currentY -100
                // give 2600.
                float newHeight = (float) (wallHandler.getMeasureHeight() - wallHandler.getTopSuspendedSpace() - currentY);
                // Heights not above |top space| + bottom space + 5 are skipped, but the event
                // still counts as handled.
                if (newHeight > Math.abs(wallHandler.getTopSuspendedSpace()) + wallHandler.getBottomSuspendedSpace() + 5.0) {
                    // The height and the dependent slope points change with undo off;
                    // handleDragEnd records the undo step.
                    wallHandler.getUndoManager().disableUndoRegistration();
                    wallHandler.setMeasureHeight(newHeight, null);
                    wallHandler.getSlopeModel().checkAndAdjustSlopePointsForHeightChange(newHeight);
                    wallHandler.getUndoManager().enableUndoRegistration();
                    objectSelector.updateScreenScale(true);
                }
                return true;
            }
        }
        // Leaving the band ends adjustment for the rest of the gesture, because the flag stays
        // false until a new tap sets it.
        objectSelector.setCanDragForHeightAdjustment(false);
        return false;
    }

    @Override
    public boolean handleDragEnd() {

        if (objectSelector.canDragForHeightAdjustment()) {
            objectSelector.setCanDragForHeightAdjustment(false);
            final double newHeight = wallHandler.getMeasureHeight();
            // On a false result, the start height is restored silently, then the final height and
            // the recalculated positions are applied in one undo group, giving a single undo step.
            // On true, the height goes back to the start height with no undo entry and the screen
            // scale is updated.
            if (!objectSelector.delegateCheckForObjectDimensionWithInWall((WallSideModel) wallHandler, newHeight)) {
                wallHandler.getUndoManager().disableUndoRegistration();
                wallHandler.setMeasureHeight(objectSelector.getInitialHeightOnDragging(), null);
                wallHandler.getUndoManager().enableUndoRegistration();
                wallHandler.getUndoManager().beginUndoGrouping();
                wallHandler.setMeasureHeight(newHeight, null);
                wallHandler.getWall().calculatePreviousPositions(wallHandler.getMeasureHeight(), true);
                wallHandler.getUndoManager().endUndoGrouping();
            } else {
                wallHandler.getUndoManager().disableUndoRegistration();
                wallHandler.setMeasureHeight(objectSelector.getInitialHeightOnDragging(), null);
                wallHandler.getUndoManager().enableUndoRegistration();
                objectSelector.updateScreenScale(false);
            }
            return true;
        }
        return false;
    }

}
