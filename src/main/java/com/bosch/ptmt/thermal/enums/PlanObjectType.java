/*
 * Plan object kinds with two codes: fromValue(1) returns Stairs, and any other value, including 0,
 * returns None.
 */
package com.bosch.ptmt.thermal.enums;

public enum  PlanObjectType {
    None(0),
    Stairs(1);

    private int value;

    /*static method to get state from INTEGER VALUES*/
    public static PlanObjectType fromValue(int value) {
        for (PlanObjectType state : PlanObjectType.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return None;
    }

    PlanObjectType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
