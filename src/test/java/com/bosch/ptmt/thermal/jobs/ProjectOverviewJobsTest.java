/*
 * Robolectric tests that drive the project overview screen, which is reached by tapping a card in
 * the project list, and check what it shows, what it saves to the project's JSON file, and which
 * activities, services and broadcasts it starts. Each test begins with overview(), which saves one
 * project, opens the list through the ProjectsJobsTest helpers, taps the first card and returns
 * the resulting RetrieveCustomerData. mProject keeps that project so that saved() can read its
 * stored file back by identifier. rows() lays out the details list so that row view holders exist
 * before they are clicked. The XLS tests fill the XLSDataHolder singleton after the export service
 * is queued and before it is run. The contact tests register the Contacts provider before the
 * customer form opens.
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
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.MeasurementValueCheck;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.service.project.ImportProjectImageService;
import com.bosch.ptmt.thermal.service.project.PDFExportService;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.EntryCustomerDataPhone;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.ProjectExportOptionsChooserActivity;
import com.bosch.ptmt.thermal.ui.activity.RemoveProjectPhotoActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.fragment.ProjectDetailsFragment;
import com.bosch.ptmt.thermal.ui.fragment.RemoteMeasurementListFragment;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.XLSDataHolder;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
/** Jobs C (project overview) reached from the project list by tapping a card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectOverviewJobsTest {

    /**
     * Set by each overview() call. Tests use its identifier to find the project's project.json and
     * compare the stored values against what the form entered.
     */
    private ProjectModel mProject;

    /**
     * Same as the two-argument overview() with the project name fixed to "Garage".
     */
    private RetrieveCustomerData overview(boolean withNote) throws Exception {
        return overview("Garage", withNote);
    }

    /**
     * ProjectsJobsTest.project() has already saved the project before the customer name and note
     * are set, so this method saves it a second time to persist them before the list reads the
     * stored projects.
     */
    private RetrieveCustomerData overview(String name, boolean withNote) throws Exception {
        mProject = ProjectsJobsTest.project(name);
        mProject.setCustomerName("ACME");
        if (withNote) {
            mProject.addNote(new NoteModel("Leak", null, NoteType.Text, null, null, null, "0"));
        }
        ProjectManagerImpl.newInstance(RuntimeEnvironment.getApplication()).saveProject(mProject);
        MainActivity main = ProjectsJobsTest.projectList(null);
        // Position 0 is tapped because this test saved just this one project, so it is the first
        // card.
        ProjectsJobsTest.list(main).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.projectListCardView).performClick();
        return (RetrieveCustomerData) Screens.follow(main);
    }

    /**
     * Reads the stored file at files/projects/<id>/project.json rather than an in-memory model, so
     * assertions only pass if the screen actually wrote its changes to disk.
     */
    private static ProjectModel saved(Activity activity, String id) {
        File file = new File(activity.getFilesDir(), "projects/" + id + "/project.json");
        return ProjectModel.fromJSON(FileUtils.jsonObjectFromFile(file));
    }

    private static RecyclerView rows(Activity overview) {
        RecyclerView rows = overview.findViewById(R.id.projectDetailsRecyclerView);
        // RecyclerView creates view holders only during layout. Measuring exactly 480 by 800 and
        // laying out first lets findViewHolderForAdapterPosition return the rows instead of null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /**
     * Taps one details row, checks that the fragment with the given tag was added, goes back, and
     * checks that the details view has slid fully back to translation 0. The tag doubles as the
     * assertion message, so a failure names the row.
     */
    private static void openRow(Activity overview, int row, String tag) {
        rows(overview).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.projectpartLayout).performClick();
        Screens.idle();
        assertNotNull(tag, overview.getFragmentManager().findFragmentByTag(tag));
        // Back (the pop Activity.onBackPressed does); the details' pop-enter slide runs to its end.
        overview.getFragmentManager().popBackStackImmediate();
        // Advances the main looper clock by one second so that the queued animation frames run
        // before the translation is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View details = overview.getFragmentManager().findFragmentById(R.id.frameLayoutCustomerDetails).getView();
        assertEquals(tag, 0f, details.getTranslationX(), 0f);
    }

    @Test
    public void projectOverview() throws Exception {
        RetrieveCustomerData overview = overview(true);
        assertEquals("ACME", ((TextView) overview.findViewById(R.id.detailsClient)).getText().toString());
        RecyclerView rows = rows(overview);
        // Three rows are expected, and openRow below shows their order: thermal images at 0, notes
        // at 1, to-dos at 2.
        assertEquals(3, rows.getAdapter().getItemCount());
        // The notes row counts the single note that overview(true) added, so it shows "1".
        assertEquals("1", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.projectListCount)).getText().toString());
        openRow(overview, 0, ConstantsUtils.TAG_THERMAL_FRAGMENT);
        openRow(overview, 1, ConstantsUtils.TAG_NOTE_GRAGMENT);
        openRow(overview, 2, ConstantsUtils.TAG_TODOS_FRAGMENT);
    }

    @Test
    public void editCustomerData() throws Exception {
        RetrieveCustomerData overview = overview(false);
        overview.findViewById(R.id.btn_edit_project).performClick();
        // The form is started for a result. The "Calling Activity" extra carries 120, which is
        // also the result code the form returns below.
        Intent edit = shadowOf(overview).getNextStartedActivityForResult().intent;
        assertEquals(EntryCustomerDataPhone.class.getName(), edit.getComponent().getClassName());
        assertEquals(120, edit.getIntExtra("Calling Activity", 0));
        Activity form = Screens.start(edit);
        // The contact person field is prefilled with the customer name that overview() stored.
        assertEquals("ACME", ((EditText) form.findViewById(R.id.editConatctPerson)).getText().toString());
        ((EditText) form.findViewById(R.id.editPhone)).setText(" 0123 456 ");
        ((EditText) form.findViewById(R.id.editCity)).setText("Stuttgart");
        // The phone was entered with a leading and a trailing space. The assertions below expect
        // it stored trimmed as "0123 456".
        form.findViewById(R.id.create_project_option).performClick();
        assertTrue(form.isFinishing());
        assertEquals(120, shadowOf(form).getResultCode());
        ProjectModel stored = saved(form, mProject.getIdentifier());
        assertEquals("0123 456", stored.getPhone());
        assertEquals("Stuttgart", stored.getCity());

        // Delivering the form's result back to the overview makes it show the edited phone, in the
        // same trimmed form.
        shadowOf(overview).receiveResult(edit, 120, null);
        Screens.idle();
        assertEquals("0123 456", ((TextView) overview.findViewById(R.id.text_customer_phone_number)).getText().toString());
    }

    /** An emptied name shows "Required" and saves nothing. */
    @Test
    public void emptiedNameIsRequired() throws Exception {
        RetrieveCustomerData overview = overview(false);
        overview.findViewById(R.id.btn_edit_project).performClick();
        Activity form = Screens.start(shadowOf(overview).getNextStartedActivityForResult().intent);
        EditText name = form.findViewById(R.id.editText_ProjectName);
        // A name of only spaces counts as emptied and must trigger the required error.
        name.setText("  ");
        ((EditText) form.findViewById(R.id.editCity)).setText("Stuttgart");
        form.findViewById(R.id.create_project_option).performClick();
        assertEquals(form.getString(R.string.required), name.getError().toString());
        assertFalse(form.isFinishing());
        // Nothing is stored from the failed save: the name stays "Garage" and the city entered
        // alongside it is not written either.
        ProjectModel stored = saved(form, mProject.getIdentifier());
        assertEquals("Garage", stored.getName());
        assertFalse("Stuttgart".equals(stored.getCity()));
    }

    @Test
    public void setAndRemoveProjectPhoto() throws Exception {
        RetrieveCustomerData overview = overview(false);
        // Tapping the placeholder opens a chooser that wraps an ACTION_PICK intent.
        overview.findViewById(R.id.no_project_picture).performClick();
        Intent chooser = shadowOf(overview).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The camera app writes its photo to the EXTRA_OUTPUT file, files/project.jpeg.
        File photo = new File(overview.getFilesDir(), "project.jpeg");
        // A 40 by 30 pixel bitmap compressed as JPEG at quality 90 stands for the camera's output.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the overview has to rely on the file already
        // written at the output path. That path must reach the import service unchanged.
        shadowOf(overview).receiveResult(chooser, Activity.RESULT_OK, null);
        Intent service = shadowOf(overview).getNextStartedService();
        assertEquals(ImportProjectImageService.class.getName(), service.getComponent().getClassName());
        assertEquals(photo.getPath(), service.getStringExtra("PICTURE_PATH"));
        // handleIntent runs the service's work synchronously on the test thread, so the picture
        // path is stored before Screens.idle() lets the overview refresh.
        Robolectric.buildIntentService(ImportProjectImageService.class, service).handleIntent();
        Screens.idle();
        String path = saved(overview, mProject.getIdentifier()).getPathToPicture();
        assertTrue(path, new File(path).exists());
        assertEquals(View.VISIBLE, overview.findViewById(R.id.img_project_picture).getVisibility());

        // Again, now choosing the chooser's "remove photo" entry, which finishes at once.
        overview.findViewById(R.id.img_project_picture).performClick();
        chooser = shadowOf(overview).getNextStartedActivityForResult().intent;
        // The remove entry is the first of the chooser's initial intents. setup() creates, starts
        // and resumes the activity, and it is expected to be finishing already.
        Intent remove = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(RemoveProjectPhotoActivity.class.getName(), remove.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(RemoveProjectPhotoActivity.class, remove).setup().get().isFinishing());
        // The chooser itself reports RESULT_CANCELED, because the user picked the extra entry
        // rather than an image.
        shadowOf(overview).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // The removal is asserted only after the overview is paused. The test expects the cleared
        // picture path to be saved and the old image file deleted by then.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(overview);
        assertNull(saved(overview, mProject.getIdentifier()).getPathToPicture());
        assertFalse(new File(path).exists());
    }

    @Test
    public void exportProjectPdfFromOverview() throws Exception {
        RetrieveCustomerData overview = overview(true);
        overview.findViewById(R.id.share_project_customer).performClick();
        // The export chooser is started as a plain activity, not for a result, and on start it
        // immediately queues the PDF service for the whole project.
        Intent next = shadowOf(overview).getNextStartedActivity();
        assertEquals(ProjectExportOptionsChooserActivity.class.getName(), next.getComponent().getClassName());
        Activity chooser = Screens.start(next);
        Intent service = shadowOf(chooser).getNextStartedService();
        assertEquals(PDFExportService.class.getName(), service.getComponent().getClassName());
        assertEquals(mProject.getIdentifier(), service.getStringExtra("ProjectID"));
        assertTrue(service.getBooleanExtra("isProjectLevelExport", false));
        // The one note added by overview(true) is the only entry in the sorted note list.
        assertEquals(1, service.getStringArrayListExtra("sortedNotes").size());

        // With the thermal image list open, the same button picks images instead.
        rows(overview).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.projectpartLayout).performClick();
        Screens.idle();
        overview.findViewById(R.id.share_project_customer).performClick();
        Screens.idle();
        // The share button now opens the multi-image export fragment instead of the project export
        // chooser.
        assertNotNull(overview.getFragmentManager().findFragmentByTag(ConstantsUtils.TAG_MULTI_THERMAL_EXPORT_FRAGMENT));
    }

    /** The measurement list exported as XLS: a project name with brackets still gets its sheet. */
    @Test
    public void exportMeasurementsToXls() throws Exception {
        Screens.forgetFileProviderRoots();
        // The brackets in the project name are what this test exercises. Its only assertion is
        // that the workbook still contains exactly one sheet.
        RetrieveCustomerData overview = overview("Keller [Nord]", false);
        shadowOf(overview).clickMenuItem(R.id.action_export);
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_export_xls).performClick();
        // Polls until the application records a started service. Peeking does not consume the
        // entry, so the following getNextStartedService still returns it.
        Screens.waitFor(250, () -> shadowOf(overview.getApplication()).peekNextStartedService() != null);
        Screens.runService(shadowOf(overview.getApplication()).getNextStartedService());
        // The service announces the finished file with a PROJECT_CSV_CREATED broadcast, whose
        // CSV_FILE_PATH extra points at the XLS workbook.
        Intent created = Screens.sent("PROJECT_CSV_CREATED");
        assertNotNull(created);
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(created.getStringExtra("CSV_FILE_PATH")))) {
            assertEquals(1, book.getNumberOfSheets());
        }
    }

    /** Measurement columns of unequal length: the XLS export reports an error, not a partial sheet. */
    @Test
    public void exportUnevenMeasurementColumnsToXlsReportsError() throws Exception {
        Screens.forgetFileProviderRoots();
        RetrieveCustomerData overview = overview("Keller", false);
        shadowOf(overview).clickMenuItem(R.id.action_export);
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_export_xls).performClick();
        Screens.waitFor(250, () -> shadowOf(overview.getApplication()).peekNextStartedService() != null);
        // Two rows, the second without a type, as a measurement of a mode the type column lacks gives.
        XLSDataHolder rows = XLSDataHolder.getInstance();
        // Every column has two entries except the type column below, which has one. That mismatch
        // must make the service report an error.
        rows.setMeasurementResultValue(new ArrayList<>(Arrays.asList("1.5", "2.0")));
        rows.setMeasurementResultUnit(new ArrayList<>(Arrays.asList("m", "m")));
        rows.setMeasurementResultDate(new ArrayList<>(Arrays.asList("02/01/26", "02/01/26")));
        rows.setMeasurementResultTime(new ArrayList<>(Arrays.asList("10:00", "10:00")));
        rows.setMeasurementResultType(new ArrayList<>(Arrays.asList("Length")));
        rows.setMeasurementResultName(new ArrayList<>(Arrays.asList(new MeasurementValueCheck(false, "a"), new MeasurementValueCheck(false, "b"))));
        Screens.runService(shadowOf(overview.getApplication()).getNextStartedService());
        // Neither a created file nor a partial sheet may be announced; only the error broadcast is
        // expected.
        assertNull(Screens.sent("PROJECT_CSV_CREATED"));
        assertNotNull(Screens.sent("PROJECT_CSV_ERROR"));
    }

    /** Export the measurement list to XLS: the mail goes out only after the service wrote the sheet, with that sheet. */
    @Test
    public void exportMeasurementsToXlsMailsWrittenSheet() throws Exception {
        Screens.forgetFileProviderRoots();
        RetrieveCustomerData overview = overview("Keller", false);
        shadowOf(overview).clickMenuItem(R.id.action_export);
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_export_xls).performClick();
        // Waits for the export dialog to close, then confirms that no mail has been started yet,
        // because it must wait for the service.
        Screens.waitFor(250, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(overview).getNextStartedActivity());
        XLSDataHolder rows = XLSDataHolder.getInstance();
        // One complete row with every column of equal length, so the service can write it.
        rows.setMeasurementResultValue(new ArrayList<>(Arrays.asList("1.5")));
        rows.setMeasurementResultUnit(new ArrayList<>(Arrays.asList("m")));
        rows.setMeasurementResultDate(new ArrayList<>(Arrays.asList("02/01/26")));
        rows.setMeasurementResultTime(new ArrayList<>(Arrays.asList("10:00")));
        rows.setMeasurementResultType(new ArrayList<>(Arrays.asList("Length")));
        rows.setMeasurementResultName(new ArrayList<>(Arrays.asList(new MeasurementValueCheck(false, "a"))));
        Screens.runService(shadowOf(overview.getApplication()).getNextStartedService());
        // The mail is started only after the service has run. It must be an ACTION_SEND whose
        // attached stream's last path segment matches the written file's name.
        Intent mail = shadowOf(overview).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        File sheet = new File(Screens.sent("PROJECT_CSV_CREATED").getStringExtra("CSV_FILE_PATH"));
        assertEquals(sheet.getName(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(sheet))) {
            // The value "1.5" is expected in cell 1 of row 1 on the first sheet, showing the
            // mailed file holds the staged data.
            assertEquals("1.5", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        }
        // Called again at the end, so this test leaves no roots behind, as it did at its start.
        Screens.forgetFileProviderRoots();
    }

    /** The phone's contacts provider with one contact holding a number, an e-mail and an address. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            String kind = uri.getLastPathSegment();
            MatrixCursor c;
            if ("contacts".equals(kind)) {
                c = new MatrixCursor(new String[]{"_id", "display_name"});
                c.addRow(new Object[]{"7", "Erika Muster"});
            } else if ("postals".equals(kind)) {
                // Column names are the raw ContactsContract data columns that the StructuredPostal
                // constants map to: street, PO box (left null here), city, postcode and country.
                c = new MatrixCursor(new String[]{"data4", "data5", "data7", "data9", "data10"});
                c.addRow(new Object[]{"Hauptstr. 1", null, "Leinfelden", "70771", "Germany"});
            } else {
                c = new MatrixCursor(new String[]{"data1"});
                c.addRow(new Object[]{"phones".equals(kind) ? "0711 400" : "erika@example.org"});
            }
            return c;
        }

        /**
         * Returning true marks the provider as loaded. The write methods do nothing, because the
         * tests only read contacts.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The customer form's contact dialog, opened from the overview, with its contacts loaded. */
    private DialogFragment contactDialog() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the form's contact queries to the
        // Contacts class above. It must happen before the form starts querying.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        RetrieveCustomerData overview = overview(false);
        overview.findViewById(R.id.btn_edit_project).performClick();
        Activity form = Screens.start(shadowOf(overview).getNextStartedActivityForResult().intent);
        // Nothing in the first commit sends this request (see report); Android's answer to it is fed in.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        form.onRequestPermissionsResult(40, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.idle();
        DialogFragment dialog = (DialogFragment) form.getFragmentManager().findFragmentByTag("dialog");
        ListView contacts = dialog.getView().findViewById(R.id.contacts_list);
        // Polls for up to 100 rounds of 50 ms, about 5 seconds, idling the main looper between
        // sleeps. If the adapter never appears it still returns, and callers then fail when they
        // read the list.
        for (int i = 0; i < 100 && contacts.getAdapter() == null; i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        return dialog;
    }

    @Test
    public void importContactIntoCustomerFields() throws Exception {
        DialogFragment dialog = contactDialog();
        Activity form = dialog.getActivity();
        ListView contacts = dialog.getView().findViewById(R.id.contacts_list);
        // Position 0 is the single contact the provider returns. Confirming with OK copies its
        // name, phone, e-mail and address into the form.
        contacts.performItemClick(null, 0, 0);
        dialog.getView().findViewById(R.id.okBtn).performClick();
        Screens.idle();
        // Saving the form is what writes the imported values to project.json, which is read back
        // below.
        form.findViewById(R.id.create_project_option).performClick();
        ProjectModel stored = saved(form, mProject.getIdentifier());
        assertEquals("Erika Muster", stored.getCustomerName());
        assertEquals("0711 400", stored.getPhone());
        assertEquals("erika@example.org", stored.getEmail());
        assertEquals("Leinfelden", stored.getCity());
    }

    /** The user searches the contacts for a name that matches none, then clears the search: all contacts show again. */
    @Test
    public void clearedContactSearchShowsAllContacts() throws Exception {
        DialogFragment dialog = contactDialog();
        SearchView search = dialog.getView().findViewById(R.id.searchView);
        ListView contacts = dialog.getView().findViewById(R.id.contacts_list);
        search.setQuery("Zander", false);
        // A query matching no contact must empty the adapter.
        assertEquals(0, contacts.getAdapter().getCount());
        search.setQuery("", false);
        // Clearing the query must bring back the one contact rather than leave the list filtered.
        assertEquals(1, contacts.getAdapter().getCount());
    }

    /** The user opens the measurement list and goes back to the project details; a later GLM measurement no longer reaches the left list. */
    @Test
    public void leftMeasurementListIsNoLongerNotified() throws Exception {
        RetrieveCustomerData overview = overview(false);
        // The measurement list is put straight into the details container, without going through a
        // row tap.
        RemoteMeasurementListFragment list = new RemoteMeasurementListFragment();
        overview.getFragmentManager().beginTransaction().replace(R.id.frameLayoutCustomerDetails, list).commit();
        Screens.idle();
        // The group list is captured before its fragment is replaced, so the assertion below looks
        // at the list the user has left.
        ExpandableListView rows = list.getView().findViewById(R.id.measurement_group_list);
        overview.getFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutCustomerDetails, new ProjectDetailsFragment()).commit();
        Screens.idle();
        ((MeasurementManagerImpl) ThermalApp.getMeasurementManager(overview)).onMeasurementResult(new DistanceMeasurement());
        assertEquals(0, rows.getExpandableListAdapter().getGroupCount());
    }
}
