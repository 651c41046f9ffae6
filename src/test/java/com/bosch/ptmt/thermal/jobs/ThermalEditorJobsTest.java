/*
 * Exercises the thermal image editor, ThermalActivity, on a picture whose two JPEGs carry
 * hand-built camera metadata. setUp creates a project named House, selects it and adds the picture
 * through gtcPicture, which writes the thermal X file and the visual Y file with gtcJpeg. Each
 * test opens the editor through openThermal, which waits for the screen to be laid out, then acts
 * on it and checks the stored picture.json through savedPicture. gtcJpeg builds the metadata field
 * by field in a little-endian buffer and splices it into a real JPEG as one APP1 segment, or as
 * two for the 256 x 192 layout.
 */
package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.service.project.GTCThermalPdfExportService;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.NoteActivity;
import com.bosch.ptmt.thermal.ui.activity.ThermalActivity;
import com.bosch.ptmt.thermal.ui.activity.ToDoActivity;
import com.bosch.ptmt.thermal.utils.FileUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * A thermal image imported from a GTC 400C camera, saved with the app's own
 * manager, opened in ThermalActivity the way the thermal image list opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalEditorJobsTest {

    /**
     * Common prefix of the intent extra keys; openThermal appends the key names to it.
     */
    private static final String P = "com.bosch.ptmt.thermal.ui.activity.";

    /**
     * setUp assigns these afresh before every test; project and picture are already saved on disk,
     * and picture is the one most tests open.
     */
    private ThermalApp app;
    private IProjectManager manager;
    private ProjectModel project;
    private PictureModel picture;

    /**
     * The EULA popup status is set to true before any screen starts. The new project becomes the
     * selected one, and its picture gets metadata in the 160 x 120 layout.
     */
    @Before
    public void setUp() throws Exception {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        manager = ProjectManagerImpl.newInstance(app);
        project = manager.createProjectWithName("House");
        ThermalApp.saveSelectedProjID(project.getIdentifier());
        picture = gtcPicture(manager, project);
    }

    @After
    public void forgetFileProviderRoots() throws Exception {
        Screens.forgetFileProviderRoots();
    }

    /** The image opens, the camera's metadata is read and shown (emissivity, reflected temp, scale, info sheet). */
    @Test
    public void viewThermalImageWithMetadata() throws Exception {
        Activity a = open();
        // The values come straight from gtcJpeg: emissivity 0.95, reflected temperature 20, and
        // scale min 18 and max 42. The title is the picture's name.
        assertEquals("Ɛ = 0.95", text(a, R.id.txt_emissivity));
        assertTrue(text(a, R.id.txt_temperature).startsWith("20"));
        assertTrue(text(a, R.id.minTempText).startsWith("18"));
        assertTrue(text(a, R.id.maxTempText).startsWith("42"));
        assertEquals("IMG_0001X.JPG", text(a, R.id.txt_image_title));
        // the visual image, cropped as the metadata says, is written beside the picture and shown
        assertTrue(new File(picture.getImagesFolder(), "IMG_0001Q.JPG").length() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gtc_picture_image_view).getVisibility());

        a.findViewById(R.id.thermalInfoBtn).performClick();
        Screens.idle();
        // The info sheet is a plain dialog, so it is reached through the latest dialog and its
        // root view rather than by fragment tag.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.txtDataEmissivity).getRootView();
        assertEquals("0.95", ((TextView) sheet.findViewById(R.id.txtDataEmissivity)).getText().toString());
        assertTrue(((TextView) sheet.findViewById(R.id.txtDataReflTemp)).getText().toString().startsWith("20"));
    }

    /** The slider starts at the camera's opacity; the user's blend is saved and wins over the camera's on reopening. */
    @Test
    public void blendVisualAndThermalImage() throws Exception {
        Activity a = open();
        SeekBar slider = a.findViewById(R.id.draftSliderThermal);
        View thermal = a.findViewById(R.id.gtc_picture_thermal_view);
        assertEquals(40, slider.getProgress()); // ui8Opacity 153 of 255 = 60 %
        assertEquals(0.6f, thermal.getAlpha(), 0.001f);

        // Dragging the thumb from 40 % of the width to the left edge takes progress to 0 and the
        // thermal layer to alpha 1.0. Both readings, 40 with 0.6 and 0 with 1.0, fit alpha = 1 -
        // progress / 100.
        Screens.drag(slider, slider.getWidth() * 0.4f, slider.getHeight() / 2f, 0, slider.getHeight() / 2f);
        assertEquals(0, slider.getProgress());
        assertEquals(1.0f, thermal.getAlpha(), 0.001f);
        // Leaving the editor writes the blend to picture.json as opacity 1.0, and reopening shows
        // 1.0 rather than the metadata's 0.6.
        a.onBackPressed();
        Screens.idle();
        assertEquals(1.0, savedPicture().getDouble("opacity"), 0.001);

        Activity again = open();
        assertEquals(1.0f, again.findViewById(R.id.gtc_picture_thermal_view).getAlpha(), 0.001f);
    }

    /** Draw a marker line, undo and redo it, add a rectangle; leaving saves both through savePictureModel. */
    @Test
    public void annotateWithUndoRedo() throws Exception {
        Activity a = open();
        // The picture is fetched through the app's project manager; the line and rectangle counts
        // checked on it change as the editor draws, undoes and redoes.
        PictureModel open = ThermalApp.getProjectManager(a).getProjectById(project.getIdentifier()).getPictureModelById(picture.getIdentifier());
        a.findViewById(R.id.menu_create).performClick();
        a.findViewById(R.id.menu_create_marker).performClick();
        Screens.idle();
        View canvas = a.findViewById(R.id.glm_picture_draw_view);
        // Drags from (60, 200) to (220, 260) in the canvas's coordinates, which makes one marker
        // line; undo removes it and redo brings back exactly one.
        Screens.drag(canvas, 60, 200, 220, 260);
        assertEquals(1, open.getAllWallLines().size());
        a.findViewById(R.id.undo).performClick();
        assertEquals(0, open.getAllWallLines().size());
        a.findViewById(R.id.redo).performClick();
        assertEquals(1, open.getAllWallLines().size());

        a.findViewById(R.id.menu_create).performClick();
        a.findViewById(R.id.menu_create_rectangle).performClick();
        Screens.idle();
        Screens.drag(canvas, 80, 280, 200, 340);
        assertEquals(1, open.getAllWallRects().size());
        Screens.save(a.getWindow().getDecorView(), "thermal-annotated");

        a.onBackPressed();
        Screens.idle();
        // After leaving, the stored JSON holds one entry in each of wall_lines and wall_rects.
        JSONObject saved = savedPicture();
        assertEquals(1, saved.getJSONArray("wall_lines").length());
        assertEquals(1, saved.getJSONArray("wall_rects").length());
    }

    /** A note and a to-do tapped onto the image open their screens (request 444); what is written there is saved with the picture. */
    @Test
    public void addNoteAndToDoOnImage() throws Exception {
        Activity a = open();
        View canvas = a.findViewById(R.id.glm_picture_draw_view);
        a.findViewById(R.id.menu_feedback).performClick();
        a.findViewById(R.id.menu_feedback_note).performClick();
        Screens.idle();
        Screens.tap(canvas, 160, 250);
        // A tap in note mode starts NoteActivity for a result with request code 444. The result
        // does not come back on its own in the test, so the note's result code and intent are
        // handed over with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(444, started.requestCode);
        NoteActivity note = (NoteActivity) Screens.start(started.intent);
        // The list has no child rows until it is measured and laid out, so layout runs before the
        // first row's text field is reached.
        ListView rows = layout((ListView) note.findViewById(R.id.note_elements_list));
        ((EditText) rows.getChildAt(0).findViewById(R.id.note_edit_text)).setText("Cold bridge at the lintel");
        note.onBackPressed();
        shadowOf(a).receiveResult(started.intent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        Screens.idle();

        a.findViewById(R.id.menu_feedback).performClick();
        a.findViewById(R.id.menu_feedback_todo).performClick();
        Screens.idle();
        Screens.tap(canvas, 120, 320);
        started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(444, started.requestCode);
        ToDoActivity todo = (ToDoActivity) Screens.start(started.intent);
        ((EditText) todo.findViewById(R.id.todoEditText)).setText("Insulate the lintel");
        // The to-do text is committed with the add button before leaving; the note flow above has
        // no such step.
        todo.findViewById(R.id.activity_note_todo_add_button).performClick();
        todo.onBackPressed();
        shadowOf(a).receiveResult(started.intent, shadowOf(todo).getResultCode(), shadowOf(todo).getResultIntent());
        Screens.idle();
        Screens.save(a.getWindow().getDecorView(), "thermal-notes");

        a.onBackPressed();
        Screens.idle();
        // Both entries must end up in the picture's notes array; the array's string form serves as
        // the failure message and is searched for both texts.
        String notes = savedPicture().getJSONArray("notes").toString();
        assertEquals(notes, 2, savedPicture().getJSONArray("notes").length());
        assertTrue(notes, notes.contains("Cold bridge at the lintel") && notes.contains("Insulate the lintel"));
    }

    /** Rename the image from the options menu, and a note on it from the note's bottom sheet. */
    @Test
    public void renameImageAndItsNote() throws Exception {
        Activity a = open();
        shadowOf(a).clickMenuItem(R.id.action_rename_glm_picture);
        Screens.idle();
        View dialog = ((DialogFragment) a.getFragmentManager().findFragmentByTag("pictureDialog")).getView();
        EditText name = dialog.findViewById(R.id.picture_edit_text);
        // The rename dialog is filled in with the picture's name. Saving stores the new text as
        // thermalName and leaves name, the camera's file name, unchanged.
        assertEquals("IMG_0001X.JPG", name.getText().toString());
        name.setText("Roof west");
        dialog.findViewById(R.id.saveButton_picture).performClick();
        Screens.idle();
        assertEquals("Roof west", savedPicture().getString("thermalName"));
        assertEquals("IMG_0001X.JPG", savedPicture().getString("name")); // the camera's file name stays

        View canvas = a.findViewById(R.id.glm_picture_draw_view);
        a.findViewById(R.id.menu_feedback).performClick();
        a.findViewById(R.id.menu_feedback_note).performClick();
        Screens.idle();
        Screens.tap(canvas, 160, 250);
        assertEquals(NoteActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The earlier tap added a note and started NoteActivity, which is not opened. Select mode
        // and a tap on the same point (160, 250) pick that note, and the bottom sheet's rename row
        // opens the imageDialog fragment.
        a.findViewById(R.id.menu_select).performClick();
        Screens.idle();
        Screens.tap(canvas, 160, 250);
        ShadowDialog.getLatestDialog().findViewById(R.id.renameConstraint).performClick();
        Screens.idle();
        View rename = ((DialogFragment) a.getFragmentManager().findFragmentByTag("imageDialog")).getView();
        ((EditText) rename.findViewById(R.id.rename_edit_text)).setText("Lintel");
        rename.findViewById(R.id.button_renameProject).performClick();
        Screens.idle();
        // The new name is stored on the first entry of the picture's notes array.
        assertEquals("Lintel", savedPicture().getJSONArray("notes").getJSONObject(0).getString("name"));
    }

    /** On a phone: options menu Export; PDF through GTCThermalPdfExportService, opened in the PDF viewer; JPEG shares the camera's pair. */
    @Test
    public void exportImageAsPdfAndJpeg() throws Exception {
        // Registers a viewer activity for application/pdf views, so an ACTION_VIEW for the
        // exported PDF can be resolved.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
        Activity a = open();

        shadowOf(a).clickMenuItem(R.id.action_export);
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_export_pdf).performClick();
        Screens.idle();
        // The PDF service is taken from the application's shadow rather than the activity's, and
        // Screens.runService runs it before the file is read.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GTCThermalPdfExportService.class.getName(), service.getComponent().getClassName());
        Screens.runService(service);
        // The file name joins the project name and the picture name, with the dot turned into an
        // underscore, in the app's external Pictures folder. PDFBox extracts its text to find the
        // title and the centre spot's 25 degrees written by gtcJpeg.
        File pdf = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "House_IMG_0001X_JPG.pdf");
        try (PDDocument doc = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text, text.contains("IMG_0001X.JPG"));
            assertTrue(text, text.contains("Spot measurement 25")); // centre spot from the metadata
        }
        // The editor then opens the PDF for a result with request code 10, and the URI's last
        // segment is the file's name.
        ShadowActivity.IntentForResult view = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
        assertEquals(10, view.requestCode);
        assertEquals(pdf.getName(), view.intent.getData().getLastPathSegment());

        shadowOf(a).clickMenuItem(R.id.action_export);
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_export_jpeg).performClick();
        Screens.idle();
        // JPEG export shares both camera files, X first and then Y, in one ACTION_SEND_MULTIPLE
        // with the project and picture name as subject.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("House_IMG_0001X.JPG", share.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertEquals("IMG_0001X.JPG", files.get(0).getLastPathSegment());
        assertEquals("IMG_0001Y.JPG", files.get(1).getLastPathSegment());
    }

    /** The parser's other cases: a GTC_600C's two-segment metadata is read; a JPEG without metadata still opens, without values. */
    @Test
    public void otherCameraFiles() throws Exception {
        // The existing picture is switched to the 256 x 192 device and its Y file is rewritten in
        // the two-segment layout, while X keeps the 160 x 120 metadata from setUp. The editor must
        // still show 0.95 and a maximum of 42, and write the Q file.
        picture.setDeviceName("GTC_600C");
        gtcJpeg(new File(picture.getImagesFolder(), "IMG_0001Y.JPG"), Color.rgb(200, 120, 60), "GTC_600C");
        // The second picture gets ordinary JPEGs without metadata; it is saved into the project
        // first and saved again once its path is set.
        PictureModel plain = PictureModel.newInstance("IMG_0002X.JPG", new Date(), true);
        plain.setDeviceName("GTC_400C");
        project.addPictureModel(plain);
        manager.saveProject(project);
        for (String name : new String[]{"IMG_0002X.JPG", "IMG_0002Y.JPG"}) {
            try (FileOutputStream out = new FileOutputStream(new File(plain.getImagesFolder(), name))) {
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        plain.setPathToPicture(new File(plain.getImagesFolder(), "IMG_0002X.JPG").getAbsolutePath());
        manager.saveProject(project);

        Activity a = open(picture);
        assertEquals("Ɛ = 0.95", text(a, R.id.txt_emissivity));
        assertTrue(text(a, R.id.maxTempText).startsWith("42"));
        assertTrue(new File(picture.getImagesFolder(), "IMG_0001Q.JPG").length() > 0);
        a.finish();

        // Without metadata the title still shows, the emissivity text is empty and no Q file is
        // written.
        a = open(plain);
        assertEquals("IMG_0002X.JPG", text(a, R.id.txt_image_title));
        assertEquals("", text(a, R.id.txt_emissivity));
        assertTrue(!new File(plain.getImagesFolder(), "IMG_0002Q.JPG").exists());
    }

    /** A GTC_400C image whose picture in picture is smaller than half the frame (80 x 60) still shows its values. */
    @Test
    public void smallPictureInPicture() throws Exception {
        try (RandomAccessFile y = new RandomAccessFile(new File(picture.getImagesFolder(), "IMG_0001Y.JPG"), "rw")) {
            // 38470 = 24 (where the body starts in the file) + 32 (header fields) + 38400 (160 x
            // 120 frame at two bytes a value) + 14 (two scale floats, four display bytes, palette
            // and aligning). That is where gtcJpeg puts the picture-in-picture width, so writing
            // 80, 0, 60, 0 replaces 320 x 240 with 80 x 60.
            y.seek(24 + 32 + 160 * 120 * 2 + 14); // picture-in-picture size, little-endian
            y.write(new byte[]{80, 0, 60, 0});
        }
        Activity a = open();
        assertEquals("Ɛ = 0.95", text(a, R.id.txt_emissivity));
    }

    private Activity open() throws Exception {
        return open(picture);
    }

    private Activity open(PictureModel picture) throws Exception {
        Activity a = openThermal(app, project, picture);
        Screens.save(a.getWindow().getDecorView(), "thermal-loaded");
        return a;
    }

    /** The camera's image IMG_0001X.JPG of a GTC_400C with its visual IMG_0001Y.JPG, imported into the project. */
    static PictureModel gtcPicture(IProjectManager manager, ProjectModel project) throws Exception {
        // The picture is added and saved before its files are written, then saved again once its
        // path points at the X file. X is filled flat grey and Y with a warm colour, so the two
        // images differ.
        PictureModel picture = PictureModel.newInstance("IMG_0001X.JPG", new Date(), true);
        picture.setDeviceName("GTC_400C");
        project.addPictureModel(picture);
        manager.saveProject(project);
        File x = new File(picture.getImagesFolder(), "IMG_0001X.JPG");
        gtcJpeg(x, Color.rgb(90, 90, 90), "GTC_400C");
        gtcJpeg(new File(picture.getImagesFolder(), "IMG_0001Y.JPG"), Color.rgb(200, 120, 60), "GTC_400C");
        picture.setPathToPicture(x.getAbsolutePath());
        manager.saveProject(project);
        return picture;
    }

    /** The image opened as the thermal image list opens it, once its screen is laid out. */
    static Activity openThermal(Context app, ProjectModel project, PictureModel picture) throws Exception {
        Intent intent = new Intent(app, ThermalActivity.class);
        // The picture id goes under the plan key, next to the project id and a created flag of
        // false.
        intent.putExtra(P + "KEY_PLAN_ID", picture.getIdentifier());
        intent.putExtra(P + "KEY_PROJECT_ID", project.getIdentifier());
        intent.putExtra(P + "KEY_PLAN_CREATED", false);
        Activity a = Screens.start(intent);
        // the image is read on a worker thread, which then posts the screen's layout to the main thread
        for (int i = 0; i < 200 && a.findViewById(R.id.draftSliderThermal) == null; i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        assertNotNull(a.findViewById(R.id.draftSliderThermal));
        return a;
    }

    private JSONObject savedPicture() throws Exception {
        // Reads pictures/<id>/picture.json of the project from disk, so tests see what the editor
        // stored, not the in-memory model.
        return FileUtils.jsonObjectFromFile(new File(app.getFilesDir(),
                "projects/" + project.getIdentifier() + "/pictures/" + picture.getIdentifier() + "/picture.json"));
    }

    private static <T extends View> T layout(T view) {
        // measure(0, 0) passes UNSPECIFIED for both dimensions; the fixed 480 x 1600 layout then
        // gives the list room to create its first rows.
        view.measure(0, 0);
        view.layout(0, 0, 480, 1600);
        return view;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A camera JPEG as GTCMetaDataParserImpl reads it: the JFIF header (bytes 0-19), then APP1 metadata whose
     * length sits at bytes 22-23 and whose body starts at byte 24, little-endian: versions, device name,
     * serial, the frame (GTC_400C: 160 x 120 in centi-degrees + 10000; GTC_600C: 256 x 192 in deci-degrees,
     * below zero as two's complement), scale min/max, display settings, palette, picture-in-picture size,
     * opacity, seekers, reflected and system temperature, emissivity, camera shift/flip/scale, gain and
     * reserve. A GTC_600C's metadata fills a first 64 KB segment and goes on in a second one whose length
     * sits at bytes 65559-65560.
     */
    static File gtcJpeg(File file, int color, String device) throws Exception {
        // A flat 640 x 480 JPEG is compressed first; its bytes supply the JFIF header and the
        // image data that surround the inserted metadata.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] data = jpeg.toByteArray();

        boolean gtc600 = device.equals("GTC_600C");
        int w = gtc600 ? 256 : 160, h = gtc600 ? 192 : 120;
        // Size is 32 header bytes, two bytes per frame value and 84 trailing bytes: 38516 bytes
        // for 160 x 120 and 98420 for 256 x 192.
        ByteBuffer m = ByteBuffer.allocate(32 + w * h * 2 + 84).order(ByteOrder.LITTLE_ENDIAN);
        m.put(new byte[]{1, 0, 0, 0}).put(new byte[]{1, 2, 3, 0});
        // The device name is padded with zeros or cut to 19 bytes. A zero byte and the int serial
        // follow, so with the two 4-byte version fields the header is exactly 32 bytes.
        m.put(Arrays.copyOf(device.getBytes(StandardCharsets.US_ASCII), 19));
        m.put((byte) 0).putInt(12345);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Every pixel is 25 degrees, except a hot spot of 40 at (10, 10) and a cold spot
                // ten pixels in from the opposite corner: 18, or -5 on the larger frame. Encoded,
                // 25 becomes 12500 on the 160 x 120 frame (10000 + 25 x 100) and 250 on the other
                // (25 x 10); -5 becomes -50, kept as a two's complement short.
                int t = (x == 10 && y == 10) ? 40 : (x == w - 10 && y == h - 10) ? (gtc600 ? -5 : 18) : 25;
                m.putShort((short) (gtc600 ? t * 10 : 10000 + t * 100));
            }
        }
        m.putFloat(18.0f).putFloat(42.0f);                     // scale min, max
        m.put((byte) 0b01001111).put((byte) 0b01).put((byte) 0).put((byte) 0); // seekers, spots, alpha; centre spot
        m.put((byte) 2).put((byte) 0);                         // palette Iron, aligning
        m.putShort((short) 320).putShort((short) 240);         // picture in picture
        m.put((byte) 153).put((byte) 80).put((byte) 20).put((byte) 10); // opacity 60 %, hot/cold seeker, radius
        m.putShort((short) 0);
        m.putFloat(20.0f).putFloat(30.0f).putFloat(0.95f);     // reflected, system temp, emissivity
        m.put((byte) 1).put(new byte[3]);
        m.putShort((short) 0).putShort((short) 0).put((byte) 0).put((byte) 0).putShort((short) 0);
        m.putFloat(1.0f);                                      // visual camera scale
        m.put((byte) 0).put((byte) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        m.put(new byte[24]);
        byte[] metadata = m.array();
        // A JPEG segment length counts its own two bytes and must fit in 16 bits, so one segment
        // carries at most 65533 body bytes. The 98420-byte metadata is therefore split into 65533
        // and 32887, while the 38516-byte one fits in a single segment.
        int first = gtc600 ? 65533 : metadata.length;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, 0, 20); // SOI and the JFIF segment
            // The length is first + 2, written high byte first as JPEG requires even though the
            // body is little-endian; the byte casts keep only the low 8 bits of each part.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((first + 2) >> 8), (byte) (first + 2)});
            out.write(metadata, 0, first);
            if (gtc600) {
                int rest = metadata.length - first;
                out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((rest + 2) >> 8), (byte) (rest + 2)});
                out.write(metadata, first, rest);
            }
            // The rest of the compressed JPEG follows the inserted metadata unchanged.
            out.write(data, 20, data.length - 20);
        }
        return file;
    }
}
