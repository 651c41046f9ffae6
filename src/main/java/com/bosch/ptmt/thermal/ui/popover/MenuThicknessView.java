/*
 * Edits the thickness of the selected wall through one value field, added in onCreate and capped
 * at 1000 mm. An entered value is written to the wall, where 20 mm or less gives way to the
 * app-wide default. The field's default then follows the wall's thickness, or the app default when
 * the wall has none. The field shows the wall's thickness only when it differs from the app
 * default and 0 otherwise, recomputed on wall selection and on settings changes, which are heard
 * only while attached.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.settings.AppSettings;

public class MenuThicknessView extends MenuValueView implements AppSettings.OnSettingsChangedListener {
    private static final String TAG = "MenuThicknessView";
    private MenuValueField thicknessField;

    public MenuThicknessView(Context context) {
        super(context, context.getString(R.string.wall_thickness));
    }

    @Override
    public void onActionClear(MenuValueField menuValueField, DistanceMeasurement measurement) {
        super.onActionClear(menuValueField, measurement);
    }

    @Override
    public void onActionEnter(MenuValueField menuValueField, DistanceMeasurement measurement) {
        super.onActionEnter(menuValueField, measurement);

        // Only the thickness field writes to the wall; other fields get the base handling alone.
        if (menuValueField == thicknessField && getSelectedWall() != null) {
            // thicknesses of 20 mm or less fall back to the default wall thickness
            getSelectedWall().setWallThickness(menuValueField.getValueInMM() > 20 ? menuValueField.getValueInMM() : appSettings.getWallThickness(), measurement);
        }
        // Runs after any field's enter, refreshing the field default from the wall; a wall
        // thickness of 0 or below falls back to the app default.
        if (getSelectedWall() != null) {
            thicknessField.setDefaultValueInMM(getSelectedWall().getWallThickness() > 0 ? getSelectedWall().getWallThickness() : appSettings.getWallThickness());
        }
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
        super.onSettingsChanged(settings);
        // Example: with an app default of 240 mm, a 240 mm wall sets the field to 0, while a 300
        // mm wall shows 300. With no wall selected the field is also set to 0.
        if (getSelectedWall() != null && appSettings.getWallThickness() != (getSelectedWall().getWallThickness()))
            thicknessField.setValueInMM(getSelectedWall().getWallThickness());
        else
            thicknessField.setValueInMM(0f);
    }

    @Override
    public void setSelectedWall(WallModel wallModel) {
        super.setSelectedWall(wallModel);
        // Marks the popover result as a line measurement for whatever wall is passed, including
        // null.
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        if (getSelectedWall() != null) {
            thicknessField.setDefaultValueInMM(getSelectedWall().getWallThickness() > 0 ? getSelectedWall().getWallThickness() : appSettings.getWallThickness());
        }
        if (getSelectedWall() != null && appSettings.getWallThickness() != (getSelectedWall().getWallThickness()))
            thicknessField.setValueInMM(getSelectedWall().getWallThickness());
        else
            thicknessField.setValueInMM(0f);
    }

    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl model) {
        // Refreshes the wall's measurement list in place of the base handling.
        updateMeasurementListWall();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        appSettings.addOnSettingsChangedListener(this);
        filterWallDistanceMeasurement();
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        thicknessField = addValueField(context.getString(R.string.thickness),"thickness");
        thicknessField.setCustomDecimalPlaces(AppSettings.DECIMAL_PLACES_WALL_THICKNESS);
        thicknessField.setMaxValueInMM(1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        appSettings.removeOnSettingsChangedListener(this);
        super.onDetachedFromWindow();
    }
}
