/*
 * Keeps one shared instance that carries six measurement lists between the code that sets them and
 * the code that reads them. Each setter stores the list reference it is given and each getter
 * hands that same reference back. A change made to a list through either side is therefore seen by
 * the other. Every list is null until its setter is called, and nothing here keeps the six lengths
 * in step.
 */
package com.bosch.ptmt.thermal.utils;

import com.bosch.ptmt.thermal.model.measurement.MeasurementValueCheck;

import java.util.ArrayList;

public class XLSDataHolder {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static XLSDataHolder instance;

    // measurement details
    private ArrayList<String> measurementResultDate;
    private ArrayList<String> measurementResultTime;
    private ArrayList<String> measurementResultType;
    /**
     * Unlike the other five lists, this one holds MeasurementValueCheck objects rather than
     * strings.
     */
    private ArrayList<MeasurementValueCheck> measurementResultName;
    private ArrayList<String> measurementResultUnit;
    private ArrayList<String> measurementResultValue;

    private XLSDataHolder() { // to avoid instantiation
    }

    /**
     * Synchronized so that two threads making the first call cannot each create their own
     * instance.
     */
    public static synchronized XLSDataHolder getInstance() {
        if (instance == null)
            instance = new XLSDataHolder();
        return instance;
    }

    public ArrayList<String> getMeasurementResultValue() {
        return measurementResultValue;
    }

    /**
     * Replaces the stored reference outright; the previous list is no longer reachable through
     * this holder.
     */
    public void setMeasurementResultValue(ArrayList<String> measurementResultValue) {
        this.measurementResultValue = measurementResultValue;
    }

    public ArrayList<String> getMeasurementResultUnit() {
        return measurementResultUnit;
    }

    public void setMeasurementResultUnit(ArrayList<String> measurementResultUnit) {
        this.measurementResultUnit = measurementResultUnit;
    }

    public ArrayList<String> getMeasurementResultDate() {
        return measurementResultDate;
    }

    public void setMeasurementResultDate(ArrayList<String> measurementResultDate) {
        this.measurementResultDate = measurementResultDate;
    }

    public ArrayList<String> getMeasurementResultTime() {
        return measurementResultTime;
    }

    public void setMeasurementResultTime(ArrayList<String> measurementResultTime) {
        this.measurementResultTime = measurementResultTime;
    }

    public ArrayList<String> getMeasurementResultType() {
        return measurementResultType;
    }

    public void setMeasurementResultType(ArrayList<String> measurementResultType) {
        this.measurementResultType = measurementResultType;
    }

    public ArrayList<MeasurementValueCheck> getMeasurementResultName() {
        return measurementResultName;
    }

    public void setMeasurementResultName(ArrayList<MeasurementValueCheck> measurementResultName) {
        this.measurementResultName = measurementResultName;
    }
}
