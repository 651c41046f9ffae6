/*
 * Finds alignment guides for a point being moved on the plan, using the positions of existing
 * point models. getGuidingPoint snaps the new point onto the x or y of the first nearby model
 * point and returns null when none qualifies. findGuidingLines instead records at most one
 * matching point per direction in two lists that callers read through the getters. Both paths skip
 * the old point itself and any point at (0, 0), and getGuidingPoint empties both lists as a side
 * effect.
 */
package com.bosch.ptmt.thermal.ui.view;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PointModel;

import java.util.ArrayList;
import java.util.List;

public class GuidingLines {
    /**
     * Tolerance for a model point to count as aligned with the new point, in the same units as the
     * point coordinates.
     */
    private final int MINOR_OFFSET_VALUE = 150;
    private ArrayList<CGPoint> verticalGuidingLines ;
    private ArrayList<CGPoint> horizontalGuidingLines;

    public GuidingLines() {
        verticalGuidingLines = new ArrayList<CGPoint>();
        horizontalGuidingLines = new ArrayList<CGPoint>();
    }

    public void resetGuidingLines() {
        resetHorizontalGuidingLines();
        resetVerticalGuidingLines();
    }

    private void resetHorizontalGuidingLines() {
        horizontalGuidingLines.clear();
    }

    private void resetVerticalGuidingLines() {
        verticalGuidingLines.clear();
    }

    public CGPoint getGuidingPoint(List<PointModel> pointModels, CGPoint oldPoint, CGPoint newPoint) {

        // The 500 tolerance checks the move itself: each snap direction is tried only when the old
        // and new points pass that range check.
        boolean hasXGuideLine = oldPoint.isInHorizontalRange(newPoint, 500);
        boolean hasYGuideLine = oldPoint.isInVerticalRange(newPoint, 500);
        resetGuidingLines();

        // The x snap is tried first and wins; the first model point in list order that passes
        // returns at once, keeping the new y.
        if (hasXGuideLine) {
            for (PointModel pointModel : pointModels) {
                CGPoint modelPoint = pointModel.getPosition();
                if (isValidPoint(modelPoint, oldPoint)) {
                    if (modelPoint.isInVerticalRange(newPoint, MINOR_OFFSET_VALUE)) {
                        return new CGPoint(modelPoint.x, newPoint.y );
                    }
                }
            }
        }

        if (hasYGuideLine)
            for (PointModel pointModel : pointModels) {
                CGPoint modelPoint = pointModel.getPosition();

                if (isValidPoint(modelPoint, oldPoint)) {
                    if (modelPoint.isInHorizontalRange(newPoint, MINOR_OFFSET_VALUE)) {
                        return new CGPoint(newPoint.x, modelPoint.y);
                    }
                }
            }
        // null means no model point qualified in either direction.
        return null;
    }

    private void findVerticalGuidingLines(List<PointModel> pointModels, CGPoint oldPoint, CGPoint newPoint) {
        {
            resetVerticalGuidingLines();
            for (PointModel pointModel : pointModels) {
                if (isValidPoint(pointModel.getPosition(), oldPoint)) {
                    if (pointModel.getPosition().isInVerticalRange(newPoint, MINOR_OFFSET_VALUE)) {
                        verticalGuidingLines.add(pointModel.getPosition());
                        // The break keeps at most one guide point in the list, the first match in
                        // list order.
                        break;
                    }
                }
            }
        }
    }

    private void findHorizontalGuidingLines(List<PointModel> pointModels, CGPoint oldPoint, CGPoint newPoint) {
        resetHorizontalGuidingLines();
        for (PointModel pointModel : pointModels) {
            if (isValidPoint(pointModel.getPosition(), oldPoint)) {
                if (pointModel.getPosition().isInHorizontalRange(newPoint, MINOR_OFFSET_VALUE)) {
                    horizontalGuidingLines.add(pointModel.getPosition());
                    break;
                }
            }
        }

    }

    private boolean isValidPoint(CGPoint point, CGPoint nearestPoint) {
        // Uses CGPoint's equals overloads to exclude the old point and the origin, so a point at
        // exactly (0, 0) never serves as a guide.
        return !point.equals(nearestPoint) && !point.equals(0.0f, 0.0f);
    }

    public void findGuidingLines(List<PointModel> pointModels, CGPoint oldPoint, CGPoint newPoint ) {
        findHorizontalGuidingLines(pointModels, oldPoint, newPoint);
        findVerticalGuidingLines(pointModels, oldPoint, newPoint);
    }

    public ArrayList<CGPoint> getHorizontalGuidingLines() {
        // Returns the internal list itself, so its contents change on the next reset or search.
        return horizontalGuidingLines;
    }

    public ArrayList<CGPoint> getVerticalGuidingLines() {
        return verticalGuidingLines;
    }
}
