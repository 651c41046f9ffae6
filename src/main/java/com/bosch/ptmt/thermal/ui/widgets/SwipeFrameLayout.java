/*
 * Hosts a three-child panel whose top child can be swiped up to uncover a lower child below a
 * middle handle, driven by vertical drags and a snap animation. A gesture starts in
 * onInterceptTouchEvent, which tracks a Motion unless the finger lands on a ListView. onTouchEvent
 * then shifts mOffset on each move, and on release evaluateMotion picks an end and animates to it.
 * Every change of mOffset goes through setDrawerOffset, which clamps it, reports expansion changes
 * to the listener and requests a layout. onMeasure must run before layout and touch handling,
 * since it sets mDrawerMaxOffset and both thresholds.
 */
package com.bosch.ptmt.thermal.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.ui.view.Motion;
import com.bosch.ptmt.thermal.utils.Range;

public class SwipeFrameLayout extends FrameLayout {

    private static final long DURATION_SLIDE_MS = 400L;

    /**
     * The open threshold sits at 70% of the max offset and the close threshold at 30%; a max of
     * 200 gives 140 and 60. The gap between them keeps the expanded flag from flipping back and
     * forth around a single value.
     */
    private static final float DRAWER_OPEN_FACTOR = 0.3f;
    private static final float DRAWER_CLOSE_FACTOR = 0.7f; //1 - DRAWER_OPEN_FACTOR

    /**
     * Shared by the release snap, the drag and disableSwipe; it is cancelled before any new target
     * so a running slide never fights a drag.
     */
    private final ValueAnimator mAnimator;
    private final int mMinimumFlingVelocity;
    /**
     * Minimum absolute distanceY before a move is taken over as a swipe.
     */
    private final int mTouchSlop;

    private float mDrawerOpenThreshold;
    private float mDrawerCloseThreshold;

    private OnDrawerListener mListener;
    /**
     * Non-null only while a gesture that began outside any ListView is tracked; it is replaced by
     * each delta during moves and cleared on release.
     */
    private Motion mMotion;
    /**
     * Last state reported to the listener; starts false.
     */
    private boolean mIsDrawerExpanded;
    /**
     * offset of visible SwipeFrameLayout widget over hidden part
     */
    private int mOffset;
    /**
     * maximum drawer offset (measured height without the drawer handle)
     */
    private int mDrawerMaxOffset;

    private boolean isWall() {
        return isWall;
    }

    public void setWall(boolean wall) {
        isWall = wall;
    }

    /**
     * Selects the wall width resource in onMeasure.
     */
    private boolean isWall;

    /**
     * When true, drags are swallowed without moving the drawer.
     */
    private boolean isSwipeDisabled;

    public SwipeFrameLayout(Context context) {
        this(context, null);
    }

