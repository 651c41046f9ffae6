package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.ExportActivity;
import com.bosch.ptmt.thermal.ui.activity.NoteAttachActivity;
import com.bosch.ptmt.thermal.ui.activity.PictureActivity;
import com.bosch.ptmt.thermal.ui.activity.PlanActivity;
import com.bosch.ptmt.thermal.ui.activity.ToDoAttachActivity;
import com.bosch.ptmt.thermal.utils.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

/**
 * Legacy jobs (JOBS.md §J): plans, walls and non-thermal pictures reach a project only through the
 * import from older apps, so each test saves such a project with the app's own manager and opens it
 * the way the app does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyJobsTest {

    private ThermalApp app;
    private ProjectModel project;

    @Before
    public void setUp() {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        project = ProjectManagerImpl.newInstance(app).createProjectWithName("House");
        ThermalApp.saveSelectedProjID(project.getIdentifier());
    }

    /** FileProvider keeps the roots of the first test's folders in a static cache; later tests get new folders. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** J1: opened from a note attached to the plan; draw a wall, undo/redo, rename, export as PDF. */
    @Test
    public void editFloorPlan() throws Exception {
        PlanModel plan = PlanModel.newInstance("Ground floor", false);
        plan.getContentOffset().set(0, 0); // saved scrolled to the plan's origin
        project.addPlan(plan);
        ProjectManagerImpl.newInstance(app).saveProject(project);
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
        drag(a.findViewById(R.id.plan_draw_view), 100, 200, 250, 200);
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
        View dialog = ((DialogFragment) a.getFragmentManager().findFragmentByTag("planDialog")).getView();
        ((EditText) dialog.findViewById(R.id.plan_edit_text)).setText("Attic");
        dialog.findViewById(R.id.saveButton_plan).performClick();
        Screens.idle();
        File planJson = new File(app.getFilesDir(), "projects/" + project.getIdentifier() + "/plans/" + plan.getIdentifier() + "/plan.json");
        JSONObject saved = FileUtils.jsonObjectFromFile(planJson);
        assertEquals("Attic", PlanModel.fromJSON(saved, 1, false).getName());
        assertEquals(1, PlanModel.fromJSON(saved, 1, false).getAllWalls().size());
        assertEquals(PlanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        shadowOf(a).clickMenuItem(R.id.action_plan_pdf_export);
        Activity export = Screens.start(shadowOf(a).getNextStartedActivity());
        assertTrue(export instanceof ExportActivity);
        export.findViewById(R.id.button_export).performClick();
        Screens.idle();
        runService(shadowOf(app).getNextStartedService());
        File pdf = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "House_Attic.pdf");
        assertTrue(pdf.length() > 1000);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    }

    /** J3: a picture the older app left with its image, opened from a to-do attached to it. */
    @Test
    public void nonThermalPicture() throws Exception {
        PictureModel picture = PictureModel.newInstance("Facade", new Date(), false);
        project.addPictureModel(picture);
        IProjectManager manager = ProjectManagerImpl.newInstance(app);
        manager.saveProject(project);
        File image = new File(picture.getImagesFolder(), "picture.jpeg");
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 60));
        try (FileOutputStream out = new FileOutputStream(image)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        picture.setPathToPicture(image.getAbsolutePath());
        manager.saveProject(project);
        Intent attach = new Intent(app, ToDoAttachActivity.class);
        attach.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ATTACHED_ID", picture.getIdentifier());
        attach.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID_TO_BE_ATTACHED", "t1");
        attach.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID", "t1");
        Activity attachScreen = Screens.start(attach);
        attachScreen.findViewById(R.id.txt_attached_name).performClick();
        Activity a = Screens.start(shadowOf(attachScreen).getNextStartedActivity());
        assertTrue(a instanceof PictureActivity);
        assertEquals(View.VISIBLE, a.findViewById(R.id.glm_picture_image_view).getVisibility());

        a.findViewById(R.id.menu_create).performClick();
        a.findViewById(R.id.menu_create_marker).performClick();
        Screens.idle();
        drag(a.findViewById(R.id.glm_picture_draw_view), 80, 200, 240, 260);
        PictureModel open = ThermalApp.getProjectManager(a).getProjectById(project.getIdentifier()).getPictureModelById(picture.getIdentifier());
        assertEquals(1, open.getAllWallLines().size());
        Screens.save(a.getWindow().getDecorView(), "picture-line");

        shadowOf(a).clickMenuItem(R.id.action_export);
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_export_pdf).performClick();
        Screens.idle();
        runService(shadowOf(app).getNextStartedService());
        File pdf = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "House_Facade.pdf");
        assertTrue(pdf.length() > 1000);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(a).getNextStartedActivity().getAction());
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
}
