/*
 * Shows the thermal reading of the selected crosshair in a popover: a large headline value with a
 * mode label and status icon, and six rows for emission degree, humidity, surface, ambient,
 * average surface and dew-point temperature, each with its own icon. onCreate inflates the layout
 * and binds the views. Both onCreate and setSelectedCrossHair lead into setMeasurementValues,
 * which writes every row, then lets getMeasurementWaringIcon pick the icon and rewrite the
 * headline, and last lets enableMeasurementAttributes grey out the rows the measurement mode does
 * not use. Temperatures follow the unit switch in appSettings, read afresh on each fill, and
 * settings changes are listened for only between attach and detach.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.GISMeasurementColor;
import com.bosch.ptmt.thermal.measurementunit.ThermoMeasurementUnit;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;
import com.bosch.ptmt.thermal.settings.AppSettings;

/**
 * Measurement modes are read as plain ints: 0 surface temperature, 1 thermal bridge, 2 dew point,
 * and 3 keeps the user-mode label but shows every row.
 */
public class MenuThermoMeasurementsView extends MenuItemView implements AppSettings.OnSettingsChangedListener {


    /**
     * The headline value, the mode label above it, and the six value rows; row n holds the nth
     * value written by setMeasurementValues, so row 1 is emission degree and row 6 dew-point
     * temperature.
     */
    private TextView measurementLargeValue, measurementInfo, measurementItem1Value, measurementItem2Value, measurementItem3Value, measurementItem4Value, measurementItem5Value, measurementItem6Value;

    /**
     * Context handed to onCreate, kept for formatting values and resolving colors; it is null
     * until onCreate has run, as are the views, so no fill can happen before that.
     */
    private Context context;

    /**
     * The status icon beside the headline, plus one icon per row in row order: emission, humidity,
     * surface, ambient, average, dew point. enableMeasurementAttributes toggles each icon together
     * with its row.
     */
    private ImageView waringDisplayIcon, emissionIV, humidityIV, surfaceTempIV, ambientTempIV, avgTempIV, dewPointIV;

    public MenuThermoMeasurementsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only forwards to the base class; this override redraws nothing itself, and the temperature
     * unit is read from appSettings again at every fill.
     */
    @Override
    public void onSettingsChanged(AppSettings settings) {
        super.onSettingsChanged(settings);
    }

