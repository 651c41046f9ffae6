package com.bosch.ptmt.thermal.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation to resize View on expand and collapse View
 */
public class ResizeAnimation extends Animation {

    private View mView;
    private int mWidth;
    private int mHeight;
    private int mStartWidth;
    private boolean mIsExpand;

    /**
     * Animation constructor
     * @param view      : View
     * @param toWidth   : to Width
     * @param toHeight  : to Height
     * @param startWidth : Current Width
     * @param isExpand : Is Expand or Collapse
     */
    public ResizeAnimation(View view, int toWidth, int toHeight, int startWidth, boolean isExpand) {
        mView = view;
        mWidth = toWidth;
        mHeight = toHeight;
        mStartWidth = startWidth;
        mIsExpand = isExpand;
    }

    /**
     *
     * @param interpolatedTime  : InterpolatedTime
     * @param t                 : Transformation
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        //for width resize animation
        if (mWidth != 0) {
            // A width of 0 leaves the width alone. Expand grows from 0 to mWidth and ignores
            // mStartWidth. Collapse goes from mStartWidth to mWidth. For example, start 300,
            // target 100 at time 0.5 gives 100 + 100 = 200.
            if (mIsExpand)
                mView.getLayoutParams().width = (int) (mWidth * interpolatedTime);
            else
                mView.getLayoutParams().width = mWidth + ((int) ((mStartWidth - mWidth) * (1 - interpolatedTime)));
        }
        //for height changing animation
        if (mHeight != 0) {
            // Height jumps to the target on every frame instead of being interpolated. A height of
            // 0 leaves it unchanged.
            mView.getLayoutParams().height = mHeight;
        }
        // Needed because changing the layout params alone does not trigger a new layout pass.
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }
}
