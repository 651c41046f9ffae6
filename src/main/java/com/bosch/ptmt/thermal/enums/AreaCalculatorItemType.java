/*
 * Names the three area-calculator input fields with codes 1 to 3. fromValue falls back to
 * itemWidth for any other code, so 0 or 4 is read as width.
 */
package com.bosch.ptmt.thermal.enums;

public enum AreaCalculatorItemType {


    itemWidth(1),
    itemHeight(2),
    itemQty(3);

    private int value;

    /*static method to get state from INTEGER VALUES*/
    public static AreaCalculatorItemType fromValue(int value) {
        for (AreaCalculatorItemType state : AreaCalculatorItemType.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return AreaCalculatorItemType.itemWidth;
    }

    AreaCalculatorItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
