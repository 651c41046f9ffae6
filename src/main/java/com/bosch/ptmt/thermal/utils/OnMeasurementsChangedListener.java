/*
 * Callback that passes the measurement manager to a listener when its measurements change.
 */
package com.bosch.ptmt.thermal.utils;

import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;

/**
 * Interface for the measurementsChanged Callback
 */

public interface OnMeasurementsChangedListener
{
    void onMeasurementsChanged(MeasurementManagerImpl measurementManager);
}
