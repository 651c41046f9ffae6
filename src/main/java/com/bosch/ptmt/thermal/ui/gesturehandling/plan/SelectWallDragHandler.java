/*
 * Moves plan walls and wall end points while the user drags one finger in selection mode.
 * handleDragBegin hit-tests the touch and works out whether the wall body or one of its ends was
 * grabbed. handleDrag then repositions that wall or point on every move, with undo registration
 * switched off, and snaps it to nearby points, walls and guide positions. handleDragEnd re-applies
 * the final positions with undo registration on, inside undo groups, so that one gesture becomes
 * one undoable step, and then clears every highlight flag. Quick-sketch plans take a separate
 * path: it keeps walls axis-aligned, splits shared corners into new points, and records first-seen
 * positions and created points for later undo registration. The three calls share dragPoint,
 * dragWall, wallTouchPosition and the two start positions, so they must come in begin, drag, end
 * order.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.plan;

import android.view.MotionEvent;
import android.view.View;

import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGVector;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.selector.IWallSelector;
import com.bosch.ptmt.thermal.ui.view.GuidingLines;
import com.bosch.ptmt.thermal.ui.view.MagnifierView;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *
 * The drag handler for selection view.
 *
 */

public class SelectWallDragHandler implements IDragHandler {

    /**
     * Zoom factor captured at drag begin. Every screen-space distance here is divided by it to get
     * plan units, so a larger scale gives a smaller plan-space search radius.
     */
    private float translationScale;
    /**
     * Receives the grabbed wall and the drag start on begin. At the end it is asked whether
     * dragWall is still its selected wall.
     */
    private IWallSelector wallSelector;
    /**
     * For an end grab this is the wall's own end point. For a body grab it is a separate point
     * created at the wall centre and kept on the centre while dragging. It is null between
     * gestures, which makes handleDrag and handleDragEnd return false.
     */
    private PointModel dragPoint;	// The point that the user grabbed
    /**
     * Wall found by the begin hit test. It is kept for both body and end grabs, so nearby
     * highlighting and end-of-drag cleanup can use its two ends.
     */
    private WallModel dragWall;
    /**
     * Which part of dragWall was hit: Wall for the body, Start, End or None. It selects the branch
     * in both handleDrag and handleDragEnd.
     */
    private WallTouchPos wallTouchPosition;

    /*
     *   Touch distance for hit tests, scaled by the screen density.
     */
    private float constMaxDistance;

    /*
     *   Distance for aligning and snapping, scaled by the screen density.
     */
    private float constMaxAlignDistance;

    /**
     * Range used to decide which axis a quick-sketch drag follows. It is passed unscaled to
     * isInHorizontalRange and isInVerticalRange and is not divided by translationScale.
     */
    private final int MAIN_OFFSET_VALUE = 500;
    /**
     * Screen-space radius for quick-sketch snapping and guide detection. It is divided by
     * translationScale before use, e.g. 150 at scale 1.5 gives 100 plan units.
     */
    private final int MINOR_OFFSET_VALUE = 150;

    /*	After wall move is started delta of primary direction is calculated and magnetism is relaxed
     *  so user can drag very slowly and cross guiding lines in secondary direction but will stay on primary direction
     */
    private boolean movementWasInHRange;
    /**
     * Always set together with movementWasInHRange to the opposite value, so at most one of them
     * is true. When the range tests pick no direction, both keep their previous values, which
     * makes the chosen axis sticky.
     */
    private boolean movementWasInVRange;
    /**
     * Fixed at construction. When false, handleDragBegin and handleDragEnd do nothing and return
     * false.
     */
    private final boolean isSelect;

    /*
     *   Points created while dragging; registered for undoing their creation.
     */
    private ArrayList<PointModel> newlySplitPoints;

    /*
     * This Dictionary holds old positions and will be used for undoing purpose for later
     */

    private HashMap<String, CGPoint> undoPointStorageDictionary;
    /**
     * Far ends of walls that the axis lock moved during a quick-sketch point drag. At drag end
     * each one is merged into a point found at its position, and then the list is cleared. A
     * contains check keeps out duplicates.
     */
    private ArrayList<PointModel> movedPointsOnDragging;
    /**
     * The plan's undo manager, fetched once at construction. The code below uses both this field
     * and plan.getUndoManager().
     */
    private UndoManager undoManager;
    private PlanModel plan;
    /**
     * Wall that the dragged end point is split into on release. It is set from the nearest wall
     * while dragging and cleared when the point snaps onto another point or when the drag ends.
     */
    private WallModel endSplitWall;

    //Touch Point
    private CGPoint translatedStart;
    //Start position of the dragged point or wall center
    private CGPoint translatedDragStart;

    private AppSettings appSettings;
    private GuidingLines guidingLines;
    private MagnifierView magnifier;

    /**
     * Only stores collaborators and creates the empty start points and undo buffers. No geometry
     * is read until handleDragBegin.
     */
    public SelectWallDragHandler(IWallSelector wallSelector, PlanModel plan, AppSettings appSettings, GuidingLines guidingLines, MagnifierView magnifier, boolean isSelect) {
        this.wallSelector = wallSelector;
        this.plan = plan;
        this.undoManager = plan.getUndoManager();
        this.translatedDragStart = new CGPoint();
        this.translatedStart = new CGPoint();
        this.appSettings = appSettings;
        this.guidingLines = guidingLines;
        this.magnifier = magnifier;
        this.isSelect = isSelect;
        undoPointStorageDictionary = new HashMap<String, CGPoint>();
        this.movedPointsOnDragging = new ArrayList<PointModel>();
        this.newlySplitPoints = new ArrayList<PointModel>();
    }

    /**
     * Converts the density-scaled touch radii to plan units and hit-tests the plan at start. It
     * returns true only when a wall was hit in selection mode. Example: density 2 and scale 1.5
     * give a hit radius of 18*2/1.5 = 24 plan units and an align radius of 12*2/1.5 = 16.
     */
    @Override
    public boolean handleDragBegin(CGPoint start, float scale, float density) {
        if (isSelect) {
            // Both radii stay fixed for the whole drag; density and scale are read again only on
            // the next begin.
            constMaxDistance = 18 * density;
            constMaxAlignDistance = 12 * density;
            translationScale = scale;
            translatedStart.set(start);
            translatedDragStart.set(start);
            dragWall = null;
            wallTouchPosition = WallTouchPos.None;

            // Get the selected wall for the drag operation
            double touchDistance = constMaxDistance / translationScale;
            // The plan-level hit test passes true as its last argument. The wall's own hit test
            // below passes false and reports which part was touched.
            dragWall = this.plan.hitTest(translatedStart, (float) touchDistance, true);
            if (dragWall != null) {

                wallTouchPosition = dragWall.hitTest(translatedStart, (float) touchDistance, false);
                // Handle wall touch positions
                if (wallTouchPosition == WallTouchPos.Wall) {

                    dragWall.setSelected(true);
                    dragWall.setConnected(true);


                    // Quick-sketch plans do not set the wall drag flag; the normal commit path in
                    // handleDragEnd clears it again.
                    if (!this.plan.isQuickSketch()) {
                        dragWall.setWallDrag(true);
                    }

                    // Create a point at the wall center to drag
                    this.dragPoint = this.plan.createPointWithPosition(this.dragWall.getCenterPoint());
                    // The created centre point becomes the reference start. This lets
                    // handleDragEnd put the wall centre back at translatedDragStart before it
                    // replays the move with undo enabled.
                    translatedDragStart.set(this.dragPoint.getPosition());

                    wallSelector.setTranslatedDragStart(translatedDragStart);

                    // Mark all connected walls as connected
                    for (WallModel wallModel : this.plan.getConnectedWallsForWall(this.dragWall)) {
                        wallModel.setConnected(true);
                    }

                } else if (wallTouchPosition != WallTouchPos.None) { // Handle point moving case

                    // Assign the found point to the drag point
                    if (wallTouchPosition == WallTouchPos.Start) {
                        dragPoint = dragWall.getStartPoint();
                        if (!this.plan.isQuickSketch()) {
                            dragWall.setSelected(true);
                        }
                    } else if (wallTouchPosition == WallTouchPos.End) {
                        dragPoint = dragWall.getEndPoint();
                        if (!this.plan.isQuickSketch()) {
                            dragWall.setSelected(true);
                        }
                    }
                    // For end grabs the reference is the grabbed point's own position, not the
                    // touch. The grab offset is therefore translatedDragStart minus
                    // translatedStart.
                    translatedDragStart.set(dragPoint.getPosition());

                    wallSelector.setTranslatedDragStart(translatedDragStart);

                    // Passing null as the excluded wall returns every wall at the point.
                    // handleDragEnd clears the connected flags again on all walls.
                    List<WallModel> walls = this.plan.getConnectedWallsForPoint(dragPoint, null);
                    for (WallModel wallItem : walls) {
                        wallItem.setConnected(true);
                    }
                }

                // Reached for any wall that was hit, including when the touch position is None;
                // the drag is reported handled in every such case.
                wallSelector.selectWall(dragWall, true);
                return true;
            }
        }
        return false;
    }

