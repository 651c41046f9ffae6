/*
 * Runs the side navigation panel for the currently selected project. Tapping a row resets every
 * row's background, highlights the tapped row, puts a new detail fragment into the
 * frameLayoutCustomerDetails container with the project's fields in a Bundle, records the row's
 * position number and reports that number to the host activity. The position is kept in
 * selectedItem. It survives recreation through the saved-instance Bundle and can be set from
 * outside with setSelected, and onCreateView replays it to restore the highlight.
 * refreshDrawerList must run before anything else touches the view fields, because it binds them
 * from the inflated layout and shows or hides sections by the project's checkbox flags.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.utils.JsonUtils;

/**
 * The host activity must implement OnFragmentInteractionListener, because onCreate casts it
 * without a check. Every method that touches a view field assumes onCreateView has already
 * inflated the layout and run refreshDrawerList, since the fields are null until then.
 */
public class CustomerSelection extends Fragment {
    /**
     * Bundle key for selectedItem. onCreate reads it back with a default of 0.
     */
    private static final String STATE_POSITION = "POSITION";
    /**
     * Taken from the host activity in onCreate. The row clicks and the replay in onCreateView
     * report the new position through it; handleBackButtonOnExport and setSelected do not.
     */
    private OnFragmentInteractionListener fragmentInteractionListener;
    /**
     * Row containers that hold an icon and a label. Most rows get their click listener on these
     * containers, but customer data, notes and to-do have no container and get it on their
     * TextView.
     */
    private LinearLayout lyt_plans, lyt_sketch, lyt_walls, lyt_area_calculator, lyt_thermo_measuring, lyt_thermal_image, lyt_pictures, lyt_measurement_list;
    private ImageView img_measurement_list, img_plans, img_sketch, img_walls, img_area_calculator, img_thermo_measuring, img_thermal_image, img_pictures;
    private TextView txt_sketch, txt_walls, txt_area, txt_notes, txt_todo, txt_thermo_measuring, txt_thermal_image, txt_pictures, txt_measurement_list,txt_measurement_list_head;
    /**
     * The *_head views are painted with the selected color while their row is painted with the
     * highlighted color, so each selection changes two colors.
     */
    private TextView txt_customer_data, txt_sketch_head, txt_walls_head, txt_area_head, txt_pictures_head, txt_notes_head;
    /**
     * Root of the inflated layout. Every findViewById lookup goes through it, so it must be set in
     * onCreateView before refreshDrawerList or setCustomFont run.
     */
    private View customer_selected_view;
    private TextView txt_customer_data_head, txt_plans_head, txt_todo_head, txt_plans, txt_thermo_measuring_head, txt_thermal_image_head;
    /**
     * Position number of the highlighted row: 1 customer data, 2 plans, 3 sketch, 4 walls, 5 area
     * calculator, 6 notes, 7 to-do, 8 thermo measuring, 9 pictures, 10 measurement list, 12
     * thermal image. 0 means none is recorded. The listener receives the same numbers.
     */
    private int selectedItem;
    /**
     * Cached by refreshDrawerList and read by every Bundle built on a click. If the selected
     * project changes, refreshDrawerList must run again, or newly opened fragments receive the
     * previous project's fields.
     */
    private ProjectModel currentProject;

