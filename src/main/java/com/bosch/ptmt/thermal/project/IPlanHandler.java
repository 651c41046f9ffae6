/*
 * Describes the surface notes live on: it creates notes and text boxes at a position, adds,
 * positions and hit-tests them, and exposes its UndoManager. NoteManagerImpl branches on the
 * concrete model type behind it to choose an undo entry.
 */
package com.bosch.ptmt.thermal.project;

import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.utils.UndoManager;

public interface IPlanHandler {
  NoteModel createNoteAtPosition(String noteText, CGPoint position, NoteType type);

  NoteModel createTextBoxAtPosition(String textBoxText, CGPoint position, NoteType type);

  void addEmptyTextNote(NoteModel note);

  void addNote(NoteModel note);

  UndoManager getUndoManager();

  CGPoint positionFromNote(NoteModel note);

  void setPosition(CGPoint pos, NoteModel note);

  NoteModel hitNoteTest(CGPoint position, float distanceThreshold);
}
