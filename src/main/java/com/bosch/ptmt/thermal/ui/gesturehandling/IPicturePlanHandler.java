/*
 * Hit tests for picture shapes: each of the four methods takes a position, a neighbour distance
 * and a force flag and returns a line, rectangle, circle rectangle or angle model.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallRectModel;

public interface IPicturePlanHandler {

    WallLineModel hitLineTest(CGPoint requestedPosition, float neighbourDistance, boolean forceTest);

    WallRectModel hitRectTest(CGPoint requestedPosition, float neighbourDistance, boolean forceTest);

    WallRectModel hitCircleRectTest(CGPoint requestedPosition, float neighbourDistance, boolean forceTest);

    WallDrawAngleModel hitAngleTest(CGPoint requestedPosition, float neighbourDistance, boolean forceTest);
}
