/*
 * Declares wall geometry and object placement: position tests, moving an object to a point,
 * mapping between objects and positions, creating objects by type, the wall, its side length and
 * slope model, top and bottom suspended space, getMeasureHeight and getMeasureHeightReal with a
 * setter that takes a DistanceMeasurement, and the UndoManager.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.WallSlopeModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.utils.UndoManager;

public interface IWallHandler {

    boolean isPositionInside(CGPoint point);

    WallModel getWall();

    double getTopSuspendedSpace();

    boolean isPosition(CGPoint point, ObjectModel object);

    void setPosition(CGPoint cgPoint, ObjectModel object);

    CGPoint positionFromObject(ObjectModel selectedObject);

    double getWallSideLength();

    void setMeasureHeight(double height, DistanceMeasurement measurement);

    double getMeasureHeight();

    double getMeasureHeightReal();

    double getBottomSuspendedSpace();

    ObjectModel objectFromPosition(CGPoint objectPosition);

    UndoManager getUndoManager();

    ObjectModel createObjectAtPosition(CGPoint endPoint, ObjectType objectType);

    WallSlopeModel getSlopeModel();
}
