/*
 * Builds a polygon of walls one tap at a time, keeping the previous tapped point in the wall
 * selector as the polygon's last point. Each tap resolves to a target point. The target is an end
 * of the selected wall, else an end of any wall hit within the tolerance, else a new point created
 * at the tap position. Tapping the middle of a hit wall only selects that wall. When a last point
 * exists and differs from the target, a wall joining the two is added in one undo group and the
 * wall corners are recalculated.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.plan;

import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.selector.IWallSelector;

public class DrawPolygonTapHandler implements ITapHandler {
    private final AppSettings appSettings;
    private IWallSelector wallSelector;
    private PlanModel plan;
    /**
     * When false, every tap is ignored and returns false.
     */
    private boolean isPolygon;

    public DrawPolygonTapHandler(IWallSelector wallSelector, PlanModel plan, AppSettings appSettings, boolean isPolygon) {
        super();
        this.wallSelector = wallSelector;
        this.plan = plan;
        this.isPolygon = isPolygon;
        this.appSettings = appSettings;
    }

    @Override
    public boolean handleTap(CGPoint point, float scale, float screenScale) {
        WallModel hitWall;
        WallTouchPos wttp;
        PointModel targetPoint;
        WallModel newWall;
        boolean isPoint;
        float defaultWallThickness;

        if (isPolygon) {
            // Same tolerance formula as the other tap handlers: 18 * screenScale / scale plan
            // units.
            float maxDistance = (18.0F * screenScale) / scale;
            targetPoint = null;
            // The selected wall is tested first, so its end points take priority over those of
            // other walls.
            if (wallSelector.getSelectedWall() != null) {
                wttp = wallSelector.getSelectedWall().hitTest(point, maxDistance, false);
                if (wttp != WallTouchPos.None) {
                    if (isPolygon) {
                        // A hit in the middle of the wall (neither Start nor End) leaves
                        // targetPoint null.
                        if (wttp == WallTouchPos.Start) {
                            targetPoint = wallSelector.getSelectedWall().getStartPoint();
                        } else if (wttp == WallTouchPos.End) {
                            targetPoint = wallSelector.getSelectedWall().getEndPoint();
                        }
                    } else {
                        wallSelector.selectWall(wallSelector.getSelectedWall(), true);
                        return false;
                    }
                    // If the last point already has a wall to the tapped end, the chain is ended
                    // without adding a duplicate wall.
                    if (wallSelector.getPolygonLastPoint() != null) {
                        if (wallSelector.getPolygonLastPoint().hasWallToPoint(targetPoint)) {
                            wallSelector.setPolygonLastPoint(null);
                            return true;
                        }
                    }
                    // A mid-wall hit on the selected wall is not consumed.
                    if (targetPoint == null) {
                        return false;
                    }
                }
            }

            if (targetPoint == null) {
                hitWall = plan.hitWallTest(point, maxDistance, true);
                if (hitWall != null) {
                    if (isPolygon) {
                        wttp = hitWall.hitTest(point, maxDistance, false);
                        if (wttp == WallTouchPos.Start) {
                            targetPoint = hitWall.getStartPoint();
                        } else if (wttp == WallTouchPos.End) {
                            targetPoint = hitWall.getEndPoint();
                        }
                        // Unlike the selected-wall branch, an existing wall to the target clears
                        // the last point without returning, so the code below makes the target the
                        // new start of the chain.
                        if (wallSelector.getPolygonLastPoint() != null) {
                            if (wallSelector.getPolygonLastPoint().hasWallToPoint(targetPoint)) {
                                wallSelector.setPolygonLastPoint(null);
                            }
                        }
                    }

                    // Hitting a wall away from its ends selects that wall instead of adding a
                    // point.
                    if (targetPoint == null) {
                        wallSelector.selectWall(hitWall, false);
                        return true;
                    }
                }
            }

            if (isPolygon) {
                wallSelector.deselectWall();

                isPoint = true;
                // A previous last point normally means this tap closes the chain, so the last
                // point is cleared afterwards.
                if (wallSelector.getPolygonLastPoint() != null) {
                    isPoint = false;
                }

                if (targetPoint == null) {
                    // A tap on empty space creates a new point, and isPoint is forced true so the
                    // chain continues from it.
                    targetPoint = plan.createPointWithPosition(point);
                    isPoint = true;
                }

                if (wallSelector.getPolygonLastPoint() != null) {
                    // Reference comparison; tapping the last point again adds no zero-length wall.
                    if (wallSelector.getPolygonLastPoint() != targetPoint) {
                        // We've polygon select and have the last tapped point and target points !=
                        defaultWallThickness = appSettings.getWallThickness();
                        // Thickness comes from the app settings, and the new wall is left
                        // unselected and unconnected.
                        newWall = plan.createWallWithStartPoint(wallSelector.getPolygonLastPoint(), targetPoint, false, WallModel.getDefaultWallColor(), defaultWallThickness);
                        newWall.setSelected(false);
                        newWall.setConnected(false);
                        plan.getUndoManager().beginUndoGrouping();
                        plan.addWall(newWall);
                        plan.calculateAllWallCorners();
                        plan.getUndoManager().endUndoGrouping();
                        // Runs after the undo group has closed, outside the grouped step.
                        plan.invalidateAllWallCorners();
                    }
                }

                // Example: a tap on empty space sets last point A; a tap creating B adds wall A-B
                // and keeps B; a tap on an existing wall end C adds B-C and clears the last point.
                if (isPoint) {
                    wallSelector.setPolygonLastPoint(targetPoint);
                } else {
                    wallSelector.setPolygonLastPoint(null);
                }
                return true;
            } else {
                wallSelector.deselectWall();
                wallSelector.deselectPlanObject();
            }
        }

        return false;
    }
}
