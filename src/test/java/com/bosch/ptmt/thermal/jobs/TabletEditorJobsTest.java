package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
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
import com.bosch.ptmt.thermal.service.project.WallPdfExportService;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.NoteAttachActivity;
import com.bosch.ptmt.thermal.ui.activity.PlanActivity;
import com.bosch.ptmt.thermal.ui.activity.ThermalActivity;
import com.bosch.ptmt.thermal.ui.activity.ToDoAttachActivity;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

/** The tablet variants of the editor jobs E, J1 and J2: a 10 inch tablet in landscape, so the sw600dp resources apply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletEditorJobsTest {

    private static final String P = "com.bosch.ptmt.thermal.ui.activity.";

    private ThermalApp app;
    private IProjectManager manager;
    private ProjectModel project;

    @Before
    public void setUp() {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        manager = ProjectManagerImpl.newInstance(app);
        project = manager.createProjectWithName("House");
        ThermalApp.saveSelectedProjID(project.getIdentifier());
    }

    /** FileProvider keeps the roots of the first test's folders in a static cache; later tests get new folders. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** E on a tablet: open a camera image, draw a marker, export it as PDF through the action bar's share. */
    @Test
    public void e_annotateAndExportThermalImageOnTablet() throws Exception {
        PictureModel picture = PictureModel.newInstance("IMG_0001X.JPG", new Date(), true);
        picture.setDeviceName("GTC_400C");
        project.addPictureModel(picture);
        manager.saveProject(project);
        File x = ThermalEditorJobsTest.gtcJpeg(new File(picture.getImagesFolder(), "IMG_0001X.JPG"), Color.rgb(90, 90, 90), "GTC_400C");
        ThermalEditorJobsTest.gtcJpeg(new File(picture.getImagesFolder(), "IMG_0001Y.JPG"), Color.rgb(200, 120, 60), "GTC_400C");
        picture.setPathToPicture(x.getAbsolutePath());
        manager.saveProject(project);

        Intent intent = new Intent(app, ThermalActivity.class);
        intent.putExtra(P + "KEY_PLAN_ID", picture.getIdentifier());
        intent.putExtra(P + "KEY_PROJECT_ID", project.getIdentifier());
        intent.putExtra(P + "KEY_PLAN_CREATED", false);
        Activity a = Screens.start(intent);
        assertTrue(DeviceUtils.isTablet(a));
        for (int i = 0; i < 200 && a.findViewById(R.id.draftSliderThermal) == null; i++) {
            Thread.sleep(50); // the image is read on a worker thread
            Screens.idle();
        }
        assertNotNull(a.findViewById(R.id.draftSliderThermal));

        a.findViewById(R.id.menu_create).performClick();
        a.findViewById(R.id.menu_create_marker).performClick();
        Screens.idle();
        drag(a.findViewById(R.id.glm_picture_draw_view), 300, 200, 600, 300);
        PictureModel open = ThermalApp.getProjectManager(a).getProjectById(project.getIdentifier()).getPictureModelById(picture.getIdentifier());
        assertEquals(1, open.getAllWallLines().size());
        Screens.save(a.getWindow().getDecorView(), "tablet-thermal-annotated");

        View bar = ((AppCompatActivity) a).getSupportActionBar().getCustomView();
        bar.findViewById(R.id.btn_nav_share).performClick();
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_export_pdf).performClick();
        Screens.idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GTCThermalPdfExportService.class.getName(), service.getComponent().getClassName());
        runService(service);
        File pdf = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "House_IMG_0001X_JPG.pdf");
        assertTrue(pdf.length() > 1000);

        a.onBackPressed();
        Screens.idle();
        JSONObject saved = FileUtils.jsonObjectFromFile(new File(app.getFilesDir(),
                "projects/" + project.getIdentifier() + "/pictures/" + picture.getIdentifier() + "/picture.json"));
        assertEquals(1, saved.getJSONArray("wall_lines").length());
    }

    /** J1 on a tablet: a plan opened from a note attached to it; draw a wall, undo/redo it, export through the export dialog. */
    @Test
    public void j1_editFloorPlanAndExportInTheTabletDialog() throws Exception {
        PlanModel plan = PlanModel.newInstance("Ground floor", false);
        plan.getContentOffset().set(0, 0); // saved scrolled to the plan's origin
        project.addPlan(plan);
        manager.saveProject(project);
        Intent attach = new Intent(app, NoteAttachActivity.class);
        attach.putExtra(NoteAttachActivity.KEY_NOTE_ATTACHED_ID, plan.getIdentifier());
        attach.putExtra(NoteAttachActivity.KEY_NOTE_ID_TO_BE_ATTACHED, "n1");
        attach.putExtra(NoteAttachActivity.KEY_NOTE_ID, "n1");
        Activity attachScreen = Screens.start(attach);
        attachScreen.findViewById(R.id.txt_attached_name).performClick();
        Activity a = Screens.start(shadowOf(attachScreen).getNextStartedActivity());
        assertTrue(a instanceof PlanActivity);

        a.findViewById(R.id.menu_create).performClick();
        a.findViewById(R.id.menu_create_line).performClick();
        Screens.idle();
        drag(a.findViewById(R.id.plan_draw_view), 300, 300, 600, 300);
        PlanModel open = ThermalApp.getProjectManager(a).getProjectById(project.getIdentifier()).getPlanById(plan.getIdentifier());
        assertEquals(1, open.getAllWalls().size());
        a.findViewById(R.id.menu_undo).performClick();
        assertEquals(0, open.getAllWalls().size());
        a.findViewById(R.id.menu_redo).performClick();
        assertEquals(1, open.getAllWalls().size());
        Screens.save(a.getWindow().getDecorView(), "tablet-plan-wall");

        View bar = ((AppCompatActivity) a).getSupportActionBar().getCustomView();
        bar.findViewById(R.id.btn_nav_share).performClick();
        Screens.idle();
        ExportDialogFragment dialog = (ExportDialogFragment) a.getFragmentManager().findFragmentByTag(ExportDialogFragment.class.getName());
        Screens.save(dialog.getDialog().getWindow().getDecorView(), "tablet-plan-export");
        dialog.getDialog().findViewById(R.id.button_export_pdf).performClick();
        Screens.idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DetailedPlanPdfExportService.class.getName(), service.getComponent().getClassName());
        runService(service);
        File pdf = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "House_Ground_floor.pdf");
        assertTrue(pdf.length() > 1000);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(a).getNextStartedActivity().getAction());
    }

    /** J2 on a tablet: a wall opened from a to-do attached to it; its height set, its PDF exported through the export dialog. */
    @Test
    public void j2_editWallAndExportInTheTabletDialog() throws Exception {
        WallModel wall = WallModel.newInstance("Facade");
        project.addWall(wall);
        manager.saveProject(project);
        Intent attach = new Intent(app, ToDoAttachActivity.class);
        attach.putExtra(P + "KEY_TODO_ATTACHED_ID", wall.getIdentifier());
        attach.putExtra(P + "KEY_TODO_ID_TO_BE_ATTACHED", "t1");
        attach.putExtra(P + "KEY_TODO_ID", "t1");
        Activity attachScreen = Screens.start(attach);
        attachScreen.findViewById(R.id.txt_attached_name).performClick();
        Activity a = Screens.start(shadowOf(attachScreen).getNextStartedActivity());
        assertTrue(a instanceof WallViewActivity);

        // the wall height: tap beside the wall's left edge, tap the value, type 300 (cm) and confirm
        tap(a.findViewById(R.id.wall_draw_view), 60, 200);
        View height = ((WallPopupLayerView) a.findViewById(R.id.wall_popup_layer)).wallPopover.getMenuItemView();
        height.findViewById(R.id.valueLabel).performClick();
        ViewGroup keys = (ViewGroup) height.findViewById(R.id.keyboard_numeric);
        key(keys, NumAction.Num_3);
        key(keys, NumAction.Num_0);
        key(keys, NumAction.Num_0);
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
        runService(service);
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "House_Facade.pdf").length() > 1000);

        a.onBackPressed();
        Screens.idle();
        ProjectModel reloaded = ProjectManagerImpl.newInstance(app).getProjectById(project.getIdentifier());
        ThermalApp.getProjectManager(a).loadProjectWalls(reloaded, 20f);
        assertEquals(3000, reloaded.getWallById(wall.getIdentifier()).getMeasureHeight1(), 0.5);
    }

    /** Runs an IntentService the app started, as the system would on its worker thread. */
    private static void runService(Intent intent) throws Exception {
        Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(IntentService.class);
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        Screens.idle();
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x1, y1, 0));
        Screens.idle();
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle();
    }

    private static void key(ViewGroup keyboard, NumAction action) {
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            if (keyboard.getChildAt(i).getTag() == action) {
                keyboard.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no key " + action);
    }
}
