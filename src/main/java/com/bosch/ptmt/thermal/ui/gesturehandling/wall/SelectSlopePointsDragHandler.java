/*
 * Lets the user drag the six slope points of a wall (top, center and bottom on each side) when
 * built with isSlopeDrag true. handleDragBegin picks the point whose touch square contains the
 * touch, snapshots the slope model and selects that point. handleDrag maps each move into wall
 * units, clamps and constrains it with findReferenceToEdgePointFor, and writes the result as the
 * point's edge reference. handleDragEnd turns the whole drag into one undo step. Live updates run
 * with undo registration off, and currentDraggingPoint, isVerticalMovementPossible and
 * dragStartPoint carry state between the three calls, so begin must come before drag and end.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.wall;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.WallSlopeModel;
import com.bosch.ptmt.thermal.model.WallViewPointModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IWallHandler;
import com.bosch.ptmt.thermal.utils.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectSlopePointsDragHandler implements IDragHandler {

    private final IWallHandler wallHandler;
    /**
     * Fixed at construction; when false, all three drag callbacks do nothing and return false.
     */
    private boolean isSlopeDrag;
    private float scaleFactor;
    /**
     * Touch position at drag begin with the top suspended space subtracted;
     * findMatchingPointForPosition hit-tests against it, not against the current finger position.
     */
    private CGPoint dragStartPoint;
    /**
     * Point being dragged; non-null from a successful drag begin until drag end, and
     * findMatchingPointForPosition may swap it mid-drag.
     */
    private WallViewPointModel currentDraggingPoint;
    /**
     * Copy of the slope model taken at drag begin; handleDragEnd restores it before replaying the
     * final state, so the undo step spans the whole drag.
     */
    private WallSlopeModel undoTrackingSlopeModel;
    /**
     * Vertical mode for a center point: its offset is kept equal on both axes and the matching top
     * and bottom points move with it; cleared at drag end.
     */
    private boolean isVerticalMovementPossible;
    private IObjectSelector objectSelector;
    /**
     * Threshold that both coordinates of a center point must be under for vertical mode to start.
     */
    private float MMWallSlopVerticalMovementMinimumPoint = 40.0F;

    public SelectSlopePointsDragHandler(IObjectSelector objectSelector, IWallHandler wallHandler, boolean isSlopeDrag) {
        this.objectSelector = objectSelector;
        this.wallHandler = wallHandler;
        this.dragStartPoint = new CGPoint();
        this.isSlopeDrag = isSlopeDrag;
    }

    @Override
    public boolean handleDragBegin(CGPoint point, float translationScale, float scaleFactor) {
        // Stored as the scale that convertToPoint divides view coordinates by.
        this.scaleFactor = scaleFactor;
        // The top suspended space is subtracted before hit-testing; later move points do not get
        // this offset and go through convertToPoint instead.
        dragStartPoint = CGPoint.Make(point.x, point.y - wallHandler.getTopSuspendedSpace());
        WallViewPointModel matchingPoint = wallViewPointMatchingPoint(dragStartPoint, new ArrayList<>());
        if (isSlopeDrag && matchingPoint != null) {
            this.currentDraggingPoint = matchingPoint;
            objectSelector.setSelectedNote(null);
            objectSelector.setSelectedObject(null);
            // The snapshot is filled with undo registration off, so copying into it records no
            // undo action of its own.
            WallSlopeModel trackObjectForAddSlope = new WallSlopeModel(wallHandler.getUndoManager());
            wallHandler.getUndoManager().disableUndoRegistration();
            trackObjectForAddSlope.updateFromSlopeModel(wallHandler.getSlopeModel());
            wallHandler.getUndoManager().enableUndoRegistration();
            undoTrackingSlopeModel = trackObjectForAddSlope;

            if (currentDraggingPoint != null) {
                currentDraggingPoint.setSelected(true);
                // Vertical mode starts only for a center point whose x() and y() are both below
                // 40; for example, a left center at (30, 20) qualifies and one at (30, 60) does
                // not.
                isVerticalMovementPossible = (this.currentDraggingPoint == wallHandler.getSlopeModel().getRightCenterPoint() || this.currentDraggingPoint == wallHandler.getSlopeModel().getLeftCenterPoint()) &&
                        this.currentDraggingPoint.x() < MMWallSlopVerticalMovementMinimumPoint && this.currentDraggingPoint.y() < MMWallSlopVerticalMovementMinimumPoint;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean handleDrag(MotionEvent event, float originX, float prevY) {
        if (!isSlopeDrag) {
            return false;
        }
        if (currentDraggingPoint != null) {
            // Raw view coordinates are mapped into wall units; convertToPoint also overwrites
            // dragPoint itself.
            CGPoint dragPoint = CGPoint.Make(event.getX(), event.getY());
            CGPoint point = convertToPoint(dragPoint);
            // Undo stays off while the point follows the finger, and it is re-enabled on every
            // path below; only handleDragEnd registers an undo step.
            wallHandler.getUndoManager().disableUndoRegistration();
            // A result of exactly (0, 0) marks a position this point cannot take.
            CGPoint finalPosition = findReferenceToEdgePointFor(currentDraggingPoint, point);
            if (!isVerticalMovementPossible && MathUtils.CGPointEqualToPoint(CGPoint.Make(0, 0), finalPosition)) {
                // The dragged point can't take this position, try another point under the touch.
                findMatchingPointForPosition(point, new ArrayList<WallViewPointModel>() {
                    // The anonymous ArrayList subclass is serializable, hence the version id; it
                    // holds only the current point, so the search must pick a different one.
                    private static final long serialVersionUID = 1L;

                    {
                        add(currentDraggingPoint);
                    }
                });
            } else {
                // && binds tighter than ||, so this reads: already in vertical mode, or both
                // coordinates under 40. Only a center point is changed inside, and it then
                // switches to vertical mode.
                if (isVerticalMovementPossible || finalPosition.x < MMWallSlopVerticalMovementMinimumPoint && finalPosition.y < MMWallSlopVerticalMovementMinimumPoint) {
                    if (currentDraggingPoint == wallHandler.getSlopeModel().getLeftCenterPoint()) {
                        // Dividing by 0.5 doubles the value: a left center result of (15, 20) sets
                        // the left top point to (30, 0) and the left bottom point to (0, 40).
                        wallHandler.getSlopeModel().getLeftTopPoint().setReferencePositionToEdge(CGPoint.Make(finalPosition.x / 0.5f, 0));
                        wallHandler.getSlopeModel().getLeftBottomPoint().setReferencePositionToEdge(CGPoint.Make(0, finalPosition.y / 0.5f));
                        isVerticalMovementPossible = true;
                    } else if (currentDraggingPoint == wallHandler.getSlopeModel().getRightCenterPoint()) {
                        wallHandler.getSlopeModel().getRightTopPoint().setReferencePositionToEdge(CGPoint.Make(finalPosition.x / 0.5f, 0));
                        wallHandler.getSlopeModel().getRightBottomPoint().setReferencePositionToEdge(CGPoint.Make(0, finalPosition.y / 0.5f));
                        isVerticalMovementPossible = true;
                    }
                }
                currentDraggingPoint.setReferencePositionToEdge(finalPosition);
            }

            wallHandler.getUndoManager().enableUndoRegistration();
            return true;
        }
        return false;
    }

    @Override
    public boolean handleDragEnd() {
        if (!isSlopeDrag) {
            return false;
        }
        if (currentDraggingPoint != null) {

            if (undoTrackingSlopeModel != null) {

                // currentState captures where the drag ended, again copied without undo.
                WallSlopeModel currentState = new WallSlopeModel(wallHandler.getUndoManager());
                wallHandler.getUndoManager().disableUndoRegistration();
                currentState.updateFromSlopeModel(wallHandler.getSlopeModel());
                wallHandler.getUndoManager().enableUndoRegistration();
                wallHandler.getUndoManager().disableUndoRegistration();
                // The model is put back to its start state silently, then the end state is
                // reapplied inside one undo group. This leaves a single undoable change from start
                // to end instead of one per move.
                wallHandler.getSlopeModel().updateFromSlopeModel(undoTrackingSlopeModel);
                wallHandler.getUndoManager().enableUndoRegistration();
                wallHandler.getUndoManager().beginUndoGrouping();
                wallHandler.getSlopeModel().updateFromSlopeModel(currentState);
                wallHandler.getUndoManager().endUndoGrouping();
            }
            if (isVerticalMovementPossible) {
                isVerticalMovementPossible = false;
            }
            currentDraggingPoint.setSelected(false);
            // Clearing the point makes later handleDrag and handleDragEnd calls return false until
            // a new drag begins.
            currentDraggingPoint = null;
            return true;
        }
        return false;
    }

    /**
     * Hit-tests the six slope points in a fixed order (right center, left center, right top, right
     * bottom, left top, left bottom). It returns the first one whose touch area holds the point
     * and that is not in ignoredPoints, or null; where areas overlap, center points win.
     */
    private WallViewPointModel wallViewPointMatchingPoint(CGPoint point, ArrayList<WallViewPointModel> ignoredPoints) {
        WallViewPointModel rightCenterPoint = wallHandler.getSlopeModel().getRightCenterPoint();
        if (rightCenterTouchArea().contains(point.x, point.y) && !ignoredPoints.contains(rightCenterPoint)) {
            return rightCenterPoint;
        }
        WallViewPointModel leftCenterPoint = wallHandler.getSlopeModel().getLeftCenterPoint();
        if (leftCenterTouchArea().contains(point.x, point.y) && !ignoredPoints.contains(leftCenterPoint)) {
            return leftCenterPoint;
        }

        WallViewPointModel rightTopPoint = wallHandler.getSlopeModel().getRightTopPoint();
        if (!ignoredPoints.contains(rightTopPoint) && rightTopTouchArea().contains(point.x, point.y)) {
            return rightTopPoint;
        }

        WallViewPointModel rightBottomPoint = wallHandler.getSlopeModel().getRightBottomPoint();
        if (!ignoredPoints.contains(rightBottomPoint) && rightBottomTouchArea().contains(point.x, point.y)) {
            return rightBottomPoint;
        }

        WallViewPointModel leftTopPoint = wallHandler.getSlopeModel().getLeftTopPoint();
        if (leftTopTouchArea().contains(point.x, point.y) && !ignoredPoints.contains(leftTopPoint)) {
            return leftTopPoint;
        }

        WallViewPointModel leftBottomPoint = wallHandler.getSlopeModel().getLeftBottomPoint();
        if (leftBottomTouchArea().contains(point.x, point.y) && !ignoredPoints.contains(leftBottomPoint)) {
            return leftBottomPoint;
        }

        return null;
    }

    private RectF rightTopTouchArea() {
        WallViewPointModel rightTopPoint = wallHandler.getSlopeModel().getRightTopPoint();
        return touchAreaForPoint(rightTopPoint);
    }

    private RectF rightBottomTouchArea() {
        WallViewPointModel rightBottomPoint = wallHandler.getSlopeModel().getRightBottomPoint();
        return touchAreaForPoint(rightBottomPoint);
    }

    private RectF rightCenterTouchArea() {
        WallViewPointModel rightCenterPoint = wallHandler.getSlopeModel().getRightCenterPoint();
        return touchAreaForPoint(rightCenterPoint);
    }

    private RectF leftTopTouchArea() {
        WallViewPointModel leftTopPoint = wallHandler.getSlopeModel().getLeftTopPoint();
        return touchAreaForPoint(leftTopPoint);
    }

    private RectF leftBottomTouchArea() {
        WallViewPointModel leftBottomPoint = wallHandler.getSlopeModel().getLeftBottomPoint();
        return touchAreaForPoint(leftBottomPoint);
    }

    private RectF leftCenterTouchArea() {
        WallViewPointModel leftCenterPoint = wallHandler.getSlopeModel().getLeftCenterPoint();
        return touchAreaForPoint(leftCenterPoint);
    }

    /**
     * A 200 by 200 square centered on the point's actual position.
     */
    private RectF touchAreaForPoint(WallViewPointModel point) {
        CGPoint position = wallHandler.getSlopeModel().actualPositionForPoint(point, 1);
        float x = position.x;
        float y = position.y;
        // For example, a point at (500, 300) gets the area from (400, 200) to (600, 400).
        return new RectF(x - 100.0f, y - 100.0f, x + 100.0f, y + 100.0f);
    }

    private CGPoint convertToPoint(CGPoint pointFromView) {
        // Removes the view translation, then divides by the zoom; for example, x 350 with
        // translation width 50 and scaleFactor 2 gives 150.
        pointFromView.x = (float) ((pointFromView.x - objectSelector.getTranslation().getWidth()) / scaleFactor);
        pointFromView.y = (float) ((pointFromView.y - objectSelector.getTranslation().getHeight()) / scaleFactor);
        return CGPoint.Make(pointFromView.x, pointFromView.y);
    }

    /*
   This function returns the point to be set to the movable object.Returns (0,0) if its a point to be ignored.
 */
    private CGPoint findReferenceToEdgePointFor(final WallViewPointModel point, CGPoint retPoint) {
        // Default result; it stays (0, 0) for a point that is none of the six.
        CGPoint findPointResult = CGPoint.Make(0, 0);
        float wallWidth = (float) wallHandler.getWallSideLength();

        // Limit to wall edges
        if (retPoint.x > wallWidth) {
            // The clamping writes into the caller's point object.
            retPoint.x = wallWidth;
        } else if (retPoint.x < 0.0f) {
            retPoint.x = 0.0f;
        }
        // Usable height is the measured height minus the top and bottom suspended spaces; y is
        // clamped to 0 through that value.
        float wallHeight = (float) (wallHandler.getMeasureHeight() - wallHandler.getTopSuspendedSpace() - wallHandler.getBottomSuspendedSpace());
        if (retPoint.y > wallHeight) {
            retPoint.y = wallHeight;
        } else if (retPoint.y < 0.0f) {
            retPoint.y = 0.0f;
        }

        // Convert this point to left/right side points.
        if (point == wallHandler.getSlopeModel().getLeftCenterPoint()) {

            // In vertical mode both coordinates take the larger of the two, so the point moves
            // along the diagonal; for example, (30, 50) becomes (50, 50).
            if (isVerticalMovementPossible) {
                float uniformValueb = 0.0f;
                if (retPoint.x > retPoint.y) {
                    uniformValueb = retPoint.x;
                } else {
                    uniformValueb = retPoint.y;
                }
                retPoint = CGPoint.Make(uniformValueb, uniformValueb);
            }
            findPointResult = retPoint;
        } else if (point == wallHandler.getSlopeModel().getLeftTopPoint()) {
            // Top points move only along x and bottom points only along y; the other coordinate is
            // forced to 0.
            findPointResult = CGPoint.Make(retPoint.x, 0.0f);
        } else if (point == wallHandler.getSlopeModel().getLeftBottomPoint()) {
            findPointResult = CGPoint.Make(0.0f, retPoint.y);
        } else if (point == wallHandler.getSlopeModel().getRightCenterPoint()) {

            if (isVerticalMovementPossible) {
                float uniformValue = 0.0f;
                // Right side offsets are measured from the right edge: with wall width 1000 and x
                // 970 the horizontal offset is 30, and vertical mode takes the larger of 30 and y
                // for both axes.
                if ((wallWidth - retPoint.x) > retPoint.y) {
                    uniformValue = (wallWidth - retPoint.x);
                } else {
                    uniformValue = retPoint.y;
                }
                retPoint = CGPoint.Make(uniformValue, uniformValue);
                findPointResult = retPoint;
            } else {
                findPointResult = CGPoint.Make(wallWidth - retPoint.x, retPoint.y);
            }
        } else if (point == wallHandler.getSlopeModel().getRightTopPoint()) {
            findPointResult = CGPoint.Make(wallWidth - retPoint.x, 0.0f);
        } else if (point == wallHandler.getSlopeModel().getRightBottomPoint()) {
            findPointResult = CGPoint.Make(0.0f, retPoint.y);
        } else {
            findPointResult = CGPoint.Make(0.0f, 0.0f);
        }

        // Keeps the dragged point away from the opposite side. Left points are limited by
        // rightMostLeftPointXValue, and right points by the wall width minus
        // leftMostLeftPointXValue, both as offsets from their own edge.
        if (currentDraggingPoint != null) {
            float rightLeftPoint = 0.0f;
            if (Arrays.asList(leftSidePoints()).contains(currentDraggingPoint)) {
                rightLeftPoint = rightMostLeftPointXValue();
                // In vertical mode, if the doubled x plus 100 passes the bound, or the doubled y
                // passes the usable height, the point's current reference is returned, so it stays
                // put. Otherwise an x beyond the bound is pulled back to 100 below it.
                if (isVerticalMovementPossible && (((findPointResult.x / 0.5f) + 100.0f) > rightLeftPoint || (findPointResult.y / 0.5f) > (wallHandler.getMeasureHeight() - wallHandler.getTopSuspendedSpace() - wallHandler.getBottomSuspendedSpace()))) {
                    findPointResult = currentDraggingPoint.getReferencePositionToEdge();
                } else if (findPointResult.x > rightLeftPoint) {
                    findPointResult.x = rightLeftPoint - 100.0f;
                }
            } else {
                rightLeftPoint = wallWidth - leftMostLeftPointXValue();
                if (isVerticalMovementPossible && (((findPointResult.x / 0.5f) + 100.0f) > rightLeftPoint || (findPointResult.y / 0.5f) > (wallHandler.getMeasureHeight() - wallHandler.getTopSuspendedSpace() - wallHandler.getBottomSuspendedSpace()))) {
                    findPointResult = currentDraggingPoint.getReferencePositionToEdge();
                } else if (findPointResult.x > rightLeftPoint) {
                    findPointResult.x = rightLeftPoint - 100.0f;
                }
            }
        }
        return findPointResult;
    }

    private WallViewPointModel[] rightSidePoints() {
        WallViewPointModel[] points = {wallHandler.getSlopeModel().getRightBottomPoint(), wallHandler.getSlopeModel().getRightCenterPoint(), wallHandler.getSlopeModel().getRightTopPoint()};
        return points;
    }

    private WallViewPointModel[] leftSidePoints() {
        WallViewPointModel[] points = {wallHandler.getSlopeModel().getLeftBottomPoint(), wallHandler.getSlopeModel().getLeftCenterPoint(), wallHandler.getSlopeModel().getLeftTopPoint()};
        return points;
    }

    /**
     * Walks the left points in bottom, center, top order; each one whose actual x is at or past
     * the running bound moves the bound to that x plus 100, capped at the wall width. For example,
     * x values 200, 250, 150 give 300, because 250 is already below the bound set by 200.
     */
    private float leftMostLeftPointXValue() {
        float wallWidth = (float) wallHandler.getWallSideLength();
        float leftPositionBound = 0.0f;
        WallViewPointModel[] leftHandPoints = leftSidePoints();
        for (WallViewPointModel currentPoint : leftHandPoints) {
            CGPoint position = wallHandler.getSlopeModel().actualPositionForPoint(currentPoint, 1);
            if (position.x >= leftPositionBound) {
                leftPositionBound = position.x + 100.0f;
                if (leftPositionBound > wallWidth) {
                    leftPositionBound = wallWidth;
                }
            }
        }
        return leftPositionBound;
    }

    /**
     * Same walk over the right points, starting from the wall width and moving down: each actual x
     * at or below the running bound sets it to x minus 100, floored at 0. For example, with width
     * 1000, x values 800, 850, 900 give 700.
     */
    private float rightMostLeftPointXValue() {
        float wallWidth = (float) wallHandler.getWallSideLength();
        float leftPositionBound = wallWidth;
        WallViewPointModel[] rightHandPoints = rightSidePoints();
        for (WallViewPointModel currentPoint : rightHandPoints) {
            CGPoint position = wallHandler.getSlopeModel().actualPositionForPoint(currentPoint, 1);
            if (position.x <= leftPositionBound) {
                leftPositionBound = position.x - 100.0f;
                if (leftPositionBound < 0.0f) {
                    leftPositionBound = 0.0f;
                }
            }
        }
        return leftPositionBound;
    }

    /**
     * Looks for another point that can take the current position. Each candidate joins
     * ignoredPoints before it is tested, so the recursion ends after at most six candidates and
     * returns null once none is left.
     */
    private WallViewPointModel findMatchingPointForPosition(CGPoint point, ArrayList<WallViewPointModel> ignoredPoints) {
        if (ignoredPoints == null) {
            ignoredPoints = new ArrayList<>();
        }
        // Uses dragStartPoint rather than point, so the candidates are the points under where the
        // drag began.
        WallViewPointModel matchingPoint = wallViewPointMatchingPoint(dragStartPoint, ignoredPoints);

        if (matchingPoint != null) {
            ignoredPoints.add(matchingPoint);
            CGPoint finalFindPoint = findReferenceToEdgePointFor(matchingPoint, point);
            if (!MathUtils.CGPointEqualToPoint(CGPoint.Make(0, 0), finalFindPoint)) {
                // An accepted candidate takes over as the dragged and selected point and receives
                // the position at once.
                currentDraggingPoint.setSelected(false);
                currentDraggingPoint = matchingPoint;
                matchingPoint.setSelected(true);
                matchingPoint.setReferencePositionToEdge(finalFindPoint);
            } else {
                return (findMatchingPointForPosition(point, ignoredPoints));
            }
        }
        return matchingPoint;
    }

}
