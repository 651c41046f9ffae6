package com.bosch.ptmt.thermal.enums;

public enum MeasureMode {
    None(0),
    Line(1),	//!< len. line
    Area(2),	//!< area (void)
    Point2Point(6),
    Volume(3),
    Angle(4),
    Circle(5);
    private int value;

    /*static method to get state from INTEGER VALUES*/
    public static MeasureMode fromValue(int value) {
        for (MeasureMode state : MeasureMode.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        // Unknown numbers, including negatives, resolve to None.
        return MeasureMode.None;
    }

    MeasureMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