    //Return YES if gesture handled
    @Override
    public boolean handleDrag(MotionEvent motionEvent, float x, float y) {

        // Each move recomputes the target from the plan coordinates x and y rather than from
        // increments, so snapping never accumulates. One of four paths is chosen by
        // wallTouchPosition and quick-sketch mode, and the magnifier and nearby flags are updated
        // afterwards.
        if (dragPoint == null)
            return false;

        AppSettings.verifyPositionX(x);
        AppSettings.verifyPositionY(y);

        // Handle wall grips
        if (wallTouchPosition == WallTouchPos.Wall && dragWall != null && !this.plan.isQuickSketch()) {

            // Move wall along specified distances
            CGVector pToStart = dragWall.getStartVector();
            // The candidate centre is combined with each of these vectors in turn, so they act as
            // offsets from the centre to each wall end.
            CGVector pToEnd = dragWall.getEndVector();

            //Find nearest point on center of wall
            CGPoint temPoint = MathUtils.CGPointFromPointAndVector(x, y, pToStart);
            AppSettings.verifyPosition(temPoint);
            // The touch is combined with pToStart, checked by verifyPosition and taken back with
            // the matching Sub call, and then the same is done with pToEnd. Both end positions
            // thus pass through verifyPosition before (x, y) is taken.
            temPoint = MathUtils.CGPointFromPointAndVector(MathUtils.xFromXSubVector(temPoint.x, pToStart), MathUtils.yFromYSubVector(temPoint.y, pToStart), pToEnd);
            AppSettings.verifyPosition(temPoint);

            x = MathUtils.xFromXSubVector(temPoint.x, pToEnd);
            y = MathUtils.yFromYSubVector(temPoint.y, pToEnd);

            //Handle wall drag snap
            plan.getUndoManager().disableUndoRegistration();
            // The wall is moved first so that its end positions, read below, reflect the new
            // centre; all later snap steps compare against them.
            dragWall.setCenterPoint(x, y);
            dragPoint.setPosition(dragWall.getCenterPoint());
            plan.getUndoManager().enableUndoRegistration();

            // Snapping tries the start end first; the end is tested only when nothing lies near
            // the start. Example: start at (100, 50) and nearest point at (103, 48) give delta (3,
            // -2), so the centre moves by (3, -2) and the start lands on that point.
            float touchDistance = constMaxDistance / translationScale;
            PointModel nearestPoint = this.plan.findNearestPoint(dragWall.getStartPosition(), touchDistance, dragWall.getStartPoint());
            if (nearestPoint != null) {

                CGVector delta = new CGVector(dragWall.getStartPosition(), nearestPoint.getPosition());
                CGPoint center = dragWall.getCenterPoint();
                x = MathUtils.xFromXAndVector(center.x, delta);
                y = MathUtils.yFromYAndVector(center.y, delta);

            } else {

                nearestPoint = this.plan.findNearestPoint(dragWall.getEndPosition(), touchDistance, dragWall.getEndPoint());
                if (nearestPoint != null) {

                    CGVector delta = new CGVector(dragWall.getEndPosition(), nearestPoint.getPosition());
                    CGPoint center = dragWall.getCenterPoint();
                    x = MathUtils.xFromXAndVector(center.x, delta);
                    y = MathUtils.yFromYAndVector(center.y, delta);
                }
            }

            // A point snap is kept only if the bounds round trip moves the snapped centre by at
            // most 0.1 on each axis. Otherwise the checked centre wins and the snap is dropped, so
            // neither end is highlighted.
            if (nearestPoint != null) {

                CGPoint pos = MathUtils.CGPointFromPointAndVector(x, y, pToStart);
                AppSettings.verifyPosition(pos);

                pos = MathUtils.CGPointFromPointAndVector(MathUtils.CGPointFromPointSubVector(pos, pToStart), pToEnd);
                AppSettings.verifyPosition(pos);

                pos = MathUtils.CGPointFromPointSubVector(pos, pToEnd);
                if (Math.abs(pos.x - x) > 0.1 || Math.abs(pos.y - y) > 0.1) {
                    x = pos.x;
                    y = pos.y;
                    nearestPoint = null;
                }
            }

            if (nearestPoint == null) {
                // No snapped position => new position in middle can be aligned [=snap to angle]
                dragWall.getStartPoint().setHighlighted(false);
                dragWall.getEndPoint().setHighlighted(false);

                // Angle snapping asks the plan for a snap position for each end separately and
                // merges the two shifts axis by axis.
                if (appSettings.isSnapToAngle()) {

                    float touchAngleSnapAndAlignDistance = constMaxAlignDistance / translationScale;
                    CGPoint startSnapPos = this.plan.getSnapPosition(dragWall.getStartPosition(), touchAngleSnapAndAlignDistance, dragWall.getStartPoint(), dragWall, true, null);
                    CGVector startDelta = new CGVector(dragWall.getStartPosition(), startSnapPos);
                    CGPoint endSnapPos = this.plan.getSnapPosition(dragWall.getEndPosition(), touchAngleSnapAndAlignDistance, dragWall.getEndPoint(), dragWall, true, null);

                    CGVector endDelta = new CGVector(dragWall.getEndPosition(), endSnapPos);

                    // Per axis, the start shift is replaced by the end shift when the start shift
                    // is zero, or when both are non-zero and the end shift is smaller in
                    // magnitude. Example: start dx 3 and end dx -1 give dx -1; start dy 0 and end
                    // dy 4 give dy 4.
                    if (startDelta.dx == 0 || (endDelta.dx != 0 && Math.abs(startDelta.dx) > Math.abs(endDelta.dx)))
                        startDelta.dx = endDelta.dx;

                    if (startDelta.dy == 0 || (endDelta.dy != 0 && Math.abs(startDelta.dy) > Math.abs(endDelta.dy)))
                        startDelta.dy = endDelta.dy;

                    //Handle wall drag snap
                    CGPoint center = dragWall.getCenterPoint();
                    x = MathUtils.xFromXAndVector(center.x, startDelta);
                    y = MathUtils.yFromYAndVector(center.y, startDelta);


                    // Same bounds round trip as above, applied to the angle-snapped centre; a
                    // changed result replaces it.
                    CGPoint pos = MathUtils.CGPointFromPointAndVector(x, y, pToStart);
                    AppSettings.verifyPosition(pos);

                    pos = MathUtils.CGPointFromPointAndVector(MathUtils.CGPointFromPointSubVector(pos, pToStart), pToEnd);
                    AppSettings.verifyPosition(pos);

                    pos = MathUtils.CGPointFromPointSubVector(pos, pToEnd);


                    if (!MathUtils.CGPointEqualToPoint(pos, x, y)) {
                        x = pos.x;
                        y = pos.y;
                    }
                }
            }

            // The wall moves a second time only when snapping or the bounds check changed the
            // centre that was set at the top of this branch.
            if (!MathUtils.CGPointEqualToPoint(dragWall.getCenterPoint(), x, y)) {
                plan.getUndoManager().disableUndoRegistration();
                dragWall.setCenterPoint(x, y);
                dragPoint.setPosition(x, y);
                plan.getUndoManager().enableUndoRegistration();
            }

            // Highlights whichever end now sits exactly on the snap target and un-highlights the
            // other.
            if (nearestPoint != null) {
                dragWall.getStartPoint().setHighlighted(MathUtils.CGPointEqualToPoint(nearestPoint.getPosition(), dragWall.getStartPosition()));
                dragWall.getEndPoint().setHighlighted(MathUtils.CGPointEqualToPoint(nearestPoint.getPosition(), dragWall.getEndPosition()));
            }

        } else if (wallTouchPosition == WallTouchPos.Wall) { // Handle wall movement

            // Quick-sketch body drags take the axis-locked path, which may split shared corners
            // into new points.
            handleWallMovementWithPoint(CGPoint.Make(x, y), dragWall);

        } else if (this.wallTouchPosition == WallTouchPos.Start || this.wallTouchPosition == WallTouchPos.End) { // Handle point moving case


            // Normal plans snap the end point directly with density-based radii. Quick-sketch
            // plans use the fixed screen offset and the axis lock in the else branch.
            if (!this.plan.isQuickSketch()) {

                // Verify position to remain inside the screen bounds
                x = AppSettings.verifyPositionX(x);
                y = AppSettings.verifyPositionY(y);

                //Scaled distance (= distance on screen)
                float touchDistance = constMaxDistance / translationScale;

                // First check if point is dropped on top of a nearby point
                PointModel nearestPoint = this.plan.findNearestPoint(x, y, touchDistance, dragPoint);
                float snapAndAlignDistance = constMaxAlignDistance / translationScale;

                if (nearestPoint == null) {
                    // Snap to walls. Set dragPoint->position with result
                    CGPoint pos;
                    // The offset between the point's start and the first touch. The wall search
                    // runs at x and y minus this offset, while the snap itself uses x and y.
                    // Example: point at (100, 100) touched at (110, 95) gives deltaX -10 and
                    // deltaY 5, so the search is at (x + 10, y - 5).
                    float deltaX = translatedDragStart.x - translatedStart.x;
                    float deltaY = translatedDragStart.y - translatedStart.y;

                    WallModel nearestWall = this.plan.findNearestWall(x - deltaX, y - deltaY, snapAndAlignDistance, dragPoint);
                    pos = this.plan.getSnapPosition(x, y, snapAndAlignDistance, dragPoint, null, appSettings.isSnapToAngle(), nearestWall);
                    // Kept for handleDragEnd, which splits this wall at the released point.
                    endSplitWall = nearestWall;
                    x = pos.x;
                    y = pos.y;
                    dragPoint.setHighlighted(nearestWall != null);

                } else {
                    // Landing on an existing point takes precedence over a wall split; the two
                    // points are merged on release.
                    endSplitWall = null;
                    x = nearestPoint.getX();
                    y = nearestPoint.getY();
                    dragPoint.setHighlighted(true);
                }

                // Neither the preview nor the guide search is recorded. handleDragEnd resets the
                // point to translatedDragStart and replays the move.
                plan.getUndoManager().disableUndoRegistration();
                dragPoint.setPosition(x, y);

                // Guides are computed across all plan points from the start position to the
                // current one.
                guidingLines.findGuidingLines(this.plan.getAllPoints(), translatedDragStart, this.dragPoint.getPosition());
                plan.getUndoManager().enableUndoRegistration();

            } else {

                // Verify position to remain inside the screen bounds
                x = AppSettings.verifyPositionX(x);
                y = AppSettings.verifyPositionY(y);

                float snapAndAlignDistance = constMaxAlignDistance / translationScale;

                PointModel tempPoint = null;

                // Quick-sketch point snapping uses normalizedMinorOffset as its radius instead of
                // the density-based touch radius.
                PointModel nearestPoint = findQuickSketchNearestPoint(CGPoint.Make(x, y), dragPoint, false);
                if (null == nearestPoint) {

                    // Try find a corresponding wall center line [makes from a noAlign+wallSplit a wallAlign+wallSplit]
                    WallModel nearestWall = findQuickSketchNearestWall(CGPoint.Make(x, y), dragPoint);
                    // A wall is kept as a split target only when it lies across the current axis:
                    // vertical for a horizontal drag, horizontal for a vertical drag. A wall
                    // parallel to the drag is discarded.
                    if (nearestWall != null) {
                        if (!(movementWasInHRange && nearestWall.isWallVertical()) && !(movementWasInVRange && nearestWall.isWallHorizontal()))
                            nearestWall = null;
                    }

                    //Calculate align
                    if (nearestWall != null) {
                        CGPoint pos = this.plan.getSnapPosition(x, y, snapAndAlignDistance, dragPoint, null, appSettings.isSnapToAngle(), nearestWall);
                        x = pos.x;
                        y = pos.y;
                    }

                    // Null when no wall qualifies; a release then only moves the point, without a
                    // split.
                    endSplitWall = nearestWall;
                    dragPoint.setHighlighted(nearestWall != null);

                } else {

                    endSplitWall = null;

                    x = nearestPoint.getPosition().x;
                    y = nearestPoint.getPosition().y;
                    // Always true here, because this branch runs only when a nearest point was
                    // found.
                    dragPoint.setHighlighted(nearestPoint != null);
                }

                plan.getUndoManager().disableUndoRegistration();

                // Applies the axis lock and moves the far ends of perpendicular connected walls.
                // The returned position is the axis-locked target.
                CGPoint guidingPoint = findDragGuidingPointForPosition(CGPoint.Make(x, y));
                // When the result equals CGPoint.Zero, nothing in this branch moves dragPoint.
                if (!MathUtils.CGPointEqualToPoint(CGPoint.Zero, guidingPoint)) {
                    // movePoint may return a new point created at the target instead of moving
                    // dragPoint. This happens when dragPoint joins walls that the move would bend.
                    tempPoint = movePoint(dragPoint, guidingPoint, true);

                    // Walls still attached to the old dragPoint are re-pointed to the returned
                    // point, so the dragged corner follows the finger. When no point was created,
                    // the same point is simply assigned again.
                    List<WallModel> walls = this.plan.getConnectedWallsForPoint(dragPoint, null);
                    for (WallModel wallModel : walls) {
                        if (dragPoint.equals(wallModel.getStartPoint())) {
                            wallModel.setStartPoint(tempPoint);
                        } else {
                            wallModel.setEndPoint(tempPoint);
                        }
                    }

                    dragPoint = tempPoint;
                    nearestPoint = findQuickSketchNearestPoint(dragPoint.getPosition(), dragPoint, false);
                    // A second nearest-point search at the locked position. On a hit, the dragged
                    // point jumps onto that point and the far ends of its walls shift so that each
                    // wall keeps its orientation.
                    if (nearestPoint != null) {
                        //Moves point which does not belong to main Wall
                        HashMap<String, Boolean> isHorizontalByWallId = new HashMap<String, Boolean>();
                        walls = this.plan.getConnectedWallsForPoint(dragPoint, null);
                        for (WallModel wallModel : walls) {
                            // Orientation is recorded before any end moves, because moving an end
                            // changes what isWallHorizontal reports.
                            isHorizontalByWallId.put(wallModel.getIdentifier(), wallModel.isWallHorizontal());
                        }
                        for (WallModel wallModel : walls) {

                            CGPoint endPoint = CGPoint.Zero;

                            PointModel point = wallModel.getOtherPoint(dragPoint);

                            // Horizontal walls keep their far end's x and take the target's y; all
                            // other walls keep their far end's y and take the target's x. Example:
                            // far end (0, 40) and target (100, 50) give (0, 50) for a horizontal
                            // wall and (100, 40) otherwise.
                            if (isHorizontalByWallId.get(wallModel.getIdentifier())) {
                                endPoint = CGPoint.Make(point.getX(), nearestPoint.getY());
                            } else {
                                endPoint = CGPoint.Make(nearestPoint.getX(), point.getY());
                            }

                            if (!MathUtils.CGPointEqualToPoint(endPoint, CGPoint.Zero)) {
                                movePointForAssignToWall(wallModel, point, endPoint);
                            }
                            dragPoint.setPosition(nearestPoint.getPosition());
                        }
                    }
                }
                plan.getUndoManager().enableUndoRegistration();
            }
        }

        // Drag and drop tooltip handling
        if (wallTouchPosition == WallTouchPos.Start || wallTouchPosition == WallTouchPos.End) {

            // Shown only for end grabs, at the event's raw screen coordinates rather than the plan
            // coordinates.
            magnifier.showAtPosition(motionEvent.getX(), motionEvent.getY(), translationScale);
        }
        // Highlight nearby points
        float minimalDistance = constMaxDistance / translationScale * 2.0f;

        // The nearby radius is twice the touch radius, e.g. 2 * 24 = 48 plan units for density 2
        // and scale 1.5. Quick-sketch plans use normalizedMinorOffset instead, e.g. 150 / 1.5 =
        // 100.
        if (plan.isQuickSketch()) {
            minimalDistance = normalizedMinorOffset();
        }
        List<PointModel> accessoryPoints = this.plan.getAllPoints();

        // handleDragBegin reports success only with dragWall set, so body and end drags alike test
        // the distance to the grabbed wall's two end points.
        if (dragWall != null) {
            for (PointModel item : accessoryPoints) {
                item.setNearby(item.distanceToPoint(dragWall.getStartPoint()) < minimalDistance || item.distanceToPoint(dragWall.getEndPoint()) < minimalDistance);
                if (item.isConnected())
                    item.postInvalidateCornersNotification();
            }
        } else if (dragPoint != null) {
            for (PointModel item : accessoryPoints) {

                item.setNearby(item.distanceToPoint(dragPoint) < minimalDistance);
                if (item.isConnected())
                    item.postInvalidateCornersNotification();

            }
        }

        // Any call that has a drag point counts as handled, even when no branch matched.
        return true;
    }