    /**
     * Takes no arguments. The starting row comes from setSelected, called before the view is
     * created, or from restored state.
     */
    public static CustomerSelection newInstance() {
        return new CustomerSelection();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Zero is not written because onCreate's default of 0 yields the same value when the key
        // is absent.
        if (selectedItem != 0) {
            outState.putInt(STATE_POSITION, selectedItem);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On a fresh creation the value stored earlier by setSelected is kept; only restored state
        // overrides it.
        if (savedInstanceState != null) {
            selectedItem = savedInstanceState.getInt(STATE_POSITION, 0);
        }
        // Throws ClassCastException if the activity does not implement the interface. getActivity
        // is available here because onCreate follows attachment.
        fragmentInteractionListener = (OnFragmentInteractionListener) this.getActivity();
        super.onCreate(savedInstanceState);
    }


    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        customer_selected_view = inflater.inflate(R.layout.fragment_customer_selection, container, false);
        // Must run before the switch, because it binds every field the switch paints. It also
        // leaves customer data highlighted by default, so for position 0 or any unmatched number
        // the customer data row shows as selected and the listener is not called.
        refreshDrawerList();
        // Replays the stored position by redrawing the highlight and notifying the listener again.
        // It does not replace the detail fragment. Example: a restored selectedItem of 4 resets
        // all rows, paints the walls row, icon and label, paints the walls header and calls
        // onFragmentInteraction(4).
        switch (selectedItem) {
            case 1:
                // The reset has to come before the highlight in every case. Otherwise the customer
                // data highlight applied by refreshDrawerList stays on next to the replayed row.
                disableOtherTextColor();
                fragmentInteractionListener.onFragmentInteraction(1);
                txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                selectedItem = 1;
                break;

            case 2:
                disableOtherTextColor();
                fragmentInteractionListener.onFragmentInteraction(2);
                lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                img_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                selectedItem = 2;
                break;

            case 3:
                selectedItem = 3;
                fragmentInteractionListener.onFragmentInteraction(3);
                disableOtherTextColor();
                lyt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                img_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_sketch_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                break;

            case 4:
                selectedItem = 4;
                fragmentInteractionListener.onFragmentInteraction(4);
                disableOtherTextColor();
                txt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                lyt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                img_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_walls_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                break;

            case 5:
                selectedItem = 5;
                disableOtherTextColor();
                fragmentInteractionListener.onFragmentInteraction(5);
                txt_area.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                lyt_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                img_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_area_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                break;

            case 6:
                selectedItem = 6;
                fragmentInteractionListener.onFragmentInteraction(6);
                disableOtherTextColor();
                txt_notes.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_notes_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                break;

            case 7:
                selectedItem = 7;
                fragmentInteractionListener.onFragmentInteraction(7);
                disableOtherTextColor();
                txt_todo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_todo_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                break;

            case 8:
                selectedItem = 8;
                fragmentInteractionListener.onFragmentInteraction(8);
                disableOtherTextColor();
                txt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                lyt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                img_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_thermo_measuring_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                break;

            case 9:
                selectedItem = 9;
                disableOtherTextColor();
                fragmentInteractionListener.onFragmentInteraction(9);
                txt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                lyt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                img_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_pictures_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                break;

            case 10:
                selectedItem = 10;
                fragmentInteractionListener.onFragmentInteraction(10);
                disableOtherTextColor();
                txt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                lyt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                img_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_measurement_list_head.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.menu_item_selected));
                break;

