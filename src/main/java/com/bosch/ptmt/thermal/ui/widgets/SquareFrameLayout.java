/*
 * Lays out children like a FrameLayout, but measures the height with the width's spec, so an exact
 * width gives a square box.
 */
package com.bosch.ptmt.thermal.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout
{
	public SquareFrameLayout(Context context) {
		super(context);
	}

	public  SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public  SquareFrameLayout(Context context, AttributeSet attrs,int style) {
		super(context, attrs, style);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The width spec is passed twice on purpose, so the height is bound by the same constraint
		// as the width.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

}
