/*
 * Checks that a project and its note, to-do and thermal picture keep their data through JSON, how
 * projects and notes sort, and that checking a to-do can be undone. The loaded project holds its
 * children's identifiers but no notes, so each child is serialized and parsed on its own. Notes
 * are built with a name, a position, a type, an undo manager, two folders and an attached
 * identifier. These tests pass the files directory or null for the folders and "0" for the
 * attached identifier.
 */
package com.bosch.ptmt.thermal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.utils.UndoManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** A project with a note, a to-do and a thermal picture is written and read back through the models' JSON. */
@RunWith(RobolectricTestRunner.class)
public class ProjectNotesPersistenceTest {

    @Test
    public void projectWithNoteTodoAndThermalPictureSurvivesJson() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        ProjectModel project = new ProjectModel();
        project.setName("Villa");
        project.setCity("Stuttgart");
        project.setCheckboxThermalImages(true);

        // A text note is expected to start with one element, and its text is set directly on that
        // element.
        NoteModel note = new NoteModel("Roof", new CGPoint(), NoteType.Text, new UndoManager(), dir, dir, "0");
        note.getNoteElements().get(0).setElementText("check insulation");
        NoteModel todo = new NoteModel("Windows", new CGPoint(), NoteType.Todos, new UndoManager(), dir, dir, "0");
        NoteTodoModel seal = new NoteTodoModel("seal frame");
        todo.addTodo(seal);
        todo.addTodo(new NoteTodoModel("order glass"));
        // Marking seal done leaves order glass as the only open item, and the loaded copy must
        // show the same open and done lists.
        todo.setTodo(seal, true);
        // The true flag marks the picture as thermal, and the note created on it is expected to
        // come back attached to the picture's identifier instead of the "0" the other notes use.
        PictureModel thermal = PictureModel.newInstance("RB00001X.JPG", new Date(), true);
        thermal.addNote(thermal.createNoteAtPosition("Leak", new CGPoint(12, 34), NoteType.Text));
        project.addNote(note);
        project.addTodo(todo);
        project.addPictureModel(thermal);

        // Three separate identifier lists are compared, so notes, to-dos and thermal pictures must
        // each land in their own list after loading.
        ProjectModel loaded = ProjectModel.fromJSON(new JSONObject(project.toJSON().toString()));
        assertEquals(project.getIdentifier(), loaded.getIdentifier());
        assertEquals("Villa", loaded.getName());
        assertEquals("Stuttgart", loaded.getCity());
        assertTrue(loaded.isCheckboxThermalImages());
        assertEquals(Arrays.asList(note.getIdentifier()), loaded.getNoteIdentifiers());
        assertEquals(Arrays.asList(todo.getIdentifier()), loaded.getTodoIdentifiers());
        assertEquals(Arrays.asList(thermal.getIdentifier()), loaded.getThermalIdentifiers());
        assertFalse(loaded.hasNote()); // content is the manager's to load, item by item

        // Each child goes through its own toJSON and fromJSON, because loading the project alone
        // does not restore any note.
        NoteModel loadedNote = NoteModel.fromJSON(new JSONObject(note.toJSON().toString()), new UndoManager(), 1);
        assertEquals("check insulation", loadedNote.getNoteElements().get(0).getElementText());
        assertEquals("0", loadedNote.getAttachedIdentifier());
        NoteModel loadedTodo = NoteModel.fromJSON(new JSONObject(todo.toJSON().toString()), new UndoManager(), 1);
        assertEquals(NoteType.Todos, loadedTodo.getNoteType());
        assertEquals("order glass", loadedTodo.getAllOpenTodos().get(0).getText());
        assertEquals("seal frame", loadedTodo.getAllDoneTodos().get(0).getText());
        PictureModel loadedPicture = PictureModel.fromJSON(new JSONObject(thermal.toJSON().toString()), 1f);
        assertTrue(loadedPicture.isThermalPicture());
        NoteModel pictureNote = loadedPicture.getAllNotes().get(0);
        assertEquals("Leak", pictureNote.getName());
        assertEquals(34f, pictureNote.getPosition().y, 0f);
        assertEquals(thermal.getIdentifier(), pictureNote.getAttachedIdentifier());
    }

    @Test
    public void sortOrderThreePutsTheLastModifiedFirst() throws Exception {
        ProjectModel older = new ProjectModel();
        // The 5 ms pause spaces the two constructions apart, so any time they record cannot be
        // equal, which a time-based order needs.
        Thread.sleep(5);
        ProjectModel newer = new ProjectModel();
        List<ProjectModel> projects = new ArrayList<>(Arrays.asList(older, newer));
        Collections.sort(projects, ProjectModel.getComparator(3)); // MainActivity's project list
        // Order 3 is expected to put the newer project first.
        assertSame(newer, projects.get(0));

        NoteModel first = new NoteModel("a", new CGPoint(), NoteType.Todos, new UndoManager(), null, null, "0");
        Thread.sleep(5);
        NoteModel second = new NoteModel("b", new CGPoint(), NoteType.Todos, new UndoManager(), null, null, "0");
        // setModified(true) on the older note is expected to move it ahead of the newer one under
        // order 3, so creation time alone does not decide the order.
        first.setModified(true);
        List<NoteModel> todos = new ArrayList<>(Arrays.asList(first, second));
        Collections.sort(todos, NoteModel.getComparator(3)); // to-do and note lists, export choosers
        assertSame(first, todos.get(0));
        Collections.sort(todos); // overview lists: by name
        // The natural order compares names, and "a" sorts before "b", so first stays first
        // whatever the times are.
        assertSame(first, todos.get(0));
    }

    @Test
    public void checkingATodoUndoesAndANoteWithoutIdentifierIsRejected() throws Exception {
        UndoManager undoManager = new UndoManager();
        NoteModel todo = new NoteModel("Windows", new CGPoint(), NoteType.Todos, undoManager, null, null, "0");
        NoteTodoModel seal = new NoteTodoModel("seal frame");
        // Adding without undo leaves marking done as the only step on the manager, so the single
        // undo reverses exactly that step and seal returns to the open list.
        todo.addTodoWithoutUndo(seal);
        todo.setTodo(seal, true);
        assertEquals(1, todo.getAllDoneTodos().size());
        undoManager.undo();
        assertEquals(Arrays.asList(seal), todo.getAllOpenTodos());

        JSONObject json = todo.toJSON();
        // A note JSON without its identifier is rejected, and fromJSON returns null instead of
        // building a note.
        json.remove("identifier");
        assertNull(NoteModel.fromJSON(json, undoManager, 1));
    }
}
