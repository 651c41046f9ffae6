/*
 * Lays out RecyclerView items in a single row or column that cannot scroll, giving each item an
 * equal share of the inner width or height. All three layout-params factories pass their result
 * through spanLayoutSize. As a result, whatever params an item gets are resized to the available
 * space divided by the item count at that moment.
 */
package com.bosch.ptmt.thermal.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A LinearLayoutManager that spreads its items evenly over the whole width (horizontal) or height
 * (vertical) of the RecyclerView.
 */
public class SpanningLinearLayoutManager extends LinearLayoutManager {

    public SpanningLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return spanLayoutSize(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, android.util.AttributeSet attrs) {
        return spanLayoutSize(super.generateLayoutParams(c, attrs));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return spanLayoutSize(super.generateLayoutParams(lp));
    }

    private RecyclerView.LayoutParams spanLayoutSize(RecyclerView.LayoutParams layoutParams) {
        // Without items there is nothing to divide; keep the given size.
        if (getItemCount() == 0) {
            return layoutParams;
        }
        if (getOrientation() == HORIZONTAL) {
            // Example: 1000 px of inner width and 3 items gives Math.round(333.33) = 333 px each;
            // the double division rounds rather than truncates.
            layoutParams.width = (int) Math.round(getHorizontalSpace() / (double) getItemCount());
        } else if (getOrientation() == VERTICAL) {
            layoutParams.height = (int) Math.round(getVerticalSpace() / (double) getItemCount());
        }
        return layoutParams;
    }

    /**
     * Scrolling is off in both directions because the items are sized to fill the view exactly.
     */
    @Override
    public boolean canScrollVertically() {
        return false;
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    /**
     * The space inside the padding that the items divide.
     */
    private int getHorizontalSpace() {
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    private int getVerticalSpace() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }
}
