/*
 * Placed plan object kinds with codes 0 to 4. fromValue scans the constants and returns None for
 * any code it does not find, such as 5 or -1.
 */
package com.bosch.ptmt.thermal.enums;

public enum ObjectType {
    None(0),
    Door(1),
    Window(2),
    Energy(3),
    Breakthrough(4);

    private int value;

    /*static method to get state from INTEGER VALUES*/
    public static ObjectType fromValue(int value) {
        for (ObjectType state : ObjectType.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return ObjectType.None;
    }

    ObjectType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
