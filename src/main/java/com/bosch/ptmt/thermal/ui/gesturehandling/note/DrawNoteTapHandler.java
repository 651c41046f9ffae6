/*
 * Handles a tap in note-drawing mode by creating a note at the tapped point, but only when no
 * existing note lies within reach and creation is enabled. The note kind comes from the selector.
 * Text boxes are added as empty text notes and open the note dialog. Other kinds are added inside
 * an undo group and selected before that group closes. In every case the selector then switches to
 * select mode and selects the new note.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.note;

import android.content.Context;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.project.IPlanHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.selector.INoteSelector;

public class DrawNoteTapHandler implements ITapHandler {

    private INoteSelector noteSelector;
    private final IPlanHandler planHandler;
    private Context ctx;
    private boolean isNewNote;

    public DrawNoteTapHandler(INoteSelector noteSelector, Context ctx, IPlanHandler planHandler, boolean isNewNote) {
        this.noteSelector = noteSelector;
        this.planHandler = planHandler;
        this.ctx = ctx;
        this.isNewNote = isNewNote;
    }

    @Override
    public boolean handleTap(CGPoint point, float translationScale, float translationOffsetY) {

        // The hit radius shrinks as the view zooms in: a base distance of 40 at scale 4 gives 40 *
        // 1/2 = 20.
        final float maxDistance = noteSelector.getMaxDistance() * (float)(1.0f / Math.sqrt(translationScale));

        NoteType noteType = noteSelector.getNoteType();
        // A missing type is treated as None, which falls through to the plain note branch below.
        if (noteType == null) {
            noteType = NoteType.None;

        }

        final NoteModel note = planHandler.hitNoteTest(point, maxDistance);
        // A note is created only on empty space; tapping an existing note, or tapping while
        // isNewNote is false, returns false so the tap stays unhandled.
        if (note == null && isNewNote) {
            NoteModel safeNote;
            if (noteType == NoteType.Todos) {
                safeNote = planHandler.createNoteAtPosition(ctx.getResources().getString(R.string.to_do), point, noteType);
                safeNote.newlyCreated = true;
            } else if (noteType == NoteType.TextBox) {
                safeNote = planHandler.createTextBoxAtPosition(ctx.getResources().getString(R.string.new_note_name),
                        point, noteType);
            } else {
                safeNote = planHandler.createNoteAtPosition(ctx.getResources().getString(R.string.new_note_name), point, noteType);
                safeNote.newlyCreated = true;
            }

            if (noteType == NoteType.TextBox) {
                planHandler.addEmptyTextNote(safeNote);
                noteSelector.showNoteDialog(true);

            } else {
                // The group opened here covers both the add and the selection, and is closed in
                // the next block, again only for non-text-box notes.
                planHandler.getUndoManager().beginUndoGrouping();
                planHandler.addNote(safeNote);
            }

            if (noteType != NoteType.TextBox) {
                noteSelector.selectNote(safeNote);
                planHandler.getUndoManager().endUndoGrouping();

            }

            // Non-text-box notes are selected a second time here, after the mode switch.
            noteSelector.delegateSetActionMode(PlanActionMode.Select);
            noteSelector.selectNote(safeNote);

            return true;
        }

        return false;
    }


}
