/*
 * Selects the highlighter under a tap or clears the selection. When tapping is disabled for this
 * instance, every tap returns false at once. Otherwise the tap position is scaled for a
 * ThermoModel and hit-tested against the plan's highlighters, using a range that shrinks as the
 * zoom grows. A hit selects that highlighter and returns true. A miss deselects all objects,
 * reports the tap release and returns false.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.highlighter;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.IHighlighterObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPlanHighlighterHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;

/**
 * select highlighter tap handler.
 *
 */
public class SelectHighlighterTapHandler implements ITapHandler {
    private IHighlighterObjectSelector highlighterSelector;
    private IPlanHighlighterHandler planHandler;
    private final boolean isHighlighterTapEnabled;

    /**
     * Create a new select tap handler instance.
     *
     * @param highlighterSelector  - instance conforms to IHighlighterObjectSelector
     * @param planHandler          - instance for requesting plan data model
     */
    public SelectHighlighterTapHandler(IHighlighterObjectSelector highlighterSelector,
            IPlanHighlighterHandler planHandler, boolean isHighlighterTapEnabled) {
        this.planHandler = planHandler;
        this.highlighterSelector = highlighterSelector;
        this.isHighlighterTapEnabled = isHighlighterTapEnabled;
    }

    @Override
    public boolean handleTap(CGPoint pickPosition, float translationScale, float constScreenScale) {
        if (!isHighlighterTapEnabled) {
            return false;
        }

        if (planHandler instanceof ThermoModel) {
            // The caller's pick position is changed in place, scaling it down by constScreenScale
            // for a ThermoModel.
            pickPosition.x /= constScreenScale;
            pickPosition.y /= constScreenScale;
        }

        float uiHitTestScale = (float) (1f / Math.sqrt(translationScale));
        // Example: translationScale 1 and constScreenScale 2 give a range of 100 for other plans
        // and 50 for a ThermoModel; at translationScale 4 these halve.
        float hitTestRange =
                (planHandler instanceof ThermoModel ? 1.0f : constScreenScale) * 50.0f * uiHitTestScale;

        HighlighterModel hitHighlighter = planHandler.hitHighlightersTest(
                pickPosition, hitTestRange);
        if (hitHighlighter != null) {
            highlighterSelector.selectHighlighter(hitHighlighter);
            return true;
        } else {
            // A tap on empty space clears the selection, and the method still returns false.
            highlighterSelector.deselectObjectModels();
            highlighterSelector.delegateOnViewTapRelease();
        }
        return false;
    }
}
