package com.bosch.ptmt.thermal.ui.interfaces;

import com.bosch.ptmt.thermal.model.NoteModel;

/**
 * Interface for sending data
 * as per the selected item from the Note
 * to the ProjectOptionsFragment
 * */
public interface TodoAdapterCallback {

    // Interface for Click Listener for list items
    void onClickToDoListener(NoteModel noteModel);


    // Interface for deleting/archiving the note
    void onTodoDelete(NoteModel noteModel);
}
