/*
 * Turns a one-finger drag on the floor plan into a new wall. handleDragBegin creates the start
 * point and an insert wall held in the plan's insert-wall list. handleDrag moves that wall's loose
 * end with snapping to points, walls, angles and guiding lines. handleDragEnd commits the wall
 * through plan.addWall inside an undo group. In quick-sketch plans a second path keeps walls
 * axis-aligned: refreshQuickSketchWithStartPoint locks the end to one axis and, when the drag
 * turns, commits a corner and starts a follow-on wall, while removeSlantWalls straightens or
 * deletes diagonal walls. Fields carry the drag point, start, split walls, axis flags and last
 * guiding point from one call to the next.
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
import com.bosch.ptmt.thermal.ui.gesturehandling.IUserTouchEnabled;
import com.bosch.ptmt.thermal.ui.selector.IWallSelector;
import com.bosch.ptmt.thermal.ui.view.GuidingLines;
import com.bosch.ptmt.thermal.ui.view.MagnifierView;
import com.bosch.ptmt.thermal.utils.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The gesture layer calls handleDragBegin once, then handleDrag for each move event, then
 * handleDragEnd. Each of the three returns false when isNewWall is false, which leaves the gesture
 * to another handler.
 */
public class DrawWallDragHandler implements IDragHandler {

    /**
     * Base quick-sketch snap radius in screen units. normalizedMinorOffset divides it by
     * translationScale so the radius stays the same size on screen: at scale 3 it is 50 plan
     * units. The range helpers halve it again, so at scale 1.5 they use 150 / 3 = 50 on either
     * side.
     */
    private final int MINOR_OFFSET_VALUE = 150;

    /**
     * Element 0 is the wall currently being drawn. The list is re-read from the plan on every
     * handleDrag, because the quick-sketch path can swap the active wall.
     */
    private List<WallModel> insertWalls;
    private IUserTouchEnabled userTouchEnabled;

    /// the drag-point
    private PointModel dragPoint;

    /**
     * Plan position where the drag began. It is projected onto a touched wall, then replaced by
     * the created point's position.
     */
    private CGPoint translatedStart;
    /**
     * Start of the wall now being drawn. In quick sketch it moves to each committed corner, and
     * guiding lines and axis locks are measured from it.
     */
    private CGPoint currentWallTranslatedStart;

    /// snap correction vars
    private float translationScale;
    /**
     * Hit radius basis: 18 times the screen scale. handleDrag and handleDragBegin divide it by
     * translationScale to get plan units.
     */
    private float constMaxDistance;
    /**
     * Alignment radius basis: 12 times the screen scale. It is divided by translationScale before
     * snapping to walls.
     */
    private float constMaxAlignDistance;
    private float constScreenScale;

    /**
     * Wall the drag started on, passed to plan.addWall so it can be split at the new start.
     * endSplitWall is the wall the end last snapped to. Both are cleared after each commit.
     */
    private WallModel startSplitWall;
    private WallModel endSplitWall;

    private AppSettings appSettings;
    /**
     * Set at quick-sketch begin. While true, handleDrag makes currentPosition refer to
     * translatedPosition.
     */
    private boolean isGuideLinesSet;
    /**
     * Passed to createWallWithStartPoint only for the non-polygon wall made in handleDragBegin.
     */
    private boolean circularMode;

    private MagnifierView magnifier;
    private GuidingLines guidingLines;
    /**
     * Maps a point identifier to that point's position before it was first moved during the
     * current quick-sketch drag. It is cleared when the quick-sketch drag ends.
     */
    private HashMap<String, CGPoint> undoPointStorageDictionary;

    private PlanModel plan;
    /**
     * Fixed at construction. When false, every handler method returns false.
     */
    private boolean isNewWall;
    private final IWallSelector wallSelector;

    /**
     * Collects points created by createPoint when a moved corner is split off instead of moved.
     */
    private final ArrayList<Object> newlySplitPoints;

    private CGPoint translatedPosition;
    private CGPoint currentPosition;
    /**
     * Records the axis the quick-sketch drag last locked to. Each lock sets one flag true and the
     * other false, and refreshQuickSketchWithStartPoint reads them to detect a turn.
     */
    private boolean movementWasInHRange;
    private boolean movementWasInVRange;
    /**
     * Last committed quick-sketch wall. It is reopened if the drag turns back onto that wall's
     * axis.
     */
    private WallModel recentlyBranchedWall;
    /**
     * Last axis-locked end position. Null or CGPoint.Zero means there is no lock.
     */
    private CGPoint guidingPoint;
    /**
     * When true, a move outside both axis bands returns without making another corner. It is set
     * after a turn or a reopen, and cleared while the end simply follows the current axis.
     */
    private boolean notInHVRange;

    /**
     * Only stores collaborators and allocates working points. No geometry is created until
     * handleDragBegin.
     */
    public DrawWallDragHandler(IWallSelector wallSelector,
            IUserTouchEnabled userTouchEnabled,
            PlanModel plan, AppSettings appSettings, boolean circularMode,
            MagnifierView magnifier,
            GuidingLines guidingLines, boolean isNewWall) {
        this.plan = plan;
        this.userTouchEnabled = userTouchEnabled;
        this.translatedStart = new CGPoint();
        this.currentWallTranslatedStart = new CGPoint();
        this.appSettings = appSettings;
        this.circularMode = circularMode;
        this.magnifier = magnifier;
        this.insertWalls = this.plan.getInsertWalls();
        this.guidingLines = guidingLines;
        this.translatedPosition = new CGPoint();
        this.isNewWall = isNewWall;
        this.wallSelector = wallSelector;
        this.undoPointStorageDictionary = new HashMap<>();
        newlySplitPoints = new ArrayList<>();
    }

