/*
 * Checks that a distance result given to the measurement manager through its Bluetooth device
 * listener side is stored and announced. A listener registered first is told exactly once. A
 * second manager, made with the same context, then finds the stored measurement with value 2.5.
 * The test runs on a plain Application, not the app's own one.
 */
package com.bosch.ptmt.thermal.measurement.impl;

import android.content.Context;

import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.measurement.IMeasurementManager;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.utils.OnMeasurementsChangedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeasurementManagerImplTest {

    @Test
    public void deviceResultBecomesStoredMeasurementAndListenersHear() {
        Context context = RuntimeEnvironment.getApplication();
        IMeasurementManager manager = MeasurementManagerImpl.newInstance(context, null);
        final AtomicInteger notified = new AtomicInteger();
        manager.registerChangedNotification(new OnMeasurementsChangedListener() {
            @Override
            public void onMeasurementsChanged(MeasurementManagerImpl measurementManager) {
                notified.incrementAndGet();
            }
        });
        DistanceMeasurement result = new DistanceMeasurement();
        result.setResultType(1);
        result.setResultValue(2.5f);

        ((IBTDeviceManager.OnBTDeviceListener) manager).onMeasurementResult(result);

        // One result gives one notification, and the cast above relies on the manager also being
        // the device listener.
        assertEquals(1, notified.get());
        // A newly created manager reads the value back, so the result is kept beyond the instance
        // that received it.
        DistanceMeasurement stored = MeasurementManagerImpl.newInstance(context, null).getMeasurements().get(0);
        assertEquals(2.5f, stored.getResultValue(), 0f);
    }
}
