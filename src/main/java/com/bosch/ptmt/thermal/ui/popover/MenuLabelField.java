/*
 * A text view that satisfies CenterableWidget by storing a default centre and a current centre.
 * The setters only copy coordinates into two fixed CGPoint instances and never move, lay out or
 * redraw the label. The getters return those same instances, so a caller that changes a returned
 * point changes the stored centre. view() returns the label itself for callers that work through
 * the interface.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.ui.widgets.CenterableWidget;

/**
 * Label field display centered menu item
 */

public class MenuLabelField extends AppCompatTextView implements CenterableWidget {

    private final CGPoint defaultCenter = new CGPoint();
    private final CGPoint center = new CGPoint();


    public MenuLabelField(Context context) {
        super(context);
    }

    public MenuLabelField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuLabelField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setDefaultCenter(CGPoint newDefaultCenter) {
        setDefaultCenter(newDefaultCenter.x, newDefaultCenter.y);
    }

    @Override
    public void setDefaultCenter(float x, float y) {
        defaultCenter.set(x, y);
    }

    @Override
    public CGPoint getDefaultCenter() {
        return defaultCenter;
    }

    @Override
    public void setCenter(CGPoint newCenter) {
        setCenter(newCenter.x, newCenter.y);
    }

    @Override
    public void setCenter(float x, float y) {
        center.set(x, y);
    }

    @Override
    public CGPoint getCenter() {
        return center;
    }

    @Override
    public View view() {
        return this;
    }
}
