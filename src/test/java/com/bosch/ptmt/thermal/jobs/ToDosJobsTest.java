/*
 * Robolectric tests that drive the to-do screens through their real views and then check both what
 * is shown and the JSON the project manager writes. Before each test, selectProject accepts the
 * EULA, starts MainActivity to get the project manager, and saves and selects a new project. The
 * helpers add to-dos to that project and open the overview's to-do section. They also lay out
 * recycler and list views so their child views exist, pick an option from the first card's bottom
 * sheet, and read a to-do's saved file back from the app's files directory.
 */
package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.activity.ThermalActivity;
import com.bosch.ptmt.thermal.ui.activity.ToDoActivity;
import com.bosch.ptmt.thermal.ui.activity.ToDoAttachActivity;
import com.bosch.ptmt.thermal.utils.UndoManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/** To-do lists listed, created, checked off, renamed/deleted and linked, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class ToDosJobsTest {

    /**
     * Set again before every test; project is the same in-memory instance that addToDo changes and
     * that the assertions read.
     */
    private ThermalApp app;
    private IProjectManager pm;
    private ProjectModel project;

    @Before
    public void selectProject() throws Exception {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        // Set before the next line starts the first screen, so every screen in the test starts
        // with the popup status already stored.
        Session.getSession().setEULAPopupDialogStatus(app, true);
        pm = ThermalApp.getProjectManager(Screens.start(new Intent(app, MainActivity.class)));
        project = pm.createProjectWithName("House");
        pm.saveProject(project);
        // Stored as the selected project so that screens opened later, which get no project id in
        // their intent, work on this project.
        ThermalApp.saveSelectedProjID(project.getIdentifier());
    }

    private NoteModel addToDo(String name) {
        NoteModel todo = new NoteModel(name, new CGPoint(), NoteType.Todos, new UndoManager(), project.getImagesFolder(), project.getAudioFolder(), "0");
        project.addTodo(todo);
        pm.saveProjectWithTodo(project);
        return todo;
    }

    /** Project overview, then its "To-dos" row. */
    private Activity openToDos() throws Exception {
        Activity overview = Screens.start(new Intent(app, RetrieveCustomerData.class));
        // The overview's list is laid out first because getChildAt only sees views created by
        // layout. Index 2 is relied on as the to-do row, so any change to the overview's row order
        // breaks every test here.
        layout((RecyclerView) overview.findViewById(R.id.projectDetailsRecyclerView)).getChildAt(2).findViewById(R.id.projectpartLayout).performClick();
        // Lets the work that follows the click run before the caller looks up views in the to-do
        // section.
        Screens.idle();
        return overview;
    }

    /**
     * A measure spec of 0 is UNSPECIFIED with size 0, and the fixed 480 by 1600 bounds give a
     * RecyclerView or ListView room to create its child views. The view is returned so the call
     * can be chained.
     */
    private static <T extends View> T layout(T view) {
        view.measure(0, 0);
        view.layout(0, 0, 480, 1600);
        return view;
    }

    /**
     * Looked up and laid out again on every call, so the child views and adapter reflect the list
     * after a rename or delete.
     */
    private static RecyclerView cards(Activity overview) {
        return layout((RecyclerView) overview.findViewById(R.id.todo_recyclerview));
    }

    /**
     * Always works on the first card (child 0), so a test that uses it must have that card be the
     * to-do it means. The option is then clicked in the most recently shown dialog, the card's
     * bottom sheet.
     */
    private static void more(Activity overview, int option) {
        cards(overview).getChildAt(0).findViewById(R.id.note_iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        Screens.idle();
    }

    private JSONObject saved(NoteModel todo) throws Exception {
        File file = new File(app.getFilesDir(), "projects/" + project.getIdentifier() + "/todos/" + todo.getIdentifier() + ".json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void listToDos() throws Exception {
        addToDo("Order tiles");
        addToDo("Call roofer");
        Activity overview = openToDos();
        assertEquals(2, cards(overview).getAdapter().getItemCount());
        // With two cards present, the empty-state background must be hidden.
        assertEquals(View.GONE, overview.findViewById(R.id.noteBackground).getVisibility());
        assertTrue(cards(overview).isShown());
    }

    @Test
    public void createToDoListAndCheckItemsOff() throws Exception {
        Activity overview = openToDos();
        overview.findViewById(R.id.btn_create_todo).performClick();
        Screens.idle();
        // The create dialog is a DialogFragment found by the tag "planDialog"; its views only
        // exist after the idle above.
        View dialog = ((DialogFragment) overview.getFragmentManager().findFragmentByTag("planDialog")).getView();
        ((EditText) dialog.findViewById(R.id.note_edit_text)).setText("Roof");
        dialog.findViewById(R.id.saveButton_note).performClick();
        Screens.idle();
        ToDoActivity screen = (ToDoActivity) Screens.start(shadowOf(overview).getNextStartedActivity());
        // The new list is the project's only to-do, and its name is already on disk before any
        // item is added.
        NoteModel todo = project.getTodo().get(0);
        assertEquals("Roof", saved(todo).getString("name"));

        EditText input = screen.findViewById(R.id.todoEditText);
        // Each item is typed into the same field and added with the add button, giving two open
        // items.
        for (String item : new String[]{"Order tiles", "Call roofer"}) {
            input.setText(item);
            screen.findViewById(R.id.activity_note_todo_add_button).performClick();
        }
        ListView open = layout((ListView) screen.findViewById(R.id.activity_note_todo_list));
        assertEquals(2, open.getAdapter().getCount());
        // Checking an item moves it from the open list to the completed list, so the counts go
        // from 2 open to 1 open and 1 done.
        open.getChildAt(0).findViewById(R.id.checkBox1).performClick(); // done
        assertEquals(1, open.getAdapter().getCount());
        ListView done = layout((ListView) screen.findViewById(R.id.activity_note_todo_list_completed));
        assertEquals(1, done.getAdapter().getCount());
        // Leaving the screen writes the list: the saved JSON holds both item texts, and the
        // in-memory model keeps one item open.
        screen.onBackPressed();
        String json = saved(todo).toString();
        assertTrue(json, json.contains("Order tiles") && json.contains("Call roofer"));
        assertEquals(1, todo.getAllOpenTodos().size());
    }

    @Test
    public void renameAndDeleteToDoList() throws Exception {
        NoteModel todo = addToDo("Roof");
        Activity overview = openToDos();
        more(overview, R.id.bottom_sheet_rename);
        // The rename dialog is found by the tag "imageDialog".
        View rename = ((DialogFragment) overview.getFragmentManager().findFragmentByTag("imageDialog")).getView();
        ((EditText) rename.findViewById(R.id.rename_edit_text)).setText("Attic");
        rename.findViewById(R.id.button_renameProject).performClick();
        Screens.idle();
        assertEquals("Attic", saved(todo).getString("name"));
        assertFalse(new File(app.getFilesDir(), "projects/" + project.getIdentifier() + "/notes/" + todo.getIdentifier() + ".json").exists());

        more(overview, R.id.bottom_sheet_delete);
        // Delete asks again in a second dialog, and only its delete option removes the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_delete_option).performClick();
        Screens.idle();
        assertEquals(0, cards(overview).getAdapter().getItemCount());
        assertTrue(project.getTodo().isEmpty());
    }

    @Test
    public void linkToDoListToThermalImageAndOpenIt() throws Exception {
        PictureModel picture = PictureModel.newInstance("IMG_0001X.JPG", new Date(), true);
        project.addPictureModel(picture);
        pm.savePictureProject(project);
        NoteModel roof = addToDo("Roof");
        Activity overview = openToDos();
        // A to-do not yet placed on a picture opens the attach screen, which lists the project's
        // one picture.
        more(overview, R.id.bottom_sheet_share);
        Activity attach = Screens.start(shadowOf(overview).getNextStartedActivity());
        assertTrue(attach instanceof ToDoAttachActivity);
        assertEquals(1, ((RecyclerView) attach.findViewById(R.id.attach_list_recyclerview)).getAdapter().getItemCount());

        // A to-do list placed on the picture (as the thermal editor does) opens that picture.
        NoteModel placed = picture.createNoteAtPosition("Crack", new CGPoint(), NoteType.Todos);
        picture.addNote(placed);
        pm.savePictureProject(project);
        // Deleting the unplaced list leaves the placed one as the first card, which more() then
        // picks.
        pm.deleteTodo(project, roof);
        overview = openToDos();
        more(overview, R.id.bottom_sheet_share);
        // For a to-do placed on a picture, share opens ThermalActivity for that picture instead of
        // the attach screen.
        Intent open = shadowOf(overview).getNextStartedActivity();
        assertEquals(ThermalActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(picture.getIdentifier(), open.getStringExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID"));
    }
}
