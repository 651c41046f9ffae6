/*
 * Robolectric tests that drive the notes screens through their views, starting from a saved,
 * selected project made before each test. Notes are seeded through the project manager, then
 * reached by opening the project overview and tapping its notes row. Helpers give lists a fixed
 * layout so their rows exist before a click, and read a note's saved JSON from the app's files
 * folder to check what was persisted. Activities the screens start are taken from Robolectric's
 * shadows and launched with Screens.start, and camera or gallery answers are handed back with
 * receiveResult.
 */
package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.EditNotePictureActivity;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.NoteActivity;
import com.bosch.ptmt.thermal.ui.activity.NoteAttachActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.activity.ThermalActivity;
import com.bosch.ptmt.thermal.utils.UndoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;

/** Notes listed, created, edited (text, photo, audio), renamed/deleted and linked, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {

    /**
     * Set afresh by selectProject before every test; project is the model the helpers add notes to
     * and the tests inspect after acting on the screens.
     */
    private ThermalApp app;
    private IProjectManager pm;
    private ProjectModel project;

    @Before
    public void selectProject() throws Exception {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        // Done before MainActivity is started below, so the status is already stored when the
        // first screen runs.
        Session.getSession().setEULAPopupDialogStatus(app, true);
        // Registers an activity for ACTION_IMAGE_CAPTURE with the shadow package manager, so a
        // camera intent has something to resolve to when the photo path in editNoteTextAndPhoto
        // starts one.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The project manager comes from the running MainActivity that Screens.start opens.
        pm = ThermalApp.getProjectManager(Screens.start(new Intent(app, MainActivity.class)));
        // The project is saved and its identifier stored as the selected one; addNote and
        // savedNote both work from this project's identifier and folders.
        project = pm.createProjectWithName("House");
        pm.saveProject(project);
        ThermalApp.saveSelectedProjID(project.getIdentifier());
    }

    /**
     * Builds a Text note at a default CGPoint with the project's image and audio folders, then
     * saves it with saveProjectWithNote so it is on disk before any screen lists it. Callers read
     * getNoteElements().get(0) straight away, so a new note is expected to hold one element.
     */
    private NoteModel addNote(String name) {
        NoteModel note = new NoteModel(name, new CGPoint(), NoteType.Text, new UndoManager(), project.getImagesFolder(), project.getAudioFolder(), "0");
        project.addNote(note);
        pm.saveProjectWithNote(project);
        return note;
    }

    /** Project overview, then its "Notes" row. */
    private Activity openNotes() throws Exception {
        Activity overview = Screens.start(new Intent(app, RetrieveCustomerData.class));
        // The overview's list is laid out first, because without a layout getChildAt returns
        // nothing; index 1 is the Notes row.
        layout((RecyclerView) overview.findViewById(R.id.projectDetailsRecyclerView)).getChildAt(1).findViewById(R.id.projectpartLayout).performClick();
        // Lets the click's posted work run before the caller looks for the notes list.
        Screens.idle();
        return overview;
    }

    private static <T extends View> T layout(T view) {
        // A spec of 0 is size 0 with mode UNSPECIFIED, so children measure freely; the fixed 480
        // by 1600 layout then makes the adapter create its visible rows.
        view.measure(0, 0);
        view.layout(0, 0, 480, 1600);
        return view;
    }

    private RecyclerView noteCards(Activity overview) {
        // Laid out again on every call, so rows reflect the adapter after a filter, rename or
        // delete.
        return layout((RecyclerView) overview.findViewById(R.id.note_recyclerview));
    }

    private NoteActivity openFirstNote(Activity overview) throws Exception {
        // Taps the first card and launches the intent that tap started; the cast holds only while
        // that intent targets NoteActivity.
        noteCards(overview).getChildAt(0).findViewById(R.id.noteListCardView).performClick();
        return (NoteActivity) Screens.start(shadowOf(overview).getNextStartedActivity());
    }

    private String savedNote(NoteModel note) throws Exception {
        // For a project "p1" and note "n1" this reads files/projects/p1/notes/n1.json; tests match
        // substrings of the text rather than parse it.
        File file = new File(app.getFilesDir(), "projects/" + project.getIdentifier() + "/notes/" + note.getIdentifier() + ".json");
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static Uri jpeg(File file) throws Exception {
        // try-with-resources closes the stream before the Uri is returned, so the 8 by 8 JPEG at
        // quality 90 is complete when a screen reads it.
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling after the click lets the next ShadowDialog.getLatestDialog call see the dialog
        // the click opened.
        Screens.idle();
    }

    @Test
    public void listAndSearchNotes() throws Exception {
        addNote("Roof");
        addNote("Cellar");
        addNote("Front door");
        Activity overview = openNotes();
        // Three seeded notes give three cards.
        assertEquals(3, noteCards(overview).getAdapter().getItemCount());
        assertTrue(noteCards(overview).isShown());
        assertEquals(View.GONE, noteCards(overview).getChildAt(0).findViewById(R.id.relativeLayoutCreatePlanContainer).getVisibility());
        SearchView search = overview.findViewById(R.id.search_view);
        search.setQuery("door", false); // the filter runs on its own thread
        // Polls until the filter leaves one card, since only "Front door" contains "door".
        Screens.waitFor(50, () -> noteCards(overview).getAdapter().getItemCount() == 1);
        search.setQuery("", false);
        // An empty query brings back all three cards.
        Screens.waitFor(50, () -> noteCards(overview).getAdapter().getItemCount() == 3);
    }

    @Test
    public void createNote() throws Exception {
        Activity overview = openNotes();
        overview.findViewById(R.id.btn_create_note).performClick();
        Screens.idle();
        // The create dialog is a DialogFragment found by its "planDialog" tag.
        View dialog = ((DialogFragment) overview.getFragmentManager().findFragmentByTag("planDialog")).getView();
        ((EditText) dialog.findViewById(R.id.note_edit_text)).setText("Roof");
        dialog.findViewById(R.id.saveButton_note).performClick();
        Screens.idle();
        // Saving starts the note screen, launched here from the overview's next started intent.
        NoteActivity note = (NoteActivity) Screens.start(shadowOf(overview).getNextStartedActivity());
        assertEquals("Roof", ((TextView) note.findViewById(R.id.txt_note_title)).getText().toString());
        assertEquals(1, project.getNote().size());
        // The note is checked both in the model and in its saved JSON.
        assertTrue(savedNote(project.getNote().get(0)).contains("\"name\":\"Roof\""));
    }

    @Test
    public void editNoteTextAndPhoto() throws Exception {
        NoteModel model = addNote("Roof");
        NoteActivity note = openFirstNote(openNotes());
        // Laid out so row 0, the note's first element, exists.
        ListView rows = layout((ListView) note.findViewById(R.id.note_elements_list));
        ((EditText) rows.getChildAt(0).findViewById(R.id.note_edit_text)).setText("Leak at the chimney");

        note.findViewById(R.id.icon_camera).performClick();
        Screens.idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // take a photo
        // The camera intent carries EXTRA_OUTPUT; a JPEG is written under that Uri's last path
        // segment in the DCIM external files folder, where the photo is expected.
        Intent camera = shadowOf(note).getNextStartedActivity();
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(note.getExternalFilesDir(Environment.DIRECTORY_DCIM), out.getLastPathSegment()));
        // The result has null data, so the note has to find the photo through the output Uri it
        // handed out.
        shadowOf(note).receiveResult(camera, Activity.RESULT_OK, null);
        NoteElementModel element = model.getNoteElements().get(0);
        assertTrue(element.hasImage());
        // Kept to check that the gallery pick below puts a new file in its place.
        String photo = element.getImageFile().getName();

        // The photo opens in its own screen, where it is replaced by one from the gallery.
        layout(rows).getChildAt(0).findViewById(R.id.imgNoteCamera).performClick();
        Intent edit = shadowOf(note).getNextStartedActivity();
        assertEquals(EditNotePictureActivity.class.getName(), edit.getComponent().getClassName());
        Activity editor = Screens.start(edit);
        // Retake opens a second dialog, from which the library option is chosen.
        click(ShadowDialog.getLatestDialog(), R.id.option_retake);
        click(ShadowDialog.getLatestDialog(), R.id.option_select_lib);
        Intent gallery = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery answer carries a fresh JPEG from the cache folder as its data Uri.
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(jpeg(new File(app.getCacheDir(), "g.jpg"))));
        assertNotEquals(photo, element.getImageFile().getName());
        assertTrue(element.hasImage());
        editor.finish();

        // The saved JSON is read only after leaving the note with back.
        note.onBackPressed();
        String json = savedNote(model);
        assertTrue(json.contains("Leak at the chimney"));
        // The regex strips everything from the first dot, so "abc.jpg" is searched as "abc",
        // whichever form of the name the JSON holds.
        assertTrue(json.contains(element.getImageFile().getName().replaceAll("\\..*", "")));
    }

    /** Choosing Delete in a note photo's menu and confirming removes the photo and closes its screen. */
    @Test
    public void deleteNotePhotoFromTheMenu() throws Exception {
        Screens.forgetFileProviderRoots(); // an earlier test's files folder may still be cached
        NoteModel model = addNote("Roof");
        NoteElementModel element = model.getNoteElements().get(0);
        // The photo is attached directly to the element, without the camera flow.
        element.setImage(app, model.getImagesFolder(), jpeg(new File(app.getCacheDir(), "p.jpg")));
        assertTrue(element.hasImage());
        // The editor is told which element, note and attachment to show through these three
        // extras.
        Activity editor = Screens.start(new Intent(app, EditNotePictureActivity.class).putExtra("NOTE_ELEMENT_ID", element.getIdentifier())
                .putExtra("NOTE_ID", model.getIdentifier()).putExtra("ATTACHED_ID", "0"));
        // Delete is chosen from the options menu, and the alert's positive button confirms it.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_note_picture));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(element.hasImage());
        // A finishing editor shows that the screen closes after the photo is removed.
        assertTrue(editor.isFinishing());
    }

    /** Tapping the menu icon in a note's action bar leaves the note open. */
    @Test
    public void noteMenuIconKeepsTheNoteOpen() throws Exception {
        addNote("Roof");
        NoteActivity note = openFirstNote(openNotes());
        // The menu icon sits in the action bar's custom view, not in the options menu.
        note.getSupportActionBar().getCustomView().findViewById(R.id.icon_nav_menu).performClick();
        assertFalse(note.isFinishing());
    }

    @Test
    public void recordAudioNote() throws Exception {
        NoteModel model = addNote("Roof");
        NoteActivity note = openFirstNote(openNotes());
        // Granted before the tap, so recording can start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        layout((ListView) note.findViewById(R.id.note_elements_list)).getChildAt(0).findViewById(R.id.note_audio_view).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(sheet, R.id.recordingView); // start
        click(sheet, R.id.recordingView); // stop and keep
        String audio = model.getNoteElements().get(0).getAudioFilePath();
        // The path is the failure message, so a wrong extension shows in the report.
        assertTrue(audio, audio.endsWith(".3gp"));
        note.onBackPressed();
        // Only the file name is matched, not the full path.
        assertTrue(savedNote(model).contains(new File(audio).getName()));
    }

    @Test
    public void renameAndDeleteNote() throws Exception {
        NoteModel model = addNote("Roof");
        Activity overview = openNotes();
        // The card's more icon opens a sheet with rename and delete.
        noteCards(overview).getChildAt(0).findViewById(R.id.note_iv_more).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.bottom_sheet_rename);
        // The rename dialog is found by its "imageDialog" tag.
        View rename = ((DialogFragment) overview.getFragmentManager().findFragmentByTag("imageDialog")).getView();
        ((EditText) rename.findViewById(R.id.rename_edit_text)).setText("Attic");
        rename.findViewById(R.id.button_renameProject).performClick();
        Screens.idle();
        assertTrue(savedNote(model).contains("\"name\":\"Attic\""));

        noteCards(overview).getChildAt(0).findViewById(R.id.note_iv_more).performClick();
        // Delete opens a second sheet whose delete option confirms.
        click(ShadowDialog.getLatestDialog(), R.id.bottom_sheet_delete);
        click(ShadowDialog.getLatestDialog(), R.id.bottom_delete_option);
        assertEquals(0, noteCards(overview).getAdapter().getItemCount());
        assertTrue(project.getNote().isEmpty());
    }

    @Test
    public void linkNoteToThermalImageAndOpenIt() throws Exception {
        // The picture is saved to the project before the note, so the attach screen can list it.
        PictureModel picture = PictureModel.newInstance("IMG_0001X.JPG", new Date(), true);
        project.addPictureModel(picture);
        pm.savePictureProject(project);
        NoteModel roof = addNote("Roof");
        Activity overview = openNotes();
        NoteActivity note = openFirstNote(overview);
        note.onOptionsItemSelected(new RoboMenuItem(R.id.note_attachment_icon));
        NoteAttachActivity attach = (NoteAttachActivity) Screens.start(shadowOf(note).getNextStartedActivity());
        // The single saved picture is the one item offered for attaching.
        assertEquals(1, ((RecyclerView) attach.findViewById(R.id.attach_list_recyclerview)).getAdapter().getItemCount());

        // A note placed on the picture (as the thermal editor does) shows where it is and opens the picture.
        NoteModel placed = picture.createNoteAtPosition("Crack", null, NoteType.Text);
        // Saving the placed note with the picture project, then deleting Roof, means the first
        // card the next openFirstNote taps is no longer Roof.
        picture.addNote(placed);
        pm.savePictureProject(project);
        note.onBackPressed();
        pm.deleteNote(project, roof);
        note = openFirstNote(openNotes());
        note.onOptionsItemSelected(new RoboMenuItem(R.id.note_attachment_icon));
        attach = (NoteAttachActivity) Screens.start(shadowOf(note).getNextStartedActivity());
        TextView addedTo = attach.findViewById(R.id.txt_attached_name);
        // The shown text is the failure message, so a missing picture name is visible.
        assertTrue(addedTo.getText().toString(), addedTo.getText().toString().contains("IMG_0001X.JPG"));
        addedTo.performClick();
        Intent open = shadowOf(attach).getNextStartedActivity();
        assertEquals(ThermalActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the picture's name opens ThermalActivity with the picture's identifier under the
        // KEY_PLAN_ID extra.
        assertEquals(picture.getIdentifier(), open.getStringExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID"));
    }
}
