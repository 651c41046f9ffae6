/*
 * Checks length formatting in the settings and Unit conversions: metric and imperial strings, feet
 * with fractional inches, a carry from 12 inches into the next foot, and reading a unit back by
 * name.
 */
package com.bosch.ptmt.thermal.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.impl.SettingsManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** Lengths are kept in mm; the settings format them in the chosen unit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnitTest {

    @Test
    public void millimetresAreFormattedInMetricAndImperialUnits() {
        AppSettings settings = SettingsManagerImpl.newInstance(RuntimeEnvironment.getApplication()).getAppSettings();
        // 2500 mm / 1000 = 2.5 m; in the next call, 1000 mm / 304.8 = 3.2808 ft is shown as 3.28.
        assertEquals("2.5 m", AppSettings.getFormattedUnitValue(Locale.US, 2500, Unit.m, 3, true));
        assertEquals("3.28 ft", AppSettings.getFormattedUnitValue(Locale.US, 1000, Unit.ft, 2, true));
        // 1612.9 mm = 5 ft 3 1/2 in
        assertEquals("5′3″ 1/2", settings.getFormattedUnitValue(1612.9, true, true, Unit.ftfractin, 2));
        // The inverse of the feet-and-inches case: 63.5 in × 25.4 = 1612.9 mm.
        assertEquals(1612.9, Unit.fractin.toMillimeter(63.5, 1), 1e-9);
        assertEquals(1.0, Unit.m.fromMillimeter(1e6, 2), 1e-9); // 1 m² from mm²
    }

    @Test
    public void inchesThatRoundToTwelveCarryIntoTheNextFoot() {
        AppSettings settings = SettingsManagerImpl.newInstance(RuntimeEnvironment.getApplication()).getAppSettings();
        // 304.5 mm = 11.988 in, which rounds to 12 in at 1/32 in
        assertEquals("1′00″", settings.getFormattedUnitValue(304.5, true, true, Unit.ftfractin, 2));
    }

    @Test
    public void theStoredUnitIsReadBack() {
        for (Unit unit : Unit.values(RuntimeEnvironment.getApplication())) {
            // Each unit must parse back from both its enum name and its display text.
            assertSame(unit, Unit.parseName(unit.name()));
            assertSame(unit, Unit.parseName(unit.toString())); // the spinner label
        }
        // An unknown name falls back to cm rather than failing.
        assertSame(Unit.cm, Unit.parseName("furlong"));
    }
}
