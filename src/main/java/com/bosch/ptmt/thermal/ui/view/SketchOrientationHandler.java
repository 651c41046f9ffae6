/*
 * Rotates its first child by an angle taken from the child's layout params. Measuring swaps the
 * width and height specs on a quarter turn. Layout places the child in the container's rectangle
 * turned about its center, drawing turns the canvas back by the negative angle, and touch points
 * are mapped through the same matrix before dispatch. The angle is fixed when LayoutParams are
 * built from XML, copied into mAngle during measure, and the rotated rectangle is rebuilt in
 * onLayout only when the angle or the bounds change. The static flags and orientation are shared
 * by every instance.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

public class SketchOrientationHandler extends ViewGroup {

	/**
	 * Static, so shared by every instance; the LayoutParams constructor writes the raw angle here,
	 * and each onLayout then overwrites it with 0 for a quarter turn or 90 otherwise.
	 */
	private static int mScreenOrientation;

	/**
	 * When true, onMeasureView forces mAngle to 0 each time it picks up a new params angle; with a
	 * nonzero params angle the mismatch recurs, so the angle-changed flag is raised on every
	 * measure.
	 */
	public static boolean landscapeHeadedTabGTC;

	/**
	 * Read only in the LayoutParams XML constructor, where it subtracts 90 from the device
	 * rotation.
	 */
	public static boolean fromFloorPlan;
	private Context mContext;

	private int mAngle;

	/**
	 * Set in onLayout and reused by dispatchTouchEvent, so touches are mapped with the angle of
	 * the last layout; until the first layout it is the identity.
	 */
	private final Matrix rotateMatrix = new Matrix();
	private final Rect rotateRectView = new Rect();
	private final RectF rotateRectTemp1 = new RectF();
	private final RectF rotateRectTemp2 = new RectF();

	/**
	 * Preallocated so that dispatching a touch allocates nothing.
	 */
	private final float[] dispacthViewTouchPoints = new float[2];
	private final float[] dispatchChildTouchPoints = new float[2];

	/**
	 * Starts true so the first layout computes rotateRectView even when changed is false.
	 */
	private boolean mIsAngleChanged = true;

	public SketchOrientationHandler(Context context) {
		this(context, null);
		mContext=context;
	}

	public SketchOrientationHandler(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setWillNotDraw(false);
	}

	public View getView() {
		return getChildAt(0);
	}



	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every child sets the measured dimension in turn, so the last child decides the
		// container's size.
		for (int i = 0; i < getChildCount(); i++) {
			final View v = getChildAt(i);
			if (v != null) {
				onMeasureView(v, widthMeasureSpec, heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	private void onMeasureView(View v, int widthMeasureSpec,
			int heightMeasureSpec) {
		final LayoutParams params = (LayoutParams) v.getLayoutParams();
		if (mAngle != params.angle) {
			mAngle = params.angle;
			if(landscapeHeadedTabGTC)
				mAngle=0;
			mIsAngleChanged = true;
		}
		// A quarter turn swaps the width and height of the child
		if (Math.abs(mAngle % 180) == 90) {
			measureChild(v, heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(resolveSize(v.getMeasuredHeight(),
					widthMeasureSpec), resolveSize(v.getMeasuredWidth(),
					heightMeasureSpec));
		} else {
			measureChild(v, widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(resolveSize(v.getMeasuredWidth(),
					widthMeasureSpec), resolveSize(v.getMeasuredHeight(),
					heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mIsAngleChanged || changed) {
			final RectF temp1 = rotateRectTemp1;
			final RectF temp2 = rotateRectTemp2;
			// Example: a 1000x600 container at 90 degrees turns about (500,300) into
			// (200,-200,800,800), so the child is laid out 600 wide and 1000 tall, matching the
			// swapped measure.
			temp1.set(0, 0, r - l, b - t);
			rotateMatrix.setRotate(mAngle, temp1.centerX(), temp1.centerY());
			rotateMatrix.mapRect(temp2, temp1);
			temp2.round(rotateRectView);
			mIsAngleChanged = false;	
		}
		// Math.abs makes -90 and 270 count as quarter turns as well, since -90 % 180 is -90.
		if (Math.abs(mAngle % 180) == 90) {
			mScreenOrientation = 0;
		} else {
			mScreenOrientation = 90;
		}
		for (int i = 0; i < getChildCount(); i++) {
			final View v = getChildAt(i);
			if (v != null) {
				v.layout(rotateRectView.left, rotateRectView.top,
						rotateRectView.right, rotateRectView.bottom);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		// The child sits in the turned rectangle, and turning the canvas back by -mAngle about the
		// same center maps its drawing onto the container's bounds.
		canvas.rotate(-mAngle, getWidth() / 2F, getHeight() / 2F);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		// Needs the context to be an Activity, or the cast throws; the posted invalidate redraws
		// the container whenever a child reports a dirty area.
		Activity act = (Activity)mContext;
		act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				invalidate();	
			}
		});
		
		return super.invalidateChildInParent(location, dirty);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Map the touch point into the rotated child's coordinates
		final float[] srcPoints = dispacthViewTouchPoints;
		final float[] dstPoints = dispatchChildTouchPoints;
		// The event is moved in place, so the caller's MotionEvent keeps the mapped coordinates
		// after dispatch.
		srcPoints[0] = ev.getX();
		srcPoints[1] = ev.getY();
		rotateMatrix.mapPoints(dstPoints, srcPoints);
		ev.setLocation(dstPoints[0], dstPoints[1]);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
		// Other params are converted by the copy constructor below, which leaves angle at 0.
		return lp instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
		return new LayoutParams(lp);
	}

	static class LayoutParams extends ViewGroup.LayoutParams {
		int angle;

		LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			final TypedArray a = c.obtainStyledAttributes(attrs,
                    R.styleable.SkecthOrientation_Handler);
            // The XML angle is always replaced below by the device rotation, less 90 when
            // fromFloorPlan is set. The context passed in is used.
            angle = a.getInt(0, 0);
            
            if(fromFloorPlan){
            	angle= DeviceUtils.getScreenRotationAngle(c)- 90 ;
            } else {
            	angle= DeviceUtils.getScreenRotationAngle(c);
            }
            
    		// Building params from XML writes the static orientation as a side effect.
    		mScreenOrientation = angle;
            
			// Returns the TypedArray to the system once its value has been read.
			a.recycle();
		}

		LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

}
