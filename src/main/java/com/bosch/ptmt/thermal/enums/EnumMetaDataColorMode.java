/*
 * Gives seven colour palettes the codes 0 to 6, with None at 7. fromValue returns None both for 7
 * and for any code outside that range, such as -1 or 12.
 */
package com.bosch.ptmt.thermal.enums;

public enum  EnumMetaDataColorMode {


    EN_COLOR_MODE_RAINBOW_LOW(0),
    EN_COLOR_MODE_RAINBOW_HIGHMED(1),
    EN_COLOR_MODE_IRON(2),
    EN_COLOR_MODE_GREY_LINEAR(3),
    EN_COLOR_MODE_BONE(4),
    EN_COLOR_MODE_IRON_INFERNO(5),
    EN_COLOR_MODE_COOL_WARM(6),
    None(7);

    private int value;

    public static EnumMetaDataColorMode fromValue(int value) {
        for (EnumMetaDataColorMode state : EnumMetaDataColorMode.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return EnumMetaDataColorMode.None;
    }

    EnumMetaDataColorMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
