package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.procore.standin.StandInProcoreServer;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.testutil.Legacy;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.OAuth2ProcoreActivity;
import com.bosch.ptmt.thermal.ui.fragment.ProcoreTargetFolderFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Upload to Procore from the plan and wall editors of items that reached a project
 * through the import from older apps, and from the thermal-image editor, against the stand-in Procore
 * server: sign-in, target folder, the exported file's upload and its result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcoreJobsTest {

    private ThermalApp app;
    private StandInProcoreServer procore;

    @Before
    public void setUp() throws Exception {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        procore = new StandInProcoreServer();
        procore.addCompany("7", "Builders Inc");
        procore.addProject("7", "70", "Riverside");
        procore.addFolder("70", null, "700", "Documents");
        procore.addFolder("70", "700", "701", "Thermal");
        System.setProperty("thermal.procore.url", procore.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("thermal.procore.url");
        procore.stop();
        Screens.forgetFileProviderRoots();
    }

    /** Cancel in the sign-in uploads nothing; signed in, the plan's PDF lands in the chosen folder under the plan's name. */
    @Test
    public void uploadPlanToProcore() throws Exception {
        ProjectModel project = house();
        PlanModel plan = Legacy.plan(ProjectManagerImpl.newInstance(app), project);
        Activity a = Legacy.openAttached(Screens.start(Legacy.noteAttachedTo(app, plan.getIdentifier())));
        a.findViewById(R.id.menu_create).performClick();
        a.findViewById(R.id.menu_create_line).performClick();
        Screens.idle();
        Screens.drag(a.findViewById(R.id.plan_draw_view), 100, 200, 250, 200);
        shadowOf(a).clearNextStartedActivities();

        shadowOf(a).clickMenuItem(R.id.action_export_to_procore);
        signIn(a, R.id.procore_sign_in_cancel);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertTrue(procore.getFileNames("701").isEmpty());

        shadowOf(a).clickMenuItem(R.id.action_export_to_procore);
        signIn(a, R.id.procore_sign_in);
        AlertDialog result = chooseFolderAndExport(a);
        assertEquals(Collections.singletonList("Ground_floor"), procore.getFileNames("701"));
        File pdf = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "House_Ground_floor.pdf");
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), procore.getFile("701", "Ground_floor"));
        assertEquals("Upload complete", shadowOf(result).getTitle().toString());
        assertEquals("Document titled Ground_floor was uploaded to the Procore folder Thermal.", shadowOf(result).getMessage().toString());
    }

    /** An expired token opens the sign-in again, in the thermal editor as in the wall editor, where the upload then goes on. */
    @Test
    public void expiredTokenReopensSignIn() throws Exception {
        ProjectModel project = house();
        app.getSharedPreferences("procore_authtoken", Context.MODE_PRIVATE).edit()
                .putString("accessToken", "old").putLong("expires", System.currentTimeMillis() - 1000).commit();
        PictureModel picture = Legacy.picture(ProjectManagerImpl.newInstance(app), project);
        WallModel wall = Legacy.wall(ProjectManagerImpl.newInstance(app), project);
        Activity pictureScreen = Legacy.openAttached(Screens.start(Legacy.noteAttachedTo(app, picture.getIdentifier())));
        shadowOf(pictureScreen).clickMenuItem(R.id.action_export_to_procore);
        assertEquals(OAuth2ProcoreActivity.class.getName(), shadowOf(pictureScreen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(pictureScreen).clearNextStartedActivities();

        Activity wallScreen = Legacy.openAttached(Screens.start(Legacy.toDoAttachedTo(app, wall.getIdentifier())));
        shadowOf(wallScreen).clickMenuItem(R.id.action_export_to_procore);
        signIn(wallScreen, R.id.procore_sign_in);
        AlertDialog result = chooseFolderAndExport(wallScreen);
        assertEquals(Collections.singletonList("Facade"), procore.getFileNames("701"));
        assertEquals("Upload complete", shadowOf(result).getTitle().toString());
    }

    /** A camera's thermal image in a project made with + from the launcher: signed out, Upload signs in and its PDF lands under the picture's name; signed in, Upload goes straight to the folders and the JPEG lands. */
    @Test
    public void uploadThermalImageToProcore() throws Exception {
        MainActivity main = ProjectsJobsTest.projectList(null);
        main.findViewById(R.id.btn_create_project).performClick();
        Screens.idle();
        DialogFragment create = (DialogFragment) main.getFragmentManager().findFragmentByTag("projectDialog");
        ((EditText) create.getView().findViewById(R.id.project_edit_text)).setText("Loft");
        create.getView().findViewById(R.id.button_renameProject).performClick();
        Screens.idle();
        Screens.start(shadowOf(main).getNextStartedActivity());
        ProjectModel project = ProjectManagerImpl.newInstance(app).getProjectById(ThermalApp.getSelectedprojID());
        PictureModel picture = ThermalEditorJobsTest.gtcPicture(ProjectManagerImpl.newInstance(app), project);
        Activity a = ThermalEditorJobsTest.openThermal(app, project, picture);
        shadowOf(a).clickMenuItem(R.id.action_export_to_procore);
        signIn(a, R.id.procore_sign_in);
        chooseFolder(a);
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_export_pdf).performClick();
        Screens.runService(shadowOf(app).getNextStartedService());
        AlertDialog result = uploadResult();
        File pdf = new File(Screens.sent("PROJECT_PDF_CREATED").getStringExtra("PDF_FILE_PATH"));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), procore.getFile("701", "IMG_0001X.JPG"));
        assertEquals("Upload complete", shadowOf(result).getTitle().toString());
        assertEquals("Picture IMG_0001X.JPG was uploaded to the Procore folder Thermal.", shadowOf(result).getMessage().toString());

        shadowOf(app).clearBroadcastIntents();
        shadowOf(a).clickMenuItem(R.id.action_export_to_procore);
        chooseFolder(a);
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_export_jpeg).performClick();
        uploadResult();
        assertEquals(Collections.singletonList("IMG_0001X.JPG"), procore.getFileNames("701"));
        assertArrayEquals(Files.readAllBytes(new File(picture.getPathToPicture()).toPath()), procore.getFile("701", "IMG_0001X.JPG"));
    }

    /** The project "House", selected, that the editors of items from older apps are opened in. */
    private ProjectModel house() {
        ProjectModel house = ProjectManagerImpl.newInstance(app).createProjectWithName("House");
        ThermalApp.saveSelectedProjID(house.getIdentifier());
        return house;
    }

    /** The editor has opened the sign-in; presses the button and hands the sign-in's answer back. */
    private static void signIn(Activity editor, int button) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(OAuth2ProcoreActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity signIn = Screens.start(started.intent);
        signIn.findViewById(button).performClick();
        shadowOf(editor).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        Screens.idle();
    }

    /** On the folder screen, filled from the server, takes Thermal; exports the PDF and waits for the upload's result dialog. */
    private AlertDialog chooseFolderAndExport(Activity editor) throws Exception {
        chooseFolder(editor);
        Activity export = Screens.start(shadowOf(editor).getNextStartedActivity());
        export.findViewById(R.id.button_export).performClick();
        Screens.idle();
        Screens.runService(shadowOf(app).getNextStartedService());
        return uploadResult();
    }

    /** The editor has opened the folder screen, which fills from the server; takes Thermal there. */
    private void chooseFolder(Activity editor) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        Activity folders = Screens.start(started.intent);
        View screen = ((ProcoreTargetFolderFragment) folders.getFragmentManager()
                .findFragmentByTag(ProcoreTargetFolderFragment.class.getName())).getView();
        Spinner subFolder = screen.findViewById(R.id.spinner_procore_levelTwoFolder);
        Screens.waitFor(250, () -> subFolder.getSelectedItem() != null);
        assertEquals("Builders Inc", ((Spinner) screen.findViewById(R.id.spinner_procore_company)).getSelectedItem().toString());
        assertEquals("Riverside", ((Spinner) screen.findViewById(R.id.spinner_procore_project)).getSelectedItem().toString());
        assertEquals("Documents", ((Spinner) screen.findViewById(R.id.spinner_procore_levelOneFolder)).getSelectedItem().toString());
        assertEquals("Thermal", subFolder.getSelectedItem().toString());
        Screens.save(screen, "procore-folder");
        screen.findViewById(R.id.procore_button_done).performClick();
        shadowOf(editor).receiveResult(started.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        Screens.idle();
    }

    /**
     * Waits for the upload's result dialog: the result is sent from the upload's thread, and reaches the
     * editor on a later turn of the main looper, where it takes the place of the progress dialog.
     */
    private AlertDialog uploadResult() throws Exception {
        Screens.waitFor(250, () -> Screens.sent("PROCORE_UPLOAD_RESULT") != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
