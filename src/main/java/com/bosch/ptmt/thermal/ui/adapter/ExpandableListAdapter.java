/*
 * Binds a calculator model's groups and their item rows to an expandable list and turns user edits
 * into calls on an OnSaveCalculatorChanges listener. Each group row shows an editable name, a
 * quantity-unit button and the summed area of its items. Each child row shows a name, width,
 * height, quantity and the row's area, formatted through the current AppSettings unit. State is
 * shared through static fields: groupViewHolder and childViewHolder always point at the most
 * recently bound holders, and the quantity popup writes labels through them. sGrpPos and sChildpos
 * record the last focused position, which the popup and onOrientationChanged use. Many touch
 * handlers call the listener without a null check, so it must be set before rows receive input.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.AreaCalculatorItemType;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.Converter;
import com.bosch.ptmt.thermal.model.ItemCalculator;
import com.bosch.ptmt.thermal.model.ItemCalculatorGroup;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

/**
 * Registers as a settings listener so that a unit change swaps appSettings and redraws every row
 * with the new formatting.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter implements AppSettings.OnSettingsChangedListener {
    private static final String TAG = ExpandableListAdapter.class.getName();
    private static final String STATE_POPUP_OPEN = "POPUP_OPEN";
    private static final String STATE_POPUP_OPEN_DETAIL = "POPUP_DETAIL";
    private static final String STATE_POSITION = "POSITION";
    /**
     * Child index recorded whenever a child name field gains or loses focus; onOrientationChanged
     * reads it together with sGrpPos. Being static, it is shared by all adapter instances.
     */
    private static int sChildpos;
    private CalculatorModel calculator;
    private AreaCalculatorItemType itemType;
    /**
     * Group index of the last focused group or child name field, or of the last clicked quantity
     * button. The popup passes it to onEditQuantity as the target group, and onOrientationChanged
     * uses it for the child commit.
     */
    public static int sGrpPos;
    String rowName = "";
    String grpName = "";
    ListView list;
    /**
     * Sum of item areas for whichever group getGroupView bound most recently. calculate() forwards
     * this value as the group total, so it reflects the last drawn group, not necessarily the
     * group being calculated.
     */
    private double areaOfEachGroup = 0.0;
    private Context mContext;
    /**
     * Refreshed from appSettings at the start of each child bind; it selects between the
     * feet/inch-fraction display and plain decimal display.
     */
    private Converter converter;
    /**
     * Unit label placed after width and height and used in the "/unit²" quantity label.
     */
    private String unit;
    private AppSettings appSettings;
    /**
     * Starts false; while false, every group bind pushes the model's open or closed state to the
     * listener. The expand arrow sets it to true, and nothing in this class sets it back.
     */
    private boolean isExpandBtnClicked = false;
    /**
     * Public flag set by onSettingsChanged; this class only writes it.
     */
    public boolean unitChanged = false;
    private View currentView;
    /**
     * Set by a delete click so that the focus-loss commits of name and quantity fields are skipped
     * for a row that is being removed. Any of those fields gaining focus clears it again.
     */
    private boolean isDeleteClicked = false;
    /**
     * Public flag set from outside. While true, a name field that gains focus drops it at once,
     * and touching the quantity button clears its focus.
     */
    public boolean isKeyboardOpen = false;
    /**
     * Holder of the group row bound most recently. Child icon touches clear focus from its name
     * field, getChildView compares its quantity text, and popup choices write their label into it.
     */
    public static GroupViewHolder groupViewHolder;
    /**
     * Holds the holder of the child row bound most recently. The quantity popup writes through
     * it.
     */
    private static ChildViewHolder childViewHolder;
    /**
     * Set through setScrolling; the next recycled child bind reads it to drop focus and hide the
     * keyboard, then resets it to false.
     */
    private boolean scrolling = false;
    /**
     * A new popup is built on every quantity button click; the preset handlers dismiss the current
     * one.
     */
    private PopupWindow popupWindowQuantity;
    private TextView txt_pieces;
    private TextView txt_litres;
    private TextView txt_pounds;
    private TextView txt_kg;
    private TextView txt_tons;
    /**
     * Own-quantity field of the popup most recently opened; it is static, so other classes can
     * reach it.
     */
    public static EditText edit_quantity;
    private String foot = "";
    private String inch = "";
    private String fraction = "";
    public static String get_own_quantity;
    /**
     * Group name field whose focus last changed; onOrientationChanged commits its text.
     */
    private View currentGroupFocusView;
    /**
     * Group index recorded with currentGroupFocusView and bounds-checked in onOrientationChanged
     * before use.
     */
    private int groupFocusPos;
    /**
     * Child name field whose focus last changed; committed by onOrientationChanged using sGrpPos
     * and sChildpos.
     */
    private View currentChildFocusView;
    TextView measured;

    /**
     * Callbacks through which the host stores edits, manages expand state, the keyboard and the
     * custom input view; the adapter itself changes the model only for quantities and the modified
     * flag.
     */
    public interface OnSaveCalculatorChanges {
        void onCreateGroupName(int groupPosition, String grpName);

        void onEditGroupName(List<ItemCalculatorGroup> groupList, int currentGrpPosition, String grpName);

        void onDeleteCalculatorGroupRow(int GroupPosition);

        void onExpandCollapseGroupRow(int groupPosition);

        void onEditChildItemName(List<ItemCalculatorGroup> childItemList, int currentGrpPosition, int currentPosition, String itemName);

        void onCreateCalculatorChildRow(int currentGrpPosition, int currentPosition);

        void onDeleteCalculatorChildRow(int currentGrpPosition, int currentPosition);

        /**
         * Receives the field to edit and which of name-next, width, height or quantity was chosen;
         * the name field's Next/Done action passes the row's next-focus field here as the width
         * field.
         */
        void onEditChildRowItem(int currentGrpPosition, int currentPosition, EditText value, AreaCalculatorItemType itemType);

        void onEditSaveChanges(String groupTitle, String quantityValue, ItemCalculatorGroup subUnit);

        void saveCalculatorGroupArea(int update, double area);

        /**
         * Called by calculate() with the row's raw values, the computed area and the current
         * areaOfEachGroup.
         */
        void createChildItemName(int groupPosition, int childPosition, String itemName, String width, String height, double quantity, double area, double groupTotalArea, boolean isShowKeyboard);

        /**
         * Touch handlers pass false; the width, height and quantity handlers pass true again 150
         * ms later, and the name field's Next/Done action passes true at once.
         */
        void shouldDismissBeCalled(boolean shouldDismiss);

        void expandGroupRow(int groupPosition);

        void collapseGroupRow(int groupPosition);

        /**
         * The popup presets call this with a null EditText, the chosen preset string and the
         * group's user-defined quantity.
         */
        void onEditQuantity(EditText group_quantity, String quantityValue, String currentValue, int groupPosition, ItemCalculatorGroup subUnit);

        void onEditQuantityForUserDefined(EditText group_quantity, String quantityValue, String currentValue, int groupPosition, ItemCalculatorGroup subUnit);

        void UpdateViewOnActionBarClick();

        /**
         * Icon clicks, name touches and quantity-button clicks pass true; width, height and
         * quantity touches and the name Next/Done action pass false.
         */
        void onKeyboardToggle(boolean shouldHalt);

        /**
         * Invoked when the popup's own-quantity field is touched.
         */
        void showCalculator();
    }

    /**
     * Listener for all edits; null until setOnSaveCalculatorChanges is called.
     */
    private OnSaveCalculatorChanges saveCalculatorChanges;

    public void setOnSaveCalculatorChanges(OnSaveCalculatorChanges saveCalculatorChanges) {
        this.saveCalculatorChanges = saveCalculatorChanges;
    }

    /**
     * appSettings is loaded only for an Activity context; with any other context it stays null
     * until onSettingsChanged supplies it, and the binding code reads it directly.
     */
    public ExpandableListAdapter(CalculatorModel calculator, Context mContext, String unit) {
        this.mContext = mContext;
        this.unit = unit;
        this.calculator = calculator;

        if (mContext instanceof Activity) {
            appSettings = ThermalApp.getSettingsManager((Activity) mContext).getAppSettings();
        }
    }

    @Override
    public Object getChild(int groupPosition, int ChildPosition) {
        // Positions go straight into the model lists, so a stale position throws
        // IndexOutOfBoundsException.
        return this.calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(ChildPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position doubles as the id, which matches hasStableIds() returning false.
        return childPosition;
    }

    @Override
    public View getChildView(final int grpPosition, final int ChildPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ItemCalculator child = (ItemCalculator) getChild(grpPosition, ChildPosition);

        // The holder is stored as the view's tag so that later recycled binds can skip the
        // findViewById lookups.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_layout_calculator_child, null);

            // Replaces the static holder on every inflation and, below, on every recycle, so it
            // always refers to the row bound last.
            childViewHolder = new ChildViewHolder();

            childViewHolder.itemName = (EditText) convertView.findViewById(R.id.itemName);
            childViewHolder.itemWidth = (EditText) convertView.findViewById(R.id.valueLabelWidth);
            childViewHolder.itemHeight = (EditText) convertView.findViewById(R.id.valueLabelHeight);
            childViewHolder.itemQty = (EditText) convertView.findViewById(R.id.valueLabelQty);
            childViewHolder.itemArea = (TextView) convertView.findViewById(R.id.itemArea);
            childViewHolder.unitLabelArea = (TextView) convertView.findViewById(R.id.unitLabelArea);
            childViewHolder.unitLabelWidth = (TextView) convertView.findViewById(R.id.unitLabelWidth);
            childViewHolder.unitLabelHeight = (TextView) convertView.findViewById(R.id.unitLabelHeight);
            childViewHolder.unitLabelQty = (TextView) convertView.findViewById(R.id.unitLabelQty);
            childViewHolder.icon_create_item = (ImageView) convertView.findViewById(R.id.icon_create_row);
            childViewHolder.icon_delete_item = (ImageView) convertView.findViewById(R.id.icon_delete_row);

            convertView.setTag(childViewHolder);
        } else {
            // ExpandableListView is a ListView, so the cast holds. When a row is recycled during a
            // scroll with no selected item, focus moves to the list and the keyboard hides, so an
            // edit field that scrolled away does not keep receiving input.
            childViewHolder = (ChildViewHolder) convertView.getTag();
            ListView itemListView = (ListView) parent;
            if (itemListView.getSelectedItemPosition() == ListView.INVALID_POSITION && scrolling) {
                parent.requestFocus();
                hideSoftKeyboard(convertView);
            }
        }

        // These finals stay tied to this row. The static childViewHolder may point to another row
        // by the time a listener fires; the width handler uses rowHolder, while the height and
        // quantity handlers and the name Next action read the static holder at event time.
        final View tempConvertView = convertView;
        final ChildViewHolder rowHolder = childViewHolder;

        // Clearing the flag here limits the focus reset above to the first recycled bind after
        // setScrolling(true).
        setScrolling(false);

        // isDeleteClicked is raised before the delete call so that the focus loss caused by
        // removing the row does not write its name or quantity back.
        childViewHolder.icon_delete_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCalculatorChanges.onKeyboardToggle(true);
                isDeleteClicked = true;
                deleteChildRow(grpPosition, ChildPosition);
            }
        });

        // Returning false lets the click listener still fire. Clearing focus from the group name
        // runs that field's focus-loss commit before the delete.
        childViewHolder.icon_delete_item.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                groupViewHolder.groupName.clearFocus();
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                return false;
            }
        });

        childViewHolder.icon_create_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCalculatorChanges.onKeyboardToggle(true);
                createChildRow(grpPosition, ChildPosition);
            }
        });

        childViewHolder.icon_create_item.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                groupViewHolder.groupName.clearFocus();
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                return false;
            }
        });

        // A null name is shown as an empty field.
        if (null != child.getName())
            childViewHolder.itemName.setText(child.getName());
        else
            childViewHolder.itemName.setText("");

        if (null != appSettings)
            converter = appSettings.getUnit();

        // In the fraction units the stored width is parsed and converted from millimetres to the
        // display unit. If convertDouble yields -1, the parsed number is used directly; a
        // ParseException leaves width at 0. A non-positive value leaves foot, inch and fraction
        // empty, so the field shows a single space from the "%s%s %s" pattern.
        if (child.getWidth().length() > 0) {
            if (converter.equals(Unit.ftfractin) || converter.equals(Unit.fractin)) {
                double width = 0.0;
                try {
                    width = MathUtils.convertDouble(appSettings.getUnitFormatter().parse(child.getWidth()));
                    if (width == -1) {
                        width = (double) appSettings.getUnitFormatter().parse(child.getWidth());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                double decimalValue = converter.fromMillimeter(width, 1);
                setFootInchFractions(converter, decimalValue);
                childViewHolder.itemWidth.setText(String.format("%s%s %s", foot, inch, fraction));
            } else {
                double decimalValue = numberConvertor(child.getWidth());
                childViewHolder.itemWidth.setText(convertDoubleValue(decimalValue, false));
            }
        } else
            childViewHolder.itemWidth.setText("");

        // Height follows exactly the same parsing and display rules as width above.
        if (child.getHeight().length() > 0) {
            if (converter.equals(Unit.ftfractin) || converter.equals(Unit.fractin)) {
                double height = 0.0;
                try {
                    height = MathUtils.convertDouble(appSettings.getUnitFormatter().parse(child.getHeight()));
                    if (height == -1) {
                        height = (double) appSettings.getUnitFormatter().parse(child.getHeight());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                double decimalValue = converter.fromMillimeter(height, 1);
                setFootInchFractions(converter, decimalValue);
                childViewHolder.itemHeight.setText(String.format("%s%s %s", foot, inch, fraction));
            } else {
                double decimalValue = numberConvertor(child.getHeight());
                childViewHolder.itemHeight.setText(convertDoubleValue(decimalValue, false));
            }
        } else
            childViewHolder.itemHeight.setText("");

        childViewHolder.itemQty.setText(MathUtils.formatValue(child.getQuantity(), false, appSettings));

        // Records which field and position last had focus. On focus loss, unless a delete is under
        // way, the trimmed text goes to the listener first and is then compared with the model
        // name; because the comparison runs after the call, it sees whatever the listener left in
        // the model.
        childViewHolder.itemName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                currentChildFocusView = view;
                sGrpPos = grpPosition;
                sChildpos = ChildPosition;
                if (hasFocus)
                    isDeleteClicked = false;

                if (!hasFocus && !isDeleteClicked) {
                    EditText childItemName = (EditText) view;

                    if (saveCalculatorChanges != null)
                        saveCalculatorChanges.onEditChildItemName(calculator.getItemCalculatorGroups(), grpPosition, ChildPosition, childItemName.getText().toString().trim());
                    if (!calculator.getItemCalculatorGroups().get(grpPosition).getItemCalculators().get(ChildPosition).getName().equals(childItemName.getText().toString().trim()))
                        calculator.setModified(true);
                }
                // While the keyboard is flagged open, a name field that gains focus gives it up
                // immediately.
                if (hasFocus && isKeyboardOpen) {
                    currentChildFocusView.clearFocus();
                }
            }
        });

        // Shows the soft keyboard explicitly and returns false, so the EditText still handles the
        // touch and places the cursor.
        childViewHolder.itemName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                saveCalculatorChanges.onKeyboardToggle(true);
                showKeyBoardAtView(v, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });

        // On Next or Done, commits the name and hands the row's next-focus field (found through
        // nextFocusForwardId within this row) to the listener as the width field, then hides the
        // soft keyboard. Other actions return false, so the framework handles them.
        childViewHolder.itemName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                int id = childViewHolder.itemName.getNextFocusForwardId();
                EditText nextField = (EditText) tempConvertView.findViewById(id);
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    saveCalculatorChanges.shouldDismissBeCalled(true);

                    if (saveCalculatorChanges != null) {
                        EditText childItemName = (EditText) v;
                        if (saveCalculatorChanges != null)
                            saveCalculatorChanges.onEditChildItemName(calculator.getItemCalculatorGroups(), grpPosition, ChildPosition, childItemName.getText().toString().trim());
                        saveCalculatorChanges.onKeyboardToggle(false);
                        itemType = AreaCalculatorItemType.itemWidth;
                        if (saveCalculatorChanges != null)
                            saveCalculatorChanges.onEditChildRowItem(grpPosition, ChildPosition, nextField, itemType);
                        hideSoftKeyboard(v);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Returning true consumes the touch, so the EditText never takes focus and the system
        // keyboard stays hidden; the listener receives the field for input instead. The other
        // three fields get the unfocused background, and shouldDismissBeCalled is set to false and
        // then back to true after 150 ms on the thread that handled the touch.
        childViewHolder.itemWidth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                rowHolder.itemHeight.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                rowHolder.itemQty.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                rowHolder.itemName.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));

                hideSoftKeyboard(v);
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.onKeyboardToggle(false);

                Handler handler = new Handler();

                final Runnable mRunnable1 = new Runnable() {
                    public void run() {
                        saveCalculatorChanges.shouldDismissBeCalled(true);
                    }
                };
                handler.postDelayed(mRunnable1, 150);
                itemType = AreaCalculatorItemType.itemWidth;

                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditChildRowItem(grpPosition, ChildPosition, (EditText) v, itemType);

                return true;
            }
        });


        // Same flow as the width handler, marking the field as height; it reads the static
        // childViewHolder at touch time for the backgrounds it resets.
        childViewHolder.itemHeight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                hideSoftKeyboard(v);

                childViewHolder.itemWidth.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                childViewHolder.itemQty.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                childViewHolder.itemName.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));

                saveCalculatorChanges.shouldDismissBeCalled(false);

                Handler handler = new Handler();

                final Runnable mRunnable1 = new Runnable() {
                    public void run() {
                        saveCalculatorChanges.shouldDismissBeCalled(true);
                    }
                };
                handler.postDelayed(mRunnable1, 150);
                saveCalculatorChanges.onKeyboardToggle(false);
                itemType = AreaCalculatorItemType.itemHeight;

                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditChildRowItem(grpPosition, ChildPosition, (EditText) v, itemType);

                return true;
            }
        });


        // Same flow as the width handler, marking the field as quantity.
        childViewHolder.itemQty.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard(v);
                childViewHolder.itemWidth.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                childViewHolder.itemHeight.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                childViewHolder.itemName.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                saveCalculatorChanges.shouldDismissBeCalled(false);

                Handler handler = new Handler();

                final Runnable mRunnable1 = new Runnable() {
                    public void run() {
                        saveCalculatorChanges.shouldDismissBeCalled(true);
                    }
                };
                handler.postDelayed(mRunnable1, 150);
                saveCalculatorChanges.onKeyboardToggle(false);
                itemType = AreaCalculatorItemType.itemQty;

                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditChildRowItem(grpPosition, ChildPosition, (EditText) v, itemType);

                return true;
            }
        });

        // The three size checks guard against a row or group deleted since this row was bound. On
        // focus loss with non-blank text, the parsed quantity is compared with the model value to
        // set the modified flag and is then stored; blank text leaves the model unchanged.
        childViewHolder.itemQty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    isDeleteClicked = false;
                if (calculator.getItemCalculatorGroups().size() != 0)
                    if (calculator.getItemCalculatorGroups().size() - 1 >= grpPosition)
                        if (calculator.getItemCalculatorGroups().get(grpPosition).getItemCalculators().size() - 1 >= ChildPosition) {
                            if (!hasFocus && !isDeleteClicked) {
                                EditText childQuantity = (EditText) view;
                                if (!childQuantity.getText().toString().trim().equals("")) {
                                    if (calculator.getItemCalculatorGroups().get(grpPosition).getItemCalculators().get(ChildPosition).getQuantity() != quantityConverter(childQuantity.getText().toString().trim()))
                                        calculator.setModified(true);
                                    if (childQuantity.getText().toString().trim().length() > 0)
                                        calculator.getItemCalculatorGroups().get(grpPosition).getItemCalculators().get(ChildPosition).setQuantity(quantityConverter(childQuantity.getText().toString().trim()));
                                }
                            } else {
                                EditText childQuantity = (EditText) view;
                            }
                        }
            }
        });
        // Every key event writes the field's current text to the model; blank text stores a
        // quantity of 1. Back also clears focus, which triggers the focus-loss commit above.
        // Returning false lets the EditText still process the key.
        childViewHolder.itemQty.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                EditText childQuantity = (EditText) view;
                if (childQuantity.getText().toString().trim().length() > 0)
                    calculator.getItemCalculatorGroups().get(grpPosition).getItemCalculators().get(ChildPosition).setQuantity(quantityConverter(childQuantity.getText().toString().trim()));
                else
                    calculator.getItemCalculatorGroups().get(grpPosition).getItemCalculators().get(ChildPosition).setQuantity(1);
                if (i == KeyEvent.KEYCODE_BACK)
                    childQuantity.clearFocus();
                return false;
            }
        });
        // On Done, non-blank text is stored and marks the model modified, then calculate() reports
        // the row without asking for the keyboard. Any action returns true, so the IME never falls
        // back to the default handling.
        childViewHolder.itemQty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    EditText childQuantity = (EditText) v;
                    if (childQuantity.getText().toString().trim().length() > 0) {
                        calculator.getItemCalculatorGroups().get(grpPosition).getItemCalculators().get(ChildPosition).setQuantity(quantityConverter(childQuantity.getText().toString().trim()));
                        calculator.setModified(true);
                    }
                    calculate(grpPosition, ChildPosition, false);
                    childQuantity.clearFocus();
                    hideSoftKeyboard(v);
                }
                return true;
            }
        });

        // Area stays 0 unless width and height are non-empty and the formatted quantity is not
        // empty; a NumberFormatException from calculateArea is logged and also gives 0.
        double area = 0;

        if (child.getWidth().length() > 0 && child.getHeight().length() > 0 && !MathUtils.formatValue(child.getQuantity(), false, appSettings).equals("")) {

            try {
                area = MathUtils.calculateArea(child, appSettings);
            } catch (NumberFormatException exception) {
                Log.e(TAG, "NumberFormatException: ", exception);
            }
        }

        childViewHolder.itemArea.setText(MathUtils.formatValue(area, appSettings));

        // A zero area is drawn in dark grey, any other area in light blue.
        childViewHolder.itemArea.setTextColor(ContextCompat.getColor(mContext, area == 0.0 ? R.color.bosch_dark_grey : R.color.blue_light));

        // Every branch below sets the same text: the group's quantity string cut to its first four
        // characters, then "/", the unit and a superscript two. For example, a quantity "abcdef"
        // with unit "m" gives "abcd/m²"; an empty quantity gives "/m²".
        if (groupViewHolder.quantity.getText().equals(mContext.getResources().getString(R.string.qty)) && !calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().isEmpty()
                && calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().length() > 0 && !calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().equals("")) {
            if (DeviceUtils.isTablet(mContext)) {
                if (calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().length() >= 4)
                    childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().substring(0, 4) + "/" + unit + "" + "\u00B2");
                else
                    childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups().get(grpPosition).getQuantity() + "/" + unit + "" + "\u00B2");
            } else {
                if (calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().length() > 0) {
                    if (calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().length() >= 4)
                        childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().substring(0, 4) + "/" + unit + "" + "\u00B2");
                    else
                        childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups().get(grpPosition).getQuantity() + "/" + unit + "" + "\u00B2");
                }
            }
        } else {
            if (calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().length() >= 4)
                childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().substring(0, 4) + "/" + unit + "" + "\u00B2");
            else
                childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups().get(grpPosition).getQuantity() + "/" + unit + "" + "\u00B2");
        }

        // On this path the area unit label shows the group quantity cut to four characters; the
        // else path shows the full quantity string, which may be empty.
        if (groupViewHolder.quantity.getText() != mContext.getResources().getString(R.string.qty) && !calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().isEmpty()) {
            if (calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().length() > 0) {
                if (DeviceUtils.isTablet(mContext)) {
                    if (calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().length() >= 4)
                        childViewHolder.unitLabelArea.setText(calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().substring(0, 4));
                    else
                        childViewHolder.unitLabelArea.setText(calculator.getItemCalculatorGroups().get(grpPosition).getQuantity());
                } else {
                    if (calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().length() >= 4)
                        childViewHolder.unitLabelArea.setText(calculator.getItemCalculatorGroups().get(grpPosition).getQuantity().substring(0, 4));
                    else
                        childViewHolder.unitLabelArea.setText(calculator.getItemCalculatorGroups().get(grpPosition).getQuantity());
                }
            }

        } else {
            childViewHolder.unitLabelArea.setText(calculator.getItemCalculatorGroups().get(grpPosition).getQuantity());
        }

        childViewHolder.unitLabelHeight.setText(unit);
        childViewHolder.unitLabelWidth.setText(unit);

        // Stores the current index in the item on every bind, so it follows deletions and
        // insertions once rows are redrawn.
        child.setPosition(ChildPosition);

        return tempConvertView;
    }

    /**
     * Fills foot, inch and fraction, which the caller reads straight afterwards to build the field
     * text. All three are reset first, so a non-positive value or any other converter leaves them
     * empty.
     */
    private void setFootInchFractions(Converter converter, double decimalValue) {
        String fractions;
        foot = "";
        inch = "";
        fraction = "";
        if (decimalValue > 0) {
            if (converter == Unit.fractin) {
                // Inch-fraction mode takes whole inches from the first element and the fraction
                // from the second, if there is one that is not null.
                String[] fractionParts = appSettings.fractionalInchesArray(decimalValue);
                inch = fractionParts[0];
                if (fractionParts.length > 1 && fractionParts[1] != null) {
                    fraction = fractionParts[1];
                }
            } else if (converter == Unit.ftfractin) {
                // Feet mode prints the whole feet with a prime mark, rescales the leftover feet by
                // the inch and foot factors into inches, and then splits the "whole fraction" text
                // at spaces. For example, 5.5 gives "5′" followed by the inch text of the 0.5-foot
                // remainder.
                int wholeNumFeet = (int) decimalValue;
                foot = String.format(Locale.US, "%d\u2032", wholeNumFeet);
                decimalValue = (decimalValue - wholeNumFeet) / Unit.ft.getFactor() * Unit.in.getFactor();
                fractions = appSettings.fractionalInches(decimalValue);
                String[] value = fractions.split(" ");
                inch = value[0];
                if (value.length > 1)
                    fraction = value[1];
            }
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.calculator.getItemCalculatorGroups().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.calculator.getItemCalculatorGroups().size();
    }

    /**
     * Only delegates to the base class; expand state is tracked in the model and by the listener.
     */
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Builds or recycles a group row, syncs its expand state to the listener, wires the name,
     * arrow, delete and quantity controls, and sums the areas of the group's items for display.
     */
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final ItemCalculatorGroup buttonGroup = (ItemCalculatorGroup) getGroup(groupPosition);
        // Records the group's current index in the model item on every bind.
        buttonGroup.setGroupPosition(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_layout_calculator_group, null);

            // Replaces the static holder; child binds and the quantity popup read whichever group
            // row was bound last.
            groupViewHolder = new GroupViewHolder();

            groupViewHolder.icon_delete_group = (ImageView) convertView.findViewById(R.id.icon_delete_group);
            groupViewHolder.groupName = (EditText) convertView.findViewById(R.id.group_name);
            groupViewHolder.groupArea = (TextView) convertView.findViewById(R.id.group_area);
            groupViewHolder.quantity = (Button) convertView.findViewById(R.id.btn_quantity);
            groupViewHolder.unitLabel = (TextView) convertView.findViewById(R.id.groupAreaUnitLabel);
            groupViewHolder.show_expand_view = (ImageView) convertView.findViewById(R.id.show_expand_view);

            groupViewHolder.groupName.setFocusable(true);

            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        // Until the arrow has been clicked once, each bind asks the listener to expand or collapse
        // according to the model's open flag.
        if (!isExpandBtnClicked) {
            if (calculator.getItemCalculatorGroups().get(groupPosition).isGroupOpen()) {
                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.expandGroupRow(groupPosition);
            } else {
                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.collapseGroupRow(groupPosition);
            }
        }

        // An out-of-range index only prints the stack trace and leaves the recycled name and arrow
        // icon as they were.
        try {
            groupViewHolder.groupName.setText(buttonGroup.getGroupName());
            groupViewHolder.show_expand_view.setImageResource(calculator.getItemCalculatorGroups().get(groupPosition).isGroupOpen() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // On focus loss without a pending delete, the trimmed title goes to the listener and is
        // compared with the model to set the modified flag. groupFocusPos is kept for
        // onOrientationChanged.
        groupViewHolder.groupName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                currentGroupFocusView = view;
                sGrpPos = groupPosition;
                groupFocusPos = groupPosition;
                if (hasFocus)
                    isDeleteClicked = false;

                if (!hasFocus && !isDeleteClicked) {
                    EditText groupTitle = (EditText) view;

                    if (saveCalculatorChanges != null)
                        saveCalculatorChanges.onEditGroupName(calculator.getItemCalculatorGroups(), groupPosition, groupTitle.getText().toString().trim());

                    if (!calculator.getItemCalculatorGroups().get(groupPosition).getGroupName().equals(groupTitle.getText().toString().trim()))
                        calculator.setModified(true);
                }

                if (hasFocus && isKeyboardOpen)
                    currentGroupFocusView.clearFocus();
            }
        });

        groupViewHolder.groupName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                saveCalculatorChanges.onKeyboardToggle(true);
                showKeyBoardAtView(v, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });

        // Done commits the title and hides the keyboard; other actions are left to the framework.
        groupViewHolder.groupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (saveCalculatorChanges != null) {
                        EditText groupTitle = (EditText) v;

                        if (saveCalculatorChanges != null)
                            saveCalculatorChanges.onEditGroupName(calculator.getItemCalculatorGroups(), groupPosition, groupTitle.getText().toString().trim());

                        hideSoftKeyboard(v);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Marks the arrow as used, which stops the automatic expand and collapse syncing in later
        // binds.
        groupViewHolder.show_expand_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isExpandBtnClicked = true;
                saveCalculatorChanges.onKeyboardToggle(true);
                expandCollapseGroup(groupPosition);
            }
        });

        groupViewHolder.show_expand_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                groupViewHolder.groupName.clearFocus();
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                return false;
            }
        });

        // The flag stops the group name's focus-loss commit from writing back a group that is
        // being deleted.
        groupViewHolder.icon_delete_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDeleteClicked = true;
                saveCalculatorChanges.onKeyboardToggle(true);
                deleteGroup(groupPosition);
            }
        });

        groupViewHolder.icon_delete_group.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                return false;
            }
        });

        // An empty quantity shows the placeholder string instead.
        if (!buttonGroup.getQuantity().isEmpty())
            groupViewHolder.quantity.setText(buttonGroup.getQuantity());
        else
            groupViewHolder.quantity.setText(R.string.qty);

        // Hides the keyboard and records this group in sGrpPos before opening the popup, so the
        // chosen preset is reported for this group.
        groupViewHolder.quantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCalculatorChanges.onKeyboardToggle(true);
                InputMethodManager manager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                sGrpPos = groupPosition;
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                selectQuantity((Button) view, buttonGroup);
            }
        });

        // Returning false lets the click listener above run after the focus and dismiss updates.
        groupViewHolder.quantity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isKeyboardOpen)
                    v.clearFocus();
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                return false;
            }
        });

        // Reset before the loop so that the sum covers only this group. For example, items with
        // areas 2.5 and 4.0 give 6.5; an item with a missing dimension or a bad number adds 0.
        areaOfEachGroup = 0;

        for (ItemCalculator child : buttonGroup.getItemCalculators()) {
            double area = 0;

            if (child.getWidth().length() > 0 && child.getHeight().length() > 0 && !MathUtils.formatValue(child.getQuantity(), false, appSettings).equals(""))
                try {
                    area = MathUtils.calculateArea(child, appSettings);
                } catch (NumberFormatException exception) {
                    Log.e(TAG, "NumberFormatException: ", exception);
                }
            areaOfEachGroup = areaOfEachGroup + area;
        }

        groupViewHolder.groupArea.setText(MathUtils.formatValue(areaOfEachGroup, appSettings));
        groupViewHolder.groupArea.setTextColor(areaOfEachGroup == 0.0 ? ContextCompat.getColor(mContext, R.color.bosch_dark_grey) : ContextCompat.getColor(mContext, R.color.boschBlueColor));
        groupViewHolder.unitLabel.setVisibility(View.VISIBLE);

        // The group unit label is cut to four characters on this path; the else path shows the
        // full quantity string.
        if (groupViewHolder.quantity.getText() != mContext.getResources().getString(R.string.qty) && !buttonGroup.getQuantity().isEmpty() && buttonGroup.getQuantity().length() > 0 && !buttonGroup.getQuantity().equals("")) {
            if (buttonGroup.getQuantity().length() >= 4)
                groupViewHolder.unitLabel.setText(buttonGroup.getQuantity().substring(0, 4));
            else
                groupViewHolder.unitLabel.setText(buttonGroup.getQuantity());
        } else {
            groupViewHolder.unitLabel.setText(buttonGroup.getQuantity());
        }

        groupViewHolder.unitLabel.setTextColor(areaOfEachGroup == 0.0 ? ContextCompat.getColor(mContext, R.color.bosch_dark_grey) : ContextCompat.getColor(mContext, R.color.boschBlueColor));

        notifyDataSetChanged();
        return convertView;
    }

    /**
     * Exposes groupName and quantity publicly so other classes can reach them through the static
     * groupViewHolder.
     */
    public class GroupViewHolder {
        TextView groupArea;
        TextView unitLabel;
        ImageView icon_delete_group, show_expand_view;
        public EditText groupName;
        public Button quantity;
    }

    public class ChildViewHolder {
        ImageView icon_delete_item, icon_create_item;
        EditText itemName, itemQty;
        private EditText itemWidth, itemHeight;
        TextView itemArea, unitLabelArea, unitLabelWidth, unitLabelHeight, unitLabelQty;
    }

    /**
     * This helper and the three below forward to the listener only when one is set, unlike the
     * direct calls in the touch handlers.
     */
    private void expandCollapseGroup(Integer groupItemPos) {
        if (saveCalculatorChanges != null)
            saveCalculatorChanges.onExpandCollapseGroupRow(groupItemPos);
    }

    private void deleteGroup(Integer groupDelPos) {
        if (saveCalculatorChanges != null)
            saveCalculatorChanges.onDeleteCalculatorGroupRow(groupDelPos);
    }

    private void deleteChildRow(Integer grpPos, Integer childDelPos) {
        if (saveCalculatorChanges != null)
            saveCalculatorChanges.onDeleteCalculatorChildRow(grpPos, childDelPos);
    }

    private void createChildRow(Integer grpPos, Integer childAddPos) {
        if (saveCalculatorChanges != null)
            saveCalculatorChanges.onCreateCalculatorChildRow(grpPos, childAddPos);
    }

    /**
     * Opens a popup under the quantity button with preset units and an own-quantity field. The
     * popup is focusable; the empty ColorDrawable background lets a touch outside dismiss it, and
     * showing it through handler.post delays it until the current click has finished.
     */
    private void selectQuantity(final Button group_quantity, final ItemCalculatorGroup itemGroup) {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.fragment_dialog_quantity, (ViewGroup) groupViewHolder.quantity.findViewById(R.id.select_quantity));

        txt_pieces = (TextView) view.findViewById(R.id.txt_pieces);
        txt_litres = (TextView) view.findViewById(R.id.txt_litres);
        txt_pounds = (TextView) view.findViewById(R.id.txt_pounds);
        txt_kg = (TextView) view.findViewById(R.id.txt_kg);
        txt_tons = (TextView) view.findViewById(R.id.txt_tons);
        edit_quantity = (EditText) view.findViewById(R.id.edit_quantity);

        // Pre-fills the own-quantity field with the group's stored value; an empty value shows the
        // hint instead, and a null value leaves the field as inflated.
        if (itemGroup != null && null != itemGroup.getUserDefinedQuantity()) {
            if (itemGroup.getUserDefinedQuantity().length() > 0)
                edit_quantity.setText(itemGroup.getUserDefinedQuantity());
            else {
                edit_quantity.setHint(R.string.set_own_qty);
            }
        }

        popupWindowQuantity = new PopupWindow(view, mContext.getResources().getInteger(R.integer.quantity_popup_width), mContext.getResources().getInteger(R.integer.quantity_popup_height), true);

        popupWindowQuantity.setBackgroundDrawable(new ColorDrawable());

        Handler handler;
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                popupWindowQuantity.showAsDropDown(group_quantity, mContext.getResources().getInteger(R.integer.quantity_popup_offset_x), 0);
            }
        });

        // Each preset writes its label through the static holders, which refer to the most
        // recently bound child and group rows rather than necessarily the clicked group. It then
        // reports the preset's resource string for group sGrpPos and closes the popup.
        txt_pieces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                childViewHolder.unitLabelQty.setText(txt_pieces.getText().toString() + "/" + unit + "" + "\u00B2");
                childViewHolder.unitLabelArea.setText((txt_pieces.getText()));
                groupViewHolder.unitLabel.setText((txt_pieces.getText()));
                groupViewHolder.quantity.setText(txt_pieces.getText());

                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditQuantity(null, mContext.getResources().getString(R.string.unit_pieces), itemGroup.getUserDefinedQuantity(), sGrpPos, itemGroup);
                popupWindowQuantity.dismiss();
            }
        });

        txt_litres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                childViewHolder.unitLabelQty.setText(txt_litres.getText().toString() + "/" + unit + "" + "\u00B2");
                childViewHolder.unitLabelArea.setText((txt_litres.getText()));
                groupViewHolder.unitLabel.setText((txt_litres.getText()));
                groupViewHolder.quantity.setText(txt_litres.getText());

                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditQuantity(null, mContext.getResources().getString(R.string.unit_litres), itemGroup.getUserDefinedQuantity(), sGrpPos, itemGroup);
                popupWindowQuantity.dismiss();
            }
        });

        txt_pounds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                childViewHolder.unitLabelQty.setText(txt_pounds.getText().toString() + "/" + unit + "" + "\u00B2");
                childViewHolder.unitLabelArea.setText((txt_pounds.getText()));
                groupViewHolder.unitLabel.setText((txt_pounds.getText()));
                groupViewHolder.quantity.setText(txt_pounds.getText());

                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditQuantity(null, mContext.getResources().getString(R.string.unit_pounds), itemGroup.getUserDefinedQuantity(), sGrpPos, itemGroup);
                popupWindowQuantity.dismiss();
            }
        });

        txt_kg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_kg.setBackgroundColor(0xff9eacb4);

                childViewHolder.unitLabelQty.setText(txt_kg.getText().toString() + "/" + unit + "" + "\u00B2");
                childViewHolder.unitLabelArea.setText((txt_kg.getText()));
                groupViewHolder.unitLabel.setText((txt_kg.getText()));
                groupViewHolder.quantity.setText(txt_kg.getText());

                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditQuantity(null, mContext.getResources().getString(R.string.unit_kg), itemGroup.getUserDefinedQuantity(), sGrpPos, itemGroup);
                popupWindowQuantity.dismiss();
            }
        });

        txt_tons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                childViewHolder.unitLabelQty.setText(txt_tons.getText().toString() + "/" + unit + "" + "\u00B2");
                childViewHolder.unitLabelArea.setText((txt_tons.getText()));
                groupViewHolder.unitLabel.setText((txt_tons.getText()));
                groupViewHolder.quantity.setText(txt_tons.getText());

                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditQuantity(null, mContext.getResources().getString(R.string.unit_tons), itemGroup.getUserDefinedQuantity(), sGrpPos, itemGroup);
                popupWindowQuantity.dismiss();
            }
        });

        // Touching the own-quantity field asks the host to show its calculator; returning false
        // lets the field still take the touch.
        edit_quantity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                saveCalculatorChanges.showCalculator();
                return false;
            }
        });
    }

    /**
     * Commits the text of the last focused group and child name fields before a configuration
     * change, then clears their focus. Clearing focus also fires each field's focus listener,
     * which may commit again.
     */
    public void onOrientationChanged() {
        //Keyboard current focus
        if (null != currentGroupFocusView) {
            EditText groupTitle = (EditText) currentGroupFocusView;
            // The group commit is skipped when groups have been removed and groupFocusPos is past
            // the end.
            if (groupFocusPos < calculator.getItemCalculatorGroups().size()) {
                if (!calculator.getItemCalculatorGroups().get(groupFocusPos).getGroupName().equals(groupTitle.getText().toString().trim()))
                    calculator.setModified(true);
                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditGroupName(calculator.getItemCalculatorGroups(), groupFocusPos, groupTitle.getText().toString().trim());
            }
            groupTitle.clearFocus();
        }
        if (null != currentChildFocusView) {
            EditText childItemName = (EditText) currentChildFocusView;
            // The child commit runs only when groups exist and group sGrpPos has row sChildpos.
            if (calculator.getItemCalculatorGroups().size() > 0 && calculator.getItemCalculatorGroups().get(sGrpPos).getItemCalculators().size() > sChildpos) {
                if (!calculator.getItemCalculatorGroups().get(sGrpPos).getItemCalculators().get(sChildpos).getName().equals(childItemName.getText().toString().trim()))
                    calculator.setModified(true);

                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditChildItemName(calculator.getItemCalculatorGroups(), sGrpPos, sChildpos, childItemName.getText().toString().trim());
            }
            childItemName.clearFocus();
        }
    }

    /**
     * Child rows are not selectable as list items; all interaction goes through the views inside
     * each row.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int ChildPosition) {
        return false;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Reads the item's raw stored strings and quantity and multiplies the parsed width, height and
     * quantity. For example, width "2", height "3" and quantity 2 give 12. The area is 0 when a
     * string is empty or the width does not parse to a positive number. The result and
     * areaOfEachGroup go to createChildItemName; nothing happens without a listener.
     */
    public void calculate(int groupPosition, int childPosition, boolean isShowKeyboard) {

        if (saveCalculatorChanges != null) {
            String itemName = this.calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition).getName();
            String childItemWidth = this.calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition).getWidth();
            String childItemHeight = this.calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition).getHeight();
            double childItemQty = this.calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition).getQuantity();
            double area = 0;
            if (childItemWidth.length() > 0 && childItemHeight.length() > 0 && numberConvertor(childItemWidth) > 0 && numberConvertor(childItemWidth) > 0)
                area = numberConvertor(childItemWidth) * numberConvertor(childItemHeight) * childItemQty;
            else
                area = 0;
            saveCalculatorChanges.createChildItemName(groupPosition, childPosition, itemName, childItemWidth, childItemHeight, childItemQty, area, areaOfEachGroup, isShowKeyboard);
        }
    }

    /**
     * Set to true by the list's owner while scrolling, so that the next recycled child row drops
     * focus and hides the keyboard.
     */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    /**
     * Uses the application context's input method manager; the flag is passed straight to
     * showSoftInput.
     */
    private void showKeyBoardAtView(View v, int showSoftInput) {
        InputMethodManager imm = (InputMethodManager) this.mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, showSoftInput);
    }

    /**
     * Hides whichever soft keyboard belongs to the given view's window.
     */
    private void hideSoftKeyboard(final View view) {
        InputMethodManager imm = (InputMethodManager) this.mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Replaces the settings used for formatting and parsing and redraws every row so the new unit
     * applies.
     */
    @Override
    public void onSettingsChanged(AppSettings appSettings) {
        unitChanged = true;
        this.appSettings = appSettings;
        notifyDataSetChanged();
    }

    /**
     * Parses with the current unit formatter; a ParseException is logged and yields 0, as does a
     * null result.
     */
    private double numberConvertor(String value) {
        Number num = null;
        try {
            num = appSettings.getUnitFormatter().parse(value);
        } catch (ParseException e) {
            Log.e("ExpandableListAdapter", "ParseException ", e);
        }
        return num != null ? num.doubleValue() : 0;
    }

    /**
     * Converts a stored value into the current unit with fromValue and formats it; the boolean is
     * passed to formatValue and hides the unit field inside this method.
     */
    private String convertDoubleValue(double decimalValue, boolean unit) {
        return MathUtils.formatValue(appSettings.getUnit().fromValue(decimalValue), unit, appSettings);
    }

    /**
     * Accepts either '.' or ',' as the decimal mark by rewriting both to the default locale's
     * separator before parsing. With ',' as separator, "2.5" becomes "2,5" and parses to 2.5; with
     * '.', "2,5" becomes "2.5". A grouping mark is therefore read as a decimal point: "1,234.5"
     * becomes "1.234.5", and parsing stops at the second point, giving 1.234.
     */
    public double quantityConverter(String value) {
        String separator = "";
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
        char decimalSeparator = dfs.getDecimalSeparator();
        separator += decimalSeparator;

        String value2 = value.trim();

        if (value2.contains(".") && !separator.equals("."))
            value2 = value2.replace(".", separator);
        if (value2.contains(",") && !separator.equals(","))
            value2 = value2.replace(",", separator);

        Number num2 = null;
        try {
            // Of these settings, only turning grouping off affects parsing; the digit minimums
            // apply to formatting.
            final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setGroupingUsed(false);
            numberFormat.setMinimumIntegerDigits(1);
            // Empty input is never passed to parse and yields 0, as does an unparseable value
            // after it is logged.
            if (!value2.isEmpty() && !value2.equals(""))
                num2 = numberFormat.parse(value2);
        } catch (ParseException e) {
            Log.e("ExpandableListAdapter", "ParseException ", e);
        }
        if (null != num2)
            return num2.doubleValue();
        else
            return 0;
    }
}
