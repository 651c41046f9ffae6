package com.bosch.ptmt.thermal.ui.interfaces;

import com.bosch.ptmt.thermal.model.NoteModel;

/**
 * Returns the renamed note to the caller instead of receiving it.
 */
public interface NoteRenameAdapter {
    // Getting the renamed notes into observer NotesAdapter
    NoteModel onNoteRename();
}
