/*
 * Turns a tap on the plan into a breakthrough action on a wall, and only does so while the handler
 * is built for a new breakthrough. It finds the wall under the tap within a tolerance scaled to
 * the screen. It then does one of three things: toggles selection of a breakthrough already under
 * the tap, shows a notice for walls shorter than 1000 units, or creates a new breakthrough object
 * on the wall. The new object is added only if its breakthrough rectangle overlaps none of the
 * wall's existing objects, and the addition is wrapped in one undo group on the plan's undo
 * manager. All selection changes go through the shared object selector.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.plan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.selector.IObjectSelector;

public class BreakthroughTapHandler implements ITapHandler {
    private PlanModel plan;
    private IObjectSelector objectSelector;
    /**
     * When false, handleTap does nothing and returns false.
     */
    private boolean isNewBreakThrough;
    private final Context ctx;
    /**
     * In select mode, a tap on a wall that misses every existing breakthrough is ignored instead
     * of creating a new one.
     */
    private final boolean isBreakThroughSelectMode;

    public BreakthroughTapHandler(PlanModel plan, IObjectSelector objectSelector, boolean isNewBreakThrough, Context ctx, boolean isBreakThroughSelectMode) {
        super();
        this.plan = plan;
        this.objectSelector = objectSelector;
        this.isNewBreakThrough = isNewBreakThrough;
        this.ctx = ctx;
        this.isBreakThroughSelectMode = isBreakThroughSelectMode;
    }

    @Override
    public boolean handleTap(CGPoint point, float scale, float screenScale) {

        if (isNewBreakThrough) {
            WallModel wall;
            ObjectModel objectModel, newObjectModel;
            WallTouchPos wttp;
            WallSideSelection side;

            boolean addBreakthrough;

            // Converts an 18-unit screen tolerance into plan units; e.g. screenScale 2 and scale 4
            // give 18 * 2 / 4 = 9.
            float maxDistance = (18.0F * screenScale) / scale;

            wall = plan.hitWallTest(point, maxDistance, false);
            if (wall != null) {
                // Second hit test on the found wall; None means the tap missed the wall itself,
                // which clears the breakthrough selection and returns false.
                wttp = wall.hitTest(point, maxDistance, false);
                if (wttp != WallTouchPos.None) {
                    objectModel = wall.hitBreakThroughTest(point, maxDistance);
                    if (objectModel == null && isBreakThroughSelectMode) {
                        //open doors selection mode and no new breakthrough => doesn't do anything
                        return false;
                    }
                    if (objectModel != null) {
                        // select the tapped breakthrough, or deselect it if it is already selected
                        if (!objectModel.isSelected) {
                            objectSelector.deselectWall();
                            objectSelector.selectBreakthrough(objectModel);
                        } else {
                            objectSelector.deselectBreakthrough();
                        }
                    } else if (wall.getWallLength() < 1000) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getResources().getString(R.string.breakthrough));
                        builder.setMessage(ctx.getResources().getString(R.string.breakthrough_length))
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                objectSelector.setActionMode(PlanActionMode.BreakThrough);
                                            }
                                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        objectSelector.deselectBreakthrough();

                        // The end points are compared by reference: if the left- or bottom-most
                        // point is the end point the object goes on side Second, otherwise on side
                        // First.
                        if (wall.leftOrBottomMostPoint() == wall.getEndPoint()) {
                            side = WallSideSelection.Second;
                        } else {
                            side = WallSideSelection.First;
                        }

                        newObjectModel = new ObjectModel(point, ObjectType.Breakthrough, side, plan.getUndoManager());
                        newObjectModel.setWallIdentifier(wall.getIdentifier());
                        // The selector is given the new object and the tap point before the
                        // overlap check, so it is updated even when the object is not added.
                        objectSelector.updateBreakThroughObject(newObjectModel, point);

                        addBreakthrough = true;
                        // Any intersection with an existing object's breakthrough rectangle vetoes
                        // the addition; the loop keeps running but the flag stays false.
                        for (ObjectModel wallObject : wall.getAllObjects()) {
                            if (RectF.intersects(wall.breakThroughRectForObject(wallObject), wall.breakThroughRectForObject(newObjectModel))) {
                                addBreakthrough = false;
                            }
                        }

                        if (addBreakthrough) {
                            objectSelector.selectBreakthrough(newObjectModel);

                            // Grouping makes the wall insertion a single undo step.
                            plan.getUndoManager().beginUndoGrouping();
                            wall.addObject(newObjectModel);
                            plan.getUndoManager().endUndoGrouping();
                        }
                    }
                    // True is returned whenever the wall itself was hit, even if only a dialog was
                    // shown or the overlap check blocked the new object.
                    return true;
                } else {
                    objectSelector.deselectBreakthrough();
                    return false;
                }
            } else {
                // A tap away from every wall clears the breakthrough selection but still falls
                // through to return false.
                objectSelector.deselectBreakthrough();
            }
        }
        return false;
    }
}
