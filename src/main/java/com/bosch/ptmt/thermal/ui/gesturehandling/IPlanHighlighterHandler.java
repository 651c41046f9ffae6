/*
 * Declares highlighter editing support: nearest-point lookup within a maximum distance given a
 * previous point, point creation at a position, highlighter hit testing, the insert-highlighter
 * list with a varargs setter, adding a highlighter, wall-corner invalidation, the content offset,
 * the UndoManager and a thermal-picture flag.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.util.List;

public interface IPlanHighlighterHandler {

    PointModel findNearestPoint(CGPoint endPoint, float maxDistance, PointModel previousPoint);

    void invalidateAllWallCorners();

    PointModel createPointWithPosition(CGPoint endPoint);

    UndoManager getUndoManager();

    HighlighterModel hitHighlightersTest(CGPoint requestedPosition, float neighbourDistance);

    List<HighlighterModel> getInsertHighlighters();

    boolean isThermalPicture();

    void addHighlighter(HighlighterModel element);

    CGPoint getContentOffset();

    void setInsertHighlighters(HighlighterModel... highlighterModels);
}
