package com.bosch.ptmt.thermal.enums;

/**
 * Edge values are bit flags. All is 0x000F, the sum 1+2+4+8 of the four edges.
 */
public enum  UIRectEdge {

    None(0x0000),

    /*!< No border */

    Top(0x0001),

    /*!< Top border */

    Left(0x0002),

    /*!< Left border */

    Bottom(0x0004),

    /*!< Bottom border */

    Right(0x0008),

    /*!< Right border */

    All(0x000F);

    private int value;

    /*static method to get state from INTEGER VALUES*/
    public static UIRectEdge fromValue(int value) {
        for (UIRectEdge state : UIRectEdge.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        // Only exact values match. A combination such as Top|Left (3) is no constant and returns
        // None.
        return UIRectEdge.None;
    }

    UIRectEdge(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
