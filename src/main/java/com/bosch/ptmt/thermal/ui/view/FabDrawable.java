/*
 * Builds the circular background drawables for a floating button: an anti-aliased oval fill, an
 * optional faint black ring, and a state list that chooses the fill color by enabled and pressed
 * state. buttonFillDrawable calls drawCircle once per state, drawCircle uses opaque and
 * drawBorder, and FloatingButton also calls drawBorder on its own.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

class FabDrawable {

    @SuppressWarnings("SuspiciousNameCombination")
    private static Drawable drawCircle(int color, float strokeWidth, boolean hasBorder) {
        // The alpha is kept apart because the fill is painted opaque. For example, 0x80FF0000 is
        // painted as 0xFFFF0000 and its alpha 0x80 goes to TranslucentLayer, but only when a
        // border is present; without a border the alpha is dropped.
        int alpha = Color.alpha(color);
        boolean isTranslucent = alpha != 255;

        color = opaque(color);
        ShapeDrawable fillDrawable = new ShapeDrawable(new OvalShape());
        Paint fillPaint = fillDrawable.getPaint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);

        // A transparent ColorDrawable fills the second slot when there is no border, so layer
        // index 1 used for the inset below always exists.
        Drawable borderDrawable =   !hasBorder? new ColorDrawable(Color.TRANSPARENT ) : drawBorder(strokeWidth);

        Drawable[] layers = {fillDrawable, borderDrawable};
        Drawable drawable = isTranslucent && hasBorder ?
                new TranslucentLayer(alpha, layers) :
                new LayerDrawable(layers);
        // Insetting the ring by half the stroke width keeps the stroke, which is centered on the
        // oval's edge, inside the bounds; a stroke of 3 gives an inset of 1 after truncation.
        int inset = (int) (strokeWidth / 2);
        ((LayerDrawable) drawable).setLayerInset(1, inset, inset, inset, inset);
        return drawable;
    }

    private static int opaque(int color) {
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }

    static Drawable drawBorder(float strokeWidth) {
        ShapeDrawable borderDrawable = new ShapeDrawable(new OvalShape()); // Border.
        Paint strokePaint = borderDrawable.getPaint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.BLACK);
        // (int) (255 * 0.02f) is 5, so the ring is black at about 2% opacity.
        strokePaint.setAlpha((int) (255 * 0.02f));

        return borderDrawable;
    }


    static StateListDrawable buttonFillDrawable(float strokeWidth, int colorNormal, int colorPressed, int disabledColor, boolean hasStroke) {
        StateListDrawable drawable = new StateListDrawable();
      
        // StateListDrawable uses the first entry whose states match, so order matters: disabled
        // wins over pressed, and the empty set placed last matches every remaining state.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, drawCircle(disabledColor, strokeWidth, hasStroke));
        drawable.addState(new int[]{android.R.attr.state_pressed}, drawCircle(colorPressed, strokeWidth, hasStroke));
        drawable.addState(new int[]{}, drawCircle(colorNormal, strokeWidth, hasStroke));
        return drawable;
    }
}
