/*
 * Declares plan object selection, optionally for editing, with reading and clearing it, and
 * passing on the translated drag start and action mode changes.
 */
package com.bosch.ptmt.thermal.ui.selector;

import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PlanObjectModel;

public interface IPlanObjectSelector {

    void selectPlanObject(PlanObjectModel pPlanObject, boolean pEdit);

    PlanObjectModel getSelectedPlanObject();

    void deselectPlanObject();

    void setTranslatedDragStart(CGPoint pTranslatedDragStart);

    void delegateSetActionMode(PlanActionMode pMode);
}