    /**
     * handle the first finger that touches the screen
     * @param startPosition translated start position (screen related position)
     * @param translationScale for calculations of too small/big plans
     * @param constScreenScale for calculations of too small/big plans
     * @return true = go on with this drag handler
     */
    @Override
	public boolean handleDragBegin(CGPoint startPosition, float translationScale, float constScreenScale) {

        // Returning false lets another drag handler take the gesture.
        if (!isNewWall)
            return false;

        // Quick sketch turns on guide tracking and drops any selected breakthrough before drawing.
        if (plan.isQuickSketch()){
            isGuideLinesSet = true;
            wallSelector.deselectBreakthrough();
        }

        this.translationScale = translationScale;
        this.constScreenScale = constScreenScale;
        // Example: with constScreenScale 2 these are 36 and 24. At translationScale 3, the point
        // hit radius computed below becomes 12 plan units.
        this.constMaxDistance = 18*constScreenScale;
        this.constMaxAlignDistance = 12*constScreenScale;
        this.translatedStart.set(startPosition);

        // verify if we touched a wall
        float maxDistance = constMaxDistance / translationScale;
        // The final argument differs from the second hitTest call below. That call checks whether
        // the touch lies on the wall body rather than at its ends.
        WallModel hit = plan.hitTest(translatedStart, maxDistance, true);
        if (hit != null) {
            if (hit == wallSelector.getSelectedWall()) // do not change drag
                                                       // handler when double
                                                       // tap
                return false;
        }

        // remove the old selected ones
        wallSelector.deselectWall();

        // On the wall body, the start becomes the foot of the perpendicular from the touch: the
        // wall line intersected with its normal through the touch point. The wall is kept as
        // startSplitWall.
        if ((hit != null) && (hit.hitTest(translatedStart, maxDistance, false) == WallTouchPos.Wall)) {
            // touch on wall: project the start onto it
            final CGVector normal = MathUtils.CGVectorCrossProduct(hit.getNormalizedVector());
            final CGPoint newStart = MathUtils.PointLineLineIntersection(
                    hit.getStartPosition(), hit.getNormalizedVector(),
                    translatedStart, normal);
            translatedStart = newStart;
            currentWallTranslatedStart.set(newStart);
            startSplitWall = hit;
        }

        // Both working positions are re-read from the created point, so later distance and guide
        // calculations use the point's actual position.
        final PointModel startPoint = plan.createPointWithPosition(translatedStart);
        translatedStart.set(startPoint.getPosition());
        currentWallTranslatedStart.set(startPoint.getPosition());

        final float thickness = appSettings.getWallThickness();

        // Polygon mode: a connecting wall runs from the previous polygon point to the new start.
        // The new start becomes both the drag point and the new polygon last point, so handleDrag
        // moves it.
        if (wallSelector.getPolygonLastPoint() != null) {
            // polygon is being drawn

            // create connecting wall
            plan.getUndoManager().disableUndoRegistration();
            WallModel insertWall = plan.createWallWithStartPoint(
                    wallSelector.getPolygonLastPoint(), startPoint, false,
                    WallModel.getDefaultWallColor(), thickness);
            plan.setInsertWalls(insertWall);
            plan.getUndoManager().enableUndoRegistration();

            dragPoint = startPoint;
            wallSelector.setPolygonLastPoint(dragPoint);
        } else {
            // create non polygon wall
            plan.getUndoManager().disableUndoRegistration();
            float wallThickness = thickness;
            if (plan.isQuickSketch()){
                wallThickness = 20;
            }
            WallModel insertWall = plan.createWallWithStartPoint(startPoint, null,
                    circularMode, WallModel.getDefaultWallColor(), wallThickness);
            plan.setInsertWalls(insertWall);
            dragPoint = insertWall.getEndPoint();
            plan.getUndoManager().enableUndoRegistration();
        }

        return true;
	}

