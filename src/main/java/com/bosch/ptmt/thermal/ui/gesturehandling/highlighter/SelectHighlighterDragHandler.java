/*
 * Moves the selected highlighter by dragging it. handleDragBegin hit-tests the selected
 * highlighter at the touch and records the selector's translated position as the last touch point.
 * It also records the highlighter's start point and a snapshot of its point list. Each handleDrag
 * shifts the highlighter by how far that translated position moved since the previous event. A
 * step is rejected when, in portrait mode, it lies below the available drawing space, or when, on
 * a thermal picture, it would push any snapshot point out of the shape limit rect; otherwise the
 * magnifier follows. handleDragEnd replays the whole move as one undo group and clears the drag
 * state.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.highlighter;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IHighlighterObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPlanHighlighterHandler;
import com.bosch.ptmt.thermal.ui.view.GLMMagnifierView;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * Select Highlighter drag handler.
 *
 */
public class SelectHighlighterDragHandler implements IDragHandler {
    private final IHighlighterObjectSelector highlighterObject;

    private CGPoint translatedStart;

    private IPlanHighlighterHandler plan;
    private GLMMagnifierView magnifierView;
    private float translationScale;
    private PointModel dragPoint;
    private float startX;
    private float startY;
    private float constScreenScale;
    /**
     * Last translated position seen, used to turn the absolute position into per-event steps.
     */
    private CGPoint mTouchPoint;
    private HighlighterModel dragHighlighterModel;
    /**
     * Shallow copy of the highlighter's point list (ArrayList.clone), so it holds the same
     * PointModel objects.
     */
    private ArrayList<PointModel> highlighterPoints;
    private Context context;

    /**
     * Create a new select highlighter drag handler instance.
     *
     * @param highlighterObject - instance conforms to IHighlighterObjectSelector
     * @param plan              The plan.
     * @param magnifierView     The magnifier shown while dragging.
     */
    public SelectHighlighterDragHandler(IHighlighterObjectSelector highlighterObject,
            IPlanHighlighterHandler plan, GLMMagnifierView magnifierView, final Context context) {
        this.plan = plan;
        this.translatedStart = new CGPoint();
        this.magnifierView = magnifierView;
        this.highlighterObject = highlighterObject;
        highlighterPoints = new ArrayList<PointModel>();
        mTouchPoint = new CGPoint();
        this.context = context;
    }

