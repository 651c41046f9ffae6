/*
 * Declares breakthrough selection: selecting, reading and clearing a breakthrough, updating one
 * from a first corner point, and passing on drag start, action mode and wall deselection.
 */
package com.bosch.ptmt.thermal.ui.selector;

import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.ObjectModel;

public interface IObjectSelector {

    void setActionMode(PlanActionMode pMode);

    void selectBreakthrough(ObjectModel pObject);

    void updateBreakThroughObject(ObjectModel pObject, CGPoint pFirstCorner);

    ObjectModel getSelectedBreakThrough();

    void setTranslatedDragStart(CGPoint pTranslatedDragStart);

    void deselectBreakthrough();

    void deselectWall();
}
