package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.standin.StandInLaserMeasure;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.testutil.Legacy;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.NoteActivity;
import com.bosch.ptmt.thermal.ui.activity.PictureActivity;
import com.bosch.ptmt.thermal.ui.view.PictureDrawView;
import com.bosch.ptmt.thermal.ui.view.PicturePopupLayerView;
import com.bosch.ptmt.thermal.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.util.UUID;

/**
 * A GLM remote-controlled from the app. The adapter is
 * Robolectric's; the device is the stand-in GLM50C on the emulated RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlmRemoteJobsTest {

    /**
     * Serves as the emulated device's address, the folder name of the saved device file and the
     * address remembered as the connected device.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private ThermalApp app;
    private BluetoothDevice device;
    private StandInLaserMeasure glm;
    /**
     * Last screen a test opened; it stays null if a test fails before opening one, and tearDown
     * then skips the unregister.
     */
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        // Marks the licence popup as accepted so it does not cover the screens the tests click
        // through.
        Session.getSession().setEULAPopupDialogStatus(app, true);
        // Granted up front so the app's connect and scan calls are not stopped by runtime
        // permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        // The tablet test expects this exact text on the listed row, and pictureScreen remembers
        // the device under the same name.
        shadowOf(device).setName("Bosch GLM50C");
        ShadowBluetoothSocket link = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        glm = new StandInLaserMeasure(link.getOutputStreamSink(), link.getInputStreamFeeder(), true);
        glm.start();
    }

    /** The picture screen fills FileProvider's static cache of roots. */
    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            // Releases the device manager tied to the screen so a registered manager does not
            // carry over into the next test.
            ThermalApp.getBTDeviceManager(screen).unregister();
        }
        // Stops the screens' timers so none of them fires into the next test.
        Screens.stopScreenTimers();
        Screens.forgetFileProviderRoots();
    }

    /**
     * On a picture from an older app, with the remembered GLM connected, the user draws a line
     * and measures it from the value popover's remote control: the app switches the device to
     * distance mode and presses its measure button remotely; the device's measurement becomes the
     * line's length.
     */
    @Test
    public void remoteMeasurementFromThePicture() throws Exception {
        screen = pictureScreen();
        Screens.waitFor(250, glm::isSyncOn);
        PictureDrawView drawView = screen.findViewById(R.id.glm_picture_draw_view);
        screen.findViewById(R.id.menu_create).performClick();
        screen.findViewById(R.id.menu_create_marker).performClick();
        Screens.idle();
        // Dragging from (80,200) to (240,260) with the marker tool draws one line, which the view
        // keeps selected.
        Screens.drag(drawView, 80, 200, 240, 260);
        WallLineModel line = drawView.getSelectedWallLine();
        assertNotNull(line);
        Screens.save(screen.getWindow().getDecorView(), "glm-remote-line");
        // The select tool shows the line's value popover; its field opens the keypad with the remote button.
        screen.findViewById(R.id.menu_select).performClick();
        Screens.idle();
        View popover = ((PicturePopupLayerView) screen.findViewById(R.id.glm_picture_popup_layer)).getSelectedPopover();
        assertEquals(View.VISIBLE, popover.getVisibility());
        // Tapping the value field opens the numeric keypad, which holds the remote button.
        popover.findViewById(R.id.valueLabel).performClick();
        Screens.idle();
        View remote = popover.findViewById(R.id.remote_icon);
        // Only a visible and enabled button proves the screen sees the GLM as connected.
        assertTrue(remote.isShown() && remote.isEnabled());
        remote.performClick();
        Screens.idle();
        // The remote control opens as a dialog fragment under the tag "dialog".
        DialogFragment control = (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
        Screens.save(control.getDialog().getWindow().getDecorView(), "glm-remote-control");
        Button measure = (Button) ((ViewGroup) control.getView()).getChildAt(0);
        glm.aimAt(4.2f);
        measure.performClick(); // the laser goes on
        measure.performClick(); // the device measures
        // The reply reaches the line asynchronously, so the test waits for a non-zero length
        // before asserting.
        Screens.waitFor(250, () -> line.getMeasureLength1() > 0);
        assertEquals(4200f, line.getMeasureLength1(), 0.5f);
        // The control closes itself after the measurement is taken, which is awaited here.
        Screens.waitFor(250, () -> !control.isAdded());
        Screens.save(screen.getWindow().getDecorView(), "glm-remote-measured");
    }

    /**
     * On a tablet, the note screen's Bluetooth button opens the device popup; the scanned GLM
     * is listed and connected, renamed through the name dialog, then removed.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletDevicePopup() throws Exception {
        // The project and its note are saved through the app's manager so NoteActivity can load
        // both by the identifiers in the intent.
        ProjectModel project = ProjectManagerImpl.newInstance(app).createProjectWithName("House");
        NoteModel note = new NoteModel("Leak", null, NoteType.Text, null, null, null, "0");
        project.addNote(note);
        ProjectManagerImpl.newInstance(app).saveProject(project);
        ThermalApp.saveSelectedProjID(project.getIdentifier());
        Intent open = new Intent(app, NoteActivity.class);
        open.putExtra(NoteActivity.KEY_PROJECT_ID, project.getIdentifier());
        open.putExtra(NoteActivity.KEY_NOTE_ID, note.getIdentifier());
        // "0" matches the value given as the note's last constructor argument.
        open.putExtra(NoteActivity.KEY_ATTACHED_ID, "0");
        screen = Screens.start(open);
        screen.findViewById(R.id.icon_nav_bluetooth).performClick();
        Screens.idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View list = popup.getContentView();

        // The system's scanner reports the GLM to the scan the popup started.
        Screens.drainAsyncTasks();
        // The first registered callback is taken as the popup's scan.
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Delivers the GLM with a signal strength of -50, no scan record and a timestamp of 0.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0L));
        Screens.idle();
        ViewGroup found = list.findViewById(R.id.device_list);
        Screens.save(list, "tablet-bluetooth-found");
        // The GLM is the only scanned device, so it is the list's first row.
        CheckBox row = (CheckBox) found.getChildAt(0);
        assertEquals("Bosch GLM50C", row.getText().toString());
        row.performClick();
        Screens.waitFor(250, glm::isSyncOn);
        // Connecting saves the device as JSON under Devices/<MAC>/Device in the app's files.
        File saved = new File(app.getFilesDir(), "Devices/" + MAC + "/Device");
        assertEquals(MAC, FileUtils.jsonObjectFromFile(saved).getString("device_address"));
        ViewGroup known = list.findViewById(R.id.connected_device_list);
        assertEquals(1, known.getChildCount());

        // Rename: the device's settings pane; touching its name opens the name dialog.
        known.getChildAt(0).findViewById(R.id.settings).performClick();
        Screens.idle();
        EditText name = list.findViewById(R.id.device_name_edit_text);
        long t = SystemClock.uptimeMillis();
        // The name field reacts to a touch-down, not to a click, so a raw ACTION_DOWN at (5,5) is
        // dispatched.
        name.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Screens.idle();
        // The name dialog is found by its tag "noteDialog".
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("noteDialog");
        EditText field = dialog.getDialog().findViewById(R.id.txt_edit_note);
        field.setText("Site laser");
        // The Done action commits the new name without a button press.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.idle();
        // The name is checked in the saved device file and in the preferences, as both must
        // change.
        assertEquals("Site laser", FileUtils.jsonObjectFromFile(saved).getString("device_name"));
        SharedPreferences settings = app.getSharedPreferences(ThermalApp.class.getName(), Context.MODE_PRIVATE);
        assertEquals("Site laser", settings.getString("connectedDeviceName", null));

        // Remove: the saved device goes and the app forgets it.
        known.getChildAt(0).findViewById(R.id.settings).performClick();
        Screens.idle();
        list.findViewById(R.id.removeButtonTab).performClick();
        Screens.idle();
        assertFalse(saved.exists());
        // After removal the remembered identifier reads as an empty string rather than being
        // absent.
        assertEquals("", settings.getString("connectedDeviceUuid", null));
        assertFalse(ThermalApp.getBTDeviceManager(screen).isConnected());
    }

    /** A picture from an older app, opened from a to-do attached to it, with the GLM remembered from an earlier connection. */
    private Activity pictureScreen() throws Exception {
        ProjectModel project = ProjectManagerImpl.newInstance(app).createProjectWithName("House");
        ThermalApp.saveSelectedProjID(project.getIdentifier());
        PictureModel picture = Legacy.picture(ProjectManagerImpl.newInstance(app), project);
        // A to-do attached to the picture is opened first, because the picture screen is reached
        // from that screen.
        Activity attachScreen = Screens.start(Legacy.toDoAttachedTo(app, picture.getIdentifier()));
        // The GLM is remembered before the picture opens, so the picture screen finds a known
        // device and connects on its own.
        ThermalApp.getSettingsManager(attachScreen).getAppSettings().setConnectedDevice(MAC, "Bosch GLM50C");
        Activity picScreen = Legacy.openAttached(attachScreen);
        assertTrue(picScreen instanceof PictureActivity);
        return picScreen;
    }
}