    /**
     * handle if the finger moves on the screen
     * @param event current motion event
     * @param translatedX translated touch position (world/plan related position) X
     * @param translatedY translated touch position (world/plan related position) Y
     * @return true = keep this handler as active handler
     */
    @Override
	public boolean handleDrag(MotionEvent event, float translatedX, float translatedY) {

        // Once a wall has been selected, for example by a double tap, this handler stops taking
        // moves.
        if (!isNewWall || wallSelector.getSelectedWall() != null)
            return false;

        // Re-read because the quick-sketch path may have replaced the active insert wall on the
        // previous move.
        insertWalls = plan.getInsertWalls();

        CGPoint position = new CGPoint(event.getX(), event.getY());

        // position has to be in world relative to (0,0)
        translatedPosition.set((position.x - (-plan.getContentOffset().x))
                / translationScale * constScreenScale,
                (position.y - (-plan.getContentOffset().y))
                        / translationScale * constScreenScale);

        // perform rounding for correct pixel display
        if (AppSettings.isMetricUnit(appSettings.getUnit())) {
            // Metric units round to whole plan units.
            translatedPosition.x = Math.round(translatedPosition.x);
            translatedPosition.y = Math.round(translatedPosition.y);
        }

        // Quick sketch clamps x and y separately. Other plans clamp the point in place.
        if (plan.isQuickSketch()) {

            //Verify position
            translatedPosition.set(new CGPoint(AppSettings
                    .verifyPositionX(translatedPosition.x),
                    AppSettings
                            .verifyPositionY(translatedPosition.y)));

            // currentPosition becomes the same object as translatedPosition, so it follows every
            // later change to it.
            if (isGuideLinesSet)
                currentPosition = translatedPosition;
        } else {

            //Verify position
            AppSettings.verifyPosition(translatedPosition);
        }

        float maxDistance = constMaxDistance / translationScale;

        PointModel hit = null;
        WallModel insertWall = null;

        if (insertWalls.size() > 0) {
            insertWall = insertWalls.get(0);
        }

        // Reset on each move so only the latest snap decides which wall the end splits.
        endSplitWall = null;

        if (wallSelector.getPolygonLastPoint() != null) {
            // polygon mode

            // if near start point use it
            hit = plan.findNearestPoint(translatedPosition, maxDistance, null);
            if (hit != null) {
                translatedPosition.set(hit.getPosition());
            }

            // update polygon last point
            plan.getUndoManager().disableUndoRegistration();
            wallSelector.getPolygonLastPoint().setPosition(translatedPosition);
            plan.getUndoManager().enableUndoRegistration();

        } else {
            // Snap precedence in normal mode is: an existing point, then the wall's own start
            // within the radius, then alignment and angle snap against the nearest wall. Only the
            // last case records endSplitWall.
            if ((insertWall != null) && !plan.isQuickSketch()) {

                // if near start point use it
                hit = plan.findNearestPoint(translatedPosition, maxDistance,
                        null);
                if (hit != null) {
                    translatedPosition.set(hit.getPosition());
                } else {
                    if (insertWall.getStartPoint().distanceToPosition(
                            translatedPosition) < maxDistance) {
                        translatedPosition.set(insertWall.getStartPosition());
                    } else {
                    	// test for alignment with other walls
                        float maxAlignDistance = constMaxAlignDistance / translationScale;
                        WallModel alignWall = plan.findNearestWall(translatedPosition, maxAlignDistance, dragPoint);
                        boolean useAngleSnap = appSettings.isSnapToAngle();
                        translatedPosition.set(plan.getSnapPosition(translatedPosition,
                                                                    maxAlignDistance, dragPoint, null, useAngleSnap, alignWall));
                        endSplitWall = alignWall;
                    }
                }

                // update drag position
                plan.getUndoManager().disableUndoRegistration();
                insertWall.getEndPoint().setPosition(translatedPosition);
                plan.getUndoManager().enableUndoRegistration();

                // Guides are computed from all plan points against the current wall's start and
                // the snapped end.
                guidingLines.findGuidingLines(plan.getAllPoints(), currentWallTranslatedStart, translatedPosition);

                // Notifying both ends makes the corner joins redraw for the moved end.
                insertWall.getStartPoint().postInvalidateCornersNotification();
                insertWall.getEndPoint().postInvalidateCornersNotification();
            } else if ((insertWall != null) && plan.isQuickSketch()) {

                // Quick sketch uses the larger minor-offset radius, e.g. 150 / 3 = 50 plan units
                // at scale 3. The nearby radius below is derived from it.
                maxDistance = normalizedMinorOffset();

                // The drag point is ignored so the end cannot snap onto itself.
                hit = findQuickSketchNearestPoint(translatedPosition, dragPoint, false);

                WallModel alignWall = null;

                endSplitWall = null;

                if (insertWall != null) {

                    // if near start point use it
                    if (hit != null) {
                        translatedPosition.set(hit.getPosition());
                    } else if (insertWall.getStartPoint().distanceToPosition(translatedPosition) < maxDistance) {
                        translatedPosition.set(insertWall.getStartPoint().getPosition());
                    } else {
                        // test for alignment with other walls
                        float maxAlignDistance = constMaxAlignDistance / translationScale;
                        alignWall = findQuickSketchNearestWall(translatedPosition, dragPoint);
                        plan.findNearestWall(translatedPosition, maxAlignDistance, dragPoint);
                        WallModel snapWall = null;
                        // only snap to walls that are not parallel to the drawn wall
                        if (alignWall != null && !(alignWall.isWallVertical() && insertWall.isWallVertical())
                                && !(alignWall.isWallHorizontal() && insertWall.isWallHorizontal()))
                            snapWall = alignWall;
                        // isSnapToAngle returns false when no settings are present.
                        if (snapWall != null) {
                            boolean useAngleSnap = isSnapToAngle();
                            translatedPosition.set(plan.getSnapPosition(translatedPosition,
                                    maxAlignDistance, dragPoint, null, useAngleSnap, snapWall));
                        }
                        // May be null when no non-parallel wall was close enough.
                        endSplitWall = snapWall;
                    }

                    // Returns a different wall when the drag turned a corner or reopened a wall.
                    // That wall becomes the active one for the rest of this move.
                    WallModel newInsertWall = refreshQuickSketchWithStartPoint(currentWallTranslatedStart, translatedPosition, insertWall);

                    if (newInsertWall != null)
                        insertWall = newInsertWall;

                    // Only the wall being drawn stays selected.
                    wallSelector.deselectWall();
                    insertWall.setSelected(true);
                    insertWall.getStartPoint().postInvalidateCornersNotification();
                    insertWall.getEndPoint().postInvalidateCornersNotification();
                }

            }
        }

        // The magnifier uses the raw screen position, not the plan position. The drag point is
        // highlighted only when it snapped to an existing point.
        if (dragPoint != null) {
            // show magnifier
            magnifier.showAtPosition(position.x, position.y, translationScale);

            // set point highlighted
            if (hit != null) {
                dragPoint.setHighlighted(true);
            } else {
                dragPoint.setHighlighted(false);
            }

            // update nearby attractions
            float nearby = maxDistance * 2;
            for (PointModel pt : plan.getAllPoints()) {
                pt.setNearby(pt.distanceToPoint(dragPoint) < nearby);
            }
        }

        // Runs on every quick-sketch move, so diagonal walls are straightened or removed while
        // drawing.
        if(plan.isQuickSketch()){
            removeSlantWalls();
        }

        return true;
	}

