/*
 * Declares operations on a caller-owned note list: adding, removing, saving and hit-testing notes.
 * The list-returning methods hand back the list they were given. NoteManagerImpl registers undo
 * entries for the owning IPlanHandler in the methods that take an UndoManager.
 */
package com.bosch.ptmt.thermal.project;

import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.util.List;

public interface INoteManager {
  List<NoteModel> addEmptyTextNote(List<NoteModel> noteModelList, NoteModel noteModel);

  List<NoteModel> addNote(List<NoteModel> noteModelList, NoteModel noteModel,
                          UndoManager undoManager, IPlanHandler plan);

  /**
   * Returns a single note or null; a null side means notes on every wall side are considered.
   */
  NoteModel hitNoteTest(List<NoteModel> noteModelList, CGPoint location, float distanceThreshold,
                        WallSideSelection side);

  List<NoteModel> removeNote(List<NoteModel> noteModelList, NoteModel noteModel,
                             UndoManager undoManager, IPlanHandler plan);

  List<NoteModel> removeTextNote(List<NoteModel> noteModelList, NoteModel note);

  List<NoteModel> saveEmptyNote(List<NoteModel> noteModelList, NoteModel note,
                                UndoManager undoManager, IPlanHandler plan);
}
