/*
 * Lists the angle-tool selection states, each with an int code from 0 to 5. fromValue scans
 * values() and maps any unknown code to None, so 3 gives Point1 and 9 gives None.
 */
package com.bosch.ptmt.thermal.enums;

public enum AngleTypeSelection {
    None(0),
    STATE_TOUCH_LINE_ONE_TWO(1),
    STATE_TOUCH_LINE_TWO_THREE(2),
    Point1(3),
    Point2(4),
    Point3(5);

    private int value;

    /*static method to get state from INTEGER VALUES*/
    public static AngleTypeSelection fromValue(int value) {
        for (AngleTypeSelection state : AngleTypeSelection.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return AngleTypeSelection.None;
    }

    AngleTypeSelection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
