/*
 * Serves as a base popover for editing values on a selected wall line. A new selection triggers a
 * relayout, and the value area gets no padding.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.util.AttributeSet;

import com.bosch.ptmt.thermal.model.WallLineModel;

public abstract class MenuWallLineView extends MenuValueView
{
    public MenuWallLineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MenuWallLineView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public MenuWallLineView(Context context, String title)
    {
        super(context, title);
    }

    @Override
    public void setSelectedWallLine(WallLineModel wallLine)
    {
        super.setSelectedWallLine(wallLine);
        // The new line may change the field contents and sizes, so the layout is measured again.
        requestLayout();
    }

    @Override
    protected int getValuesPadding()
    {
        return 0;
    }

    @Override
    protected void onStartEditing(int fieldIndex)
    {
        getValueField(fieldIndex);
        super.onStartEditing(fieldIndex);
    }

    protected void onEndEditing()
    {
        super.onEndEditing();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }
}