    /**
     * handle if the finger was lifted from the screen
     * @return true if this handler was used
     */
    @Override
	public boolean handleDragEnd() {

        if (!isNewWall || wallSelector.getSelectedWall() != null)
            return false;

        if (!plan.isQuickSketch()) {

            guidingLines.resetGuidingLines();

            // check if we are ready to finish
            boolean allValid = insertWalls.size() > 0;
            for (WallModel wall : insertWalls) {
                if (!allValid) {
                    break;
                }
                allValid &= wall.isValid();
            }

            // if all walls have been placed
            if (allValid) {

                WallModel insertWall = null;
                if (insertWalls.size() > 0) {
                    insertWall = insertWalls.get(0);
                }

                // we have an end point
                plan.getUndoManager().disableUndoRegistration();

                // Distance 0 finds only a point at exactly the end position, so the wall joins
                // that existing point.
                PointModel dupPt = plan.findNearestPoint(insertWall
                        .getEndPosition(), 0, null);
                if (dupPt == null) {
                    // With no exact point, a guiding-line position can supply a new end point
                    // instead.
                    CGPoint guidingLinePoint = guidingLines.getGuidingPoint(
                            plan.getAllPoints(),
                            insertWall.getStartPosition(),
                            insertWall.getEndPosition());
                    if (guidingLinePoint != null) {
                        // found a perpendicular position, create a new pt
                        // to use, instead of added one!
                        dupPt = new PointModel(guidingLinePoint, plan.getUndoManager());
                    }
                }

                if (dupPt != null) {
                    if (insertWall != null) {
                        // Ending on an existing or guide point closes the polygon, so the next
                        // drag starts a fresh wall.
                        insertWall.setEndPoint(dupPt);
                        // we have ended wall
                        wallSelector.setPolygonLastPoint(null);
                    } else {
                        // initial point, so no joining
                        wallSelector.setPolygonLastPoint(dupPt);
                    }
                }

                plan.getUndoManager().enableUndoRegistration();

                // force corner notification
                if (insertWall != null) {
                    insertWall.getStartPoint()
                            .postInvalidateCornersNotification();
                    insertWall.getEndPoint()
                            .postInvalidateCornersNotification();
                }

                // Adding, splitting and corner recalculation are grouped so one undo reverts them
                // together.
                plan.getUndoManager().beginUndoGrouping();

                plan.addWall(insertWall, startSplitWall, endSplitWall);
                plan.calculateAllWallCorners();

                plan.getUndoManager().endUndoGrouping();
            }
        } else {

            WallModel insertWall = null;
            if (plan.getInsertWalls().size() > 0) {
                insertWall = plan.getInsertWalls().get(0);
            }

            // A quick-sketch wall whose end is still within the minor offset of its start, e.g. 75
            // units at scale 2, is rolled back by one undo step.
            float dist = normalizedMinorOffset();

            //Remove insertWall if its end position lies near its start point
            // and plan can be undone
            if(insertWall != null && insertWall.getStartPoint().distanceToPosition(translatedPosition) < dist
                    && plan.getUndoManager().canUndo()){

                plan.getUndoManager().undo();
            }

            // Clears all per-drag quick-sketch state so the next drag starts with no axis lock or
            // branch.
            guidingLines.resetGuidingLines();
            wallSelector.deselectWall();
            isGuideLinesSet = false;
            if (currentPosition != null)
                currentPosition.set(null);
            translatedStart.set(null);
            translatedPosition.set(null);
            recentlyBranchedWall = null;

            // Commits every valid remaining insert wall.
            finishDrawingForInsertWalls();

            for (WallModel wall : plan.getAllWalls()){
                wall.setSelected(false);
            }

            movementWasInHRange = false;
            movementWasInVRange = false;
            removeSlantWalls();

            // Zero marks the guiding point as unset for refreshQuickSketchWithStartPoint.
            guidingPoint = CGPoint.Zero;
            undoPointStorageDictionary.clear();
        }

        // behave same for polygon mode
        startSplitWall = null;
        endSplitWall = null;
        userTouchEnabled.delegateOnTouchStarted(false);


        for (WallModel wall : insertWalls) {
            wall.setSelected(false);
        }

        // Clears the transient connected, highlighted and nearby flags on every wall and its end
        // points.
        List<WallModel> allWalls = plan.getAllWalls();
        for (WallModel wall : allWalls) {
            wall.setConnected(false);
            wall.getStartPoint().setHighlighted(false);
            wall.getEndPoint().setHighlighted(false);
            wall.getStartPoint().setNearby(false);
            wall.getEndPoint().setNearby(false);
        }

        magnifier.setVisibility(View.GONE);
        dragPoint = null;
        insertWalls.clear();

        // Corners are invalidated last, after all point and wall changes are done.
        plan.invalidateAllWallCorners();

        return true;
	}

    /**
     * Returns false when no settings object is present.
     */
    private boolean isSnapToAngle() {
        return appSettings != null ? appSettings.isSnapToAngle() : false;
    }

