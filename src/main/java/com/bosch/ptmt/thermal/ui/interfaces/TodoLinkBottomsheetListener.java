/*
 * Declares two callbacks, each passing a NoteModel to the implementer.
 */
package com.bosch.ptmt.thermal.ui.interfaces;

import com.bosch.ptmt.thermal.model.NoteModel;

public interface TodoLinkBottomsheetListener {
    void todoLinkDismiss(NoteModel noteModel);
    void linkTodoListener(NoteModel noteModel);
}
