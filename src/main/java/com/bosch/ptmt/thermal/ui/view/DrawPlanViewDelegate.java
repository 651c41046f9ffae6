/*
 * Declares the callbacks that an implementer receives from a plan-drawing view. They cover
 * selection changes for plan objects, walls, measure lines, notes, wall angles and generic
 * objects, changes of action mode, touch enabling, drag start, progress and end, and scrolling
 * with a translation scale. The interface holds no state and sets no call order.
 */
package com.bosch.ptmt.thermal.ui.view;

import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.MeasureLineModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PlanObjectModel;
import com.bosch.ptmt.thermal.model.WallAngleModel;
import com.bosch.ptmt.thermal.model.WallModel;

public interface DrawPlanViewDelegate {
    /**
     * The plan-object, wall and note callbacks pass both the previous and the new selection, while
     * the measure-line, wall-angle and object callbacks pass only the new one.
     */
    void onSelectedPlanObjectChanged(PlanObjectModel oldPlanObject, PlanObjectModel selectedPlanObjectModel);
    void onSelectedWallChanged(WallModel oldWall, WallModel selectedWallModel);
    void onSelectedMeasureLineChanged(MeasureLineModel selectedMeasureLineModel);
    void onSelectedNoteChanged(NoteModel oldNote, NoteModel selectedNoteModel);
    void onSelectedWallAngleChanged(WallAngleModel selectObject);
    void onSelectedObjectChanged(ObjectModel selectedObjectModel);
    void setPlanActionMode(PlanActionMode actionMode);
    void onUserTouchEnable(boolean tap);
    void onDragging();
    void onDragStarted();
    void onDragEnded();   
    void doScrolling(float translationScale);
    void endScrolling(float translationScale);
    void setActionMode(PlanActionMode actionMode);   
}
