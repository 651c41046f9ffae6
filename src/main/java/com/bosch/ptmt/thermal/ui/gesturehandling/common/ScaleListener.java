/*
 * Pinch gestures zoom the scrollable plan around the gesture's focus point, with the zoom kept
 * between the minimum and maximum given at construction. On each scale step, onScale reads the
 * plan's current scale and translation and computes a clamped new scale. It then shifts the
 * translation so the content under the focus point stays put, and writes both back only when the
 * scale really changed. Begin and end of the gesture are forwarded to the plan together with the
 * stored context.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.common;

import android.content.Context;
import android.view.ScaleGestureDetector;

import com.bosch.ptmt.thermal.ui.gesturehandling.IScrollable;
import com.bosch.ptmt.thermal.ui.interfaces.ThermalEditScreenListener;

/**
 * Scale Listener for Plan Scaling.
 *
 */
public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final IScrollable plan;
    ThermalEditScreenListener thermalEditScreenListener;

    private final float minScale;
    private final float maxScale;
    Context context;

    public ScaleListener(final IScrollable plan, float minScale, float maxScale, Context context) {
        this.plan = plan;
        this.minScale = minScale;
        this.maxScale = maxScale;
        this.context = context;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // The context must implement ThermalEditScreenListener, or this cast throws
        // ClassCastException on every scale step.
        thermalEditScreenListener= (ThermalEditScreenListener) context;

        float oldScale = plan.getTranslationScale();

        float displacementX = plan.getTranslationDx() - scaleGestureDetector.getFocusX();
        float displacementY = plan.getTranslationDy() - scaleGestureDetector.getFocusY();

        // The detector's factor is relative to the current scale, and the product is clamped.
        // Example: oldScale 2, factor 1.5, maxScale 2.5 gives min(3, 2.5) = 2.5.
        float newTranslationScale = Math.max(minScale, Math.min(scaleGestureDetector.getScaleFactor() * oldScale, maxScale));

        float scaleFactorised = newTranslationScale - oldScale;

        // This keeps the focus point fixed on screen. Example: dx 100, focusX 300, old 2, new 2.5:
        // displacement -200, tx = 100 + (-200 / 2) * 0.5 = 50, and content x 100 maps to 300 both
        // before and after.
        float tx = plan.getTranslationDx() + (displacementX / oldScale) * scaleFactorised;
        float ty = plan.getTranslationDy() + (displacementY / oldScale) * scaleFactorised;

        float adjustScale = Math.max(minScale, Math.min(newTranslationScale, maxScale));

        // At a limit the clamped scale equals the old one, so the plan is neither moved nor asked
        // to scroll.
        if(oldScale != adjustScale) {
            plan.setTranslation(adjustScale, tx, ty);
            plan.delegateDoScrolling(adjustScale);
        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        plan.onScaleBegin(context);
        return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        plan.onScaleEnd(context);
        super.onScaleEnd(detector);
    }
}
