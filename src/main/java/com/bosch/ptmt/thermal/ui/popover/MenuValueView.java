/*
 * Runs a popover panel where the user fills one or more MenuValueField rows from a numeric keypad,
 * from a numerator/denominator picker pair when the unit is fractional inches, or by picking a
 * stored measurement from a list. onCreate inflates the layout, sizes the keypad, the picker panel
 * and the right-hand icon column for phone portrait, phone landscape or other devices, and creates
 * the field list, so fields can only be added after it has run. A tap on a field's box or label
 * goes through onClick to onBoxTab, which either commits a pending auto-commit value or calls
 * onStartEditing. Keypad, picker and list callbacks then write into editingField until
 * onActionEnter or onEndEditing clears it. While attached, the view listens to the measurement
 * manager, whose list is filtered by result type to match the selected line, rectangle or angle,
 * and to the Bluetooth manager, whose connect and disconnect events re-check whether the
 * remote-measure icon is enabled.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.impl.GLMDeviceController;
import com.bosch.ptmt.thermal.bluetooth.impl.MTBluetoothDevice;
import com.bosch.ptmt.thermal.enums.AngleTypeSelection;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.measurement.IMeasurementManager;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.activity.WallViewActivity;
import com.bosch.ptmt.thermal.ui.adapter.MeasurementAdapter;
import com.bosch.ptmt.thermal.ui.widgets.CenterableWidget;
import com.bosch.ptmt.thermal.ui.widgets.NumericKeyboard;
import com.bosch.ptmt.thermal.ui.widgets.SwipeFrameLayout;
import com.bosch.ptmt.thermal.utils.Animations;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.OnMeasurementsChangedListener;
import com.bosch.ptmt.thermal.utils.RemoteControlCommandsUtils;
import com.bosch.ptmt.thermal.utils.Screen;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Extended @see {@link MenuItemView} with support of measurement button on right
 * side.
 *
 */

