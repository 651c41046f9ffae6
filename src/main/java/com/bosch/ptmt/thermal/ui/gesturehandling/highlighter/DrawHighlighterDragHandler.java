/*
 * Draws a new freehand highlighter stroke while the finger drags, but only when the handler was
 * created for a new highlighter. handleDragBegin creates a selected HighlighterModel with one
 * point and places it in the plan's insert list. It also stores the zoom values and sets
 * dragPoint, which marks a stroke as in progress. Each handleDrag converts the touch to plan
 * coordinates and appends a point to element 0 of the list captured in the constructor, then
 * recomputes the path. handleDragEnd adds the stroke to the plan and selects it inside one undo
 * group, then clears dragPoint and the shared insert list. Point additions happen with undo
 * registration disabled.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.highlighter;

import android.view.MotionEvent;
import android.view.View;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IHighlighterObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPlanHighlighterHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IUserTouchEnabled;
import com.bosch.ptmt.thermal.ui.view.GLMMagnifierView;

import java.util.List;

/**
 * Draw Highlighters during drag action
 *
 */
public class DrawHighlighterDragHandler implements IDragHandler {

    /**
     * This is the plan's own insert list, taken once in the constructor; the drag and end methods
     * read the stroke in progress as its element 0.
     */
    private final List<HighlighterModel> insertHighlighters;
    private CGPoint translatedStart;
    private IPlanHighlighterHandler plan;
    private IUserTouchEnabled userTouchEnabled;
    private PointModel dragPoint;
    private boolean isNewHighlighter;
    /**
     * Radius for the nearest-point search in handleDrag, before division by the zoom scale; set in
     * handleDragBegin.
     */
    private float constMaxDistance;
    private GLMMagnifierView magnifier;
    private AppSettings appSettings;
    private CGPoint translatedPosition;
    private float translationScale;
    private float constScreenScale;

    private final IHighlighterObjectSelector highlighterSelector;

    public DrawHighlighterDragHandler(IHighlighterObjectSelector highlighterSelector,
            IUserTouchEnabled userTouchEnabled, AppSettings appSettings, IPlanHighlighterHandler plan,
            GLMMagnifierView magnifier, boolean isNewHighlighter) {
        this.plan = plan;
        this.userTouchEnabled = userTouchEnabled;
        this.translatedStart = new CGPoint();
        this.magnifier = magnifier;
        this.insertHighlighters = this.plan.getInsertHighlighters();
        this.appSettings = appSettings;
        this.translatedPosition = new CGPoint();
        this.isNewHighlighter = isNewHighlighter;
        this.highlighterSelector = highlighterSelector;
    }

