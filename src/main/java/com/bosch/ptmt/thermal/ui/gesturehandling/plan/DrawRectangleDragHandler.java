/*
 * Draws a rectangular room with one drag. Drag start creates four walls chained through four
 * points and puts them in the plan's insert-wall list. Each drag event moves the rectangle's
 * corners to follow the finger, and drag end commits the insert walls to the plan. Start works
 * only while isNewRectangle is set, and drag and end also need no wall to be selected.
 * Quick-sketch plans write every moved corner to both the start and end points of neighbouring
 * walls, while other plans only set end points. Corner moves run with undo registration disabled,
 * so at drag end the walls enter the undo history as one group, after which highlights, nearby
 * flags, the magnifier and the insert list are reset.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.plan;

import android.view.MotionEvent;
import android.view.View;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IUserTouchEnabled;
import com.bosch.ptmt.thermal.ui.selector.IWallSelector;
import com.bosch.ptmt.thermal.ui.view.GuidingLines;
import com.bosch.ptmt.thermal.ui.view.MagnifierView;

import java.util.List;

public class DrawRectangleDragHandler implements IDragHandler {


    private PlanModel plan;
    /**
     * Corner that follows the finger: the second wall's end after drag start, cleared at drag end,
     * and the reference for highlighting and nearby checks.
     */
    private PointModel dragPoint;
    /**
     * Plan position where the drag began; it stays fixed as the opposite corner.
     */
    private CGPoint translatedStart;
    private float translationScale;
    private float constScreenScale;
    /**
     * Tolerance in screen units (constScreenScale * 18); each use divides it by translationScale
     * to get plan units.
     */
    private float constMaxDistance;
    private IUserTouchEnabled userTouchEnabled;
    private AppSettings appSettings;
    private MagnifierView magnifier;
    private GuidingLines guidingLines;
    /**
     * Taken from plan.getInsertWalls() at construction and cleared at drag end.
     */
    private List<WallModel> insertWalls;
    /**
     * Finger position in plan coordinates, reused for each drag event and read again at drag end
     * for the quick-sketch undo check.
     */
    private CGPoint translatedPosition;
    private boolean isNewRectangle;
    private final IWallSelector wallSelector;

    public DrawRectangleDragHandler(IWallSelector wallSelector, IUserTouchEnabled userTouchEnabled,
                                    PlanModel plan, AppSettings appSettings, MagnifierView magnifier,
                                    GuidingLines guidingLines, boolean isNewRectangle) {
        super();
        this.plan = plan;
        this.userTouchEnabled = userTouchEnabled;
        this.translatedStart = new CGPoint();
        this.appSettings = appSettings;
        this.magnifier = magnifier;
        this.insertWalls = this.plan.getInsertWalls();
        this.guidingLines = guidingLines;
        this.translatedPosition = new CGPoint();
        this.isNewRectangle = isNewRectangle;
        this.wallSelector = wallSelector;
    }

    @Override
    public boolean handleDragBegin(CGPoint point, float translationScale, float constScreenScale) {
        if (isNewRectangle) {
            if (plan.isQuickSketch()) {
                wallSelector.deselectBreakthrough();
            }
            this.translationScale = translationScale;
            this.constScreenScale = constScreenScale;
            // Example: constScreenScale 2 and translationScale 4 give constMaxDistance 36 and a
            // plan-unit tolerance of 9.
            this.constMaxDistance = this.constScreenScale * 18.0F;
            float modelScaleDistance = this.constMaxDistance / translationScale;
            this.translatedStart.set(point);
            // We check if almost on a wall:
            final WallModel hitWall = this.plan.hitTest(this.translatedStart, modelScaleDistance, true);
            // Starting the drag on the currently selected wall returns false and creates nothing.
            if (hitWall != null && hitWall == wallSelector.getSelectedWall()) {
                return false;
            }
            wallSelector.deselectWall();
            PointModel firstPoint = this.plan.createPointWithPosition(this.translatedStart);
            this.plan.getUndoManager().disableUndoRegistration();
            // The three extra points start at the first point's position, so the rectangle begins
            // with zero size.
            PointModel secondPoint = this.plan.createPointWithPosition(firstPoint.getPosition());
            PointModel thirPoint = this.plan.createPointWithPosition(firstPoint.getPosition());
            PointModel fourthPoint = this.plan.createPointWithPosition(firstPoint.getPosition());
            // The walls form a closed loop, first to second to third to fourth and back to the
            // first point, and the helper appends each one to the insert walls.
            WallModel firstWall = this.createNewWallWithStartPointRoom(firstPoint, secondPoint);
            WallModel secondWall = this.createNewWallWithStartPointRoom(secondPoint, thirPoint);
            WallModel thirdWall = this.createNewWallWithStartPointRoom(thirPoint, fourthPoint);
            WallModel fourthWall = this.createNewWallWithStartPointRoom(fourthPoint, firstPoint);

            firstWall.setWallDrag(true);
            secondWall.setWallDrag(true);
            thirdWall.setWallDrag(true);
            fourthWall.setWallDrag(true);

            // The helper set dragPoint to each new wall's end; this keeps the second wall's end,
            // which is the corner diagonal to the start.
            this.dragPoint = secondWall.getEndPoint();
            this.plan.getUndoManager().enableUndoRegistration();
            return true;
        }
        return false;
    }

    @Override
    public boolean handleDrag(MotionEvent e, float distanceX, float distanceY) {
        if (isNewRectangle && wallSelector.getSelectedWall() == null) {
            float modelScaleDistance;
            final float currentX = e.getX();
            final float currentY = e.getY();
            // Screen to plan coordinates: add the content offset, divide by translationScale,
            // multiply by constScreenScale; e.g. x 100, offset 20, scale 4, screen scale 2 give
            // (100 + 20) / 4 * 2 = 60.
            translatedPosition.set((currentX - (-this.plan.getContentOffset().x)) / translationScale * constScreenScale,
                    (currentY - (-this.plan.getContentOffset().y)) / translationScale * constScreenScale);
            //Round metric coordinates
            if (AppSettings.isMetricUnit(appSettings.getUnit())) {
                // Metric units snap the position to whole plan units.
                translatedPosition.x = (float) Math.round(translatedPosition.x);
                translatedPosition.y = (float) Math.round(translatedPosition.y);
            }
            AppSettings.verifyPosition(translatedPosition);

            modelScaleDistance = constMaxDistance / translationScale;

            // An existing point within the tolerance wins over the free position, so the moving
            // corner snaps onto it.
            PointModel targetPoint = this.plan.findNearestPoint(translatedPosition, modelScaleDistance, null);
            if (!this.plan.isQuickSketch()) {
                PointModel tempPoint;
                WallModel insertWall1 = null;
                WallModel insertWall2 = null;
                WallModel insertWall3 = null;
                // The non-sketch path reads and updates only the first three insert walls.
                if (insertWalls.size() > 0) {
                    insertWall1 = insertWalls.get(0);
                }
                if (insertWalls.size() > 1) {
                    insertWall2 = insertWalls.get(1);
                }
                if (insertWalls.size() > 2) {
                    insertWall3 = insertWalls.get(2);
                }
                if (targetPoint == null) {
                    //snap to near first point
                    tempPoint = insertWall1.getStartPoint();
                    if (tempPoint.distanceToPosition(translatedPosition) < modelScaleDistance) {
                        translatedPosition.set(insertWall1.getStartPosition());
                    }
                } else {
                    translatedPosition.set(targetPoint.getPosition());
                }

                // Corner moves are not recorded for undo; only the commit at drag end is.
                plan.getUndoManager().disableUndoRegistration();
                // xStart, y created by user
                insertWall1.getEndPoint().setPosition(new CGPoint(translatedStart.x, translatedPosition.y));
                // x, current y INSERT Wall 2
                insertWall2.getEndPoint().setPosition(new CGPoint(translatedPosition.x, translatedPosition.y));
                // x end point update
                insertWall3.getEndPoint().setPosition(new CGPoint(translatedPosition.x, translatedStart.y));
                plan.getUndoManager().enableUndoRegistration();

                // invalidate only changed corners
                insertWall1.getStartPoint().postInvalidateCornersNotification();
                insertWall1.getEndPoint().postInvalidateCornersNotification();
                insertWall2.getEndPoint().postInvalidateCornersNotification();
                insertWall3.getEndPoint().postInvalidateCornersNotification();
            } else {
                PointModel tempPoint;
                WallModel insertWall1, insertWall2, insertWall3;
                WallModel insertWall4;
                // The quick-sketch path reads the list from the plan again and also uses the
                // fourth wall.
                insertWall1 = plan.getInsertWalls().size() > 0 ? plan.getInsertWalls().get(0) : null;
                insertWall2 = plan.getInsertWalls().size() > 1 ? plan.getInsertWalls().get(1) : null;
                insertWall3 = plan.getInsertWalls().size() > 2 ? plan.getInsertWalls().get(2) : null;
                insertWall4 = plan.getInsertWalls().size() > 3 ? plan.getInsertWalls().get(3) : null;

                if (targetPoint == null) {
                    tempPoint = insertWall1.getStartPoint();
                    if (tempPoint.distanceToPosition(translatedPosition) < modelScaleDistance) {
                        translatedPosition.set(insertWall1.getStartPosition());
                    }
                } else {
                    translatedPosition.set(targetPoint.getPosition());
                }

                // The current position is appended to both guiding-line lists on every drag event,
                // and the lists are reset at drag end.
                guidingLines.getVerticalGuidingLines().add(translatedPosition);
                guidingLines.getHorizontalGuidingLines().add(translatedPosition);
                plan.getUndoManager().disableUndoRegistration();
                // xStart, y created by user
                insertWall1.getEndPoint().setPosition(new CGPoint(translatedStart.x, translatedPosition.y));
                insertWall2.getEndPoint().setPosition(new CGPoint(translatedPosition.x, translatedPosition.y));
                // Each next wall's start is copied from the previous wall's new end to keep the
                // loop joined; e.g. start (0,0) and finger (50,30) give corners (0,30), (50,30)
                // and (50,0).
                insertWall2.getStartPoint().setPosition(new CGPoint(insertWall1.getEndPosition().x,
                        insertWall1.getEndPosition().y));
                insertWall3.getEndPoint().setPosition(new CGPoint(translatedPosition.x, translatedStart.y));
                insertWall3.getStartPoint().setPosition(new CGPoint(insertWall2.getEndPosition().x,
                        insertWall2.getEndPosition().y));
                insertWall4.getStartPoint().setPosition(new CGPoint(insertWall3.getEndPosition().x,
                        insertWall3.getEndPosition().y));

                plan.getUndoManager().enableUndoRegistration();

                // invalidate only changed corners
                insertWall1.getStartPoint().postInvalidateCornersNotification();
                insertWall1.getEndPoint().postInvalidateCornersNotification();
                insertWall2.getStartPoint().postInvalidateCornersNotification();
                insertWall2.getEndPoint().postInvalidateCornersNotification();
                insertWall3.getStartPoint().postInvalidateCornersNotification();
                insertWall3.getEndPoint().postInvalidateCornersNotification();
            }

            // Magnifier, highlighting and nearby marking run only while a drag point exists.
            if (dragPoint != null) {
                // update magnifier
                magnifier.showAtPosition(currentX, currentY, translationScale);
                if (targetPoint != null) {
                    // The drag point is highlighted only while it snaps onto an existing point.
                    dragPoint.setHighlighted(true);
                } else {
                    dragPoint.setHighlighted(false);
                }

                // The nearby test uses twice the snap tolerance (9 becomes 18) and is recomputed
                // for every plan point on each event.
                modelScaleDistance *= 2.0f;
                for (PointModel obj : this.plan.getAllPoints()) {
                    obj.setNearby(obj.distanceToPoint(dragPoint) < modelScaleDistance);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean handleDragEnd() {
        if (isNewRectangle && wallSelector.getSelectedWall() == null) {

            boolean noGarbageInInsertWalls;
            if (!this.plan.isQuickSketch()) {
                guidingLines.resetGuidingLines();

                // Walls are committed only if the list is non-empty and every wall reports
                // isValid; otherwise nothing is added on this path, but the cleanup below still
                // runs and the list is cleared.
                noGarbageInInsertWalls = insertWalls.size() > 0;
                for (WallModel wall : insertWalls) {
                    noGarbageInInsertWalls = noGarbageInInsertWalls && wall.isValid();
                }

                if (noGarbageInInsertWalls) {
                    WallModel insertWall1, insertWall2, insertWall3;
                    insertWall1 = insertWalls.size() > 0 ? insertWalls.get(0) : null;
                    insertWall2 = insertWalls.size() > 1 ? insertWalls.get(1) : null;
                    insertWall3 = insertWalls.size() > 2 ? insertWalls.get(2) : null;

                    PointModel pointX = null;

                    // search point and insert that if found
                    plan.getUndoManager().disableUndoRegistration();
                    // With distance 0 the search looks for a point exactly at the diagonal corner;
                    // if one is found, it is reused as the second wall's end and the third wall's
                    // start.
                    pointX = plan.findNearestPoint(insertWall2.getEndPosition(), 0.0f, null);
                    if (pointX != null) {
                        insertWall2.setEndPoint(pointX);
                        insertWall3.setStartPoint(pointX);
                    }
                    plan.getUndoManager().enableUndoRegistration();


                    insertWall1.getStartPoint().postInvalidateCornersNotification();
                    insertWall1.getEndPoint().postInvalidateCornersNotification();

                    insertWall2.getEndPoint().postInvalidateCornersNotification();
                    insertWall3.getEndPoint().postInvalidateCornersNotification();

                    // All insert walls are added and corners recalculated inside one undo group,
                    // so the new rectangle is a single undo step.
                    plan.getUndoManager().beginUndoGrouping();

                    for (WallModel insertWall : insertWalls) {
                        plan.addWall(insertWall);
                        insertWall.setWallDrag(false);
                    }

                    plan.calculateAllWallCorners();
                    plan.getUndoManager().endUndoGrouping();

                }
            } else {
                WallModel insertWall1, insertWall2, insertWall3;

                insertWall1 = plan.getInsertWalls().size() > 0 ? plan.getInsertWalls().get(0)
                        : null;

                // Quick sketch: if the finger ends within 150 / translationScale of the start
                // corner (e.g. 37.5 at scale 4), the last undoable action is undone when possible,
                // and the insert walls are then read again.
                float accuracy = 150 / translationScale;
                if (insertWall1.getStartPoint().distanceToPosition(translatedPosition) < accuracy) {
                    if (plan.getUndoManager().canUndo()) {
                        plan.getUndoManager().undo();
                    }
                }

                insertWall1 = plan.getInsertWalls().size() > 0 ? plan.getInsertWalls().get(0)
                        : null;
                insertWall2 = plan.getInsertWalls().size() > 1 ? plan.getInsertWalls().get(1)
                        : null;
                insertWall3 = plan.getInsertWalls().size() > 2 ? plan.getInsertWalls().get(2)
                        : null;

                // invalidate for quick sketch, tuning
                if (insertWall1 != null) {
                    insertWall1.getStartPoint().postInvalidateCornersNotification();
                    insertWall1.getEndPoint().postInvalidateCornersNotification();
                }

                if (insertWall2 != null) {
                    insertWall2.getStartPoint().postInvalidateCornersNotification();
                    insertWall2.getEndPoint().postInvalidateCornersNotification();
                }

                if (insertWall3 != null) {
                    insertWall3.getStartPoint().postInvalidateCornersNotification();
                    insertWall3.getEndPoint().postInvalidateCornersNotification();
                }

                plan.getUndoManager().beginUndoGrouping();
                // No validity check runs on this path before the walls are added.
                for (WallModel wall : plan.getInsertWalls()) {
                    plan.addWall(wall);
                    wall.setWallDrag(false);
                }
                plan.calculateAllWallCorners();
                plan.getUndoManager().endUndoGrouping();

                guidingLines.resetGuidingLines();
            }

            // Cleanup below runs on both paths.
            this.userTouchEnabled.delegateOnTouchStarted(false);
            // unselect walls
            for (final WallModel wall : insertWalls) {
                wall.setSelected(false);
            }
            // Connected, highlight and nearby flags are cleared on every plan wall and both of its
            // points, undoing the marking done during the drag.
            for (WallModel aWallModel : this.plan.getAllWalls()) {
                aWallModel.setConnected(false);
                aWallModel.getStartPoint().setHighlighted(false);
                aWallModel.getEndPoint().setHighlighted(false);
                aWallModel.getStartPoint().setNearby(false);
                aWallModel.getEndPoint().setNearby(false);
            }
            magnifier.setVisibility(View.GONE);
            this.dragPoint = null;
            // Emptying the list leaves it ready for the next rectangle.
            this.insertWalls.clear();
            plan.invalidateAllWallCorners();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates one wall between the given points with undo registration off, appends it to the
     * plan's insert walls and makes its end the drag point. Quick-sketch walls get thickness 20
     * and others the settings thickness, and registration is re-enabled on return even if the
     * caller had disabled it.
     */
    private WallModel createNewWallWithStartPointRoom(PointModel startPoint, PointModel endPoint) {
        plan.getUndoManager().disableUndoRegistration();
        float wallThickness;
        if (plan.isQuickSketch()) {
            wallThickness = 20;
        } else {
            wallThickness = appSettings.getWallThickness();
        }
        WallModel wall = plan.createWallWithStartPoint(startPoint, endPoint, false, WallModel.getDefaultWallColor(),
                wallThickness);
        plan.getInsertWalls().add(wall);

        this.dragPoint = wall.getEndPoint();

        plan.getUndoManager().enableUndoRegistration();
        return wall;
    }

}
