package com.bosch.ptmt.thermal.ui.interfaces;

import com.bosch.ptmt.thermal.model.NoteModel;

/**
 * Interface for sending data
 * as per the selected item from the Note
 * to the ProjectOptionsFragment
 * */
public interface NoteAdapterCallback {

    // Interface for Click Listener for list items
    void onNoteCallback(NoteModel noteModel);

    // Interface for deleting/archiving the note
    void onNoteDelete(NoteModel noteModel);
}
