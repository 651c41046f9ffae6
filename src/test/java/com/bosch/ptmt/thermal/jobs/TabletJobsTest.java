/*
 * Drives the app's tablet screens end to end under Robolectric in a landscape sw800dp
 * configuration, and checks what each flow writes to disk and which activities or services it
 * starts. Most tests open the project overview through the overview helper, which saves the
 * project's id as the selected one before starting RetrieveCustomerData; openRow then lays out the
 * overview's row list so a row can be tapped. Dialogs are looked up by fragment tag after
 * Screens.idle, and stored results are read back as JSON from the app's files directory. The Wi-Fi
 * and thermal-import tests fake the network with a shadowed WifiManager connection and a local FTP
 * server.
 */
package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.TealiumHelper;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.device.WifiConnectedDevice;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.service.project.PDFExportService;
import com.bosch.ptmt.thermal.service.project.ThermalImportService;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.NoteActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.activity.SplashScreenActivity;
import com.bosch.ptmt.thermal.ui.activity.ToDoActivity;
import com.bosch.ptmt.thermal.ui.fragment.EditCustomerDataTablet;
import com.bosch.ptmt.thermal.ui.fragment.ProjectExportChooserDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.SettingsDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.ThermalImagesImportFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.AnalyticsConsentDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.WifiInfoDetailFragment;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The tablet variants of jobs A-H: a 10 inch tablet in landscape, so the sw600dp resources apply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletJobsTest {

    /**
     * Reads the project back from disk instead of memory, so assertions see exactly what the app
     * wrote to projects/<id>/project.json under the activity's files directory.
     */
    private static ProjectModel saved(Activity activity, String id) {
        File file = new File(activity.getFilesDir(), "projects/" + id + "/project.json");
        return ProjectModel.fromJSON(FileUtils.jsonObjectFromFile(file));
    }

    /**
     * JUnit runs this after every test, passed or failed, so Screens.forgetFileProviderRoots
     * always runs before the next test starts.
     */
    @After
    public void forgetFileProviderRoots() throws Exception {
        Screens.forgetFileProviderRoots();
    }

    /**
     * Starts from the package's launcher intent, as the home screen would, so the splash activity
     * comes first. On a tablet the splash must request sensor landscape, while the main screen it
     * hands over to leaves orientation unspecified. With one saved project the grid holds one item
     * in 5 columns in landscape.
     */
    @Test
    public void a1b1_startOnTabletShowsProjectGrid() throws Exception {
        ThermalApp app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        ProjectsJobsTest.project("Attic");
        Activity splash = Screens.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(DeviceUtils.isTablet(splash));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, splash.getRequestedOrientation());
        assertTrue(splash instanceof SplashScreenActivity);
        MainActivity main = (MainActivity) Screens.follow(splash);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
        RecyclerView list = main.findViewById(R.id.projectListRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // A leading + adds to the current qualifiers, so the sw800dp size stays and only the
        // orientation becomes portrait; a new MainActivity is started so it inflates under that
        // configuration, where the grid has 3 columns.
        RuntimeEnvironment.setQualifiers("+port");
        main = (MainActivity) Screens.start(new Intent(app, MainActivity.class));
        list = main.findViewById(R.id.projectListRecyclerView);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    /**
     * Creates a project through the create dialog, whose confirm button has the id
     * button_renameProject, then edits customer data in the tablet dialog. The contact person is
     * typed as " ACME " but stored as "ACME", so the save path trims input, and that field is read
     * back through getCustomerName.
     */
    @Test
    public void b2c2_createProjectAndEditCustomerDataInTheTabletDialog() throws Exception {
        MainActivity main = ProjectsJobsTest.projectList(null);
        main.findViewById(R.id.btn_create_project).performClick();
        Screens.idle();
        DialogFragment create = (DialogFragment) main.getFragmentManager().findFragmentByTag("projectDialog");
        ((EditText) create.getView().findViewById(R.id.project_edit_text)).setText("Attic");
        create.getView().findViewById(R.id.button_renameProject).performClick();
        // Confirming the dialog opens the project overview, and the new project becomes the
        // selected one, whose id is read next.
        RetrieveCustomerData overview = (RetrieveCustomerData) Screens.follow(main);
        String id = ThermalApp.getSelectedprojID();

        overview.findViewById(R.id.btn_edit_project).performClick();
        Screens.idle();
        EditCustomerDataTablet edit = (EditCustomerDataTablet) overview.getFragmentManager().findFragmentByTag("dialog");
        Screens.save(edit.getDialog().getWindow().getDecorView(), "tablet-edit-customer");
        ((EditText) edit.getDialog().findViewById(R.id.editConatctPerson)).setText(" ACME ");
        ((EditText) edit.getDialog().findViewById(R.id.editCity)).setText("Stuttgart");
        // create_project_option is the button that saves the edited data, which the following
        // lines read back from disk.
        edit.getDialog().findViewById(R.id.create_project_option).performClick();
        Screens.idle();
        ProjectModel stored = saved(overview, id);
        assertEquals("Attic", stored.getName());
        assertEquals("ACME", stored.getCustomerName());
        assertEquals("Stuttgart", stored.getCity());
        // The overview restarts itself and shows the saved customer.
        assertTrue(overview.isFinishing());
        // Following the finishing overview yields the activity it started: a new
        // RetrieveCustomerData whose client field shows the trimmed name.
        Activity again = Screens.follow(overview);
        assertTrue(again instanceof RetrieveCustomerData);
        assertEquals("ACME", ((TextView) again.findViewById(R.id.detailsClient)).getText().toString());
    }

    @Test
    public void renameProjectInTheTabletDialog() throws Exception {
        // Only the project name field is changed; saving must write the new name to project.json
        // under the same identifier.
        ProjectModel project = ProjectsJobsTest.project("Attic");
        Activity overview = overview(project);
        overview.findViewById(R.id.btn_edit_project).performClick();
        Screens.idle();
        EditCustomerDataTablet edit = (EditCustomerDataTablet) overview.getFragmentManager().findFragmentByTag("dialog");
        ((EditText) edit.getDialog().findViewById(R.id.editText_ProjectName)).setText("Loft");
        edit.getDialog().findViewById(R.id.create_project_option).performClick();
        Screens.idle();
        assertEquals("Loft", saved(overview, project.getIdentifier()).getName());
    }

    /** The overview the app opens for a selected project. */
    private static Activity overview(ProjectModel project) throws Exception {
        ThermalApp app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        // The intent carries no project extra, so the project shown is the one whose id is saved
        // as selected just before the start.
        ThermalApp.saveSelectedProjID(project.getIdentifier());
        return Screens.start(new Intent(app, RetrieveCustomerData.class));
    }

    /** Project overview of a new project on the tablet, then one of its rows (1 notes, 2 to-dos). */
    private static Activity openRow(int row) throws Exception {
        Activity overview = overview(ProjectsJobsTest.project("House"));
        RecyclerView rows = overview.findViewById(R.id.projectDetailsRecyclerView);
        // A RecyclerView creates no view holders until it is measured and laid out, so it is given
        // the 1280 x 800 landscape screen size; without this findViewHolderForAdapterPosition
        // returns null. As the tests use them, row 0 leads to thermal images, 1 to notes and 2 to
        // to-dos.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1280, 800);
        // The click goes to the row's projectpartLayout child, not to the item view itself.
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.projectpartLayout).performClick();
        Screens.idle();
        return overview;
    }

    /** The one JSON file a project keeps in a folder ("notes", "todos"), read back. */
    private static String onlySaved(Activity activity, String folder) throws Exception {
        // Lists only .json files in the selected project's folder and fails unless exactly one
        // exists, so a missing or duplicate save is caught; the content is returned as text for a
        // contains check on the new id.
        File[] files = new File(activity.getFilesDir(), "projects/" + ThermalApp.getSelectedprojID() + "/" + folder)
                .listFiles((dir, name) -> name.endsWith(".json"));
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()));
    }

    /**
     * Pressing create in the notes row must both write the new note's JSON and start NoteActivity
     * with the created flag and the note's id. The id is searched for in the saved file, so the
     * intent and the stored note must agree; the intent is then started to prove NoteActivity
     * opens from it.
     */
    @Test
    public void createNoteOnTablet() throws Exception {
        Activity overview = openRow(1);
        overview.findViewById(R.id.btn_create_note).performClick();
        Intent started = shadowOf(overview).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_CREATED", false));
        String id = started.getStringExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID");
        assertTrue(onlySaved(overview, "notes").contains(id));
        assertTrue(Screens.start(started) instanceof NoteActivity);
    }

    @Test
    public void createToDoOnTablet() throws Exception {
        Activity overview = openRow(2);
        overview.findViewById(R.id.btn_create_todo).performClick();
        Intent started = shadowOf(overview).getNextStartedActivity();
        assertEquals(ToDoActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_CREATED", false));
        String id = started.getStringExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID");
        assertTrue(onlySaved(overview, "todos").contains(id));
        assertTrue(Screens.start(started) instanceof ToDoActivity);
    }

    /**
     * Opens settings from a note screen. Toggling the temperature unit switch and saving sets
     * swapTemperatureUnit to true in the private preferences file named after ThermalApp; the
     * default false passed to getBoolean makes the check fail if the key was never written.
     */
    @Test
    public void h1a3_tabletSettingsAndConsentDialogs() throws Exception {
        Activity overview = openRow(1);
        overview.findViewById(R.id.btn_create_note).performClick();
        Activity note = Screens.start(shadowOf(overview).getNextStartedActivity());
        note.findViewById(R.id.btn_nav_settings).performClick();
        Screens.idle();
        SettingsDialogFragment settings = (SettingsDialogFragment) note.getFragmentManager()
                .findFragmentByTag(SettingsDialogFragment.class.getName());
        Screens.save(settings.getDialog().getWindow().getDecorView(), "tablet-settings");
        settings.getDialog().findViewById(R.id.switch_temperature_unit).performClick();
        settings.getDialog().findViewById(R.id.settings_button_save).performClick();
        Screens.idle();
        SharedPreferences prefs = note.getSharedPreferences("com.bosch.ptmt.thermal.app.ThermalApp", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("swapTemperatureUnit", false));

        // Usage data row: the consent dialog; Save applies its switch (left off) to consent and the setting, and reopens settings.
        note.findViewById(R.id.btn_nav_settings).performClick();
        Screens.idle();
        settings = (SettingsDialogFragment) note.getFragmentManager().findFragmentByTag(SettingsDialogFragment.class.getName());
        settings.getDialog().findViewById(R.id.usage_data_settings_layout).performClick();
        Screens.idle();
        AnalyticsConsentDialogFragment consent = (AnalyticsConsentDialogFragment) note.getFragmentManager()
                .findFragmentByTag(AnalyticsConsentDialogFragment.class.getName());
        // isCancelable is false, so back presses and outside touches do not dismiss the consent
        // dialog.
        assertTrue(!consent.isCancelable());
        consent.getDialog().findViewById(R.id.analytics_button_save).performClick();
        Screens.idle();
        // With the switch left off, saving records the consent status notConsented and writes
        // false to showChangeUsageData; the default true passed to getBoolean makes the check fail
        // if that write is missing.
        assertEquals("notConsented", TealiumHelper.getConsentManager().getUserConsentStatus());
        assertTrue(!prefs.getBoolean("showChangeUsageData", true));
        // The settings dialog must be showing again once the consent dialog closes.
        assertTrue(note.getFragmentManager().findFragmentByTag(SettingsDialogFragment.class.getName()) != null);
    }

    /**
     * Exports a project with one text note from the overview's share button. The export button
     * stays disabled until something is chosen, and choosing all enables it. Pressing it starts
     * PDFExportService with the project id, the project-level flag and the note ids in a list,
     * here just the one note.
     */
    @Test
    public void exportProjectInTheTabletChooserDialog() throws Exception {
        ProjectModel project = ProjectsJobsTest.project("Garage");
        NoteModel note = new NoteModel("Leak", null, NoteType.Text, null, null, null, "0");
        project.addNote(note);
        // The note is added in memory only, so the project is saved again so that the note is
        // stored before the overview opens.
        ProjectManagerImpl.newInstance(RuntimeEnvironment.getApplication()).saveProject(project);
        Activity overview = overview(project);
        overview.findViewById(R.id.share_project_customer).performClick();
        Screens.idle();
        ProjectExportChooserDialogFragment chooser = (ProjectExportChooserDialogFragment) overview.getFragmentManager()
                .findFragmentByTag("exportDialog");
        View export = chooser.getDialog().findViewById(R.id.export_calculate);
        assertTrue(!export.isEnabled());
        chooser.getDialog().findViewById(R.id.export_choose_all).performClick();
        Screens.idle();
        Screens.save(chooser.getDialog().getWindow().getDecorView(), "tablet-export-chooser");
        assertTrue(export.isEnabled());
        export.performClick();
        Screens.idle();
        Intent service = shadowOf(overview).getNextStartedService();
        assertEquals(PDFExportService.class.getName(), service.getComponent().getClassName());
        assertEquals(project.getIdentifier(), service.getStringExtra("ProjectID"));
        assertTrue(service.getBooleanExtra("isProjectLevelExport", false));
        assertEquals(Arrays.asList(note.getIdentifier()), service.getStringArrayListExtra("sortedNotes"));

        // The PDF written, the chooser shares it once and closes.
        Screens.runService(service);
        Intent share = shadowOf(overview).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals("Garage", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(shadowOf(overview).getNextStartedActivity());
        assertNull(overview.getFragmentManager().findFragmentByTag("exportDialog"));
    }

    /** The tablet joins a Wi-Fi network. */
    private static void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Android reports the connected SSID only with location permission and location enabled, so
     * both are set before the note screen starts. The Wi-Fi icon's bubble is looked up after the
     * main looper clock is advanced 200 ms, so delayed posts have run.
     */
    @Test
    public void connectToCameraWifiInTheTabletBubble() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        joinWifi("HomeNet");
        Activity overview = openRow(1);
        overview.findViewById(R.id.btn_create_note).performClick();
        // Built with an ActivityController instead of Screens.start, so the test itself can drive
        // pause, stop, restart and resume around the visit to the system settings.
        ActivityController<NoteActivity> screen =
                Robolectric.buildActivity(NoteActivity.class, shadowOf(overview).getNextStartedActivity()).setup();
        FragmentActivity note = screen.get();
        note.findViewById(R.id.icon_nav_wifi).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        WifiInfoDetailFragment bubble = (WifiInfoDetailFragment) note.getSupportFragmentManager().findFragmentByTag("BubbleDialog");
        Screens.save(bubble.getDialog().getWindow().getDecorView(), "tablet-wifi-bubble");

        bubble.getView().findViewById(R.id.btn_settings_wifi).performClick();
        // The settings button starts the system Wi-Fi settings for a result; the shadow records
        // the intent without opening anything.
        Intent settings = shadowOf(note).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        screen.pause().stop(); // the system's Wi-Fi settings are in front
        // The connection switches to the camera's SSID while the note screen is stopped. RESULT_OK
        // is then delivered as if the user came back from settings, and restart and resume run the
        // screen's return path.
        joinWifi("GTC_400C_0815");
        shadowOf(note).receiveResult(settings, Activity.RESULT_OK, null);
        screen.restart().resume();
        Screens.idle();
        // A fresh WifiConnectedDevice, initialised from the activity, reads back what the app
        // stored: exactly one device whose SSID contains the joined network's name.
        WifiConnectedDevice saved = new WifiConnectedDevice();
        saved.init(note);
        assertEquals(1, saved.getWifiDevices().size());
        assertTrue(saved.getWifiDevices().get(0).getSsid().contains("GTC_400C_0815"));
        assertNull(bubble.getDialog()); // joined the camera: the bubble has closed
        // Reopening the bubble must list that stored device as one child row.
        note.findViewById(R.id.icon_nav_wifi).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        bubble = (WifiInfoDetailFragment) note.getSupportFragmentManager().findFragmentByTag("BubbleDialog");
        assertEquals(1, ((LinearLayout) bubble.getView().findViewById(R.id.connected_device_list_wifi)).getChildCount());
    }

    @Test
    public void importThermalImagesInTheTabletDialog() throws Exception {
        // The camera: a local FTP server holding IMAGE/ with one X/Y pair.
        FakeFtpServer camera = new FakeFtpServer();
        // Both files get the same small JPEG bytes; the names differ only in the X or Y letter
        // that pairs them.
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/IMAGE"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        for (String name : new String[]{"RB00001X.JPG", "RB00001Y.JPG"}) {
            FileEntry file = new FileEntry("/IMAGE/" + name);
            file.setContents(jpeg.toByteArray());
            files.add(file);
        }
        camera.setFileSystem(files);
        camera.addUserAccount(new UserAccount("<FTP_USER>", "<FTP_PASSWORD>", "/"));
        // Port 0 lets the server pick a free port, which is read back after start and published
        // with the loopback host as system properties. The finally block stops the server and
        // clears both properties, even if an assertion fails.
        camera.setServerControlPort(0);
        camera.start();
        System.setProperty("thermal.ftp.host", "127.0.0.1");
        System.setProperty("thermal.ftp.port", String.valueOf(camera.getServerControlPort()));
        try {
            joinWifi("GTC_400C_0815");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity overview = openRow(0);
            overview.findViewById(R.id.btn_add_thermal_image).performClick();
            Screens.idle();
            ThermalImagesImportFragment importer = (ThermalImagesImportFragment) overview.getFragmentManager()
                    .findFragmentByTag("thermal_image_dialog");
            ExpandableListView chooser = importer.getView().findViewById(R.id.grid_thermal_images);
            // Polls up to 200 times at 50 ms, about 10 seconds, until the list gets an adapter; if
            // it never does, the next line fails on a null adapter.
            for (int i = 0; i < 200 && chooser.getExpandableListAdapter() == null; i++) {
                Thread.sleep(50); // login, listing and download run on their own threads
                Screens.idle();
            }
            // The X/Y pair is listed as a single group.
            assertEquals(1, chooser.getExpandableListAdapter().getGroupCount());
            Screens.save(importer.getDialog().getWindow().getDecorView(), "tablet-thermal-import");
            importer.getView().findViewById(R.id.btn_selectAll).performClick();
            importer.getView().findViewById(R.id.btn_import).performClick();
            // Select all and import start ThermalImportService; buildIntentService runs its
            // handler synchronously on this thread, after which the import dialog must be gone.
            Intent service = shadowOf(overview).getNextStartedService();
            assertEquals(ThermalImportService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildIntentService(ThermalImportService.class, service).handleIntent();
            Screens.idle();
            assertTrue(overview.getFragmentManager().findFragmentByTag("thermal_image_dialog") == null);

            // The project is read again through the manager: its first picture must be a thermal
            // one, with the connected network's SSID as device name and its file present on disk.
            ProjectModel stored = ProjectManagerImpl.newInstance(overview).getProjectById(ThermalApp.getSelectedprojID());
            PictureModel picture = stored.getPictures().get(0);
            assertTrue(picture.isThermalPicture());
            assertEquals("GTC_400C_0815", picture.getDeviceName());
            assertTrue(new File(picture.getPathToPicture()).exists());
        } finally {
            camera.stop();
            System.clearProperty("thermal.ftp.host");
            System.clearProperty("thermal.ftp.port");
        }
    }
}