    //Return YES if gesture handled
    @Override
    public boolean handleDragEnd() {

        // The commit paths restore pre-drag positions with undo registration off, either directly
        // or through registerUndoForOtherPoints. They then apply the final state with it on, so
        // undo returns to the pre-drag geometry.
        if (!isSelect) {
            return false;
        }
        if (dragPoint == null) {
            return false;
        }
        if (dragWall != null && dragWall != wallSelector.getSelectedWall()) {
            dragWall.setSelected(false);
        }

        if (wallTouchPosition == WallTouchPos.Wall && dragWall != null) {

            if (plan.isQuickSketch()) {
                checkWallEdgesForExchange(dragWall);
            } else {
                // A radius of zero finds only points lying at the dropped ends, where handleDrag's
                // snapping left them; these are merged below.
                PointModel startPoint = this.plan.findNearestPoint(dragWall.getStartPosition(), 0, dragWall.getStartPoint());
                PointModel endPoint = this.plan.findNearestPoint(dragWall.getEndPosition(), 0, dragWall.getEndPoint());

                float x = dragWall.getCenterPoint().x;
                float y = dragWall.getCenterPoint().y;

                plan.getUndoManager().disableUndoRegistration();
                // Jumping back silently and then setting the final centre inside one undo group
                // makes the whole drag a single undo step. Without this reset, the recorded old
                // position would be the last preview position.
                dragWall.setCenterPoint(translatedDragStart);
                plan.getUndoManager().enableUndoRegistration();

                undoManager.beginUndoGrouping();
                dragWall.setCenterPoint(x, y);


                if (startPoint != null) {
                    this.plan.exchangeAllPoints(dragWall.getStartPoint(), startPoint);
                }

                if (endPoint != null) {
                    this.plan.exchangeAllPoints(dragWall.getEndPoint(), endPoint);
                }

                // Corners and measure locks are recomputed inside the group, so their changes are
                // undone together with the move.
                this.plan.calculateAllWallCorners();
                plan.validateMeasureLocks();
                dragWall.setWallDrag(false);
                undoManager.endUndoGrouping();
            }

        } else if (wallTouchPosition == WallTouchPos.Start || wallTouchPosition == WallTouchPos.End) {

            if (this.plan.isQuickSketch()) {

                // The final preview position is captured before the silent reset to
                // translatedDragStart overwrites it.
                float x = dragPoint.getPosition().x;
                float y = dragPoint.getPosition().y;
                PointModel nearestPoint = findQuickSketchNearestPoint(CGPoint.Make(x, y), dragPoint, false);

                // Reset to the start position without undo registration
                this.plan.getUndoManager().disableUndoRegistration();
                dragPoint.setPosition(translatedDragStart);
                this.plan.getUndoManager().enableUndoRegistration();
                if (nearestPoint != null) {
                    // Moves and created points from the drag are registered before merging, so
                    // undo can restore them.
                    registerForUndoingVariousPoints();
                    this.plan.exchangeAllPoints(dragPoint, nearestPoint);
                    handleSnapInForMovedPointsOnDragging();
                } else if (endSplitWall != null) {
                    //Register undo grouping for the split walls also
                    this.plan.getUndoManager().beginUndoGrouping();
                    dragPoint.setPosition(CGPoint.Make(x, y));
                    registerForUndoingVariousPoints();
                    this.plan.splitWall(endSplitWall, dragPoint);
                    handleSnapInForMovedPointsOnDragging();
                    this.plan.getUndoManager().endUndoGrouping();
                } else {

                    this.plan.getUndoManager().beginUndoGrouping();
                    dragPoint.setPosition(CGPoint.Make(x, y));
                    registerForUndoingVariousPoints();
                    handleSnapInForMovedPointsOnDragging();
                    this.plan.getUndoManager().endUndoGrouping();
                }

            } else {

                float x = dragPoint.getPosition().x;
                float y = dragPoint.getPosition().y;
                float nearestDistance = constMaxDistance / translationScale;
                PointModel nearestPoint = this.plan.findNearestPoint(x, y, nearestDistance, dragPoint);
                PointModel guidePoint = null;

                if (nearestPoint == null) {
                    // With no real point nearby, a guide intersection from guidingLines may serve
                    // as the target. It is wrapped in a new PointModel so it can be passed to
                    // exchangeAllPoints like a real point.
                    CGPoint guidingPoint = guidingLines.getGuidingPoint(this.plan.getAllPoints(), translatedDragStart, dragPoint.getPosition());
                    if (guidingPoint != null) {
                        guidePoint = new PointModel(guidingPoint, undoManager);
                        nearestPoint = guidePoint;
                    }
                }

                plan.getUndoManager().disableUndoRegistration();
                dragPoint.setPosition(translatedDragStart);
                plan.getUndoManager().enableUndoRegistration();

                undoManager.beginUndoGrouping();

                if (nearestPoint == null) {
                    dragPoint.setPosition(x, y);
                    // endSplitWall is the wall found on the last drag step. The split is recorded
                    // inside the same undo group as the move.
                    this.plan.splitWall(endSplitWall, dragPoint);
                } else {
                    this.plan.exchangeAllPoints(dragPoint, nearestPoint);
                }

                this.plan.calculateAllWallCorners();
                plan.validateMeasureLocks();
                undoManager.endUndoGrouping();
            }

        }

        // Cleared so the next drag starts without a split target.
        endSplitWall = null;
        //Guidining Lines
        guidingLines.resetGuidingLines();

        // Deselect all walls
        wallSelector.deselectWall();

        // Clears the drag flags on every wall in the plan and on its ends, not only on the walls
        // touched by this drag.
        Iterator iteratorItem = this.plan.getAllWalls().iterator();
        while (iteratorItem.hasNext()) {

            WallModel wall = (WallModel) iteratorItem.next();
            wall.setConnected(false);
            wall.getStartPoint().setHighlighted(false);
            wall.getStartPoint().setNearby(false);
            wall.getEndPoint().setHighlighted(false);
            wall.getEndPoint().setNearby(false);
            wall.setSelected(false);
            // Hiding the magnifier, clearing dragWall and dragPoint, and invalidating corners all
            // run inside the loop, once per wall.
            this.magnifier.setVisibility(View.GONE);
            dragWall = null;
            dragPoint = null;

            this.plan.invalidateAllWallCorners();
        }
        return true;
    }

