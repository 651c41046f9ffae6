/*
 * Gives three import sources codes 1 to 3. fromValue scans the constants and returns
 * GLM_measure_and_document for any unmatched code, such as 0.
 */
package com.bosch.ptmt.thermal.enums;

public enum DataMergeItemType {


    GLM_measure_and_document(1),
    GIS_measure_and_document(2),
    GLM_floor_plan(3);

    private int value;

    /*static method to get state from INTEGER VALUES*/
    public static DataMergeItemType fromValue(int value) {
        for (DataMergeItemType state : DataMergeItemType.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return DataMergeItemType.GLM_measure_and_document;
    }

    DataMergeItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
