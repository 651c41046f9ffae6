package com.bosch.ptmt.thermal.enums;

import android.content.Context;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.Converter;

/**
 * The length units offered in the settings. Lengths are kept in millimetres; the factor is the
 * number of units in one millimetre, so fromValue(1000) is 1 for m and 39.37 for in. The
 * fractional forms convert like in and ft and are printed by AppSettings as 5′ 3″ 1/2.
 * The int argument of the *Millimeter and toValue methods is the dimension: 1 for lengths, 2 for
 * areas and 3 for volumes.
 */
public enum Unit implements Converter {
    m("m", 0.001, 3, true, 0),
    cm("cm", 0.1, 1, true, 0),
    mm("mm", 1.0, 0, true, 0),
    ft("ft", 1.0 / 304.8, 3, false, 0),
    in("in", 1.0 / 25.4, 2, false, 0),
    yd("yd", 1.0 / 914.4, 3, false, 0),
    fractin("in", 1.0 / 25.4, 0, false, R.string.inch_fractions),
    ftfractin("ft", 1.0 / 304.8, 0, false, R.string.foot_inch_fractions);

    // Set by values(Context); lets toString() show the spinner label in the app language.
    private static Context sLabelContext;

    private final String shortName;
    private final double factor;
    private final int maxDecimalPlaces;
    private final boolean metric;
    private final int resId;

    Unit(String shortName, double factor, int maxDecimalPlaces, boolean metric, int resId) {
        this.shortName = shortName;
        this.factor = factor;
        this.maxDecimalPlaces = maxDecimalPlaces;
        this.metric = metric;
        this.resId = resId;
    }

    /**
     * The units for the unit spinners. The context also gives the labels that toString() shows.
     */
    public static Unit[] values(Context context) {
        if (context != null) {
            sLabelContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return values();
    }

    /**
     * Reads back what name() or toString() wrote. Anything else gives cm, the default of the
     * unit setting.
     */
    public static Unit parseName(String name) {
        if (name != null) {
            for (Unit unit : values()) {
                if (unit.name().equals(name) || unit.toString().equals(name)) {
                    return unit;
                }
            }
        }
        return cm;
    }

    @Override
    public double getFactor() {
        return factor;
    }

    /**
     * Millimetres to this unit.
     */
    @Override
    public double fromValue(double mmValue) {
        return mmValue * factor;
    }

    /**
     * A value in this unit to millimetres (mm² or mm³ for dimension 2 or 3).
     */
    @Override
    public double toValue(double value, int dimension) {
        return toMillimeter(value, dimension);
    }

    @Override
    public double toMillimeter(double value, int dimension) {
        return value / Math.pow(factor, dimension);
    }

    @Override
    public double fromMillimeter(double mmValue, int dimension) {
        return mmValue * Math.pow(factor, dimension);
    }

    /**
     * The label in the unit lists: the symbol, or the named fractional form.
     */
    @Override
    public String getDisplayName(Context context) {
        if (resId == 0) {
            return shortName;
        }
        return context != null ? context.getString(resId) : name();
    }

    /**
     * The symbol written after a value; it does not depend on the context.
     */
    @Override
    public String getShortName(Context context) {
        return shortName;
    }

    /**
     * The string resource of the display name, or 0 where the symbol is the display name.
     */
    @Override
    public int getResourceId() {
        return resId;
    }

    public int getMaxDecimalPlaces() {
        return maxDecimalPlaces;
    }

    public boolean isMetric() {
        return metric;
    }

    @Override
    public String toString() {
        return getDisplayName(sLabelContext);
    }
}