    /**
     * Runs at quick-sketch drag end. Each far end moved by the axis lock is merged with a point
     * found at its position using a zero search radius. The list is then emptied, so the next drag
     * starts fresh.
     */
    private void handleSnapInForMovedPointsOnDragging() {
        for (PointModel item : movedPointsOnDragging) {
            PointModel nearestPoint = findQuickSketchNearestPoint(item.getPosition(), item, true);
            if (nearestPoint != null) {
                this.plan.exchangeAllPoints(item, nearestPoint);
            }
        }
        movedPointsOnDragging.clear();
    }


    /**
     * Commits a quick-sketch body drag in one undo group. Creation of split points and the moves
     * stored in undoPointStorageDictionary are registered first; then ends lying on other points
     * are merged, and corners and measure locks are recomputed.
     */
    private void checkWallEdgesForExchange(WallModel wall) {
        PointModel nearestStartPoint = findQuickSketchNearestPoint(wall.getStartPoint().getPosition(), wall.getStartPoint(), true);
        PointModel nearestEndPoint = findQuickSketchNearestPoint(wall.getEndPoint().getPosition(), wall.getEndPoint(), true);

        undoManager.beginUndoGrouping();

        registerNewlySplitPointsForUndo();
        registerUndoForOtherPoints();

        if (nearestStartPoint != null) {
            this.plan.exchangeAllPoints(wall.getStartPoint(), nearestStartPoint);
        }
        if (nearestEndPoint != null) {
            this.plan.exchangeAllPoints(wall.getEndPoint(), nearestEndPoint);
        }

        this.plan.calculateAllWallCorners();
        this.plan.validateMeasureLocks();

        undoManager.endUndoGrouping();
    }

