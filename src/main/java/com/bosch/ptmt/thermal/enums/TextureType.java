/*
 * Texture kinds with codes None 0 and Photo 1. fromValue returns None for any other code, e.g. 2.
 */
package com.bosch.ptmt.thermal.enums;

public enum TextureType {

    None(0),
    Photo(1);

    private int value;

    public static TextureType fromValue(int value) {
        for (TextureType state : TextureType.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return TextureType.None;
    }

    TextureType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
