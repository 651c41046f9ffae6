/*
 * Declares note selection for a plan: selecting, reading and clearing the selected note, passing
 * on the drag start and action mode, and opening the note dialog for adding or editing.
 */
package com.bosch.ptmt.thermal.ui.selector;

import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteModel;

public interface INoteSelector {

    void selectNote(NoteModel pNote);

    NoteModel getSelectedNote();

    void deselectNote();

    void setTranslatedDragStart(CGPoint pTranslatedDragStart);

    void delegateSetActionMode(PlanActionMode pMode);

    void delegateOnDragStarted();

    void showNoteDialog(boolean pEdit);

    NoteType getNoteType();

    float getMaxDistance();
}