    /**
     * Registers stored moves before created points; checkWallEdgesForExchange uses the reverse
     * order.
     */
    private void registerForUndoingVariousPoints() {
        registerUndoForOtherPoints();
        registerNewlySplitPointsForUndo();
    }

    /**
     * Each point created during the drag gets a remove-point undo entry, so undo deletes it. The
     * list is then cleared, so no point is registered twice.
     */
    private void registerNewlySplitPointsForUndo() {
        for (PointModel item : newlySplitPoints) {
            this.plan.registerUndoForRemovePoint(item);
        }
        newlySplitPoints.clear();
    }

    /**
     * Keys are copied to an array before the loop, and points no longer in the plan are skipped.
     * Example: a point stored at (10, 10) and now at (40, 10) is put back at (10, 10) without
     * undo, then set to (40, 10) with undo on. The recorded step therefore returns it to (10, 10).
     */
    private void registerUndoForOtherPoints() {
        Set<String> set = undoPointStorageDictionary.keySet();
        String[] keyArray = set.toArray(new String[set.size()]);

        for (String key : keyArray) {
            PointModel point = this.plan.getPointByID(key);
            if (point != null) {
                //record the current position
                CGPoint currentPosition = new CGPoint(point.getPosition());

                plan.getUndoManager().disableUndoRegistration();
                //move point to older position
                point.setPosition(undoPointStorageDictionary.get(key));
                plan.getUndoManager().enableUndoRegistration();

                //now point is at the original location, moving it back to the current location registers the undo
                point.setPosition(currentPosition);
            }
        }
        //clearing the dictionary
        undoPointStorageDictionary.clear();
    }

    /**
     * Converts the fixed screen offset to plan units, e.g. 150 at scale 2 gives 75.
     */
    private float normalizedMinorOffset() {
        return MINOR_OFFSET_VALUE / translationScale;
    }

    private WallModel findQuickSketchNearestWall(CGPoint point, PointModel dragPoint) {
        return this.plan.findNearestWall(point, normalizedMinorOffset(), dragPoint);
    }

    /**
     * align true uses a zero radius and serves the drag-end merges; false uses
     * normalizedMinorOffset. A result whose position is null is treated as no match.
     */
    private PointModel findQuickSketchNearestPoint(CGPoint point, PointModel dragPoint, boolean align) {
        Float normalizedOffset = align ? 0 : normalizedMinorOffset();
        PointModel nearestPoint = this.plan.findNearestPoint(point, normalizedOffset, dragPoint);
        return (nearestPoint != null && nearestPoint.getPosition() != null) ? nearestPoint : null;
    }

