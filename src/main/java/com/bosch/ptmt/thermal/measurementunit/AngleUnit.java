/*
 * Lists four angle units; the constructor ignores the int given for each.
 */
package com.bosch.ptmt.thermal.measurementunit;

public enum AngleUnit {
    Degree(1),
    InchesPerFoot(2),
    MillimetersPerMeter(3),
    Percents(4);

    AngleUnit(int unit) {
    }
}
