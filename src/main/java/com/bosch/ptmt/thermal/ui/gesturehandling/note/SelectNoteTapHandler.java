/*
 * Selects, deselects or opens notes on tap, but only when note selection is enabled. A tap first
 * clears the newly created flag of the current selection. If a non-text-box note is selected,
 * tapping any note deselects it. Otherwise the hit note is selected, and a text box also opens the
 * note dialog. A tap on empty space deselects and returns false.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.note;

import android.content.Context;

import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.project.IPlanHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.selector.INoteSelector;

public class SelectNoteTapHandler implements ITapHandler {

    private INoteSelector noteSelector;
    private IPlanHandler plan;
    private final boolean isNoteSelectEnabled;

    private Context context;

    public SelectNoteTapHandler(INoteSelector noteSelector, IPlanHandler plan,
                                boolean isNoteSelectEnabled, float contentOffsetY) {
        this.plan = plan;
        this.noteSelector = noteSelector;
        this.isNoteSelectEnabled = isNoteSelectEnabled;
    }

    @Override
    public boolean handleTap(CGPoint point, final float translationScale, float translationOffsetY) {
        if (!isNoteSelectEnabled) {
            return false;
        }

        final NoteModel selectedNote = noteSelector.getSelectedNote();
        if (selectedNote != null) {
            selectedNote.newlyCreated = false;
        }

        // Unlike the drag and draw handlers, this hit radius is not scaled by translationScale.
        float maxDistance = noteSelector.getMaxDistance();

        // The hit need not be the selected note; any note within reach clears the selection and
        // consumes the tap.
        if (selectedNote != null && plan.hitNoteTest(point, maxDistance) != null && !selectedNote.getNoteType().equals(NoteType.TextBox)) {
            noteSelector.deselectNote();
            return true;
        }

        final NoteModel note = plan.hitNoteTest(point, maxDistance);

        // A miss clears the selection yet still reports the tap as unhandled.
        if (note == null) {
            noteSelector.deselectNote();
            return false;
        } else {
            if (note.getNoteType() == NoteType.TextBox) {
                noteSelector.showNoteDialog(true);
            }
            noteSelector.selectNote(note);
            return true;
        }
    }
}
