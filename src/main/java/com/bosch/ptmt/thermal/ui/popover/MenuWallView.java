/*
 * Places a center widget and six satellite widgets around it. The layout turns with the wall's arc
 * and with the screen rotation, and the view is sized to fit the result. Editing state is shared
 * between onStartEditing, onEndEditing, positionChild and onDetachedFromWindow. The field being
 * edited slides to its default spot on the first layout after editing starts, and slides back on
 * the first layout after editing ends. onMeasure computes the centers, which onLayout then applies
 * through positionChild.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.ui.widgets.CenterableWidget;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.Screen;

public abstract class MenuWallView extends MenuValueView
{
    /**
     * This is true from the layout that moves the editing field until the layout that moves it
     * back. It keeps mEditingField alive after editing ends.
     */
    private boolean mIsEditingFieldMoved;

    private boolean mIsEditing;

    private MenuValueField mEditingField;

    /**
     * Selects the quick-sketch set of screen-rotation corrections in onMeasure.
     */
    private boolean typeQuickSketch;

    boolean isTypeQuickSketch() {
        return typeQuickSketch;
    }

    void setTypeQuickSketch(boolean typeQuickSketch) {
        this.typeQuickSketch = typeQuickSketch;
    }

    public MenuWallView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MenuWallView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    MenuWallView(Context context, String title)
    {
        super(context, title);
    }

    @Override
    public void setSelectedWall(WallModel wall)
    {
        super.setSelectedWall(wall);
        requestLayout();
    }

    protected abstract CenterableWidget getCenterWidget();

    protected abstract CenterableWidget getSateliteWidget1();

    protected abstract CenterableWidget getSateliteWidget2();

    protected abstract CenterableWidget getSatliteWidget3();

    protected abstract CenterableWidget getSatliteWidget4();

    protected abstract CenterableWidget getSatliteWidget5();

    protected abstract CenterableWidget getSatliteWidget6();

    @Override
    protected int getValuesPadding()
    {
        return 0;
    }

    @Override
    protected void onStartEditing(int fieldIndex)
    {
        mIsEditing = true;
        mEditingField = getValueField(fieldIndex);
        super.onStartEditing(fieldIndex);
    }

    @Override
    protected void onEndEditing()
    {
        mIsEditing = false;
        // If the field was moved, its reference is kept so the next layout can animate it back.
        if (!mIsEditingFieldMoved)
        {
            mEditingField = null;
        }
        super.onEndEditing();
    }

    /**
     * The default center is half the measured size plus 4dp. Since positionChild subtracts half
     * the size, the widget's top-left lands at 4dp, 4dp. For example, with a 100 by 40 widget the
     * center is (50 + 4dp, 20 + 4dp).
     */
    private void setDefaultCenter(CenterableWidget wallMenuWidgetPair)
    {
        float centerX = wallMenuWidgetPair.view().getMeasuredWidth() / 2f;
        float centerY = wallMenuWidgetPair.view().getMeasuredHeight() / 2f;

        float fieldMargin = Screen.dip2px(4f);
        wallMenuWidgetPair.setDefaultCenter(centerX + fieldMargin, centerY + fieldMargin);
    }

    private void positionChild(CenterableWidget CenterableWidget)
    {
        float centerX = CenterableWidget.view().getMeasuredWidth() / 2f;
        float centerY = CenterableWidget.view().getMeasuredHeight() / 2f;

        float childX = CenterableWidget.getCenter().x - centerX;
        float childY = CenterableWidget.getCenter().y - centerY;

        float defaultX = CenterableWidget.getDefaultCenter().x - centerX;
        float defaultY = CenterableWidget.getDefaultCenter().y - centerY;

        // The first case is the first layout while editing, which slides the field from its
        // computed spot to the default. The second is the first layout after editing ends, which
        // slides it back. A moved field that is still being edited falls through and stays where
        // it is.
        if (mIsEditing && !mIsEditingFieldMoved && CenterableWidget == mEditingField)
        {
            mIsEditingFieldMoved = true;
            translate(CenterableWidget, childX, childY, defaultX, defaultY);
        }
        else if (!mIsEditing && mIsEditingFieldMoved && CenterableWidget == mEditingField)
        {
            translate(CenterableWidget, defaultX, defaultY, childX, childY);

            mIsEditingFieldMoved = false;
            mEditingField = null;
        }
        else if (CenterableWidget != mEditingField)
        {
            CenterableWidget.view().setX(childX);
            CenterableWidget.view().setY(childY);
        }
    }

    private void translate(CenterableWidget CenterableWidget, float fromX, float fromY, float toX, float toY)
    {
        // The widget jumps to the start point first, so the animation always runs from that
        // position.
        CenterableWidget.view().setX(fromX);
        CenterableWidget.view().setY(fromY);
        CenterableWidget.view().animate()
                .setDuration(TRANSLATE_DURATION)
                .setInterpolator(TRANSLATE_INTERPOLATOR)
                .x(toX).y(toY);
    }

    /**
     * The smaller width of satellites 1 and 2 sets the spacing margin in onMeasure.
     */
    private int getWidthFields()
    {
        return Math.min(getSateliteWidget1().view().getMeasuredWidth(), getSateliteWidget2().view().getMeasuredWidth());
    }

    private int getHeightFields()
    {
        return Math.min(getSateliteWidget1().view().getMeasuredHeight(), getSateliteWidget2().view().getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom)
    {
        // The children are measured with unspecified zero specs, so each reports its natural size
        // before positionChild uses that size.
        measureChildren(0, 0);

        super.onLayout(isChanged, left, top, right, bottom);

        positionChild(getCenterWidget());
        positionChild(getSateliteWidget1());
        positionChild(getSateliteWidget2());
        positionChild(getSatliteWidget3());
        positionChild(getSatliteWidget4());
        positionChild(getSatliteWidget5());
        positionChild(getSatliteWidget6());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The children's natural sizes are needed before the center and the margins can be
        // derived.
        measureChildren(0, 0);

        float centerWidth = getCenterWidget().view().getMeasuredWidth() / 2f;
        float centerHeight = getCenterWidget().view().getMeasuredHeight() / 2f;
        float textMarginSide = getWidthFields() / 2f;
        float textMarginTop = getHeightFields() / 2f;
        // The satellite distance is 12dp plus half the width of the narrower of satellites 1 and
        // 2.
        float margin = Screen.dip2px(12f) + textMarginSide;

        double angle = getSelectedWall() != null ? getSelectedWall().getWallArc() : 0;

        // screen rotation angles are in degrees
        if(!isTypeQuickSketch()){
            // Screen rotations are added in radians to the wall arc. In this branch the net change
            // is +90° at 0, +180° at -90, none at 90 and -90° at 180. In the other
            // non-quick-sketch branch it is +90° at -90, -90° at 90 and -180° at 180.
            if(DeviceUtils.getDeviceRotationAngle(getContext(),(getSelectedWall() != null && getSelectedWall().isFromFloorPlan())))
            {
                if(DeviceUtils.getScreenRotationAngle(getContext()) == 0 ){
                    angle += Math.toRadians(90);
                }else if(DeviceUtils.getScreenRotationAngle(getContext()) == -90){
                    angle += Math.toRadians(90);
                    angle += Math.toRadians(90);
                }else  if(DeviceUtils.getScreenRotationAngle(getContext()) == 90){
                    angle -= Math.toRadians(90);
                    angle += Math.toRadians(90);
                }else if(DeviceUtils.getScreenRotationAngle(getContext()) == 180){
                    angle -= Math.toRadians(180);
                    angle += Math.toRadians(90);
                }

            }else {
                if(DeviceUtils.getScreenRotationAngle(getContext()) == -90){
                    angle += Math.toRadians(90);
                }else if(DeviceUtils.getScreenRotationAngle(getContext()) == 90){
                    angle -= Math.toRadians(90);
                }else if(DeviceUtils.getScreenRotationAngle(getContext()) == 180){
                    angle -= Math.toRadians(180);
                }
            }
        }else{
            // For quick sketches the net change is -90° at -90, +90° at 90 and +180° at 0.
            if(DeviceUtils.getScreenRotationAngle(getContext()) == -90){
                angle -= Math.toRadians(90);
            }else if(DeviceUtils.getScreenRotationAngle(getContext()) == 90){
                angle += Math.toRadians(90);
            }else if(DeviceUtils.getScreenRotationAngle(getContext()) == 0){
                angle += Math.toRadians(180);
            }
        }

        float sin = (float) Math.sin(angle) * margin;
        float cos = (float) Math.cos(angle) * margin;
        // With angle 0 and margin 40, satellites 5 and 6 sit 40 above and 40 below the center, 1
        // and 2 are 40 to the left, and 3 and 4 are 40 to the right.
        float textWidth = textMarginSide + Math.abs(sin) + Math.abs(cos);
        // Half the view must hold the rotated offsets plus half a field. For example, at 90° with
        // margin 40, sin is 40 and cos is 0, so the half width is the half field width plus 40.
        // Satellite 5 then sits 40 to the right of the center, and 6 sits 40 to the left.
        float textHeight = textMarginTop + Math.abs(cos);
        centerWidth = Math.max(textWidth, centerWidth);
        centerHeight = Math.max(textHeight, centerHeight);
        int width = Math.round(2f * centerWidth);
        int height = Math.round(2f * centerHeight);

        // While editing, the computed centers are left unchanged, so positionChild can still read
        // the pre-editing center as the start of the slide.
        if (!mIsEditing)
        {
            getCenterWidget().setCenter(centerWidth, centerHeight);

            getSateliteWidget1().setCenter(centerWidth + sin - cos, centerHeight - cos - sin);
            getSateliteWidget2().setCenter(centerWidth - sin - cos, centerHeight + cos - sin);

            getSatliteWidget3().setCenter(centerWidth + cos + sin, centerHeight + sin - cos);
            getSatliteWidget4().setCenter(centerWidth + cos - sin, centerHeight + sin + cos);

            getSatliteWidget5().setCenter(centerWidth + sin, centerHeight - cos);
            getSatliteWidget6().setCenter(centerWidth - sin, centerHeight + cos);
        }
        else
        {
            // set all the centers to the default ones
            setDefaultCenter(getCenterWidget());
            setDefaultCenter(getSateliteWidget1());
            setDefaultCenter(getSateliteWidget2());
            setDefaultCenter(getSatliteWidget3());
            setDefaultCenter(getSatliteWidget4());
            setDefaultCenter(getSatliteWidget5());
            setDefaultCenter(getSatliteWidget6());
        }

        // The width is an upper bound and the height is unspecified, both passed on to the
        // parent's measurement.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED);

        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Clearing the editing state means a view attached again starts with no field being edited
        // or moved.
        mIsEditingFieldMoved = false;
        mIsEditing = false;
        mEditingField = null;
    }
}
