/*
 * Three crosshair note kinds, with an ordinal lookup that falls back to None.
 */
package com.bosch.ptmt.thermal.model.crosshair;

public enum CrossHairType {
    None, Text, Image;

    public static CrossHairType fromOrdinal(int ordinal) {
        for(CrossHairType e : values()) {
            if(e.ordinal() == ordinal) return e;
        }
        return None;
    }
}
