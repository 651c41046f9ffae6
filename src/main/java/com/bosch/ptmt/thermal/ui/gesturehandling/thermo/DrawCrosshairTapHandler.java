package com.bosch.ptmt.thermal.ui.gesturehandling.thermo;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.ICrossHairSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IThermoPlanHandler;

import java.util.Date;

/**
 * Creates a new cross hair where the user taps on empty space in the thermo view.
 */
public class DrawCrosshairTapHandler implements ITapHandler {

    /** Tap handler dependencies */
    private final IThermoPlanHandler planHandler;
    private ICrossHairSelector crossHairSelector;

    /** Enables / Disables the cross hair creation */
    private boolean isNewCrossHair;

    /**
     * The DrawCrosshairTapHandler will handle taps while the user is working on drawing a cross hair.
     *
     * @param crossHairSelector     CrossHairModel Selector responsible for selecting a cross hair and other business logics
     * @param planHandler           Thermo view handler
     * @param isNewCrossHair        Enables the creation of a new cross hair
     */

    public DrawCrosshairTapHandler(ICrossHairSelector crossHairSelector,
                                   IThermoPlanHandler planHandler, boolean isNewCrossHair) {
        this.crossHairSelector = crossHairSelector;
        this.planHandler = planHandler;
        this.isNewCrossHair = isNewCrossHair;
    }

    @Override
    public boolean handleTap(CGPoint point, float aScale, float aConstScreenScale) {

        // The hit radius shrinks with the square root of the zoom. At scale 4 the offset is 0.5,
        // so the radius is half the on-screen picture size.
        float aXAxisShapeOffset = (float) (1.0 / Math.sqrt(aScale));
        float aCrossHairSize = (crossHairSelector.getCrossHairPicSize() / 2.0F) * aConstScreenScale * aXAxisShapeOffset;

        // A tap on an existing cross hair creates nothing and returns false, so another handler
        // can take it.
        if (planHandler.hitTest(point, aCrossHairSize) == null) {

            if (isNewCrossHair) {
                //Deselected the current selected crossHair to avoid two crossHair been selected at the same time
                crossHairSelector.deselectCrossHair();
                //Call the ThermoPlanHandler to create a new crossHair
                CrossHairModel aCrossHair = planHandler.createCrossHairAtPosition(point, crossHairSelector.getCrossHairType());
                //Set creation date and this mark the final creation of a crossHair
                aCrossHair.setCreationDate(new Date());
                planHandler.addCrossHair(aCrossHair);
                //Select the newly added CrossHairModel
                crossHairSelector.selectCrossHair(aCrossHair);
                // Listeners are told only after the cross hair has been added and selected.
                crossHairSelector.delegateOnCrossHairAdded(aCrossHair);
                return true;
            }
        }
        return false;
    }
}