    /**
     * For start positions the radius is 0, so only an exact position match counts. Otherwise the
     * radius is the minor offset. A hit without a position counts as no hit.
     */
    private PointModel findQuickSketchNearestPoint(CGPoint position, PointModel ignorePoint, boolean isStartPosition) {

        Float dist = 0f;

        if (!isStartPosition)
            dist = normalizedMinorOffset();

        PointModel nearestHit = plan.findNearestPoint(position, dist, ignorePoint);

        if (nearestHit != null && nearestHit.getPosition() != null) {

            return nearestHit;
        }

        return null;
    }

    /**
     * Commits each valid insert wall through finishDrawingForWall, then empties the insert list.
     * Invalid walls are not committed.
     */
    private void finishDrawingForInsertWalls(){
        for (WallModel wall : plan.getInsertWalls()){
            if (wall.isValid())
                finishDrawingForWall(wall);
        }
        plan.getInsertWalls().clear();
    }

    /**
     * Example: 150 / 3 = 50 plan units at translationScale 3.
     */
    private float normalizedMinorOffset(){
        return MINOR_OFFSET_VALUE / translationScale;
    }

    /**
     * Nearest wall within the minor offset, with ignorePoint passed through to findNearestWall.
     */
    private WallModel findQuickSketchNearestWall(CGPoint position, PointModel ignorePoint) {

        WallModel nearestHit = null;

        float offset = normalizedMinorOffset();

        nearestHit = plan.findNearestWall(position, offset, ignorePoint);

        return nearestHit;
    }

