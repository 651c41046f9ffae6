/*
 * Image view that measures itself ignoring its parent's size constraints.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class DraftImageView extends AppCompatImageView {
    public DraftImageView(Context context) {
        super(context);
    }

    public DraftImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraftImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 is UNSPECIFIED with size 0, so the view takes its drawable's natural size
        // whatever the layout requests.
        super.onMeasure(0, 0);
    }
}
