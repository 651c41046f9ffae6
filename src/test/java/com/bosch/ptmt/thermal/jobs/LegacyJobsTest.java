/*
 * Exercises plans, walls, sketches, pictures and thermo measurements through the same screens and
 * dialogs a user reaches, starting from a project named "House" that setUp saves and selects
 * before each test. Data is set up with the app's own project manager, and most screens are opened
 * the way the app opens them, from a note or to-do attached to the item. The helpers overviewWith,
 * item and restoreInNewProcess work as a chain: they put a list into the project overview, press a
 * control on its first item, then save the overview and rebuild it as if after process death, with
 * the list class's static fields cleared. Each test checks its outcome on models held by the app's
 * manager, on saved JSON, on exported files or on the intents started.
 */
package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.testutil.Legacy;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.ExportActivity;
import com.bosch.ptmt.thermal.ui.activity.PictureActivity;
import com.bosch.ptmt.thermal.ui.activity.PlanActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.fragment.PictureListFragment;
import com.bosch.ptmt.thermal.ui.fragment.PlanListFragment;
import com.bosch.ptmt.thermal.ui.fragment.PlanPreviewFragmentDialog;
import com.bosch.ptmt.thermal.ui.fragment.QuickSketchFragment;
import com.bosch.ptmt.thermal.ui.fragment.ThermoListFragment;
import com.bosch.ptmt.thermal.ui.fragment.WallListFragment;
import com.bosch.ptmt.thermal.ui.popover.MenuPopover;
import com.bosch.ptmt.thermal.ui.widgets.NumericKeyboard.NumAction;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.Screen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Legacy jobs: plans, walls and non-thermal pictures reach a project only through the
 * import from older apps, so each test saves such a project with the app's own manager and opens it
 * the way the app does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyJobsTest {

    private ThermalApp app;
    /**
     * A fresh project for each test; its name "House" is the first part of the exported PDF names
     * checked below.
     */
    private ProjectModel project;

    @Before
    public void setUp() {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        project = ProjectManagerImpl.newInstance(app).createProjectWithName("House");
        ThermalApp.saveSelectedProjID(project.getIdentifier());
    }

    @After
    public void forgetFileProviderRoots() throws Exception {
        // Clears the FileProvider's static cache of roots, which the picture screens fill, so it
        // does not carry over into the next test.
        Screens.forgetFileProviderRoots();
    }

    /** A plan opened from a note attached to the plan; draw a wall, undo/redo, rename, export as PDF. */
    @Test
    public void editFloorPlan() throws Exception {
        PlanModel plan = Legacy.plan(ProjectManagerImpl.newInstance(app), project);
        // Starts the note screen, then opens its attached item, which must come up as the plan
        // screen.
        Activity a = Legacy.openAttached(Screens.start(Legacy.noteAttachedTo(app, plan.getIdentifier())));
        assertTrue(a instanceof PlanActivity);

        a.findViewById(R.id.menu_create).performClick();
        a.findViewById(R.id.menu_create_line).performClick();
        Screens.idle();
        // A 150-pixel horizontal drag with the line tool draws exactly one wall.
        Screens.drag(a.findViewById(R.id.plan_draw_view), 100, 200, 250, 200);
        // Read from the app's manager, the model reflects the screen's edits, so undo and redo can
        // be checked right after each click without waiting.
        PlanModel open = ThermalApp.getProjectManager(a).getProjectById(project.getIdentifier()).getPlanById(plan.getIdentifier());
        assertEquals(1, open.getAllWalls().size());
        View bar = ((AppCompatActivity) a).getSupportActionBar().getCustomView();
        bar.findViewById(R.id.menu_undo).performClick();
        assertEquals(0, open.getAllWalls().size());
        bar.findViewById(R.id.menu_redo).performClick();
        assertEquals(1, open.getAllWalls().size());
        Screens.save(a.getWindow().getDecorView(), "plan-wall");

        shadowOf(a).clickMenuItem(R.id.action_rename_plan);
        Screens.idle();
        // The rename dialog is the fragment tagged "planDialog".
        View dialog = ((DialogFragment) a.getFragmentManager().findFragmentByTag("planDialog")).getView();
        ((EditText) dialog.findViewById(R.id.plan_edit_text)).setText("Attic");
        dialog.findViewById(R.id.saveButton_plan).performClick();
        Screens.idle();
        File planJson = new File(app.getFilesDir(), "projects/" + project.getIdentifier() + "/plans/" + plan.getIdentifier() + "/plan.json");
        JSONObject saved = FileUtils.jsonObjectFromFile(planJson);
        // The name is read back from plan.json on disk, so this proves the rename was saved, not
        // just shown.
        assertEquals("Attic", PlanModel.fromJSON(saved, 1, false).getName());
        assertEquals(1, PlanModel.fromJSON(saved, 1, false).getAllWalls().size());
        // Saving the rename starts the plan screen again; taking that intent here also clears it,
        // so the next call returns the export screen.
        assertEquals(PlanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        shadowOf(a).clickMenuItem(R.id.action_plan_pdf_export);
        Activity export = Screens.start(shadowOf(a).getNextStartedActivity());
        assertTrue(export instanceof ExportActivity);
        export.findViewById(R.id.button_export).performClick();
        Screens.idle();
        // Export runs in a service, which is started here in place of the system.
        Screens.runService(shadowOf(app).getNextStartedService());
        File pdf = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "House_Attic.pdf");
        // A size above 1000 bytes is the check that the PDF has content.
        assertTrue(pdf.length() > 1000);
        // After exporting, the screen hands the PDF to a multi-item send intent.
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    }

    /** Tapping the menu icon in a plan's action bar leaves the plan open. */
    @Test
    public void planMenuIconKeepsThePlanOpen() throws Exception {
        PlanModel plan = Legacy.plan(ProjectManagerImpl.newInstance(app), project);
        Activity a = Legacy.openAttached(Screens.start(Legacy.noteAttachedTo(app, plan.getIdentifier())));
        ((AppCompatActivity) a).getSupportActionBar().getCustomView().findViewById(R.id.icon_nav_menu).performClick();
        // The menu icon must not finish the activity.
        assertFalse(a.isFinishing());
    }

    /** Tapping the menu icon in a picture's or a wall's action bar leaves that screen open. */
    @Test
    public void pictureAndWallMenuIconKeepTheScreenOpen() throws Exception {
        // A picture and a wall are saved in the same project, and each is opened in turn from its
        // own to-do.
        String[] ids = {Legacy.picture(ProjectManagerImpl.newInstance(app), project).getIdentifier(), Legacy.wall(ProjectManagerImpl.newInstance(app), project).getIdentifier()};
        for (String id : ids) {
            Activity a = Legacy.openAttached(Screens.start(Legacy.toDoAttachedTo(app, id)));
            ((AppCompatActivity) a).getSupportActionBar().getCustomView().findViewById(R.id.icon_nav_menu).performClick();
            assertFalse(a.isFinishing());
        }
    }

    /**
     * On a landscape tablet the plan list's preview is as wide as its height scaled by the paper ratio; when the
     * system restores the killed app with the preview open, the overview comes back and the preview is closed.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void planPreviewOnTabletAndAfterRestore() throws Exception {
        Legacy.plan(ProjectManagerImpl.newInstance(app), project);
        ActivityController<RetrieveCustomerData> overview = overviewWith(new PlanListFragment());
        item(overview.get(), R.id.icon_show_plan_preview).performClick();
        Screens.idle();
        DialogFragment preview = (DialogFragment) overview.get().getFragmentManager().findFragmentByTag(PlanPreviewFragmentDialog.class.getName());
        // Height available to the preview: screen height minus 50 dp on each side. E.g. with 1000
        // px left, the expected bitmap width is ceil(1000 × 0.7071) = 708.
        int height = overview.get().getResources().getDisplayMetrics().heightPixels - Screen.dip2px(50) * 2;
        assertEquals((int) Math.ceil(height * Math.sqrt(0.5)), ((BitmapDrawable) ((ImageView) preview.getView().findViewById(R.id.img_plan_preview)).getDrawable()).getBitmap().getWidth());

        // Rebuilds the overview from its saved state with the plan list's static fields cleared.
        RetrieveCustomerData restored = restoreInNewProcess(overview, PlanListFragment.class);
        // The preview is not brought back, while the plan grid is shown again.
        assertNull(restored.getFragmentManager().findFragmentByTag(PlanPreviewFragmentDialog.class.getName()));
        assertTrue(restored.findViewById(R.id.grid_view_plans).isShown());
    }

    /** The overview of the project with a list put in its content, as the navigation drawer does. */
    private static ActivityController<RetrieveCustomerData> overviewWith(Fragment list) {
        // setup() takes the overview through create, start and resume before the list is added.
        ActivityController<RetrieveCustomerData> overview = Robolectric.buildActivity(RetrieveCustomerData.class).setup();
        overview.get().getFragmentManager().beginTransaction().replace(R.id.frameLayoutCustomerDetails, list).commit();
        Screens.idle();
        return overview;
    }

    /** A view of the list's first item (the grid's second cell, after the create cell). */
    private static View item(Activity overview, int id) {
        GridView grid = overview.findViewById(R.id.grid_view_plans);
        // Position 1 skips the create cell; a null convert view makes the adapter inflate a fresh
        // item view with its listeners.
        return grid.getAdapter().getView(1, null, grid).findViewById(id);
    }

    /** The overview saved as the system saves it before it kills the app, and restored in a new process, whose static fields are empty. */
    private static RetrieveCustomerData restoreInNewProcess(ActivityController<RetrieveCustomerData> overview, Class<?> list) throws Exception {
        Bundle state = new Bundle();
        // Pause, save and stop run in the order the system uses before killing an app, filling the
        // bundle passed to the new instance.
        overview.pause().saveInstanceState(state).stop();
        for (Field field : list.getDeclaredFields()) {
            // Only static non-final fields of the given list class are cleared; final ones are
            // kept and other classes' statics are left alone.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // setup(state) recreates the overview from the saved bundle, which is how the fragments
        // and dialogs come back.
        RetrieveCustomerData restored = Robolectric.buildActivity(RetrieveCustomerData.class).setup(state).get();
        Screens.idle();
        return restored;
    }

    /** In a quick sketch, a short stroke (one move, then up) ends without a crash, and a stroke after it draws a wall. */
    @Test
    public void shortStrokeInQuickSketch() throws Exception {
        PlanModel sketch = PlanModel.newInstance("Sketch", true);
        sketch.getContentOffset().set(0, 0);
        project.addPlan(sketch);
        ProjectManagerImpl.newInstance(app).saveProject(project);
        Activity a = Legacy.openAttached(Screens.start(Legacy.noteAttachedTo(app, sketch.getIdentifier())));
        a.findViewById(R.id.menu_create).performClick();
        a.findViewById(R.id.menu_create_line).performClick();
        Screens.idle();
        View view = a.findViewById(R.id.plan_draw_view);
        long t = SystemClock.uptimeMillis();
        // A stroke of one 30-pixel move, from (100,200) to (130,200) in 20 ms steps, then up at
        // the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 130, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 130, 200, 0));
        Screens.idle();
        // The later drag must still work; the count of one wall shows the short stroke added none.
        Screens.drag(view, 100, 300, 300, 300);
        PlanModel open = ThermalApp.getProjectManager(a).getProjectById(project.getIdentifier()).getPlanById(sketch.getIdentifier());
        assertEquals(1, open.getAllWalls().size());
    }

    /** A picture the older app left with its image, opened from a to-do attached to it. */
    @Test
    public void nonThermalPicture() throws Exception {
        PictureModel picture = Legacy.picture(ProjectManagerImpl.newInstance(app), project);
        Activity a = Legacy.openAttached(Screens.start(Legacy.toDoAttachedTo(app, picture.getIdentifier())));
        assertTrue(a instanceof PictureActivity);
        // The older app's image must be shown on the picture screen.
        assertEquals(View.VISIBLE, a.findViewById(R.id.glm_picture_image_view).getVisibility());

        a.findViewById(R.id.menu_create).performClick();
        a.findViewById(R.id.menu_create_marker).performClick();
        Screens.idle();
        Screens.drag(a.findViewById(R.id.glm_picture_draw_view), 80, 200, 240, 260);
        PictureModel open = ThermalApp.getProjectManager(a).getProjectById(project.getIdentifier()).getPictureModelById(picture.getIdentifier());
        // The marker drag adds one line to the picture held by the app's manager.
        assertEquals(1, open.getAllWallLines().size());
        Screens.save(a.getWindow().getDecorView(), "picture-line");

        shadowOf(a).clickMenuItem(R.id.action_export);
        Screens.idle();
        // The export dialog's PDF option starts the export service.
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_export_pdf).performClick();
        Screens.idle();
        Screens.runService(shadowOf(app).getNextStartedService());
        // The picture's PDF goes to the Downloads folder, unlike the plan's, which goes to
        // Pictures.
        File pdf = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "House_Facade.pdf");
        assertTrue(pdf.length() > 1000);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(a).getNextStartedActivity().getAction());
    }

    /**
     * The delete confirmation of a plan, sketch, wall or picture list still names its item, and Delete removes
     * it, when the system restores the killed app with the confirmation open.
     */
    @Test
    public void deleteConfirmationsAfterRestore() throws Exception {
        PlanModel sketch = PlanModel.newInstance("Sketch", true);
        project.addPlan(sketch);
        // Each row pairs a list fragment with the name its delete confirmation must end with.
        Object[][] lists = {
                {new PlanListFragment(), Legacy.plan(ProjectManagerImpl.newInstance(app), project).getName()},
                {new QuickSketchFragment(), sketch.getName()},
                {new WallListFragment(), Legacy.wall(ProjectManagerImpl.newInstance(app), project).getName()},
                {new PictureListFragment(), Legacy.picture(ProjectManagerImpl.newInstance(app), project).getName()}};
        for (Object[] list : lists) {
            ActivityController<RetrieveCustomerData> overview = overviewWith((Fragment) list[0]);
            // The delete icon on the first item opens the confirmation before the app is killed.
            item(overview.get(), R.id.icon_delete_plan).performClick();
            Screens.idle();
            RetrieveCustomerData restored = restoreInNewProcess(overview, list[0].getClass());
            AlertDialog confirm = (AlertDialog) ((DialogFragment) restored.getFragmentManager().findFragmentByTag("MyDialog")).getDialog();
            // The restored message still ends with " <name>?", so the item survived the process
            // restart.
            assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().endsWith(" " + list[1] + "?"));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.idle();
            // After Delete only the create cell is left, so the grid counts 1.
            assertEquals(1, ((GridView) restored.findViewById(R.id.grid_view_plans)).getAdapter().getCount());
        }
    }

    /**
     * The delete confirmation of the thermo measurement list still names its measurement, and Delete removes it,
     * when the system restores the killed app with the confirmation open.
     */
    @Test
    public void thermoDeleteConfirmationAfterRestore() throws Exception {
        // Saved through the manager so the thermo list finds the measurement by loading the
        // project.
        project.addThermoModel(ThermoModel.newInstance("Radiator"));
        ProjectManagerImpl.newInstance(app).saveProject(project);
        ActivityController<RetrieveCustomerData> overview = overviewWith(new ThermoListFragment());
        item(overview.get(), R.id.icon_delete_plan).performClick();
        Screens.idle();
        RetrieveCustomerData restored = restoreInNewProcess(overview, ThermoListFragment.class);
        AlertDialog confirm = (AlertDialog) ((DialogFragment) restored.getFragmentManager().findFragmentByTag("MyDialog")).getDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().endsWith(" Radiator?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // A count of 1 means only the create cell remains.
        assertEquals(1, ((GridView) restored.findViewById(R.id.grid_view_plans)).getAdapter().getCount());
    }

    /** A wall thickness of 20 mm or less falls back to the default in one step, so one undo brings back the one before. */
    @Test
    public void smallWallThicknessUndoesInOneStep() throws Exception {
        PlanModel plan = Legacy.plan(ProjectManagerImpl.newInstance(app), project);
        Activity a = Legacy.openAttached(Screens.start(Legacy.noteAttachedTo(app, plan.getIdentifier())));
        a.findViewById(R.id.menu_create).performClick();
        a.findViewById(R.id.menu_create_line).performClick();
        Screens.idle();
        // A 200-pixel wall from (100,200) to (300,200); the tap below hits its middle.
        Screens.drag(a.findViewById(R.id.plan_draw_view), 100, 200, 300, 200);
        a.findViewById(R.id.menu_select).performClick();
        Screens.idle();
        Screens.tap(a.findViewById(R.id.plan_draw_view), 200, 200);
        ((ViewGroup) a.findViewById(R.id.menuItemList)).getChildAt(1).findViewById(R.id.menu_item_name).performClick();
        Screens.idle();
        WallModel wall = ThermalApp.getProjectManager(a).getProjectById(project.getIdentifier()).getPlanById(plan.getIdentifier()).getAllWalls().get(0);
        // The thickness a new wall gets, which a value of 20 mm or less is expected to fall back
        // to.
        double standard = wall.getWallThickness();
        ViewGroup layer = (ViewGroup) a.findViewById(R.id.plan_popup_layer);
        View thickness = null;
        for (int i = 0; i < layer.getChildCount(); i++) {
            // The popover with four items holds the thickness at index 1; if several match, the
            // last is used.
            if (layer.getChildAt(i) instanceof MenuPopover && ((MenuPopover) layer.getChildAt(i)).items.length == 4) {
                thickness = ((MenuPopover) layer.getChildAt(i)).items[1];
            }
        }
        // 30 cm, then 1 cm, which falls back to the standard thickness
        for (NumAction[] keys : new NumAction[][]{{NumAction.Num_3, NumAction.Num_0}, {NumAction.Num_1}}) {
            thickness.findViewById(R.id.valueLabel).performClick();
            for (NumAction key : keys) {
                Screens.key((ViewGroup) thickness.findViewById(R.id.keyboard_numeric), key);
            }
            // The tick commits the keyed value; 30 is entered as centimetres and stored as 300,
            // millimetres.
            thickness.findViewById(R.id.tick_icon).performClick();
            Screens.idle();
        }
        // Keying 1 cm, which is at most 20 mm, resets the wall to the standard thickness.
        assertEquals(standard, wall.getWallThickness(), 0.5);
        ((AppCompatActivity) a).getSupportActionBar().getCustomView().findViewById(R.id.menu_undo).performClick();
        // One undo restores the 300 from the step before, so the fallback was recorded as a single
        // step.
        assertEquals(300, wall.getWallThickness(), 0.5);
    }
}
