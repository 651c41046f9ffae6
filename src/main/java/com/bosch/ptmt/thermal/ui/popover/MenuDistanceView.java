package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.util.AttributeSet;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.AngleTypeSelection;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;

/**
 * Popover for entering the measured length of the line selected on a picture, the value of a
 * selected rectangle, or the length of the selected side of an angle. It is the picture
 * counterpart of MenuLengthView.
 */
public class MenuDistanceView extends MenuWallLineView
{
    private MenuValueField distanceField;
    private PictureModel picture;
    private MenuDistanceDelegate delegate;

    public MenuDistanceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MenuDistanceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * showInnerMeasurement is taken for symmetry with MenuLengthView; a picture line has only one
     * length, so there is no inner field to show.
     */
    public MenuDistanceView(Context context, PictureModel pictureModel, MenuDistanceDelegate delegate, boolean showInnerMeasurement)
    {
        super(context, context.getString(R.string.distance));
        this.picture = pictureModel;
        this.delegate = delegate;
    }

    @Override
    protected void onCreate(Context context)
    {
        super.onCreate(context);
        distanceField = addValueField(context.getString(R.string.value), "distance");
        endEditing();
    }

    @Override
    public void onActionEnter(MenuValueField valueField, DistanceMeasurement distanceMeasurement)
    {
        super.onActionEnter(valueField, distanceMeasurement);
        onSetValueOfField(valueField.getValueInMM(), distanceMeasurement);
    }

    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl measurementManager)
    {
        filterWallDistanceMeasurement();
    }

    @Override
    public void setSelectedWallLine(WallLineModel wallLine)
    {
        super.setSelectedWallLine(wallLine);
        if (wallLine != null)
        {
            showValue(wallLine.getMeasureLength1());
        }
    }

    @Override
    public void setSelectedWallRect(WallRectModel wallRect)
    {
        super.setSelectedWallRect(wallRect);
        if (wallRect != null)
        {
            showValue(wallRect.getMeasureLength1());
        }
    }

    @Override
    public void setSelectedAngle(WallDrawAngleModel wallAngle)
    {
        super.setSelectedAngle(wallAngle);
        if (wallAngle != null)
        {
            showValue(wallAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE
                    ? wallAngle.getMeasureLength2() : wallAngle.getMeasureLength1());
        }
    }

    private void showValue(double valueInMM)
    {
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        if (distanceField != null)
        {
            distanceField.setValueInMM(valueInMM);
            distanceField.setDefaultValueInMM(valueInMM);
        }
    }

    /**
     * Writes the value to the selected line, rectangle or angle side. A zero or negative value
     * writes nothing; the delegate is told in every case.
     */
    private void onSetValueOfField(double value, DistanceMeasurement distanceMeasurement)
    {
        // True only for a positive value entered while the picture has no measured length yet.
        boolean isNewMeasurement = value > 0 && picture != null && !picture.hasWallMeasureLength();
        if (value > 0)
        {
            if (getSelectedWallLine() != null)
            {
                getSelectedWallLine().setMeasureLength1(value, distanceMeasurement);
                if (distanceMeasurement != null)
                {
                    getSelectedWallLine().setMeasurementType(distanceMeasurement.getResultType());
                }
            } else if (getSelectedWallRect() != null)
            {
                getSelectedWallRect().setMeasureLength1(value);
            } else if (getSelectedAngle() != null)
            {
                if (getSelectedAngle().getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE)
                {
                    getSelectedAngle().setMeasureLength2(value, distanceMeasurement);
                } else
                {
                    getSelectedAngle().setMeasureLength1(value, distanceMeasurement);
                }
            }
        }
        if (delegate != null)
        {
            delegate.onMeasureLengthChanged(isNewMeasurement);
        }
    }

    public interface MenuDistanceDelegate
    {
        void onMeasureLengthChanged(boolean isNewMeasurement);
    }
}
