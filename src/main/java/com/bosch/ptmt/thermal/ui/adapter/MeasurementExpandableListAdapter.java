package com.bosch.ptmt.thermal.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.SubMeasurementItemType;
import com.bosch.ptmt.thermal.measurementunit.AngleUnit;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.utils.KeyboardUtils;

import java.util.Date;
import java.util.List;

/**
 * An expandable list adapter for the Similar measurements.
 *
 */
public class MeasurementExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Stored by reference, so clear() and add() change the caller's list as well.
     */
    private List<DistanceMeasurement> measurements; // Containing similar measurements
    private Context mContext;
    /**
     * Only set when the constructor gets an Activity; all value formatting in getGroupView and
     * getChildView reads it.
     */
    private AppSettings appSettings; // AppSetting for the context
    /**
     * Shared scratch field that each getGroupView and getChildView call overwrites; the listeners
     * look entries up by groupPosition instead.
     */
    private DistanceMeasurement measurement;
    private OnSaveMeasurementChanges saveMeasurementChanges;
    /**
     * This flag and isNewMeasurement each swallow one focus event: any focus callback that sees
     * either one set saves nothing and resets both.
     */
    private boolean isDeleteClicked = false; //boolean flag to identify whether the delete icon was clicked or not
    private boolean isNewMeasurement = false; //Boolean flag to identify if this was a newly created measurement or not

    /**
     * Constructor to get instances of the activity context and the DistanceMeasurement list to display
     *
     * @param measurements is a list containing the distance measurements
     * @param context is current activity context
     */
    public MeasurementExpandableListAdapter (List<DistanceMeasurement> measurements, Context context) {
        this.mContext = context;

        if (context instanceof Activity) {
            //Need this to show formatted units on the screen as per the app settings
            appSettings = ThermalApp.getSettingsManager((Activity) mContext).getAppSettings();
        }

        this.measurements = measurements;
    }

    /**
     * Method to return the similar measurement group count which is the measurement size
     * @return size of the DistanceMeasurement list
     */
    @Override
    public int getGroupCount() {
        return measurements.size();
    }

    /**
     * Method to return a group from Distance Measurement list for the given position
     * @param i is the group position from which the measurement is required
     * @return a measurement from Distance measurement list
     */
    @Override
    public DistanceMeasurement getGroup(int i) {
        return measurements.get(i);
    }

    /**
     * Method to return a group id from Distance Measurement list for the given position
     * @param i is the position from which the measurement Id is required
     * @return the measurement Id
     */
    @Override
    public long getGroupId(int i) {
        return measurements.get(i).getId();
    }

    /**
     * Method to clear the list of similar measurements
     */
    public void clear() {
        // The list view is not notified here; the caller has to call notifyDataSetChanged().
        measurements.clear();
    }

    /**
     * Method to add a measurement group to the measurement Array list
     * @param measurement is the new similar measurement created
     */
    public void add(DistanceMeasurement measurement) {
        // The relayout after an add moves focus, so the next focus event of any name field is
        // swallowed instead of saving a name.
        isNewMeasurement = true;
        // As with clear(), the caller has to notify the list view.
        measurements.add(measurement);
    }

    /**
     * Each measurement in the measurement list has a group layout and it is created in this method
     *
     * @param groupPosition the position of the group that the child resides in
     * @param isExpanded To specify if the group is expanded
     * @param view the old view to reuse, if possible.
     * @param parent parent view
     * @return group views
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, final ViewGroup parent) {
        final View groupView;
        GroupViewHolder groupViewHolder;
        if (view == null) {
            // Holder lookups run once per inflated view; recycled views reuse the holder kept in
            // the tag.
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            groupView = inflater.inflate(R.layout.item_layout_measurement_group, null);

            groupViewHolder = new GroupViewHolder();
            groupViewHolder.icon_delete_measurement = (ImageView) groupView.findViewById(R.id.icon_delete_measurement);
            groupViewHolder.measurement_group_name = (EditText) groupView.findViewById(R.id.measurement_group_name);
            groupViewHolder.date_text = (TextView) groupView.findViewById(R.id.date_text);
            groupViewHolder.measurement_text = (TextView) groupView.findViewById(R.id.measurement_text);
            groupViewHolder.measurement_expand_view = (ImageView) groupView.findViewById(R.id.measurement_expand_view);
            groupViewHolder.icon_dimension = (ImageView) groupView.findViewById(R.id.icon_dimension);

            groupView.setTag(groupViewHolder);
        }
        else {
            groupViewHolder = (GroupViewHolder) view.getTag();
            groupView = view;
        }

        groupViewHolder.date_text = (TextView) groupView.findViewById(R.id.date_text);
        // The name, value, icon and listeners below are all rebound on every call, because a
        // recycled view still holds the previous group's state.
        measurement = measurements.get(groupPosition);
        // Assumes a non-null result name; equals() would throw on null.
        String resultName = measurement.getResultName();
        if (resultName.equals("")) { // Without a result name, a name based on the result type is shown
            switch (measurement.getResultType()) {
                // Type 10 is not listed here and falls to the default name, although the value
                // formatting below treats it as an area.
                case 1:
                    resultName = mContext.getResources()
                        .getString(R.string.measurement_pdf);
                    break;
                case 2:
                    resultName = mContext.getResources()
                        .getString(R.string.area);
                    break;
                case 4:
                    resultName = mContext.getResources()
                        .getString(R.string.angle);
                    break;
                case 3:
                    resultName = mContext.getResources()
                        .getString(R.string.container);
                    break;
                default:
                    resultName = mContext.getResources()
                        .getString(R.string.measurement_pdf);
                    break;
            }
        }
        groupViewHolder.measurement_group_name.setText(resultName); //grouped column name
        //On Edit Action listener to get callback after editing the measurement Group name
        groupViewHolder.measurement_group_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    EditText editText = (EditText) v;
                    if (saveMeasurementChanges != null) {
                        // Unlike the sub names, an empty group name is passed on as is, and
                        // getGroupView then shows the type-based name. childPosition is 0 because
                        // a group name has no child.
                        saveMeasurementChanges.onEditMeasurementName(measurements,
                                SubMeasurementItemType.NONE, groupPosition, 0, editText.getText().toString().trim());
                    }
                    // clearFocus also fires the focus listener below, which reports the name again
                    // unless a flag is set.
                    v.clearFocus();
                    KeyboardUtils.hideKeyBoard(v, mContext);
                } else {
                    // Returning false leaves other IME actions to the default handling; true
                    // consumes DONE.
                    return false;
                }
                return true;
            }
        });

        //On focus change of Measurement group name, to get callback when the focus is on and off
        groupViewHolder.measurement_group_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                //ignoring this callback if the group is selected for deletion or newly added.
                //The flags are reset instead
                if (!focus && !isDeleteClicked && !isNewMeasurement) {
                    EditText editText = (EditText) view;
                    if (saveMeasurementChanges != null) {
                        saveMeasurementChanges.onEditMeasurementName(measurements,
                                SubMeasurementItemType.NONE, groupPosition, 0, editText.getText().toString().trim());
                    }
                    view.clearFocus();
                    // The keyboard is hidden only when the stored result name still differs from
                    // the typed text after the callback.
                    if (!measurements.get(groupPosition).getResultName().equals(editText.getText().toString().trim())) {
                        KeyboardUtils.hideKeyBoard(view, mContext);
                    }
                } else {
                    isDeleteClicked = false;
                    isNewMeasurement = false;
                }
            }
        });

        //On click listener to handle delete icon
        groupViewHolder.icon_delete_measurement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveMeasurementChanges != null) {
                    // The flag is set before the keyboard hides and the row goes away, so the
                    // focus loss this causes does not save a name for a deleted entry. Without a
                    // listener the click does nothing.
                    isDeleteClicked = true;
                    KeyboardUtils.hideKeyBoard(view, mContext);
                    saveMeasurementChanges.onDeleteMeasurement(measurements, groupPosition);
                }
            }
        });

        // Values are scaled by 1000 per dimension before formatting: a result of 1.5 is passed as
        // 1500, an area of 2.5 as 2,500,000 and a volume of 0.2 as 200,000,000.
        String measurementText = appSettings.getFormattedUnitValue(measurement.getResultValue().floatValue() * 1000.0F, true, true);
        // Types 2 and 10 are both formatted as areas and get the superscript two.
        if (measurement.getResultType() == 2 || measurement.getResultType() == 10) {
            measurementText = appSettings.getFormattedUnitAreaVolume(measurement.getResultValue() * 1000.0F * 1000.0F, true, true, measurement.getResultType(), appSettings.getUnit(), appSettings.getDecimalPlaces());
            // With the Taiwanese foot unit, the unit text is replaced by its own area symbol
            // instead of getting the superscript two.
            if (appSettings.getUnit().getShortName(null).equals(mContext.getString(R.string.unit_taiwanese_foot))) {
                measurementText = measurementText.replace(mContext.getString(R.string.unit_taiwanese_foot), "\u576a");
            } else {
                measurementText = measurementText + "\u00b2";
            }
        } else if (measurement.getResultType() == 3) {
            if (appSettings.getUnit().getShortName(null).equals(mContext.getString(R.string.unit_taiwanese_foot))) {
                // For volumes in this unit the value is passed unscaled and gets the metre unit
                // with a superscript three.
                measurementText = appSettings.getFormattedUnitThaiwanese(measurement.getResultValue().floatValue(), false, true, null) + mContext.getString(R.string.unit_m) + "\u00b3";
            } else {
                measurementText = appSettings.getFormattedUnitAreaVolume(measurement.getResultValue().floatValue() * 1000.0F * 1000.0F * 1000.0F, true, true, measurement.getResultType(), appSettings.getUnit(), appSettings.getDecimalPlaces()) + "\u00b3";
            }
        } else if (measurement.getResultType() == 4) {
            // Angles are shown in degrees and are not scaled.
            measurementText = AppSettings.formatAngle(AngleUnit.Degree, measurement.getResultValue());
        }
        groupViewHolder.measurement_text.setText(measurementText);

        //On expand view click listener to collapse or expand the similar measurements
        groupViewHolder.measurement_expand_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assumes the adapter belongs to an ExpandableListView.
                ExpandableListView expandableListView = (ExpandableListView) parent;
                if (!expandableListView.isGroupExpanded(groupPosition)) {
                    expandableListView.expandGroup(groupPosition);
                }
                else {
                    ((ExpandableListView) parent).collapseGroup(groupPosition);
                    // Collapsing removes the child row with its name fields, so the keyboard is
                    // hidden along with it.
                    KeyboardUtils.hideKeyBoard(view, mContext);
                }
            }
        });
        // The arrow icon follows the expansion state the list passes in, not the click handler.
        if (isExpanded) {
            groupViewHolder.measurement_expand_view.setImageResource(R.drawable.ic_arrow_up);
        }
        else {
            groupViewHolder.measurement_expand_view.setImageResource(R.drawable.ic_arrow_down);
        }

        groupViewHolder.date_text.setText(AppSettings.formatTimestamp(mContext, new Date(measurement.getResultTimestamp())));

        // Identify the result type icon and display the icon image
        int iconDimension = R.drawable.ic_distance1;
        // Types not listed, for example 5, 11, 12 or 13, keep the single-distance icon.
        switch (measurement.getResultType()) {
            case 1:
                iconDimension = R.drawable.ic_distance1;
                break;
            case 2:
                iconDimension = R.drawable.ic_area;
                break;
            case 4:
                iconDimension = R.drawable.ic_angle;
                break;
            case 3:
                iconDimension = R.drawable.ic_volume;
                break;
            case 7:
                iconDimension = R.drawable.ic_distance3;
                break;
            case 8:
                iconDimension = R.drawable.ic_distance2;
                break;
            case 9:
                iconDimension = R.drawable.ic_distance4;
                break;
            case 10:
                iconDimension  = R.drawable.ic_wallarea;
                break;
            case 6:
                iconDimension = R.drawable.ic_minmax;
                break;
            case 14:
                iconDimension = R.drawable.ic_trapezoid;
                break;
        }
        groupViewHolder.icon_dimension.setImageResource(iconDimension);

        /*
         * Sub measurements are only available if the operator is set, or if the result is neither an angle
         * nor a single distance and was not entered manually.
         * So, hiding collapse/expand view, if there are no sub measurements are available
         */
        if ((measurement.getOperator() != 0) || ((measurement.getResultType() != 4) && (measurement.getResultType() != 1) && !measurement.isResultManual())) {
            groupViewHolder.measurement_expand_view.setVisibility(View.VISIBLE);
        }
        else {
            groupViewHolder.measurement_expand_view.setVisibility(View.INVISIBLE);
        }

        return groupView;
    }

    /**
     * ChildViewHolder is a custom data structure for maintaining the child view items
     */
    class ChildViewHolder {
        EditText edit_text_measurement1;
        EditText edit_text_measurement2;
        EditText edit_text_measurement3;
        TextView date_text_child1;
        TextView date_text_child2;
        TextView date_text_child3;
        TextView text_measurement1;
        TextView text_measurement2;
        TextView text_measurement3;
        View child_divider1;
        View child_divider2;
        View child_divider3;
        RelativeLayout layout_measurement3;
        RelativeLayout layout_measurement2;
        RelativeLayout layout_measurement1;
    }

    /**
     * Each group item has one child item showing the sub measurements, unless the measurement is
     * a single angle or distance without operator, or was entered manually.
     *
     * @param groupPosition the position of the group
     * @param childPosition the position of the child
     * @param isLastChild To specify if the child view is a last child
     * @param view the old view to reuse, if possible.
     * @param viewGroup parent view
     * @return The child view
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View view, final ViewGroup viewGroup) {
        final ChildViewHolder childViewHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_layout_measurement_child, null);
            childViewHolder = new ChildViewHolder();
            childViewHolder.edit_text_measurement1 = (EditText) view.findViewById(R.id.edit_text_measurement1);
            childViewHolder.edit_text_measurement2 = (EditText) view.findViewById(R.id.edit_text_measurement2);
            childViewHolder.edit_text_measurement3 = (EditText) view.findViewById(R.id.edit_text_measurement3);
            childViewHolder.date_text_child1 = (TextView) view.findViewById(R.id.date_text_child1);
            childViewHolder.date_text_child2 = (TextView) view.findViewById(R.id.date_text_child2);
            childViewHolder.date_text_child3 = (TextView) view.findViewById(R.id.date_text_child3);
            childViewHolder.text_measurement1 = (TextView) view.findViewById(R.id.text_measurement1);
            childViewHolder.text_measurement2 = (TextView) view.findViewById(R.id.text_measurement2);
            childViewHolder.text_measurement3 = (TextView) view.findViewById(R.id.text_measurement3);
            childViewHolder.child_divider1 = view.findViewById(R.id.child_divider1);
            childViewHolder.child_divider2 = view.findViewById(R.id.child_divider2);
            childViewHolder.child_divider3 = view.findViewById(R.id.child_divider3);
            childViewHolder.layout_measurement3 = (RelativeLayout) view.findViewById(R.id.layout_measurement3);
            childViewHolder.layout_measurement2 = (RelativeLayout) view.findViewById(R.id.layout_measurement2);
            childViewHolder.layout_measurement1 = (RelativeLayout) view.findViewById(R.id.layout_measurement1);
            view.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) view.getTag();
        }

        // Assumes non-null names 1 to 3; an empty name shows the default letter that
        // getDefaultNameForSubGroup also restores.
        measurement = measurements.get(groupPosition);

        childViewHolder.edit_text_measurement1.setText(measurement.getName1().equals("") ? mContext.getResources().getString(R.string.a) : measurement.getName1());
        childViewHolder.edit_text_measurement2.setText(measurement.getName2().equals("") ? mContext.getResources().getString(R.string.b) : measurement.getName2());
        childViewHolder.edit_text_measurement3.setText(measurement.getName3().equals("") ? mContext.getResources().getString(R.string.c) : measurement.getName3());

        // All rows and dividers are hidden first because a recycled child view may still show rows
        // from another group.
        childViewHolder.layout_measurement1.setVisibility(View.GONE);
        childViewHolder.layout_measurement2.setVisibility(View.GONE);
        childViewHolder.layout_measurement3.setVisibility(View.GONE);
        childViewHolder.child_divider1.setVisibility(View.GONE);
        childViewHolder.child_divider2.setVisibility(View.GONE);
        childViewHolder.child_divider3.setVisibility(View.GONE);
        childViewHolder.text_measurement3.setText("");

        /* Sub measurements are only shown if the operator is set, or if the result is neither an angle
         * nor a single distance and was not entered manually.
         */
        if ((measurement.getOperator() != 0) || ((measurement.getResultType() != 4) && (measurement.getResultType() != 1) && !measurement.isResultManual())) {
            childViewHolder.layout_measurement1.setVisibility(View.VISIBLE);

            String text1 = appSettings.getFormattedUnitValue(measurement.getValue1().floatValue() * 1000.0F, true, true);
            // A sub type of 4 is an angle and is shown in degrees without the 1000 scaling used
            // for the other values.
            text1 = (measurement.getType1() != 4) ?
                    text1 : AppSettings.formatAngle(AngleUnit.Degree, measurement.getValue1().floatValue());
            childViewHolder.text_measurement1.setText(text1);

            childViewHolder.date_text_child1.setText(AppSettings.formatTimestamp(mContext, new Date(measurement.getTimestamp1())));

            childViewHolder.child_divider1.setVisibility(View.VISIBLE);
            childViewHolder.layout_measurement2.setVisibility(View.VISIBLE);

            String text2 = appSettings.getFormattedUnitValue(measurement.getValue2().floatValue() * 1000.0F, true, true);
            text2 = (measurement.getType2() != 4) ?
                    text2 : AppSettings.formatAngle(AngleUnit.Degree, measurement.getValue2().floatValue());
            childViewHolder.text_measurement2.setText(text2);

            childViewHolder.date_text_child2.setText(AppSettings.formatTimestamp(mContext, new Date(measurement.getTimestamp2())));

            // A third value is shown only without an operator and only for result types 3, 14, 10
            // and 9.
            if ((measurement.getOperator() == 0) && ((measurement.getResultType() == 3)
                    || (measurement.getResultType() == 14)
                    || (measurement.getResultType() == 10) || (measurement.getResultType() == 9))) {
                childViewHolder.child_divider2.setVisibility(View.VISIBLE);
                childViewHolder.layout_measurement3.setVisibility(View.VISIBLE);

                String text3 = appSettings.getFormattedUnitValue(measurement.getValue3().floatValue() * 1000.0F, true, true);
                text3 = (measurement.getType3() != 4) ?
                        text3 : AppSettings.formatAngle(AngleUnit.Degree, measurement.getValue3().floatValue());
                childViewHolder.text_measurement3.setText(text3);
                childViewHolder.date_text_child3.setText(AppSettings.formatTimestamp(mContext, new Date(measurement.getTimestamp3())));
            }
        }

        //On Edit Action listener to get callback after editing the sub measurement name 1
        childViewHolder.edit_text_measurement1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // NEXT saves name 1 and moves to name 2; other actions fall through to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    EditText editText = (EditText) v;

                    /*
                     * If the user clears the name to Empty text, by pressing the next action key, default name will be put,
                     * otherwise the changed name 1 is saved. Focus will then be moved to next EditText
                     */
                    if (editText.getText().toString().trim().equals("")) {
                        // An emptied name is restored locally without a callback, so the stored
                        // name stays as it was.
                        editText.setText(getDefaultNameForSubGroup(SubMeasurementItemType.SUB_MEASUREMENT_1));
                    }
                    else {
                        if (saveMeasurementChanges != null) {
                            saveMeasurementChanges.onEditMeasurementName(measurements,
                                    SubMeasurementItemType.SUB_MEASUREMENT_1, groupPosition, childPosition, editText.getText().toString().trim());
                        }
                    }
                    // The cursor is put at the end of name 2 before focusing it, so typing
                    // continues after the existing text.
                    childViewHolder.edit_text_measurement2.setSelection(childViewHolder.edit_text_measurement2.getText().length());
                    childViewHolder.edit_text_measurement2.requestFocus();
                } else {
                    return false;
                }
                return true;
            }
        });

        //On focus change of sub Measurement name1, to get callback when the focus is on and off or on creating a measurement
        childViewHolder.edit_text_measurement1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {
                // Same flag rule as the group name: a focus event that sees a flag set saves
                // nothing and resets both flags.
                if (!focus && !isDeleteClicked && !isNewMeasurement) {
                    EditText editText = (EditText) v;
                    if (editText.getText().toString().trim().equals("")) {
                        editText.setText(getDefaultNameForSubGroup(SubMeasurementItemType.SUB_MEASUREMENT_1));
                    }
                    else {
                        if (saveMeasurementChanges != null) {
                            saveMeasurementChanges.onEditMeasurementName(measurements,
                                    SubMeasurementItemType.SUB_MEASUREMENT_1, groupPosition, childPosition, editText.getText().toString().trim());
                        }
                    }
                } else {
                    isDeleteClicked = false;
                    isNewMeasurement = false;
                }
            }
        });

        /*
         * Editor action in the Sub Measurement2 EditText varies based on whether the Sub Measurement3 text is set or not.
         * Without Sub Measurement3 the done action hides the keyboard, otherwise the next action moves the focus
         * to the Sub Measurement3 EditText
         */
        if (childViewHolder.text_measurement3.getText().equals("")) {
            childViewHolder.edit_text_measurement2.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            childViewHolder.edit_text_measurement2.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        //On Edit Action listener to get callback after editing the sub measurement name 2
        childViewHolder.edit_text_measurement2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both NEXT and DONE are handled, because the IME action set above depends on the
                // third value.
                if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    EditText editText = (EditText) v;

                    /*
                     * If the user clears the name to Empty text and presses the action key, default name will be put,
                     * otherwise the changed name 2 is saved
                     */
                    if (editText.getText().toString().trim().equals("")) {
                        editText.setText(getDefaultNameForSubGroup(SubMeasurementItemType.SUB_MEASUREMENT_2));
                    }
                    else {
                        if (saveMeasurementChanges != null) {
                            // childPosition is always 0, because every group has exactly one
                            // child.
                            saveMeasurementChanges.onEditMeasurementName(measurements,
                                    SubMeasurementItemType.SUB_MEASUREMENT_2, groupPosition, childPosition, editText.getText().toString().trim());
                        }
                    }

                    if (childViewHolder.text_measurement3.getText().equals("")) {
                        KeyboardUtils.hideKeyBoard(v, mContext);
                    }
                    else {
                        childViewHolder.edit_text_measurement3.setSelection(childViewHolder.edit_text_measurement3.getText().length());
                        childViewHolder.edit_text_measurement3.requestFocus();
                    }
                } else {
                    return false;
                }
                return true;
            }
        });

        //On focus change of sub Measurement name2, to get callback when the focus is on and off
        childViewHolder.edit_text_measurement2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {
                if (!focus && !isDeleteClicked && !isNewMeasurement) {
                    EditText editText = (EditText) v;
                    if (editText.getText().toString().trim().equals("")) {
                        editText.setText(getDefaultNameForSubGroup(SubMeasurementItemType.SUB_MEASUREMENT_2));
                    } else {
                        if (saveMeasurementChanges != null) {
                            saveMeasurementChanges.onEditMeasurementName(measurements,
                                    SubMeasurementItemType.SUB_MEASUREMENT_2, groupPosition, childPosition, editText.getText().toString().trim());
                        }
                    }

                } else {
                    isDeleteClicked = false;
                    isNewMeasurement = false;
                }
            }
        });

        //On Edit Action listener to get callback after editing the sub measurement name 3
        childViewHolder.edit_text_measurement3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Name 3 is the last field, so only DONE is handled, and it hides the keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    EditText editText = (EditText) v;

                    /*
                     * If the user clears the name to Empty text and presses the action key, default name will be set for sub measurement3,
                     * otherwise the changed name is saved
                     */
                    if (editText.getText().toString().trim().equals("")) {
                        editText.setText(getDefaultNameForSubGroup(SubMeasurementItemType.SUB_MEASUREMENT_3));
                    }
                    else {
                        if (saveMeasurementChanges != null) {
                            saveMeasurementChanges.onEditMeasurementName(measurements,
                                    SubMeasurementItemType.SUB_MEASUREMENT_3, groupPosition, childPosition, editText.getText().toString().trim());
                        }
                    }
                    KeyboardUtils.hideKeyBoard(v, mContext);
                }
                else {
                    return false;
                }
                return true;
            }
        });

        //On focus change of sub Measurement name3, to get callback when the focus is on and off
        childViewHolder.edit_text_measurement3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {
                if (!focus && !isDeleteClicked && !isNewMeasurement) {
                    EditText editText = (EditText) v;

                    if (editText.getText().toString().trim().equals("")) {
                        editText.setText(getDefaultNameForSubGroup(SubMeasurementItemType.SUB_MEASUREMENT_3));
                    }
                    else {
                        if (saveMeasurementChanges != null) {
                            saveMeasurementChanges.onEditMeasurementName(measurements,
                                    SubMeasurementItemType.SUB_MEASUREMENT_3, groupPosition, childPosition, editText.getText().toString().trim());
                        }
                    }
                } else {
                    isDeleteClicked = false;
                    isNewMeasurement = false;
                }
            }
        });

        return view;
    }

    @Override
    public int getChildrenCount(int i) {
        // Every group reports one child, even where the arrow is hidden; getChildView leaves all
        // rows hidden for measurements without sub measurements.
        return 1;
    }

    @Override
    public DistanceMeasurement getChild(int i, int i1) {
        // The single child has no backing object; getChildView reads the group's measurement
        // directly.
        return null;
    }

    @Override
    public long getChildId(int i, int i1) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not declared stable, so the list view does not match groups by the measurement
        // ids from getGroupId when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Child rows only hold editable fields, so they cannot be selected as list items.
        return false;
    }

    /**
     * GroupViewHolder is a custom data structure for maintaining the group view items
     */
    class GroupViewHolder {
        TextView date_text;
        TextView measurement_text;
        EditText measurement_group_name;
        ImageView icon_dimension;
        ImageView icon_delete_measurement;
        ImageView measurement_expand_view;
    }

    /**
     * Called when a similar measurement group is collapsed
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    /**
     * Called when a similar measurement group is expanded
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * A user interface listener for the names changed in a similar measurements
     */
    public interface OnSaveMeasurementChanges {
        /**
         * delIndex is the group position of the row whose delete icon was clicked.
         */
        void onDeleteMeasurement(List<DistanceMeasurement> measurements, int delIndex);
        /**
         * groupPosition indexes the given list, childPosition is always 0, and newName is already
         * trimmed. For NONE it is the group's result name.
         */
        void onEditMeasurementName(List<DistanceMeasurement> measurements, SubMeasurementItemType measurementSubItemType, int groupPosition, int childPosition, String newName);
    }

    /**
     * A setter interface for the OnSaveMeasurement changes
     * @param onSaveMeasurementChanges is a OnSaveMeasurementChanges object wrapper to handle the changed name of the measurements via the listener.
     */
    public void setOnSaveMeasurementChanges(OnSaveMeasurementChanges onSaveMeasurementChanges) {
        this.saveMeasurementChanges = onSaveMeasurementChanges;
    }

    /**
     * Method to return a default name for the sub measurements when left empty
     * by the user.
     *
     * @param subMeasurementItemType is the type of measurement whose name is to be reset.
     * @return returns the default name of the given measurement enum
     */
    private String getDefaultNameForSubGroup(SubMeasurementItemType subMeasurementItemType) {
        String defaultName;
        switch (subMeasurementItemType) {
            case SUB_MEASUREMENT_1:
                defaultName = mContext.getResources().getString(R.string.a);
                break;
            case SUB_MEASUREMENT_2:
                defaultName = mContext.getResources().getString(R.string.b);
                break;
            case SUB_MEASUREMENT_3:
                defaultName = mContext.getResources().getString(R.string.c);
                break;
            default:
                defaultName = mContext.getResources().getString(R.string.a);
                break;
        }
        return defaultName;
    }
}
