/*
 * Hands a NoteModel to the implementer together with a time string.
 */
package com.bosch.ptmt.thermal.ui.interfaces;

import com.bosch.ptmt.thermal.model.NoteModel;

public interface SelectedTodoListener {
    void todoOnClickListener(NoteModel noteModel, String time);
}