public class MenuValueView extends MenuItemView implements View.OnClickListener,
        NumericKeyboard.OnValueChangeListener, NumericKeyboard.OnKeyListener,
        SwipeFrameLayout.OnDrawerListener, OnMeasurementsChangedListener, MenuValueField.OnValueFieldChangeListener, AdapterView.OnItemClickListener, IBTDeviceManager.OnBTDeviceListener {
    protected boolean isBottom;
    /**
     * Holds the keypad and the right-hand icons; it stays GONE from onCreate until onStartEditing
     * slides it in.
     */
    LinearLayout inputContainer;
    /**
     * Button that toggles the stored-measurement list. When it is hidden it is set INVISIBLE
     * rather than GONE, so it keeps its layout space.
     */
    LinearLayout img_measured_values;
    FrameLayout measured_values_layout;
    /**
     * Panel holding the two fraction pickers. It is shown only while the fractional part of a
     * foot-inch value is being edited.
     */
    private RelativeLayout rl_numeric;
    /**
     * The line, rectangle and angle selections decide which result types the measurement list
     * offers. When all three are null the list shows every stored measurement.
     */
    WallLineModel selectedMeasureLine;
    WallRectModel selectedMeasureRectangle;
    WallDrawAngleModel selectedMeasureAngle;

    /**
     * Besides 1 to 3, it also takes 10, which onActionEnter and setMeasureValue treat like an
     * area.
     */
    private int measurementType = 2;  // 1.Length 2.Area 3.Volume
    /**
     * Set only by the title constructor. onStartEditing reads it to choose the compact
     * phone-landscape keypad layout.
     */
    private boolean isFromLengthView = false;  // for the case from Length Result Button
    private IMeasurementManager measurementMgr;
    private ViewGroup valuesContainer;
    /**
     * Created in onCreate. Each entry's index is its 1-based position in the list, and that index
     * is what getValueField, startEditing and onStartEditing look up.
     */
    private List<MenuValueField> valueFields;
    /**
     * Non-null exactly while a field is being edited. isEditing tests it, and onEndEditing sets it
     * back to null.
     */
    private MenuValueField editingField;
    NumericKeyboard numericKeyboard;
    private LinearLayout.LayoutParams params2;
    private LinearLayout layout_right_icons;
    private NumberPicker denominatorPicker;
    private NumberPicker numeratorPicker;
    /**
     * Cached by getValuesPadding.
     */
    private int valuesContainerPadding;
    private MeasurementAdapter measurementAdapter;
    private ListView measurementList;
    /**
     * Last entry picked from the measurement list. setMeasureValue passes it on to onActionEnter.
     */
    private DistanceMeasurement distanceMeasurement;
    /**
     * View id of the box or label tapped last. It decides whether closing the list brings back the
     * keypad or the fraction pickers.
     */
    private int valueId;
    /**
     * Numerator labels for the current denominator. Numerator picker value i shows numeratorLabels[i].
     */
    private String[] numeratorLabels;
    private LinearLayout swipeLayout;
    private LinearLayout tick_icon;
    /**
     * Set by onEnter just before a typed value is committed, then read and reset in onActionEnter.
     */
    private boolean manualEntry;
    private IBTDeviceManager btDeviceMgr;
    private LinearLayout remoteicon;
    /**
     * Mode value recorded by the filter methods and handed to the remote measurement dialog when
     * the remote icon is tapped.
     */
    private int measurementPopOverResult;  // To Support Remote Control
    /**
     * Set in onCreate when the context is a WallViewActivity. Together with isMenuListPresent it
     * selects the wider phone-landscape keypad layout.
     */
    private boolean isWallObjectOrNoteSelected = false;  // for check the view is containing Wall,Object,Note?
    private final Activity activity;
    private View measurementEmpty;
    /**
     * Together with denominatorValue, holds the strings last chosen in the pickers. Both are
     * always passed as a pair to setFractionValue.
     */
    private String numeratorValue = "";
    private String denominatorValue = "";

    /**
     * The context must be an Activity, or the cast throws ClassCastException. The same holds for
     * every constructor.
     */
    public MenuValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = (Activity) context;
    }

    public MenuValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
    }

    /**
     * A title equal to the "measurement" string resource marks this view as opened from the length
     * result, which changes the phone-landscape layout used while editing.
     */
    MenuValueView(Context context, String title) {
        super(context, title);
        if (title.equals(getResources().getString(R.string.measurement))) {
            isFromLengthView = true;
        }
        activity = (Activity) context;
    }

    public LinearLayout getImg_measured_values() {
        return img_measured_values;
    }

    private void setImg_measured_values(LinearLayout img_measured_values) {
        this.img_measured_values = img_measured_values;
    }

    private String getNumeratorValue() {
        return numeratorValue;
    }

    private void setNumeratorValue(String numeratorValue) {
        this.numeratorValue = numeratorValue;
    }

    private String getDenominatorValue() {
        return denominatorValue;
    }

    private void setDenominatorValue(String denominatorValue) {
        this.denominatorValue = denominatorValue;
    }

    /**
     * Registers an already created field, routes its clicks to onClick and sets its title and key.
     * Only the keys "length1" and "length2" mark the field as coming from the length view.
     */
    MenuValueField addValueField(final MenuValueField valueField,
                                 final String title, final String key) {
        this.valueFields.add(valueField);
        // The index is set after the add, so indexes start at 1 and equal list position plus one;
        // the third field gets 3. This replaces the index given to the field's constructor in the
        // other overload.
        valueField.setIndex(this.valueFields.size());
        valueField.setOnClickListener(this);
        valueField.setTitle(title);
        valueField.setKey(key);
        if (key.equals("length1") || key.equals("length2")) {
            valueField.setFromLengthView(true);
        } else {
            valueField.setFromLengthView(false);
        }
        return valueField;
    }

    /**
     * Builds a full-width field with 4 dp padding on every side, places it in valuesContainer and
     * then registers it. The index passed to the constructor here is size() before the add (0 for
     * the first field), and the other overload then overwrites it with 1.
     */
    MenuValueField addValueField(final String title, final String key) {
        final MenuValueField mvf = new MenuValueField(this.getContext(), title,
                key, this.valueFields.size());

        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final int valueFieldPadding = Screen.dip2px(4f);
        mvf.setPadding(valueFieldPadding, valueFieldPadding, valueFieldPadding,
                valueFieldPadding);

        this.valuesContainer.addView(mvf, lp);

        return addValueField(mvf, title, key);
    }

    /**
     * Calls onEndEditing only when a field is being edited, so repeated calls do nothing.
     */
    @Override
    public final void endEditing() {
        if (this.isEditing()) {
            this.onEndEditing();
        }
    }

    public MenuValueField getEditingField() {
        return this.editingField;
    }

    /**
     * Linear search by index. It returns null when nothing matches, including for index 0, because
     * indexes start at 1.
     */
    MenuValueField getValueField(final int index) {
        for (final MenuValueField f : this.valueFields) {
            if (f.getIndex() == index) {
                return f;
            }
        }
        return null;
    }

    List<MenuValueField> getValueFields() {
        return this.valueFields;
    }

    ViewGroup getValuesContainer() {
        return this.valuesContainer;
    }

    @Override
    public boolean isEditing() {
        return this.editingField != null;
    }

    /**
     * The keypad buffer is cleared before the field clears itself, so the next key press starts
     * from an empty value.
     */
    void onActionClear(final MenuValueField sender, final DistanceMeasurement dm) {
        this.numericKeyboard.clear();
        sender.onClearButton();
    }

    /**
     * Commits the sender's value and leaves editing mode. A selected rectangle with type 3 flags
     * the sender as volume; a selected rectangle with type 2, or type 10 with or without a
     * rectangle, flags it as area; every other case clears both flags.
     */
    void onActionEnter(final MenuValueField sender, final DistanceMeasurement dm) {
        if (getSelectedWallRect() != null && getMeasurementType() == 3) {
            sender.setVolumeMeasurement(true);
            sender.setAreaMeasurement(false);
        } else if ((getSelectedWallRect() != null && getMeasurementType() == 2) || getMeasurementType() == 10) {
            sender.setAreaMeasurement(true);
            sender.setVolumeMeasurement(false);
        } else {
            sender.setVolumeMeasurement(false);
            sender.setAreaMeasurement(false);
        }

        // onMeasuredButtonClicked toggles, so calling it while the list is open switches back to
        // the input view before editing is closed.
        if (measured_values_layout.getVisibility() == VISIBLE) {
            onMeasuredButtonClicked();
        }
        rl_numeric.setVisibility(GONE);
        numeratorPicker.setVisibility(GONE);
        denominatorPicker.setVisibility(GONE);

        if (manualEntry) {
            Map<String, Object> jsonData = new HashMap<>(2);
            jsonData.put("RESULT_TYPE", "MANUAL");
            jsonData.put("RESULT_VALUE", sender.getValueInMM());

        }

        // Reset here, so the flag only covers the value that onEnter has just committed.
        manualEntry = false;
        // The field commits before endEditing runs, because endEditing sets editingField to null
        // and onEndEditing resets every field's editing state.
        sender.onActionEnter();
        this.endEditing();
        invalidate();
    }

    @Override
    public void onClick(final View v) {
        // Only views tagged with their MenuValueField are handled; any other click is ignored. Box
        // and label ids cover the plain value and the three parts of a foot-inch value.
        final Object tag = v.getTag();
        if (tag instanceof MenuValueField)
        {
            switch (v.getId()) {
                case R.id.boxView:
                case R.id.boxViewFtInc1:
                case R.id.boxViewFtInc2:
                case R.id.boxViewFtInc3:
                case R.id.valueLabel:
                case R.id.valueLabel1:
                case R.id.valueLabel2:
                case R.id.valueLabel3:
                    this.onBoxTab((MenuValueField) tag, v.getId());
                    break;
                case R.id.clearButton:
                case R.id.clearButton1:
                case R.id.clearButton2:
                case R.id.clearButton3:
                    this.onActionClear((MenuValueField) tag,
                            this.distanceMeasurement);
                    break;
                default:
                    break;
            }
        }
    }

    // Handler for measuredbutton list
    void onMeasuredButtonClicked() {
        if (measured_values_layout.getVisibility() == GONE) {
            inputContainer.setVisibility(INVISIBLE);
            rl_numeric.setVisibility(GONE);
            numeratorPicker.setVisibility(GONE);
            denominatorPicker.setVisibility(GONE);
            img_measured_values.setVisibility(VISIBLE);
            measured_values_layout.setVisibility(VISIBLE);
            measurementList.setVisibility(VISIBLE);
            // Both views are made visible first, and handleEmptyMeasurementList then hides
            // whichever of the two does not apply.
            measurementEmpty.setVisibility(VISIBLE);
            handleEmptyMeasurementList();
        } else {
            inputContainer.setVisibility(VISIBLE);
            if (valueId == R.id.valueLabel3 || valueId == R.id.boxViewFtInc3) {
                rl_numeric.setVisibility(VISIBLE);
                numeratorPicker.setVisibility(VISIBLE);
                denominatorPicker.setVisibility(VISIBLE);
            } else {
                rl_numeric.setVisibility(GONE);
                numeratorPicker.setVisibility(GONE);
                denominatorPicker.setVisibility(GONE);
                numericKeyboard.setVisibility(VISIBLE);
            }
            img_measured_values.setVisibility(VISIBLE);
            measured_values_layout.setVisibility(GONE);
            measurementList.setVisibility(GONE);
            measurementEmpty.setVisibility(GONE);
        }

        // Both directions play the same slide, moving from 300 px below to the resting position
        // over 300 ms. fillAfter keeps the end state.
        Animation animation = new TranslateAnimation(0, 0, 300, 0);
        animation.setDuration(300);
        animation.setFillAfter(true);
        measured_values_layout.startAnimation(animation);
    }

    @Override
    public void onDrawerExpansionChanged(final SwipeFrameLayout sender,
                                         final boolean expanded) {
        // Expanding or collapsing the drawer only re-checks which of the list and the empty label
        // should show.
        handleEmptyMeasurementList();
    }

    @Override
    public void onEnter() {
        if (editingField != null) {
            if (getSelectedWallRect() != null) {
                // With the Taiwanese foot unit, the selected rectangle is marked as a manual entry
                // before the value is committed.
                if (appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot)))
                    getSelectedWallRect().setIsManualEntry(true);
                measurementType = getSelectedWallRect().getMeasurementType();
                if (getSelectedWallRect().getMeasurementType() == 3)
                    editingField.setVolumeMeasurement(true);
                else {
                    editingField.setVolumeMeasurement(false);
                }
            }
            boolean isManualEntry = true;
            if (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) {
                // parseNumber returns 0 for text it cannot parse, including an empty label, so an
                // empty foot label also advances to inches.
                double value = parseNumber(String.valueOf(editingField.getActiveField().getText()));
                if (editingField.getActiveField().getId() == R.id.valueLabel1 && value < 164) {
                    editingField.setActiveField(editingField.getValueField2());
                    // Already editing, so onBoxTab skips startEditing and only switches the editor
                    // (keypad or pickers) for the new sub-field.
                    onBoxTab((MenuValueField) editingField.getActiveField()
                                    .getTag(),
                            R.id.valueLabel2);
                    editingField.refreshLabelStatus();
                    isManualEntry = false;
                } else if (editingField.getActiveField().getId() == R.id.valueLabel2 && value < 1969) {
                    editingField.setActiveField(editingField.getValueField3());
                    onBoxTab((MenuValueField) editingField.getActiveField()
                                    .getTag(),
                            R.id.valueLabel3);
                    editingField.refreshLabelStatus();
                    isManualEntry = false;
                }
            }
            if (isManualEntry) {
                manualEntry = true;
                onActionEnter(editingField, null);
            }
        }
    }

    private Locale getLocale() {
        return Locale.getDefault();
    }

    // Parses a number using the default locale's format
    private double parseNumber(String textNumber) {
        try {
            return NumberFormat.getInstance(getLocale()).parse(textNumber).doubleValue();
        } catch (ParseException pe) {
            Log.e("MenuValueField ", "ParseException ", pe);
            return 0;
        }
    }

    @Override
    public void onBackspacePressed(final String value,
                                   final MenuValueField mvf) {
        if (mvf != null) {
            if (editingField.getId() == R.id.valueLabel1)
                mvf.setFootValue(value);
            else if (editingField.getId() == R.id.valueLabel2) {
                mvf.setInchValue(value);
            } else {
                mvf.setDisplayValue(value);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (editingField != null) {
            distanceMeasurement = measurementAdapter.getItem(position);
            // When no rectangle is selected, setMeasureValue resets measurementType to 1, so the
            // type copied here only lasts while a rectangle is selected.
            measurementType = distanceMeasurement.getResultType();
            if (distanceMeasurement.getResultType() == 2) {
                measurementType = 2;
            } else if (distanceMeasurement.getResultType() == 3) {
                measurementType = 3;
            } else if (distanceMeasurement.getResultType() == 10) {
                measurementType = 10;
            }

            // With an angle selected, the two line-pair sides take a length scaled by 1000, and
            // any other side takes the raw value.
            if (selectedMeasureAngle != null) {
                if (selectedMeasureAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO)
                    setMeasureValue(distanceMeasurement.getResultValue() * 1000);
                else if (selectedMeasureAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE)
                    setMeasureValue(distanceMeasurement.getResultValue() * 1000);
                else
                    setMeasureValue(distanceMeasurement.getResultValue());
            } else {
                // Type 4 is passed through unscaled, and the return skips the scaling below.
                if (distanceMeasurement.getResultType() == 4) {
                    setMeasureValue(distanceMeasurement.getResultValue());
                    return;
                }
                float unitFactor = 1;
                if (distanceMeasurement.getResultType() == 2 || distanceMeasurement.getResultType() == 10) {
                    unitFactor = 1000 * 1000;
                } else if (distanceMeasurement.getResultType() == 3) {
                    if (appSettings.getUnit().getDisplayName(getContext()).equals(getContext().getString(R.string.taiwanese_foot)))
                        unitFactor = 1E12F;
                    else
                        unitFactor = 1000 * 1000 * 1000;
                } else if (distanceMeasurement.getResultType() == 1 || distanceMeasurement.getResultType() == 8
                        || distanceMeasurement.getResultType() == 6 || distanceMeasurement.getResultType() == 9
                        || distanceMeasurement.getResultType() == 7 || distanceMeasurement.getResultType() == 14) {
                    unitFactor = 1000;
                }
                setMeasureValue(distanceMeasurement.getResultValue() * unitFactor);
            }
        }
    }

    /**
     * When nothing is selected, the full list is shown; otherwise updateMeasurementList applies
     * the filter that matches the selection.
     */
    public void onMeasurementsChanged(final IMeasurementManager sender) {
        if (selectedMeasureLine == null && selectedMeasureRectangle == null && selectedMeasureAngle == null) {
            updateUnFilteredMeasurementList();
        } else
            updateMeasurementList(sender.getGlobalMeasurementsList());
    }

    @Override
    public void onSettingsChanged(final AppSettings settings) {
        super.onSettingsChanged(settings);
        for (final MenuValueField f : this.valueFields) {
            f.onSettingsChanged(settings);
        }

        this.measurementAdapter.onSettingsChanged(settings);
        this.endEditing();
    }

    @Override
    public void onValueChange(final String strValue) {
        if (getSelectedWallRect() != null)
            getSelectedWallRect().setIsManualEntry(false);
        if (this.editingField != null) {
            if (editingField.getId() == R.id.valueLabel1)
                editingField.setFootValue(strValue);
            else if (editingField.getId() == R.id.valueLabel2) {
                editingField.setInchValue(strValue);
            } else {
                editingField.setDisplayValue(strValue);
            }
        }
    }

    @Override
    public void setMeasureValue(final float value) {
        if (getSelectedWallRect() != null) {
            getSelectedWallRect().setIsManualEntry(false);
            measurementType = getMeasurementType();
        } else {
            measurementType = 1;
        }
        if (this.isEditing()) {
            if (getMeasurementType() == 3) {
                editingField.setVolumeMeasurement(true);
                editingField.setAreaMeasurement(false);
            } else if (getMeasurementType() == 2 || getMeasurementType() == 10 || getMeasurementType() == 3) {
                editingField.setAreaMeasurement(true);
                editingField.setVolumeMeasurement(false);
            } else {
                editingField.setVolumeMeasurement(false);
                editingField.setAreaMeasurement(false);
            }
            editingField.setValueInMM(value);
            onActionEnter(editingField, distanceMeasurement);
        } else {
            super.setMeasureValue(value);
        }
    }

    /**
     * Starts editing only when no field is being edited, so a tap on another box cannot replace
     * the current field.
     */
    final void startEditing(final int fieldIndex) {
        if (!this.isEditing()) {
            this.onStartEditing(fieldIndex);
        }
    }

    /**
     * Only acts while the list layout is visible. It then shows exactly one of the list and the
     * empty label, depending on whether the adapter has items.
     */
    private void handleEmptyMeasurementList() {
        if (measured_values_layout.getVisibility() == VISIBLE) {
            if (measurementAdapter.isEmpty()) {
                measurementList.setVisibility(GONE);
                measurementEmpty.setVisibility(VISIBLE);
            } else {
                measurementList.setVisibility(VISIBLE);
                measurementEmpty.setVisibility(GONE);
            }
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================
    static final int TRANSLATE_DURATION = 150;
    /**
     * Shared by both translate methods: a 150 ms, constant-speed move.
     */
    static final Interpolator TRANSLATE_INTERPOLATOR = new LinearInterpolator();

    /**
     * Animates the widget back to the default centre that the other overload recorded.
     */
    private void translate(final CenterableWidget cwidget) {
        cwidget.view().animate().setDuration(TRANSLATE_DURATION)
                .setInterpolator(TRANSLATE_INTERPOLATOR)
                .x(cwidget.getDefaultCenter().x)
                .y(cwidget.getDefaultCenter().y);
    }

    private void translate(final CenterableWidget cwidget, final float x,
                           final float y) {
        cwidget.setDefaultCenter(cwidget.view().getX(), cwidget.view().getY());
        cwidget.view().animate().setDuration(TRANSLATE_DURATION)
                .setInterpolator(TRANSLATE_INTERPOLATOR).x(x).y(y);
    }

    /**
     * The unfiltered fill is followed by filterWallDistanceMeasurement, which clears the adapter
     * again. The list ends up with only types 1, 6, 7, 8, 9 and 14, and the popover result is set
     * to line mode.
     */
    void updateMeasurementListWall() {
        this.measurementAdapter.clear();
        updateUnFilteredMeasurementList();
        filterWallDistanceMeasurement();
        handleEmptyMeasurementList();
    }

    /**
     * Chooses the filter by selection, in priority order: line, then rectangle, then angle. For an
     * angle, the two line-pair sides get lengths and Point1 to Point3 get degrees; any other side
     * leaves the list empty. With nothing selected, the full list is used.
     */
    private void updateMeasurementList(final List<DistanceMeasurement> measurements) {

        this.measurementAdapter.clear();
        if (selectedMeasureLine != null) {
            filterDistanceMeasurement();
        } else if (selectedMeasureRectangle != null) {
            filterAreaMeasurement();
        } else if (selectedMeasureAngle != null && getSelectedAngle() != null) {
            if ((selectedMeasureAngle != null
                    && selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO))
                    || (selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE))) {
                filterAngleLengthMeasurement();
            } else {
                if ((AngleTypeSelection.Point1 != null && getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point1))
                        || (AngleTypeSelection.Point2 != null && getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point2))
                        || (AngleTypeSelection.Point3 != null && getSelectedAngle().getSideSelection().equals(AngleTypeSelection.Point3))) {
                    filterAngleDegreeMeasurement();
                }
            }
        } else if (selectedMeasureLine == null && selectedMeasureRectangle == null && selectedMeasureAngle == null) {
            updateUnFilteredMeasurementList();
        }
        handleEmptyMeasurementList();
    }

    /**
     * Copies every global measurement into the adapter and re-registers for change notifications.
     * Without a manager, only the empty-state check runs.
     */
    private void updateUnFilteredMeasurementList() {
        if (this.measurementMgr != null) {
            this.measurementAdapter.clear();
            this.measurementMgr.registerChangedNotification(this);
            final List<DistanceMeasurement> result = this.measurementMgr
                    .getGlobalMeasurementsList();
            for (int index = 0; index < result.size(); index++) {
                this.measurementAdapter.add(result.get(index));
            }
            measurementAdapter.notifyDataSetChanged();
            measurementList.setAdapter(measurementAdapter);
        }
        handleEmptyMeasurementList();
    }

    /**
     * Zero dp converts to 0 px, so the zero check passes on every call and the padding is always
     * 0.
     */
    int getValuesPadding() {
        if (this.valuesContainerPadding == 0) {
            this.valuesContainerPadding = Screen.dip2px(0f);
        }
        return this.valuesContainerPadding;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.measurementMgr != null) {
            this.measurementMgr.registerChangedNotification(this);
            if (selectedMeasureLine == null && selectedMeasureRectangle == null && selectedMeasureAngle == null) {
                updateUnFilteredMeasurementList();
            } else
                updateMeasurementList(this.measurementMgr
                        .getGlobalMeasurementsList());
        }
        // TO listen bluetooth connect
        btDeviceMgr = ThermalApp.getBTDeviceManager(ThermalApp.getActivity());
        if (btDeviceMgr != null) {
            btDeviceMgr.addOnBTDeviceListener(this);
        }
    }

    /**
     * When not editing, with auto-commit on and a pending value above 0, that value is written
     * into the tapped box and committed straight away. The stored value is then reset to 0 and
     * auto-commit turned off; because editing has just ended, setMeasureValue(0) goes to the base
     * class. Otherwise editing starts on this box. setEditor runs in every case, including when a
     * different part of the same field is tapped while editing.
     */
    void onBoxTab(final MenuValueField box, int id) {
        if (!isEditing()) {
            if (isAutoCommit() && getMeasureValue() > 0) {
                box.setValueInMM(getMeasureValue());
                onActionEnter(box, null);
                setMeasureValue(0);
                setAutoCommit(false);
            } else {
                this.startEditing(box.getIndex());
            }
        }
        setEditor(id, box);
    }

    /**
     * Records the tapped id and shows either the keypad or the fraction pickers for it.
     * Whole-number labels always hide the picker panel.
     */
    private void setEditor(int id, MenuValueField box) {
        valueId = id;
        if (valueId == R.id.valueLabel1 || valueId == R.id.valueLabel2 || valueId == R.id.valueLabel) {
            rl_numeric.setVisibility(GONE);
            denominatorPicker.setVisibility(GONE);
            numeratorPicker.setVisibility(GONE);
        }
        // Here, flags are only set true for a selected rectangle. A type-3 rectangle becomes
        // volume, type 2 or 10 becomes area, and any other type clears both.
        if (getSelectedWallRect() != null) {
            if (getMeasurementType() == 3) {
                box.setVolumeMeasurement(true);
            } else if (getMeasurementType() == 2 || getMeasurementType() == 10 || getMeasurementType() == 3) {
                box.setAreaMeasurement(true);
            } else {
                box.setVolumeMeasurement(false);
                box.setAreaMeasurement(false);
            }
        }
        boolean isFractionPickerShown = false;
        if (appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)) {
            if (isEditing() && (valueId == R.id.valueLabel3 || valueId == R.id.boxViewFtInc3)) {
                numericKeyboard.setVisibility(INVISIBLE);
                isFractionPickerShown = true;
                // With an empty label, the pickers start at 0 over the first denominator.
                // Otherwise the label text is split at "/", so "5/16" gives ["5", "16"].
                String[] valueLabel = {"0", "1"};

                if (!editingField.getValueLabel3().getText().toString().isEmpty()) {
                    valueLabel = editingField.getValueLabel3().getText().toString().trim().split("/");
                }

                final String[] deniminatorValues = new String[]{"2", "4", "8", "16", "32"};

                denominatorPicker.setDisplayedValues(deniminatorValues);
                denominatorPicker.setWrapSelectorWheel(false);
                denominatorPicker.setMinValue(0);
                denominatorPicker.setMaxValue(4);
                // A denominator that is not in the list, such as the default "1", gives -1.
                // updatePickerValues(-1) then uses {"0", "1"}, and NumberPicker clamps the -1
                // value to 0. For "3/8", the index is 2 and the numerator offers 0 to 7.
                int index = Arrays.asList(deniminatorValues).indexOf(valueLabel[1]);
                denominatorPicker.setValue(index);
                updatePickerValues(index);

                // A denominator change rebuilds the numerator labels, then writes the current
                // fraction into the field at once.
                denominatorPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // The numerator list is rebuilt before it is read. When the range shrinks,
                        // NumberPicker clamps its value, so numeratorLabels[value] stays in bounds. For
                        // example, 13/16 switched to quarters becomes 3/4.
                        updatePickerValues(newVal);
                        setNumeratorValue(numeratorLabels[numeratorPicker.getValue()]);
                        setDenominatorValue(deniminatorValues[denominatorPicker.getValue()]);
                        editingField.setFractionValue(getNumeratorValue(), getDenominatorValue());
                    }
                });
                // Typing into the picker is disabled, so values only come from the numeratorLabels and
                // deniminatorValues arrays.
                enableNumberPickerManualEditing(denominatorPicker, false);

                if (numeratorLabels != null) {
                    // Restores the numerator already shown in the field. A value not in numeratorLabels gives
                    // -1, which the picker clamps to 0.
                    index = Arrays.asList(numeratorLabels).indexOf(valueLabel[0]);
                    numeratorPicker.setValue(index);
                }
                // A numerator change sends the current numerator and denominator labels to the
                // field together.
                numeratorPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        setNumeratorValue(numeratorLabels[numeratorPicker.getValue()]);
                        setDenominatorValue(deniminatorValues[denominatorPicker.getValue()]);
                        editingField.setFractionValue(getNumeratorValue(), getDenominatorValue());
                    }
                });
                enableNumberPickerManualEditing(numeratorPicker, false);

                // Slides the picker panel up 300 px into place over 300 ms.
                Animation animation = new TranslateAnimation(0, 0, 300, 0);
                animation.setDuration(300);
                animation.setFillAfter(true);
                rl_numeric.startAnimation(animation);
            }

            // Runs for every fractional-unit edit, including whole-number parts. With zero
            // duration and fillAfter, it leaves the panel at its untranslated end position.
            Animation animation = new TranslateAnimation(0, 0, 300, 0);
            animation.setDuration(0);
            animation.setFillAfter(true);
            rl_numeric.startAnimation(animation);
        }
        // In every editing case where the pickers are not shown, the keypad is shown and the
        // picker panel hidden.
        if (isEditing()) {
            if (!isFractionPickerShown) {
                rl_numeric.setVisibility(GONE);
                numericKeyboard.setVisibility(VISIBLE);
            }

        }
    }

    // Fills the numerator picker for the selected denominator index
    private void updatePickerValues(int position) {
        if (position == 0) {
            numeratorLabels = new String[]{"0", "1"};
        } else if (position == 1) {
            numeratorLabels = new String[]{"0", "1", "2", "3"};
        } else if (position == 2) {
            numeratorLabels = new String[]{"0", "1", "2", "3", "4", "5", "6", "7"};
        } else if (position == 3) {
            numeratorLabels = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"};
        } else if (position == 4) {
            numeratorLabels = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
        } else if (position == -1) {
            numeratorLabels = new String[]{"0", "1"};
        } else {
            numeratorLabels = numeratorPicker.getDisplayedValues();
        }
        numeratorPicker.setMinValue(0);
        numeratorPicker.setWrapSelectorWheel(false);
        // The displayed values are cleared before the range changes, so the old array is never
        // paired with a range of a different size, for example when going from 4 labels to 16.
        numeratorPicker.setDisplayedValues(null);
        if (numeratorLabels != null) {
            numeratorPicker.setMaxValue(numeratorLabels.length - 1);
            numeratorPicker.setDisplayedValues(numeratorLabels);
        }
    }

    /**
     * Finds the picker's first EditText child and sets whether it can take focus. If the picker
     * has no EditText child, nothing changes.
     */
    public void enableNumberPickerManualEditing(NumberPicker numberPicker, boolean enable) {
        int childCount = numberPicker.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setFocusable(enable);
                break;
            }
        }
    }

    @Override
    protected void onCreate(final Context context) {
        super.onCreate(context);

        final View root = View.inflate(context,
                R.layout.popover_value_view_new_keypad, null);

        valuesContainer = root.findViewById(R.id.valuesContainer);
        valuesContainer.setPadding(this.getValuesPadding(),
                this.getValuesPadding(), this.getValuesPadding(),
                this.getValuesPadding());

        inputContainer = root.findViewById(R.id.inputContainer);
        inputContainer.setVisibility(GONE);

        numericKeyboard = root.findViewById(R.id.keyboard_numeric);
        // editingField is still null here. onStartEditing binds the keypad again to the chosen
        // field.
        numericKeyboard.setOnValueChangeListener(this, editingField);
        numericKeyboard.setOnKeyListener(this);
        numericKeyboard.setVisibility(VISIBLE);

        layout_right_icons = root.findViewById(R.id.layout_right_icons);

        measured_values_layout = root.findViewById(R.id.measured_values_layout);
        measured_values_layout.setVisibility(GONE);

        rl_numeric = root.findViewById(R.id.numeric_layout);
        numeratorPicker = root.findViewById(R.id.numberPicker1);
        denominatorPicker = root.findViewById(R.id.numberPicker2);
        rl_numeric.setVisibility(GONE);
        numeratorPicker.setVisibility(GONE);
        denominatorPicker.setVisibility(GONE);

        // Screen size in pixels of the app's current activity. The layout branches below derive
        // their widths from it.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        tick_icon = root.findViewById(R.id.tick_icon);
        tick_icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same commit-or-advance logic as Enter.
                MenuValueView.this.onEnter();
            }
        });

        img_measured_values = root.findViewById(R.id.img_measured_values);
        img_measured_values.setVisibility(INVISIBLE);
        setImg_measured_values(img_measured_values);
        img_measured_values.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMeasuredButtonClicked();
            }
        });

        // To Support Remote Control
        checkRemotePopUp(context);
        remoteicon = root.findViewById(R.id.remote_icon);
        if (context instanceof WallViewActivity) {
            isWallObjectOrNoteSelected = true;
        }
        remoteicon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the mode that the last filter method recorded, for example the line or
                // angle value.
                RemoteControlCommandsUtils.openRemoteMeasurementDialog(activity, getMeasurementPopOverResult());
            }
        });

        this.measurementAdapter = new MeasurementAdapter(context, appSettings);
        // List item clicks come back to onItemClick, which commits the picked value.
        this.measurementAdapter.setOnItemClickListener(this);

        measurementList = root.findViewById(R.id.measurement_list);
        measurementList.setAdapter(measurementAdapter);
        measurementEmpty = root.findViewById(R.id.measurement_empty);

        measurementList.setVisibility(GONE);
        measurementEmpty.setVisibility(GONE);

        if (editingField != null) {
            editingField.setWallObjectOrNoteSelected(true);
        }
        // for mobiles portrait
        if (!DeviceUtils.isLandscape(getContext()) && !DeviceUtils.isTablet(getContext())) {
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            mParams.width = width * 77 / 100;
            numericKeyboard.setLayoutParams(mParams);
            FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams1.width = width * 97 / 100;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.width = mParams.width;
            layoutParams.topMargin = Screen.dpToPx(40);
            rl_numeric.setLayoutParams(layoutParams);
            this.params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            params2.width = width * 20 / 100;
            layout_right_icons.setLayoutParams(this.params2);
            measurementList.setLayoutParams(layoutParams1);
        } else if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext())) {
            // In phone landscape, height is raised to the width when the width is larger, so the
            // widths below are based on the larger side.
            if (width >= height) {
                height = width;
            }
            if (isMenuListPresent() && isWallObjectOrNoteSelected) {
                // With a menu list in a wall view, the keypad gets 80% and the icons 20%. Each
                // icon is at least two key heights plus 10 dp tall.
                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                mParams.width = height * 80 / 100;
                numericKeyboard.setLayoutParams(mParams);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layoutParams.width = mParams.width;
                layoutParams.topMargin = Screen.dpToPx(80);
                rl_numeric.setLayoutParams(layoutParams);
                numericKeyboard.setViewHeight(mParams.height);
                this.params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params2.width = height * 20 / 100;
                layout_right_icons.setLayoutParams(this.params2);
                remoteicon.setMinimumHeight(numericKeyboard.getKeyHeight() * 2 + getContext().getResources().getDimensionPixelSize(R.dimen.pad_10dp));
                tick_icon.setMinimumHeight(numericKeyboard.getKeyHeight() * 2 + getContext().getResources().getDimensionPixelSize(R.dimen.pad_10dp));
            } else {
                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                // Integer steps truncate in order. For a value of 2000, 2000*68/100 = 1360, and
                // 1360*80/100 = 1088 px. The icon column instead uses the width: 68% of it, then
                // 20% of that.
                mParams.width = height * 68 / 100 * 80 / 100;
                numericKeyboard.setLayoutParams(mParams);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layoutParams.width = mParams.width;
                layoutParams.topMargin = Screen.dpToPx(80);
                rl_numeric.setLayoutParams(layoutParams);
                this.params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params2.width = width * 68 / 100 * 20 / 100;
                layout_right_icons.setLayoutParams(this.params2);
                remoteicon.setMinimumHeight(numericKeyboard.getKeyHeight() * 2 + getContext().getResources().getDimensionPixelSize(R.dimen.pad_5dp));
                tick_icon.setMinimumHeight(numericKeyboard.getKeyHeight() * 2 + getContext().getResources().getDimensionPixelSize(R.dimen.pad_5dp));
            }
            this.invalidate();
        } else {
            // Tablets and other cases size from the popup's minimum size dimension: 85% on tablets
            // and 82% otherwise for the keypad and pickers, and 25% for the icons. An open list is
            // closed first.
            LinearLayout.LayoutParams mParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams mParams2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            int popupMinSize = getContext().getResources().getDimensionPixelSize(R.dimen.popup_std_size_min_size);
            if (DeviceUtils.isTablet(getContext())) {
                mParams1.width = popupMinSize * 85 / 100;
                mParams2.width = popupMinSize * 85 / 100;
            } else {
                mParams1.width = popupMinSize * 82 / 100;
                mParams2.width = popupMinSize * 82 / 100;
            }
            if (measured_values_layout.getVisibility() == VISIBLE) {
                measured_values_layout.setVisibility(GONE);
                measurementList.setVisibility(GONE);
                measurementEmpty.setVisibility(GONE);
                inputContainer.setVisibility(VISIBLE);
                img_measured_values.setVisibility(VISIBLE);
            }
            numericKeyboard.setLayoutParams(mParams1);
            mParams2.topMargin = Screen.dpToPx(40);
            rl_numeric.setLayoutParams(mParams2);
            this.params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params2.width = popupMinSize * 25 / 100;
            layout_right_icons.setLayoutParams(this.params2);
        }
        this.addView(root, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // valueFields only exists from here on, so addValueField can only be used after onCreate.
        this.valueFields = new ArrayList<>();

        // The measurement manager is only fetched for Activity contexts. If it stays null, every
        // list-filling method only runs its empty-state check.
        if (context instanceof Activity) {
            this.measurementMgr = ThermalApp
                    .getMeasurementManager((Activity) context);
        }
    }


    /**
     * The remote icon is enabled and fully opaque only when Bluetooth is connected with a device
     * controller and the edited field's key is not "stages", or when no field is being edited.
     * Otherwise it is disabled at 0.4 alpha. The measured-values button is disabled only for a
     * "stages" field. Nothing happens while the manager or remoteicon is null.
     */
    void checkRemotePopUp(Context context) {
        IBTDeviceManager btDeviceMgr = ThermalApp.getBTDeviceManager((Activity) context);
        if (btDeviceMgr != null && remoteicon != null) {
            GLMDeviceController controller = btDeviceMgr.getGLMDeviceController();
            remoteicon.setEnabled(btDeviceMgr.isConnected() && controller != null && ((editingField != null && !editingField.getKey().equals("stages")) || editingField == null));
            remoteicon.setAlpha((btDeviceMgr.isConnected() && controller != null && ((editingField != null && !editingField.getKey().equals("stages")) || editingField == null)) ? 1.0f : 0.4f);
            if (editingField != null && editingField.getKey().equals("stages")) {
                img_measured_values.setEnabled(false);
                img_measured_values.setAlpha(0.4f);
            } else {
                img_measured_values.setEnabled(true);
                img_measured_values.setAlpha(1.0f);
            }
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.measurementMgr != null) {
            this.measurementMgr.unregisterChangedNotification(this);
        }
        if (inputContainer != null) {
            inputContainer.setVisibility(GONE);
        }
        if (img_measured_values != null) {
            img_measured_values.setVisibility(INVISIBLE);
        }
        if (measured_values_layout != null) {
            measured_values_layout.setVisibility(GONE);
        }
        if (rl_numeric != null) {
            rl_numeric.setVisibility(GONE);
        }

        btDeviceMgr = ThermalApp.getBTDeviceManager(ThermalApp.getActivity());
        if (btDeviceMgr != null) {
            btDeviceMgr.removeOnBTDeviceListener(this);
        }
        for (MenuValueField field : valueFields) {
            field.setVisibility(VISIBLE);
        }
    }

    /**
     * editingField is cleared first, so isEditing is false for the rest of this method and for the
     * listeners it triggers.
     */
    void onEndEditing() {
        if (this.editingField != null) {
            editingField = null;
        }

        // The popover's action bar and title return to their non-editing state. The landscape
        // update applies only on phones.
        if (popover != null) {
            popover.updateActionBarOnViewChange(false);
            if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext()))
                popover.updatePopupOnViewChangeLandscape(false);
            popover.popoverTitleView.setVisibility(GONE);
        }
        this.measured_values_layout.setVisibility(GONE);
        this.rl_numeric.setVisibility(GONE);
        showInputContainer(false);
        for (final MenuValueField f : this.valueFields) {
            // Reapplies each field's current enabled state, then takes the field out of editing.
            // The selected rectangle's manual-entry flag is used, or false when there is none.
            f.setEnabled(f.isEnabled());
            f.setEditing(false, (getSelectedWallRect() == null) ? false
                    : getSelectedWallRect().getIsManualEntry());
        }
        if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext())) {
            refreshPopUpInLandscapeModeAfterEditing();
        }
        if (DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext())) {
            refreshPopUpModeAfterEditing();
        }
        measured_values_layout.setVisibility(View.GONE);
        measurementList.setVisibility(View.GONE);
        measurementEmpty.setVisibility(View.GONE);
        // Runs last, after editingField is null, so the remote icon is judged with no field
        // selected.
        checkRemotePopUp(getContext());// To Support Remote Control
    }

    /**
     * fieldIndex must match a field's index. That field becomes editingField, and every other
     * field fades to GONE.
     */
    void onStartEditing(final int fieldIndex) {

        for (final MenuValueField f : this.valueFields) {
            if (f.getIndex() == fieldIndex) {
                this.editingField = f;


                if (isMenuListPresent()) {
                    editingField.setWallObjectOrNoteSelected(true);
                    numericKeyboard.setWallObjectOrNoteSelected(true);
                }

                f.setEditing(true, (getSelectedWallRect() == null) ? false
                        : getSelectedWallRect().getIsManualEntry());
                this.editingField.setOnValueFieldChangeListener(this);

            } else {
                Animations.animFadeView(f, GONE);
            }
        }

        // Rebinds the keypad so its value callbacks carry the field that is now being edited.
        numericKeyboard.setOnValueChangeListener(this, editingField);
        // Compact phone landscape for wall fields without a menu item, or for the length view. The
        // keypad gets 77% of the larger screen side, and the icon column and measured-values
        // button get 22% each.
        if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext()) && (editingField.isWallWithoutMenuItem || isFromLengthView)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            if (width >= height) {
                height = width;
            }
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            mParams.width = height * 77 / 100;
            numericKeyboard.setLayoutParams(mParams);
            editingField.setWallObjectOrNoteSelected(true);
            numericKeyboard.setWallObjectOrNoteSelected(true);
            numericKeyboard.setViewHeight(mParams.height);
            numericKeyboard.setKeyWidth();
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams1.width = height * 22 / 100;
            layout_right_icons.setLayoutParams(layoutParams1);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams2.width = layoutParams1.width;
            img_measured_values.setLayoutParams(layoutParams2);
            remoteicon.setMinimumHeight(numericKeyboard.getKeyHeight() * 2 + getContext().getResources().getDimensionPixelSize(R.dimen.pad_5dp));
            tick_icon.setMinimumHeight(numericKeyboard.getKeyHeight() * 2 + getContext().getResources().getDimensionPixelSize(R.dimen.pad_5dp));
        } else {
            // params2 is set in every onCreate branch, so the measured-values button takes the
            // icon column's width from there.
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams2.width = this.params2.width;
            img_measured_values.setLayoutParams(layoutParams2);
        }

        // Phone landscape expands the popover's action bar and title. A measure popover, or one
        // without a title view, is moved to 0, 0; otherwise the landscape refresh positions it.
        if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext()) && editingField != null) {
            if (popover != null) {
                popover.updateActionBarOnViewChange(true);
                popover.updatePopupOnViewChangeLandscape(true);
                popover.popoverTitleView.setVisibility(VISIBLE);
                popover.titleView.setVisibility(VISIBLE);
                popover.closeIcon.setOnClickListener(this);
            }
            if (popover != null && (popover.isMeasurePopover || popover.isPopOverWithoutTitleView())) {
                popover.setPosition(0, 0);
                popover.invalidate();
            } else {
                refreshPopUpInLandscapeMode();
            }
        }
        // Clears the keypad, so digits typed for the previous field do not carry over.
        this.numericKeyboard.clear();
        this.showInputContainer(true);
        checkRemotePopUp(getContext());// To Support Remote Control
    }

    /**
     * Slides the keypad area and the measured-values button in or out together. The list and the
     * picker panel are always hidden here, so opening editing always starts on the keypad view.
     */
    void showInputContainer(boolean show) {
        Animations.animSlideView(this.inputContainer, show ? VISIBLE : GONE);
        Animations.animSlideView(this.measured_values_layout, GONE);
        Animations.animSlideView(this.img_measured_values, show ? VISIBLE : INVISIBLE);
        Animations.animSlideView(this.rl_numeric, GONE);
    }

    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl sender) {
        updateMeasurementList(sender.getGlobalMeasurementsList());
    }

    /**
     * Sets line mode. The list gets types 1, 6, 7, 8, 9 and 14, but only while a line is selected;
     * otherwise it ends up empty.
     */
    void filterDistanceMeasurement() {
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        if (measurementMgr != null) {
            this.measurementAdapter.clear();
            measurementMgr.registerChangedNotification(this);
            final List<DistanceMeasurement> result = this.measurementMgr
                    .getGlobalMeasurementsList();
            if (selectedMeasureLine != null) {
                for (int index = 0; index < result.size(); index++) {
                    if (result.get(index).getResultType() == 1 || result.get(index).getResultType() == 7
                            || result.get(index).getResultType() == 8
                            || result.get(index).getResultType() == 9
                            || result.get(index).getResultType() == 6
                            || result.get(index).getResultType() == 14)
                        measurementAdapter.add(result.get(index));
                }
            }
            measurementAdapter.notifyDataSetChanged();
            measurementList.setAdapter(measurementAdapter);
        }
        handleEmptyMeasurementList();
    }

    /**
     * Same types as filterDistanceMeasurement, but applied whatever is selected.
     */
    void filterWallDistanceMeasurement() {
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        if (measurementMgr != null) {
            this.measurementAdapter.clear();
            measurementMgr.registerChangedNotification(this);
            final List<DistanceMeasurement> result = this.measurementMgr
                    .getGlobalMeasurementsList();
            for (int index = 0; index < result.size(); index++) {
                if (result.get(index).getResultType() == 1 || result.get(index).getResultType() == 7
                        || result.get(index).getResultType() == 8
                        || result.get(index).getResultType() == 9
                        || result.get(index).getResultType() == 6
                        || result.get(index).getResultType() == 14)
                    measurementAdapter.add(result.get(index));
            }
            measurementList.setAdapter(measurementAdapter);
            measurementAdapter.notifyDataSetChanged();
        }
        handleEmptyMeasurementList();
    }

    /**
     * Sets angle mode and lists only type 4 results, whatever is selected.
     */
    void filterStairsRotationAngleDegreeMeasurement() {
        setMeasurementPopOverResult(MeasureMode.Angle.getValue());
        if (measurementMgr != null) {
            this.measurementAdapter.clear();
            measurementMgr.registerChangedNotification(this);
            final List<DistanceMeasurement> result = this.measurementMgr
                    .getGlobalMeasurementsList();
            for (int index = 0; index < result.size(); index++) {
                if (result.get(index).getResultType() == 4) {
                    measurementAdapter.add(result.get(index));
                }
            }
            measurementAdapter.notifyDataSetChanged();
            measurementList.setAdapter(measurementAdapter);
        }
        handleEmptyMeasurementList();
    }

    /**
     * Lists types 2, 3 and 10 only while a rectangle is selected. The popover result is left as
     * the previous filter set it.
     */
    void filterAreaMeasurement() {
        if (measurementMgr != null) {
            this.measurementAdapter.clear();
            measurementMgr.registerChangedNotification(this);
            final List<DistanceMeasurement> result = this.measurementMgr
                    .getGlobalMeasurementsList();
            if (selectedMeasureRectangle != null) {
                for (int index = 0; index < result.size(); index++) {
                    if (result.get(index).getResultType() == 2 || result.get(index).getResultType() == 3 || result.get(index).getResultType() == 10) {
                        measurementAdapter.add(result.get(index));
                    }
                }
            }
            measurementAdapter.notifyDataSetChanged();
            measurementList.setAdapter(measurementAdapter);
        }
        handleEmptyMeasurementList();
    }

    /**
     * Lists type 4 results only when the selected angle's side is Point1, Point2 or Point3.
     */
    void filterAngleDegreeMeasurement() {
        setMeasurementPopOverResult(MeasureMode.Angle.getValue());
        if (measurementMgr != null) {
            this.measurementAdapter.clear();
            measurementMgr.registerChangedNotification(this);
            final List<DistanceMeasurement> result = this.measurementMgr
                    .getGlobalMeasurementsList();
            if (selectedMeasureAngle != null) {
                if (selectedMeasureAngle != null && (selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.Point1) || selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.Point2) || selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.Point3))) {
                    for (int index = 0; index < result.size(); index++) {
                        if (result.get(index).getResultType() == 4) {
                            measurementAdapter.add(result.get(index));
                        }
                    }
                }
            }
            measurementAdapter.notifyDataSetChanged();
            measurementList.setAdapter(measurementAdapter);
        }
        handleEmptyMeasurementList();
    }

    /**
     * Sets line mode and lists the linear types 1, 6, 7, 8, 9 and 14 only when the selected
     * angle's side is one of the two line pairs.
     */
    protected void filterAngleLengthMeasurement() {
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        if (measurementMgr != null) {
            this.measurementAdapter.clear();
            measurementMgr.registerChangedNotification(this);
            final List<DistanceMeasurement> result = this.measurementMgr
                    .getGlobalMeasurementsList();
            if (selectedMeasureAngle != null && (selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO) ||
                    (selectedMeasureAngle.getSideSelection().equals(AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE)))) {
                for (int index = 0; index < result.size(); index++) {
                    if (result.get(index).getResultType() == 1 || result.get(index).getResultType() == 7
                            || result.get(index).getResultType() == 8
                            || result.get(index).getResultType() == 9
                            || result.get(index).getResultType() == 6
                            || result.get(index).getResultType() == 14)
                        measurementAdapter.add(result.get(index));
                }
            }
            measurementAdapter.notifyDataSetChanged();
            measurementList.setAdapter(measurementAdapter);
        }
        handleEmptyMeasurementList();
    }


    // Measure Wall, Object, Line methods
    public int getMeasurementType() {
        return measurementType;
    }

    @Override
    public void onKey(View view, NumericKeyboard.NumAction action) {
        if (editingField != null) {
            editingField.onEnteringKeyValue(view, action);
        }
    }

    /**
     * Of the Bluetooth callbacks, only connect and disconnect are handled; the rest are empty.
     */
    @Override
    public void connectivityStatusChanged(int state) {

    }

    @Override
    public void syncStarted() {

    }

    @Override
    public void syncFinished() {

    }

    @Override
    public void onMeasurementResult(DistanceMeasurement mResult) {

    }

    @Override
    public void onDeviceListChanged(ArrayList<MTBluetoothDevice> deviceList) {

    }

    @Override
    public void didReceiveGLMMeasurement(DistanceMeasurement mResult, boolean lazerOn) {

    }

    @Override
    public void didReceiveGISPicture(ThermoMeasurement measurement, byte[] data) {

    }

    @Override
    public void didReceiveGISMeasurement(ThermoMeasurement measurement) {

    }

    @Override
    public void onGISPictureProgress(int bytesReceived) {

    }

    public int getMeasurementPopOverResult() {
        return measurementPopOverResult;
    }

    public void setMeasurementPopOverResult(int measurementPopOverResult) {
        this.measurementPopOverResult = measurementPopOverResult;
    }

    /**
     * runOnUiThread runs the re-check on the main thread, or at once if already on it, because
     * checkRemotePopUp changes views.
     */
    @Override
    public void onDeviceConnected(MTBluetoothDevice device) {
        ThermalApp.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkRemotePopUp(getContext());
            }
        });
    }

    @Override
    public void onDeviceDisconnected() {
        ThermalApp.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkRemotePopUp(getContext());
            }
        });
    }

    @Override
    public void onValueFieldChange() {
        if (numericKeyboard != null) {
            numericKeyboard.clear();
        }
    }

    @Override
    public void onSelectNonFractionalFields() {
        if (rl_numeric != null) {
            rl_numeric.setVisibility(View.GONE);
            numeratorPicker.setVisibility(View.GONE);
            denominatorPicker.setVisibility(View.GONE);
            numericKeyboard.setVisibility(VISIBLE);

            if (numericKeyboard.getVisibility() == VISIBLE
                    || measured_values_layout.getVisibility() == VISIBLE) {
                rl_numeric.setVisibility(View.GONE);
                numeratorPicker.setVisibility(View.GONE);
                denominatorPicker.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSelectFractionalFields() {
        if (rl_numeric != null) {
            rl_numeric.setVisibility(VISIBLE);
            numeratorPicker.setVisibility(VISIBLE);
            denominatorPicker.setVisibility(VISIBLE);
            numericKeyboard.setVisibility(View.INVISIBLE);
            if (measured_values_layout.getVisibility() == VISIBLE) {
                rl_numeric.setVisibility(View.GONE);
                numeratorPicker.setVisibility(View.GONE);
                denominatorPicker.setVisibility(View.GONE);
            } else {
                rl_numeric.setVisibility(VISIBLE);
                numeratorPicker.setVisibility(VISIBLE);
                denominatorPicker.setVisibility(VISIBLE);
            }
        }
    }
}
