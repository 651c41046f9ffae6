package com.bosch.ptmt.thermal.ui.gesturehandling.thermo;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.ICrossHairSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IThermoPlanHandler;

/**
 * Selects the cross hair under a tap. With selection disabled it never consumes a tap.
 */
public class SelectCrosshairTapHandler implements ITapHandler {

    /** Tap handler dependencies */
    private final IThermoPlanHandler planHandler;
    private ICrossHairSelector crossHairSelector;

    /** Enables / Disables the cross hair selection */
    private boolean isSelectCrossHair;

    /**
     * The SelectCrosshairTapHandler can handle only one tap action - selecting a CrossHairModel
     *
     * @param aCrossHairSelector   CrossHairModel Selector responsible for selecting a cross hair and other business logics
     * @param aPlanHandler      Thermo view handler
     * @param aIsSelectCrossHair Enables the cross hair selection
     */
    public SelectCrosshairTapHandler(ICrossHairSelector aCrossHairSelector,
                                     IThermoPlanHandler aPlanHandler, boolean aIsSelectCrossHair) {
        crossHairSelector = aCrossHairSelector;
        planHandler = aPlanHandler;
        isSelectCrossHair = aIsSelectCrossHair;
    }

    @Override
    public boolean handleTap(CGPoint point, float aScale, float aConstScreenScale) {
        // Get the CrossHairModel object that was hit
        float aXAxisShapeOffset1 = (float) (1.0 / Math.sqrt(aScale));
        // Half the picture size times the screen scale, divided by the square root of the zoom.
        // For example, size 100, screen scale 2 and zoom 4 give 50.
        float aCrossHairSize = (crossHairSelector.getCrossHairPicSize() / 2.0F) * aConstScreenScale * aXAxisShapeOffset1;

        CrossHairModel aHitCrossHair = planHandler.hitTest(point, aCrossHairSize);

        // Select the hit CrossHairModel object if selection is enabled
        if (isSelectCrossHair) {
            if (aHitCrossHair != null) {
                // Edit and drag are switched off before selecting, so a tapped cross hair starts
                // in the plain selected state.
                crossHairSelector.setCrossHairEditEnabled(false);
                crossHairSelector.setCrossHairDragEnabled(false);
                crossHairSelector.selectCrossHair(aHitCrossHair);
                crossHairSelector.delegateOnTapOnCrossHair();
                return true;

            }
        }
        // A tap on empty space is not consumed and does not clear the current selection here.
        return false;
    }
}
