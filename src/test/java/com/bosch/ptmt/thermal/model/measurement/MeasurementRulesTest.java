/*
 * Checks three measurement rules: distance measurements sorted by creation date, a measure mode
 * mapped to its value and back, and the warning colour chosen from the distance to the dew point.
 */
package com.bosch.ptmt.thermal.model.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.bosch.ptmt.thermal.enums.GISMeasurementColor;
import com.bosch.ptmt.thermal.enums.MeasureMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeasurementRulesTest {

    @Test
    public void measurementListsSortNewestFirst() {
        // Dates 1000 and 2000 ms make the order deterministic, and order 2 is expected to put the
        // later date first.
        DistanceMeasurement old = new DistanceMeasurement();
        old.setCreatedDate(new Date(1000));
        DistanceMeasurement recent = new DistanceMeasurement();
        recent.setCreatedDate(new Date(2000));
        List<DistanceMeasurement> list = new ArrayList<>(Arrays.asList(old, recent));
        Collections.sort(list, DistanceMeasurement.getComparator(2)); // as the list export does
        assertSame(recent, list.get(0));
    }

    @Test
    public void pointToPointModeComesBackFromItsValue() {
        // fromValue must return the very constant that getValue came from, for both modes.
        assertSame(MeasureMode.Point2Point, MeasureMode.fromValue(MeasureMode.Point2Point.getValue()));
        assertSame(MeasureMode.Area, MeasureMode.fromValue(MeasureMode.Area.getValue()));
    }

    @Test
    public void dewPointWarningFollowsTheDistanceToTheDewPoint() throws Exception {
        // Deltas 5, 1.5 and -0.5 are expected to give green, orange and red, and all three use
        // measMode 2.
        ThermoMeasurement safe = ThermoMeasurement.fromJSON(new JSONObject("{\"measMode\":2,\"deltaDewPoint\":5}"));
        ThermoMeasurement near = ThermoMeasurement.fromJSON(new JSONObject("{\"measMode\":2,\"deltaDewPoint\":1.5}"));
        // The third measurement is made by editing near's serialized text, so both writing and
        // reading are exercised, and the edit works only while "1.5" appears nowhere else in that
        // text.
        ThermoMeasurement wet = ThermoMeasurement.fromJSON(new JSONObject(near.toJSON().toString().replace("1.5", "-0.5")));
        assertEquals(GISMeasurementColor.GISMeasurementColorGreen, safe.colorKeyForMeasurement());
        assertEquals(GISMeasurementColor.GISMeasurementColorOrange, near.colorKeyForMeasurement());
        assertEquals(GISMeasurementColor.GISMeasurementColorRed, wet.colorKeyForMeasurement());
    }
}