    /**
     * Quick-sketch body drag. The wall centre follows the finger along one axis only, neighbours
     * of the same orientation at either end are split off, and the ends may then snap to nearby
     * points.
     */
    private void handleWallMovementWithPoint(CGPoint point, WallModel wall) {
        guidingLines.resetGuidingLines();
        // Both ranges are measured from the current centre point, not from the drag start, and
        // MAIN_OFFSET_VALUE is used unscaled.
        boolean shouldCheckH = dragPoint.getPosition().isInHorizontalRange(point, MAIN_OFFSET_VALUE);
        boolean shouldCheckV = dragPoint.getPosition().isInVerticalRange(point, MAIN_OFFSET_VALUE);
        // A wall with neighbours may only move across its own direction: a horizontal wall up or
        // down, a vertical wall sideways. A diagonal wall with neighbours keeps whatever axis was
        // chosen before.
        boolean isAnyOtherConnectedWallOnDrag = this.plan.getConnectedWallsForWall(wall).size() > 0;

        CGPoint newPosition = CGPoint.Zero;
        if (shouldCheckV && (!isAnyOtherConnectedWallOnDrag || wall.isWallHorizontal())) {
            movementWasInHRange = false;
            movementWasInVRange = true;
        } else if (shouldCheckH && (!isAnyOtherConnectedWallOnDrag || wall.isWallVertical())) {
            movementWasInHRange = true;
            movementWasInVRange = false;
        }
        if (movementWasInHRange) {
            // Horizontal movement keeps the centre's y and takes the finger's x. The wall's own
            // positions are excluded from the guide search.
            newPosition = CGPoint.Make(point.x, dragPoint.getPosition().y);
            List<CGPoint> points = new ArrayList<CGPoint>(Arrays.asList(dragPoint.getPosition(), wall.getStartPoint().getPosition(), wall.getEndPoint().getPosition()));
            updateVisibleGuidingLinesForPoint(newPosition, points, true);
        } else if (movementWasInVRange) {
            newPosition = CGPoint.Make(dragPoint.getPosition().x, point.y);
            List<CGPoint> points = new ArrayList<CGPoint>(Arrays.asList(dragPoint.getPosition(), wall.getStartPoint().getPosition(), wall.getEndPoint().getPosition()));
            updateVisibleGuidingLinesForPoint(newPosition, points, false);
        }

        // While no axis has been chosen, newPosition stays CGPoint.Zero and the wall does not
        // move.
        if (!MathUtils.CGPointEqualToPoint(CGPoint.Zero, (newPosition))) {
            // Target end positions for the new centre. They decide whether a connecting wall is
            // needed when an end is split off.
            CGPoint startPointForWall = startPointForWallModel(wall, newPosition);
            CGPoint endPointForWall = endPointForWallModel(wall, newPosition);

            // Passing the end's own position makes both exactness tests true. The call then only
            // asks whether another wall at that end has this wall's orientation: horizontal beside
            // horizontal, or vertical beside a non-horizontal wall.
            if (shouldCreateNewPointForMovingWall(wall, wall.getStartPoint(), wall.getStartPoint().getPosition())) {
                boolean shouldAddNewWall = isConnectingWallRequiredOnPointMovement(wall.getStartPoint(), startPointForWall);
                // The new point is created at the current end position. When
                // isConnectingWallRequiredOnPointMovement returns true, createPoint also adds a
                // wall from the old point to the new one.
                PointModel newPoint = createPoint(wall.getStartPoint(), wall.getStartPoint().getPosition(), shouldAddNewWall);
                wall.getStartPoint().setSelected(false);
                plan.getUndoManager().disableUndoRegistration();
                // The wall is re-attached to the new point without undo; the creation is
                // registered later through newlySplitPoints.
                wall.setStartPoint(newPoint);
                plan.getUndoManager().enableUndoRegistration();
            }

            if (shouldCreateNewPointForMovingWall(wall, wall.getEndPoint(), wall.getEndPoint().getPosition())) {
                boolean shouldAddNewWall = isConnectingWallRequiredOnPointMovement(wall.getEndPoint(), endPointForWall);
                PointModel newPoint = createPoint(wall.getEndPoint(), wall.getEndPoint().getPosition(), shouldAddNewWall);
                wall.getEndPoint().setSelected(false);
                plan.getUndoManager().disableUndoRegistration();
                wall.setEndPoint(newPoint);
                plan.getUndoManager().enableUndoRegistration();
            }

            // Positions are stored before the move. storePoint keeps only the first value per
            // point, so these are pre-drag positions.
            storePoint(wall.getStartPoint(), wall.getStartPoint().getPosition());
            storePoint(wall.getEndPoint(), wall.getEndPoint().getPosition());

            plan.getUndoManager().disableUndoRegistration();
            wall.setCenterPoint(newPosition);
            dragPoint.setPosition(wall.getCenterPoint());
            plan.getUndoManager().enableUndoRegistration();

            handleWallEdgesSnapIn(wall);
        }
    }

    /**
     * Start position for a wall of unchanged shape centred at position: position minus half of
     * (end minus start). Example: start (0, 0), end (100, 0) and position (50, 20) give (0, 20);
     * endPointForWallModel gives (100, 20).
     */
    private CGPoint startPointForWallModel(WallModel wall, CGPoint position) {
        CGPoint startPoint = wall.getStartPoint().getPosition();
        CGPoint endPoint = wall.getEndPoint().getPosition();
        float xDiff = (endPoint.x - startPoint.x) / 2;
        float yDiff = (endPoint.y - startPoint.y) / 2;

        return CGPoint.Make(position.x - xDiff, position.y - yDiff);
    }

    /**
     * Mirror of startPointForWallModel: adds the half vector instead of subtracting it.
     */
    private CGPoint endPointForWallModel(WallModel wall, CGPoint position) {
        CGPoint startPoint = wall.getStartPoint().getPosition();
        CGPoint endPoint = wall.getEndPoint().getPosition();
        float xDiff = (endPoint.x - startPoint.x) / 2;
        float yDiff = (endPoint.y - startPoint.y) / 2;
        return CGPoint.Make(position.x + xDiff, position.y + yDiff);
    }

    /**
     * Snaps a quick-sketch wall after a move. The centre first goes through the same bounds round
     * trip as in handleDrag. Then the start, or failing that the end, is snapped to a point within
     * normalizedMinorOffset, and the snapped end is remembered to keep the wall axis-aligned.
     */
    private void handleWallEdgesSnapIn(WallModel wall) {

        CGPoint newPosition = new CGPoint(wall.getCenterPoint());

        CGVector pToStart = wall.getStartVector();
        CGVector pToEnd = wall.getEndVector();

        CGPoint pos = MathUtils.CGPointFromPointAndVector(newPosition, pToStart);
        AppSettings.verifyPosition(pos);
        pos = MathUtils.CGPointFromPointAndVector(MathUtils.CGPointFromPointSubVector(pos, pToStart), pToEnd);
        AppSettings.verifyPosition(pos);

        newPosition = MathUtils.CGPointFromPointSubVector(pos, pToEnd);

        PointModel nearestPoint = null;
        WallTouchPos endOfTheWallNearToGuide = WallTouchPos.None;
        nearestPoint = findQuickSketchNearestPoint(wall.getStartPoint().getPosition(), wall.getStartPoint(), false);
        if (nearestPoint != null) {
            CGVector delta = MathUtils.CGVectorCreate(wall.getStartPoint().getPosition(), nearestPoint.getPosition());
            // Shifts the centre by the start-to-point vector, so the start lands on the point.
            newPosition = MathUtils.CGPointFromPointAndVector(wall.getCenterPoint(), delta);
            endOfTheWallNearToGuide = WallTouchPos.Start;
        } else {
            nearestPoint = findQuickSketchNearestPoint(wall.getEndPoint().getPosition(), wall.getEndPoint(), false);
            if (nearestPoint != null) {
                CGVector delta = MathUtils.CGVectorCreate(wall.getEndPoint().getPosition(), nearestPoint.getPosition());
                newPosition = MathUtils.CGPointFromPointAndVector(wall.getCenterPoint(), delta);
                endOfTheWallNearToGuide = WallTouchPos.End;
            }
        }

        if (nearestPoint != null) {
            pos = MathUtils.CGPointFromPointAndVector(newPosition, pToStart);
            AppSettings.verifyPosition(pos);
            pos = MathUtils.CGPointFromPointAndVector(MathUtils.CGPointFromPointSubVector(pos, pToStart), pToEnd);
            AppSettings.verifyPosition(pos);
            pos = MathUtils.CGPointFromPointSubVector(pos, pToEnd);

            // A snap that changes the checked centre by more than 0.1 on an axis is dropped in
            // favour of the checked centre.
            if (Math.abs(pos.x - newPosition.x) > 0.1 || Math.abs(pos.y - newPosition.y) > 0.1) {
                nearestPoint = null;
                newPosition = pos;
            }
        }

        if (nearestPoint == null) {
            wall.getStartPoint().setHighlighted(false);
            wall.getEndPoint().setHighlighted(false);
        }

        if (!MathUtils.CGPointEqualToPoint(wall.getCenterPoint(), newPosition)) {

            float xDiff = (wall.getEndPoint().getPosition().x - wall.getStartPoint().getPosition().x) / 2;
            float yDiff = (wall.getEndPoint().getPosition().y - wall.getStartPoint().getPosition().y) / 2;

            CGPoint startPosition = CGPoint.Make(newPosition.x - xDiff, newPosition.y - yDiff);
            CGPoint endPosition = CGPoint.Make(newPosition.x + xDiff, newPosition.y + yDiff);

            // For an axis-aligned wall, the end that did not snap keeps its own coordinate along
            // the wall and takes the snapped end's cross coordinate, so the wall stays straight.
            // Example: vertical wall, start snapped to x 120, end at (100, 300): the new end is
            // (120, 300).
            if (endOfTheWallNearToGuide != WallTouchPos.None) {
                if (wall.isWallVertical()) {
                    if (endOfTheWallNearToGuide == WallTouchPos.Start) {
                        endPosition = CGPoint.Make(startPosition.x, wall.getEndPoint().getY());
                    } else {
                        startPosition = CGPoint.Make(endPosition.x, wall.getStartPoint().getY());
                    }
                }

                if (wall.isWallHorizontal()) {
                    if (endOfTheWallNearToGuide == WallTouchPos.Start) {
                        endPosition = CGPoint.Make(wall.getEndPoint().getX(), startPosition.y);
                    } else {
                        startPosition = CGPoint.Make(wall.getStartPoint().getX(), endPosition.y);
                    }
                }
            }

            // Neighbours are updated while the wall still holds its old end points, since
            // movePoint below may replace those ends with new points.
            plan.getUndoManager().disableUndoRegistration();
            updateConnectedWallsForPoint(wall.getStartPoint(), startPosition, wall);
            updateConnectedWallsForPoint(wall.getEndPoint(), endPosition, wall);
            // movePoint stores no positions for undo here; whatever point it returns becomes the
            // wall's end.
            wall.setStartPoint(movePoint(wall.getStartPoint(), startPosition, false));
            wall.setEndPoint(movePoint(wall.getEndPoint(), endPosition, false));
            this.dragPoint.setPosition(wall.getCenterPoint());
            plan.getUndoManager().enableUndoRegistration();
        }
        if (nearestPoint != null) {
            wall.getStartPoint().setHighlighted(MathUtils.CGPointEqualToPoint(nearestPoint.getPosition(), wall.getStartPoint().getPosition()));
            wall.getEndPoint().setHighlighted(MathUtils.CGPointEqualToPoint(nearestPoint.getPosition(), wall.getEndPoint().getPosition()));
        }
    }

