/*
 * Creates cross hairs of a given type at a position, adds them, and hit-tests a position within a
 * neighbour distance for an existing one.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairType;

public interface IThermoPlanHandler {

    void addCrossHair(CrossHairModel newCrossHair);

    CrossHairModel createCrossHairAtPosition(CGPoint endPoint, CrossHairType crossHairType);

    CrossHairModel hitTest(CGPoint requestedPosition, float neighbourDistance);
}
