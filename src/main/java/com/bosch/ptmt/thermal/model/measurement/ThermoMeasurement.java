/*
 * Holds one IR measurement that is read from and written back to a JSON object, and rates it as a
 * warning colour. The constructor is private, so fromJSON is the only way to create an instance.
 * toJSON writes the same nine keys that fromJSON reads, so a round trip keeps every value up to
 * float precision. colorKeyForMeasurement compares the stored mode and deltas with fixed
 * thresholds.
 */
package com.bosch.ptmt.thermal.model.measurement;

import android.util.Log;

import com.bosch.ptmt.thermal.enums.GISMeasurementColor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One IR measurement of a thermo detector, held by a cross hair. Temperatures are in °C.
 * measMode: 0 surface temperature, 1 thermal bridge, 2 dew point, 3 user mode.
 */
public class ThermoMeasurement implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These match the stored measMode values; any other mode, including user mode 3, takes the
     * default branch of colorKeyForMeasurement.
     */
    private static final int MODE_SURFACE = 0;
    private static final int MODE_THERMAL_BRIDGE = 1;
    private static final int MODE_DEW_POINT = 2;

    // Temperature differences (K) at which the thermal bridge and dew point warnings change colour
    private static final float THERMAL_BRIDGE_ORANGE = 3.5f;
    /**
     * The bridge limits are inclusive lower bounds on the absolute delta, and the dew point limits
     * are inclusive upper bounds on the signed delta.
     */
    private static final float THERMAL_BRIDGE_RED = 6.5f;
    private static final float DEW_POINT_ORANGE = 3.0f;
    private static final float DEW_POINT_RED = 0.0f;

    private int measMode;
    private float tempIR;
    private float tempIRAvg;
    private float tempAmb;
    private float tempDewPoint;
    private float deltaDewPoint;
    private float deltaThermalBridge;
    private float emissionDegree;
    private float humidity;

    /**
     * Private, so instances come only from fromJSON.
     */
    private ThermoMeasurement() {
        super();
    }

    /**
     * Missing values read as 0.
     */
    public static ThermoMeasurement fromJSON(JSONObject jsonObject) {
        // A null object gives a null measurement rather than one with all zeros, so callers must
        // check the result.
        if (jsonObject == null) {
            return null;
        }
        ThermoMeasurement measurement = new ThermoMeasurement();
        // A missing mode reads as surface mode, which carries no warning colour.
        measurement.measMode = jsonObject.optInt("measMode", MODE_SURFACE);
        // optDouble yields a double that is narrowed to float here, so toJSON later writes the
        // value back at float precision.
        measurement.tempIR = (float) jsonObject.optDouble("tempIR", 0);
        measurement.tempIRAvg = (float) jsonObject.optDouble("tempIRAvg", 0);
        measurement.tempAmb = (float) jsonObject.optDouble("tempAmb", 0);
        measurement.tempDewPoint = (float) jsonObject.optDouble("tempDewPoint", 0);
        measurement.deltaDewPoint = (float) jsonObject.optDouble("deltaDewPoint", 0);
        measurement.deltaThermalBridge = (float) jsonObject.optDouble("deltaThermalBridge", 0);
        measurement.emissionDegree = (float) jsonObject.optDouble("emissionDegree", 0);
        measurement.humidity = (float) jsonObject.optDouble("humidity", 0);
        return measurement;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        // If a put throws, the keys after it are skipped, and the partly filled object is still
        // returned after logging.
        try {
            jsonObject.put("measMode", measMode);
            jsonObject.put("tempIR", getTempIR());
            jsonObject.put("tempIRAvg", getTempIRAvg());
            jsonObject.put("tempAmb", getTempAmb());
            jsonObject.put("tempDewPoint", getTempDewPoint());
            jsonObject.put("deltaDewPoint", getDeltaDewPoint());
            jsonObject.put("deltaThermalBridge", getDeltaThermalBridge());
            jsonObject.put("emissionDegree", getEmissionDegree());
            jsonObject.put("humidity", getHumidity());
        } catch (JSONException e) {
            Log.e("ThermoMeasurement ", "JSONException ", e);
        }
        return jsonObject;
    }

    /**
     * Thermal bridge mode rates the drop from ambient to surface temperature, dew point mode the
     * distance of the surface above the dew point; the other modes carry no warning.
     */
    public GISMeasurementColor colorKeyForMeasurement() {
        switch (measMode) {
            case MODE_THERMAL_BRIDGE:
                // The sign is dropped, so a delta of -4.0 rates like 4.0: it is below 6.5 but at
                // least 3.5, which gives orange.
                float bridge = Math.abs(getDeltaThermalBridge());
                if (bridge >= THERMAL_BRIDGE_RED) {
                    return GISMeasurementColor.GISMeasurementColorRed;
                }
                return bridge >= THERMAL_BRIDGE_ORANGE ? GISMeasurementColor.GISMeasurementColorOrange
                        : GISMeasurementColor.GISMeasurementColorGreen;
            case MODE_DEW_POINT:
                // The delta is signed: 2.0 is above 0 and at most 3.0, which gives orange; 0 or
                // any negative delta gives red; 3.5 gives green.
                float dew = getDeltaDewPoint();
                if (dew <= DEW_POINT_RED) {
                    return GISMeasurementColor.GISMeasurementColorRed;
                }
                return dew <= DEW_POINT_ORANGE ? GISMeasurementColor.GISMeasurementColorOrange
                        : GISMeasurementColor.GISMeasurementColorGreen;
            default:
                return GISMeasurementColor.GISMeasurementColorDefault;
        }
    }

    public int getMeasMode() {
        return measMode;
    }

    /**
     * Each getter boxes a primitive field, so the result is never null.
     */
    public Float getTempIR() {
        return tempIR;
    }

    public Float getTempIRAvg() {
        return tempIRAvg;
    }

    public Float getTempAmb() {
        return tempAmb;
    }

    public Float getTempDewPoint() {
        return tempDewPoint;
    }

    public Float getDeltaDewPoint() {
        return deltaDewPoint;
    }

    public Float getDeltaThermalBridge() {
        return deltaThermalBridge;
    }

    public Float getEmissionDegree() {
        return emissionDegree;
    }

    public Float getHumidity() {
        return humidity;
    }
}
