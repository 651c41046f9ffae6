/*
 * Holds a plan's note list and forwards each note operation to its own NoteManagerImpl. The
 * forwarding methods take the list to work on as an argument and return the list the delegate
 * produces; they never read or assign the allNotes field.
 */
package com.bosch.ptmt.thermal.model;

import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.project.INoteManager;
import com.bosch.ptmt.thermal.project.IPlanHandler;
import com.bosch.ptmt.thermal.project.impl.NoteManagerImpl;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.util.List;

public class BasePlanModel implements INoteManager {
    List<NoteModel> allNotes;
    private INoteManager noteManager = new NoteManagerImpl();

    public List<NoteModel> getAllNotes() {
        return allNotes;
    }

    public boolean hasNotes() {
        // Null-safe, whereas getNoteById throws when allNotes is null.
        return allNotes != null && allNotes.size() > 0;
    }

    public NoteModel getNoteById(String identifier) {
        // Returns the first note whose identifier equals the argument, or null when none does.
        for (NoteModel item : allNotes) {
            if (item.getIdentifier().equals(identifier))
                return item;
        }

        return null;
    }

    @Override
    public List<NoteModel> removeNote(List<NoteModel> allNotes, NoteModel note, UndoManager undoManager, IPlanHandler planHandler) {
        return noteManager.removeNote(allNotes, note, undoManager, planHandler);
    }

    @Override
    public List<NoteModel> addNote(List<NoteModel> allNotes, NoteModel note, UndoManager undoManager, IPlanHandler planHandler) {
        return noteManager.addNote(allNotes, note, undoManager, planHandler);
    }

    @Override
    public List<NoteModel> saveEmptyNote(List<NoteModel> allNotes, NoteModel note, UndoManager undoManager, IPlanHandler planHandler) {
        return noteManager.saveEmptyNote(allNotes, note, undoManager, planHandler);
    }

    @Override
    public NoteModel hitNoteTest(List<NoteModel> allNotes, CGPoint point, float screenScale, WallSideSelection wallSideSelection) {
        // Forwards wallSideSelection as given, unlike BasePictureModel.hitNoteTest, which passes
        // null.
        return noteManager.hitNoteTest(allNotes, point, screenScale, wallSideSelection);

    }

    @Override
    public List<NoteModel> removeTextNote(List<NoteModel> allNotes, NoteModel note) {
        return noteManager.removeTextNote(allNotes, note);
    }

    @Override
    public List<NoteModel> addEmptyTextNote(List<NoteModel> allNotes, NoteModel noteModel) {
        return noteManager.addEmptyTextNote(allNotes, noteModel);
    }


}
