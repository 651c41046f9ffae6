/*
 * Runs the editor flows under Robolectric with native graphics and a landscape sw800dp
 * configuration, in which DeviceUtils.isTablet holds for the thermal editor. Each test starts from
 * a project named House, created through ProjectManagerImpl and saved as the selected project.
 * Helpers from ThermalEditorJobsTest, Legacy and Screens build pictures, plans and walls and drive
 * touches, idling, services and screenshots. Results are checked in three places: in the model
 * held by the activity's project manager, in exported PDFs under the external Pictures dir, and in
 * data written once the editor is left.
 */
package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.service.project.DetailedPlanPdfExportService;
import com.bosch.ptmt.thermal.service.project.GTCThermalPdfExportService;
import com.bosch.ptmt.thermal.service.project.ImportPictureSketchService;
import com.bosch.ptmt.thermal.service.project.WallPdfExportService;
import com.bosch.ptmt.thermal.testutil.Legacy;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.PlanActivity;
import com.bosch.ptmt.thermal.ui.activity.WallViewActivity;
import com.bosch.ptmt.thermal.ui.fragment.ExportDialogFragment;
import com.bosch.ptmt.thermal.ui.view.WallPopupLayerView;
import com.bosch.ptmt.thermal.ui.widgets.NumericKeyboard.NumAction;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The tablet variants of the editor jobs (thermal images, plans and walls): a 10 inch tablet in landscape, so the sw600dp resources apply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletEditorJobsTest {

    private ThermalApp app;
    private IProjectManager manager;
    /**
     * The project every test works in; its name is the prefix of each exported PDF, as in
     * House_Facade.pdf.
     */
    private ProjectModel project;

    /**
     * saveSelectedProjID marks this project as selected before any activity opens, so the editors
     * opened by the tests find it.
     */
    @Before
    public void setUp() {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        manager = ProjectManagerImpl.newInstance(app);
        project = manager.createProjectWithName("House");
        ThermalApp.saveSelectedProjID(project.getIdentifier());
    }

    /**
     * Runs after every test, including failing ones, so Screens.forgetFileProviderRoots is not
     * skipped when an assertion fails.
     */
    @After
    public void forgetFileProviderRoots() throws Exception {
        Screens.forgetFileProviderRoots();
    }

    /** E on a tablet: open a camera image, draw a marker, export it as PDF through the action bar's share. */
    @Test
    public void e_annotateAndExportThermalImageOnTablet() throws Exception {
        // The marker is checked twice: in the live model right after the drag, and in picture.json
        // on disk after back press, which shows that leaving the editor writes wall_lines.
        PictureModel picture = ThermalEditorJobsTest.gtcPicture(manager, project);
        Activity a = ThermalEditorJobsTest.openThermal(app, project, picture);
        assertTrue(DeviceUtils.isTablet(a));

        a.findViewById(R.id.menu_create).performClick();
        a.findViewById(R.id.menu_create_marker).performClick();
        Screens.idle();
        // With marker mode chosen, this one drag from (300,200) to (600,300) in the draw view
        // yields exactly one wall line.
        Screens.drag(a.findViewById(R.id.glm_picture_draw_view), 300, 200, 600, 300);
        PictureModel open = ThermalApp.getProjectManager(a).getProjectById(project.getIdentifier()).getPictureModelById(picture.getIdentifier());
        assertEquals(1, open.getAllWallLines().size());
        Screens.save(a.getWindow().getDecorView(), "tablet-thermal-annotated");

        View bar = ((AppCompatActivity) a).getSupportActionBar().getCustomView();
        bar.findViewById(R.id.btn_nav_share).performClick();
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_export_pdf).performClick();
        Screens.idle();
        // Choosing PDF shows up as a started GTCThermalPdfExportService intent, which is handed to
        // Screens.runService before the file is checked.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GTCThermalPdfExportService.class.getName(), service.getComponent().getClassName());
        Screens.runService(service);
        File pdf = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "House_IMG_0001X_JPG.pdf");
        // More than 1000 bytes rules out an empty or near-empty file but does not check the
        // content.
        assertTrue(pdf.length() > 1000);

        a.onBackPressed();
        Screens.idle();
        JSONObject saved = FileUtils.jsonObjectFromFile(new File(app.getFilesDir(),
                "projects/" + project.getIdentifier() + "/pictures/" + picture.getIdentifier() + "/picture.json"));
        assertEquals(1, saved.getJSONArray("wall_lines").length());
    }

    /** A landscape-stored photo tagged to turn 270 degrees (taken upside down) is imported on a tablet: its sketch stands upright. */
    @Test
    public void pictureTaggedRotate270BecomesAnUprightSketch() throws Exception {
        // stored 64x32: left half red, right half blue; turned 270 degrees the blue half is on top
        Bitmap photo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled blue, then a canvas clipped to x 0 to 32 paints red, giving a
        // red left half and a blue right half.
        photo.eraseColor(Color.BLUE);
        Canvas left = new Canvas(photo);
        left.clipRect(0, 0, 32, 32);
        left.drawColor(Color.RED);
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The EXIF orientation is written after compression, so the pixels stay stored landscape
        // and only the tag asks for the turn.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();

        // The service gets only the file path under PICTURE_PATH; its sketch is read from
        // plan.jpeg in the files dir.
        Screens.runService(new Intent(app, ImportPictureSketchService.class).putExtra("PICTURE_PATH", file.getAbsolutePath()));
        Bitmap sketch = BitmapFactory.decodeFile(new File(app.getFilesDir(), "plan.jpeg").getAbsolutePath());
        assertEquals(32, sketch.getWidth());
        assertEquals(64, sketch.getHeight());
        // A 270-degree turn equals 90 degrees counter-clockwise, so the 64x32 image becomes 32x64
        // with its right (blue) half on top. (16,8) lies in that top half. JPEG blurs colors, so
        // thresholds above 200 and below 60 replace exact equality.
        int top = sketch.getPixel(16, 8);
        assertTrue(Color.blue(top) > 200 && Color.red(top) < 60);
    }

    /** On a tablet, a plan opened from a note attached to it; draw a wall, undo/redo it, export through the export dialog. */
    @Test
    public void editFloorPlanAndExportInTheTabletDialog() throws Exception {
        PlanModel plan = Legacy.plan(manager, project);
        // The plan is reached through a note attached to it, so this test also covers opening an
        // editor from an attachment.
        Activity a = Legacy.openAttached(Screens.start(Legacy.noteAttachedTo(app, plan.getIdentifier())));
        assertTrue(a instanceof PlanActivity);

        a.findViewById(R.id.menu_create).performClick();
        a.findViewById(R.id.menu_create_line).performClick();
        Screens.idle();
        Screens.drag(a.findViewById(R.id.plan_draw_view), 300, 300, 600, 300);
        PlanModel open = ThermalApp.getProjectManager(a).getProjectById(project.getIdentifier()).getPlanById(plan.getIdentifier());
        assertEquals(1, open.getAllWalls().size());
        // Undo and redo act on the PlanModel fetched before, so the same object's wall count goes
        // 1, 0, 1 without fetching it again.
        a.findViewById(R.id.menu_undo).performClick();
        assertEquals(0, open.getAllWalls().size());
        a.findViewById(R.id.menu_redo).performClick();
        assertEquals(1, open.getAllWalls().size());
        Screens.save(a.getWindow().getDecorView(), "tablet-plan-wall");

        View bar = ((AppCompatActivity) a).getSupportActionBar().getCustomView();
        bar.findViewById(R.id.btn_nav_share).performClick();
        Screens.idle();
        // On a tablet the share button shows an ExportDialogFragment. It is found by its
        // class-name tag in the framework fragment manager, not through ShadowDialog as for the
        // thermal image.
        ExportDialogFragment dialog = (ExportDialogFragment) a.getFragmentManager().findFragmentByTag(ExportDialogFragment.class.getName());
        Screens.save(dialog.getDialog().getWindow().getDecorView(), "tablet-plan-export");
        dialog.getDialog().findViewById(R.id.button_export_pdf).performClick();
        Screens.idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DetailedPlanPdfExportService.class.getName(), service.getComponent().getClassName());
        Screens.runService(service);
        File pdf = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "House_Ground_floor.pdf");
        assertTrue(pdf.length() > 1000);
        // After the export service runs, the activity starts an ACTION_SEND_MULTIPLE share.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(a).getNextStartedActivity().getAction());
    }

    /** On a tablet, a wall opened from a to-do attached to it; its height set, its PDF exported through the export dialog. */
    @Test
    public void editWallAndExportInTheTabletDialog() throws Exception {
        WallModel wall = Legacy.wall(manager, project);
        Activity a = Legacy.openAttached(Screens.start(Legacy.toDoAttachedTo(app, wall.getIdentifier())));
        assertTrue(a instanceof WallViewActivity);

        // the wall height: tap beside the wall's left edge, tap the value, type 300 (cm) and confirm
        Screens.tap(a.findViewById(R.id.wall_draw_view), 60, 200);
        // The popover's menu item view holds the value label, the numeric keyboard and the tick.
        // Keys 3, 0, 0 enter 300.
        View height = ((WallPopupLayerView) a.findViewById(R.id.wall_popup_layer)).wallPopover.getMenuItemView();
        height.findViewById(R.id.valueLabel).performClick();
        ViewGroup keys = (ViewGroup) height.findViewById(R.id.keyboard_numeric);
        Screens.key(keys, NumAction.Num_3);
        Screens.key(keys, NumAction.Num_0);
        Screens.key(keys, NumAction.Num_0);
        height.findViewById(R.id.tick_icon).performClick();
        Screens.idle();
        Screens.save(a.getWindow().getDecorView(), "tablet-wall-300");

        View bar = ((AppCompatActivity) a).getSupportActionBar().getCustomView();
        bar.findViewById(R.id.btn_nav_share).performClick();
        Screens.idle();
        ExportDialogFragment dialog = (ExportDialogFragment) a.getFragmentManager().findFragmentByTag(ExportDialogFragment.class.getName());
        dialog.getDialog().findViewById(R.id.button_export_pdf).performClick();
        Screens.idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WallPdfExportService.class.getName(), service.getComponent().getClassName());
        Screens.runService(service);
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "House_Facade.pdf").length() > 1000);

        a.onBackPressed();
        Screens.idle();
        // A new ProjectManagerImpl reloads the project and its walls with 20f, so the height
        // checked comes from saved data, not the open model. The 300 typed is read back as 3000,
        // within 0.5.
        ProjectModel reloaded = ProjectManagerImpl.newInstance(app).getProjectById(project.getIdentifier());
        ThermalApp.getProjectManager(a).loadProjectWalls(reloaded, 20f);
        assertEquals(3000, reloaded.getWallById(wall.getIdentifier()).getMeasureHeight1(), 0.5);
    }
}
