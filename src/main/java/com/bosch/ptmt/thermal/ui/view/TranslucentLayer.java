package com.bosch.ptmt.thermal.ui.view;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * A layer drawable that draws all its layers together with one alpha, so overlapping layers do
 * not add up their transparency.
 */
public class TranslucentLayer extends LayerDrawable {

    private final int mAlpha;

    public TranslucentLayer(int alpha, Drawable[] layers) {
        super(layers);
        mAlpha = alpha;
    }

    @Override
    public void draw(Canvas canvas) {
        int saveCount = canvas.saveLayerAlpha(getBounds().left, getBounds().top,
                getBounds().right, getBounds().bottom, mAlpha);
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
