/*
 * Lets callers read, clear and report changes to the selected wall angle.
 */
package com.bosch.ptmt.thermal.ui.selector;

import com.bosch.ptmt.thermal.model.WallAngleModel;

public interface IAngleSelector {

    void delegateOnSelectedWallAngleChanged(WallAngleModel pWallAngle);

    WallAngleModel getSelectedWallAngle();

    void deselectWallAngle();
}
