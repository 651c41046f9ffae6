/*
 * Pairs each unit with the symbol text that getSymbol returns for display.
 */
package com.bosch.ptmt.thermal.measurementunit;

public enum ThermoMeasurementUnit {
    CELSIUS("\u2103"),
    FAHRENHEIT("\u2109"),
    PERCENTAGE("%"),
    NONE("");

    private String symbol;

    ThermoMeasurementUnit(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
