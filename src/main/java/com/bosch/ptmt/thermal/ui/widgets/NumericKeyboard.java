/*
 * Provides an on-screen numeric keypad for entering a value as text, laid out as a 3-by-4 grid of
 * tappable keys. Each tap goes from onClick to evaluateKey, which edits the shared mValue buffer
 * and tells the OnValueChangeListener, and then the OnKeyListener gets the raw action. The
 * constructor picks the key set from the app's unit settings: fraction units get a blank key where
 * other units get the decimal separator. setKeySize sizes each key from the display metrics,
 * device type and orientation. The static mContext must be set before NumAction is first used,
 * because the backspace constants look up their drawable IDs through it.
 */
package com.bosch.ptmt.thermal.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.popover.MenuValueField;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

public class NumericKeyboard extends GridLayout implements View.OnClickListener {

    /**
     * Application context kept statically so the NumAction constants can resolve drawable IDs when
     * the enum is first loaded.
     */
    private static Context mContext;

    /**
     * Each constructor overwrites both sizes from resources, but the NumAction constants copy them
     * only once, when the enum is first loaded.
     */
    private static int TEXT_SIZE_NUBERIC_SP = 25;
    private static int TEXT_SIZE_DEFAULT_SP = 15;
    private final int mKeySpacing;
    private final int mKeySpacingBottom;
    private OnKeyListener mKeyListener;
    private OnValueChangeListener mValueChangeListener;
    private MenuValueField field;
    /**
     * Text typed so far; clear() empties it, and backspace may refill it from the bound field's
     * label.
     */
    private final StringBuilder mValue = new StringBuilder();
    private char decimalSeparator;
    /**
     * Checked when choosing the landscape backspace and when sizing keys; in the constructor it is
     * still false, so keys built there use the plain Backspace.
     */
    private boolean wallObjectOrNoteSelected = false;

    private boolean isWallObjectOrNoteSelected = false;

    public int getKeyHeight() {
        return keyHeight;
    }

    private void setKeyHeight(int keyHeight) {
        this.keyHeight = keyHeight;
    }

    /**
     * Written only by setKeySize on a landscape phone, so it stays 0 on tablets and in portrait.
     */
    private int keyHeight;


    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    private int viewHeight;

    /**
     * True while mValue holds a separator, so the Dot key adds at most one.
     */
    private boolean mIsDecimal;


    public boolean isWallObjectOrNoteSelected() {
        return wallObjectOrNoteSelected;
    }

    public void setWallObjectOrNoteSelected(boolean wallObjectOrNoteSelected) {
        this.wallObjectOrNoteSelected = wallObjectOrNoteSelected;
    }