    /**
     * The crosshair is dereferenced directly, so callers pass a non-null one; a crosshair without
     * a thermo measurement leaves the values already shown in place.
     */
    @Override
    public void setSelectedCrossHair(CrossHairModel selectedCrossHair) {
        super.setSelectedCrossHair(selectedCrossHair);
        if (selectedCrossHair.getThermoMeasurement() != null) {
            setMeasurementValues(selectedCrossHair.getThermoMeasurement(), selectedCrossHair);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so settings callbacks reach this view
        // only while it is attached.
        appSettings.addOnSettingsChangedListener(this);
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        // Stored before any fill below, because formatting and color lookups read this field.
        this.context = context;

        // Inflates with this view as the root, so the ids looked up below are found inside the
        // popover_menu_thermo_measurement_list layout.
        LayoutInflater.from(getContext()).inflate(R.layout.popover_menu_thermo_measurement_list, this);
        this.measurementLargeValue = (TextView) findViewById(R.id.measurementLargeItemValue);
        this.measurementInfo = (TextView) findViewById(R.id.measurementTypeInfo);
        this.waringDisplayIcon = (ImageView) findViewById(R.id.measurementWaringIcon);

        this.measurementItem1Value = (TextView) findViewById(R.id.measurementItem1Value);
        this.measurementItem2Value = (TextView) findViewById(R.id.measurementItem2Value);
        this.measurementItem3Value = (TextView) findViewById(R.id.measurementItem3Value);
        this.measurementItem4Value = (TextView) findViewById(R.id.measurementItem4Value);
        this.measurementItem5Value = (TextView) findViewById(R.id.measurementItem5Value);
        this.measurementItem6Value = (TextView) findViewById(R.id.measurementItem6Value);

        this.emissionIV = (ImageView) findViewById(R.id.emmissionDegreeIV);
        this.humidityIV = (ImageView) findViewById(R.id.humidityIconIV);
        this.surfaceTempIV = (ImageView) findViewById(R.id.surfaceTempIV);
        this.ambientTempIV = (ImageView) findViewById(R.id.ambientTempIV);
        this.avgTempIV = (ImageView) findViewById(R.id.avgSurfaceTempIV);
        this.dewPointIV = (ImageView) findViewById(R.id.dewPointIV);


        // Fills the rows at once when a crosshair carrying a measurement is already selected at
        // this point; otherwise they stay as inflated until setSelectedCrossHair delivers one.
        if (super.getSelectedCrossHair() != null && getSelectedCrossHair().getThermoMeasurement() != null) {
            setMeasurementValues(getSelectedCrossHair().getThermoMeasurement(), getSelectedCrossHair());
        }


    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the base detach, the reverse of the attach order.
        appSettings.removeOnSettingsChangedListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Order matters: all six rows get values first, then getMeasurementWaringIcon rewrites the
     * headline text and color, then enableMeasurementAttributes puts the placeholder over rows the
     * mode does not use. In any other order, numbers would stay visible in rows the mode marks
     * unused.
     */
    private void setMeasurementValues(ThermoMeasurement thermoMeasurement, CrossHairModel crossHairModel) {

        if (thermoMeasurement != null) {
            ThermoMeasurementUnit thermoMeasurementUnit;
            // A true unit setting means Fahrenheit and false means Celsius;
            // getMeasurementWaringIcon makes the same choice again for the headline it rewrites.
            if (appSettings.getTemperatureUnit()) {
                thermoMeasurementUnit = ThermoMeasurementUnit.FAHRENHEIT;
            } else {
                thermoMeasurementUnit = ThermoMeasurementUnit.CELSIUS;
            }

            measurementInfo.setText(getMeasurementModeLabel(crossHairModel));

            // Provisional headline: getMeasurementWaringIcon below always rewrites it, and for
            // modes 0, 3 and unknown modes it writes this same IR temperature again.
            measurementLargeValue.setText(String.valueOf(
                    AppSettings.formatThermoMeasurement(thermoMeasurement.getTempIR().floatValue(),
                            thermoMeasurementUnit, context, false, false)));

            // Emission degree is shown without a unit and humidity, next, as a percentage; rows 3
            // to 6 use the chosen temperature unit.
            measurementItem1Value.setText(String.valueOf(
                    AppSettings.formatThermoMeasurement(thermoMeasurement.getEmissionDegree().floatValue(),
                            ThermoMeasurementUnit.NONE, context, false, false)));

            measurementItem2Value.setText(String.valueOf(
                    AppSettings.formatThermoMeasurement(thermoMeasurement.getHumidity().floatValue(),
                            ThermoMeasurementUnit.PERCENTAGE, context, false, false)));

            // Row 3 repeats the IR surface temperature that the headline also starts from.
            measurementItem3Value.setText(String.valueOf(
                    AppSettings.formatThermoMeasurement(thermoMeasurement.getTempIR().floatValue(),
                            thermoMeasurementUnit, context, false, false)));

            measurementItem4Value.setText(String.valueOf(
                    AppSettings.formatThermoMeasurement(thermoMeasurement.getTempAmb().floatValue(),
                            thermoMeasurementUnit, context, false, false)));

            measurementItem5Value.setText(String.valueOf(
                    AppSettings.formatThermoMeasurement(thermoMeasurement.getTempIRAvg().floatValue(),
                            thermoMeasurementUnit, context, false, false)));

            measurementItem6Value.setText(String.valueOf(
                    AppSettings.formatThermoMeasurement(thermoMeasurement.getTempDewPoint().floatValue(),
                            thermoMeasurementUnit, context, false, false)));

            // The returned drawable goes into the background, not the image source, of the status
            // icon; the call also sets the headline text and color as side effects.
            waringDisplayIcon.setBackgroundResource(getMeasurementWaringIcon(thermoMeasurement));

            enableMeasurementAttributes(thermoMeasurement);
        }


    }

    /**
     * Mode 0 maps to the surface-temperature label, 1 to thermal bridge and 2 to dew point. Mode
     * 3, any other value and a crosshair without a measurement keep the user-mode label set first.
     */
    private int getMeasurementModeLabel(CrossHairModel crossHairModel) {
        int modeLabelRes = R.string.measurement_mode_user_mode;

        if (crossHairModel.getThermoMeasurement() != null) {
            switch (crossHairModel.getThermoMeasurement().getMeasMode()) {
                case 0:
                    modeLabelRes = R.string.surface_temp;
                    break;

                case 1:
                    modeLabelRes = R.string.measurement_mode_thermal_bridge;
                    break;

                case 2:
                    modeLabelRes = R.string.measurement_mode_dew_point;
                    break;

            }
        }
        return modeLabelRes;
    }

    /**
     * Each mode enables a growing set of rows: 0 only emission degree; 1 adds surface and ambient
     * temperature; 2 adds humidity and dew point, leaving only average temperature off; 3 turns
     * all six on. Unused rows get the placeholder text, grey color and disabled state, and used
     * rows get black text. A mode outside 0 to 3 matches no case, so rows keep the enabled state
     * and color left by the previous fill.
     */
    private void enableMeasurementAttributes(ThermoMeasurement thermoMeasurement) {
        if (thermoMeasurement != null) {
            int measurementMode = thermoMeasurement.getMeasMode();
            switch (measurementMode) {
                case 0:
                    emissionIV.setEnabled(true);
                    humidityIV.setEnabled(false);
                    surfaceTempIV.setEnabled(false);
                    ambientTempIV.setEnabled(false);
                    avgTempIV.setEnabled(false);
                    dewPointIV.setEnabled(false);

                    // These placeholders overwrite the values setMeasurementValues has just
                    // written into the rows this mode does not use.
                    measurementItem2Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem3Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem4Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem5Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem6Value.setText(getResources().getString(R.string.underscore_placeholder));

                    measurementItem1Value.setEnabled(true);
                    measurementItem2Value.setEnabled(false);
                    measurementItem3Value.setEnabled(false);
                    measurementItem4Value.setEnabled(false);
                    measurementItem5Value.setEnabled(false);
                    measurementItem6Value.setEnabled(false);

                    measurementItem2Value.setTextColor((ContextCompat.getColor(context, R.color.tm_unused_grey)));
                    measurementItem3Value.setTextColor((ContextCompat.getColor(context, R.color.tm_unused_grey)));
                    measurementItem4Value.setTextColor((ContextCompat.getColor(context, R.color.tm_unused_grey)));
                    measurementItem5Value.setTextColor((ContextCompat.getColor(context, R.color.tm_unused_grey)));
                    measurementItem6Value.setTextColor((ContextCompat.getColor(context, R.color.tm_unused_grey)));

                    measurementItem1Value.setTextColor((ContextCompat.getColor(context, R.color.black)));


                    break;

                // Thermal-bridge mode uses emission degree, surface and ambient temperature, which
                // are rows 1, 3 and 4 and their icons.
                case 1:
                    humidityIV.setEnabled(false);
                    avgTempIV.setEnabled(false);
                    dewPointIV.setEnabled(false);
                    emissionIV.setEnabled(true);
                    surfaceTempIV.setEnabled(true);
                    ambientTempIV.setEnabled(true);

                    measurementItem2Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem5Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem6Value.setText(getResources().getString(R.string.underscore_placeholder));

                    measurementItem2Value.setEnabled(false);
                    measurementItem5Value.setEnabled(false);
                    measurementItem6Value.setEnabled(false);
                    measurementItem1Value.setEnabled(true);
                    measurementItem3Value.setEnabled(true);
                    measurementItem4Value.setEnabled(true);

                    measurementItem2Value.setTextColor((ContextCompat.getColor(context, R.color.tm_unused_grey)));
                    measurementItem5Value.setTextColor((ContextCompat.getColor(context, R.color.tm_unused_grey)));
                    measurementItem6Value.setTextColor((ContextCompat.getColor(context, R.color.tm_unused_grey)));

                    measurementItem1Value.setTextColor((ContextCompat.getColor(context, R.color.black)));
                    measurementItem3Value.setTextColor((ContextCompat.getColor(context, R.color.black)));
                    measurementItem4Value.setTextColor((ContextCompat.getColor(context, R.color.black)));


                    break;

                // Only the average-temperature row, row 5, is unused in mode 2.
                case 2:
                    avgTempIV.setEnabled(false);
                    humidityIV.setEnabled(true);
                    dewPointIV.setEnabled(true);
                    emissionIV.setEnabled(true);
                    surfaceTempIV.setEnabled(true);
                    ambientTempIV.setEnabled(true);

                    measurementItem5Value.setEnabled(false);
                    measurementItem5Value.setText(getResources().getString(R.string.underscore_placeholder));
                    measurementItem5Value.setTextColor((ContextCompat.getColor(context, R.color.tm_unused_grey)));

                    measurementItem1Value.setEnabled(true);
                    measurementItem3Value.setEnabled(true);
                    measurementItem4Value.setEnabled(true);
                    measurementItem2Value.setEnabled(true);
                    measurementItem6Value.setEnabled(true);

                    measurementItem1Value.setTextColor((ContextCompat.getColor(context, R.color.black)));
                    measurementItem3Value.setTextColor((ContextCompat.getColor(context, R.color.black)));
                    measurementItem4Value.setTextColor((ContextCompat.getColor(context, R.color.black)));
                    measurementItem2Value.setTextColor((ContextCompat.getColor(context, R.color.black)));
                    measurementItem6Value.setTextColor((ContextCompat.getColor(context, R.color.black)));

                    break;

                // No placeholder is set because every row is in use. Re-enabling and blackening
                // all rows undoes any greying left on these views by an earlier mode-0, 1 or 2
                // measurement.
                case 3:
                    avgTempIV.setEnabled(true);
                    humidityIV.setEnabled(true);
                    dewPointIV.setEnabled(true);
                    emissionIV.setEnabled(true);
                    surfaceTempIV.setEnabled(true);
                    ambientTempIV.setEnabled(true);

                    measurementItem1Value.setEnabled(true);
                    measurementItem2Value.setEnabled(true);
                    measurementItem3Value.setEnabled(true);
                    measurementItem4Value.setEnabled(true);
                    measurementItem5Value.setEnabled(true);
                    measurementItem6Value.setEnabled(true);

                    measurementItem1Value.setTextColor((ContextCompat.getColor(context, R.color.black)));
                    measurementItem2Value.setTextColor((ContextCompat.getColor(context, R.color.black)));
                    measurementItem3Value.setTextColor((ContextCompat.getColor(context, R.color.black)));
                    measurementItem4Value.setTextColor((ContextCompat.getColor(context, R.color.black)));
                    measurementItem5Value.setTextColor((ContextCompat.getColor(context, R.color.black)));
                    measurementItem6Value.setTextColor((ContextCompat.getColor(context, R.color.black)));


                    break;
            }
        }
    }


    /**
     * Returns the drawable for the status icon, chosen by the measurement's color key and mode,
     * and as side effects sets the headline color to match the key and rewrites the headline
     * value. Example: a mode-1 measurement with key Orange gets icon_thermal_leak_orange_big,
     * orange headline text and the thermal-bridge delta as value.
     */
    private int getMeasurementWaringIcon(ThermoMeasurement thermoMeasurement) {
        // Fallback icon, kept when the measurement is null or when the key is Default and the mode
        // lies outside 0 to 3.
        int imgSrc = R.drawable.icon_dew_point_big;

        ThermoMeasurementUnit thermoMeasurementUnit;
        if (appSettings.getTemperatureUnit()) {
            thermoMeasurementUnit = ThermoMeasurementUnit.FAHRENHEIT;
        } else {
            thermoMeasurementUnit = ThermoMeasurementUnit.CELSIUS;
        }

        // Reset to the default color first, so a color from an earlier colored key does not linger
        // when no case below sets one.
        measurementLargeValue.setTextColor((ContextCompat.getColor(context, R.color.tm_measurement_list_default)));

        if (thermoMeasurement != null) {
            GISMeasurementColor gisMeasurementColor = thermoMeasurement.colorKeyForMeasurement();

            // For every key, mode 0 gets the plain surface IR icon, and modes 1 and 2 get the
            // thermal-leak and dew-point-delta icons in the key's color. Mode 3 differs: with the
            // Default key it gets the surface IR icon, and with a colored key it falls to the
            // dew-point icon in that color.
            switch (gisMeasurementColor) {
                case GISMeasurementColorDefault:
                    int measurementMode = thermoMeasurement.getMeasMode();

                    switch (measurementMode) {
                        case 0:
                            imgSrc = R.drawable.icon_surfaceir_temp_big;
                            break;

                        case 1:
                            imgSrc = R.drawable.icon_thermal_leak_big;
                            break;

                        case 2:
                            imgSrc = R.drawable.icon_dew_point_delta_big;
                            break;

                        case 3:
                            imgSrc = R.drawable.icon_surfaceir_temp_big;
                            break;
                    }
                    measurementLargeValue.setTextColor((ContextCompat.getColor(context, R.color.tm_measurement_list_default)));

                    break;

                case GISMeasurementColorOrange:
                    int measurementModeOrange = thermoMeasurement.getMeasMode();

                    switch (measurementModeOrange) {
                        case 0:
                            imgSrc = R.drawable.icon_surfaceir_temp_big;
                            break;

                        case 1:
                            imgSrc = R.drawable.icon_thermal_leak_orange_big;
                            break;

                        case 2:
                            imgSrc = R.drawable.icon_dew_point_delta_orange_big;
                            break;

                        default:
                            imgSrc = R.drawable.icon_dew_point_orange_big;
                            break;
                    }
                    measurementLargeValue.setTextColor((ContextCompat.getColor(context, R.color.tm_measurement_list_orange)));
                    break;

                case GISMeasurementColorRed:

                    int measurementModeRed = thermoMeasurement.getMeasMode();

                    switch (measurementModeRed) {
                        case 0:
                            imgSrc = R.drawable.icon_surfaceir_temp_big;
                            break;

                        case 1:
                            imgSrc = R.drawable.icon_thermal_leak_red_big;
                            break;

                        case 2:
                            imgSrc = R.drawable.icon_dew_point_delta_red_big;
                            break;

                        default:
                            imgSrc = R.drawable.icon_dew_point_red_big;
                            break;
                    }
                    measurementLargeValue.setTextColor((ContextCompat.getColor(context, R.color.tm_measurement_list_red)));

                    break;

                case GISMeasurementColorGreen:

                    int measurementModeGreen = thermoMeasurement.getMeasMode();

                    switch (measurementModeGreen) {
                        case 0:
                            imgSrc = R.drawable.icon_surfaceir_temp_big;
                            break;

                        case 1:
                            imgSrc = R.drawable.icon_thermal_leak_green_big;
                            break;

                        case 2:
                            imgSrc = R.drawable.icon_dew_point_delta_green_big;
                            break;

                        default:
                            imgSrc = R.drawable.icon_dew_point_green_big;
                            break;
                    }
                    measurementLargeValue.setTextColor((ContextCompat.getColor(context, R.color.tm_measurement_list_green)));
                    break;
            }

            // Headline value by mode: 0, 3 and any unknown mode show the IR temperature, 1 the
            // thermal-bridge delta and 2 the dew-point delta. The thermal-bridge delta is the only
            // value in this view formatted with the fourth flag set.
            int measurementMode1 = thermoMeasurement.getMeasMode();

            switch (measurementMode1) {
                case 0:
                    measurementLargeValue.setText(String.valueOf(
                            AppSettings.formatThermoMeasurement(thermoMeasurement.getTempIR().floatValue(),
                                    thermoMeasurementUnit, context, false, false)));
                    break;

                case 1:
                    measurementLargeValue.setText(String.valueOf(
                            AppSettings.formatThermoMeasurement(thermoMeasurement.getDeltaThermalBridge().floatValue(),
                                    thermoMeasurementUnit, context, true, false)));

                    break;

                case 2:
                    measurementLargeValue.setText(String.valueOf(
                            AppSettings.formatThermoMeasurement(thermoMeasurement.getDeltaDewPoint().floatValue(),
                                    thermoMeasurementUnit, context, false, false)));

                    break;

                case 3:
                default:
                    measurementLargeValue.setText(String.valueOf(
                            AppSettings.formatThermoMeasurement(thermoMeasurement.getTempIR().floatValue(),
                                    thermoMeasurementUnit, context, false, false)));

                    break;
            }
        }

        return imgSrc;
    }

}
