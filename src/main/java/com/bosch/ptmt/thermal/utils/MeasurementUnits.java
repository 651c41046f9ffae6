package com.bosch.ptmt.thermal.utils;

import com.bosch.ptmt.thermal.measurementunit.ThermoMeasurementUnit;

/**
 * Temperature unit labels for the settings switch: index 0 is Celsius, 1 is Fahrenheit.
 */
public class MeasurementUnits {

    public static String getUnit(int index) {
        return ThermoMeasurementUnit.values()[index].getSymbol();
    }
}