    /**
     * Locks the drawn wall to an axis, or turns a corner. It returns a replacement active wall, or
     * null when the current wall stays active. The isInHorizontalRange and isInVerticalRange
     * checks from the start with interval 500 choose the case.
     */
    private WallModel refreshQuickSketchWithStartPoint(CGPoint startPoint, CGPoint endPoint, WallModel insertWall) {

        WallModel newWall = null;

        int interval = 500;

        boolean isHorizontal = startPoint.isInHorizontalRange(endPoint, interval);
        boolean isVertical = startPoint.isInVerticalRange(endPoint, interval);

        plan.getUndoManager().disableUndoRegistration();
        // Before recomputing, the end is put back on the last locked position if one exists.
        if (!MathUtils.CGPointEqualToPoint(CGPoint.Zero, guidingPoint) && guidingPoint != null) {
            insertWall.getEndPoint().setPosition(guidingPoint);
        }
        plan.getUndoManager().enableUndoRegistration();
        guidingLines.resetGuidingLines();
        // When both checks pass the lock is cleared, so the guiding-point test below ignores it.
        if (isHorizontal && isVertical)
            guidingPoint = CGPoint.Zero;

        // Horizontal lock: guide through the start, plus a vertical guide at the first other point
        // aligned in x with the finger. The end goes to (end.x, start.y). Example: start
        // (100,200), finger (340,215) gives (340,200).
        if (isHorizontal) {

            guidingLines.getHorizontalGuidingLines().add(startPoint);
            float x = endPoint.x;
            for (PointModel point : plan.getAllPoints()) {
                if (!MathUtils.CGPointEqualToPoint(startPoint, point.getPosition()) && !MathUtils.CGPointEqualToPoint(guidingPoint, point.getPosition())
                        && isVerticalRangePoint(point.getPosition(), endPoint, MINOR_OFFSET_VALUE)) {
                    guidingLines.getVerticalGuidingLines().add(point.getPosition());
                    break;
                }
            }
            guidingPoint = new CGPoint(x, startPoint.y);
            plan.getUndoManager().disableUndoRegistration();
            if (guidingPoint != null) {
                // The drag came back from a vertical lock, and the last committed wall is
                // horizontal. The last undo step is undone and that wall becomes the active insert
                // wall again, its end following the lock. The wall at its start becomes the next
                // reopen candidate.
                if (movementWasInVRange && recentlyBranchedWall != null && recentlyBranchedWall.isWallHorizontal()) {
                    if (plan.getUndoManager().canUndo())
                        plan.getUndoManager().undo();

                    plan.getInsertWalls().remove(insertWall);
                    plan.getInsertWalls().add(recentlyBranchedWall);
                    dragPoint = recentlyBranchedWall.getEndPoint();
                    recentlyBranchedWall.getEndPoint().setPosition(guidingPoint);
                    currentWallTranslatedStart = recentlyBranchedWall.getStartPoint().getPosition();
                    recentlyBranchedWall.setSelected(true);
                    recentlyBranchedWall.setConnected(true);
                    translatedPosition.set(insertWall.getStartPoint().getPosition());
                    newWall = recentlyBranchedWall;
                    newWall.setSelected(false);
                    recentlyBranchedWall.setConnected(false);
                    recentlyBranchedWall = null;
                    if (plan.getConnectedWallsForWallStart(newWall).size() != 0) {
                        recentlyBranchedWall = plan.getConnectedWallsForWallStart(newWall).get(0);
                    }
                    notInHVRange = true;
                } else {
                    // Otherwise the current wall's end simply follows the locked position.
                    insertWall.getEndPoint().setPosition(guidingPoint);
                    notInHVRange = false;
                }
            }
            plan.getUndoManager().enableUndoRegistration();
            movementWasInHRange = true;
            movementWasInVRange = false;
            return newWall;

        } else if (isVertical) {

            // Vertical mirror of the horizontal branch. The end goes to (start.x, end.y), and a
            // horizontal guide is added at the first point aligned in y.
            guidingLines.getVerticalGuidingLines().add(startPoint);
            float y = endPoint.y;
            for (PointModel point : plan.getAllPoints()) {
                if (!MathUtils.CGPointEqualToPoint(startPoint, point.getPosition()) && !MathUtils.CGPointEqualToPoint(guidingPoint, point.getPosition())
                        && isHorizontalRangePoint(point.getPosition(), endPoint, MINOR_OFFSET_VALUE)) {
                    guidingLines.getHorizontalGuidingLines().add(point.getPosition());
                    break;
                }
            }

            guidingPoint = new CGPoint(startPoint.x, y);
            plan.getUndoManager().disableUndoRegistration();
            if (guidingPoint != null) {
                // Reopens the last committed wall when it is vertical and the drag comes back from
                // a horizontal lock.
                if (movementWasInHRange && this.recentlyBranchedWall != null && this.recentlyBranchedWall.isWallVertical()) {
                    if (plan.getUndoManager().canUndo())
                        plan.getUndoManager().undo();

                    plan.getInsertWalls().remove(insertWall);
                    plan.getInsertWalls().add(recentlyBranchedWall);
                    dragPoint = recentlyBranchedWall.getEndPoint();
                    recentlyBranchedWall.getEndPoint().setPosition(guidingPoint);
                    currentWallTranslatedStart = recentlyBranchedWall.getStartPoint().getPosition();
					recentlyBranchedWall.setSelected(true);
            		recentlyBranchedWall.setConnected(true);
                    translatedPosition.set(insertWall.getStartPoint().getPosition());
                    newWall = recentlyBranchedWall;
                    newWall.setSelected(false);
                    recentlyBranchedWall.setConnected(false);
					recentlyBranchedWall = null;
                    if (plan.getConnectedWallsForWallStart(newWall).size() != 0) {
                        recentlyBranchedWall = plan.getConnectedWallsForWallStart(newWall).get(0);
                    }
                    notInHVRange = true;
                } else {
                    insertWall.getEndPoint().setPosition(guidingPoint);
                    notInHVRange = false;
                }
            }
            plan.getUndoManager().enableUndoRegistration();
            movementWasInHRange = false;
            movementWasInVRange = true;
            return newWall;

        } else if (!movementWasInHRange && !movementWasInVRange || notInHVRange) {
            return null;
        }

        // This local shadows the field. The corner is the finger projected onto the last locked
        // axis. Example: after a horizontal lock from (100,200), a finger at (340,600) gives
        // corner (340,200).
        CGPoint guidingPoint = null;
        if (movementWasInHRange){
            guidingPoint = new CGPoint(endPoint.x, startPoint.y);
        } else {
            guidingPoint = new CGPoint(startPoint.x, endPoint.y);
        }

        // The corner becomes the start of the next wall. Within one undo group the current wall is
        // ended at a new point there and committed, then a new wall is started from it.
        currentWallTranslatedStart = guidingPoint;
        plan.getUndoManager().beginUndoGrouping();
        PointModel pt = plan.createPointWithPosition(guidingPoint);
        pt.setSelected(false);
        insertWall.setEndPoint(pt);
        insertWall.setSelected(false);
        finishDrawingForWall(insertWall);
        // A committed valid wall becomes the candidate for reopening if the drag turns back.
        if (insertWall.isValid())
            this.recentlyBranchedWall = insertWall;
        // The field now holds the finger position, used as the new wall's end below.
        this.guidingPoint.set(endPoint);
        newWall = createNewWallwithStartPoint(pt);
        if (newWall != null) {
            plan.getUndoManager().disableUndoRegistration();
            newWall.getEndPoint().setPosition(this.guidingPoint);
            plan.getUndoManager().enableUndoRegistration();
            plan.getUndoManager().endUndoGrouping();
        }

        // After a horizontal leg the corner gets a vertical guide, and the first point aligned in
        // y with the finger gets a horizontal guide. The vertical case mirrors this.
        if (movementWasInHRange) {
            this.guidingLines.getVerticalGuidingLines().add(guidingPoint);
            List<CGPoint> points = new ArrayList<>(Arrays.asList(guidingPoint));
            updateVisibleGuidingLinesForPoint(endPoint, points, false);
        } else if (movementWasInVRange) {
            this.guidingLines.getHorizontalGuidingLines().add(guidingPoint);
            List<CGPoint> points = new ArrayList<>(Arrays.asList(guidingPoint));
            updateVisibleGuidingLinesForPoint(endPoint, points, true);
        }
        // Set so the next move outside both bands does not create another corner.
        this.notInHVRange = true;

        return newWall;
    }

    /**
     * True when p2.y lies strictly within interval / (2 * translationScale) of p1.y. Example:
     * interval 150, scale 1.5, p1.y 200 accepts p2.y in (150,250).
     */
    private boolean isHorizontalRangePoint(CGPoint p1, CGPoint p2, int interval){
        float intervalInMeters = interval / (translationScale * 2);
        return p1.y - intervalInMeters < p2.y && p2.y < p1.y + intervalInMeters;
    }

    /**
     * Same test on x: p2.x must lie strictly within interval / (2 * translationScale) of p1.x.
     */
    private boolean isVerticalRangePoint(CGPoint p1, CGPoint p2, int interval){
        float intervalInMeters = interval / (translationScale * 2);
        return p1.x - intervalInMeters < p2.x && p2.x < p1.x + intervalInMeters;
    }