    /**
     * Keeps the walls at point axis-aligned when point moves to position. A horizontal neighbour's
     * far end takes position's y, and a vertical neighbour's far end takes position's x. Other
     * walls, and the excluded wall, are left alone.
     */
    private void updateConnectedWallsForPoint(PointModel point, CGPoint position, WallModel wall) {
        List<WallModel> walls = this.plan.getConnectedWallsForPoint(point, wall);
        for (WallModel item : walls) {
            PointModel connectedPoint = item.getOtherPoint(point);
            if (item.isWallHorizontal()) {
                movePointForAssignToWall(item, connectedPoint, new CGPoint(connectedPoint.getX(), position.y));
            } else if (item.isWallVertical()) {
                movePointForAssignToWall(item, connectedPoint, new CGPoint(position.x, connectedPoint.getY()));
            }
        }
    }

    /**
     * The moved point may come back as a new point. The wall end that held the old point is
     * re-pointed to it, with the start checked first.
     */
    private void movePointForAssignToWall(WallModel wall, PointModel point, CGPoint position) {
        if (!MathUtils.CGPointEqualToPoint(point.getPosition(), position)) {
            PointModel newPoint = movePoint(point, position, true);
            if (point.equals(wall.getStartPoint()))
                wall.setStartPoint(newPoint);
            else
                wall.setEndPoint(newPoint);
        }
    }

