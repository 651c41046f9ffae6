/*
 * Marks which part of a line a touch hit. fromValue matches exact codes only, so a combined value
 * such as 3 maps to None.
 */
package com.bosch.ptmt.thermal.enums;

public enum LineTouchPos {
    None(0),
    Start(1),
    End(2),	// != (Start | Center)!
    Center(8);

    private int value;

    public static LineTouchPos fromValue(int value) {
        for (LineTouchPos state : LineTouchPos.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return LineTouchPos.None;
    }

    LineTouchPos(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