    /**
     * Adds at most one guide: the first plan point not in visibles that is aligned with p1. True
     * gives a vertical guide for x alignment; false gives a horizontal guide for y alignment.
     */
    private void updateVisibleGuidingLinesForPoint(CGPoint p1, List<CGPoint> visibles, boolean isHorizontal) {

        for (PointModel point : plan.getAllPoints()) {
            if (visibles.contains(point.getPosition()))
                continue;
            if (isHorizontal) {
                if (isVerticalRangePoint(point.getPosition(), p1, MINOR_OFFSET_VALUE))
                    this.guidingLines.getVerticalGuidingLines().add(point.getPosition());
                else
                    continue;
            } else {
                if (isHorizontalRangePoint(point.getPosition(), p1, MINOR_OFFSET_VALUE))
                    this.guidingLines.getHorizontalGuidingLines().add(point.getPosition());
                else
                    continue;
            }
            break;
        }
    }

    /**
     * Starts a straight wall 20 thick with an open end, registers it as the insert wall, and makes
     * its end point the drag point.
     */
    private WallModel createNewWallwithStartPoint(PointModel startPoint){

        WallModel newWall = null;

        plan.getUndoManager().disableUndoRegistration();
        boolean circular = false;
        float wallThickness = 20;
        newWall = plan.createWallWithStartPoint(startPoint, null,
                circular, WallModel.getDefaultWallColor(), wallThickness);

        if (newWall != null) {
            plan.setInsertWalls(newWall);
            dragPoint = newWall.getEndPoint();
            plan.getUndoManager().enableUndoRegistration();
        }

        return newWall;
    }

    /**
     * Commits one quick-sketch wall. If another point lies within the minor offset of the end, the
     * end joins it and the start moves to keep the wall on its axis. Example: horizontal leg from
     * (100,200), point at (340,210), start moves to (100,210).
     */
    private void finishDrawingForWall(WallModel insertWall){

        plan.getUndoManager().disableUndoRegistration();

        PointModel dupPt = findQuickSketchNearestPoint(insertWall.getEndPoint().getPosition(), insertWall.getEndPoint(), false);

        if (dupPt != null) {

            if (insertWall != null) {

                CGPoint p = new CGPoint(CGPoint.Zero);

                if (movementWasInHRange){
                    p = new CGPoint(insertWall.getStartPoint().getX(), dupPt.getPosition().y);
                } else if (movementWasInVRange){
                    p = new CGPoint(dupPt.getPosition().x, insertWall.getStartPoint().getY());
                }

                insertWall.setStartPoint(movePoint(insertWall.getStartPoint(), p, true));
                insertWall.setEndPoint(dupPt);

            }
        }

        plan.getUndoManager().enableUndoRegistration();

        if (insertWall != null) {
            insertWall.getStartPoint().postInvalidateCornersNotification();
            insertWall.getEndPoint().postInvalidateCornersNotification();
        }

        // The wall is added only if the plan does not hold it yet; corners are recalculated in the
        // same undo group. The split walls are cleared so they apply to this wall only.
        plan.getUndoManager().beginUndoGrouping();

        if(!plan.getAllWalls().contains(insertWall))
            plan.addWall(insertWall, startSplitWall, endSplitWall);

        plan.calculateAllWallCorners();

        plan.getUndoManager().endUndoGrouping();

        startSplitWall = null;
        endSplitWall = null;
    }

    /**
     * Returns sel, or a new point when the move must split a corner. Nothing changes when p equals
     * sel's position. A split happens only if sel joins more than one wall and some valid one
     * needs it.
     */
    private PointModel movePoint(PointModel sel, CGPoint p, boolean withUndo) {

        PointModel resultPoint = sel;
        if (!MathUtils.CGPointEqualToPoint(sel.getPosition(), p)) {

            boolean splitAtEnd = false;
            List<WallModel> connectedWalls = plan
                    .getConnectedWallsForPoint(sel, null);
            if (connectedWalls.size() > 1) {

                // if we only stretch walls in the same direction
                // then we do not need to split, but if one is not
                // in the same direction (and both are real walls)
                // then split
                for (WallModel wall : connectedWalls) {
                    if (!wall.isValid()) {
                        continue;
                    }

                    splitAtEnd = shouldCreateNewPointForMovingWall(wall, sel, p);
                    if (splitAtEnd)
                        break;
                }
            }

            plan.getUndoManager().beginUndoGrouping();

            // On a split, the other walls keep sel and the new point takes position p, joined by a
            // connecting wall when needed. The new point is recorded under sel's old position.
            if (splitAtEnd) {
                boolean needToConnect = isConnectingWallRequiredOnPointMovement(sel, p);

                sel.setSelected(false);
                resultPoint = createPoint(sel, p, needToConnect);

                if (withUndo)
                    storePoint(resultPoint, sel.getPosition());
            } else {
                if (withUndo)
                    storePoint(sel, sel.getPosition());

                sel.setPosition(p);
            }
            plan.getUndoManager().endUndoGrouping();
        }

        return resultPoint;
    }

    /**
     * Only the first position stored per identifier is kept, so the entry holds the position from
     * before the drag moved that point.
     */
    private void storePoint(PointModel point, CGPoint p) {

        String pointIdentifier = point.getIdentifier();

        float px = p.x;
        float py = p.y;

        CGPoint storedPoint = undoPointStorageDictionary.get(pointIdentifier);

        if (storedPoint == null) {
            undoPointStorageDictionary.put(pointIdentifier, CGPoint.Make(px, py));
        }
    }