            // Thermal image uses 12, the same number the click handler records for it. Renumbering
            // a row means changing this switch, the click handler and the listener's expectations
            // together.
            case 12:
                selectedItem = 12;
                fragmentInteractionListener.onFragmentInteraction(12);
                disableOtherTextColor();
                txt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                lyt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                img_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                txt_thermal_image_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                break;
        }
        // Attaches the shared listener to exactly the views whose ids the click switch handles. A
        // view not listed here never reaches its case, and an id with no case does nothing.
        txt_customer_data.setOnClickListener(clickListener);
        lyt_plans.setOnClickListener(clickListener);
        lyt_sketch.setOnClickListener(clickListener);
        lyt_walls.setOnClickListener(clickListener);
        lyt_area_calculator.setOnClickListener(clickListener);
        txt_notes.setOnClickListener(clickListener);
        txt_todo.setOnClickListener(clickListener);
        lyt_thermo_measuring.setOnClickListener(clickListener);
        lyt_thermal_image.setOnClickListener(clickListener);
        lyt_pictures.setOnClickListener(clickListener);
        lyt_measurement_list.setOnClickListener(clickListener);
        setCustomFont();
        // Adds the project details fragment only on first creation. On recreation the fragment
        // manager restores the fragments it already held, and adding again would place a second
        // one in the container.
        if (savedInstanceState == null) {
            ProjectDetailsFragment projectDetailsFragment = new ProjectDetailsFragment();
            // getFragmentManager returns the manager this fragment itself belongs to, so the
            // detail fragments are managed alongside it rather than as its children.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frameLayoutCustomerDetails, projectDetailsFragment);
            transaction.commit();
        }
        return customer_selected_view;
    }

    /**
     * Returns the panel to the plans row after an export. It follows the same steps as the plans
     * click: reset, highlight, a PlanListFragment with the project Bundle replacing the container,
     * and selectedItem set to 2. It does not notify the listener or change the title. The view
     * fields must be bound, so this can only run after onCreateView.
     */
    public void handleBackButtonOnExport() {
        disableOtherTextColor();
        lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
        txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
        img_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
        txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
        Bundle bundle = new Bundle();
        // If currentProject is null, the Bundle stays empty and PlanListFragment receives no
        // project keys.
        populateProjectDetailsForPlan(bundle, currentProject);
        PlanListFragment planListFragment = new PlanListFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        planListFragment.setArguments(bundle);
        transaction.replace(R.id.frameLayoutCustomerDetails, planListFragment);
        transaction.commit();
        // Recording 2 makes a later state save or onCreateView replay restore the plans highlight.
        selectedItem = 2;
    }

    /**
     * Public so the host can run it again after the project's settings change. Before
     * onCreateView, customer_selected_view is null and the first lookup throws
     * NullPointerException.
     */
    public void refreshDrawerList() {
        // getCurrentProject already assigns the field, so this assignment stores the same
        // reference again.
        currentProject = getCurrentProject();
        txt_customer_data = (TextView) customer_selected_view.findViewById(R.id.txt_customer_data);
        txt_plans = (TextView) customer_selected_view.findViewById(R.id.txt_plans);
        img_plans = (ImageView) customer_selected_view.findViewById(R.id.img_plans);
        img_sketch = (ImageView) customer_selected_view.findViewById(R.id.img_sketch);
        img_walls = (ImageView) customer_selected_view.findViewById(R.id.img_walls);
        img_area_calculator = (ImageView) customer_selected_view.findViewById(R.id.img_area_calculator);
        img_thermo_measuring = (ImageView) customer_selected_view.findViewById(R.id.img_thermo_measuring);
        img_thermal_image = (ImageView) customer_selected_view.findViewById(R.id.img_thermal_image);
        img_pictures = (ImageView) customer_selected_view.findViewById(R.id.img_pictures);
        img_measurement_list = (ImageView) customer_selected_view.findViewById(R.id.img_measurement_list);
        lyt_plans = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_plans);
        lyt_sketch = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_sketch);
        lyt_walls = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_walls);
        lyt_area_calculator = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_area_calculator);
        lyt_thermo_measuring = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_thermo_measuring);
        lyt_thermal_image = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_thermal_image);
        lyt_pictures = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_pictures);
        lyt_measurement_list = (LinearLayout) customer_selected_view.findViewById(R.id.lyt_measurement_list);
        txt_sketch = (TextView) customer_selected_view.findViewById(R.id.txt_sketch);
        txt_walls = (TextView) customer_selected_view.findViewById(R.id.txt_walls);
        txt_area = (TextView) customer_selected_view.findViewById(R.id.txt_area_calculator);
        txt_notes = (TextView) customer_selected_view.findViewById(R.id.txt_notes);
        txt_todo = (TextView) customer_selected_view.findViewById(R.id.txt_todo);
        txt_thermo_measuring = (TextView) customer_selected_view.findViewById(R.id.txt_thermo_measuring);
        txt_thermal_image = (TextView) customer_selected_view.findViewById(R.id.txt_thermal_image);
        txt_pictures = (TextView) customer_selected_view.findViewById(R.id.txt_pictures);
        txt_customer_data_head = (TextView) customer_selected_view.findViewById(R.id.txt_customer_data_head);
        txt_plans_head = (TextView) customer_selected_view.findViewById(R.id.txt_plans_head);
        txt_sketch_head = (TextView) customer_selected_view.findViewById(R.id.txt_sketch_head);
        txt_walls_head = (TextView) customer_selected_view.findViewById(R.id.txt_walls_head);
        txt_area_head = (TextView) customer_selected_view.findViewById(R.id.txt_area_calculator_head);
        txt_notes_head = (TextView) customer_selected_view.findViewById(R.id.txt_notes_head);
        txt_todo_head = (TextView) customer_selected_view.findViewById(R.id.txt_todo_head);
        txt_thermo_measuring_head = (TextView) customer_selected_view.findViewById(R.id.txt_thermo_measuring_head);
        txt_thermal_image_head = (TextView) customer_selected_view.findViewById(R.id.txt_thermal_image_head);
        txt_pictures_head = (TextView) customer_selected_view.findViewById(R.id.txt_pictures_head);
        // The section headings and dividers below are held only in locals because they are touched
        // only for visibility here.
        TextView cameraTextView = (TextView) customer_selected_view.findViewById(R.id.textview_measurement_selection);
        View wallListDividerBottom = customer_selected_view.findViewById(R.id.txt_walls_divider_bottom);
        View areaCalculatorListDividerBottom = customer_selected_view.findViewById(R.id.txt_area_calculator_divider_bottom);
        View thermoMeasuringListDividerBottom = customer_selected_view.findViewById(R.id.txt_thermo_measuring_divider_bottom);
        View thermalImageListDividerBottom = customer_selected_view.findViewById(R.id.txt_thermal_image_divider_bottom);
        View myGallaryListDividerBottom = customer_selected_view.findViewById(R.id.txt_pictures_divider_bottom);
        View cameraViewDividerBottom = customer_selected_view.findViewById(R.id.textview_measurement_selection_divider_bottom);
        View sketchListDividerBottom = customer_selected_view.findViewById(R.id.txt_sketch_divider_bottom);
        View planListDividerBottom = customer_selected_view.findViewById(R.id.txt_plans_divider_bottom);
        TextView textviewFloorPlanSelection = (TextView) customer_selected_view.findViewById(R.id.textview_floorplan_selection);
        View viewTop = customer_selected_view.findViewById(R.id.floor_plan_divider_top);
        View viewBottom = customer_selected_view.findViewById(R.id.floor_plan_divider_bottom);
        // Customer data is the default highlight. onCreateView's switch resets it when a different
        // position is replayed.
        txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
        txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
        // Bound before setCustomFont on the following lines, which sets its typeface. Moving this
        // lookup below that call would leave txt_measurement_list null when setCustomFont uses it.
        txt_measurement_list =(TextView) customer_selected_view.findViewById(R.id.txt_measurement_list);
        txt_measurement_list_head=(TextView) customer_selected_view.findViewById(R.id.txt_measurement_list_head);
        TextView textViewThermoSelection = (TextView) customer_selected_view.findViewById(R.id.textview_thermo_selection);
        setCustomFont();
        // Every section is made visible first, so a section hidden for an earlier project
        // reappears when refreshed for one that enables it. The checks below then only hide.
        // Notes, to-do, customer data and measurement list are never hidden.
        lyt_plans.setVisibility(View.VISIBLE);
        lyt_sketch.setVisibility(View.VISIBLE);
        txt_plans_head.setVisibility(View.VISIBLE);
        txt_sketch_head.setVisibility(View.VISIBLE);
        lyt_walls.setVisibility(View.VISIBLE);
        wallListDividerBottom.setVisibility(View.VISIBLE);
        txt_walls_head.setVisibility(View.VISIBLE);
        lyt_area_calculator.setVisibility(View.VISIBLE);
        areaCalculatorListDividerBottom.setVisibility(View.VISIBLE);
        txt_area_head.setVisibility(View.VISIBLE);
        lyt_pictures.setVisibility(View.VISIBLE);
        myGallaryListDividerBottom.setVisibility(View.VISIBLE);
        txt_pictures_head.setVisibility(View.VISIBLE);
        lyt_thermo_measuring.setVisibility(View.VISIBLE);
        lyt_thermal_image.setVisibility(View.VISIBLE);
        thermoMeasuringListDividerBottom.setVisibility(View.VISIBLE);
        thermalImageListDividerBottom.setVisibility(View.VISIBLE);
        txt_thermo_measuring_head.setVisibility(View.VISIBLE);
        txt_thermal_image_head.setVisibility(View.VISIBLE);
        cameraViewDividerBottom.setVisibility(View.VISIBLE);
        cameraTextView.setVisibility(View.VISIBLE);
        sketchListDividerBottom.setVisibility(View.VISIBLE);
        planListDividerBottom.setVisibility(View.VISIBLE);
        textviewFloorPlanSelection.setVisibility(View.VISIBLE);
        textViewThermoSelection.setVisibility(View.VISIBLE);
        viewTop.setVisibility(View.VISIBLE);
        viewBottom.setVisibility(View.VISIBLE);
        // With no project found, every section stays visible.
        if (currentProject != null) {
            // Each flag hides its own row, header and bottom divider. Example: detailed plan off
            // and quick sketch on hides the plans row, header and divider, but the floor plan
            // heading stays, because the combined check below needs both flags off.
            if (!currentProject.isCheckboxDetailedPlan()) {
                lyt_plans.setVisibility(View.GONE);
                txt_plans_head.setVisibility(View.GONE);
                planListDividerBottom.setVisibility(View.GONE);
            }
            if (!currentProject.isCheckboxQuickSketch()) {
                lyt_sketch.setVisibility(View.GONE);
                txt_sketch_head.setVisibility(View.GONE);
                sketchListDividerBottom.setVisibility(View.GONE);
            }
            if (!currentProject.isCheckboxWall()) {
                lyt_walls.setVisibility(View.GONE);
                wallListDividerBottom.setVisibility(View.GONE);
                txt_walls_head.setVisibility(View.GONE);
            }
            if (!currentProject.isCheckboxAreaCalulator()) {
                lyt_area_calculator.setVisibility(View.GONE);
                areaCalculatorListDividerBottom.setVisibility(View.GONE);
                txt_area_head.setVisibility(View.GONE);
            }
            if (!currentProject.isCheckboxPicture()) {
                lyt_pictures.setVisibility(View.GONE);
                myGallaryListDividerBottom.setVisibility(View.GONE);
                txt_pictures_head.setVisibility(View.GONE);
            }
            if (!currentProject.isCheckboxThermoMeasuring()) {
                lyt_thermo_measuring.setVisibility(View.GONE);
                thermoMeasuringListDividerBottom.setVisibility(View.GONE);
                txt_thermo_measuring_head.setVisibility(View.GONE);
            }
            if (!currentProject.isCheckboxThermalImages()) {
                lyt_thermal_image.setVisibility(View.GONE);
                thermalImageListDividerBottom.setVisibility(View.GONE);
                txt_thermal_image_head.setVisibility(View.GONE);
            }
            // With both thermal flags off, the thermo heading is hidden as well; the row parts
            // were already hidden by the two checks above, and this repeats them. Example: thermo
            // measuring off and thermal images on hides only the thermo measuring row, header and
            // divider, and the heading stays.
            if (!currentProject.isCheckboxThermoMeasuring() && !currentProject.isCheckboxThermalImages()) {
                lyt_thermo_measuring.setVisibility(View.GONE);
                thermoMeasuringListDividerBottom.setVisibility(View.GONE);
                txt_thermo_measuring_head.setVisibility(View.GONE);
                lyt_thermal_image.setVisibility(View.GONE);
                txt_thermal_image_head.setVisibility(View.GONE);
                textViewThermoSelection.setVisibility(View.GONE);
            }
            // With both floor plan features off, the heading and the dividers above and below it
            // are hidden too, so no empty section header remains.
            if (!currentProject.isCheckboxDetailedPlan() && !currentProject.isCheckboxQuickSketch()) {
                textviewFloorPlanSelection.setVisibility(View.GONE);
                viewTop.setVisibility(View.GONE);
                viewBottom.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Paints every row, icon, label and header in the base color. Each selection path calls this
     * first and then highlights only the chosen views. A row added to the panel must also be reset
     * here, or it stays highlighted after another row is picked.
     */
    private void disableOtherTextColor() {
        txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));

        txt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));

        txt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));

        txt_area.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));

        txt_notes.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_todo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));

        txt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));

        lyt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));

        txt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));

        txt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        lyt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        img_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));

        txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_sketch_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_walls_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_area_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_notes_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_todo_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_thermo_measuring_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_thermal_image_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_pictures_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
        txt_measurement_list_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
    }

    /**
     * Created together with the instance, so it exists before onCreateView attaches it. It
     * dispatches on view id, and each case runs reset, highlight, optional title, fragment swap,
     * position record and listener call in that order. The container always ends up holding a
     * freshly built fragment for the tapped row.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lyt_plans:
                    disableOtherTextColor();
                    lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    // A new fragment is built on every tap. replace removes whatever occupies the
                    // container, including the details fragment added in onCreateView.
                    PlanListFragment planListFragment = new PlanListFragment();
                    FragmentManager planListFragmentManager = getFragmentManager();
                    FragmentTransaction planListFragmentTransaction = planListFragmentManager.beginTransaction();
                    Bundle planBundle = new Bundle();
                    // The Bundle reads currentProject as last cached by refreshDrawerList, not a
                    // fresh lookup.
                    populateProjectDetailsForPlan(planBundle, currentProject);
                    planListFragment.setArguments(planBundle);
                    planListFragmentTransaction.replace(R.id.frameLayoutCustomerDetails, planListFragment);
                    planListFragmentTransaction.commit();
                    // Position 2 matches case 2 in onCreateView, so a recreation after this tap
                    // replays the plans highlight.
                    selectedItem = 2;
                    fragmentInteractionListener.onFragmentInteraction(2);
                    break;

                case R.id.lyt_sketch:
                    disableOtherTextColor();
                    txt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_sketch_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    // The title comes from a string resource. The plans and customer data branches
                    // leave the current title unchanged.
                    getActivity().setTitle(getResources().getString(R.string.quick_sketch));
                    QuickSketchFragment quickSketchFragment = new QuickSketchFragment();
                    FragmentManager sketchListFragmentManager = getFragmentManager();
                    FragmentTransaction sketchListFragmentTransaction = sketchListFragmentManager.beginTransaction();
                    Bundle sketchBundle = new Bundle();
                    populateProjectDetailsForPlan(sketchBundle, currentProject);
                    quickSketchFragment.setArguments(sketchBundle);
                    sketchListFragmentTransaction.replace(R.id.frameLayoutCustomerDetails, quickSketchFragment);
                    sketchListFragmentTransaction.commit();
                    fragmentInteractionListener.onFragmentInteraction(3);
                    selectedItem = 3;
                    break;

                case R.id.lyt_walls:
                    disableOtherTextColor();
                    txt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_walls_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.wall));
                    WallListFragment wallListFragment = new WallListFragment();
                    FragmentManager wallListFragmentManager = getFragmentManager();
                    FragmentTransaction wallListFragmentTransaction = wallListFragmentManager.beginTransaction();
                    Bundle wallListBundle = new Bundle();
                    populateProjectDetailsForPlan(wallListBundle, currentProject);
                    wallListFragment.setArguments(wallListBundle);
                    wallListFragmentTransaction.replace(R.id.frameLayoutCustomerDetails, wallListFragment);
                    wallListFragmentTransaction.commit();
                    selectedItem = 4;
                    fragmentInteractionListener.onFragmentInteraction(4);
                    break;

                case R.id.lyt_area_calculator:
                    disableOtherTextColor();
                    txt_area.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_area_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.area_calculator));
                    Bundle areaCalculatorBundle = new Bundle();
                    populateProjectDetailsForPlan(areaCalculatorBundle, currentProject);
                    selectedItem = 5;
                    fragmentInteractionListener.onFragmentInteraction(5);
                    break;

                // Notes and to-do rows have no container or icon, so only their label and header
                // are highlighted and reset.
                case R.id.txt_notes:
                    disableOtherTextColor();
                    txt_notes.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_notes_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.new_note_name));
                    NotesListFragment notesListFragment = new NotesListFragment();
                    FragmentManager notesListFragmentManager = getFragmentManager();
                    FragmentTransaction notesListFragmentTransaction = notesListFragmentManager.beginTransaction();
                    Bundle notesListBundle = new Bundle();
                    populateProjectDetailsForPlan(notesListBundle, currentProject);
                    notesListFragment.setArguments(notesListBundle);
                    notesListFragmentTransaction.replace(R.id.frameLayoutCustomerDetails, notesListFragment);
                    notesListFragmentTransaction.commit();
                    selectedItem = 6;
                    fragmentInteractionListener.onFragmentInteraction(6);
                    break;

                case R.id.txt_todo:
                    disableOtherTextColor();
                    txt_todo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_todo_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.to_do));
                    ToDoListFragment toDoListFragment = new ToDoListFragment();
                    FragmentManager toDoListFragmentManager = getFragmentManager();
                    FragmentTransaction toDoListFragmentTransaction = toDoListFragmentManager.beginTransaction();
                    Bundle toDoListBundle = new Bundle();
                    toDoListFragment.setArguments(toDoListBundle);
                    populateProjectDetailsForPlan(toDoListBundle, currentProject);
                    toDoListFragmentTransaction.replace(R.id.frameLayoutCustomerDetails, toDoListFragment);
                    toDoListFragmentTransaction.commit();
                    selectedItem = 7;
                    fragmentInteractionListener.onFragmentInteraction(7);
                    break;

                case R.id.lyt_thermo_measuring:
                    disableOtherTextColor();
                    txt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_thermo_measuring_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.thermo_measuring));
                    final ThermoListFragment thermoListFragment = new ThermoListFragment();
                    FragmentManager thermoMeasuringListFragmentManager = getFragmentManager();
                    FragmentTransaction thermoMeasuringListFragmentTransaction = thermoMeasuringListFragmentManager.beginTransaction();
                    Bundle thermoMeasuringListBundle = new Bundle();
                    populateProjectDetailsForPlan(thermoMeasuringListBundle, currentProject);
                    thermoListFragment.setArguments(thermoMeasuringListBundle);
                    thermoMeasuringListFragmentTransaction.replace(R.id.frameLayoutCustomerDetails, thermoListFragment);
                    thermoMeasuringListFragmentTransaction.commit();
                    selectedItem = 8;
                    fragmentInteractionListener.onFragmentInteraction(8);
                    break;

                case R.id.lyt_thermal_image:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        }
                    }).start();
                    // The thermal image row highlights and swaps its fragment in the same way as
                    // the other rows, and records 12 rather than 11.
                    disableOtherTextColor();
                    txt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_thermal_image_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.thermal_image));
                    final ThermalImageListFragment thermalImageListFragment = new ThermalImageListFragment();
                    FragmentManager thermalImageListFragmentManager = getFragmentManager();
                    FragmentTransaction thermalImageListFragmentTransaction = thermalImageListFragmentManager.beginTransaction();
                    Bundle thermalImageBundle = new Bundle();
                    populateProjectDetailsForPlan(thermalImageBundle, currentProject);
                    thermalImageListFragment.setArguments(thermalImageBundle);
                    thermalImageListFragmentTransaction.replace(R.id.frameLayoutCustomerDetails, thermalImageListFragment);
                    thermalImageListFragmentTransaction.commit();
                    selectedItem = 12;
                    fragmentInteractionListener.onFragmentInteraction(12);
                    break;

                case R.id.lyt_pictures:
                    disableOtherTextColor();
                    txt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_pictures_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.pictures));
                    PictureListFragment pictureListFragment = new PictureListFragment();
                    FragmentManager pictureListFragmentManager = getFragmentManager();
                    FragmentTransaction pictureListFragmentTransaction = pictureListFragmentManager.beginTransaction();
                    Bundle pictureList = new Bundle();
                    populateProjectDetailsForPlan(pictureList, currentProject);
                    pictureListFragment.setArguments(pictureList);
                    pictureListFragmentTransaction.replace(R.id.frameLayoutCustomerDetails, pictureListFragment);
                    pictureListFragmentTransaction.commit();
                    selectedItem = 9;
                    fragmentInteractionListener.onFragmentInteraction(9);
                    break;

                // The measurement list row shows RemoteMeasurementListFragment and records
                // position 10.
                case R.id.lyt_measurement_list:
                    disableOtherTextColor();
                    txt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    lyt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    img_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_measurement_list_head.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.menu_item_selected));
                    getActivity().setTitle(getResources().getString(R.string.measurement_list));
                    RemoteMeasurementListFragment measurementListFragment = new RemoteMeasurementListFragment();
                    FragmentManager measurementFragmentManager = getFragmentManager();
                    FragmentTransaction measurementListFragmentTransaction = measurementFragmentManager.beginTransaction();
                    Bundle measurementList = new Bundle();
                    populateProjectDetailsForPlan(measurementList, currentProject);
                    measurementListFragment.setArguments(measurementList);
                    measurementListFragmentTransaction.replace(R.id.frameLayoutCustomerDetails, measurementListFragment);
                    measurementListFragmentTransaction.commit();
                    selectedItem = 10;
                    fragmentInteractionListener.onFragmentInteraction(10);
                    break;

                // Customer data is the only branch whose fragment gets no arguments, and it does
                // not change the title. It records position 1.
                case R.id.txt_customer_data:
                    disableOtherTextColor();
                    txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
                    txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
                    ProjectDetailsFragment projectDetailsFragment = new ProjectDetailsFragment();
                    FragmentManager projectDetailsFragmentManager = getFragmentManager();
                    FragmentTransaction projectDetailsFragmentTransaction = projectDetailsFragmentManager.beginTransaction();
                    projectDetailsFragmentTransaction.replace(R.id.frameLayoutCustomerDetails, projectDetailsFragment);
                    projectDetailsFragmentTransaction.commit();
                    selectedItem = 1;
                    fragmentInteractionListener.onFragmentInteraction(1);
                    break;
            }
        }
    };

    /**
     * Copies the project's fields into the Bundle under fixed string keys, and any fragment
     * reading them has to use the same key strings. A null project leaves the Bundle untouched, so
     * receivers find none of the keys. Getters that return null are still stored as null entries
     * under their key.
     */
    private void populateProjectDetailsForPlan(Bundle bundle, ProjectModel projectModel) {
        if (projectModel != null) {
            bundle.putString("project_identifier", projectModel.getIdentifier());
            bundle.putString("project_name", projectModel.getName());
            bundle.putString("street", projectModel.getStreet());
            bundle.putString("street_num", projectModel.getStreetNo());
            bundle.putString("city", projectModel.getCity());
            bundle.putString("zip_code", projectModel.getZipCode());
            bundle.putString("country", projectModel.getCountry());
            bundle.putString("customer_name", projectModel.getCustomerName());
            bundle.putString("phone", projectModel.getPhone());
            bundle.putString("email", projectModel.getEmail());
            // The modified date goes through JsonUtils.formatPlanDate, so the Bundle carries its
            // formatted string form rather than the model's raw value.
            bundle.putString("modified_date", JsonUtils.formatPlanDate(projectModel.getModifiedDate()));
            // The image key is written only when a path exists, so receivers must handle the key
            // being absent rather than null.
            if (projectModel.getPathToPicture() != null)
                bundle.putString("project_image", projectModel.getPathToPicture());
        }
    }

    /**
     * Only stores the number, with no redraw and no listener call. It takes effect the next time
     * onCreateView runs or the state is saved, so calling it before the view is created chooses
     * the starting row.
     */
    public void setSelected(int selectedPosition) {
        selectedItem = selectedPosition;
    }

    /**
     * Loads both typefaces from the app's assets on every call. It needs customer_selected_view
     * and every txt_ row label bound, which is why refreshDrawerList calls it only after its
     * lookups. The section headings get the regular face and the row labels the medium one; the
     * header views are not changed.
     */
    private void setCustomFont() {
        Typeface regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_regular.ttf");
        Typeface mediumTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");

        TextView textView = (TextView) customer_selected_view.findViewById(R.id.textview_Project_selection);
        textView.setTypeface(regularTypeface);

        textView = (TextView) customer_selected_view.findViewById(R.id.textview_floorplan_selection);
        textView.setTypeface(regularTypeface);

        textView = (TextView) customer_selected_view.findViewById(R.id.textview_measurement_selection);
        textView.setTypeface(regularTypeface);

        textView = (TextView) customer_selected_view.findViewById(R.id.textview_attachment_selection);
        textView.setTypeface(regularTypeface);

        txt_customer_data.setTypeface(mediumTypeface);
        txt_plans.setTypeface(mediumTypeface);
        txt_walls.setTypeface(mediumTypeface);
        txt_sketch.setTypeface(mediumTypeface);
        txt_area.setTypeface(mediumTypeface);
        txt_notes.setTypeface(mediumTypeface);
        txt_todo.setTypeface(mediumTypeface);
        txt_thermo_measuring.setTypeface(mediumTypeface);
        txt_thermal_image.setTypeface(mediumTypeface);
        txt_pictures.setTypeface(mediumTypeface);
        txt_measurement_list.setTypeface(mediumTypeface);
    }

    /**
     * Looks up the project by the app-wide selected project id and stores the result in the field
     * as a side effect, so the return value and currentProject always match. refreshDrawerList
     * handles a null result by leaving every section visible.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity())
                .getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Implemented by the host activity, which receives the same position numbers as selectedItem.
     * This class sends only 1 to 10 and 12, never 0 or 11.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int position);
    }
}