    public SwipeFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Touch slop and fling velocity are the platform's values scaled for this display; the
     * animator slides over 400 ms and feeds each frame back through setDrawerOffset.
     */
    public SwipeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        mAnimator = new ValueAnimator();
        mAnimator.setDuration(DURATION_SLIDE_MS);
        mAnimator.addUpdateListener(new DrawerUpdateListener());
    }

    /**
     * On down, tracking starts only off a ListView, and the parent is told not to steal the
     * gesture. A move is intercepted once it passes the touch slop, so taps still reach the
     * children. Up or cancel hands interception back to the parent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMotion = null;
                if (!isListViewAtPosition(this, event.getY())) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    mMotion = new Motion(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotion != null) {
                    return isSwipeMotion(mMotion.delta(event));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Returning true on down while tracking makes the later events of the gesture come here. Moves
     * are consumed even when swipe is disabled. On up or cancel the tracked motion is judged once
     * and the tracking is cleared.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mMotion != null) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotion != null) {
                    if (!isSwipeDisabled) {
                        mMotion = mMotion.delta(event);
                        translateDrawerPosition(mMotion);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMotion != null) {
                    evaluateMotion(mMotion);
                    mMotion = null;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setOnDrawerListener(final OnDrawerListener listener) {
        mListener = listener;
    }

    /**
     * Returns the first child whose vertical span contains y, bounds inclusive; x is not checked,
     * and null means no child covers y.
     */
    private View getChildAtPosition(ViewGroup root, float y) {
        for (int index = 0; index < root.getChildCount(); index++) {
            View v = root.getChildAt(index);
            int top = v.getTop();
            int bottom = v.getBottom();

            if (y >= top && y <= bottom) {
                return v;
            }
        }
        return null;
    }

    /**
     * Descends through nested ViewGroups, shifting y into each child's coordinates by subtracting
     * its top, until a ListView is found or no child covers y.
     */
    private boolean isListViewAtPosition(ViewGroup root, float y) {
        final View v = getChildAtPosition(root, y);

        if (v instanceof ListView) {
            return true;
        } else if (v instanceof ViewGroup) {
            return isListViewAtPosition((ViewGroup) v, y - v.getTop());
        }
        return false;
    }

    private boolean isSwipeMotion(Motion motion) {
        return Math.abs(motion.distanceY) > mTouchSlop;
    }

    /**
     * Notifies only on an actual change, so repeated frames past a threshold produce a single
     * callback.
     */
    private void onDrawerExpansionChanged(final boolean isExpanded) {
        if (isExpanded == mIsDrawerExpanded) {
            return;
        }
        mIsDrawerExpanded = isExpanded;
        if (mListener != null) {
            mListener.onDrawerExpansionChanged(this, mIsDrawerExpanded);
        }
    }

    /**
     * A negative distance slides to 0; zero or positive slides to mDrawerMaxOffset, starting from
     * the current offset.
     */
    private void animateDrawerPosition(double distY) {
        mAnimator.cancel();

        if (distY < 0) {
            mAnimator.setIntValues(mOffset, 0);
        } else {
            mAnimator.setIntValues(mOffset, mDrawerMaxOffset);
        }
        mAnimator.start();
    }

    /**
     * Trace with a max of 200 (thresholds 140 and 60). A slow move with distanceY 5 at offset 100
     * is below 140 and snaps to 0; at offset 150 it reaches the last branch and snaps to 200. With
     * distanceY -5, offset 100 is above 60 and snaps to 200, while offset 40 snaps to 0. A fling
     * ignores the offset: a positive distanceY goes to 0, and zero or negative goes to the max.
     */
    private void evaluateMotion(Motion motion) {
        if (Math.abs(motion.velocityY) >= mMinimumFlingVelocity) {
            // fling gesture detected
            animateDrawerPosition(-motion.distanceY);
        } else if (motion.distanceY >= 0 && (mOffset < mDrawerOpenThreshold)) {
            // move upwards (fingers down)
            animateDrawerPosition(-1);
        } else if (motion.distanceY < 0 && (mOffset > mDrawerCloseThreshold)) {
            // move downwards (fingers up)
            animateDrawerPosition(1);
        } else {
            // drawer position data is not relevant, fallback
            animateDrawerPosition(motion.distanceY);
        }
    }

    /**
     * With three or more children the height is header plus handle, measured unconstrained; with
     * fewer, a fixed popover height resource is used.
     */
    private int calculateDesiredHeight() {
        if (getChildCount() < 3) {
            return getContext().getResources().getDimensionPixelSize(R.dimen.popover_view_height);
        }

        measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        View view0 = getChildAt(0); //header
        View view1 = getChildAt(1); //draw within button
        return view0.getMeasuredHeight() + view1.getMeasuredHeight();
    }

    /**
     * Expanded is reported only when growing past the open threshold, and collapsed only when
     * shrinking below the close threshold; both tests use the unclamped value.
     */
    private void setDrawerOffset(int offset) {
        if (offset == mOffset) {
            return;
        }

        if (offset > mOffset && offset > mDrawerOpenThreshold) {
            onDrawerExpansionChanged(true);
        } else if (offset < mOffset && offset < mDrawerCloseThreshold) {
            onDrawerExpansionChanged(false);
        }

        // make sure the offset is within the drawable area
        mOffset = Range.clamp(offset, 0, mDrawerMaxOffset);

        requestLayout();
    }

    private void translateDrawerPosition(Motion motion) {
        // The Motion's distanceY is subtracted from the offset and rounded; cancelling the
        // animator afterwards stops any slide still running, so the finger keeps control.
        setDrawerOffset(Math.round(mOffset - (float) motion.distanceY));
        mAnimator.cancel();
    }

    /**
     * Children are stacked header, handle, drawer, and all are shifted up by mOffset. offsetTop
     * equals the header height, so at mOffset 0 the drawer starts just below the bounds. At
     * mDrawerMaxOffset the header sits fully above the top and the handle is at 0. The drawer
     * child is given the header's height.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() < 3) {
            return;
        }

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final int offsetTop = height - getChildAt(1).getMeasuredHeight();


        int drawer = offsetTop - mOffset;
        int base = height - mOffset;

        getChildAt(0).layout(0, 0 - mOffset, width, drawer);
        getChildAt(1).layout(0, drawer, width, base);
        getChildAt(2).layout(0, base, width, offsetTop + height - mOffset);

    }

    /**
     * Width and height are forced exact. The max offset becomes the measured height minus the
     * handle height, which equals the header height when calculateDesiredHeight measured three
     * children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolve width
        int width = isWall() ? getContext().getResources().getDimensionPixelSize(R.dimen.popover_wall_view_width) : getContext().getResources().getDimensionPixelSize(R.dimen.popover_view_width);


        // resolve height
        int height = calculateDesiredHeight();

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // initialise helper variables for onLayout

        if (getChildCount() > 1) {
            mDrawerMaxOffset = getMeasuredHeight() - getChildAt(1).getMeasuredHeight();
            mDrawerOpenThreshold = mDrawerMaxOffset - (mDrawerMaxOffset * DRAWER_OPEN_FACTOR);
            mDrawerCloseThreshold = mDrawerMaxOffset - (mDrawerMaxOffset * DRAWER_CLOSE_FACTOR);
        }
    }

    /**
     * Disabling also stops any slide and sets the offset to 0 at once, which reports a collapse if
     * the drawer was expanded and not already at 0.
     */
    public void disableSwipe(boolean swipeDisabled) {
        this.isSwipeDisabled = swipeDisabled;
        if(isSwipeDisabled){
            mAnimator.cancel();
            setDrawerOffset(0);
        }
    }

    /**
     * Routes animator frames through setDrawerOffset, so animated moves are clamped and notified
     * just like drags.
     */
    private class DrawerUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Integer currentValue = (Integer) animation.getAnimatedValue();
            setDrawerOffset(currentValue);
        }
    }

    /**
     * Interface definition for a callback to be invoked when a drawer is opened
     * or closed.
     */
    public interface OnDrawerListener {

        void onDrawerExpansionChanged(SwipeFrameLayout drawerLayout, boolean isExpanded);
    }
}