    @Override
    public boolean handleDragBegin(CGPoint startPoint, float translationScale, float constScreenScale) {
        this.translationScale = translationScale;
        this.constScreenScale = constScreenScale;
        float uiHitTestScale = (float) (1f / Math.sqrt(translationScale));
        // Example: translationScale 4 gives (0.5 + 0.5) * 50 = 50; translationScale 1 gives 75.
        float hitTestRange = (uiHitTestScale + 0.5f) * 50.0f;

        if (highlighterObject.getSelectedHighlighter() != null) {
            // A ThermoModel start point is scaled down only in Select action mode, and this
            // changes the caller's point in place.
            if (plan instanceof ThermoModel && highlighterObject.getActionMode() == PlanActionMode.Select) {
                startPoint.x /= constScreenScale;
                startPoint.y /= constScreenScale;
            }
            if (highlighterObject.getSelectedHighlighter().hitTest(startPoint, hitTestRange)) {
                this.translatedStart = startPoint;

                mTouchPoint = highlighterObject.getTranslatedPosition();
                // For a ThermoModel the stored touch point is scaled up by constScreenScale, and
                // this changes the object the selector returned.
                if (plan instanceof ThermoModel) {
                    mTouchPoint.x *= constScreenScale;
                    mTouchPoint.y *= constScreenScale;
                }
                startX = highlighterObject.getSelectedHighlighter().getStartPoint().getPosition().x;
                startY = highlighterObject.getSelectedHighlighter().getStartPoint().getPosition().y;
                highlighterPoints.clear();
                // The cast requires getHighlighterPoints to return an ArrayList at runtime;
                // otherwise it throws ClassCastException.
                highlighterPoints.addAll(
                        (ArrayList<PointModel>) highlighterObject.getSelectedHighlighter().getHighlighterPoints()
                                .clone());
                this.dragHighlighterModel = highlighterObject.getSelectedHighlighter();
                dragHighlighterModel.setUndoManager(highlighterObject.getUndoManager());
                dragHighlighterModel.setSelected(true);
                this.dragPoint = plan.createPointWithPosition(this.translatedStart);
                highlighterObject
                        .setTranslatedDragStart(new CGPoint(dragPoint.getPosition()));
                if (dragPoint != null) {
                    highlighterObject.delegateOnDragStarted();
                }
                return true;

            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    @Override
    public boolean handleDrag(MotionEvent motionEvent, float x, float y) {
        if (dragPoint == null || dragHighlighterModel == null) {
            return false;
        }

        // The step is the change in the selector's translated position since the previous event;
        // ThermoModel steps are then scaled down by constScreenScale.
        float distanceX = highlighterObject.getTranslatedPosition().x - mTouchPoint.x;
        float distanceY = highlighterObject.getTranslatedPosition().y - mTouchPoint.y;

        mTouchPoint.x = highlighterObject.getTranslatedPosition().x;
        mTouchPoint.y = highlighterObject.getTranslatedPosition().y;

        if (plan instanceof ThermoModel) {
            distanceX /= constScreenScale;
            distanceY /= constScreenScale;
            x /= constScreenScale;
            y /= constScreenScale;
        }

        // check if drag started below alignment line for portrait mode
        if (!DeviceUtils.isLandscape(context)) {
            // In portrait mode a y beyond the available drawing space rejects the step, after the
            // last touch point has already been updated.
            if (y > DeviceUtils.getAvailableSpaceToDrawShape((Activity) context)) {
                return false;
            }
        }


        boolean outsideLimit = false;
        if (highlighterObject.getShapeLimitRect() != null && plan.isThermalPicture()) {
            for (PointModel point : highlighterPoints) {
                // Every snapshot point, moved by this step, must lie inside the limit rect; a
                // single point outside rejects the whole step.
                if (!highlighterObject.getShapeLimitRect().contains(point.getX() + distanceX, point.getY() + distanceY)) {
                    outsideLimit = true;
                    break;
                }
            }
        }

        if (outsideLimit) {
            return false;
        }

        if (!outsideLimit) {
            plan.getUndoManager().disableUndoRegistration();

            // The per-event move is not recorded for undo; handleDragEnd records the total as one
            // step.
            dragHighlighterModel.offsetHighlighterBy(distanceX, distanceY);

            plan.getUndoManager().enableUndoRegistration();

            magnifierView.setPosition(x, y);
            // The magnifier content is offset by the negated translated position times the zoom,
            // divided by constScreenScale for a ThermoModel.
            magnifierView.setTranslation(
                    constScreenScale, translationScale,
                    -highlighterObject.getTranslatedPosition().x * translationScale
                            / (plan instanceof ThermoModel ? constScreenScale : 1.0f),
                    -highlighterObject.getTranslatedPosition().y * translationScale
                            / (plan instanceof ThermoModel ? constScreenScale : 1.0f)
            );
            if (!plan.isThermalPicture()) {
                magnifierView.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    @Override
    public boolean handleDragEnd() {
        // If the selection changed during the drag, the dragged highlighter loses its selected
        // flag.
        if (dragHighlighterModel != null && dragHighlighterModel != highlighterObject.getSelectedHighlighter()) {
            dragHighlighterModel.setSelected(false);
        }

        if (dragHighlighterModel != null) {
            // offset the highlighter to original position for action group
            float destinationOffsetx = startX - highlighterPoints.get(0).getX();
            float destinationOffsety = startY - highlighterPoints.get(0).getY();

            plan.getUndoManager().disableUndoRegistration();

            dragHighlighterModel.offsetHighlighterBy(destinationOffsetx, destinationOffsety);

            plan.getUndoManager().enableUndoRegistration();

            plan.getUndoManager().beginUndoGrouping();
            // final offset to actual drag position, needed for access on model layer to get a valid state from action
            // group
            dragHighlighterModel.offsetHighlighterBy(-destinationOffsetx, -destinationOffsety);

            plan.getUndoManager().endUndoGrouping();

            if (magnifierView != null) {
                magnifierView.setVisibility(View.GONE);
            }

            // Clearing these makes handleDrag return false until a new handleDragBegin succeeds.
            this.dragHighlighterModel = null;
            dragPoint = null;
            return true;
        } else {
            return false;
        }
    }
}
