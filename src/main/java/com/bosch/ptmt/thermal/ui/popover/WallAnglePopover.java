/*
 * Shows a single-field popover for entering a wall's start or end angle in degrees. onCreate
 * builds the angle field with a range of 0 to 360, one decimal place and a degree unit with factor
 * 1.0. setSelectedWallAngle loads a WallAngleModel, seeds the field from the wall's measured arc
 * or its geometric arc converted from radians, and opens editing. Keyboard input is mirrored into
 * the field. onActionEnter writes a positive entry back to the wall, closes the popover and resets
 * the AnglePopUpDelegate to the non-landscape layout.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.model.Conversion;
import com.bosch.ptmt.thermal.model.WallAngleModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.ui.widgets.NumericKeyboard;

public class WallAnglePopover extends MenuValueView implements NumericKeyboard.OnValueChangeListener, View.OnClickListener {

    private MenuValueField angleField;
    private WallAngleModel selectedWallAngle;
    private Context context;
    /**
     * Optional host callbacks; every call to it is null-guarded, so the popover still works when
     * none is set.
     */
    private AnglePopUpDelegate anglePopUpDelegate;
    public WallAnglePopover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * angleField is dereferenced right after super(...), so by then it must already have been
     * created through onCreate.
     */
    public WallAnglePopover(AnglePopUpDelegate anglePopUpDelegate, Context context) {
        super(context, context.getResources().getString(R.string.measurement));
        this.context = context;
        this.anglePopUpDelegate = anglePopUpDelegate;
        angleField.setWallWithoutMenuItem(true);
    }

    private void delegateHideWallAngle() {
        if (anglePopUpDelegate != null) {
            anglePopUpDelegate.hideAnglePopUp();
        }
    }

    private void updateActionBar(boolean isLandscape) {
        if (anglePopUpDelegate != null) {
            anglePopUpDelegate.updateActionBar(isLandscape);
        }
    }

    private void updateLandscapeMode(boolean isLandscape) {
        if (anglePopUpDelegate != null) {
            anglePopUpDelegate.updatePopupOnLandscapeMode(isLandscape);
        }
    }

    //Angular tool
    @Override
    public void onActionClear(MenuValueField valueField, DistanceMeasurement measurement) {
        super.onActionClear(valueField, measurement);
    }

    @Override
    protected void onStartEditing(int fieldIndex) {
        super.onStartEditing(fieldIndex);
        filterStairsRotationAngleDegreeMeasurement();
    }

    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl measurementManager) {
        filterStairsRotationAngleDegreeMeasurement();
    }

    public WallAngleModel getSelectedWallAngle() {
        return selectedWallAngle;
    }

    @Override
    public void onActionEnter(MenuValueField valueField, DistanceMeasurement measurement) {
        super.onActionEnter(valueField, measurement);

        // The field stores its number through the millimetre API; with the degree conversion
        // factor of 1.0, the value arrives as degrees unchanged.
        double degrees = valueField.getValueInMM();

        // Only positive entries overwrite the measured arc, so 0 or a cleared field keeps the
        // previous value. The default then falls back to the geometric arc: a start arc of π/2
        // radians with no measured arc gives a default of 90.0.
        if (selectedWallAngle.useStartAngle()) {
            if (degrees > 0) {
                selectedWallAngle.getWall().setMeasureStartArc((float) degrees);
            }
            valueField.setDefaultValueInMM(selectedWallAngle.getWall().getMeasureStartArc() > 0 ? selectedWallAngle.getWall().getMeasureStartArc() : (selectedWallAngle.getWall().getStartArc() * 180.0 / Math.PI));
        } else {
            if (degrees > 0) {
                selectedWallAngle.getWall().setMeasureEndArc((float) degrees);
            }
            valueField.setDefaultValueInMM(selectedWallAngle.getWall().getMeasureEndArc() > 0 ? selectedWallAngle.getWall().getMeasureEndArc() : (selectedWallAngle.getWall().getEndArc() * 180.0 / Math.PI));
        }

        // Closing order: clear the typed digits, hide this popover, let the delegate hide its
        // container, then restore the portrait action bar and layout.
        numericKeyboard.clear();
        hidePopup();
        delegateHideWallAngle();
        updateActionBar(false);
        updateLandscapeMode(false);
    }

    @Override
    public void onBackspacePressed(String strippedInput, MenuValueField valueField) {
        valueField.setDisplayValue(strippedInput);
    }

    @Override
    public void onValueChange(String strippedInputValue) {
        angleField.setDisplayValue(strippedInputValue);
    }

    @Override
    public void setSelectedWallAngle(WallAngleModel wallAngle) {
        super.setSelectedWallAngle(wallAngle);

        setMeasurementPopOverResult(MeasureMode.Angle.getValue());
        if (selectedWallAngle != wallAngle) {
            selectedWallAngle = wallAngle;
        }

        checkRemotePopUp(context);

        //Angular Tool
        angleField.setWallAnglePopover(true);
        setMeasurementPopOverResult(MeasureMode.Angle.getValue());

        angleField.setTextSizeForWall();

        // The field's current value is the measured arc only when both the start and end arcs
        // differ from their measured counterparts; otherwise it starts at 0 and only the default
        // below shows a number.
        if (selectedWallAngle.getWall().getStartArc() != selectedWallAngle.getWall().getMeasureStartArc() && selectedWallAngle.getWall().getEndArc() != selectedWallAngle.getWall().getMeasureEndArc()) {
            angleField.valueInMM = selectedWallAngle.useStartAngle() ? selectedWallAngle.getWall().getMeasureStartArc() : selectedWallAngle.getWall().getMeasureEndArc();
        } else {
            angleField.valueInMM = 0;
        }

        if (selectedWallAngle != null) {
            // Fall back to the wall's arc converted from radians to degrees
            if (selectedWallAngle.useStartAngle()) {
                angleField.setDefaultValueInMM(selectedWallAngle.getWall().getMeasureStartArc() > 0 ? selectedWallAngle.getWall().getMeasureStartArc() : (selectedWallAngle.getWall().getStartArc() * 180.0 / Math.PI));
            } else {
                angleField.setDefaultValueInMM(selectedWallAngle.getWall().getMeasureEndArc() > 0 ? selectedWallAngle.getWall().getMeasureEndArc() : (selectedWallAngle.getWall().getEndArc() * 180.0 / Math.PI));
            }
            // Digits typed for a previous wall are cleared before editing restarts, and clicks on
            // the field come back to this popover's onClick.
            numericKeyboard.clear();
            angleField.setEditing(true, false);
            angleField.setOnClickListener(this);
        }

        if (measured_values_layout.getVisibility() == View.VISIBLE) {
            onMeasuredButtonClicked();
        }
        // Starts editing on field index 0, the angle field, unless editing is already active.
        if (!isEditing()) {
            onBoxTab(angleField, 0);
        }
        angleField.setEnabled(true);
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        angleField = addValueField(context.getString(R.string.angle), "angle");
        // Angles are limited to one full turn, 0 to 360 degrees.
        angleField.setMinValueInMM(0.0);
        angleField.setMaxValueInMM(360.0);

        Conversion conversion = new Conversion("\u00B0", 1.0);
        angleField.setCustomUnit(conversion);
        angleField.setAngleMeasurement(true);
        angleField.setCustomDecimalPlaces(1);

        angleField.setAreaMeasurement(false);
        angleField.setVolumeMeasurement(false);
        angleField.setSupportMeasureValues(false);

        //Angular tool
        angleField.setWallAnglePopover(true);
    }

    /**
     * Does not call super; it only discards the typed digits and returns the delegate to the
     * non-landscape action bar and layout.
     */
    @Override
    protected void onEndEditing() {
        numericKeyboard.clear();
        updateActionBar(false);
        updateLandscapeMode(false);
    }

    /**
     * The show flag is ignored, so the input container and the measured-values icon always stay
     * visible.
     */
    @Override
    protected void showInputContainer(boolean show) {
        inputContainer.setVisibility(VISIBLE);
        img_measured_values.setVisibility(VISIBLE);
    }

    /**
     * Implemented by the host to close the popup and to switch the action bar and popup layout
     * between landscape and portrait.
     */
    public interface AnglePopUpDelegate {
        void hideAnglePopUp();

        void updatePopupOnLandscapeMode(boolean isLandscape);

        void updateActionBar(boolean isLandscape);
    }
}
