/*
 * Inflates the note and to-do screens, the note popover, the list fragments, rows and cards, and
 * checks that each id their code looks up is there with the view class it is used as. inflate()
 * builds a layout under the app theme, and assertView() looks one id up in the result. The tests
 * only read the inflated trees, so they need no running activity. The plain platform Application
 * is configured, so none of the app's own start-up runs.
 */
package com.bosch.ptmt.thermal.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.ui.view.FloatingButton;
import com.bosch.ptmt.thermal.ui.view.NotePictureCustomView;
import com.bosch.ptmt.thermal.utils.CustomListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The note and to-do layouts inflate and hold the views their screens and adapters look up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until app.ThermalApp compiles
public class NotesLayoutsTest {

    /**
     * Layouts that refer to theme attributes need a themed context to resolve them, hence the
     * AppTheme wrapper around the application.
     */
    private View inflate(int layout) {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // A fresh FrameLayout parent with attachToRoot false gives the root the layout params from
        // its XML without attaching it anywhere, so each call returns an independent tree.
        return LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
    }

    private static void assertView(View root, int id, Class<?> type) {
        // isInstance is false for null, so an id absent from the layout fails just as a wrong type
        // does; the id's entry name, e.g. note_recyclerview, becomes the failure message.
        assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(root.findViewById(id)));
    }

    @Test
    public void noteScreenAndPopoverHoldTheNoteAndToDoViews() {
        View note = inflate(R.layout.activity_note);
        assertView(note, R.id.note_elements_list, ListView.class);
        assertView(note, R.id.icon_camera, ImageView.class);
        assertView(note, R.id.icon_audio, ImageView.class);
        assertView(note, R.id.txt_note_title, TextView.class);
        assertView(note, R.id.note_details_frame, FrameLayout.class);

        View todo = inflate(R.layout.activity_todo_overview);
        // Subclasses such as CustomListView are checked by their own class, so a layout that uses
        // a plain ListView under this id fails here.
        assertView(todo, R.id.activity_note_todo_list, CustomListView.class);
        assertView(todo, R.id.activity_note_todo_list_completed, CustomListView.class);
        assertView(todo, R.id.todoEditText, EditText.class);

        View popover = inflate(R.layout.popover_note);
        assertView(popover, R.id.popover_note_elements_list, ListView.class);
        assertView(popover, R.id.popover_note_todo_list, ListView.class);
        assertView(popover, R.id.popover_note_todo_list_completed, ListView.class);
        assertView(popover, R.id.popover_note_todo_input, EditText.class);
        assertView(popover, R.id.popover_note_todo_add_button, Button.class);
    }

    @Test
    public void noteAndToDoListsHoldTheViewsTheirFragmentsAndAdaptersBind() {
        View notes = inflate(R.layout.fragment_notes_list);
        assertView(notes, R.id.note_recyclerview, RecyclerView.class);
        assertView(notes, R.id.btn_create_note, FloatingButton.class);
        assertView(inflate(R.layout.fragment_to_do_list), R.id.btn_create_todo, FloatingButton.class);

        View noteRow = inflate(R.layout.list_item_note);
        assertView(noteRow, R.id.note_edit_text, EditText.class);
        // Inflating this row runs the constructor of the app's own NotePictureCustomView, so the
        // row also fails if that view cannot be built from XML.
        assertView(noteRow, R.id.imgNoteCamera, NotePictureCustomView.class);

        View todoRow = inflate(R.layout.todo_edit);
        assertView(todoRow, R.id.todo_text, TextView.class);
        assertView(todoRow, R.id.checkBox1, CheckBox.class);

        View noteCard = inflate(R.layout.layout_notes_thermal_list);
        assertView(noteCard, R.id.noteListCardView, CardView.class);
        assertView(noteCard, R.id.text_note_preview, TextView.class);
        assertView(noteCard, R.id.img_note_preview, ImageView.class);

        View todoCard = inflate(R.layout.todo_list);
        assertView(todoCard, R.id.todoListCardView, CardView.class);
        assertView(todoCard, R.id.firstCheckBox, CheckBox.class);
        assertView(todoCard, R.id.textLineThree, TextView.class);

    }
}
