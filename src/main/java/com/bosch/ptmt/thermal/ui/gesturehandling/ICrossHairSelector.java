/*
 * Groups the operations cross-hair selection works through: getters for translation offsets,
 * translation and screen scales, action mode, cross-hair type, picture size and a Vibrator; a
 * getter and setter pair for the selected cross hair and for the translated drag start; switches
 * for drag and edit; and void delegate callbacks for drag start, tap, long press, addition and
 * left or right fling.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

import android.os.Vibrator;

import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairType;

public interface ICrossHairSelector {

    void setCrossHairDragEnabled(boolean useNewDrag);

    boolean isCanUserFlingView();

    PlanActionMode getActionMode();

    void setTranslatedDragStart(CGPoint dragStart);

    CGPoint getTranslatedStart();

    CGPoint getTranslatedDragStart();

    void delegateOnDragStarted();

    void selectCrossHair(CrossHairModel newCrossHair);

    void delegateOnCrossHairAdded(CrossHairModel newCrossHair);

    int getCrossHairPicSize();

    float getTranslationDx();

    float getTranslationDy();

    float getTranslationScale();

    void delegateOnViewFlingRight();

    void delegateOnViewFlingLeft();

    Vibrator getVibrator();

    void delegateOnCrossHairLongPress(CrossHairModel clickedCrossHair);

    CrossHairType getCrossHairType();

    void setCrossHairEditEnabled(boolean isEnabled);

    void delegateOnTapOnCrossHair();

    void deselectCrossHair();

    float getConstScreenScale();

    CrossHairModel getSelectedCrossHair();
    void setSelectedCrossHair(CrossHairModel crossHairModel);
}
