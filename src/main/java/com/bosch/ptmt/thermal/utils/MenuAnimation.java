/*
 * Expands or collapses a view inside a LinearLayout by rewriting its layout params' width or
 * height on every animation frame. The constructor picks the axis, captures the view's current
 * size on that axis as the target and sets the starting size, and then makes the view visible.
 * applyTransformation scales the target by the interpolated time. At the end it restores
 * WRAP_CONTENT after an expand, or sets the view to GONE after a collapse. setHeight replaces the
 * captured target, which matters when the view has no measured size yet.
 */
package com.bosch.ptmt.thermal.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

class MenuAnimation extends Animation {

    public static final int ANIM_SLOW = 500;
    public static final int ANIM_MEDIUM = 100;
    public static final int ANIM_FAST = 50;
    public static final int EXPAND = 0;
    public static final int COLLAPSE = 1;
    private View mView;
    private int orientation;
    private int mTarget;
    private int mType;
    private Context mContext;
    private LinearLayout.LayoutParams mLinearLayoutParams;

    public MenuAnimation(View v, int type, int duration, Context context, int mOrientation) {
        this.mContext = context;
        setDuration(duration);
        setOrientation(mOrientation);
        mView = v;
        // The cast requires the view's parent to be a LinearLayout. The same params object is
        // mutated in place on every frame, so changes reach the view when requestLayout is called.
        mLinearLayoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
        mType = type;

        // phones outside orientation 2 animate the width, otherwise the height
        if (!DeviceUtils.isTablet(mContext) && getOrientation() != 2) {
            mTarget = mView.getWidth();
            if (mType == EXPAND) {
                mLinearLayoutParams.width = 0;
            } else {
                mLinearLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
        } else {
            mTarget = mView.getHeight();
            if (mType == EXPAND) {
                mLinearLayoutParams.height = 0;
            } else {
                mLinearLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
        }

        // The view is made visible up front so that an expand starting from zero size is drawn as
        // it grows.
        v.setVisibility(View.VISIBLE);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Overwrites the target on either axis, despite the name. Calling it after construction
     * replaces the size read from getWidth or getHeight.
     */
    public void setHeight(int height) {
        mTarget = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (!DeviceUtils.isTablet(mContext) && getOrientation() != 2) {
            // For example, with a target of 200 and an interpolatedTime of 0.25, an expand sets
            // the size to 50 and a collapse sets it to 150.
            if (interpolatedTime < 1.0f) {
                if (mType == EXPAND) {
                    mLinearLayoutParams.width = (int) (mTarget * interpolatedTime);
                } else {
                    mLinearLayoutParams.width = (int) (mTarget * (1 - interpolatedTime));
                }
                mView.requestLayout();
            } else if (mType == EXPAND) {
                mLinearLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                mView.requestLayout();
            } else {
                mView.setVisibility(View.GONE);
            }
        } else {
            if (interpolatedTime < 1.0f) {
                if (mType == EXPAND) {
                    mLinearLayoutParams.height = (int) (mTarget * interpolatedTime);
                } else {
                    mLinearLayoutParams.height = (int) (mTarget * (1 - interpolatedTime));
                }
                mView.requestLayout();
            } else if (mType == EXPAND) {
                mLinearLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                mView.requestLayout();
            } else {
                mView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    private int getOrientation() {
        return orientation;
    }

    private void setOrientation(int mOrientation) {
        this.orientation = mOrientation;
    }
}
