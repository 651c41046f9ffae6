/*
 * NONE plus three sub-measurement slots whose code equals the slot number. fromValue returns NONE
 * for any other code, e.g. 4 or -1.
 */
package com.bosch.ptmt.thermal.enums;

public enum SubMeasurementItemType {
    NONE(0),
    SUB_MEASUREMENT_1(1),
    SUB_MEASUREMENT_2(2),
    SUB_MEASUREMENT_3(3);

    private int value;

    /*static method to get state from INTEGER VALUES*/
    public static SubMeasurementItemType fromValue(int value) {
        for (SubMeasurementItemType type : SubMeasurementItemType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return SubMeasurementItemType.NONE;
    }

    SubMeasurementItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
