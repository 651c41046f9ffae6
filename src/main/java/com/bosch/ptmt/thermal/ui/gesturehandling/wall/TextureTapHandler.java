package com.bosch.ptmt.thermal.ui.gesturehandling.wall;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.ui.gesturehandling.IObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IWallHandler;
import com.bosch.ptmt.thermal.utils.MathUtils;

/**
 * <h>TextureTapHandler</h>
 * <p>
 * This class is intended to handle the texture tap on the wall
 * </p>
 */

public class TextureTapHandler implements ITapHandler {

    // Instance Variables
    private IWallHandler wall;
    private IObjectSelector objectSelector;

    private final boolean isTextureTapEnabled;

    /**
     * Param Constructor
     *
     * @param wall           IWallHandler instance
     * @param objectSelector IObjectSelector instance
     */
    public TextureTapHandler(IObjectSelector objectSelector, IWallHandler wall, final boolean isTextureTapEnabled) {
        this.wall = wall;
        this.objectSelector = objectSelector;
        this.isTextureTapEnabled = isTextureTapEnabled;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean handleTap(CGPoint tapLocation, float xVal, float yVal) {
        // When disabled, taps are never consumed.
        if(!this.isTextureTapEnabled) return false;
        // The rectangle top and the tap y are both offset by the top suspended space. Example:
        // with 20, a tap at y 10 is tested at -10 against a top of -20.
        boolean tapped = MathUtils.CGRectMake(0.0, -this.wall.getTopSuspendedSpace(), this.wall.getWallSideLength(), this.wall.getMeasureHeight())
                .contains(tapLocation.x, (float) (tapLocation.y - this.wall.getTopSuspendedSpace()));
        if(tapped) {
            // request a picture and a file name for the tapped wall
            this.objectSelector.delegateGetPicture(this.wall);
            this.objectSelector.delegateGetFileName();
        }
        return tapped;
    }
}
