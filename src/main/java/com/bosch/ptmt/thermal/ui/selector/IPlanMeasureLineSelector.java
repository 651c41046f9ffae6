/*
 * Declares measure line selection, optionally for editing, with reading and clearing it, and
 * passing on the translated drag start, action mode changes and drag start.
 */
package com.bosch.ptmt.thermal.ui.selector;

import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.MeasureLineModel;

public interface IPlanMeasureLineSelector {

    void selectMeasureLine(MeasureLineModel pPathMeasureLine, boolean pEdit);

    MeasureLineModel getSelectedMeasureLine();

    void deselectMeasureLine();

    void setTranslatedDragStart(CGPoint pTranslatedDragStart);

    void delegateSetActionMode(PlanActionMode pMode);

    void delegateOnDragStarted();
}
