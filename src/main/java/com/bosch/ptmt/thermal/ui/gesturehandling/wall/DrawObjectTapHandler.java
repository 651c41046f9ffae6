package com.bosch.ptmt.thermal.ui.gesturehandling.wall;

import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.WallActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IWallHandler;

/**
 * Adds an object of the chosen type to the wall at the tapped point.
 */
public class DrawObjectTapHandler implements ITapHandler {

    /** Tap handler dependencies */
    private IWallHandler wall;
    private IObjectSelector objectSelector;

    /** Enables / Disables the draw object mode */
    private final boolean isObjectDrawEnabled;

    /**
     * The DrawObject can add an object to the wall view
     *
     * @param aObjectSelector   Object Selector responsible for selecting an object and other business logics
     * @param aWall             Wall view handler
     * @param aAddObjectEnabled Enables adding objects to the wall
     */
    public DrawObjectTapHandler(IObjectSelector aObjectSelector, IWallHandler aWall,
                                boolean aAddObjectEnabled) {
        wall = aWall;
        objectSelector = aObjectSelector;
        isObjectDrawEnabled = aAddObjectEnabled;
    }

    @Override
    public boolean handleTap(CGPoint point, float mScale, float mConstScreenScale) {

        if (!isObjectDrawEnabled) {
            return false;
        }
        // check if an object is already at the tapped position
        if (wall.objectFromPosition(point) == null) {
            //Checks if an object type has been chosen
            if (objectSelector.getObjectType() != ObjectType.None) {
                //Check if the point is within the wall object
                if (wall.isPositionInside(point)) {
                    // Creation needs an empty spot, a chosen type other than None, and a point
                    // inside the wall. If any of these fails, the tap returns false.
                    ObjectModel aNewObject = wall.createObjectAtPosition(point, objectSelector.getObjectType());
                    // If creation returns null, the tap is not consumed.
                    if (aNewObject != null) {
                        // add the object only if the wall is higher than the object, otherwise show a warning
                        if (wall.getMeasureHeight() > aNewObject.defaultSizeForType(objectSelector.getObjectType()).getHeight()) {
                            // The wall must be strictly taller than the object's default height,
                            // so equal heights show the warning. After adding, the mode switches
                            // to Select and the new object is selected.
                            wall.getWall().addObject(aNewObject);
                            objectSelector.delegateSetWallActionMode(WallActionMode.Select);
                            objectSelector.setSelectedObject(aNewObject);
                            return true;
                        } else {
                            objectSelector.delegateShowWallHeightWarning();
                            // The warning case still consumes the tap, so no other handler acts on
                            // it.
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