    /**
     * The keys are added only when the context is an Activity, because the unit and separator come
     * from that Activity's settings manager.
     */
    public NumericKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mKeySpacing = context.getResources().getDimensionPixelSize(R.dimen.popover_wall_keyboard_key_spacing);
        mKeySpacingBottom = context.getResources().getDimensionPixelSize(R.dimen.popover_keyboard_key_spacing_botom);
        TEXT_SIZE_NUBERIC_SP = context.getResources().getInteger(R.integer.text_size_numbers);
        TEXT_SIZE_DEFAULT_SP = context.getResources().getInteger(R.integer.text_size_default);
        // Must run before addKeyViews, since that is the first use of NumAction and the enum's
        // initializer reads mContext.
        mContext = context.getApplicationContext();
        if (context instanceof Activity) {
            AppSettings settings = ThermalApp.getSettingsManager((Activity) context).getAppSettings();
            setDecimalSeparator(settings.getDecimalSeparator());
            if (settings.getUnit().equals(Unit.ftfractin) || settings.getUnit().equals(Unit.fractin)) {
                addKeyViews(
                        NumAction.Num_7, NumAction.Num_8, NumAction.Num_9,
                        NumAction.Num_4, NumAction.Num_5, NumAction.Num_6,
                        NumAction.Num_1, NumAction.Num_2, NumAction.Num_3,
                        NumAction.Empty, NumAction.Num_0,

                        !DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext()) && wallObjectOrNoteSelected ? NumAction.Backspace_Land : NumAction.Backspace);
            } else {
                addKeyViews(
                        NumAction.Num_7, NumAction.Num_8, NumAction.Num_9,
                        NumAction.Num_4, NumAction.Num_5, NumAction.Num_6,
                        NumAction.Num_1, NumAction.Num_2, NumAction.Num_3,
                        NumAction.Dot, NumAction.Num_0,

                        !DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext()) && wallObjectOrNoteSelected ? NumAction.Backspace_Land : NumAction.Backspace);
            }
        }
    }

    public NumericKeyboard(Context context) {
        this(context, null);
    }

    public NumericKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Resets the buffer and the separator flag together so a new entry can take a separator again;
     * no listener is notified.
     */
    public void clear() {
        mValue.setLength(0);
        mIsDecimal = false;
    }

    public String getValue() {
        return mValue.toString();
    }

    /**
     * evaluateKey runs before onKey, so the key listener already sees the updated buffer and
     * listener callbacks.
     */
    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        if (tag instanceof NumAction) {
            final NumAction action = (NumAction) tag;
            evaluateKey(action);
            onKey(v, action);
        }
    }

    private void setDecimalSeparator(char decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public void setOnKeyListener(OnKeyListener listener) {
        mKeyListener = listener;
    }

    /**
     * The field is kept for the backspace fallback in evaluateKey and is passed back through
     * onBackspacePressed.
     */
    public void setOnValueChangeListener(OnValueChangeListener listener, MenuValueField field) {
        mValueChangeListener = listener;
        this.field = field;
    }

    private void onBackspacePressed(StringBuilder value, MenuValueField field) {
        if (mValueChangeListener != null) {
            mValueChangeListener.onBackspacePressed(value.toString(), field);
        }
    }

    /**
     * Inflates one key, tags it with its action so onClick can find it, and places it at the given
     * grid cell with spacing margins.
     */
    private View addKeyView(NumAction action, int column, int row) {
        final View view = View.inflate(getContext(), R.layout.grid_item_key, null);
        view.setOnClickListener(this);
        view.setTag(action);
        final TextView text = (TextView) view.findViewById(R.id.key_text);

        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, action.size());

        // On tablets the fixed size 26 (in sp, the TextView default unit) replaces the action's
        // own size.
        if (DeviceUtils.isTablet(getContext())) {
            text.setTextSize(26);
        }


        // The Dot key shows the current separator rather than its string resource, so the label
        // matches what gets typed.
        if (action.equals(NumAction.Dot) && !action.equals(NumAction.Backspace) && !action.equals(NumAction.Backspace_Land)) {
            text.setText(getDecimalSeparator());
        } else if (action.equals(NumAction.Backspace) || action.equals(NumAction.Backspace_Land)) {
            text.setText("");
            text.setBackgroundResource(action.getResourceId());

            if(DeviceUtils.isTablet(getContext())){
                // Height is in pixels, set on tablets only.
                text.setHeight(25);
            }

        } else {
            text.setText(action.getResourceId());
        }


        final LayoutParams params = new LayoutParams();
        params.leftMargin = mKeySpacing;
        params.topMargin = mKeySpacingBottom;
        params.rightMargin = mKeySpacing;
        params.bottomMargin = mKeySpacingBottom;
        params.columnSpec = spec(column);
        params.rowSpec = spec(row);
        addView(view, params);
        return view;
    }

    /**
     * Lays keys out row by row: index i goes to column i % 3 and row i / 3, so 12 keys fill four
     * rows, e.g. index 10 (Num_0) lands at column 1, row 3.
     */
    private void addKeyViews(NumAction... actions) {
        for (int i = 0; i < actions.length; i++) {
            final View view = addKeyView(actions[i], i % 3, i / 3);
            setKeySize(view);
        }
    }

    /**
     * Dot appends the separator, Empty appends nothing, and other keys append their string
     * resource; the listener is told in every case, even for Empty.
     */
    private void appendKey(NumAction action) {
        if (action.equals(NumAction.Dot)) {
            mValue.append(getDecimalSeparator());
        } else if (!action.equals(NumAction.Empty)) {
            final int resId = action.getResourceId();
            final String key = getContext().getString(resId);
            mValue.append(key);
        }
        onValueChange(mValue);
    }

    private void evaluateKey(NumAction action) {
        switch (action) {
            case Backspace:
            case Backspace_Land:
                // With text in the buffer, backspace just drops its last character.
                if (mValue.length() >= 1) {
                    mValue.setLength(mValue.length() - 1);
                } else {

                    // With an empty buffer, the active label's text is loaded and shortened. A
                    // trailing prime mark makes it drop two characters, the mark and the digit
                    // before it. For example, 12′ becomes 1.
                    if (field != null) {
                        if (field.getActiveField().equals(field.getValueLabel1())) {
                            mValue.append(field.getValueLabel1().getText());
                            if (mValue.length() >= 1) {
                                if (mValue.toString().endsWith("′"))
                                    mValue.setLength(mValue.length() - 2);
                                else
                                    mValue.setLength(mValue.length() - 1);
                            }
                        } else if (field.getActiveField().equals(field.getValueLabel2())) {
                            mValue.append(field.getValueLabel2().getText());
                            if (mValue.length() >= 1) {
                                if (mValue.toString().endsWith("″"))
                                    mValue.setLength(mValue.length() - 2);
                                else
                                    mValue.setLength(mValue.length() - 1);
                            }
                        } else {
                            mValue.append(field.getValueLabel().getText());
                            if (mValue.length() >= 1) {
                                mValue.setLength(mValue.length() - 1);
                            }
                        }

                    }
                }

                // Recomputed after every delete so the Dot key works again once the separator is
                // gone.
                mIsDecimal = mValue.indexOf(getDecimalSeparator().toString()) >= 0;
                onBackspacePressed(mValue, field);
                break;

            case Dot:
                // Allows one separator per entry. clear() and backspace reset this.
                if (!mIsDecimal) {
                    mIsDecimal = true;
                    appendKey(action);
                }
                break;
            default:
                appendKey(action);
                break;
        }
    }

    private CharSequence getDecimalSeparator() {
        // A char value of 0 means no separator was set, so the keyboard falls back to the decimal
        // string resource.
        if (decimalSeparator != 0) {
            return "" + decimalSeparator;
        }
        return getContext().getString(NumAction.Dot.getResourceId());
    }

    private void onEnter() {
        if (mValueChangeListener != null) {
            mValueChangeListener.onEnter();
        }
    }

    private void onKey(View view, NumAction action) {
        if (mKeyListener == null) {
            return;
        }
        mKeyListener.onKey(view, action);
    }

    private void onValueChange(StringBuilder value) {
        if (mValueChangeListener != null) {
            mValueChangeListener.onValueChange(value.toString());
        }
    }

    /**
     * Rebuilds the full key set with the decimal key whatever the unit, adding these views to any
     * already present.
     */
    public void setKeyWidth() {

        addKeyViews(
                NumAction.Num_7, NumAction.Num_8, NumAction.Num_9,
                NumAction.Num_4, NumAction.Num_5, NumAction.Num_6,
                NumAction.Num_1, NumAction.Num_2, NumAction.Num_3,
                NumAction.Dot, NumAction.Num_0,
                !DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext()) && wallObjectOrNoteSelected ? NumAction.Backspace_Land : NumAction.Backspace);
    }


    /**
     * Portrait phones get 68% of the screen width split over three columns. For example, at 1080
     * px width, 1080*68/100/3 = 244 px per key.
     */
    private void setKeySize(View view) {
        if (!DeviceUtils.isLandscape(getContext()) && !DeviceUtils.isTablet(getContext())) {
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            params.width = metrics.widthPixels * 68 / 100 / 3;
            view.setLayoutParams(params);
        } else {
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int displayWidth = metrics.widthPixels;
            int displayHeigh = metrics.heightPixels;

            int wallWidth = getContext().getResources().getDimensionPixelSize(R.dimen.popover_wall_view_width);

            if (DeviceUtils.isTablet(getContext())) {
                params.width = wallWidth * 80 / 100 / 3;
            } else if (DeviceUtils.isLandscape(getContext())) {

                // Uses the longer side as width in case the reported metrics are still in portrait
                // order.
                if (metrics.widthPixels < metrics.heightPixels) {

                    displayWidth = metrics.heightPixels;
                    displayHeigh = metrics.widthPixels;
                }


                // The key height divisor depends on the scaled density. For example, a 1080 px
                // short side at density 2.75 gives 1080/5.9 = 183 px.
                if (metrics.scaledDensity < 2.0f) {
                    params.height = displayHeigh / 7;
                } else if (metrics.scaledDensity <= 3) {
                    if (metrics.scaledDensity == 3) {
                        params.height = (int) (displayHeigh / 6.3);
                    } else
                        params.height = (int) (displayHeigh / 5.9);
                }

                else if (metrics.scaledDensity < 4){
                    params.height = (int) (displayHeigh/ 5.7);
                }else {
                    params.height = (int) (displayHeigh / 6.2);
                }



                // With a wall object or note selected, keys take 75% of the width over three
                // columns (2340 px gives 585 px). Otherwise the 67% share is scaled by 75% again:
                // 2340*67/100*75/100/3 = 391 px.
                if (wallObjectOrNoteSelected) {
                    params.width = displayWidth * 75 / 100 / 3;
                    if (metrics.scaledDensity == 3.5) {
                        params.height = (int) (displayHeigh / 5.5);
                    } else
                        params.height = displayHeigh / 6;
                } else {
                    params.width = displayWidth * 67 / 100 * 75 / 100 / 3;
                }

                setKeyHeight(params.height);
            } else {
                // On a landscape tablet, 75% of the wall popover width is split over three
                // columns.
                params.width = wallWidth * 75 / 100 / 3;
            }
            view.setLayoutParams(params);
        }
    }

    /**
     * Pairs each key with its text size and the resource it shows: a string for text keys, a
     * drawable looked up by name for the two backspace keys, and 0 for None.
     */
    public enum NumAction {
        Num_0(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_0),
        Num_1(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_1),
        Num_2(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_2),
        Num_3(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_3),
        Num_4(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_4),
        Num_5(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_5),
        Num_6(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_6),
        Num_7(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_7),
        Num_8(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_8),
        Num_9(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_9),
        Dot(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_decimal),
        Empty(TEXT_SIZE_NUBERIC_SP, R.string.none),
        Backspace(TEXT_SIZE_NUBERIC_SP, mContext.getResources().getIdentifier("backspace", "drawable", mContext.getPackageName())),
        Backspace_Land(TEXT_SIZE_NUBERIC_SP, mContext.getResources().getIdentifier("btn_backspace_land", "drawable", mContext.getPackageName())),
        None(TEXT_SIZE_DEFAULT_SP, 0);

        NumAction(int size, int resId) {
            this.size = size;
            this.resId = resId;
        }

        int getResourceId() {
            return resId;
        }

        int size() {
            return size;
        }

        private final int size;
        private final int resId;

    }

    /**
     * onEnter and onBackspacePressed are sent only when a value listener is set; onEnter is fired
     * only by the private onEnter method, which nothing in this class calls.
     */
    public static interface OnValueChangeListener {
        void onValueChange(String value);

        void onEnter();

        void onBackspacePressed(String value, MenuValueField field);
    }

    public static interface OnKeyListener {
        void onKey(View view, NumAction action);
    }
}
