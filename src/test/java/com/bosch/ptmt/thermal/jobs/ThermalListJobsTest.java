/*
 * Robolectric tests for the thermal image list inside a project overview: importing images from a
 * fake FTP camera, the Wi-Fi guidance path, and opening, renaming, deleting and sharing images.
 * listWithImages writes a saved project whose pictures are X/Y JPEG pairs built by thermalJpeg.
 * thermalList opens that project from the project list and taps its first part to show the thermal
 * fragment. rows lays out a RecyclerView so view holders exist before they are clicked. The
 * camera's address goes into the system properties thermal.ftp.host and thermal.ftp.port, which
 * tearDown clears when it stops the server, so each test sets them again before starting an
 * importer.
 */
package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.device.WifiConnectedDevice;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.service.project.PDFExportService;
import com.bosch.ptmt.thermal.service.project.ThermalImportService;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.activity.ThermalActivity;
import com.bosch.ptmt.thermal.ui.activity.ThermalImagesImportActivity;
import com.bosch.ptmt.thermal.ui.activity.WifiConnectionActivity;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** Jobs D (thermal images) in the project overview's thermal image list, phone variant. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalListJobsTest {

    /**
     * One server per test instance; startCamera fills and starts it, and tearDown stops it in
     * every test, including those that never started it.
     */
    private final FakeFtpServer mCamera = new FakeFtpServer();
    /**
     * Set by thermalList; tests use its identifier to reload the stored project and to check
     * intent extras.
     */
    private ProjectModel mProject;
    /**
     * Set on each pass of the loop in listWithImages, so with several names it holds only the last
     * image; the tests that read it pass a single name.
     */
    private PictureModel mPicture;
    /**
     * Kept so back() can pause, stop, restart and resume the same overview instance rather than
     * building a new one.
     */
    private ActivityController<RetrieveCustomerData> mOverview;

    @After
    public void tearDown() throws Exception {
        Screens.forgetFileProviderRoots();
        mCamera.stop();
        // System properties are JVM-wide, so clearing them keeps a later test from reaching this
        // test's port.
        System.clearProperty("thermal.ftp.host");
        System.clearProperty("thermal.ftp.port");
    }

    /** The overview of a new project, with its thermal image list open. */
    private RetrieveCustomerData thermalList(ProjectModel project) throws Exception {
        mProject = project;
        Activity main = ProjectsJobsTest.projectList(null);
        ProjectsJobsTest.list(main).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.projectListCardView).performClick();
        // Idles the main looper for ten seconds of virtual time, so work posted or delayed by the
        // click runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The overview is kept with its controller, so that it can be left for another screen and return.
        Intent open = shadowOf(main).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so its views exist for the
        // following findViewById calls.
        mOverview = Robolectric.buildActivity(RetrieveCustomerData.class, open).setup();
        RetrieveCustomerData overview = mOverview.get();
        // The first row of the project details is tapped; the assertion below confirms the thermal
        // fragment was added under its tag.
        rows(overview, R.id.projectDetailsRecyclerView).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.projectpartLayout).performClick();
        Screens.idle();
        assertNotNull(overview.getFragmentManager().findFragmentByTag(ConstantsUtils.TAG_THERMAL_FRAGMENT));
        return overview;
    }

    /** The thermal list of a project holding imported camera images (RB00001X.JPG and its Y.JPG, ...). */
    private RetrieveCustomerData listWithImages(String... names) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProjectModel project = ProjectsJobsTest.project("Garage");
        for (String name : names) {
            // Each picture is named after its X file; for the name RB00001 that is RB00001X.JPG.
            PictureModel image = PictureModel.newInstance(name + "X.JPG", new Date(), true);
            image.setDeviceName("GTC_400C_0815");
            // Layout is projects/<project id>/pictures/<picture id>/images, with an audios folder
            // beside images; deleteThermalImage expects the whole picture folder to go.
            File folder = new File(app.getFilesDir(), "projects/" + project.getIdentifier() + "/pictures/" + image.getIdentifier());
            File images = new File(folder, "images");
            images.mkdirs();
            for (String file : new String[]{name + "X.JPG", name + "Y.JPG"}) {
                try (FileOutputStream out = new FileOutputStream(new File(images, file))) {
                    out.write(thermalJpeg());
                }
            }
            // Both files of the pair hold identical bytes from thermalJpeg.
            image.setImagesFolder(images);
            image.setAudioFolder(new File(folder, "audios"));
            // The X file is the picture's path; importThermalImagesOverWifi finds the Y file by
            // replacing X.JPG in such a path.
            image.setPathToPicture(new File(images, name + "X.JPG").getAbsolutePath());
            project.addPictureModel(image);
            mPicture = image;
        }
        // Saved before the overview opens, so the list shows what was stored rather than this
        // in-memory model.
        ProjectManagerImpl.newInstance(app).saveProject(project);
        RetrieveCustomerData overview = thermalList(project);
        // One card per name is expected, and the list must be visible rather than the empty-state
        // note.
        assertEquals(names.length, grid(overview).getAdapter().getItemCount());
        assertTrue(grid(overview).isShown());
        return overview;
    }

    private static RecyclerView grid(Activity overview) {
        return rows(overview, R.id.thermal_list_recyclerview);
    }

    /** Opens the image card's ⋮ menu (a bottom sheet) and taps one of its entries. */
    private static void imageMenu(Activity overview, int entry) {
        // Always position 0, so with several images the menu acts on the first card.
        grid(overview).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thermal_iv_more).performClick();
        // The bottom sheet is the dialog shown most recently, so its entry can be found by id
        // right after the click.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(entry).performClick();
        Screens.idle();
    }

    /** A PDF viewer app on the phone. */
    private static void installPdfViewer() throws Exception {
        // Registers an activity with a VIEW filter for application/pdf in the shadow package
        // manager, so a PDF view intent has a handler to resolve to.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.View");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
    }

    /** The overview is left for a screen started for a result, which returns resultCode. */
    private void back(Intent started, int resultCode) {
        // Pause and stop come first, as when another screen covers the overview; the result is
        // then delivered, and restart and resume run the overview's resume path.
        mOverview.pause().stop();
        shadowOf(mOverview.get()).receiveResult(started, resultCode, null);
        mOverview.restart().resume();
        Screens.idle();
    }

    private static RecyclerView rows(Activity activity, int id) {
        // A fixed 480 x 800 px measure and layout pass makes the RecyclerView bind view holders
        // for the visible positions; without it findViewHolderForAdapterPosition can return null.
        RecyclerView rows = activity.findViewById(id);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /** The phone joins the camera's hotspot. */
    private static void joinCameraWifi(String ssid) {
        // Only the connection info's SSID is set; importThermalImagesOverWifi expects the importer
        // to show it as the device name, and HomeNet plays a network that is not the camera's.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The camera: a local FTP server holding IMAGE/ with one X/Y pair per name. */
    private void startCamera(String... names) throws Exception {
        // The fake file system holds /IMAGE with an X and a Y file for each name, both with the
        // same JPEG bytes.
        UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
        fileSystem.add(new DirectoryEntry("/IMAGE"));
        for (String name : names) {
            FileEntry x = new FileEntry("/IMAGE/" + name + "X.JPG");
            x.setContents(thermalJpeg());
            fileSystem.add(x);
            FileEntry y = new FileEntry("/IMAGE/" + name + "Y.JPG");
            y.setContents(thermalJpeg());
            fileSystem.add(y);
        }
        mCamera.setFileSystem(fileSystem);
        // The account's home is the root, so /IMAGE is reachable right after login.
        mCamera.addUserAccount(new UserAccount("test", "FTP_PASSWORD_PLACEHOLDER", "/"));
        // Port 0 lets the server take any free port, which is read back after start.
        mCamera.setServerControlPort(0);
        mCamera.start();
        // Set only after start, because getServerControlPort gives the real port only once the
        // server is listening.
        System.setProperty("thermal.ftp.host", "127.0.0.1");
        System.setProperty("thermal.ftp.port", String.valueOf(mCamera.getServerControlPort()));
    }

    @Test
    public void importThermalImagesOverWifi() throws Exception {
        startCamera("RB00001");
        joinCameraWifi("GTC_400C_0815");
        // With the camera's Wi-Fi joined and these permissions granted, the add button is expected
        // to start the importer directly; connectToCameraWifiGuided shows the dialog path instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RetrieveCustomerData overview = thermalList(ProjectsJobsTest.project("Garage"));

        overview.findViewById(R.id.btn_add_thermal_image).performClick();
        Intent start = shadowOf(overview).getNextStartedActivityForResult().intent;
        assertEquals(ThermalImagesImportActivity.class.getName(), start.getComponent().getClassName());
        Activity importer = Screens.start(start);
        assertEquals("GTC_400C_0815", ((TextView) importer.findViewById(R.id.device_name_connected)).getText().toString());
        ExpandableListView chooser = importer.findViewById(R.id.grid_thermal_images);
        // Polls for at most 200 x 50 ms, about ten seconds of real time; the sleep lets the
        // background threads run, and idle runs what they post to the main looper.
        for (int i = 0; i < 200 && chooser.getExpandableListAdapter() == null; i++) {
            Thread.sleep(50); // login, listing and download run on their own threads
            Screens.idle();
        }
        assertEquals(1, chooser.getExpandableListAdapter().getGroupCount());
        Screens.save(importer.getWindow().getDecorView(), "d1-chooser");

        // Selecting all and importing is expected to start ThermalImportService; its intent is run
        // synchronously here with handleIntent.
        importer.findViewById(R.id.selectedAllGlobal).performClick();
        importer.findViewById(R.id.btn_import).performClick();
        Intent service = shadowOf(importer).getNextStartedService();
        assertEquals(ThermalImportService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(ThermalImportService.class, service).handleIntent();
        Screens.idle();
        assertTrue(importer.isFinishing());

        // The import screen sets no result (the list's onActivityResult would take result code 111);
        // the list is rebuilt when the overview resumes.
        back(start, Activity.RESULT_CANCELED);
        RecyclerView grid = grid(overview);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("RB00001X.JPG", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txt_thermal_image_name)).getText().toString());
        Screens.save(grid, "d1-list");

        // The project is reloaded from storage to show that the import was saved, not only shown
        // in the list.
        ProjectModel stored = ProjectManagerImpl.newInstance(overview).getProjectById(mProject.getIdentifier());
        PictureModel picture = stored.getPictures().get(0);
        assertTrue(picture.isThermalPicture());
        assertEquals("GTC_400C_0815", picture.getDeviceName());
        assertTrue(new File(picture.getPathToPicture()).exists());
        // The Y file must sit beside the X file under the same name stem.
        assertTrue(new File(picture.getPathToPicture().replace("X.JPG", "Y.JPG")).exists());

        // A second import from the same camera finds nothing new and downloads nothing.
        overview.findViewById(R.id.btn_add_thermal_image).performClick();
        // The second import reuses the same camera, which still holds only RB00001.
        Activity again = Screens.start(shadowOf(overview).getNextStartedActivityForResult().intent);
        View none = again.findViewById(R.id.txtNoNewImage);
        // btnShowAll becoming visible marks the end of the listing; the loop gives up after about
        // ten seconds.
        for (int i = 0; i < 200 && !again.findViewById(R.id.btnShowAll).isShown(); i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        assertEquals(View.VISIBLE, none.getVisibility());
        // File.list returns null when the folder does not exist, so this proves no temporary
        // download folder was created.
        assertNull(new File(again.getFilesDir(), ".GTC_TEMP").list());
    }

    @Test
    public void cameraWithoutFtpServer() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port with no listener, so the importer's
        // FTP connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("thermal.ftp.host", "127.0.0.1");
        System.setProperty("thermal.ftp.port", String.valueOf(closedPort));
        joinCameraWifi("GTC_400C_0815");
        Activity importer = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ThermalImagesImportActivity.class));
        // Waits, for about ten seconds at most, until an AlertDialog is the latest dialog; the
        // failure dialog is raised after the login attempt off the main thread.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(importer.getString(R.string.ftp_connection_failed), shadowOf(failed).getMessage().toString());
        // The positive button closes the importer; its finishing state is asserted below.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(importer.isFinishing());
    }

    @Test
    public void connectToCameraWifiGuided() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Location off together with a non-camera SSID is the case that raises the WiFi_option
        // dialog on the add button.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        joinCameraWifi("HomeNet");
        RetrieveCustomerData overview = thermalList(ProjectsJobsTest.project("Garage"));

        // Not on the camera's Wi-Fi and location off: the user continues anyway ("No").
        overview.findViewById(R.id.btn_add_thermal_image).performClick();
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(overview.getString(R.string.WiFi_option), shadowOf(gps).getMessage().toString());
        // The negative button continues without turning on location, so the importer is still
        // started.
        gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        Intent start = shadowOf(overview).getNextStartedActivityForResult().intent;
        Activity importer = Screens.start(start);
        // Not on the camera's Wi-Fi, the importer finishes at once and starts
        // WifiConnectionActivity instead.
        assertTrue(importer.isFinishing());
        Intent guide = shadowOf(importer).getNextStartedActivity();
        assertEquals(WifiConnectionActivity.class.getName(), guide.getComponent().getClassName());

        Activity wifi = Screens.start(guide);
        wifi.findViewById(R.id.btn_settings_wifi).performClick();
        Intent settings = shadowOf(wifi).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // The camera network is joined before the settings result is delivered, so the Wi-Fi
        // screen sees the camera's SSID when it handles that result.
        joinCameraWifi("GTC_400C_0815");
        shadowOf(wifi).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(wifi.isFinishing());
        // A fresh WifiConnectedDevice reads the stored devices back; one saved entry for the
        // camera is expected.
        WifiConnectedDevice saved = new WifiConnectedDevice();
        saved.init(app);
        assertEquals(1, saved.getWifiDevices().size());
        // contains rather than equals, so characters around the SSID in the stored value do not
        // fail the check.
        assertTrue(saved.getWifiDevices().get(0).getSsid().contains("GTC_400C_0815"));
    }

    @Test
    public void openThermalImage() throws Exception {
        RetrieveCustomerData overview = listWithImages("RB00001");
        grid(overview).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thermalListCardView).performClick();
        Intent open = shadowOf(overview).getNextStartedActivity();
        assertEquals(ThermalActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(mPicture.getIdentifier(), open.getStringExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID"));
        assertEquals(mProject.getIdentifier(), open.getStringExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID"));
        // The default is true, so this passes only when the extra is present and explicitly false.
        assertFalse(open.getBooleanExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED", true));
    }

    @Test
    public void renameThermalImage() throws Exception {
        RetrieveCustomerData overview = listWithImages("RB00001");
        imageMenu(overview, R.id.bottom_sheet_rename);
        // The rename dialog is a DialogFragment found by the tag imageDialog.
        DialogFragment dialog = (DialogFragment) overview.getFragmentManager().findFragmentByTag("imageDialog");
        EditText name = dialog.getView().findViewById(R.id.rename_edit_text);
        // The field is prefilled without the extension, and saving appends .JPG again: Garage door
        // becomes Garage door.JPG.
        assertEquals("RB00001X", name.getText().toString());
        name.setText("Garage door");
        dialog.getView().findViewById(R.id.button_renameProject).performClick();
        Screens.idle();
        assertEquals("Garage door.JPG", ((TextView) grid(overview).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txt_thermal_image_name)).getText().toString());
        // picture.json lies in the picture folder, the parent of images, so the new name is
        // checked as stored on disk.
        File json = new File(mPicture.getImagesFolder().getParentFile(), "picture.json");
        assertEquals("Garage door.JPG", PictureModel.fromJSON(FileUtils.jsonObjectFromFile(json), 1f).getThermalName());
    }

    @Test
    public void deleteThermalImage() throws Exception {
        RetrieveCustomerData overview = listWithImages("RB00001");
        imageMenu(overview, R.id.bottom_sheet_delete);
        // Delete in the menu opens a confirmation sheet; this entry confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_delete_option).performClick();
        Screens.idle();
        assertEquals(0, grid(overview).getAdapter().getItemCount());
        // With no cards left the empty-state note is shown.
        assertEquals(View.VISIBLE, overview.findViewById(R.id.noteBackground).getVisibility());
        assertFalse(mPicture.getImagesFolder().getParentFile().exists());
        ProjectModel stored = ProjectManagerImpl.newInstance(overview).getProjectById(mProject.getIdentifier());
        assertTrue(stored.getPictures().isEmpty());
    }

    @Test
    public void shareOneImageAsPdfAndJpeg() throws Exception {
        // Installed first, so the PDF view intent started after the export finds a handler.
        installPdfViewer();
        RetrieveCustomerData overview = listWithImages("RB00001");

        imageMenu(overview, R.id.bottom_sheet_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.export_pdf_option).performClick();
        Intent service = shadowOf(overview).getNextStartedService();
        assertEquals(PDFExportService.class.getName(), service.getComponent().getClassName());
        // A single-image export sends only this picture's identifier, with isProjectLevelExport
        // explicitly false, since the default here is true.
        assertEquals(Arrays.asList(mPicture.getIdentifier()), service.getStringArrayListExtra("SortedThermalImages"));
        assertFalse(service.getBooleanExtra("isProjectLevelExport", true));
        Screens.runService(service);
        // The file name is the project name, an underscore and the thermal name, plus .pdf: Garage
        // + _ + RB00001X.JPG + .pdf.
        File file = new File(overview.getFilesDir(), "Garage_RB00001X.JPG.pdf");
        assertTrue(file.exists());
        Intent view = shadowOf(overview).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        imageMenu(overview, R.id.bottom_sheet_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.export_jpg_option).performClick();
        Intent send = shadowOf(overview).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Garage_RB00001X.JPG", send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Both files of the pair are shared, the Y file second.
        assertEquals(2, images.size());
        assertTrue(images.get(1).toString().endsWith("RB00001Y.JPG"));
        try (InputStream in = overview.getContentResolver().openInputStream(images.get(1))) {
            // 0xFF is the first byte of a JPEG start marker, so the URI opens the real image
            // bytes.
            assertEquals(0xFF, in.read()); // the camera file is shared through the FileProvider
        }
    }

    @Test
    public void exportSelectedImages() throws Exception {
        installPdfViewer();
        // Three images, of which pickAndShare skips RB00002, so two are exported.
        RetrieveCustomerData overview = listWithImages("RB00001", "RB00002", "RB00003");

        pickAndShare(overview, R.id.export_jpg_option);
        Intent send = shadowOf(overview).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(4, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size()); // two X/Y pairs
        // The export then goes back to the list; Robolectric's Activity.onBackPressed finishes the
        // activity instead of popping the fragment back stack, so the pop is done here.
        overview.getFragmentManager().popBackStackImmediate();

        pickAndShare(overview, R.id.export_pdf_option);
        Intent service = shadowOf(overview).getNextStartedService();
        assertEquals(PDFExportService.class.getName(), service.getComponent().getClassName());
        Screens.runService(service);
        // A multi-image export is named after the project alone and must contain the two picked
        // images but not RB00002.
        try (PDDocument doc = PDDocument.load(new File(overview.getFilesDir(), "Garage.pdf"))) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("RB00001X.JPG") && text.contains("RB00003X.JPG") && !text.contains("RB00002X.JPG"));
        }
        assertEquals(Intent.ACTION_VIEW, shadowOf(overview).getNextStartedActivityForResult().intent.getAction());
    }

    /** The toolbar's share button, pressed while the thermal list shows, opens the image picker; RB00001 and RB00003 are picked and shared. */
    private static void pickAndShare(Activity overview, int option) {
        // The toolbar share button opens the multi-export fragment only while the thermal list
        // shows.
        overview.findViewById(R.id.share_project_customer).performClick();
        Screens.idle();
        assertNotNull(overview.getFragmentManager().findFragmentByTag(ConstantsUtils.TAG_MULTI_THERMAL_EXPORT_FRAGMENT));
        // Laid out so that view holders exist for all three cards before they are clicked.
        RecyclerView picker = rows(overview, R.id.multi_list_recyclerview);
        for (int i = 0; i < picker.getAdapter().getItemCount(); i++) {
            View card = picker.findViewHolderForAdapterPosition(i).itemView;
            if (!((TextView) card.findViewById(R.id.txt_thermal_image_name)).getText().toString().startsWith("RB00002")) {
                // Clicking a card toggles its selection; every card except RB00002 is clicked,
                // leaving RB00001 and RB00003 selected.
                card.findViewById(R.id.thermalListCardView).performClick();
            }
        }
        overview.findViewById(R.id.btnMultiShare).performClick();
        // The share dialog offers the same PDF and JPEG options as the single-image menu.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        Screens.idle();
    }

    /** A JPEG whose first segment after the JFIF header holds the camera's metadata block. */
    static byte[] thermalJpeg() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 160 x 120 red frame compressed to JPEG at quality 90 is the visible image.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] data = jpeg.toByteArray();
        // A 60000-byte block, zero apart from the three bytes below.
        byte[] metadata = new byte[60000];
        // picture-in-picture size 320 x 240 (little-endian), after the header and the 160 x 120 frame
        metadata[38446] = 0x40;
        metadata[38447] = 0x01;
        metadata[38448] = (byte) 0xF0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, 20); // SOI and the JFIF segment
        // An APP1 marker followed by a big-endian length that counts its own two bytes: 60000 + 2
        // = 60002, written as 0xEA then 0x62; a segment holds at most 65535 bytes, so the block
        // must stay under 65533.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((metadata.length + 2) >> 8), (byte) (metadata.length + 2)});
        out.write(metadata);
        // The rest of the encoded image follows the inserted segment unchanged, so the file still
        // decodes as the red frame.
        out.write(data, 20, data.length - 20);
        return out.toByteArray();
    }
}