    /**
     * Returns true as soon as a connected horizontal wall has p.x greater than its
     * left/bottom-most point's x or less than its other point's x. Vertical walls test y the same
     * way, and walls on neither axis are skipped.
     */
    private boolean isConnectingWallRequiredOnPointMovement(PointModel sel, CGPoint p) {

        for (WallModel wall : plan.getConnectedWallsForPoint(sel, null)) {

            final PointModel leftBottomMost = wall.leftOrBottomMostPoint();
            final PointModel rightTopMost = wall.getOtherPoint(leftBottomMost);

            if (wall.isWallHorizontal()) {
                if (p.x > leftBottomMost.getX() || p.x < rightTopMost.getX())
                    return true;
            } else if (wall.isWallVertical()) {
                if (p.y > leftBottomMost.getY() || p.y < rightTopMost.getY())
                    return true;
            }
        }

        return false;
    }

    /**
     * The point is created before undo registration is turned off, so its creation falls into the
     * caller's undo group. The connecting wall is straight, 20 thick, registered as an insert wall
     * and left unselected.
     */
    private PointModel createPoint(PointModel sel, CGPoint p, boolean needToConnect) {
        PointModel pt = plan.createPointWithPosition(p);
        newlySplitPoints.add(pt);

        plan.getUndoManager().disableUndoRegistration();
        if (needToConnect) {
            WallModel connectingWall = plan.createWallWithStartPoint(sel, pt, false, WallModel.getDefaultWallColor(), 20);
            connectingWall.getStartPoint().postInvalidateCornersNotification();
            connectingWall.getEndPoint().postInvalidateCornersNotification();

            if (connectingWall != null) {
                plan.setInsertWalls(connectingWall);
            }
            connectingWall.setSelected(false);
        }
        plan.getUndoManager().enableUndoRegistration();
        return pt;
    }

    /**
     * True when another wall at sel lies on the same axis as wall and p keeps sel's exact
     * coordinate across that axis. Example: sel (100,200), p (100,260), both walls horizontal:
     * same x, so split.
     */
    private boolean shouldCreateNewPointForMovingWall(WallModel wall, PointModel sel, CGPoint p) {
        boolean isHorizontal = wall.isWallHorizontal()
                ? true
                : false;
        List<WallModel> connectedWalls = plan.getConnectedWallsForPoint(sel, null);
        boolean neededPositionX = isExactVerticalPoint(sel.getPosition(), p);
        boolean neededPositionY = isExactHorizontalPoint(sel.getPosition(), p);

        for (WallModel it : connectedWalls) {
            if (wall == it)
                continue;
            if (it.isWallHorizontal() && isHorizontal) {
                if (neededPositionX)
                    return true;
            } else if (it.isWallVertical() && !isHorizontal) {
                if (neededPositionY)
                    return true;
            }
        }
        return false;
    }

    /**
     * Exact float equality with no tolerance. isExactVerticalPoint below compares x the same way.
     */
    private boolean isExactHorizontalPoint(CGPoint p1, CGPoint p2){
        return p1.y == p2.y ? true : false;
    }

    private boolean isExactVerticalPoint(CGPoint p1, CGPoint p2){
        return p1.x == p2.x ? true : false;
    }

    /**
     * Handles each valid wall that is neither horizontal nor vertical, with undo registration off.
     * A wall outside both 150-unit bands is removed. If both bands pass, bands of 10 then 5
     * decide. If both still pass, the wall is removed. Otherwise the end is moved onto the start's
     * row or column.
     */
    private void removeSlantWalls(){

        List<WallModel> allWalls = plan.getAllWalls();
        List<WallModel> slantWalls = new ArrayList<>();

        for (WallModel wall : allWalls){
            if (wall.isValid() && !wall.isWallHorizontal() && !wall.isWallVertical())
                slantWalls.add(wall);
        }

        plan.getUndoManager().disableUndoRegistration();
        for (WallModel wall : slantWalls){
            boolean isHorizontal = wall.getStartPoint().getPosition().isInHorizontalRange(wall.getEndPoint().getPosition(), 150);
            boolean isVertical = wall.getStartPoint().getPosition().isInVerticalRange(wall.getEndPoint().getPosition(), 150);

            if (!isHorizontal && !isVertical){
                plan.removeOnlyWall(wall);
            } else if (isHorizontal && isVertical) {
                isHorizontal = wall.getStartPoint().getPosition().isInHorizontalRange(wall.getEndPoint().getPosition(), 10);
                isVertical = wall.getStartPoint().getPosition().isInVerticalRange(wall.getEndPoint().getPosition(), 10);
            }
            if (isHorizontal && isVertical) {
                isHorizontal = wall.getStartPoint().getPosition().isInHorizontalRange(wall.getEndPoint().getPosition(), 5);
                isVertical = wall.getStartPoint().getPosition().isInVerticalRange(wall.getEndPoint().getPosition(), 5);
            }
            if (isHorizontal && isVertical) {
                plan.removeOnlyWall(wall);
            } else if (isHorizontal){
                // Example: start (0,0), end (400,40), with only the horizontal check passing: the
                // end moves to (400,0).
                CGPoint p = new CGPoint(CGPoint.Make(wall.getEndPoint().getX(), wall.getStartPoint().getY()));
                wall.getEndPoint().setPosition(p);
            } else if (isVertical) {
                CGPoint p = new CGPoint(CGPoint.Make(wall.getStartPoint().getX(), wall.getEndPoint().getY()));
                wall.getEndPoint().setPosition(p);
            }

        }
        plan.getUndoManager().enableUndoRegistration();
    }

}
