/*
 * A GridView that, when its layout width or height is wrap_content, measures again against a very
 * large AT_MOST limit, so it sizes itself to all its content instead of scrolling within a bounded
 * area.
 */
package com.bosch.ptmt.thermal.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class CustomGridView extends GridView {

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Any other height setting keeps the parent's spec unchanged.
        int scrollViewMeasureSpec =
                getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                        ? MeasureSpec.makeMeasureSpec((1 << 29) - 1, MeasureSpec.AT_MOST)
                        : heightMeasureSpec;

        // Width follows the same rule as height.
        super.onMeasure(
                getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT
                        ? MeasureSpec.makeMeasureSpec((1 << 29) - 1, MeasureSpec.AT_MOST)
                        : widthMeasureSpec, scrollViewMeasureSpec);
    }
}
