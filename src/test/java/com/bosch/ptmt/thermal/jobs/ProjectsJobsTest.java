/*
 * Robolectric tests of the project list screen (MainActivity) started from the launcher: listing,
 * searching, creating, opening, renaming, deleting and sharing projects as PDF, importing from an
 * older app, restoring saved state, and the navigation icons. The static helpers projectList(),
 * project(), list() and moreOf() are also used by ProjectOverviewJobsTest. projectList() marks the
 * EULA as accepted in the Session before launching, and tests that build MainActivity through an
 * ActivityController set that flag themselves first. Projects are created and saved through
 * ProjectManagerImpl before the list starts, so the list loads them from storage.
 */
package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.service.project.PDFExportService;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.ProjectExportOptionsChooserActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.activity.SettingsActivity;
import com.bosch.ptmt.thermal.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.Arrays;

/** Jobs B (project list) driven from the launcher, past the accepted EULA. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsJobsTest {

    /**
     * With a null intent it launches the app's own launcher intent. A caller passes an intent only
     * to add extras, as importFromOldApp does. The EULA flag has to be set before the start, or
     * the launch would not be past the accepted EULA.
     */
    static MainActivity projectList(Intent launch) throws Exception {
        ThermalApp app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        if (launch == null) {
            launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        return (MainActivity) Screens.follow(Screens.start(launch));
    }

    /**
     * The project is saved as soon as it is created. Callers that change it afterwards have to
     * save it again for the list to see the change.
     */
    static ProjectModel project(String name) {
        IProjectManager manager = ProjectManagerImpl.newInstance(RuntimeEnvironment.getApplication());
        ProjectModel p = manager.createProjectWithName(name);
        manager.saveProject(p);
        return p;
    }

    /**
     * Measures exactly 480 by 800 and lays out, so that row view holders exist for
     * findViewHolderForAdapterPosition.
     */
    static RecyclerView list(Activity main) {
        RecyclerView list = main.findViewById(R.id.projectListRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void listAndSearchProjects() throws Exception {
        project("Attic");
        project("Basement");
        MainActivity main = projectList(null);
        assertEquals(2, list(main).getAdapter().getItemCount());

        shadowOf(main).clickMenuItem(R.id.action_search);
        Toolbar search = main.findViewById(R.id.searchtoolbar);
        SearchView view = (SearchView) search.getMenu().findItem(R.id.action_filter_search).getActionView();
        view.setQuery("bas", false);
        // Polls for up to 50 rounds of 100 ms until only "Basement" matches "bas", idling the main
        // looper so the filtered result is applied.
        for (int i = 0; i < 50 && list(main).getAdapter().getItemCount() != 1; i++) {
            Thread.sleep(100); // the filter runs on its own thread
            Screens.idle();
        }
        assertEquals(1, list(main).getAdapter().getItemCount());
        Screens.save(main.getWindow().getDecorView(), "b1-search");
    }

    /** The list, left for another screen, come back to and closed, listens for a finished PDF only while shown. */
    @Test
    public void listListensForPdfOnlyWhileShown() throws Exception {
        Session.getSession().setEULAPopupDialogStatus(RuntimeEnvironment.getApplication(), true);
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        // After a pause and resume exactly one receiver must match PROJECT_PDF_CREATED, so
        // registering again on resume does not leave a second one.
        list.pause().resume();
        Intent pdf = new Intent("PROJECT_PDF_CREATED");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(pdf).size());
        list.pause().stop().destroy();
        // After destroy no receiver may remain for the intent.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(pdf).size());
    }

    /** A project opened from the list, its upload finishing once back on the list names that project. */
    @Test
    public void uploadResultNamesTheOpenedProject() throws Exception {
        project("Attic");
        project("Basement");
        // The manager's first project is not necessarily the first row, so the row whose name
        // matches is chosen below.
        String opened = ProjectManagerImpl.newInstance(RuntimeEnvironment.getApplication()).getProjects().get(0).getName();
        Session.getSession().setEULAPopupDialogStatus(RuntimeEnvironment.getApplication(), true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View row = list(main.get()).findViewHolderForAdapterPosition(0).itemView;
        if (!opened.equals(((TextView) row.findViewById(R.id.txt_project_name)).getText().toString())) {
            row = list(main.get()).findViewHolderForAdapterPosition(1).itemView;
        }
        row.findViewById(R.id.projectListCardView).performClick();
        // Pausing and resuming the list stands for going to the opened project and coming back.
        main.pause().resume();
        // The expected alert joins "Document titled ", the opened project's name, "_Picture" and
        // the broadcast's message " uploaded".
        main.get().sendBroadcast(new Intent("PROCORE_UPLOAD_RESULT").putExtra("PROCORE_UPLOAD_RESULT_MESSAGE", " uploaded"));
        Screens.idle();
        assertEquals("Document titled " + opened + "_Picture uploaded",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void createProject() throws Exception {
        MainActivity main = projectList(null);
        main.findViewById(R.id.btn_create_project).performClick();
        Screens.idle();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("projectDialog");
        EditText name = dialog.getView().findViewById(R.id.project_edit_text);
        // The padded name must be stored trimmed as "Attic". The new project's id is read from
        // ThermalApp's selected project id.
        name.setText("  Attic ");
        dialog.getView().findViewById(R.id.button_renameProject).performClick();
        Screens.idle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RetrieveCustomerData.class.getName(), next.getComponent().getClassName());
        String id = ThermalApp.getSelectedprojID();
        File saved = new File(main.getFilesDir(), "projects/" + id + "/project.json");
        JSONObject json = FileUtils.jsonObjectFromFile(saved);
        assertEquals("Attic", ProjectModel.fromJSON(json).getName());
        Activity overview = Screens.start(next);
        assertTrue(overview instanceof RetrieveCustomerData);
    }

    @Test
    public void openProject() throws Exception {
        ProjectModel p = project("Garage");
        MainActivity main = projectList(null);
        RecyclerView list = list(main);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.projectListCardView).performClick();
        Screens.idle();
        // Tapping the card records the project as selected before the overview opens.
        assertEquals(p.getIdentifier(), ThermalApp.getSelectedprojID());
        Activity overview = Screens.follow(main);
        assertTrue(overview instanceof RetrieveCustomerData);
    }

    /**
     * Returns the overflow icon of a row. Tapping it opens the bottom sheet with rename, delete
     * and share.
     */
    static View moreOf(MainActivity main, int position) {
        return list(main).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.project_iv_more);
    }

    @Test
    public void renameProject() throws Exception {
        ProjectModel p = project("Garage");
        MainActivity main = projectList(null);
        moreOf(main, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_rename).performClick();
        Screens.idle();
        // The rename dialog is found under the tag "imageDialog", prefilled with the current name.
        DialogFragment rename = (DialogFragment) main.getFragmentManager().findFragmentByTag("imageDialog");
        EditText name = rename.getView().findViewById(R.id.rename_edit_text);
        assertEquals("Garage", name.getText().toString());
        // The trailing space must be dropped both in the stored file and in the refreshed list
        // row.
        name.setText("Carport ");
        rename.getView().findViewById(R.id.button_renameProject).performClick();
        Screens.idle();
        File saved = new File(main.getFilesDir(), "projects/" + p.getIdentifier() + "/project.json");
        assertEquals("Carport", ProjectModel.fromJSON(FileUtils.jsonObjectFromFile(saved)).getName());
        assertEquals("Carport", ((TextView) list(main).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txt_project_name)).getText().toString());
    }

    @Test
    public void deleteProject() throws Exception {
        ProjectModel p = project("Garage");
        MainActivity main = projectList(null);
        moreOf(main, 0).performClick();
        // Deleting takes two taps, the sheet entry and then the confirmation, after which the
        // whole project folder must be gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_delete_option).performClick();
        Screens.idle();
        assertFalse(new File(main.getFilesDir(), "projects/" + p.getIdentifier()).exists());
        assertEquals(0, list(main).getAdapter().getItemCount());
    }

    @Test
    public void shareProjectAsPdf() throws Exception {
        ProjectModel p = project("Garage");
        NoteModel note = new NoteModel("Leak", null, NoteType.Text, null, null, null, "0");
        p.addNote(note);
        ProjectManagerImpl.newInstance(RuntimeEnvironment.getApplication()).saveProject(p);
        MainActivity main = projectList(null);
        moreOf(main, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_share).performClick();
        Screens.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProjectExportOptionsChooserActivity.class.getName(), next.getComponent().getClassName());
        Activity chooser = Screens.start(next);
        Intent service = shadowOf(chooser).getNextStartedService();
        assertEquals(PDFExportService.class.getName(), service.getComponent().getClassName());
        assertEquals(p.getIdentifier(), service.getStringExtra("ProjectID"));
        assertTrue(service.getBooleanExtra("isProjectLevelExport", false));
        // The sorted note list must hold exactly the one note's identifier.
        assertEquals(Arrays.asList(note.getIdentifier()), service.getStringArrayListExtra("sortedNotes"));
    }

    /** Left without sending in the viewer, the PDF is offered by mail and the chooser stays open. */
    @Test
    public void sharedPdfClosedInViewerIsOfferedByMail() throws Exception {
        Screens.forgetFileProviderRoots();
        ProjectModel p = project("Garage");
        p.addNote(new NoteModel("Leak", null, NoteType.Text, null, null, null, "0"));
        ProjectManagerImpl.newInstance(RuntimeEnvironment.getApplication()).saveProject(p);
        // A fake viewer for application/pdf lets the chooser's ACTION_VIEW intent resolve, so it
        // opens the PDF for a result.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
        MainActivity main = projectList(null);
        moreOf(main, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_share).performClick();
        Screens.idle();
        ActivityController<ProjectExportOptionsChooserActivity> chooser = Robolectric.buildActivity(
                ProjectExportOptionsChooserActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Screens.runService(shadowOf(chooser.get()).getNextStartedService());
        ShadowActivity.IntentForResult view = shadowOf(chooser.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
        // The chooser is paused and stopped before the cancelled result arrives, as it would be
        // while the viewer is in front. The chooser then offers the PDF with ACTION_SEND_MULTIPLE.
        chooser.pause().stop();
        shadowOf(chooser.get()).receiveResult(view.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(chooser.get()).getNextStartedActivity().getAction());
        // After coming back to the front the chooser must stay open until its close icon is
        // tapped.
        chooser.restart().resume();
        Screens.idle();
        assertFalse(chooser.get().isFinishing());
        chooser.get().findViewById(R.id.icon_nav_close).performClick();
        assertTrue(chooser.get().isFinishing());
    }

    /** Calculate pressed on the chooser once its first PDF is made makes the PDF again. */
    @Test
    public void chooserCalculatesPdfAgain() throws Exception {
        Screens.forgetFileProviderRoots();
        ProjectModel p = project("Garage");
        p.addNote(new NoteModel("Leak", null, NoteType.Text, null, null, null, "0"));
        ProjectManagerImpl.newInstance(RuntimeEnvironment.getApplication()).saveProject(p);
        MainActivity main = projectList(null);
        moreOf(main, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_share).performClick();
        Screens.idle();
        Activity chooser = Screens.start(shadowOf(main).getNextStartedActivity());
        Screens.runService(shadowOf(chooser).getNextStartedService());
        // Clearing the broadcasts from the first run means the assertion below can only pass on
        // the PDF made by the second run.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        chooser.findViewById(R.id.export_calculate).performClick();
        Screens.runService(shadowOf(chooser).getNextStartedService());
        assertNotNull(Screens.sent("PROJECT_PDF_CREATED"));
    }

    @Test
    public void importFromOldApp() throws Exception {
        ThermalApp app = (ThermalApp) RuntimeEnvironment.getApplication();
        // Installing a package with the older app's name makes it appear installed. External
        // storage is reported as mounted for the import.
        PackageInfo glm = new PackageInfo();
        glm.packageName = "com.bosch.glm100C";
        shadowOf(app.getPackageManager()).installPackage(glm);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProjectModel legacy = new ProjectModel();
        legacy.setName("Old flat");
        // A legacy project is written under files/GLM measure&document/projects/<id>, the location
        // the import is expected to read from.
        File folder = new File(app.getFilesDir(), "GLM measure&document/projects/" + legacy.getIdentifier());
        folder.mkdirs();
        FileUtils.jsonToFile(legacy.toJSON(), new File(folder, "project.json"));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = projectList(launch.putExtra("LAUNCH_FROM_OLD_APP", true));
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(R.id.ll_import_glm).performClick();
        // Polls for up to 100 rounds of 50 ms for the import result dialog, idling between sleeps.
        for (int i = 0; i < 100 && main.getFragmentManager().findFragmentByTag("import_dialog") == null; i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        assertTrue(main.getFragmentManager().findFragmentByTag("import_dialog") != null);
        // After the import the project must exist in the app's own projects folder, the import
        // date must be recorded, and the list must show exactly that project.
        assertTrue(new File(app.getFilesDir(), "projects/" + legacy.getIdentifier() + "/project.json").exists());
        assertTrue(Session.getSession().getGLMImportDate(app) > 0);
        assertEquals(1, list(main).getAdapter().getItemCount());
    }

    /** The import's success message is still shown as such when the system restores the killed app. */
    @Test
    public void importMessageSurvivesRestore() throws Exception {
        Session.getSession().setEULAPopupDialogStatus(RuntimeEnvironment.getApplication(), true);
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        list.get().onImportSuccess(true, "GLM measure&document");
        Screens.idle();
        Bundle state = new Bundle();
        // State is saved between pause and stop, in the order the system uses, and a new activity
        // is then set up from that bundle.
        list.pause().saveInstanceState(state).stop();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        DialogFragment dialog = (DialogFragment) restored.getFragmentManager().findFragmentByTag("import_dialog");
        // The expected message fills both placeholders of data_transfer_successful_msg with the
        // source name.
        assertEquals(restored.getString(R.string.data_transfer_successful_msg, "GLM measure&document", "GLM measure&document"),
                ((TextView) dialog.getView().findViewById(R.id.import_msg)).getText().toString());
    }

    @Test
    public void openSettings() throws Exception {
        MainActivity main = projectList(null);
        main.findViewById(R.id.settings).performClick();
        assertTrue(Screens.follow(main) instanceof SettingsActivity);
    }

    @Test
    public void dropCameraWifiAfterInterruptedImport() throws Exception {
        ThermalApp app = (ThermalApp) RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration camera = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
        camera.SSID = "\"GTC_400C\"";
        int id = wifi.addNetwork(camera);
        wifi.enableNetwork(id, true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info is made to report the added network, so the app sees itself
        // connected to it.
        shadowOf(info).setNetworkId(id);
        shadowOf(wifi).setConnectionInfo(info);
        // The ftpClose flag in the WifiFTP preferences marks the earlier import as interrupted.
        app.getSharedPreferences("WifiFTP", Context.MODE_PRIVATE).edit().putBoolean("ftpClose", true).commit();

        projectList(null);
        // Merely launching the list must disable that network and save the Wi-Fi configuration.
        assertFalse(shadowOf(wifi).isNetworkEnabled(id));
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
    }

    @Test
    public void contactSupportByEmail() throws Exception {
        ThermalApp app = (ThermalApp) RuntimeEnvironment.getApplication();
        // A compose activity with a mailto ACTION_SENDTO filter gives the support intent a handler
        // to resolve to.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        MainActivity main = projectList(null);
        main.findViewById(R.id.icon_nav_contact_us).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped intent's data must be "mailto:" followed by the contact_us_mail_address
        // string resource.
        assertEquals("mailto:" + main.getString(R.string.contact_us_mail_address), send.getDataString());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("1.0.3"));
    }

    @Test
    public void videoTutorial() throws Exception {
        MainActivity main = projectList(null);
        main.findViewById(R.id.icon_nav_video).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.tutorials.example/videotutorial.html", view.getDataString());
    }

    @Test
    public void actionBarBluetoothIconAnimatesWhileConnecting() throws Exception {
        MainActivity main = projectList(null);
        // Status value 1 is expected to leave the Bluetooth icon's animation running once the main
        // looper has idled.
        main.connectivityStatusChanged(1);
        Screens.idle();
        ImageView icon = main.findViewById(R.id.icon_nav_bluetooth);
        assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());
    }
}
