/*
 * Provides a numeric entry field for a popover that shows a measured value in the current unit and
 * lets the user edit it, either in a single box or, for feet-and-fractional-inch and
 * fractional-inch units, in separate feet, inch and fraction boxes. The stored value lives in
 * valueInMM, and setValue(boolean) turns it into valueDisplay and label text through the active
 * Converter. onEnteringKeyValue trims and caps typed text, and onActionEnter parses the labels
 * back into millimetres with clamping. setEditing and updateLayoutView decide which boxes show,
 * which label is activeField and how boxes are sized or animated. Clicks set activeField and go on
 * to an external listener, and settings changes refresh units on the UI thread.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.Converter;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.widgets.CenterableLayout;
import com.bosch.ptmt.thermal.ui.widgets.CenterableWidget;
import com.bosch.ptmt.thermal.ui.widgets.NumericKeyboard;
import com.bosch.ptmt.thermal.utils.Animations;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.ResizeAnimation;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Acts as a CenterableWidget by holding center and defaultCenter points and returning itself from
 * view(). It registers itself as click listener on its own child views and passes each click on to
 * a separately stored listener.
 */
public class MenuValueField extends CenterableLayout implements CenterableWidget, View.OnClickListener, AppSettings.OnSettingsChangedListener {

    /**
     * Set by the four-argument constructor for the keys "value" and "suspended". When true,
     * setEditing neither shrinks nor animates boxView on phones and sets the box layout params
     * directly.
     */
    public boolean isWallWithoutMenuItem = false;
    private final CGPoint defaultCenter = new CGPoint();
    private final CGPoint center = new CGPoint();
    private TextView valueLabel;
    private TextView valueLabel1;
    private TextView valueLabel2;
    private TextView valueLabel3;
    /**
     * The label that typed text is written to and read from; always one of valueLabel,
     * valueLabel1, valueLabel2 or valueLabel3. onCreate, updateLayoutView, onClick and
     * setActiveField reassign it, and setValue marks it activated when valueInMM is positive.
     */
    private TextView activeField;
    private TextView fieldUnitLabel;
    /**
     * Single box that holds valueLabel; shown whenever the split feet/inch/fraction container
     * boxViewFtInc is hidden.
     */
    private View boxView;
    /**
     * Container of the three split boxes; boxViewFtInc1 to 3 hold the feet, inch and fraction
     * labels and double as click targets for them.
     */
    private View boxViewFtInc;
    private View boxViewFtInc1;
    private View boxViewFtInc2;
    private View boxViewFtInc3;
    /**
     * clearButton belongs to the single box and shows while editing; clearButton1 to 3 belong to
     * the split boxes and are INVISIBLE rather than GONE so the layout keeps their space.
     */
    private ImageView clearButton;
    private ImageView clearButton1;
    private ImageView clearButton2;
    private ImageView clearButton3;
    private LinearLayout img_measured_values;
    private TextView unitLabel;
    private TextView unitQuickSketch;
    private TextView titleLabel;
    /**
     * External listener saved by the overridden setOnClickListener; onClick forwards to it only
     * after updating activeField, and does nothing while it is null.
     */
    private View.OnClickListener onClickListener;
    /**
     * Stays null when the context is not an Activity; most methods, including onCreate's choice of
     * activeField, read the unit from it without a null check.
     */
    private AppSettings appSettings;
    /**
     * When non-null it replaces the app-wide unit in getUnit, makes formatValue use
     * customDecimalPlaces, and stops onSettingsChanged from touching the labels.
     */
    private Converter customUnit;
    private int customDecimalPlaces;
    private String titleText;
    private String unitText;
    private String key;
    private boolean editing;
    private int index;
    private int titleVisibility;
    private int unitVisibility;
    private double minValueInMM;
    /**
     * Upper clamp for length values in millimetres; onCreate resets it to the same 50000 default.
     */
    private double maxValueInMM = 50000;
    private double maxAreaValueInMM = 9999000.00;
    private double defaultValueInMM;
    /**
     * Display-unit value last committed by onActionEnter and returned by getValue;
     * setValue(boolean) does not update it.
     */
    private double value;
    /**
     * Public and read directly by callers. Holds millimetres for lengths but the raw entered
     * number for angles, and unclamped values for pictures, areas and volumes.
     */
    public double valueInMM;
    /**
     * Value in the display unit. setDisplayValue fills it from typed text, setValue(boolean)
     * derives it from valueInMM, and onActionEnter converts it back to millimetres.
     */
    private double valueDisplay;
    /**
     * Set by onActionEnter and cleared by resetAnimationValue; nothing in this class reads it.
     */
    private boolean onEnter = false;
    private boolean isAngleMeasurement = false;
    private boolean isAreaMeasurement = false;
    private boolean isVolumeMeasurement = false;
    private boolean isManualMeasurement = false;
    private boolean supportMeasureValue;
    private boolean isLengthView = false;
    private boolean isWallObjectOrNoteSelected = false;
    private boolean isPicture = false;
    private boolean isStair = false;
    private boolean isWallPosition = false;
    private boolean isFieldWithSingleItem = false;
    private OnValueFieldChangeListener mValueFieldChangeListener;
    /**
     * Fraction-of-an-inch part, in inches, from the fraction label; 3/8 gives 0.375.
     */
    private double valueThree;
    private boolean isWallAnglePopover = false;

    public MenuValueField(Context context) {
        super(context);
        onCreate(context);
    }

