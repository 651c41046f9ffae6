package com.bosch.ptmt.thermal.ui.gesturehandling.wall;

import android.view.MotionEvent;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IWallHandler;

/**
 * Drags a wall object and leaves one undoable move from the drag start to the drag end.
 */
public class SelectObjectDragHandler implements IDragHandler {

    private IObjectSelector objectSelector;

    /** Wall Model object */
    private final IWallHandler wallHandler;

    /** Enables / Disables the object drag */
    private final boolean isObjectDrag;

    /** Holds the start position of the drag */
    private CGPoint dragStartPoint;

    /** Object that was tapped on */
    private ObjectModel object;

    /**
     * The SelectObjectDragHandler can handle drag action on objects
     *
     * @param aObjectSelector Object Selector responsible for selecting an object and other business logics
     * @param aWallHandler    WallModel view handler
     * @param aIsObjectDrag   Checks if the user is on the object drag mode
     */
    public SelectObjectDragHandler(IObjectSelector aObjectSelector, IWallHandler aWallHandler,
                                   boolean aIsObjectDrag) {
        objectSelector = aObjectSelector;
        wallHandler = aWallHandler;
        // One instance is reused, and each drag begin overwrites it with set.
        dragStartPoint = new CGPoint();
        isObjectDrag = aIsObjectDrag;
    }

    @Override
    public boolean handleDragBegin(CGPoint point, float mScale, float mConstScreenScale) {

        // check that the the view is not in a rear state/mode of not allowing user to drag the
        // Object
        if (isObjectDrag) {
            // Any object under the point can be dragged. It need not be selected first.
            object = wallHandler.objectFromPosition(point);
            if (object == null) {
                return false;
            } else {
                objectSelector.setSelectedObjectWhileDragging(object);
                dragStartPoint.set(wallHandler.positionFromObject(object));
                objectSelector.setTranslatedDragStart(dragStartPoint);

                return true;
            }
        }
        return false;
    }

    /**
     * For the drag of an object to be possible, handleDragBegin needs to have found an object. The drag
     * of the object is then followed
     *
     * @param event The MotionEvent
     * @param x     The new x position of the object
     * @param y     The new y position of the object
     * @return True if it has been initiated
     */
    public boolean handleDrag(MotionEvent event, float x, float y) {

        // Check if drag has been initiated and the state is still the original state
        if (object != null && isObjectDrag) {
            // Moves during the drag are not registered for undo.
            wallHandler.getUndoManager().disableUndoRegistration();
            wallHandler.setPosition(CGPoint.Make(x, y), object);
            wallHandler.getUndoManager().enableUndoRegistration();
            return true;
        }
        return false;
    }


    @Override
    public boolean handleDragEnd() {
        if (object != null && isObjectDrag) {

            CGPoint aCurrentPoint = wallHandler.positionFromObject(object);
            // Jumps back to the start without undo, then sets the final position with registration
            // on, so the registered move runs from start to end.
            wallHandler.getUndoManager().disableUndoRegistration();
            wallHandler.setPosition(dragStartPoint, object);
            wallHandler.getUndoManager().enableUndoRegistration();


            wallHandler.setPosition(aCurrentPoint, object);


            // Selection is cleared when the drag ends.
            objectSelector.setSelectedObject(null);


            // object is not reset here, so handleDrag keeps moving the same object until the next
            // handleDragBegin.
            return true;
        }

        return false;
    }
}
