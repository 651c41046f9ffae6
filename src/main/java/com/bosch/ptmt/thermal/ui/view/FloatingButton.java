/*
 * Draws a circular floating action button whose background is a four-layer drawable of shadow,
 * state-colored fill, border ring and centered icon, sized from dimension resources. init reads
 * colors, size, icon and stroke visibility from XML attributes, then derives the circle size, the
 * shadow values and the total drawable size in that order, since later values depend on earlier
 * ones. Each setter stores a new value only when it differs and then rebuilds the whole background
 * through updateFloatBackground. onMeasure forces the view to the computed drawable size.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.bosch.ptmt.thermal.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FloatingButton extends AppCompatImageButton {
    /**
     * Size codes as read from the fab_size attribute; setSize accepts only these two values.
     */
    private static final int BUTTON_SIZE_MEDIUM = 0;
    private static final int SIZE_SMAll = 1;

    /**
     * The shadow radius and offset come from dimension resources, the circle size depends on
     * mFloatBtnSize, and mFloatBtnDrawableSize is the circle plus the shadow on both sides.
     */
    private float mFloatBtnShadowRadius;
    private float mFloatBtnShadowOffset;
    private float mFloatBtnCircleSize;
    private int mFloatBtnDrawableSize;

    private int mFloatBtnColorNormal;
    private int mFloatBtnColorPressed;
    private int mFloatBtnColorDisabled;
    private Drawable mFloatBtnIconDrawable;
    private int mFloatBtnIcon;
    private int mFloatBtnSize;
    private boolean mFloatBtnStrokeVisible;


    /**
     * This constructor runs init with no attribute set, so every attribute takes its default
     * value.
     */
    public FloatingButton(Context context) {
        super(context);
        init(context, null);
    }
    
    public FloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    
    public FloatingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet) {
        // The TypedArray must be recycled once read, so every attribute is copied into a field
        // before the size work starts.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.FloatingButton, 0, 0);
        mFloatBtnColorNormal = typedArray.getColor(R.styleable.FloatingButton_fab_colorNormal, getFloatBtnColor(android.R.color.holo_blue_dark));
        mFloatBtnColorPressed = typedArray.getColor(R.styleable.FloatingButton_fab_colorPressed, getFloatBtnColor(android.R.color.holo_blue_light));
        mFloatBtnColorDisabled = typedArray.getColor(R.styleable.FloatingButton_fab_colorDisabled, getFloatBtnColor(android.R.color.darker_gray));
        // Any attribute value other than BUTTON_SIZE_MEDIUM gets the mini circle size, because
        // updateButtonCircleSize only tests for equality with the medium code; only setSize
        // rejects other values.
        mFloatBtnSize = typedArray.getInt(R.styleable.FloatingButton_fab_size, BUTTON_SIZE_MEDIUM);  
        mFloatBtnIcon = typedArray.getResourceId(R.styleable.FloatingButton_fab_icon, 0);
        typedArray.getString(R.styleable.FloatingButton_fab_label);
        mFloatBtnStrokeVisible = typedArray.getBoolean(R.styleable.FloatingButton_fab_showStroke, true);
        typedArray.recycle();

        // Order matters: the circle size needs mFloatBtnSize, and updateFloatBtnSize needs both
        // the circle size and the shadow radius, so it must run after both.
        updateButtonCircleSize();
        mFloatBtnShadowRadius = getFloatDimension(R.dimen.fab_shadow_radius);
        mFloatBtnShadowOffset = getFloatDimension(R.dimen.fab_shadow_offset);

        updateFloatBtnSize();
        updateFloatBackground();
    }
    private void updateFloatBtnSize() {
        // Adds the shadow radius on each side; for example, a 56 circle with a shadow radius of 9
        // gives 74, truncated to int.
        mFloatBtnDrawableSize = (int) (mFloatBtnCircleSize + (mFloatBtnShadowRadius * 2));
    }

    private int getFloatBtnColor(int colorId) {
        return getResources().getColor(colorId);
    }


    private float getFloatDimension(int id) {
        return getResources().getDimension(id);
    }

    private void updateButtonCircleSize() {
        mFloatBtnCircleSize = getFloatDimension(mFloatBtnSize == BUTTON_SIZE_MEDIUM ?
                R.dimen.fab_size_normal :
                R.dimen.fab_size_mini);
    }

    /**
     * Returns the normal color.
     *
     * @return the normal color
     */
    public int getColorNormal() {
        return mFloatBtnColorNormal;
    }

    /**
     * Sets the normal color from the given resource.
     *
     * @param colorResId the resource to set the normal color from
     */

    public void setColorNormalResId(int colorResId) {
        setColorNormal(getFloatBtnColor(colorResId));
    }

    /**
     * Set the color for the normal state of this button.
     *
     * @param color The color of the button in the normal state
     */
    private void setColorNormal(int color) {
        // Skips the rebuild when the color is unchanged, since every rebuild creates all four
        // layers anew.
        if (mFloatBtnColorNormal != color) {
            mFloatBtnColorNormal = color;
            updateFloatBackground();
        }
    }

    /**
     * Set the icon resource for this button.
     *
     * @param icon Icon resource
     */

    public void setIcon(int icon) {
        if (mFloatBtnIcon != icon) {
            mFloatBtnIcon = icon;
            // Clears any cached icon drawable so getFloatIconDrawable loads the new resource
            // instead of returning the old image.
            mFloatBtnIconDrawable = null;
            updateFloatBackground();
        }
    }

    /**
     * Set the size of this button: {@link #BUTTON_SIZE_MEDIUM} or {@link #SIZE_SMAll}
     *
     * @param size The button size
     */

    public void setSize(@BUTTON_SIZE int size) {
        // Rejects anything other than the two size codes before any state changes.
        if (size != SIZE_SMAll && size != BUTTON_SIZE_MEDIUM) {
            throw new IllegalArgumentException("Use @Float Button size constants!");
        }

        if (mFloatBtnSize != size) {
            mFloatBtnSize = size;
            // The circle size must be updated before the drawable size, which adds the shadow to
            // it.
            updateButtonCircleSize();
            updateFloatBtnSize();
            updateFloatBackground();
        }
    }

    public int getSize() {
        return mFloatBtnSize;
    }

    /**
     * Returns the pressed color.
     *
     * @return the pressed color
     */
    public int getColorPressed() {
        return mFloatBtnColorPressed;
    }

    /**
     * Sets the pressed color from the given resource.
     *
     * @param colorPressedResId the resource to set the pressed color from
     */

    public void setColorPressedResId(int colorPressedResId) {
        setFloatColorPressed(getFloatBtnColor(colorPressedResId));
    }

    /**
     * Set the color for the pressed state of this button.
     *
     * @param color The color of the button in the pressed state
     */
    private void setFloatColorPressed(int color) {
        if (mFloatBtnColorPressed != color) {
            mFloatBtnColorPressed = color;
            updateFloatBackground();
        }
    }


    public void setFloatStrokeVisible(boolean strokeVisible) {
        if (mFloatBtnStrokeVisible != strokeVisible) {
            mFloatBtnStrokeVisible = strokeVisible;
            updateFloatBackground();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces whatever size super computed with the fixed drawable size for both width and
        // height, so the parent's measure spec, such as match_parent, does not change the button's
        // size.
        setMeasuredDimension(mFloatBtnDrawableSize, mFloatBtnDrawableSize);
    }

    private void setFloatBackground(Drawable drawable) {
        setBackground(drawable);
    }

    private Drawable getFloatIconDrawable() {
        // Returns the cached drawable first, then loads the icon resource, and falls back to a
        // transparent drawable for resource id 0 rather than leaving layer 3 empty.
        if (mFloatBtnIconDrawable != null) {
            return mFloatBtnIconDrawable;
        } else if (mFloatBtnIcon != 0) {
            return getResources().getDrawable(mFloatBtnIcon);
        } else {
            return new ColorDrawable(Color.TRANSPARENT);
        }
    }

    public void setButtonPosition(float x, float y) {
        // Moves the button by translation, which shifts where it is drawn without a new layout and
        // without changing its layout position.
        setTranslationX(x);
        setTranslationY(y);
    }

    @SuppressWarnings("deprecation")
    private void updateFloatBackground() {
        float strokeWidth = getFloatDimension(R.dimen.fab_stroke_width);
        float halfStrokeWidth = strokeWidth / 2;

        // Array order is drawing order, from the shadow at the bottom to the icon on top, and the
        // insets below address the layers by these indexes.
        Drawable[] layers = new Drawable[4];
        Resources resources = getResources();
        layers[0] = resources.getDrawable(R.drawable.ic_fab_dropshadow);
        layers[1] = FabDrawable.buttonFillDrawable(strokeWidth, mFloatBtnColorNormal, mFloatBtnColorPressed, mFloatBtnColorDisabled, mFloatBtnStrokeVisible);
        layers[2] = FabDrawable.drawBorder(strokeWidth);
        layers[3] = getFloatIconDrawable();

        LayerDrawable layerDrawable = new LayerDrawable(layers); 

        // Centers the icon in the circle: a 56 circle and a 24 icon give (56 - 24) / 2 = 16 on
        // each side. The cast applies to the difference before dividing, so the division is
        // integer division.
        int iconOffset = (int) (mFloatBtnCircleSize - getFloatDimension(R.dimen.fab_icon_size)) / 2;

        int circleInsetHorizontal = (int) mFloatBtnShadowRadius;
        // The top inset is smaller and the bottom inset larger by the shadow offset, so the circle
        // sits higher in the drawable and the shadow shows below it; a radius of 9 and an offset
        // of 3 give insets 9, 6, 9, 12.
        int circleInsetTop = (int) (mFloatBtnShadowRadius - mFloatBtnShadowOffset);
        int circleInsetBottom = (int) (mFloatBtnShadowRadius + mFloatBtnShadowOffset);

        // left, top, right, bottom
        layerDrawable.setLayerInset(1 ,
                circleInsetHorizontal,
                circleInsetTop,
                circleInsetHorizontal,
                circleInsetBottom
        );

        // The ring's bounds reach half a stroke beyond the fill on each side, so the stroke,
        // centered on those bounds, starts at the fill's edge and lies outside it.
        layerDrawable.setLayerInset(2,
                (int) (circleInsetHorizontal - halfStrokeWidth),
                (int) (circleInsetTop - halfStrokeWidth),
                (int) (circleInsetHorizontal - halfStrokeWidth),
                (int) (circleInsetBottom - halfStrokeWidth)
        );
        // Adding iconOffset to each circle inset centers the icon box within the circle.
        layerDrawable.setLayerInset(3,
                circleInsetHorizontal + iconOffset,
                circleInsetTop + iconOffset,
                circleInsetHorizontal + iconOffset,
                circleInsetBottom + iconOffset);
        setFloatBackground(layerDrawable);
    }



    /**
     * Source-only marker annotation on setSize's parameter; it declares no values and has no
     * effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface BUTTON_SIZE {
    }
}
