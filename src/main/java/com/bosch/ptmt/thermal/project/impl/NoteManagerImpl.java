/*
 * Maintains a caller-owned list of notes: adding and removing them, setting each note's delete
 * flag, and hit-testing them. The add, remove and save methods that take an UndoManager and an
 * IPlanHandler may register an undo entry. They first check the list, then register. The entry
 * class and action code depend on whether the plan is a ThermoModel, PictureModel, PlanModel or
 * WallModel. The text-note variants change the list and flag without any undo. Every
 * list-returning method hands back the list instance it was given.
 */
package com.bosch.ptmt.thermal.project.impl;

import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.BasePictureModel;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.project.INoteManager;
import com.bosch.ptmt.thermal.project.IPlanHandler;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NoteManagerImpl implements INoteManager {

  /**
   * An absent note, judged by contains, returns the list untouched with no undo entry. An undo
   * entry is registered only for the four handled plan types and only while registration is
   * enabled. ThermoModel and PictureModel use action code 3, PlanModel 5 and WallModel 6. A null
   * or other plan still removes the note. undoManager is used unconditionally below, so it must
   * not be null.
   */
  @Override
  public List<NoteModel> removeNote(List<NoteModel> noteModelList, NoteModel noteModel,
                                    UndoManager undoManager, IPlanHandler plan) {
    if (!noteModelList.contains(noteModel)) {
      return noteModelList;
    }

    if (plan != null) {
      if (plan instanceof ThermoModel) {
        if (undoManager.isUndoRegistrationEnabled()) {
          BasePictureModel.UndoEntry undoEntry =
              new BasePictureModel.UndoEntry((ThermoModel) plan, "Remove note", 3, noteModel);
          undoManager.registerUndoWithTarget(undoEntry);
        }
      } else if (plan instanceof PictureModel) {
        if (undoManager.isUndoRegistrationEnabled()) {
          BasePictureModel.UndoEntry undoEntry =
              new BasePictureModel.UndoEntry((PictureModel) plan, "Remove note", 3, noteModel);
          undoManager.registerUndoWithTarget(undoEntry);
        }
      } else if (plan instanceof PlanModel) {
        if (undoManager.isUndoRegistrationEnabled()) {
          PlanModel.UndoEntry undoEntry = new PlanModel.UndoEntry((PlanModel) plan,
                  "Remove note",
                  5,
                  noteModel);
          undoManager.registerUndoWithTarget(undoEntry);
        }
      } else if (plan instanceof WallModel) {
        if (undoManager.isUndoRegistrationEnabled()) {
          WallModel.UndoEntry undoEntry = new WallModel.UndoEntry((WallModel) plan, "Remove note",
                  6,
                  noteModel);
          undoManager.registerUndoWithTarget(undoEntry);
        }
      }
    }

    // Set before removal, so the removed object still records that it was deleted.
    noteModel.setDeleteFlag(true);

    // Registration is switched off just for the removal and then always re-enabled, even if it was
    // off when this method was entered.
    undoManager.disableUndoRegistration();
    noteModelList.remove(noteModel);
    undoManager.enableUndoRegistration();
    return noteModelList;
  }

  /**
   * Mirrors removeNote: a note already in the list is returned untouched. The undo entry uses
   * action code 2 for ThermoModel, PictureModel and PlanModel and 4 for WallModel. undoManager is
   * read only inside the plan branches.
   */
  @Override
  public List<NoteModel> addNote(List<NoteModel> noteModelList, NoteModel noteModel, UndoManager undoManager, IPlanHandler plan) {
    if (noteModelList.contains(noteModel)) {
      return noteModelList;
    }
    if (plan != null) {
      if (plan instanceof ThermoModel) {
        if (undoManager.isUndoRegistrationEnabled()) {
          BasePictureModel.UndoEntry undoEntry =
              new BasePictureModel.UndoEntry((ThermoModel) plan, "Add note", 2, noteModel);
          undoManager.registerUndoWithTarget(undoEntry);
        }
      } else if (plan instanceof PictureModel) {
        if (undoManager.isUndoRegistrationEnabled()) {
          BasePictureModel.UndoEntry undoEntry =
              new BasePictureModel.UndoEntry((PictureModel) plan, "Add note", 2, noteModel);
          undoManager.registerUndoWithTarget(undoEntry);
        }
      } else if (plan instanceof PlanModel) {
        if (undoManager.isUndoRegistrationEnabled()) {
          PlanModel.UndoEntry undoEntry =
                  new PlanModel.UndoEntry((PlanModel) plan,
                          "Add note",
                          2,
                          noteModel);
          undoManager.registerUndoWithTarget(undoEntry);
        }
      } else if (plan instanceof WallModel) {
        if (undoManager.isUndoRegistrationEnabled()) {
          WallModel.UndoEntry undoEntry =
                  new WallModel.UndoEntry((WallModel) plan,
                          "Add note",
                          4,
                          noteModel);
          undoManager.registerUndoWithTarget(undoEntry);
        }
      }
    }
    // Clearing the flag revives a note that removeNote or removeTextNote marked deleted.
    noteModel.setDeleteFlag(false);
    noteModelList.add(noteModel);
    return noteModelList;
  }

  /**
   * Registers an "Add note" undo entry, with the same codes as addNote, only for a note already in
   * the list. The list itself is never changed, and an absent note leads to no action.
   */
  @Override
  public List<NoteModel> saveEmptyNote(List<NoteModel> noteModelList, NoteModel noteModel, UndoManager undoManager, IPlanHandler plan) {
    if (noteModelList.contains(noteModel)) {
      if (plan != null) {
        if (plan instanceof ThermoModel) {
          if (undoManager.isUndoRegistrationEnabled()) {
            BasePictureModel.UndoEntry undoEntry =
                new BasePictureModel.UndoEntry((ThermoModel) plan, "Add note", 2, noteModel);
            undoManager.registerUndoWithTarget(undoEntry);
          }
        } else if (plan instanceof PictureModel) {
          if (undoManager.isUndoRegistrationEnabled()) {
            BasePictureModel.UndoEntry undoEntry =
                new BasePictureModel.UndoEntry((PictureModel) plan, "Add note", 2, noteModel);
            undoManager.registerUndoWithTarget(undoEntry);
          }
        } else if (plan instanceof PlanModel) {
          if (undoManager.isUndoRegistrationEnabled()) {
            PlanModel.UndoEntry undoEntry =
                    new PlanModel.UndoEntry((PlanModel) plan,
                            "Add note",
                            2,
                            noteModel);
            undoManager.registerUndoWithTarget(undoEntry);
          }
        } else if (plan instanceof WallModel) {
          if (undoManager.isUndoRegistrationEnabled()) {
            WallModel.UndoEntry undoEntry =
                    new WallModel.UndoEntry((WallModel) plan,
                            "Add note",
                            4,
                            noteModel);
            undoManager.registerUndoWithTarget(undoEntry);
          }
        }
      }
    }
    return noteModelList;
  }

  @Override
  public NoteModel hitNoteTest(List<NoteModel> noteModelList, CGPoint location, float distanceThreshold, WallSideSelection side) {
    // With a side given, only notes on that wall side are hit-tested; with none, every note is.
    List<NoteModel> hitNotes = new ArrayList<>();
    for (NoteModel note : noteModelList) {
      // With a side given, notes on other sides match neither branch and are skipped.
      if (side != null && note.getWallSide() == side) {
        if (note.hitTest(location, distanceThreshold)) {
          hitNotes.add(note);
        }
        continue;
      }
      if (side == null && note.hitTest(location, distanceThreshold)) {
        hitNotes.add(note);
      }
    }

    List<NoteModel> textBox = new ArrayList<>();
    List<NoteModel> todos = new ArrayList<>();
    List<NoteModel> noteModels = new ArrayList<>();
    // Hit notes are split into three type groups, and notes of any other NoteType are dropped.
    // Each group is re-sorted with NoteModel.getComparator(3) after every add, which gives the
    // same order as a single sort at the end.
    for (NoteModel note : hitNotes) {
      if (note.getNoteType() == NoteType.TextBox) {
        textBox.add(note);
        Collections.sort(textBox, NoteModel.getComparator(3));
      }
      if (note.getNoteType() == NoteType.Todos) {
        todos.add(note);
        Collections.sort(todos, NoteModel.getComparator(3));
      }
      if (note.getNoteType() == NoteType.Text) {
        noteModels.add(note);
        Collections.sort(noteModels, NoteModel.getComparator(3));
      }
    }

    // Text boxes take precedence over todos, which take precedence over text notes.
    for (NoteModel note : textBox) {
      return note;
    }

    for (NoteModel note : todos) {
      return note;
    }

    for (NoteModel note : noteModels) {
      return note;
    }

    return null;
  }

  /**
   * Undo-free counterpart of removeNote: an absent note leaves the list unchanged; otherwise the
   * note is flagged deleted and removed.
   */
  @Override
  public List<NoteModel> removeTextNote(List<NoteModel> noteModelList, NoteModel noteModel) {
    if (!noteModelList.contains(noteModel)) {
      return noteModelList;
    }

    noteModel.setDeleteFlag(true);
    noteModelList.remove(noteModel);
    return noteModelList;
  }

  /**
   * Undo-free counterpart of addNote: duplicates are ignored; otherwise the delete flag is cleared
   * and the note appended.
   */
  @Override
  public List<NoteModel> addEmptyTextNote(List<NoteModel> noteModelList, NoteModel noteModel) {
    if (noteModelList.contains(noteModel)) return noteModelList;

    noteModel.setDeleteFlag(false);
    noteModelList.add(noteModel);
    return noteModelList;
  }

  /**
   * Points every note in the list at the same images folder; an empty list changes nothing.
   */
  public void setImagesFolder(List<NoteModel> noteModelList, File file) {
    for (NoteModel noteModels : noteModelList) {
      noteModels.setImagesFolder(file);
    }
  }

  /**
   * Same as setImagesFolder, but sets each note's audio folder.
   */
  public void setAudioFolder(List<NoteModel> noteModelList, File file) {
    for (NoteModel noteModel : noteModelList) {
      noteModel.setAudioFolder(file);
    }
  }

}
