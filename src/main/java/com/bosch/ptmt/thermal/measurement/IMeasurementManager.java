package com.bosch.ptmt.thermal.measurement;

import com.bosch.ptmt.thermal.enums.SubMeasurementItemType;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.utils.OnMeasurementsChangedListener;

import java.util.List;

/**
 * Keeps the measurements received from the measuring devices, and which project objects (walls,
 * lines, objects, ...) took their value from which measurement.
 */
public interface IMeasurementManager {

    void registerChangedNotification(OnMeasurementsChangedListener listener);

    void unregisterChangedNotification(OnMeasurementsChangedListener listener);

    /**
     * @return the stored measurements, newest first (the measurement list screen)
     */
    List<DistanceMeasurement> getMeasurements();

    /**
     * @return the measurements of all projects that a value field can take a value from
     */
    List<DistanceMeasurement> getGlobalMeasurementsList();

    /**
     * Records that the object objectId of the project took its value from the measurement.
     */
    void addObjectReference(String projectId, String objectId, DistanceMeasurement measurement);

    /**
     * Drops the reference of the object objectId; notify tells the listeners about it (undo).
     */
    void deleteObjectReference(String projectId, String objectId, boolean notify);

    /**
     * Deletes the measurement at position of the given list from the store.
     */
    void deleteMeasurement(List<DistanceMeasurement> measurements, int position);

    /**
     * Renames the measurement at group (type NONE) or its sub measurement 1-3.
     */
    void editMeasurementName(List<DistanceMeasurement> measurements, SubMeasurementItemType type,
                             int groupPosition, int childPosition, String name);
}
