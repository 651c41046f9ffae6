/*
 * Builds a popover with one value field for editing a measure line's length. Selecting a line
 * fills the field, opens the keyboard or the measured-values list, and starts editing. Pressing
 * enter writes a positive value to the line, updates the field's default, hides the popup, and
 * asks the delegate to close the menu and leave the edit layout.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.model.MeasureLineModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;

public class MenuMeasureLineView extends MenuValueView
{
    /**
     * The single entry field is created in onCreate and reused for every selected line.
     */
    private MenuValueField valueField;
    private MenuMeasureLineDelegate delegate;


    public MenuMeasureLineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MenuMeasureLineView(MenuMeasureLineDelegate delegate, Context context)
    {
        super(context, context.getString(R.string.measurement));

        this.delegate = delegate;
    }

    @Override
    public void onActionClear(MenuValueField valueField, DistanceMeasurement distanceMeasurement)
    {
        super.onActionClear(valueField, distanceMeasurement);

    }

    /**
     * A value of 0 or less leaves the line's measure length unchanged but still closes the
     * popover.
     */
    @Override
    public void onActionEnter(MenuValueField valueField, DistanceMeasurement distanceMeasurement)
    {
        super.onActionEnter(valueField, distanceMeasurement);

        final double value = valueField.getValueInMM();
        if (value > 0)
        {
            getSelectedMeasureLine().setMeasureLength((float) value, distanceMeasurement);
        }

        // The default is the line's measure length if positive, else its drawn length; for example
        // 0 and 1500 give a default of 1500.
        this.valueField.setDefaultValueInMM((getSelectedMeasureLine().getMeasureLength() > 0
                ? getSelectedMeasureLine().getMeasureLength()
                : getSelectedMeasureLine().getLineLength()));

        // The popup is hidden first, then the delegate is told to hide the menu and restore the
        // non-edit action bar and landscape layout.
        hidePopup();
        delegatehideMenuMeasureLine();
        updateActionBar(false);
        updateLandscapeMode(false);
    }

    /**
     * Editing starts at once: if no edit is running, onBoxTab opens field 0, and the field is then
     * enabled and put into editing.
     */
    @Override
    public void setSelectedMeasureLine(MeasureLineModel selectedMeasureLine)
    {
        super.setSelectedMeasureLine(selectedMeasureLine);

        setMeasurementPopOverResult(MeasureMode.Line.getValue());

        valueField.setDefaultValueInMM((selectedMeasureLine.getMeasureLength() > 0
                ? selectedMeasureLine.getMeasureLength()
                : selectedMeasureLine.getLineLength()));
        valueField.setValueInMM(selectedMeasureLine.getMeasureLength());
        valueField.setTextSizeForWall();

        // Keeps the measured-values list open if it is already showing; otherwise the numeric
        // keyboard is shown.
        if (measured_values_layout.getVisibility() == View.VISIBLE)
        {
            onMeasuredButtonClicked();
        } else
        {
            numericKeyboard.setVisibility(View.VISIBLE);
        }

        if (!isEditing())
        {
            onBoxTab(valueField, 0);
        }

        filterWallDistanceMeasurement();
        valueField.setEnabled(true);
        valueField.setEditing(true, false);
    }

    @Override
    protected void onCreate(Context context)
    {
        super.onCreate(context);
        valueField = addValueField(context.getString(R.string.value), "value");

        if (popover != null)
        {
            popover.popoverTitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the keyboard input and tells the delegate to leave the edit layout.
     */
    @Override
    protected void onEndEditing()
    {
        numericKeyboard.clear();
        updateActionBar(false);
        updateLandscapeMode(false);
    }


    /**
     * The input container and the measured-values image are always shown, whatever showImg is.
     */
    @Override
    protected void showInputContainer(boolean showImg)
    {
        inputContainer.setVisibility(View.VISIBLE);
        img_measured_values.setVisibility(View.VISIBLE);
    }

    private void updateActionBar(boolean editState)
    {
        if (delegate != null)
        {
            delegate.updateActionBar(editState);
        }
    }

    private void updateLandscapeMode(boolean editState)
    {
        if (delegate != null)
        {
            delegate.updatePopupOnLandscapeMode(editState);
        }
    }

    private void delegatehideMenuMeasureLine()
    {
        if (delegate != null)
        {
            delegate.hideMenuMeasureLine();
        }
    }

    /**
     * Implemented by the host to close this menu and to switch its action bar and landscape popup
     * layout in and out of edit state.
     */
    public interface MenuMeasureLineDelegate
    {
        void hideMenuMeasureLine();

        void updateActionBar(boolean editState);

        void updatePopupOnLandscapeMode(boolean editState);

    }
}
