/*
 * Four measurement colours without explicit codes, so their ordinals run from 0 for Default to 3
 * for Red.
 */
package com.bosch.ptmt.thermal.enums;

public enum GISMeasurementColor {
    GISMeasurementColorDefault,
    GISMeasurementColorGreen,
    GISMeasurementColorOrange,
    GISMeasurementColorRed,
}
