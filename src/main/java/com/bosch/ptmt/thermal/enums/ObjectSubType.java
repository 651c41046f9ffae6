/*
 * Sub-variants of a placed object with codes 0 to 7, and fromValue returns None for other codes.
 * Breakthrough is 7 here but 4 in ObjectType, so the two code sets are not interchangeable.
 */
package com.bosch.ptmt.thermal.enums;

public enum  ObjectSubType {
    None(0),
    LeftUp(1),

    WingUp(2),

    RightUp(3),
    LeftDown(4),
    WingDown(5),
    RightDown(6),

    Breakthrough(7);

    private int value;

    /*static method to get state from INTEGER VALUES*/
    public static ObjectSubType fromValue(int value) {
        for (ObjectSubType state : ObjectSubType.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return ObjectSubType.None;
    }

    ObjectSubType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
