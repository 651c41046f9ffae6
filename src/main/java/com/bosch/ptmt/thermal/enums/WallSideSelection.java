package com.bosch.ptmt.thermal.enums;

/**
 * The two faces of a wall. The value travels as an int Intent extra.
 */
public enum WallSideSelection {
    First(0),
    Second(1);

    private int value;

    /*static method to get state from INTEGER VALUES*/
    public static WallSideSelection fromValue(int value) {
        for (WallSideSelection state : WallSideSelection.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        // Unknown values fall back to the first side.
        return WallSideSelection.First;
    }

    WallSideSelection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
