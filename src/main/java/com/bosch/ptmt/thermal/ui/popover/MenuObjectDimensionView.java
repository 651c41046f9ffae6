/*
 * A popover page that edits a selected plan object's dimensions through four value fields: length,
 * width, number of stages and rotation angle. onCreate builds the fields with their ranges and
 * units. setSelectedPlanObject loads the object's stored values into them and picks angle or line
 * measure mode from the recorded index. onActionEnter writes an entered value back to the object
 * and refreshes that field's default. onStartEditing records the index being edited, which later
 * steers measurement filtering in onMeasurementsChanged and the mode chosen on the next selection.
 * On phones in landscape, the start and end of editing are passed to the delegate, which shows or
 * hides the action bar and relays out the popup.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.util.AttributeSet;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.StairCaseItemType;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.model.Conversion;
import com.bosch.ptmt.thermal.model.PlanObjectModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

public class MenuObjectDimensionView extends MenuValueView implements AppSettings.OnSettingsChangedListener {

    private MenuValueField lengthField, widthField;
    private MenuValueField stairsField, directionField;
    /**
     * Stays null when the view is built from XML attributes, so the two private helpers below then
     * do nothing.
     */
    private MenuObjectDimensionDelegate delegate;

    /**
     * Starts at 0 and is set by onStartEditing or setIndex. It is compared against
     * StairCaseItemType values, and MenuPopover reads it through getIndex to decide which measured
     * values reach this page.
     */
    private int index;

    /* * * * * * * * * * * * * * * * * * * * *
     * Getters / Setters
     * * * * * * * * * * * * * * * * * * * * * */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The null check is needed because the attribute constructor never assigns a delegate.
     */
    private void updateActionBar(boolean show) {
        if (delegate != null) {
            this.delegate.updateActionBar(show);
        }
    }

    private void updateLandscapeMode(boolean show) {
        if (delegate != null) {
            this.delegate.updatePopupOnLandscapeMode(show);
        }
    }

    /* * * * * * * * * * * * * * * * * * * * *
     * Constructor(s)
     * * * * * * * * * * * * * * * * * * * * * */

    public MenuObjectDimensionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuObjectDimensionView(MenuObjectDimensionDelegate delegate, Context context) {
        // Uses the dimensions string as the popover page title and keeps the delegate for the
        // action bar and landscape callbacks.
        super(context, context.getString(R.string.dimensions));
        this.delegate = delegate;
    }


    @Override
    public void onActionClear(MenuValueField valueField, DistanceMeasurement distanceMeasurement) {
        super.onActionClear(valueField, distanceMeasurement);
    }

    @Override
    public void onActionEnter(MenuValueField valueField, DistanceMeasurement distanceMeasurement) {
        super.onActionEnter(valueField, distanceMeasurement);
        // Matches the edited field by reference and writes its value to the object. The field's
        // default then becomes the stored value if it is positive, or otherwise a fallback:
        // default size height for length, default size width for width, 12 for stages and 0 for
        // direction.
        if (getSelectedPlanObject() != null) {
            if (valueField == lengthField) {
                getSelectedPlanObject().setMeasureLength((float) valueField.getValueInMM(), distanceMeasurement);
                lengthField.setDefaultValueInMM(getSelectedPlanObject().getMeasureLength() > 0 ? getSelectedPlanObject().getMeasureLength() : getSelectedPlanObject().getDefaultSize().getHeight());
            } else if (valueField == widthField) {
                getSelectedPlanObject().setMeasureWidth((float) valueField.getValueInMM(), distanceMeasurement);
                widthField.setDefaultValueInMM(getSelectedPlanObject().getMeasureWidth() > 0 ? getSelectedPlanObject().getMeasureWidth() : getSelectedPlanObject().getDefaultSize().getWidth());
            } else if (valueField == stairsField) {
                // The value is truncated to a whole count, so an entered 12.7 would be stored as
                // 12.
                getSelectedPlanObject().setStages((int) valueField.getValueInMM());
                stairsField.setDefaultValueInMM(getSelectedPlanObject().getStages() > 0 ? getSelectedPlanObject().getStages() : 12);
            } else if (valueField == directionField) {
                getSelectedPlanObject().setDirection((float) valueField.getValueInMM(), distanceMeasurement);
                directionField.setDefaultValueInMM(getSelectedPlanObject().getDirection() > 0 ? getSelectedPlanObject().getDirection() : 0);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSettingsChanged(AppSettings settings) {
        super.onSettingsChanged(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSelectedPlanObject(PlanObjectModel selectedPlanObject) {
        super.setSelectedPlanObject(selectedPlanObject);

        // The mode comes from the index recorded at the last editing start: angle mode for the
        // direction row and line mode for every other row.
        if (index == StairCaseItemType.STAIRS_DIRECTION.getValue()) {
            setMeasurementPopOverResult(MeasureMode.Angle.getValue());
        } else {
            setMeasurementPopOverResult(MeasureMode.Line.getValue());
        }
        if (getSelectedPlanObject() != null) {
            // Each field's default is the stored value when it is positive, otherwise the fallback
            // also used in onActionEnter; length and width then show the stored value directly.
            lengthField.setDefaultValueInMM(getSelectedPlanObject().getMeasureLength() > 0 ? getSelectedPlanObject().getMeasureLength() : getSelectedPlanObject().getDefaultSize().getHeight());
            lengthField.setValueInMM(getSelectedPlanObject().getMeasureLength());
            lengthField.setStairRotationStage(false);

            widthField.setDefaultValueInMM(getSelectedPlanObject().getMeasureWidth() > 0 ? getSelectedPlanObject().getMeasureWidth() : getSelectedPlanObject().getDefaultSize().getWidth());
            widthField.setValueInMM(getSelectedPlanObject().getMeasureWidth());
            widthField.setStairRotationStage(false);

            stairsField.setDefaultValueInMM(getSelectedPlanObject().getStages() > 0 ? getSelectedPlanObject().getStages() : 12);//Default is 12 stairs
            stairsField.setStairRotationStage(true);
            // Traced: 15 stages gives a default of 15, which equals the stored count, so the field
            // value is set to 0. A stored count of 0 gives a default of 12, and the value is again
            // 0.
            if (getSelectedPlanObject().getStages() != stairsField.getDefaultValueInMM())
                stairsField.setValueInMM(getSelectedPlanObject().getStages());
            else stairsField.setValueInMM(0);

            directionField.setDefaultValueInMM(getSelectedPlanObject().getDirection() > 0 ? getSelectedPlanObject().getDirection() : 0);
            directionField.setStairRotationStage(true);
            // The same comparison as for stages: a stored direction of 90 yields a default of 90
            // and a value of 0.
            if (getSelectedPlanObject().getDirection() != directionField.getDefaultValueInMM())
                directionField.setValueInMM(getSelectedPlanObject().getDirection());
            else directionField.setValueInMM(0);
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached; the matching removal happens in onDetachedFromWindow
        // before super runs.
        appSettings.addOnSettingsChangedListener(this);
    }

    /* * * * * * * * * * * * * * * * * * * * *
         * Callers
         * * * * * * * * * * * * * * * * * * * * * */
    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);

        lengthField = addValueField(context.getString(R.string.length), "length");
        // Length accepts 200 to 10000 mm, while width below is limited to 200 to 2000 mm.
        lengthField.setMinValueInMM(200.0);
        lengthField.setMaxValueInMM(10000.0);
        lengthField.setAreaMeasurement(false);
        lengthField.setVolumeMeasurement(false);
        lengthField.setStairRotationStage(false);

        widthField = addValueField(context.getString(R.string.width), "width");
        widthField.setMinValueInMM(200.0);
        widthField.setMaxValueInMM(2000.0);
        widthField.setAreaMeasurement(false);
        widthField.setVolumeMeasurement(false);
        widthField.setStairRotationStage(false);

        stairsField = addValueField(context.getString(R.string.stages), "stages");
        // Stages is a plain count from 1 to 20. An empty unit label with factor 1.0 and zero
        // decimals shows it as a whole number, and measured values are not offered for it.
        stairsField.setMinValueInMM(1.0);
        stairsField.setMaxValueInMM(20.0);
        stairsField.setCustomUnit(new Conversion("", 1.0));
        stairsField.setCustomDecimalPlaces(0);
        stairsField.setSupportMeasureValues(false);
        stairsField.setAreaMeasurement(false);
        stairsField.setVolumeMeasurement(false);
        stairsField.setStairRotationStage(true);

        directionField = addValueField(context.getString(R.string.rotate), "rotate");
        // Rotation runs from 0 to 360 and is shown in degrees with one decimal. It is flagged as
        // an angle measurement, and measured values are not offered for it.
        directionField.setMinValueInMM(0.0);
        directionField.setMaxValueInMM(360.0);
        directionField.setCustomUnit(new Conversion("°", 1.0));
        directionField.setCustomDecimalPlaces(1);
        directionField.setAngleMeasurement(true);
        directionField.setAreaMeasurement(false);
        directionField.setVolumeMeasurement(false);
        directionField.setSupportMeasureValues(false);
        directionField.setStairRotationStage(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        appSettings.removeOnSettingsChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onStartEditing(int index) {
        super.onStartEditing(index);
        this.index = index;
        // Only phones in landscape notify the delegate; tablets and portrait phones keep the
        // action bar and popup as they are.
        if (!DeviceUtils.isTablet(getContext())) {
            if (DeviceUtils.isLandscape(getContext())) {
                updateActionBar(true);
                updateLandscapeMode(true);
            }
        }
        // The rotation row lists only rotation-angle measurements; every other row lists wall
        // distance measurements.
        if (index == StairCaseItemType.STAIRS_DIRECTION.getValue())
            filterStairsRotationAngleDegreeMeasurement();
        else filterWallDistanceMeasurement();
    }

    @Override
    protected void onEndEditing() {
        super.onEndEditing();
        if (!DeviceUtils.isTablet(getContext())) {
            if (DeviceUtils.isLandscape(getContext())) {
                updateActionBar(false);
                updateLandscapeMode(false);
            }
        }
    }

    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl measurementDM) {
        // Re-filters on each measurement change using the same split as onStartEditing, so the
        // list stays limited to the kind the edited row accepts.
        if (index == StairCaseItemType.STAIRS_DIRECTION.getValue()) {
            filterStairsRotationAngleDegreeMeasurement();
        } else {
            updateMeasurementListWall();
        }
    }

    /**
     * Implemented by the host, which receives the show or hide requests raised around editing on
     * landscape phones.
     */
    public interface MenuObjectDimensionDelegate {
        public void updateActionBar(boolean show);

        public void updatePopupOnLandscapeMode(boolean resetPopup);
    }
}