    public MenuValueField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
        onCreate(context);
    }

    public MenuValueField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
        onCreate(context);
    }

    /**
     * The key chooses layout behaviour: "value" and "suspended" mark the field as
     * wall-without-menu, and "thickness" and "length" make resetAnimationValue start from 90 % of
     * the screen width. A null key throws here, before onCreate runs.
     */
    public MenuValueField(Context context, String title, String key, int index) {
        super(context);
        this.key = key;
        if (key.equals("value") || key.equals("suspended")) {
            setWallWithoutMenuItem(true);
        }
        if (key.equals("thickness") || key.equals("length")) {
            setFieldWithSingleMenuItem(true);
        }
        this.index = index;
        this.titleText = title;
        onCreate(context);
    }

    public TextView getValueLabel1() {
        return valueLabel1;
    }

    public TextView getValueLabel2() {
        return valueLabel2;
    }

    public TextView getValueLabel3() {
        return valueLabel3;
    }

    public TextView getActiveField() {
        return activeField;
    }

    public void setWallObjectOrNoteSelected(boolean wallObjectOrNoteSelected) {
        isWallObjectOrNoteSelected = wallObjectOrNoteSelected;
    }

    private boolean isPicture() {
        return isPicture;
    }

    public void setPicture(boolean picture) {
        isPicture = picture;
    }

    private boolean isStairRotationStage() {
        return isStair;
    }

    public void setStairRotationStage(boolean stair) {
        isStair = stair;
    }

    public boolean isWallPosition() {
        return isWallPosition;
    }

    public void setWallPosition(boolean wallPosition) {
        isWallPosition = wallPosition;
    }

    private boolean isWallAnglePopover() {
        return isWallAnglePopover;
    }

    public void setWallAnglePopover(boolean wallAnglePopover) {
        isWallAnglePopover = wallAnglePopover;
    }

    private boolean isWallWithoutMenuItem() {
        return isWallWithoutMenuItem;
    }

    public void setWallWithoutMenuItem(boolean wallWithoutMenuItem) {
        isWallWithoutMenuItem = wallWithoutMenuItem;
    }

    private void setFieldWithSingleMenuItem(boolean fieldWithSingleMenuItem) {
        isFieldWithSingleItem = fieldWithSingleMenuItem;
    }

    public void setOnValueFieldChangeListener(OnValueFieldChangeListener valueFieldChangeListener) {
        mValueFieldChangeListener = valueFieldChangeListener;
    }

    private double getMaxValueInMM() {
        return maxValueInMM;
    }

    @Override
    public CGPoint getCenter() {
        return center;
    }

    @Override
    public CGPoint getDefaultCenter() {
        return defaultCenter;
    }

    public double getDefaultValueInMM() {
        return defaultValueInMM;
    }

    public int getIndex() {
        return index;
    }

    public String getKey() {
        return key;
    }

    public TextView getTitleLabel() {
        return titleLabel;
    }

    public boolean isSupportMeasureValue() {
        return supportMeasureValue;
    }

    public Converter getUnit() {
        // Falls back to the app-wide unit, so this needs appSettings to be set unless a custom
        // unit was given.
        if (customUnit == null) {
            return appSettings.getUnit();
        }
        return customUnit;
    }

    public TextView getUnitLabel() {
        return unitLabel;
    }

    public TextView getUnitQuickSketch() {
        return unitQuickSketch;
    }

    public double getValueInMM() {
        return valueInMM;
    }

    public TextView getValueLabel() {
        return valueLabel;
    }

    /**
     * Commits the typed value. For angles, valueDisplay is taken as is and copied into valueInMM.
     * Otherwise the field is marked manual, the value is converted to millimetres and then
     * clamped, and the labels are rewritten. Fractional units use the split layout and the rest
     * use the single label.
     */
    public void onActionEnter() {
        onEnter = true;
        String feet = "";
        String inches = "";
        String fraction = "";
        if ((!isAngleMeasurement())) {
            setManualMeasurement(true);
            Converter unit = getUnit();
            // A volume field is never treated as an area field after enter, so the dimension used
            // below is 3, not 2.
            if (isVolumeMeasurement()) {
                setAreaMeasurement(false);
            }
            // With the Taiwanese foot as app unit, volumes are converted in metres, matching the
            // substitution in setValue(boolean) and onEnteringKeyValue.
            if (isVolumeMeasurement() && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                unit = Unit.m;
            }
            double inchesToMM = 0.0;
            //1in    = 25.4 mm
            if ((unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin)) && !isAreaMeasurement() && !isVolumeMeasurement()) {
                // Millimetres from the feet, inch and fraction labels, e.g. 5 ft 3 1/2 in gives
                // 1612.9.
                double footInchFraction = setFootInchFractions();
                if ((appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) && footInchFraction > 0) {
                    try {
                        inchesToMM = MathUtils.convertDouble(appSettings.getUnitFormatter().parse(MathUtils.formatValue(footInchFraction, false, appSettings)));
                        if (inchesToMM == -1.0) {
                            inchesToMM = (Double) appSettings.getUnitFormatter().parse(MathUtils.formatValue(footInchFraction, false, appSettings));
                        }
                    } catch (ParseException ex) {
                        Log.e("MenuValueField ", "ParseException ", ex);
                        inchesToMM = 0;
                    }
                } else {
                    inchesToMM = 0.0;
                }
                // With nothing parsed, the default value stands in, so a cleared entry shows
                // defaultValueInMM rather than zero.
                valueDisplay = unit.fromMillimeter(inchesToMM > 0 ? inchesToMM : defaultValueInMM, 1);
                if (valueDisplay > 0) {
                    // At or above these display limits the split strings stay empty, leaving
                    // formatValue(String, String, String) to write its capped text.
                    if (valueDisplay >= 100000 && !isPicture() && unit == Unit.fractin) {
                        feet = "";
                        inches = "";
                        fraction = "";
                    } else if (valueDisplay >= 1000 && !isPicture() && unit == Unit.ftfractin) {
                        feet = "";
                        inches = "";
                        fraction = "";
                    } else if (unit == Unit.fractin) {
                        String[] numbers = appSettings.fractionalInchesArray(valueDisplay);
                        inches = numbers[0];
                        if (numbers.length > 1)
                            fraction = numbers[1];
                    } else if (unit == Unit.ftfractin) {
                        // Whole feet come from truncating; the remainder of a foot is converted
                        // through the ft and in factors into inches.
                        int valueOfFeet = (int) valueDisplay;
                        // remaining part of a foot expressed in inches
                        double inchPart = (valueDisplay - valueOfFeet) / Unit.ft.getFactor() * Unit.in.getFactor();
                        // Rounds the inches to 1/32 and carries into the next foot when that
                        // reaches 12 inches; e.g. 11.99 in gives 383.68, which rounds to 384, so
                        // feet go up by one and the inches become 0.
                        if (Math.round(inchPart * 32.0) >= 12 * 32) {
                            valueOfFeet++;
                            inchPart = 0;
                        }
                        feet = String.format(Locale.US, "%d\u2032", valueOfFeet);
                        String[] numbers = appSettings.fractionalInches(inchPart).split(" ");
                        inches = numbers[0];
                        if (numbers.length > 1)
                            fraction = numbers[1];
                    }
                }
            }

            // The committed display value is stored before clamping, so getValue can differ from
            // the clamped valueDisplay.
            setValue(valueDisplay);
            double maxValue = getMaxValueInMM();
            // Picture values are converted without clamping, using exponent 1 for length, 2 for
            // area and 3 for volume.
            if (isPicture() && !isAreaMeasurement() && !isVolumeMeasurement()) {
                valueInMM = unit.toMillimeter(valueDisplay, 1);
            } else if (isPicture() && (isAreaMeasurement() || isVolumeMeasurement())) {
                valueInMM = unit.toMillimeter(valueDisplay, isAreaMeasurement() ? 2 : 3);
            } else {
                // For split units the round-tripped millimetres are used directly; for other units
                // the display value is converted with exponent 1.
                double converted = (unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin)) ? inchesToMM : unit.toMillimeter(valueDisplay, 1);
                // Out-of-range input is pulled back into [minValueInMM, maxValueInMM] and the
                // display value is recomputed; e.g. with limits 0 and 50000, 60000 mm becomes
                // 50000 mm.
                if (converted < minValueInMM || converted > maxValue) {
                    valueInMM = Math.max(minValueInMM, Math.min(converted, maxValue));
                    valueDisplay = unit.fromValue(valueInMM);
                } else {
                    valueInMM = converted;
                }
            }
        } else {
            setValue(valueDisplay);
            valueInMM = valueDisplay;
        }
        // Split label text is written only for length entry in a fractional unit; all other modes
        // go through the locale number formatter.
        if ((getUnit().equals(Unit.ftfractin) || getUnit().equals(Unit.fractin)) && !isAreaMeasurement() && !isVolumeMeasurement() && !isAngleMeasurement()) {
            formatValue(feet, inches, fraction);
        } else {
            formatValue();
        }
    }

    /**
     * Reads the three split labels and returns total millimetres: (feet × 12 + inches + fraction)
     * × 25.4. Empty feet or inch labels count as 0. As a side effect the fraction is stored in
     * valueThree, and a zero denominator gives 0.
     */
    private double setFootInchFractions() {

        double valueOneNumeric = parseNumber(String.valueOf(valueLabel1.getText().equals("") ? "0" : valueLabel1.getText()));
        double valueTwoNumeric = parseNumber(String.valueOf(valueLabel2.getText().equals("") ? "0" : valueLabel2.getText()));

        valueThree = 0.0;
        if (!valueLabel3.getText().toString().isEmpty()) {
            // The fraction label must read numerator/denominator; e.g. "3/8" gives 3 / 8 = 0.375.
            String values[] = valueLabel3.getText().toString().trim().split("/");
            if (parseNumber(values[1]) == 0) {
                valueThree = 0;
            } else {
                valueThree = parseNumber(values[0]) / parseNumber(values[1]);
            }
        }
        return (valueOneNumeric * 12 + valueTwoNumeric + valueThree)
                * 0.0254 * 1000d;
    }

    @Override
    public void onClick(View view) {
        if (isEnabled() && this.onClickListener != null) {
            switch (view.getId()) {
                case R.id.valueLabel1:
                case R.id.boxViewFtInc1:
                    setActiveField(valueLabel1);
                    break;
                case R.id.valueLabel2:
                case R.id.boxViewFtInc2:
                    setActiveField(valueLabel2);
                    break;
                case R.id.valueLabel3:
                case R.id.boxViewFtInc3:
                    setActiveField(valueLabel3);
                    break;
                case R.id.clearButton:
                case R.id.clearButton1:
                case R.id.clearButton2:
                case R.id.clearButton3:
                    break;
                default:
                    setActiveField(valueLabel);
                    break;
            }
            // Both the tapped view and the active label are tagged with this field, so the
            // external listener can find the field from whichever view it receives.
            view.setTag(this);
            activeField.setTag(this);
            refreshLabelStatus();
            this.onClickListener.onClick(view);
        }

    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fields with a custom unit ignore app unit changes; the others relabel and then
                // recompute the display from valueInMM, without keeping the millimetre value as
                // is, before redoing the layout for the current editing state.
                if (customUnit == null) {
                    unitLabel.setText(appSettings.getUnit().getShortName(getContext()));
                    fieldUnitLabel.setText(appSettings.getUnit().getShortName(getContext()));
                    setValue(false);
                    updateLayoutView(editing);
                }
            }
        });
    }

    public void setSupportMeasureValues(boolean measure) {
        this.supportMeasureValue = measure;
    }

    @Override
    public void setCenter(CGPoint point) {
        setCenter(point.x, point.y);
    }

    @Override
    public void setCenter(float x, float y) {
        this.center.set(x, y);
    }

    public void setCustomDecimalPlaces(int customDecimalPlaces) {
        this.customDecimalPlaces = customDecimalPlaces;
    }

    /**
     * Compares by identity, so the labels show the unit's display name only when a different
     * Converter object is set; the value is redisplayed in either case. The unit must be non-null.
     */
    public void setCustomUnit(Converter unit) {
        if (unit != this.customUnit) {
            this.customUnit = unit;
            unitLabel.setText(unit.getDisplayName(getContext()));
            fieldUnitLabel.setText(unit.getDisplayName(getContext()));
        }
        setValue(false);
    }

    @Override
    public void setDefaultCenter(CGPoint point) {
        setDefaultCenter(point.x, point.y);
    }

    @Override
    public void setDefaultCenter(float x, float y) {
        this.defaultCenter.set(x, y);
    }

    /**
     * Redisplays at once because setValue(boolean) shows the default whenever valueInMM is not
     * positive.
     */
    public void setDefaultValueInMM(double defaultValueInMM) {
        this.defaultValueInMM = defaultValueInMM;
        setValue(false);
    }

    /**
     * Compares view ids, so setting the already active label sends no callbacks. On a change the
     * listener first hears onValueFieldChange and then either onSelectFractionalFields for the
     * fraction label or onSelectNonFractionalFields for any other.
     */
    public void setActiveField(TextView activeFieldTextView) {
        if (this.activeField.getId() != activeFieldTextView.getId()) {
            this.activeField = activeFieldTextView;
            if (mValueFieldChangeListener != null) {
                mValueFieldChangeListener.onValueFieldChange();
            }
            if (activeFieldTextView.getId() == R.id.valueLabel3) {
                if (mValueFieldChangeListener != null) {
                    mValueFieldChangeListener.onSelectFractionalFields();
                }
            } else {
                if (mValueFieldChangeListener != null) {
                    mValueFieldChangeListener.onSelectNonFractionalFields();
                }
            }

        }
    }

    /**
     * Parses with the default locale, so in a comma-decimal locale "1,5" gives 1.5, while the
     * label keeps the raw text.
     */
    public void setDisplayValue(String valueDisplay) {
        this.valueDisplay = parseNumber(valueDisplay);
        activeField.setText(valueDisplay);
    }

    /**
     * Writes to both labels, because the keypad may have made activeField point at a different
     * label.
     */
    public void setFootValue(String footValue) {
        valueLabel1.setText(footValue);
        activeField.setText(footValue);
    }

    public void setInchValue(String inchValue) {
        valueLabel2.setText(inchValue);
        activeField.setText(inchValue);
    }

    /**
     * Stores the fraction as text and as a number; "3" and "8" give "3/8" and 0.375.
     */
    public void setFractionValue(String valueNumerator, String valueDenominator) {

        valueLabel3.setText(valueNumerator + "/" + valueDenominator);
        valueThree = parseNumber(valueNumerator) / parseNumber(valueDenominator);
    }


    /**
     * Recomputes clear-button visibility and box backgrounds from editing and activeField. A split
     * box counts as active either when its label is active during editing or when the box itself
     * is activeField.
     */
    public void refreshLabelStatus() {
        if (editing) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }

        // The feet clear button is updated only for feet-and-inch units and otherwise keeps its
        // last visibility.
        if (appSettings != null && appSettings.getUnit().equals(Unit.ftfractin)) {

            clearButton1.setVisibility(
                    ((editing && (activeField.getId() == R.id.valueLabel1))
                            || (activeField.getId() == R.id.boxViewFtInc1)) ? View.VISIBLE : View.INVISIBLE);
        }

        clearButton2.setVisibility(((editing && (activeField.getId() == R.id.valueLabel2))
                || (activeField.getId() == R.id.boxViewFtInc2)) ? View.VISIBLE : View.INVISIBLE);

        clearButton3.setVisibility(((editing && (activeField.getId() == R.id.valueLabel3))
                || (activeField.getId() == R.id.boxViewFtInc3)) ? View.VISIBLE : View.INVISIBLE);

        // The active split box gets the focus background and the others the keyboard background.
        boxViewFtInc1.setBackground(((editing && (activeField.getId() == R.id.valueLabel1))
                || (activeField.getId() == R.id.boxViewFtInc1)) ? ContextCompat.getDrawable(getContext(), R.drawable.bg_textbox_focus) : ContextCompat.getDrawable(getContext(), R.drawable.bg_keyboard_focus));

        boxViewFtInc2.setBackground(((editing && (activeField.getId() == R.id.valueLabel2))
                || (activeField.getId() == R.id.boxViewFtInc2)) ? ContextCompat.getDrawable(getContext(), R.drawable.bg_textbox_focus) : ContextCompat.getDrawable(getContext(), R.drawable.bg_keyboard_focus));

        boxViewFtInc3.setBackground(((editing && (activeField.getId() == R.id.valueLabel3))
                || (activeField.getId() == R.id.boxViewFtInc3)) ? ContextCompat.getDrawable(getContext(), R.drawable.bg_textbox_focus) : ContextCompat.getDrawable(getContext(), R.drawable.bg_keyboard_focus));
    }

    /**
     * Sizes the active label and all three split labels from one integer resource, in scaled
     * pixels.
     */
    public void setTextSizeForWall() {

        activeField.setTextSize(getResources().getInteger(R.integer.value_field_text_size));
        valueLabel1.setTextSize(getResources().getInteger(R.integer.value_field_text_size));
        valueLabel2.setTextSize(getResources().getInteger(R.integer.value_field_text_size));
        valueLabel3.setTextSize(getResources().getInteger(R.integer.value_field_text_size));
    }

    /**
     * Switches between display and edit mode. Order matters: setValue(true) first refreshes the
     * text without rescaling valueInMM, then labels are shown or hidden, then updateLayoutView
     * picks the boxes and activeField, and only then are widths set or animated from the screen
     * size.
     */
    public void setEditing(boolean editing, boolean isPlusClicked) {
        this.editing = editing;
        setValue(true);

        // The returned root view is discarded.
        getRootView();

        refreshLabelStatus();
        Animations.animFadeView(this.fieldUnitLabel, this.editing ? View.VISIBLE : View.INVISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        // Screen metrics come from the app's current activity, not from this view's context.
        ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        if (this.editing) {
            this.titleLabel.setVisibility(View.GONE);
            this.unitLabel.setVisibility(View.INVISIBLE);
            setTextSizeForWall();
        } else {
            // Length views keep title and unit hidden even outside editing; other fields show them
            // and, on phones, shrink the box back with resetAnimationValue.
            if (isLengthView) {
                this.titleLabel.setVisibility(View.GONE);
                this.unitLabel.setVisibility(View.GONE);
            } else {
                this.titleLabel.setVisibility(View.VISIBLE);
                this.unitLabel.setVisibility(View.VISIBLE);
                if (!DeviceUtils.isTablet(getContext()) && !isWallWithoutMenuItem() && !isFromLengthView()) {
                    resetAnimationValue(width);
                }
            }
            this.img_measured_values.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams parmsFt1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams parmsFt2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams parmsFt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        updateLayoutView(this.editing);
        if (this.editing) {
            // target widths of the resize animations for boxViewFtInc and boxView
            int ftIncWidth;
            int boxWidth;
            if (DeviceUtils.isLandscape(getContext()) || DeviceUtils.isTablet(getContext())) {

                if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext())) {
                    // The larger side is taken as the width, so a stale portrait reading still
                    // yields landscape sizes.
                    if (width < height) {
                        width = height;
                    }
                    if (!isWallObjectOrNoteSelected) {
                        // Integer arithmetic runs left to right; a 2000 px width gives 2000*75/100
                        // = 1500, then 1500*56/100 = 840 px for the label, 1080 for the split box
                        // and 1040 for the single box.
                        parms.width = width * 75 / 100 * 56 / 100;
                        ftIncWidth = width * 54 / 100;
                        parmsFt2.width = ftIncWidth;
                        parmsFt.width = (int) (width * 52.5 / 100.0);
                        boxWidth = width * 52 / 100;
                    } else {
                        parms.width = width * 66 / 100;
                        ftIncWidth = width * 77 / 100;
                        parmsFt2.width = ftIncWidth;
                        boxWidth = width * 76 / 100;
                        parmsFt.width = boxWidth;
                    }
                } else if (DeviceUtils.isTablet(getContext())) {

                    int popupMinSize = getContext().getResources().getDimensionPixelSize(R.dimen.popup_std_size_min);
                    // Tablets size from the popup minimum-size dimension, with percentages chosen
                    // by the screen_size integer resource being 7 or not.
                    if (getContext().getResources().getInteger(R.integer.screen_size) == 7) {
                        parms.width = popupMinSize * 61 / 100;
                        ftIncWidth = popupMinSize * 95 / 100;
                        parmsFt2.width = ftIncWidth;
                        boxWidth = popupMinSize * 91 / 100;
                        parmsFt.width = boxWidth;
                        parmsFt.setMargins(10, 0, 0, 0);
                    } else {
                        parms.width = popupMinSize * 61 / 100;
                        ftIncWidth = popupMinSize * 97 / 100;
                        parmsFt2.width = ftIncWidth;
                        boxWidth = popupMinSize * 93 / 100;
                        parmsFt.width = boxWidth;
                        parmsFt.setMargins(15, 0, 0, 0);
                    }

                } else {
                    int popupMinSize = getContext().getResources().getDimensionPixelSize(R.dimen.popup_std_size_min_size);
                    parms.width = popupMinSize * 50 / 100;
                    parmsFt1.width = popupMinSize * 20 / 100;
                    ftIncWidth = width;
                    boxWidth = ftIncWidth;
                }

            } else {
                // Setting Layout Params
                parms.width = width * 55 / 100;
                ftIncWidth = width * 74 / 100;
                parmsFt2.width = ftIncWidth;
                parmsFt.width = (int) (width * 72.5 / 100.0);
                parmsFt.setMargins(8, 0, 0, 0);
                boxWidth = width * 73 / 100;
            }

            parms.setMargins(10, 0, 0, 0);
            valueLabel.setLayoutParams(parms);
            // On phones, outside wall-without-menu and length views, only the visible box is
            // animated over 500 ms toward its target width and a 40 dp height, starting from its
            // current width. Elsewhere both boxes get their params at once.
            if (!DeviceUtils.isTablet(getContext()) && !isWallWithoutMenuItem() && !isFromLengthView()) {
                ResizeAnimation resizeAnimation = new ResizeAnimation(boxView, boxWidth, (int) DeviceUtils.dpToPixel(getContext(), 40), boxView.getWidth(), true);
                resizeAnimation.setDuration(500);

                ResizeAnimation resizeAnimationFt2 = new ResizeAnimation(boxViewFtInc, ftIncWidth, (int) DeviceUtils.dpToPixel(getContext(), 40), boxViewFtInc.getWidth(), true);
                resizeAnimationFt2.setDuration(500);

                if (boxViewFtInc.getVisibility() == View.VISIBLE) {
                    boxViewFtInc.startAnimation(resizeAnimationFt2);
                } else {
                    boxView.startAnimation(resizeAnimation);
                }
            } else {
                boxView.setLayoutParams(parmsFt);
                boxViewFtInc.setLayoutParams(parmsFt2);
            }
        } else {
            // Back in display mode the label shrinks to 10 sp and the single box to 60 × 30 dp.
            valueLabel.setTextSize(10);
            parms.height = (int) (DeviceUtils.isTablet(getContext()) ? DeviceUtils.dpToPixel(getContext(), 30) : DeviceUtils.dpToPixel(getContext(), 30));
            parms.width = (int) DeviceUtils.dpToPixel(getContext(), 60);
            parmsFt2.height = (int) DeviceUtils.dpToPixel(getContext(), 20);
            parmsFt2.setMargins(10, 10, 0, 0);
            valueLabel.setLayoutParams(parmsFt2);
            boxView.setLayoutParams(parms);
            boxViewFtInc.setLayoutParams(parmsFt2);
        }
    }

    /**
     * Shrinks boxView to 60 × 30 dp over 500 ms. For single-item fields or fractional units it
     * starts from 90 % of the screen width, e.g. 972 px on a 1080 px screen, instead of the box's
     * current width.
     */
    private void resetAnimationValue(int widthScreen) {
        onEnter = false;
        int widthTemp = boxView.getWidth();
        if (isFieldWithSingleItem || appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) {
            widthTemp = (int) (0.9 * widthScreen);

        }
        ResizeAnimation resizeAnimation = new ResizeAnimation(boxView, (int) DeviceUtils.dpToPixel(getContext(), 60), (int) DeviceUtils.dpToPixel(getContext(), 30), widthTemp, false);
        resizeAnimation.setDuration(500);
        boxView.startAnimation(resizeAnimation);
    }

    /**
     * The split feet/inch/fraction boxes appear only while editing, with a ftfractin or fractin
     * unit, and outside stair, area, volume, angle and wall-angle modes. Otherwise the single
     * boxView shows.
     */
    private void updateLayoutView(Boolean isEditing) {
        // Fractional-inch units have no feet part, so the feet label is fixed at "0", disabled and
        // dimmed while editing.
        if (appSettings.getUnit().equals(Unit.fractin)) {
            valueLabel1.setText("0");
        }
        boxViewFtInc1.setEnabled(!appSettings.getUnit().equals(Unit.fractin));
        valueLabel1.setEnabled(!appSettings.getUnit().equals(Unit.fractin));
        boxViewFtInc1.setAlpha((isEditing && appSettings.getUnit().equals(Unit.fractin)) ? 0.5f : 1f);
        boxViewFtInc.setVisibility((isEditing && !isStairRotationStage() && !isAreaMeasurement() && !isVolumeMeasurement() && !isAngleMeasurement() && !isWallAnglePopover()
                && (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin))) ? View.VISIBLE : View.GONE);
        boxView.setVisibility((isEditing && !isStairRotationStage() && !isAreaMeasurement() && !isVolumeMeasurement() && !isAngleMeasurement() && !isWallAnglePopover()
                && (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin))) ? View.GONE : View.VISIBLE);

        // While editing a plain length in feet and inches, typing starts in feet. In fractional
        // inches it starts in the inch label even outside editing. All other cases use the single
        // label.
        activeField = (isEditing && !isStairRotationStage() && !isAreaMeasurement() && !isVolumeMeasurement() && !isAngleMeasurement() && !isWallAnglePopover()
                && appSettings.getUnit().equals(Unit.ftfractin)) ? valueLabel1 : ((appSettings.getUnit().equals(Unit.fractin)) ? valueLabel2 : valueLabel);

        // These modes always use the single label whatever the unit.
        if (isStairRotationStage() || isAreaMeasurement() || isVolumeMeasurement() || isAngleMeasurement() || isWallAnglePopover()) {
            activeField = valueLabel;
        }
        refreshLabelStatus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setVisibility(View.VISIBLE);
        setAlpha(enabled ? 1.0F : 0.5F);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMaxValueInMM(double maxValueInMM) {
        this.maxValueInMM = maxValueInMM;
    }

    public void setMinValueInMM(double minValueInMM) {
        this.minValueInMM = minValueInMM;
    }

    /**
     * Overridden so the listener is not attached to this layout itself; clicks reach it only
     * through onClick from the child views.
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    private boolean isFromLengthView() {
        return isLengthView;
    }

    public void setFromLengthView(boolean isLengthView) {
        this.isLengthView = isLengthView;
    }

    /**
     * For ft/in units with a split part active, only that part is reset, to "0" or "0/0". The
     * combined value is rebuilt on the next enter.
     */
    public void onClearButton() {
        valueInMM = 0;
        Converter unit = getUnit();
        if ((unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin)) && activeField != valueLabel) {
            if (activeField == valueLabel1)
                valueLabel1.setText("0");
            else if (activeField == valueLabel2)
                valueLabel2.setText("0");
            else
                setFractionValue("0", "0");
        } else {
            valueDisplay = 0;
        }
        formatValue();
    }

    /**
     * Stores an externally measured value and redisplays it. Only plain lengths are clamped: with
     * limits 0 and 50000, 72000 becomes 50000, and any value at or below 0 becomes 0, which shows
     * the default. Angles, pictures, areas and volumes are stored unchanged.
     */
    public void setValueInMM(double value) {
        if (!isAngleMeasurement()) {
            double maxValue = getMaxValueInMM();
            if (isPicture() && !isAreaMeasurement() && !isVolumeMeasurement()) {
                valueInMM = value;
            } else if (isAreaMeasurement() || isVolumeMeasurement()) {
                valueInMM = value;
            } else {
                if (value > 0) {
                    valueInMM = Math.min(maxValue, Math.max(minValueInMM, value));
                } else {
                    valueInMM = 0;
                }
            }

        } else {
            valueInMM = value;
        }
        setValue(false);
    }

    /**
     * Variant for the Taiwanese foot unit. Lengths are clamped as in setValueInMM, while angle,
     * area and volume values are kept as given. The flag picks which scale factor turns the
     * millimetres into the displayed number.
     */
    public void setValueInMMTaiwanese(double value, boolean isonActionEnter) {
        if (!isAngleMeasurement() && !isVolumeMeasurement()) {
            double maxValue = getMaxValueInMM();
            if (isAreaMeasurement()) {
                valueInMM = value;
            } else {
                if (value > 0) {
                    valueInMM = Math.min(maxValue, Math.max(minValueInMM, value));
                } else {
                    valueInMM = 0;
                }
            }
        } else {
            valueInMM = value;
        }
        if (isonActionEnter) {
            setValueTaiwaneseOnAction();
        } else {
            setValueTaiwanese();
        }
    }

    private void setValueTaiwanese() {
        // Displays valueInMM scaled by 0.001; 2500 gives 2.5.
        valueDisplay = valueInMM * 0.001f;
        activeField.setActivated(valueInMM > 0);
        formatValue();
    }

    private void setValueTaiwaneseOnAction() {
        // Scales by 0.001 three times; 2,000,000,000 gives 2.
        valueDisplay = valueInMM * 0.001f * 0.001f * 0.001f;
        activeField.setActivated(valueInMM > 0);
        formatValue();
    }

    /**
     * Writes valueDisplay into the single label with the default locale. Up to 1 decimal is kept
     * for angles, otherwise the app or custom decimal places, rounding HALF_UP, with no grouping,
     * at least one integer digit and no trailing zeros; e.g. 12.25 with one place gives "12.3",
     * and 12345.0 gives "12345".
     */
    private void formatValue() {
        NumberFormat numberFormat = NumberFormat.getInstance(getLocale());
        numberFormat.setMaximumFractionDigits(isAngleMeasurement() ? 1 : (customUnit == null ? appSettings.getDecimalPlaces() : customDecimalPlaces));
        numberFormat.setGroupingUsed(false);
        numberFormat.setMinimumIntegerDigits(1);
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        String stringValue = numberFormat.format(valueDisplay);
        valueLabel.setText(stringValue);
        // A zero or negative value blanks all split labels, so the split layout never shows stale
        // parts.
        if (valueDisplay <= 0) {
            valueLabel1.setText("");
            valueLabel2.setText("");
            valueLabel3.setText("");
        }

        if (valueLabel1.getText().equals("0") && valueLabel2.getText().equals("0") && valueLabel3.getText().equals("0/0")) {
            valueDisplay = 0;
        }
    }

    /**
     * Fills the split labels from prepared strings, but only for a positive value. Non-picture
     * lengths at or above 49987 mm instead get a fixed whole-number reading, and the remaining
     * parts are disabled and blanked.
     */
    private void formatValue(String feet, String inch, String Fraction) {

        Converter localUnit = getUnit();
        if (valueDisplay > 0) {
            if (valueInMM >= 49987.00 && !isPicture()) {

                if (localUnit.equals(Unit.ftfractin)) {
                    // Whole feet of the default 50000 mm maximum go into the feet label.
                    int max = (int) (localUnit.fromMillimeter(50000, 1));
                    valueLabel1.setText(String.format(Locale.US, "%d\u2032", max));
                    valueLabel2.setEnabled(false);
                    valueLabel3.setEnabled(false);
                    valueLabel2.setText("");
                    valueLabel3.setText("");
                } else if (localUnit.equals(Unit.fractin)) {
                    // Whole inches of 50013 mm go into the inch label, and the feet label is
                    // emptied.
                    int value = (int) (localUnit.fromMillimeter(50013, 1));
                    valueLabel2.setText(String.format(Locale.US, "%d\u2033", value));
                    valueLabel3.setEnabled(false);
                    valueLabel3.setText("");
                    valueLabel1.setText("");
                }

            } else {
                valueLabel1.setText(feet);
                valueLabel2.setText(inch);
                valueLabel3.setText(Fraction);
            }
        }
    }

    private Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * Reads the four MenuValueField styleable attributes by index: 0 title text, 1 title
     * visibility, 2 unit text, 3 unit visibility. A missing visibility defaults to 0, which is
     * View.VISIBLE. The TypedArray is recycled as the framework requires.
     */
    private void initialize(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.MenuValueField);
        this.titleVisibility = array.getInt(1, 0);
        this.unitVisibility = array.getInt(3, 0);
        this.titleText = array.getString(0);
        this.unitText = array.getString(2);
        array.recycle();
    }

    /**
     * Inflates the layout into this view and wires every child. The click listener is registered
     * on every label, box, clear button and the measured-values row. Settings are fetched only
     * when the context is an Activity, but the activeField choice at the end reads them anyway.
     */
    private void onCreate(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.popover_value_field, this);
        if (context instanceof Activity) {
            this.appSettings = ThermalApp.getSettingsManager((Activity) context).getAppSettings();
        }

        // Title
        setEnabled(true);
        this.editing = false;
        this.minValueInMM = 0;
        this.maxValueInMM = 50000;
        this.titleLabel = (TextView) view.findViewById(R.id.titleLabel);
        this.titleLabel.setVisibility(titleVisibility);
        RelativeLayout valueLayout = (RelativeLayout) view.findViewById(R.id.valueFieldLayout);
        // The constructor title, or the XML title, is applied only when it is non-empty.
        if (!TextUtils.isEmpty(titleText)) {
            titleLabel.setText(titleText);
        }

        //Values
        this.valueLabel = (TextView) view.findViewById(R.id.valueLabel);
        valueLabel1 = (TextView) view.findViewById(R.id.valueLabel1);
        valueLabel2 = (TextView) view.findViewById(R.id.valueLabel2);
        valueLabel3 = (TextView) view.findViewById(R.id.valueLabel3);

        valueLabel.setOnClickListener(this);
        valueLabel1.setOnClickListener(this);
        valueLabel2.setOnClickListener(this);
        valueLabel3.setOnClickListener(this);

        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parms.width = (int) DeviceUtils.dpToPixel(getContext(), 60);
        parms.height = (int) DeviceUtils.dpToPixel(getContext(), 20);
        parms.setMargins(10, 10, 0, 0);
        valueLabel.setLayoutParams(parms);

        //Units
        this.unitLabel = (TextView) view.findViewById(R.id.unitLabel);
        this.unitLabel.setVisibility(unitVisibility);
        this.unitQuickSketch = (TextView) view.findViewById(R.id.unitLabelforQS);
        this.fieldUnitLabel = (TextView) view.findViewById(R.id.fieldUnitLabel);
        this.fieldUnitLabel.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(this.unitText)) {
            unitLabel.setText(unitText);
            fieldUnitLabel.setText(unitText);
        }

        // The app unit's short name overrides any unit text from XML.
        if (appSettings != null) {
            unitLabel.setText(appSettings.getUnit().getShortName(getContext()));
            fieldUnitLabel.setText(appSettings.getUnit().getShortName(getContext()));
        }

        // ClearButtons
        clearButton = (ImageView) view.findViewById(R.id.clearButton);
        clearButton1 = (ImageView) view.findViewById(R.id.clearButton1);
        clearButton2 = (ImageView) view.findViewById(R.id.clearButton2);
        clearButton3 = (ImageView) view.findViewById(R.id.clearButton3);
        clearButton.setVisibility(View.GONE);
        clearButton1.setVisibility(View.INVISIBLE);
        clearButton2.setVisibility(View.INVISIBLE);
        clearButton3.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(this);
        clearButton1.setOnClickListener(this);
        clearButton2.setOnClickListener(this);
        clearButton3.setOnClickListener(this);

        //measurement
        img_measured_values = (LinearLayout) view.findViewById(R.id.img_measured_values);
        img_measured_values.setVisibility(View.GONE);
        img_measured_values.setOnClickListener(this);

        //BoxView
        boxView = view.findViewById(R.id.boxView);
        boxView.setOnClickListener(this);
        boxViewFtInc = view.findViewById(R.id.boxViewFtInc);
        boxViewFtInc1 = view.findViewById(R.id.boxViewFtInc1);
        boxViewFtInc2 = view.findViewById(R.id.boxViewFtInc2);
        boxViewFtInc3 = view.findViewById(R.id.boxViewFtInc3);

        boxView.setVisibility(View.VISIBLE);
        boxViewFtInc.setVisibility(View.GONE);
        boxView.setOnClickListener(this);
        boxViewFtInc1.setOnClickListener(this);
        boxViewFtInc2.setOnClickListener(this);
        boxViewFtInc3.setOnClickListener(this);


        // During construction the mode flags still hold their false defaults, so only the app unit
        // picks the first active label.
        if (isStairRotationStage() || isAreaMeasurement() || isVolumeMeasurement() || isAngleMeasurement() || isWallAnglePopover()) {
            activeField = valueLabel;
        } else {
            if (appSettings.getUnit().equals(Unit.ftfractin)) {
                activeField = valueLabel1;
            } else if (appSettings.getUnit().equals(Unit.fractin)) {
                activeField = valueLabel2;
            } else {
                activeField = valueLabel;
            }
        }
    }

    /**
     * Uses Double.parseDouble, which accepts only a dot as decimal separator, so "1,5" is rejected
     * and logged.
     */
    private boolean isDouble(String sNumber) {
        try {
            Double.parseDouble(sNumber);
        } catch (NumberFormatException ex) {
            Log.e("MenuValueField ", "NumberFormatException ", ex);
            return false;
        }
        return true;
    }

    /**
     * Locale-aware parse that returns 0.0 on failure. Parsing stops at the first character it
     * can't use, so "3/8" gives 3, and in a US locale "1,5" is read with grouping as 15.
     */
    private double parseNumber(String number) {
        NumberFormat formatter = NumberFormat.getInstance(getLocale());
        Double parsed;
        try {
            parsed = formatter.parse(number).doubleValue();
        } catch (ParseException ex) {
            Log.e("MenuValueField ", "ParseException ", ex);
            parsed = 0.0;
        }
        return parsed;
    }

    /**
     * Turns valueInMM, or defaultValueInMM when that is not positive, into valueDisplay and label
     * text. With keepMM false a Taiwanese-foot volume multiplies valueInMM itself by 0.001, so
     * each such call scales the stored value again; setEditing passes true to avoid this.
     */
    private void setValue(boolean keepMM) {
        Converter localUnit = getUnit();
        if (isVolumeMeasurement() && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
            localUnit = Unit.m;
            if (!keepMM)
                this.valueInMM *= 0.001f;
        }
        String localFeet = "";
        String inch = "";
        String fraction = "";
        if (!isAngleMeasurement()) {
            if (isAreaMeasurement() || isVolumeMeasurement()) {
                int digits = isAreaMeasurement() ? 2 : 3;
                // Areas and volumes pass 2 or 3 as the conversion exponent and skip the split
                // labels.
                valueDisplay = localUnit.fromMillimeter((valueInMM > 0) ? valueInMM : defaultValueInMM, digits);
            } else {
                double inchesToMM;
                valueDisplay = localUnit.fromMillimeter((valueInMM > 0) ? valueInMM : defaultValueInMM, 1);
                if (localUnit.equals(Unit.ftfractin) || localUnit.equals(Unit.fractin)) {

                    // Lengths in fractional units are round-tripped through the unit formatter, as
                    // in onActionEnter, so the split parts match what the formatter shows.
                    if ((appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin))) {
                        try {
                            if (valueInMM > 0) {
                                inchesToMM = MathUtils.convertDouble(appSettings.getUnitFormatter().parse(MathUtils.formatValue(valueInMM, false, appSettings)));
                                if (inchesToMM == -1.0) {
                                    inchesToMM = (Double) appSettings.getUnitFormatter().parse(MathUtils.formatValue(valueInMM, false, appSettings));
                                }
                            } else {
                                inchesToMM = 0.0;
                            }

                        } catch (ParseException p) {
                            Log.e("MenuValueField ", "ParseException ", p);
                            inchesToMM = 0;
                        }
                    } else {
                        inchesToMM = 0.0;
                    }

                    valueDisplay = localUnit.fromMillimeter(inchesToMM > 0 ? inchesToMM : defaultValueInMM, 1);

                    if (!isPicture()) {
                        // Non-picture lengths at or above 49987 mm show a fixed display value per
                        // unit instead of the converted one.
                        if (inchesToMM >= 49987.00) {
                            if (localUnit.equals(Unit.ftfractin) || localUnit.equals(Unit.fractin)) {
                                valueDisplay = localUnit.fromMillimeter((localUnit.equals(Unit.fractin)) ? 50013.00 : 49987.20, 1);
                            }
                        }
                    }

                    if (valueDisplay > 0) {
                        if (valueDisplay >= 100000 && !isPicture() && localUnit == Unit.fractin) {
                            localFeet = "";
                            inch = "";
                            fraction = "";
                        } else if (valueDisplay >= 1000 && !isPicture() && localUnit == Unit.ftfractin) {
                            localFeet = "";
                            inch = "";
                            fraction = "";
                        } else if (localUnit == Unit.fractin) {
                            String[] numbers = appSettings.fractionalInchesArray(valueDisplay);
                            inch = numbers[0];
                            if (numbers.length > 1)
                                fraction = numbers[1];
                        } else if (localUnit == Unit.ftfractin) {
                            int valueOfFeet = (int) valueDisplay;
                            // remaining part of a foot expressed in inches
                            double inchPart = (valueDisplay - valueOfFeet) / Unit.ft.getFactor() * Unit.in.getFactor();
                            // Same 1/32-inch carry as in onActionEnter: 11.99 in rounds to 384/32,
                            // so it becomes one more foot and 0 inches.
                            if (Math.round(inchPart * 32.0) >= 12 * 32) {
                                valueOfFeet++;
                                inchPart = 0;
                            }
                            localFeet = String.format(Locale.US, "%d\u2032", valueOfFeet);
                            String[] numbers = appSettings.fractionalInches(inchPart).split(" ");
                            inch = numbers[0];
                            if (numbers.length > 1)
                                fraction = numbers[1];
                        }
                    }
                }
            }
            activeField.setActivated(valueInMM > 0);

        } else {
            valueDisplay = (valueInMM > 0) ? valueInMM : defaultValueInMM;
            activeField.setActivated(valueInMM > 0);
        }
        // For split lengths the part labels are written first, then formatValue() writes the
        // decimal text, then setValueLabel replaces that text with the joined parts. This order
        // must be kept for the single label to show feet and inches.
        if ((localUnit.equals(Unit.ftfractin) || localUnit.equals(Unit.fractin)) && !isAreaMeasurement() && !isVolumeMeasurement() && !isAngleMeasurement()) {
            formatValue(localFeet, inch, fraction);
        }
        formatValue();
        setValueLabel(localUnit, valueDisplay);
    }

    /**
     * Joins the three split labels into the single label for positive fractional-unit lengths:
     * feet text, inch text, a space, then fraction text; labels 5′, 3 and 1/2 give "5′3 1/2".
     */
    private void setValueLabel(Converter localUnit, double valueDisplay2) {
        if (valueDisplay2 > 0 && (localUnit.equals(Unit.ftfractin) || localUnit.equals(Unit.fractin)) && !isAreaMeasurement() && !isVolumeMeasurement() && !isAngleMeasurement()) {
            valueLabel.setText(String.format("%s%s%s", valueLabel1.getText().toString(), valueLabel2.getText().toString(), " " + valueLabel3.getText().toString()));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (clearButton != null) {
            clearButton.setVisibility(View.GONE);
        }
        if (clearButton1 != null) {
            clearButton1.setVisibility(View.INVISIBLE);
        }
        if (clearButton2 != null) {
            clearButton2.setVisibility(View.INVISIBLE);
        }
        if (clearButton3 != null) {
            clearButton3.setVisibility(View.INVISIBLE);
        }
        if (fieldUnitLabel != null) {
            fieldUnitLabel.setVisibility(View.GONE);
        }
        if (titleLabel != null) {
            titleLabel.setVisibility(View.VISIBLE);
        }
        if (unitLabel != null) {
            unitLabel.setVisibility(View.VISIBLE);
        }
    }

    public double getValue() {
        return value;
    }

    private void setValue(double value) {
        this.value = value;
    }

    private boolean isAngleMeasurement() {
        return isAngleMeasurement;
    }

    public void setAngleMeasurement(boolean isAngleMeasurement) {
        this.isAngleMeasurement = isAngleMeasurement;
    }

    private boolean isAreaMeasurement() {
        return isAreaMeasurement;
    }

    public boolean isManualMeasurement() {
        return isManualMeasurement;
    }

    private void setManualMeasurement(boolean isManualMeasurement) {
        this.isManualMeasurement = isManualMeasurement;
    }

    private boolean isVolumeMeasurement() {
        return isVolumeMeasurement;
    }

    public void setAreaMeasurement(boolean areaMeasurement) {
        isAreaMeasurement = areaMeasurement;
    }

    public TextView getValueField3() {
        return valueLabel3;
    }

    public TextView getValueField2() {
        return valueLabel2;
    }

    public void setVolumeMeasurement(boolean volumeMeasurement) {
        isVolumeMeasurement = volumeMeasurement;
    }

    /**
     * Runs on each keypad action to keep the active label valid, and does nothing unless the text
     * parses as a dot-decimal number. Extra decimals are cut off: with 2 places "12.3456" becomes
     * "12.34", and angles keep one, so "45.67" becomes "45.6". Lengths are then capped to the
     * maximum, and angles above 360 are replaced by "360".
     */
    public void onEnteringKeyValue(View view, NumericKeyboard.NumAction numAction) {
        String stringValue = activeField.getText().toString();
        if (isDouble(stringValue)) {
            NumberFormat numberFormat = NumberFormat.getInstance(getLocale());
            int intPlace;
            int outofString;
            try {
                // Either separator is looked for; the dot is checked first.
                if (stringValue.contains(".") || stringValue.contains(",")) {
                    if (stringValue.contains(".")) {
                        intPlace = stringValue.indexOf('.');
                    } else {
                        intPlace = stringValue.indexOf(',');
                    }
                    if (!isAngleMeasurement) {
                        outofString = stringValue.length() - intPlace - 1;
                        if (outofString > appSettings.getDecimalPlaces()) {
                            if (intPlace == 0) {
                                stringValue = stringValue.substring(0, intPlace + 2 + appSettings.getDecimalPlaces());
                            } else {
                                stringValue = stringValue.substring(0, intPlace + 1 + appSettings.getDecimalPlaces());
                            }
                            setDisplayValue(stringValue);
                        }
                    } else {
                        outofString = stringValue.length() - intPlace - 1;
                        if (outofString > 1) {
                            outofString = 1;
                        }
                        if (intPlace == 0) {
                            stringValue = stringValue.substring(0, intPlace + 2 + 0);
                        } else {
                            stringValue = stringValue.substring(0, intPlace + 1 + outofString);
                        }
                        setDisplayValue(stringValue);
                    }
                }

            } catch (NumberFormatException ex) {
                Log.e("MenuValueField ", "NumberFormatException ", ex);
            }

            if (!isAngleMeasurement()) {
                Converter localUnit = getUnit();

                if (isVolumeMeasurement() && appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot))) {
                    localUnit = Unit.m;
                }
                // In feet and inches the inch label holds inches, so it is converted as fractional
                // inches.
                if (localUnit.equals(Unit.ftfractin) && activeField.getId() == R.id.valueLabel2) {
                    localUnit = Unit.fractin;
                }

                double enteredValue = 0;
                if (!(activeField.getText().toString().equals("")) && !(activeField.getText().toString().isEmpty()))
                    enteredValue = localUnit.toValue(Double.parseDouble(activeField.getText().toString()), 1);

                double maxValue = getMaxValueInMM();
                // Cap for split units; in other units it is 0 and unused, since the next check
                // only runs for fractional units.
                double cappedLengthMM = (localUnit.equals(Unit.ftfractin)) ? 49987.2 :
                        ((localUnit.equals(Unit.fractin) ? 50012.6 : 0));
                if (localUnit.equals(Unit.ftfractin) || localUnit.equals(Unit.fractin)) {

                    // Reaching the cap in one part blanks and disables the other parts, so no
                    // extra inches or fractions can be typed on top of the maximum; below the cap
                    // all three parts are enabled again.
                    if (enteredValue >= cappedLengthMM) {

                        if (activeField.equals(valueLabel1)) {
                            valueLabel2.setEnabled(false);
                            valueLabel3.setEnabled(false);
                            valueLabel2.setText("");
                            valueLabel3.setText("");

                        } else if (activeField.equals(valueLabel2)) {
                            valueLabel1.setEnabled(false);
                            valueLabel3.setEnabled(false);
                            valueLabel1.setText("");
                            valueLabel3.setText("");

                        }

                    } else {
                        valueLabel1.setEnabled(true);
                        valueLabel2.setEnabled(true);
                        valueLabel3.setEnabled(true);
                    }

                }

                double value;
                // Non-picture values are limited to maxValueInMM before converting back; picture
                // values are converted unchanged.
                if (!isPicture()) {
                    value = enteredValue > maxValue ? maxValue : enteredValue;
                    value = localUnit.fromValue(value > maxValue ? maxValue : value);
                } else {
                    value = localUnit.fromValue(enteredValue);
                }

                numberFormat.setMaximumFractionDigits(customUnit == null ? appSettings.getDecimalPlaces() : customDecimalPlaces);
                numberFormat.setGroupingUsed(false);
                numberFormat.setMinimumIntegerDigits(1);

                // Below the maximum, or for pictures, only extra decimals are cut off again. At or
                // above it, the text is replaced by the formatted maximum in the current unit.
                if ((!isPicture() && value < localUnit.fromValue(maxValue)) || (isPicture())) {
                    if (stringValue.contains(".")) {
                        intPlace = stringValue.indexOf(".");
                        outofString = stringValue.length() - intPlace - 1;
                        if (outofString > appSettings.getDecimalPlaces()) {
                            stringValue = stringValue.substring(0, intPlace + 1 + appSettings.getDecimalPlaces());
                            setDisplayValue(stringValue);
                        }
                    } else if (stringValue.contains(",")) {
                        intPlace = stringValue.indexOf(",");
                        outofString = stringValue.length() - intPlace - 1;
                        if (outofString > appSettings.getDecimalPlaces()) {
                            stringValue = stringValue.substring(0, intPlace + 1 + appSettings.getDecimalPlaces());
                            setDisplayValue(stringValue);
                        }
                    }


                } else {
                    setDisplayValue(numberFormat.format(value));
                }
            } else {

                numberFormat.setMaximumFractionDigits(1);
                double enterValue = 0;
                if (!(activeField.getText().toString().equals("")) && !(activeField.getText().toString().isEmpty()))
                    enterValue = Double.parseDouble(activeField.getText().toString());
                // Angles are capped at a full turn; anything above 360 becomes "360", while
                // smaller values keep their text.
                if (enterValue > 360) {
                    setDisplayValue(String.valueOf(360));
                }
            }

        }
    }

    @Override
    public View view() {
        return this;
    }

    /**
     * Notifies about changes of the selected value field.
     */
    public interface OnValueFieldChangeListener {
        void onSelectFractionalFields();

        void onSelectNonFractionalFields();

        void onValueFieldChange();
    }

}
