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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.standin.StandInLaserMeasure;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.BluetoothConnectionActivity;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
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
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Bluetooth jobs (JOBS.md §I2, §I3). The adapter is Robolectric's; the measuring device is the
 * stand-in GLM50C on the emulated RFCOMM socket, as in AutoConnectMeasurementTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothJobsTest {

    private static final String MAC = "00:11:22:33:44:55";

    private ThermalApp app;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private StandInLaserMeasure glm;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Bosch GLM50C");
        ShadowBluetoothSocket link = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        glm = new StandInLaserMeasure(link.getOutputStreamSink(), link.getInputStreamFeeder(), true);
        glm.start();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            ThermalApp.getBTDeviceManager(screen).unregister();
        }
    }

    /**
     * I2: from the project list's Bluetooth button; Bluetooth is off, so the app asks to switch it
     * on; the scanned GLM is listed, connected and saved, then renamed and removed.
     */
    @Test
    public void scanConnectRenameRemove() throws Exception {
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
        waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0L));
        Screens.idle();
        ViewGroup found = screen.findViewById(R.id.device_list);
        assertEquals(View.VISIBLE, found.getVisibility());
        CheckBox row = (CheckBox) found.getChildAt(0);
        assertEquals("Bosch GLM50C", row.getText().toString());
        Screens.save(screen.getWindow().getDecorView(), "bluetooth-found");

        row.performClick();
        waitFor(glm::isSyncOn);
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

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }
}
