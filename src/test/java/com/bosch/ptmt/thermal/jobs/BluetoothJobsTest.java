package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.standin.StandInLaserMeasure;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.device.BluetoothConnectedDevice;
import com.bosch.ptmt.thermal.model.device.MTSyncContainer;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.testutil.Legacy;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.BluetoothConnectionActivity;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.PictureActivity;
import com.bosch.ptmt.thermal.ui.view.PictureDrawView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.UUID;

/**
 * Bluetooth jobs. The adapter is Robolectric's; the measuring device is the
 * stand-in GLM50C (or GLM100C) on the emulated RFCOMM socket, as in AutoConnectMeasurementTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothJobsTest {

    private static final String MAC = "00:11:22:33:44:55";
    /** Waits for the device up to 1000 x 20 ms: it connects late when the machine is busy. */
    private static final int WAIT_TRIES = 1000;

    private ThermalApp app;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private StandInLaserMeasure glm;
    private Activity screen;
    private ShadowBluetoothSocket link;

    @Before
    public void setUp() throws Exception {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(MAC);
        link = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }

    /** The stand-in under this name on the emulated socket: a GLM50C (EDC) or a GLM100C (sync). */
    private void startGlm(String name, boolean edc) {
        shadowOf(device).setName(name);
        glm = new StandInLaserMeasure(link.getOutputStreamSink(), link.getInputStreamFeeder(), edc);
        glm.start();
    }

    /** The picture screen fills FileProvider's static cache of roots. */
    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            ThermalApp.getBTDeviceManager(screen).unregister();
        }
        Screens.stopScreenTimers();
        Screens.forgetFileProviderRoots();
    }

    /**
     * From the project list's Bluetooth button; Bluetooth is off, so the app asks to switch it
     * on; the scanned GLM is listed, connected and saved, then renamed and removed.
     */
    @Test
    public void scanConnectRenameRemove() throws Exception {
        startGlm("Bosch GLM50C", true);
        shadowOf(adapter).setEnabled(false);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.icon_nav_bluetooth).performClick();
        screen = Screens.start(shadowOf(main).getNextStartedActivity());
        assertTrue(screen instanceof BluetoothConnectionActivity);

        ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(3, enable.requestCode);
        shadowOf(adapter).setEnabled(true);
        shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_OK, null);

        // The system's scanner reports the GLM to the scan the screen started.
        Screens.drainAsyncTasks();
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0L));
        Screens.idle();
        ViewGroup found = screen.findViewById(R.id.device_list);
        assertEquals(View.VISIBLE, found.getVisibility());
        CheckBox row = (CheckBox) found.getChildAt(0);
        assertEquals("Bosch GLM50C", row.getText().toString());
        Screens.save(screen.getWindow().getDecorView(), "bluetooth-found");

        row.performClick();
        Screens.waitFor(WAIT_TRIES, glm::isSyncOn);
        // External storage is not mounted under Robolectric, so the app keeps its devices in files/.
        File saved = new File(app.getFilesDir(), "Devices/" + MAC + "/Device");
        assertEquals(MAC, FileUtils.jsonObjectFromFile(saved).getString("device_address"));
        SharedPreferences settings = app.getSharedPreferences(ThermalApp.class.getName(), Context.MODE_PRIVATE);
        assertEquals(MAC, settings.getString("connectedDeviceUuid", null));
        ViewGroup known = screen.findViewById(R.id.connected_device_list);
        assertEquals(1, known.getChildCount());
        Screens.save(screen.getWindow().getDecorView(), "bluetooth-connected");

        // Rename in the device's settings dialog.
        known.getChildAt(0).findViewById(R.id.settings).performClick();
        Screens.idle();
        View dialog = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("bluetoothDialog")).getView();
        ((EditText) dialog.findViewById(R.id.device_name_edit_text)).setText("Site laser");
        dialog.findViewById(R.id.saveButton).performClick();
        Screens.idle();
        JSONObject json = FileUtils.jsonObjectFromFile(saved);
        assertEquals("Site laser", json.getString("device_name"));
        assertEquals("Site laser", settings.getString("connectedDeviceName", null));

        // Remove: the saved file goes, and the app no longer remembers the device.
        known.getChildAt(0).findViewById(R.id.settings).performClick();
        Screens.idle();
        dialog = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("bluetoothDialog")).getView();
        dialog.findViewById(R.id.removeButton).performClick();
        Screens.idle();
        assertFalse(saved.exists());
        assertEquals("", settings.getString("connectedDeviceUuid", null));
        assertFalse(settings.getBoolean("saveConnectedDevice", true));
        assertFalse(ThermalApp.getBTDeviceManager(screen).isConnected());
    }

    /**
     * A laser that connects brings up the line-of-sight warning and OK closes it; with "don't
     * show again" ticked it does not come back when the laser connects again.
     */
    @Test
    public void lineOfSightWarningOnConnect() throws Exception {
        startGlm("Bosch GLM50C", true);
        shadowOf(adapter).setEnabled(true);
        screen = Screens.start(new Intent(app, BluetoothConnectionActivity.class));
        scanFindsTheLaser();
        ((ViewGroup) screen.findViewById(R.id.device_list)).getChildAt(0).performClick();
        Screens.waitFor(WAIT_TRIES, () -> ShadowDialog.getLatestDialog() != null);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.findViewById(R.id.warning_checkbox_dont_show_again).performClick();
        warning.findViewById(R.id.warning_dialog_ok_button).performClick();
        assertFalse(warning.isShowing());

        // The laser goes away and connects again on a new link (Robolectric keeps one socket until reset).
        link.getInputStreamFeeder().close();
        Screens.waitFor(WAIT_TRIES, () -> !ThermalApp.getBTDeviceManager(screen).isConnected());
        ShadowBluetoothDevice.reset();
        link = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        startGlm("Bosch GLM50C", true);
        scanFindsTheLaser();
        ((ViewGroup) screen.findViewById(R.id.connected_device_list)).getChildAt(0).findViewById(R.id.chkbxConnectedDevice).performClick();
        Screens.waitFor(WAIT_TRIES, glm::isSyncOn);
        Screens.idle();
        assertSame(warning, ShadowDialog.getLatestDialog());
    }

    /** The system's scanner reports the GLM to the scan the screen started. */
    private void scanFindsTheLaser() throws Exception {
        Screens.drainAsyncTasks();
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0L));
        Screens.idle();
    }

    /** Declining to switch Bluetooth on closes the device screen. */
    @Test
    public void decliningBluetoothClosesTheScreen() throws Exception {
        shadowOf(adapter).setEnabled(false);
        screen = Screens.start(new Intent(app, BluetoothConnectionActivity.class));
        ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    /** A saved device cannot take the name another saved device has. */
    @Test
    public void renameToAnotherDevicesNameIsRefused() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothConnectedDevice saved = new BluetoothConnectedDevice();
        saved.init(app);
        saved.addBtDevice(app, device("AA:BB:CC:DD:EE:01", "Bosch GLM50C"));
        saved.addBtDevice(app, device("AA:BB:CC:DD:EE:02", "Bosch GLM100C"));
        screen = Screens.start(new Intent(app, BluetoothConnectionActivity.class));
        ViewGroup known = screen.findViewById(R.id.connected_device_list);
        assertEquals(2, known.getChildCount());
        View first = known.getChildAt(0);
        String other = ((CheckBox) known.getChildAt(1).findViewById(R.id.chkbxConnectedDevice)).getText().toString();
        first.findViewById(R.id.settings).performClick();
        Screens.idle();
        View dialog = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("bluetoothDialog")).getView();
        ((EditText) dialog.findViewById(R.id.device_name_edit_text)).setText(other);
        dialog.findViewById(R.id.saveButton).performClick();
        Screens.idle();
        assertEquals(screen.getString(R.string.device_settings_same_name_alert_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String address = (String) first.findViewById(R.id.chkbxConnectedDevice).getTag();
        JSONObject json = FileUtils.jsonObjectFromFile(new File(app.getFilesDir(), "Devices/" + address + "/Device"));
        assertFalse(other.equals(json.getString("device_name")));
    }

    private static BluetoothConnectedDevice device(String address, String name) {
        BluetoothConnectedDevice device = new BluetoothConnectedDevice();
        device.setMacAddress(address);
        device.setName(name);
        return device;
    }

    /**
     * A picture from an older app is open when the remembered GLM connects by itself; the
     * device's state reaches the screen as the app's SYNC_CONTAINER_RECEIVED broadcast, and its
     * measurement becomes the length of the line the user drew. Switching the device off is
     * announced as DEVICE_DISCONNECTED.
     */
    @Test
    public void measurementReachesThePicture() throws Exception {
        startGlm("Bosch GLM50C", true);
        shadowOf(adapter).setEnabled(true);
        ProjectModel project = ProjectManagerImpl.newInstance(app).createProjectWithName("House");
        ThermalApp.saveSelectedProjID(project.getIdentifier());
        PictureModel picture = Legacy.picture(ProjectManagerImpl.newInstance(app), project);
        Activity attachScreen = Screens.start(Legacy.toDoAttachedTo(app, picture.getIdentifier()));
        // The GLM was connected before, so the app remembers it.
        ThermalApp.getSettingsManager(attachScreen).getAppSettings().setConnectedDevice(MAC, "Bosch GLM50C");
        screen = Legacy.openAttached(attachScreen);
        assertTrue(screen instanceof PictureActivity);
        Screens.waitFor(WAIT_TRIES, glm::isSyncOn);
        assertNotNull(Screens.sent("BT_DEVICE_CONNECTED"));
        PictureDrawView drawView = screen.findViewById(R.id.glm_picture_draw_view);
        // The device's state (single distance, mode 1) arrives as the broadcast.
        Screens.waitFor(WAIT_TRIES, () -> drawView.getPreviousMeasurementMode() == 1);

        screen.findViewById(R.id.menu_create).performClick();
        screen.findViewById(R.id.menu_create_marker).performClick();
        Screens.idle();
        Screens.drag(drawView, 80, 200, 240, 260);
        WallLineModel line = drawView.getSelectedWallLine();
        assertNotNull(line);

        glm.measure(1, 3.25f, 3.25f, 0f);
        Screens.waitFor(WAIT_TRIES, () -> line.getMeasureLength1() > 0);
        assertEquals(3250f, line.getMeasureLength1(), 0.5f);
        MTSyncContainer state = (MTSyncContainer) Screens.sent("SYNC_CONTAINER_RECEIVED").getSerializableExtra("SYNC_CONTAINER");
        assertEquals(3.25f, state.getResult(), 0f);
        Screens.save(screen.getWindow().getDecorView(), "picture-glm-length");

        link.getInputStreamFeeder().close();
        Screens.waitFor(WAIT_TRIES, () -> Screens.sent("DEVICE_DISCONNECTED") != null);
    }

    /**
     * A GLM100 (sync messages), connected from the Bluetooth screen: its measurement
     * reaches the open picture as SYNC_CONTAINER_RECEIVED and becomes the drawn line's length.
     */
    @Test
    public void glm100MeasurementReachesThePicture() throws Exception {
        startGlm("Bosch GLM100C", false);
        shadowOf(adapter).setEnabled(true);
        Activity devices = Screens.start(new Intent(app, BluetoothConnectionActivity.class));
        Screens.drainAsyncTasks();
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0L));
        Screens.idle();
        ((ViewGroup) devices.findViewById(R.id.device_list)).getChildAt(0).performClick();
        Screens.waitFor(WAIT_TRIES, glm::isSyncOn);

        ProjectModel project = ProjectManagerImpl.newInstance(app).createProjectWithName("House");
        ThermalApp.saveSelectedProjID(project.getIdentifier());
        PictureModel picture = Legacy.picture(ProjectManagerImpl.newInstance(app), project);
        screen = Legacy.openAttached(Screens.start(Legacy.toDoAttachedTo(app, picture.getIdentifier())));
        PictureDrawView drawView = screen.findViewById(R.id.glm_picture_draw_view);
        screen.findViewById(R.id.menu_create).performClick();
        screen.findViewById(R.id.menu_create_marker).performClick();
        Screens.idle();
        Screens.drag(drawView, 80, 200, 240, 260);
        WallLineModel line = drawView.getSelectedWallLine();

        glm.measure(1, 2.75f, 2.75f, 0f);
        Screens.waitFor(WAIT_TRIES, () -> line.getMeasureLength1() > 0);
        assertEquals(2750f, line.getMeasureLength1(), 0.5f);
        MTSyncContainer state = (MTSyncContainer) Screens.sent("SYNC_CONTAINER_RECEIVED").getSerializableExtra("SYNC_CONTAINER");
        assertEquals(2.75f, state.getResult(), 0f);
    }
}
