package com.bosch.ptmt.thermal.model.measurement;

/**
 * One cell of the measurement XLS export: a name or value, and whether it belongs to an operand
 * (sub measurement) rather than to the result.
 */
public class MeasurementValueCheck {
    private final boolean isSubMeasurement;
    private final String value;

    public MeasurementValueCheck(boolean isSubMeasurement, String value) {
        this.isSubMeasurement = isSubMeasurement;
        this.value = value;
    }

    public boolean getIsSubMeasurement() {
        return isSubMeasurement;
    }

    public String getValue() {
        return value;
    }
}
