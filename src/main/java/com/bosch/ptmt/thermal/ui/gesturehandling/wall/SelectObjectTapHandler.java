package com.bosch.ptmt.thermal.ui.gesturehandling.wall;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IWallHandler;

/**
 * Selects or deselects wall objects on tap. With selection disabled it never consumes a tap.
 */
public class SelectObjectTapHandler implements ITapHandler {

    /** Enables / Disables the object selection */
    private final boolean isObjectSelectEnabled;
    /** Tap handler dependencies */
    private IWallHandler wall;
    private IObjectSelector objectSelector;

    /**
     * The SelectObjectTapHandler can only select and deselect object and make the other action operative
     *
     * @param aObjectSelector    Object Selector responsible for selecting an object and other business logics
     * @param aWall              WallModel view handler
     * @param aSelectObjectTools Checks if the user is on the object select mode
     */
    public SelectObjectTapHandler(IObjectSelector aObjectSelector, IWallHandler aWall,
                                  boolean aSelectObjectTools) {
        wall = aWall;
        objectSelector = aObjectSelector;
        isObjectSelectEnabled = aSelectObjectTools;
    }

    @Override
    public boolean handleTap(CGPoint point, float mScale, float mConstScreenScale) {

        if (!isObjectSelectEnabled) {
            return false;
        }

        // Check if there is a currentObject selected deselect it or selection action otherwise.
        ObjectModel currendObject = objectSelector.getSelectedObject();

        // Tapping the selected object again, inside the wall, deselects it.
        if (currendObject != null && wall.isPosition(point, currendObject)) {

            // A tap on the selected object outside the wall falls through to clearing all
            // selection.
            if (wall.isPositionInside(point)) {
                objectSelector.setSelectedObject(null);
                return true;
            }

        } else {
            // check if an object was tapped inside the wall
            ObjectModel aObject = wall.objectFromPosition(point);
            if (aObject != null) {

                // Another object is selected only when the tap is inside the wall.
                if (wall.isPositionInside(point)) {
                    // select the object and return
                    objectSelector.setSelectedObject(aObject);
                    return true;
                }

            }
        }
        // deselect everything
        objectSelector.setSelectedNote(null);
        // Every tap not handled above clears both the note and object selection, yet returns false
        // so other handlers may still act.
        objectSelector.setSelectedObject(null);
        return false;
    }
}
