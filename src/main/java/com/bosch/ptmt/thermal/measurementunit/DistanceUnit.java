/*
 * Maps distance units to int type codes and back. The codes do not follow declaration order
 * (Inches is 7, FeetFractionalInches 6), so lookup searches by code rather than by ordinal.
 */
package com.bosch.ptmt.thermal.measurementunit;

/**
 * Description: Enumeration class of distance measurement type.
 * <p>
 */
public enum DistanceUnit {
    Meters(1),
    Centemeters(2),
    Millimeters(3),
    Yards(4),
    Feet(5),
    Inches(7),
    FeetFractionalInches(6),
    FractionalInches(8);

    private int typeCode;

    private DistanceUnit(int typeCode) {
        this.typeCode = typeCode;
    }

    private int getTypeCode() {
        return typeCode;
    }

    /**
     * Scans values() in order and returns null when no unit has the code, for example 9 or 0.
     */
    public static DistanceUnit getDistanceUnit(int typeCode) {
        for (DistanceUnit type : values()) {
            if (type.getTypeCode() == typeCode) return type;
        }

        return null;
    }

    /**
     * True for the six plain units; only the two fractional-inch units give false.
     */
    public boolean isDecimal() {
        return this == Meters || this == Centemeters || this == Millimeters || this == Yards || this == Feet || this == Inches;
    }
}
