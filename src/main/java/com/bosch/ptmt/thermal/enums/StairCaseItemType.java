/*
 * Names the four staircase input fields with codes 1 to 4. fromValue returns STAIRS_LENGHT for any
 * unmatched code, so 0 or 5 is treated as the length field.
 */
package com.bosch.ptmt.thermal.enums;

public enum  StairCaseItemType {


    STAIRS_LENGHT(1),
    STAIRS_WIDTH(2),
    STAIRS_STAGES(3),
    STAIRS_DIRECTION(4);

    private int value;

    /*static method to get state from INTEGER VALUES*/
    public static StairCaseItemType fromValue(int value) {
        for (StairCaseItemType state : StairCaseItemType.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return StairCaseItemType.STAIRS_LENGHT;
    }

    StairCaseItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
