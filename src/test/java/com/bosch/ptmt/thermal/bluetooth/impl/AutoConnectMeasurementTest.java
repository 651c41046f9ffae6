/*
 * Runs the app's device manager against StandInLaserMeasure, wired to a Robolectric RFCOMM socket:
 * it reads what the app writes and answers through the socket's input. The test asks the manager
 * to auto-connect to the remembered address and waits until the device reports its sync switched
 * on. It then triggers a measurement and checks the values the listener receives. The listener is
 * a dynamic proxy, so only didReceiveGLMMeasurement needs handling.
 */
package com.bosch.ptmt.thermal.bluetooth.impl;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.standin.StandInLaserMeasure;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's device manager auto-connects to a remembered GLM50C, a stand-in on the emulated
 * RFCOMM socket; the controller switches its sync on, and a measurement taken on the device
 * reaches the manager's device listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectMeasurementTest {

    @Test
    public void measurementFromTheRememberedDeviceReachesTheListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ShadowBluetoothSocket link = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // The device takes the app's written bytes from the output sink and pushes its replies
        // into the input feeder, so both ends share one emulated socket.
        StandInLaserMeasure glm = new StandInLaserMeasure(link.getOutputStreamSink(), link.getInputStreamFeeder(), true);
        glm.start();

        // A blocking queue carries the measurement from the callback to the test thread, which
        // waits on it with a timeout.
        final BlockingQueue<DistanceMeasurement> received = new LinkedBlockingQueue<>();
        IBTDeviceManager manager = ThermalApp.getBTDeviceManager(activity);
        manager.addOnBTDeviceListener((IBTDeviceManager.OnBTDeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IBTDeviceManager.OnBTDeviceListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("didReceiveGLMMeasurement")) {
                        received.add((DistanceMeasurement) args[0]);
                    }
                    // Every other listener method returns null and is otherwise ignored.
                    return null;
                }));
        assertTrue(manager.startAutoConnect("00:11:22:33:44:55", "Bosch GLM50C"));
        // Up to 100 rounds, each giving 20 ms of real time to the device thread and 100 ms of
        // virtual time to the main looper so posted work runs; this is about 2 s of real waiting
        // at most.
        for (int i = 0; i < 100 && !glm.isSyncOn(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("the app did not switch the device's sync on", manager.isConnected() && glm.isSyncOn());

        glm.measure(4, 2.5f, 1.5f, 2f);
        // poll returns null after 5 s; the next line then throws NullPointerException and the test
        // fails.
        DistanceMeasurement measurement = received.poll(5, TimeUnit.SECONDS);
        // The device was given 4, 2.5, 1.5 and 2; the listener must see result type 2, result 2.5
        // and first value 1.5.
        assertEquals(2, measurement.getResultType());
        assertEquals(2.5f, measurement.getResultValue(), 0f);
        assertEquals(1.5f, measurement.getValue1(), 0f);
        // Releases the manager, as the Bluetooth jobs' tearDown also does.
        manager.unregister();
    }
}