    /**
     * True when point also belongs to another wall that the move would bend. That is a horizontal
     * wall beside a horizontal one when position keeps the point's x, or a vertical wall beside a
     * non-horizontal one when position keeps its y. Example: point (50, 0) joining two horizontal
     * walls, moved to (50, 30): x is unchanged, so a new point is needed.
     */
    private boolean shouldCreateNewPointForMovingWall(WallModel wall, PointModel point, CGPoint position) {
        boolean isHorizontalWall = wall.isWallHorizontal();
        List<WallModel> walls = this.plan.getConnectedWallsForPoint(point, null);

        boolean verticallyExact = isExactVerticalPoint(point.getPosition(), position);
        boolean horizontallyExact = isExactHorizontalPoint(point.getPosition(), position);
        for (WallModel item : walls) {
            if (wall != item
                    && ((item.isWallHorizontal() && isHorizontalWall && verticallyExact) || (item.isWallVertical() && !isHorizontalWall && horizontallyExact))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact float comparison of y, with no tolerance.
     */
    private boolean isExactHorizontalPoint(CGPoint point,CGPoint position) {
        return point.y == position.y;
    }

    /**
     * Exact float comparison of x, with no tolerance.
     */
    private boolean isExactVerticalPoint(CGPoint point,CGPoint position) {
        return point.x == position.x;
    }

    /**
     * Moves point to position. Alternatively, when the point joins several walls and one of them
     * requires it, the point stays in place and a new point is created at position instead.
     * Returns the point now at position; with registerUndo, the pre-move position is stored under
     * that point's identifier.
     */
    private PointModel movePoint(PointModel point, CGPoint position, boolean registerUndo) {
        PointModel newPoint = point;

        if (!MathUtils.CGPointEqualToPoint(newPoint.getPosition(), position)) {

            List<WallModel> walls = this.plan.getConnectedWallsForPoint(newPoint, null);

            boolean shouldCreatePoint = false;
            // A point that belongs to a single wall is always moved directly.
            if (walls.size() > 1) {
                for (WallModel item : walls) {
                    if (item.isValid()) {
                        shouldCreatePoint = shouldCreateNewPointForMovingWall(item, newPoint, position);
                        if (shouldCreatePoint) break;
                    }
                }
            }

            plan.getUndoManager().beginUndoGrouping();
            if (shouldCreatePoint) {

                boolean shouldAddConectingWall = isConnectingWallRequiredOnPointMovement(newPoint, position);
                newPoint.setSelected(false);
                PointModel createdPoint = createPoint(newPoint, position, shouldAddConectingWall);

                // The created point is stored with the old position of the moved point
                if (registerUndo) {
                    // The new point is recorded with the old point's position, so the undo replay
                    // in registerUndoForOtherPoints moves it back onto the old point.
                    storePoint(createdPoint, newPoint.getPosition());
                }
                newPoint = createdPoint;

            } else {

                if (registerUndo) {
                    storePoint(newPoint, newPoint.getPosition());
                }
                newPoint.setPosition(position);
            }
            plan.getUndoManager().endUndoGrouping();
        }
        return newPoint;
    }

    /*Stores only once per point*/
    private void storePoint(PointModel point, CGPoint position) {
        // Keyed by identifier, and later calls for the same point are ignored. The stored value is
        // therefore the position from the point's first move in this drag, which is what undo must
        // restore.
        String key = point.getIdentifier();
        float x = position.x;
        float y = position.y;
        if (undoPointStorageDictionary.get(key) == null) {
            undoPointStorageDictionary.put(key, CGPoint.Make(x, y));
        }
    }

    /**
     * Creates a point at position and queues it for remove-point undo registration. With
     * connectNewPointWithOldOne, it also adds a wall from point to the new point without undo,
     * passing the default wall colour and 20.0f, and hands that wall to setInsertWalls.
     */
    private PointModel createPoint(PointModel point, CGPoint position, boolean connectNewPointWithOldOne) {

        PointModel createdPoint = this.plan.createPointWithPosition(position);
        newlySplitPoints.add(createdPoint);

        undoManager.disableUndoRegistration();
        if (connectNewPointWithOldOne) {
            WallModel createdWall = this.plan.createWallWithStartPoint(point, createdPoint, false, WallModel.getDefaultWallColor(), 20.0f);
            createdWall.getStartPoint().postInvalidateCornersNotification();
            createdWall.getEndPoint().postInvalidateCornersNotification();
            if (createdWall != null) {
                this.plan.setInsertWalls(createdWall);
            }
            createdWall.setSelected(false);
        }
        undoManager.enableUndoRegistration();

        return createdPoint;
    }

    /**
     * Returns true as soon as a connected horizontal wall has position.x above its
     * leftOrBottomMostPoint's x or below its other point's x, or a vertical wall meets the same
     * test on y. Walls that are neither are skipped, and a point with no walls gives false.
     */
    private boolean isConnectingWallRequiredOnPointMovement(PointModel point, CGPoint position) {

        for (WallModel item : this.plan.getConnectedWallsForPoint(point, null)) {

            PointModel baseWallPoint = item.leftOrBottomMostPoint();
            PointModel furtherWallPoint = item.getOtherPoint(baseWallPoint);
            if (item.isWallHorizontal()) {
                if ((position.x > baseWallPoint.getX()) || (position.x < furtherWallPoint.getX()))
                    return true;
            } else if (item.isWallVertical()) {
                if ((position.y > baseWallPoint.getY()) || (position.y < furtherWallPoint.getY()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Locks a quick-sketch point drag to one axis, chosen by comparing p with the drag start. The
     * far ends of perpendicular connected walls are dragged along so they stay axis-aligned.
     * Returns the locked target, or the freshly created CGPoint when no axis has been chosen.
     */
    private CGPoint findDragGuidingPointForPosition(CGPoint p) {

        CGPoint position = new CGPoint();
        guidingLines.resetGuidingLines();
        boolean shouldCheckH = translatedDragStart.isInHorizontalRange(p, MAIN_OFFSET_VALUE);
        boolean shouldCheckV = translatedDragStart.isInVerticalRange(p, MAIN_OFFSET_VALUE);
        // The direction is only changed when the position is in just one of both ranges
        if (!shouldCheckH || !shouldCheckV) {
            if (shouldCheckH) {
                movementWasInHRange = true;
                movementWasInVRange = false;
            } else if (shouldCheckV) {
                movementWasInHRange = false;
                movementWasInVRange = true;
            }
        }
        if (movementWasInHRange) {
            // Horizontal lock: keep the point's y and take the finger's x.
            position = new CGPoint(p.x, dragPoint.getY());

            ArrayList<CGPoint> points = new ArrayList<CGPoint>() {
                private static final long serialVersionUID = 1L;

            };
            points.add(dragPoint.getPosition());

            //Find snap points
            float connectedVerticalWallCount = 0;
            List<WallModel> walls = this.plan.getConnectedWallsForPoint(dragPoint, null);
            for (WallModel wallModel : walls) {
                if (wallModel.isWallVertical()) {
                    connectedVerticalWallCount++;
                }
            }
            boolean snappingDone = false;
            for (WallModel wallModel : walls) {
                if (wallModel.isWallVertical()) {

                    PointModel movingPoint = wallModel.getOtherPoint(dragPoint);
                    CGPoint newPoint = new CGPoint(position.x, movingPoint.getPosition().y);

                    // Far-end snapping is tried only when exactly one vertical wall is attached,
                    // and at most once. A hit moves the locked x to the found point and marks the
                    // far end for merging at drag end.
                    if (connectedVerticalWallCount == 1 && !snappingDone) {
                        PointModel nearestPoint = findQuickSketchNearestPoint(newPoint, movingPoint, false);
                        if (nearestPoint != null) {
                            position.set(CGPoint.Make(nearestPoint.getX(), position.y));
                            newPoint.set(CGPoint.Make(position.x, movingPoint.getPosition().y));
                            movingPoint.setHighlighted(true);
                            if (!movedPointsOnDragging.contains(movingPoint)) {
                                movedPointsOnDragging.add(movingPoint);
                            }
                            snappingDone = true;
                        } else {
                            movingPoint.setHighlighted(false);
                        }
                    }

                    if (!MathUtils.CGPointEqualToPoint(movingPoint.getPosition(), newPoint)) {
                        movePointForAssignToWall(wallModel, movingPoint, newPoint);
                    }

                    // Far ends join the exclusion list so that they do not produce a guide of
                    // their own.
                    points.add(movingPoint.getPosition());
                }
            }

            updateVisibleGuidingLinesForPoint(position, points, true);
        } else if (movementWasInVRange) {
            // Vertical lock: keep the point's x and take the finger's y.
            position = new CGPoint(dragPoint.getX(), p.y);

            ArrayList<CGPoint> points = new ArrayList<CGPoint>() {
                private static final long serialVersionUID = 1L;
            };
            points.add(dragPoint.getPosition());

            float connectedHorizontalWallCount = 0;
            List<WallModel> walls = this.plan.getConnectedWallsForPoint(dragPoint, null);

            for (WallModel wallModel : walls) {
                if (wallModel.isWallHorizontal()) {
                    connectedHorizontalWallCount++;
                }
            }
            boolean snappingDone = false;
            for (WallModel wallModel : walls) {
                if (wallModel.isWallHorizontal()) {

                    PointModel movingPoint = wallModel.getOtherPoint(dragPoint);
                    CGPoint newPoint = new CGPoint(movingPoint.getPosition().x, position.y);

                    // Same single-wall snap rule as the horizontal branch, applied to y.
                    if (connectedHorizontalWallCount == 1 && !snappingDone) {
                        PointModel nearestPoint = findQuickSketchNearestPoint(newPoint, movingPoint, false);
                        if (nearestPoint != null) {
                            position.set(CGPoint.Make(position.x, nearestPoint.getY()));
                            newPoint.set(CGPoint.Make(movingPoint.getPosition().x, position.y));
                            movingPoint.setHighlighted(true);
                            if (!movedPointsOnDragging.contains(movingPoint)) {
                                movedPointsOnDragging.add(movingPoint);
                            }
                            snappingDone = true;
                        } else {
                            movingPoint.setHighlighted(false);
                        }
                    }

                    // The pre-drag position is stored before the move. movePoint stores it as
                    // well, and storePoint keeps only the first value.
                    if (!MathUtils.CGPointEqualToPoint(movingPoint.getPosition(), newPoint)) {
                        //Register a record
                        storePoint(movingPoint, movingPoint.getPosition());
                        movePointForAssignToWall(wallModel, movingPoint, newPoint);
                    }

                    points.add(movingPoint.getPosition());
                }
            }

            updateVisibleGuidingLinesForPoint(position, points, false);
        }
        return position;
    }

    /**
     * Adds at most one guide per call: the first plan point not in points that lines up with point
     * within half of MINOR_OFFSET_VALUE in plan units. Horizontal movement matches on x and adds a
     * vertical guide; vertical movement matches on y and adds a horizontal guide.
     */
    private void updateVisibleGuidingLinesForPoint(CGPoint point, List<CGPoint> points, boolean isHorizontal) {
        List<PointModel> allPoints = this.plan.getAllPoints();
        for (PointModel item : allPoints) {
            // Exclusion uses List.contains, so it depends on CGPoint.equals.
            if (points.contains(item.getPosition())) continue;
            if (isHorizontal) {
                if (isVerticalRangePoint(item.getPosition(), point, MINOR_OFFSET_VALUE)) {
                    guidingLines.getVerticalGuidingLines().add(item.getPosition());
                    break;
                }
            } else if (isHorizontalRangePoint(item.getPosition(), point, MINOR_OFFSET_VALUE)) {
                guidingLines.getHorizontalGuidingLines().add(item.getPosition());
                break;
            }
        }
    }

    /**
     * Strict band of half the scaled offset around point1.y. Example: offset 150 and scale 1.5
     * give 50, so for point1.y 100 any point2.y in (50, 150) matches.
     */
    private boolean isHorizontalRangePoint(CGPoint point1, CGPoint point2, int offset) {
        float halfOffset = offset / (translationScale * 2);
        return point1.y - halfOffset < point2.y && point2.y < point1.y + halfOffset;
    }

    /**
     * Same strict band test as isHorizontalRangePoint, applied to x.
     */
    private boolean isVerticalRangePoint(CGPoint point1, CGPoint point2, int offset) {
        float halfOffset = offset / (translationScale * 2);
        return point1.x - halfOffset < point2.x && point2.x < point1.x + halfOffset;
    }

}
