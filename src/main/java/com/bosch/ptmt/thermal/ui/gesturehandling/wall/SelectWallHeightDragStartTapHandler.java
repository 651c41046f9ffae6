/*
 * Sets up wall-height dragging. A tap within the wall's length and within 250 of y 0, while object
 * selection is enabled and no note is selected, sets the selector's height-adjustment flag, stores
 * the current real height as the drag's start height, clears the selection and consumes the tap.
 * SelectWallHeightDragHandler reads both stored values afterwards.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.wall;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.ui.gesturehandling.IObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IWallHandler;

public class SelectWallHeightDragStartTapHandler implements ITapHandler {

    private final boolean isObjectSelectEnabled;
    private IWallHandler wall;
    private IObjectSelector objectSelector;

    public SelectWallHeightDragStartTapHandler(IObjectSelector objectSelector, IWallHandler wall, boolean isObjectSelectEnabled) {
        this.wall = wall;
        this.objectSelector = objectSelector;
        this.isObjectSelectEnabled = isObjectSelectEnabled;
    }

    @Override
    public boolean handleTap(CGPoint point, float originX, float originY) {

        if (isObjectSelectEnabled) {
            // All bounds are exclusive, so a tap exactly at x 0 or at the wall length is not
            // taken.
            if (point.x > 0 && point.x < wall.getWallSideLength() && point.y < 250.0F && point.y > -250.0F) {
                if (objectSelector.getSelectedNote() == null) {
                    objectSelector.setCanDragForHeightAdjustment(true);
                    objectSelector.setInitialHeightOnDragging(wall.getMeasureHeightReal());
                    objectSelector.setSelectedNote(null);
                    objectSelector.setSelectedObject(null);
                    return true;
                }
            }
        }
        return false;
    }
}