    /**
     * @param startPoint point translated to original pixel space.
     * @return true if a new highlighter was started.
     */
    @Override
    public boolean handleDragBegin(CGPoint startPoint, float translationScale, float constScreenScale) {

        if (!isNewHighlighter) {
            return false;
        }
        // && binds tighter than ||, so a thermal picture needs a limit rect that contains the
        // start point, while any other picture always passes. A thermal picture without a limit
        // rect is rejected.
        if (highlighterSelector.getShapeLimitRect() != null && plan.isThermalPicture()
                && highlighterSelector.getShapeLimitRect().contains(startPoint.x, startPoint.y)
                || !plan.isThermalPicture()) {

            boolean isThermal;
            if (plan instanceof ThermoModel) {
                // The caller's start point is changed in place, scaling it down by
                // constScreenScale for a ThermoModel.
                startPoint.x /= constScreenScale;
                startPoint.y /= constScreenScale;
                isThermal = true;
            } else {
                isThermal = false;
            }
            this.translationScale = translationScale;
            this.constScreenScale = constScreenScale;
            // Example: non-thermal with constScreenScale 2 gives 6; handleDrag then divides it by
            // translationScale, giving a search radius of 3 at zoom 2.
            this.constMaxDistance = (isThermal ? 600 : 3) * constScreenScale;
            // add highlighter with start point on touch begin

            translatedStart.set(startPoint);
            // The hit range shrinks with the square root of the zoom. Example: translationScale 4
            // gives 0.5, so the range is 2 * 50 * 0.5 = 50 with constScreenScale 2, or 25 for a
            // ThermoModel.
            float uiHitTestScale = (float) (1f / Math.sqrt(translationScale));
            float hitTestRange = (isThermal ? 1.0f : this.constScreenScale) * 50.0f * uiHitTestScale;
            HighlighterModel hitHighlighter = plan.hitHighlightersTest(translatedStart, hitTestRange);
            // there is already an object selected, do not create a new one
            if (isNewHighlighter && highlighterSelector.getSelectedHighlighter() != null && hitHighlighter != null) {
                return false;
            }

            PointModel start = plan.createPointWithPosition(translatedStart);
            // Undo registration is off while the temporary stroke is built, so only the grouped
            // commit in handleDragEnd is recorded.
            plan.getUndoManager().disableUndoRegistration();
            HighlighterModel inInsertHighlighter = new HighlighterModel(this.plan.getUndoManager());
            inInsertHighlighter.setSelected(true);
            inInsertHighlighter.addPoint(start);
            plan.setInsertHighlighters(inInsertHighlighter);
            // Right after the first point is added, the end point is that start point; a non-null
            // dragPoint is what handleDrag and handleDragEnd test.
            this.dragPoint = inInsertHighlighter.getEndPoint();
            plan.getUndoManager().enableUndoRegistration();

            if (dragPoint != null && !plan.isThermalPicture()) {
                highlighterSelector.showMagnifierAtPosition(startPoint.x, startPoint.y, magnifier, translationScale);
            }

            highlighterSelector.delegateOnDragStarted();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean handleDrag(MotionEvent motionEvent, float x, float y) {
        if (!isNewHighlighter) {
            return false;
        }
        if (dragPoint != null) {

            float eventX = motionEvent.getX();
            float eventY = motionEvent.getY();

            // Converts screen to plan coordinates: remove the translation, divide by zoom,
            // multiply by constScreenScale. Example: eventX 300, offset x -100, zoom 2,
            // constScreenScale 1.5 gives (300 - 100) / 2 * 1.5 = 150, then 100 for a ThermoModel.
            translatedPosition
                    .set((eventX - (-plan.getContentOffset().x)) / translationScale * constScreenScale,
                            (eventY - (-plan.getContentOffset().y)) / translationScale * constScreenScale);

            if (plan instanceof ThermoModel) {
                translatedPosition.x /= constScreenScale;
                translatedPosition.y /= constScreenScale;
            }

            // With metric units the position is rounded to whole units.
            if (AppSettings.isMetricUnit(appSettings.getUnit())) {
                translatedPosition.x = Math.round(translatedPosition.x);
                translatedPosition.y = Math.round(translatedPosition.y);
            }

            AppSettings.verifyPosition(translatedPosition);

            float maximumDistanceSearch = constMaxDistance / translationScale;
            PointModel pointModel = plan.findNearestPoint(translatedPosition,
                    maximumDistanceSearch, null);

            // The same limit rule as at begin, but tested against this method's x and y arguments
            // rather than the translated position.
            if (highlighterSelector.getShapeLimitRect() != null && plan.isThermalPicture()
                    && highlighterSelector.getShapeLimitRect().contains(x, y)
                    || !plan.isThermalPicture()) {

                // An empty insert list means no stroke is in progress, so the drag is declined.
                HighlighterModel inInsertHighlighter =
                        insertHighlighters.size() > 0 ? insertHighlighters.get(0) : null;

                if (inInsertHighlighter != null) {
                    plan.getUndoManager().disableUndoRegistration();
                    inInsertHighlighter.addPoint(plan.createPointWithPosition(translatedPosition));
                    plan.getUndoManager().enableUndoRegistration();
                    inInsertHighlighter.calculatePath();

                    if (dragPoint != null && !plan.isThermalPicture()) {
                        magnifier.showAtPosition(eventX, eventY, translationScale);
                        // The end point is highlighted while an existing point lies within the
                        // search radius of the finger.
                        if (pointModel != null) {
                            dragPoint.setHighlighted(true);
                        } else {
                            dragPoint.setHighlighted(false);
                        }
                    }
                    return true;
                }

                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean handleDragEnd() {
        if (!isNewHighlighter) {
            return false;
        }
        if (dragPoint != null) {
            // The path is recomputed once more so the committed stroke reflects its last added
            // point.
            HighlighterModel inInsertHighlighter = insertHighlighters.size() > 0 ? insertHighlighters.get(0) : null;
            if (inInsertHighlighter != null) {
                inInsertHighlighter.calculatePath();
            }
            // Selecting and adding form one undo group, so a single undo reverses both.
            plan.getUndoManager().beginUndoGrouping();
            highlighterSelector.selectHighlighter(inInsertHighlighter);
            plan.addHighlighter(inInsertHighlighter);
            plan.getUndoManager().endUndoGrouping();

            userTouchEnabled.delegateOnTouchStarted(false);
            magnifier.setVisibility(View.GONE);
            // Clearing dragPoint makes later drag and end calls return false until a new stroke
            // begins; clearing the list removes the temporary stroke from the plan.
            dragPoint = null;
            plan.invalidateAllWallCorners();
            insertHighlighters.clear();
            return true;
        } else {
            return false;
        }

    }
}
