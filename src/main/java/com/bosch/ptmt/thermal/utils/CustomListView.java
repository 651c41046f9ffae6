/*
 * A ListView that measures itself to the full height of all its rows instead of a bounded,
 * scrolling height.
 */
package com.bosch.ptmt.thermal.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class CustomListView extends ListView {

    /**
     * This is a ListView that wraps its content
     */
    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set the height based on the content (child).
        super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                                                    MeasureSpec.AT_MOST));
        // The AT_MOST spec of Integer.MAX_VALUE >> 2 lets ListView measure every row, and the
        // shift keeps the size clear of the two mode bits. Copying the result into the layout
        // params, which must already be set, makes the parent lay out that full height.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getMeasuredHeight();
    }
}
