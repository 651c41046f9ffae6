/*
 * Pans the wall plan view during a drag and finishes drag gestures that change the wall height.
 * handleDragBegin must run first: it accepts the drag only when the view is not much larger than
 * the scaled wall, clears the note and object selection, and stores the scale factor and starting
 * translation. handleDrag then adds the finger offset to that start, clamping X and Y separately.
 * handleDragEnd acts only on a height-adjustment drag and records the new height as one undo step
 * or restores the initial height.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.wall;

import android.view.MotionEvent;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IWallHandler;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

/**
 * <h>SelectWallPlanDragHandler</h>
 * <p>
 * This class handles dragging the wall
 * </p>
 */

public class SelectWallPlanDragHandler implements IDragHandler {

    // Instance Variables
    private float sizeFactor;
    /**
     * Translation captured at drag begin, with width holding X and height holding Y; handleDrag
     * adds the finger offset since touch start to it.
     */
    private CGSize dragStartPoint;
    private IObjectSelector objectSelector;

    private final IWallHandler wallHandler;

    /**
     * Param Constructor
     *
     * @param objectSelector IObjectSelector instance
     */
    public SelectWallPlanDragHandler(IObjectSelector objectSelector, IWallHandler wall) {
        this.objectSelector = objectSelector;
        this.wallHandler = wall;
        this.dragStartPoint = new CGSize();
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean handleDragBegin(CGPoint touchStart, float xVal, float sizeFactor) {
        boolean handled = false;
        // Kept because handleDrag receives no scale argument and reuses this value.
        this.sizeFactor = sizeFactor;

        double availableWidth = this.wallHandler.getWallSideLength() * this.sizeFactor;
        double availableHeight = this.wallHandler.getMeasureHeight() * this.sizeFactor;

        // Example: sizeFactor 2 and wall length 300 give availableWidth 600; a view 1000 wide
        // gives 500 < 700, so the drag is accepted.
        if((this.objectSelector.getWidth() / 2.0f) < availableWidth + 100 || this.objectSelector.getHeight() < availableHeight + 100) {
            handled = true;
            // Deselect the object if one is selected
            this.objectSelector.setSelectedNote(null);
            this.objectSelector.setSelectedObject(null);

            // Set Drag Start Position
            this.dragStartPoint.set(this.objectSelector.getTranslation());
        }

        return handled;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean handleDrag(MotionEvent event, float x, float y) {
        float translationX, translationY;

        // The 180 is a margin beyond the scaled wall length that the view must fit before
        // horizontal panning stops.
        double neededWidth = this.wallHandler.getWallSideLength() * this.sizeFactor + 180.0;
        double neededHeight = 0.0;

        int scrollWidth = this.objectSelector.getWidth();

        translationX = (float) objectSelector.getTranslation().getWidth();

        // Determine the translation if horizontal scrolling should take place
        if(scrollWidth - 200 < neededWidth) {
            translationX = (float) (this.dragStartPoint.getWidth() + event.getX() - this.objectSelector.getTouchStart().x);
            // 30 is added after the clamp, so the result can exceed the upper bound by 30.
            // Example: sizeFactor 1, scrollWidth 1000, neededWidth 1200 give bounds -200..650; a
            // raw 700 becomes 650 + 30 = 680.
            translationX = (float) Math.min(650.0f * this.sizeFactor, Math.max(scrollWidth - neededWidth, translationX)) + 30;
        }

        // The extra vertical room depends on phone or tablet and orientation; only phone portrait
        // adds the constant, unscaled.
        if(!DeviceUtils.isTablet(this.objectSelector.getContext())){
            if (!DeviceUtils.isLandscape(this.objectSelector.getContext())) {
                neededHeight += ConstantsUtils.WALL_ADDITTIONAL_SCALE_FACTOR + this.sizeFactor * 900.0f;
            } else {
                neededHeight += this.sizeFactor * 300;
            }
        }else {
            if (DeviceUtils.isLandscape(this.objectSelector.getContext())) {
                neededHeight += this.sizeFactor * 800.0f;
            } else {
                neededHeight += this.sizeFactor * 850.0f;
            }
        }

        neededHeight += this.wallHandler.getMeasureHeight() * this.sizeFactor;

        translationY = (float) objectSelector.getTranslation().getHeight();

        // Determine the translation if vertical scrolling should take place
        int scrollHeight = objectSelector.getHeight();
        if(scrollHeight < neededHeight) {
            translationY = (float) (this.dragStartPoint.getHeight() + event.getY() - this.objectSelector.getTouchStart().y);
            // The scaled magnitude of the top suspended space raises both bounds equally, so the
            // clamp range keeps its width.
            translationY = (float) Math.min(600.0f * this.sizeFactor - 20.0f + Math.abs(this.wallHandler.getTopSuspendedSpace()) * this.sizeFactor, Math.max(scrollHeight - neededHeight + Math.abs(this.wallHandler.getTopSuspendedSpace()) * this.sizeFactor, translationY));
        }

        // Both axes are set together, and an axis that cannot scroll keeps its old translation;
        // the drag always reports handled.
        this.objectSelector.setTranslation(translationX, translationY);

        return true;

    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean handleDragEnd() {
        boolean handled = this.objectSelector.canDragForHeightAdjustment();

        if(handled) {
            // The flag is cleared first, so a later drag end without a new height drag does
            // nothing.
            this.objectSelector.setCanDragForHeightAdjustment(false);
            double resultHeight = this.wallHandler.getMeasureHeight();
            if(!this.objectSelector.delegateCheckForObjectDimensionWithInWall((WallSideModel) this.wallHandler, resultHeight)) {

                // Resetting to the initial height without undo registration makes the grouped
                // change below record initial to result as a single undo step, together with the
                // recalculated positions.
                this.wallHandler.getUndoManager().disableUndoRegistration();
                this.wallHandler.setMeasureHeight(this.objectSelector.getInitialHeightOnDragging(), null);
                this.wallHandler.getUndoManager().enableUndoRegistration();

                this.wallHandler.getUndoManager().beginUndoGrouping();
                this.wallHandler.setMeasureHeight(resultHeight, null);
                this.wallHandler.getWall().calculatePreviousPositions(this.wallHandler.getMeasureHeight(), true);
                this.wallHandler.getUndoManager().endUndoGrouping();

            } else {
                // When the delegate check returns true, the height reverts to its initial value,
                // no undo entry is made, and the screen scale is refreshed.
                this.wallHandler.getUndoManager().disableUndoRegistration();
                this.wallHandler.setMeasureHeight(this.objectSelector.getInitialHeightOnDragging(), null);
                this.wallHandler.getUndoManager().enableUndoRegistration();

                this.objectSelector.updateScreenScale(false);
            }
        }

        return handled;
    }
}
