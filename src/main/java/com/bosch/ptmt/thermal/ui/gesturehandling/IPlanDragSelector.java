/*
 * Exposes a content offset point and a zoom scale.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

import com.bosch.ptmt.thermal.model.CGPoint;

public interface IPlanDragSelector {

    CGPoint getContentOffset();

    float getZoomScale();
}
