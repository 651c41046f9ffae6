/*
 * Runs the side navigation drawer of a project screen. It inflates the drawer layout, shows the
 * selected project's name and hides the entries whose checkbox flags the project leaves off.
 * Tapping an entry highlights it, swaps the matching fragment into the host's content frame with a
 * bundle of project fields, reports a position to the host through NavigationDrawerCallbacks and
 * closes the drawer. The view fields are filled by refreshDrawerList, which onCreateView runs
 * before it wires the listeners, while the drawer layout and toggle exist only after the host
 * calls setUp. A leave button clears the chosen project and ends the host activity.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.KeyboardUtils;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment
{

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	public static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks navigationDrawerCallbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Assigned only in setUp and null before that, so every click path and the close button depend
	 * on setUp having run; isDrawerOpen is the one member that checks for null.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * The view with the fragment id passed to setUp, looked up in the activity layout;
	 * isDrawerOpen asks the drawer layout about this view rather than about a gravity.
	 */
	private View mFragmentContainerView;

	/**
	 * Root of the inflated drawer layout; every findViewById in this class goes through it, so
	 * refreshDrawerList and setCustomFont need onCreateView to have run first.
	 */
	private View customerSelectedView;
	/**
	 * Entry text views; refreshDrawerList looks each one up again on every call, and
	 * disableOtherTextColor and the click cases recolour them.
	 */
	private TextView txt_customer_data,txt_thermo_measuring;
	private TextView txt_plans;
	private TextView txt_sketch;
	private TextView txt_walls,txt_pictures;
	private TextView txt_area;
	private TextView projectTitle;
	/**
	 * Heading views beside the entries; a selected entry's heading gets the selected colour while
	 * its row gets the highlighted colour.
	 */
	private TextView txt_customer_data_head;
	private TextView txt_plans_head;
	private TextView txt_sketch_head;
	private TextView txt_walls_head;
	private TextView txt_area_head;
	private TextView txt_notes,txt_thermo_measuring_head,txt_pictures_head;
	private TextView txt_notes_head;
	private TextView txt_todo;
	private TextView txt_todo_head;
	/**
	 * Lazy cache filled by getExportSettings on first use while the fragment is attached.
	 */
	private ExportSettings exportSettings;
	private TextView txt_measurement_list, txt_measurement_list_head,txt_thermal_image,txt_thermal_image_head;
	private LinearLayout lyt_measurement_list,lyt_thermal_image;

	/**
	 * Row containers for entries that listen on the whole row, so a tap anywhere in the row
	 * reaches the click listener with the row's id.
	 */
	private LinearLayout lyt_walls,lyt_thermo_measuring,lyt_pictures,lyt_plans,lyt_sketch,lyt_area_calculator;
	/**
	 * Project last loaded by refreshDrawerList; the click cases and exportPlanBackHandle build
	 * their bundles from this copy, so they see data as of the last refresh.
	 */
	private ProjectModel currentProject;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The cast runs before super.onCreate and throws ClassCastException if the host activity
		// does not implement NavigationDrawerCallbacks, so that fails at creation rather than on
		// the first tap.
		navigationDrawerCallbacks = (NavigationDrawerCallbacks) getActivity();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Without this the fragment gets no menu callbacks, and onOptionsItemSelected would never
		// pass the home icon tap to the drawer toggle.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// attachToRoot is false because the framework attaches the returned view itself.
		customerSelectedView = inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);

		// Must be found before refreshDrawerList runs, because that method writes the project name
		// into this view.
		projectTitle = (TextView)customerSelectedView.findViewById(R.id.textProjectName);
		// Fills every entry, row and heading field; the listener lines below read those fields and
		// would throw NullPointerException if this call came after them.
		refreshDrawerList();

		// Customer data, notes and to-do are plain text rows and take the listener themselves; the
		// rest use their LinearLayout, and each id matches a case in clickListener.
		txt_customer_data.setOnClickListener(clickListener);
		lyt_plans.setOnClickListener(clickListener);
		lyt_sketch.setOnClickListener(clickListener);
		lyt_walls.setOnClickListener(clickListener);
		lyt_pictures.setOnClickListener(clickListener);
		lyt_thermo_measuring.setOnClickListener(clickListener);
		lyt_area_calculator.setOnClickListener(clickListener);
		txt_notes.setOnClickListener(clickListener);
		txt_todo.setOnClickListener(clickListener);
		lyt_measurement_list.setOnClickListener(clickListener);
		lyt_thermal_image.setOnClickListener(clickListener);

		Button btnLeaveProject = (Button)customerSelectedView.findViewById(R.id.btn_leave_project);
		btnLeaveProject.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title is cleared while the activity is still live, because saveTextTitle
				// needs getActivity for the tablet check and to load the settings.
				saveTextTitle();
				// Passes an empty string as the selected project id before the host activity is
				// finished.
				ThermalApp.saveSelectedProjID("");
				getActivity().finish();
			}
		});

		TextView nav_close = (TextView)customerSelectedView.findViewById(R.id.nav_close);
		nav_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the drawer layout from setUp, so this button throws if tapped before setUp.
				mDrawerLayout.closeDrawer(Gravity.START);
			}
		});


		// Only on first creation; after a restore the framework brings back the fragment already
		// in the frame, and adding here would stack a second copy.
		if (savedInstanceState == null)
		{
			ProjectDetailsFragment fragment = new ProjectDetailsFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// add rather than replace, since the frame is empty at this point; every entry later
			// calls replace on this same frame id.
			ft.add(R.id.frameLayoutCustomerDetails, fragment);
			ft.commit();
		}

		return customerSelectedView;
	}

	/**
	 * Only on devices that DeviceUtils does not class as tablets: sets the export title to an
	 * empty string and stores it. If no settings object can be had, it skips both steps.
	 */
	private void saveTextTitle() {
		if(!DeviceUtils.isTablet(getActivity())) {
			ExportSettings setting =  getExportSettings();
			if(setting!=null){
				setting.setTitleName("");
				setting.store();
			}
		}
	}

	/**
	 * Returns the cached object once set, even after the fragment detaches; before the first
	 * success it returns null while there is no activity, and callers must check for that.
	 */
	private ExportSettings getExportSettings() {
		if(exportSettings==null && getActivity()!=null) {
			exportSettings = ThermalApp.getSettingsManager(getActivity()).getExportSettings();
		}
		return exportSettings;
	}

	/**
	 * Public so the host can call it again after the project changes; it needs
	 * customerSelectedView, so calling it before onCreateView throws. It reloads the project,
	 * re-looks up every view, resets all colours so that customer data is highlighted, reapplies
	 * fonts and then recomputes visibility.
	 */
	public void refreshDrawerList() {
		// getCurrentProject also writes the field; the result may be null when no project matches
		// the stored id.
		currentProject = getCurrentProject();
		if(currentProject != null)
		{
			// With a null project the title keeps whatever text it had before.
			projectTitle.setText(currentProject.getName());
		}
		// For hiding and showing views of side Menu
		txt_customer_data = (TextView)customerSelectedView.findViewById(R.id.txt_customer_data);
		txt_plans = (TextView)customerSelectedView.findViewById(R.id.txt_plans);
		txt_sketch = (TextView)customerSelectedView.findViewById(R.id.txt_sketch);
		txt_walls = (TextView)customerSelectedView.findViewById(R.id.txt_walls);
		txt_area = (TextView)customerSelectedView.findViewById(R.id.txt_area_calculator);
		txt_notes = (TextView)customerSelectedView.findViewById(R.id.txt_notes);
		txt_todo = (TextView)customerSelectedView.findViewById(R.id.txt_todo);
		txt_thermo_measuring = (TextView)customerSelectedView.findViewById(R.id.txt_thermo_measuring);
		txt_thermal_image = (TextView)customerSelectedView.findViewById(R.id.txt_thermal_image);
		txt_pictures = (TextView)customerSelectedView.findViewById(R.id.txt_pictures);
		lyt_plans =  (LinearLayout)customerSelectedView.findViewById(R.id.lyt_plans);
		lyt_sketch = (LinearLayout)customerSelectedView.findViewById(R.id.lyt_sketch);
		lyt_walls = (LinearLayout)customerSelectedView.findViewById(R.id.lyt_walls);
		lyt_area_calculator = (LinearLayout)customerSelectedView.findViewById(R.id.lyt_area_calculator);
		lyt_thermo_measuring = (LinearLayout)customerSelectedView.findViewById(R.id.lyt_thermo_measuring);
		lyt_thermal_image =(LinearLayout)customerSelectedView.findViewById(R.id.lyt_thermal_image);
		lyt_pictures =(LinearLayout)customerSelectedView.findViewById(R.id.lyt_pictures);
		lyt_measurement_list = (LinearLayout)customerSelectedView.findViewById(R.id.lyt_measurement_list);
		txt_customer_data_head = (TextView)customerSelectedView.findViewById(R.id.txt_customer_data_head);
		txt_plans_head = (TextView)customerSelectedView.findViewById(R.id.txt_plans_head);
		txt_sketch_head = (TextView)customerSelectedView.findViewById(R.id.txt_sketch_head);
		txt_walls_head = (TextView)customerSelectedView.findViewById(R.id.txt_walls_head);
		txt_area_head = (TextView)customerSelectedView.findViewById(R.id.txt_area_calculator_head);
		txt_notes_head = (TextView)customerSelectedView.findViewById(R.id.txt_notes_head);
		txt_todo_head = (TextView)customerSelectedView.findViewById(R.id.txt_todo_head);
		txt_thermo_measuring_head = (TextView)customerSelectedView.findViewById(R.id.txt_thermo_measuring_head);
		txt_thermal_image_head = (TextView)customerSelectedView.findViewById(R.id.txt_thermal_image_head);
		txt_pictures_head =(TextView)customerSelectedView.findViewById(R.id.txt_pictures_head);

		/* Resources for lines and titles */
		TextView textview_measurement_selection = (TextView)customerSelectedView.findViewById(R.id.textview_measurement_selection);
		View txt_walls_divider_bottom = customerSelectedView.findViewById(R.id.txt_walls_divider_bottom);
		View txt_sketch_divider_bottom = customerSelectedView.findViewById(R.id.txt_sketch_divider_bottom);
		View txt_plans_divider_bottom = customerSelectedView.findViewById(R.id.txt_plans_divider_bottom);
		View txt_area_calculator_divider_bottom = customerSelectedView.findViewById(R.id.txt_area_calculator_divider_bottom);
		View txt_thermo_measuring_divider_bottom = customerSelectedView.findViewById(R.id.txt_thermo_measuring_divider_bottom);
		View txt_pictures_divider_bottom = customerSelectedView.findViewById(R.id.txt_pictures_divider_bottom);
		View txt_thermal_image_divider_bottom= customerSelectedView.findViewById(R.id.txt_thermal_image_divider_bottom);
		View textview_measurement_selection_divider_bottom = customerSelectedView.findViewById(R.id.textview_measurement_selection_divider_bottom);
		TextView textview_floorplan_selection = (TextView)customerSelectedView.findViewById(R.id.textview_floorplan_selection);
		View floor_plan_divider_top = customerSelectedView.findViewById(R.id.floor_plan_divider_top);
		View floor_plan_divider_bottom = customerSelectedView.findViewById(R.id.floor_plan_divider_bottom);
		/* Measurement Selection  */
		txt_measurement_list = (TextView)customerSelectedView.findViewById(R.id.txt_measurement_list);
		txt_measurement_list_head = (TextView)customerSelectedView.findViewById(R.id.txt_measurement_list_head);
		View txt_measurement_list_divider_bottom = customerSelectedView.findViewById(R.id.txt_measurement_list_divider_bottom);
		TextView textview_thermo_selection = (TextView)customerSelectedView.findViewById(R.id.textview_thermo_selection);



		// Each refresh moves the highlight back to customer data, whatever fragment the frame is
		// showing.
		disableOtherTextColor();
		txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
		txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
		// Loads the two typefaces from assets again on each refresh.
		setCustomFont();

		// Show all entries first, then hide the ones the project does not use
		txt_walls_divider_bottom.setVisibility(View.VISIBLE);
		txt_area_calculator_divider_bottom.setVisibility(View.VISIBLE);
		txt_pictures_divider_bottom.setVisibility(View.VISIBLE);
		txt_thermal_image_divider_bottom.setVisibility(View.VISIBLE);
		txt_thermo_measuring_head.setVisibility(View.VISIBLE);
		lyt_thermal_image.setVisibility(View.VISIBLE);
		txt_thermal_image_head.setVisibility(View.VISIBLE);
		textview_measurement_selection_divider_bottom.setVisibility(View.VISIBLE);
		textview_measurement_selection.setVisibility(View.VISIBLE);

		txt_sketch_divider_bottom.setVisibility(View.VISIBLE);
		txt_plans_divider_bottom.setVisibility(View.VISIBLE);
		textview_floorplan_selection.setVisibility(View.VISIBLE);
		textview_thermo_selection.setVisibility(View.VISIBLE);
		lyt_measurement_list.setVisibility(View.VISIBLE);
		txt_measurement_list_head.setVisibility(View.VISIBLE);
		lyt_plans.setVisibility(View.VISIBLE);
		txt_plans_head.setVisibility(View.VISIBLE);
		lyt_sketch.setVisibility(View.VISIBLE);
		txt_sketch_head.setVisibility(View.VISIBLE);
		lyt_walls.setVisibility(View.VISIBLE);
		txt_walls_head.setVisibility(View.VISIBLE);
		lyt_area_calculator.setVisibility(View.VISIBLE);
		txt_area_head.setVisibility(View.VISIBLE);
		lyt_pictures.setVisibility(View.VISIBLE);
		txt_pictures_head.setVisibility(View.VISIBLE);
		lyt_thermo_measuring.setVisibility(View.VISIBLE);
		txt_thermo_measuring_divider_bottom.setVisibility(View.VISIBLE);
		floor_plan_divider_top.setVisibility(View.VISIBLE);
		floor_plan_divider_bottom.setVisibility(View.VISIBLE);

		// With a null project nothing is hidden, so every entry stays visible. Otherwise each flag
		// that is off hides its row, heading and bottom divider. For example, a project with only
		// the quick sketch flag on keeps the sketch row and the floor plan heading, and drops
		// every other row.
		if(currentProject != null){
			if(!currentProject.isCheckboxDetailedPlan()){
				lyt_plans.setVisibility(View.GONE);
				txt_plans_head.setVisibility(View.GONE);
				txt_plans_divider_bottom.setVisibility(View.GONE);
			}
			if(!currentProject.isCheckboxQuickSketch()){
				lyt_sketch.setVisibility(View.GONE);
				txt_sketch_head.setVisibility(View.GONE);
				txt_sketch_divider_bottom.setVisibility(View.GONE);
			}
			if(!currentProject.isCheckboxWall()){
				lyt_walls.setVisibility(View.GONE);
				txt_walls_divider_bottom.setVisibility(View.GONE);
				txt_walls_head.setVisibility(View.GONE);
			}
			if(!currentProject.isCheckboxAreaCalulator()){
				lyt_area_calculator.setVisibility(View.GONE);
				txt_area_calculator_divider_bottom.setVisibility(View.GONE);
				txt_area_head.setVisibility(View.GONE);
			}
			if(!currentProject.isCheckboxPicture()){
				lyt_pictures.setVisibility(View.GONE);
				txt_pictures_divider_bottom.setVisibility(View.GONE);
				txt_pictures_head.setVisibility(View.GONE);
			}
			if(!currentProject.isCheckboxThermoMeasuring()){
				lyt_thermo_measuring.setVisibility(View.GONE);
				txt_thermo_measuring_divider_bottom.setVisibility(View.GONE);
				txt_thermo_measuring_head.setVisibility(View.GONE);
			}
			if(!currentProject.isCheckboxThermalImages()){
				lyt_thermal_image.setVisibility(View.GONE);
				txt_thermal_image_divider_bottom.setVisibility(View.GONE);
				txt_thermal_image_head.setVisibility(View.GONE);
			}
			// When both thermo flags are off, the thermo section heading goes too. For example,
			// thermo measuring off and thermal images off hide both rows, both headings, the
			// thermo measuring divider and textview_thermo_selection; the thermal image divider is
			// already hidden by the block above.
			if(!currentProject.isCheckboxThermoMeasuring() && !currentProject.isCheckboxThermalImages()) {
				lyt_thermo_measuring.setVisibility(View.GONE);
				txt_thermo_measuring_divider_bottom.setVisibility(View.GONE);
				txt_thermo_measuring_head.setVisibility(View.GONE);

				lyt_thermal_image.setVisibility(View.GONE);
				txt_thermal_image_head.setVisibility(View.GONE);
				textview_thermo_selection.setVisibility(View.GONE);
			}

			// The floor plan heading and its two dividers go only when both plans and quick sketch
			// are off; with either one on they stay.
			if(!currentProject.isCheckboxDetailedPlan() && !currentProject.isCheckboxQuickSketch()) {
				textview_floorplan_selection.setVisibility(View.GONE);
				floor_plan_divider_top.setVisibility(View.GONE);
				floor_plan_divider_bottom.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Every case resets all colours, highlights the tapped row and its heading, sets the activity
	 * title, fills a bundle from currentProject, replaces the content frame, reports a position
	 * and closes the drawer if it is open. Reported positions: customer data 0, plans 1, sketch 2,
	 * walls 3, notes 5, to-do 6, thermo measuring 7, pictures 8, measurement list 9, thermal image
	 * 11.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.txt_customer_data:
			{
				// Resetting first leaves exactly one entry highlighted, because this clears
				// whichever entry was highlighted before.
				disableOtherTextColor();
				txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				txt_customer_data_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(getResources().getString(R.string.customer_data));

				// The customer data fragment gets no argument bundle, unlike the other entries.
				ProjectDetailsFragment projectDetailsFragment = new ProjectDetailsFragment();
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.frameLayoutCustomerDetails, projectDetailsFragment);
				// The callback runs before commit, and commit only schedules the transaction, so
				// the host is told of the change before the new fragment is attached.
				navigationDrawerCallbacks.onNavigationDrawerItemSelected(0);
				fragmentTransaction.commit();
				// The check keeps the close call to cases where the drawer is open; the drawer may
				// already be closed when a tap arrives.
				if (mDrawerLayout.isDrawerOpen(Gravity.START))
				{
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;
			}
			case R.id.lyt_plans:
			{
				disableOtherTextColor();
				txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(getResources().getString(R.string.plans));
				Bundle bundle = new Bundle();
				// Uses the project cached at the last refresh; if it was null the bundle stays
				// empty and the list fragment gets no project fields.
				populateProjectDetailsForPlan(bundle,currentProject);
				PlanListFragment planListFragment = new PlanListFragment();
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				// Arguments are set before the fragment is added, as Fragment requires.
				planListFragment.setArguments(bundle);
				ft.replace(R.id.frameLayoutCustomerDetails, planListFragment);
				navigationDrawerCallbacks.onNavigationDrawerItemSelected(1);
				ft.commit();
				if (mDrawerLayout.isDrawerOpen(Gravity.START))
				{
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;
			}
			case R.id.lyt_sketch:
			{
				disableOtherTextColor();
				// The highlight colour goes on both the text and its row container, so the whole
				// row shows as selected.
				txt_sketch
				.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				lyt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				txt_sketch_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(getResources().getString(R.string.quick_sketch));
				Bundle bundle = new Bundle();
				populateProjectDetailsForPlan(bundle,currentProject);
				QuickSketchFragment quickSketchFragment = new QuickSketchFragment();
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				quickSketchFragment.setArguments(bundle);
				ft.replace(R.id.frameLayoutCustomerDetails, quickSketchFragment);
				navigationDrawerCallbacks.onNavigationDrawerItemSelected(2);
				ft.commit();
				if (mDrawerLayout.isDrawerOpen(Gravity.START))
				{
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;
			}
			case R.id.lyt_walls:
			{
				disableOtherTextColor();
				txt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				lyt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				txt_walls_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(getResources().getString(R.string.wall));
				Bundle bundle = new Bundle();
				populateProjectDetailsForPlan(bundle,currentProject);
				WallListFragment wallListFragment = new WallListFragment();
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				wallListFragment.setArguments(bundle);
				ft.replace(R.id.frameLayoutCustomerDetails, wallListFragment);
				navigationDrawerCallbacks.onNavigationDrawerItemSelected(3);
				ft.commit();
				if (mDrawerLayout.isDrawerOpen(Gravity.START))
				{
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;
			}
			case R.id.txt_notes:
			{
				disableOtherTextColor();
				txt_notes.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				txt_notes_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
				// The title comes from the new_note_name string resource.
				getActivity().setTitle(getResources().getString(R.string.new_note_name));
				Bundle bundle = new Bundle();
				populateProjectDetailsForPlan(bundle,currentProject);
				NotesListFragment notesListFragment = new NotesListFragment();
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				notesListFragment.setArguments(bundle);
				ft.replace(R.id.frameLayoutCustomerDetails, notesListFragment);
				// Notes reports 5 and to-do reports 6 to the host; the walls position 3 is
				// followed by 5, and no case here reports 4.
				navigationDrawerCallbacks.onNavigationDrawerItemSelected(5);
				ft.commit();
				if (mDrawerLayout.isDrawerOpen(Gravity.START))
				{
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;
			}
			case R.id.txt_todo:
			{
				disableOtherTextColor();
				txt_todo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				txt_todo_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(getResources().getString(R.string.to_do_list));
				Bundle bundle = new Bundle();
				populateProjectDetailsForPlan(bundle,currentProject);
				ToDoListFragment toDoListFragment = new ToDoListFragment();
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				toDoListFragment.setArguments(bundle);
				ft.replace(R.id.frameLayoutCustomerDetails, toDoListFragment);
				navigationDrawerCallbacks.onNavigationDrawerItemSelected(6);
				ft.commit();
				if (mDrawerLayout.isDrawerOpen(Gravity.START))
				{
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;
			}
			case R.id.lyt_thermo_measuring:
			{
				disableOtherTextColor();
				txt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				lyt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				txt_thermo_measuring_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
				// The title comes from the thermo_spot_measurement string resource.
				getActivity().setTitle(getResources().getString(R.string.thermo_spot_measurement));
				Bundle bundle = new Bundle();
				populateProjectDetailsForPlan(bundle, currentProject);
				ThermoListFragment thermoListFragment = new ThermoListFragment();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				thermoListFragment.setArguments(bundle);
				ft.replace(R.id.frameLayoutCustomerDetails, thermoListFragment);
				navigationDrawerCallbacks.onNavigationDrawerItemSelected(7);
				ft.commit();
				if (mDrawerLayout.isDrawerOpen(Gravity.START))
					mDrawerLayout.closeDrawer(Gravity.START);
				break;
			}
			case R.id.lyt_thermal_image:
			{
				disableOtherTextColor();
				txt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				lyt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				txt_thermal_image_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(getResources().getString(R.string.thermal_image));
				Bundle bundle = new Bundle();
				populateProjectDetailsForPlan(bundle, currentProject);
				ThermalImageListFragment thermalImageListFragment = new ThermalImageListFragment();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				thermalImageListFragment.setArguments(bundle);
				ft.replace(R.id.frameLayoutCustomerDetails, thermalImageListFragment);
				// The thermal image entry reports 11, the same number setUp uses to highlight it.
				navigationDrawerCallbacks.onNavigationDrawerItemSelected(11);
				ft.commit();

				if (mDrawerLayout.isDrawerOpen(Gravity.START))
					mDrawerLayout.closeDrawer(Gravity.START);
				break;
			}
			case R.id.lyt_pictures:
			{
				disableOtherTextColor();
				txt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				lyt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				txt_pictures_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(getResources().getString(R.string.pictures));
				Bundle bundle = new Bundle();
				populateProjectDetailsForPlan(bundle, currentProject);
				PictureListFragment pictureListFragment = new PictureListFragment();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				pictureListFragment.setArguments(bundle);
				ft.replace(R.id.frameLayoutCustomerDetails, pictureListFragment);

				// Pictures reports 8, while setUp uses 5 to highlight pictures; the two numberings
				// are separate.
				navigationDrawerCallbacks.onNavigationDrawerItemSelected(8);
				ft.commit();

				if(mDrawerLayout.isDrawerOpen(Gravity.START)){
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;
			}
			case R.id.lyt_area_calculator:
			{
				disableOtherTextColor();
				txt_area.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				lyt_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				txt_area_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
				getActivity().setTitle(getResources().getString(R.string.area_calculator));
				Bundle bundle = new Bundle();
				populateProjectDetailsForPlan(bundle, currentProject);
				if (mDrawerLayout.isDrawerOpen(Gravity.START)){
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;
			}
			case R.id.lyt_measurement_list:
			{
				disableOtherTextColor();
				txt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				lyt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
				txt_measurement_list_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
				// The measurement list row is always shown, since no project flag hides it in
				// refreshDrawerList.
				getActivity().setTitle(getResources().getString(R.string.measurement_list));
				Bundle bundle = new Bundle();
				populateProjectDetailsForPlan(bundle, currentProject);
				RemoteMeasurementListFragment remoteMeasurementListFragment = new RemoteMeasurementListFragment();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				remoteMeasurementListFragment.setArguments(bundle);
				ft.replace(R.id.frameLayoutCustomerDetails, remoteMeasurementListFragment);
				navigationDrawerCallbacks.onNavigationDrawerItemSelected(9);
				ft.commit();

				if(mDrawerLayout.isDrawerOpen(Gravity.START)){
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Copies the project's fields into the bundle under fixed string keys; renaming a key here
	 * changes what every fragment given this bundle receives.
	 */
	private void populateProjectDetailsForPlan(Bundle bundle,
			ProjectModel currentProject) {
		// A null project leaves the bundle empty instead of throwing.
		if(currentProject!=null) {
			bundle.putString("project_identifier", currentProject.getIdentifier());
			bundle.putString("project_name", currentProject.getName());
			bundle.putString("street", currentProject.getStreet());
			bundle.putString("street_num", currentProject.getStreetNo());
			bundle.putString("city", currentProject.getCity());
			bundle.putString("zip_code", currentProject.getZipCode());
			bundle.putString("country", currentProject.getCountry());
			bundle.putString("customer_name", currentProject.getCustomerName());
			bundle.putString("phone", currentProject.getPhone());
			bundle.putString("email", currentProject.getEmail());
			// The modified date is formatted by JsonUtils.formatPlanDate rather than stored raw.
			bundle.putString("modified_date", JsonUtils.formatPlanDate(currentProject.getModifiedDate()));
			// project_image is added only when a picture path exists, so a missing path leaves the
			// key absent rather than set to null.
			if(currentProject.getPathToPicture()!=null) {
				bundle.putString("project_image", currentProject.getPathToPicture());
			}
		}
	}

	/**
	 * Returns false before setUp, since the drawer layout is still null then.
	 */
	public boolean isDrawerOpen()
	{
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 * 
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 * @param menuSelected
	 *            The menu entry to highlight.
	 */
	public void setUp(int fragmentId,
			DrawerLayout drawerLayout, int menuSelected)
	{
		// The id must name a view in the activity's own layout. setUp has to follow onCreateView,
		// because the switch below recolours entry fields that refreshDrawerList fills.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer
		// is open
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);



		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(
				getActivity(), // host Activity
				mDrawerLayout, // DrawerLayout object
				R.drawable.bg_menu_item, // nav drawer image to replace 'Up' caret
				0, // "open drawer" description
				1 // "close drawer" description
				) {
			// Closing the drawer needs no extra work here.
			@Override
			public void onDrawerClosed(View drawerView)
			{
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
			    // Skips hiding the keyboard when the fragment is detached, so a drawer opening
			    // after detach does not throw. Otherwise it hides the keyboard for the focused
			    // view.
			    if(getActivity()!=null && getActivity().getBaseContext()!=null)
				KeyboardUtils.hideKeyBoard(getActivity().getCurrentFocus(), getActivity().getBaseContext());
			}
		};

		// setDrawerListener replaces any listener set on this layout earlier rather than adding to
		// it.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Only recolours entries; it swaps no fragment and sets no title. Codes: 1 customer data,
		// 2 plans, 3 sketch, 4 walls, 5 pictures, 7 notes, 8 thermo measuring, 9 area calculator,
		// 10 measurement list, 11 thermal image. Any other value keeps the customer data highlight
		// from refreshDrawerList; for example, 6 falls to default.
		switch (menuSelected)
		{
		case 1:
			disableOtherTextColor();
			txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			txt_customer_data_head.setBackgroundColor(ContextCompat
					.getColor(getActivity(), R.color.menu_item_selected));
			break;
		case 2:
			disableOtherTextColor();
			txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			txt_plans_head.setBackgroundColor(ContextCompat
					.getColor(getActivity(), R.color.menu_item_selected));
			break;
		case 3:
			disableOtherTextColor();
			txt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			lyt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			txt_sketch_head.setBackgroundColor(ContextCompat
					.getColor(getActivity(), R.color.menu_item_selected));
			break;
		case 4:
			disableOtherTextColor();
			txt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			lyt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			txt_walls_head.setBackgroundColor(ContextCompat
					.getColor(getActivity(), R.color.menu_item_selected));
			break;
		case 5:
			disableOtherTextColor();
			txt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			lyt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			txt_pictures_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
			break;
		case 7:
			disableOtherTextColor();
			txt_notes.setBackgroundColor(ContextCompat
					.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			txt_notes_head
			.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
			break;
		case 8:
			disableOtherTextColor();
			txt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			lyt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			txt_thermo_measuring_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
			break;
		case 9:
			disableOtherTextColor();
			txt_area.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			lyt_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			txt_area_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
			break;
		case 10:
			disableOtherTextColor();
			txt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			lyt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			txt_measurement_list_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
			break;
		case 11:
			disableOtherTextColor();
			txt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			lyt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
			txt_thermal_image_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
			break;
		default:
			break;

		}

	}

	/**
	 * Repeats the plans entry's steps, highlight, title, bundle and frame replace, for when the
	 * host returns to the plan list. Unlike the plans click, it does not call the navigation
	 * callback. It needs setUp and onCreateView to have run.
	 */
	public void exportPlanBackHandle()
	{
		disableOtherTextColor();
		txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
		lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_nav_menu_highlighted));
		txt_plans_head.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_item_selected));
		getActivity().setTitle(getResources().getString(R.string.plans));
		Bundle bundle = new Bundle();
		populateProjectDetailsForPlan(bundle,currentProject);
		PlanListFragment planListFragment = new PlanListFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		planListFragment.setArguments(bundle);
		ft.replace(R.id.frameLayoutCustomerDetails, planListFragment);
		ft.commit();
		// Closes the drawer only if it is open.
		if (mDrawerLayout.isDrawerOpen(Gravity.START))
		{
			mDrawerLayout.closeDrawer(Gravity.START);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toggle handles the home icon tap first; mDrawerToggle is assigned only in setUp, so
		// this method needs setUp to have run. Any other item goes to the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private ActionBar getActionBar()
	{
		return getActivity().getActionBar();
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
	}

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public static interface NavigationDrawerCallbacks
	{
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * Sets every row, text view and heading back to the base colour, so that the caller can
	 * highlight a single entry afterwards. It must run after refreshDrawerList has filled the
	 * fields, and each highlight path here calls it first.
	 */
	private void disableOtherTextColor()
	{
		txt_customer_data.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		txt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		lyt_plans.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		txt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		lyt_sketch.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		txt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		lyt_walls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		txt_area.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		lyt_area_calculator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		txt_notes.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		txt_todo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		txt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		lyt_thermo_measuring.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		txt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		lyt_thermal_image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		txt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		lyt_measurement_list.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		txt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));
		lyt_pictures.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.boschBlueColor));

		// Headings are reset separately from rows because a selected entry colours its heading
		// with a different colour from its row.
		txt_customer_data_head.setBackgroundColor(ContextCompat
				.getColor(getActivity(), R.color.boschBlueColor));
		txt_plans_head.setBackgroundColor(ContextCompat
				.getColor(getActivity(), R.color.boschBlueColor));
		txt_sketch_head.setBackgroundColor(ContextCompat
				.getColor(getActivity(), R.color.boschBlueColor));
		txt_walls_head.setBackgroundColor(ContextCompat
				.getColor(getActivity(), R.color.boschBlueColor));
		txt_area_head.setBackgroundColor(ContextCompat
				.getColor(getActivity(), R.color.boschBlueColor));
		txt_notes_head.setBackgroundColor(ContextCompat
				.getColor(getActivity(), R.color.boschBlueColor));
		txt_todo_head.setBackgroundColor(ContextCompat
				.getColor(getActivity(), R.color.boschBlueColor));
		txt_thermo_measuring_head.setBackgroundColor(ContextCompat
				.getColor(getActivity(), R.color.boschBlueColor));
		txt_thermal_image_head.setBackgroundColor(ContextCompat
				.getColor(getActivity(), R.color.boschBlueColor));
		txt_pictures_head.setBackgroundColor(ContextCompat
				.getColor(getActivity(), R.color.boschBlueColor));
		txt_measurement_list_head.setBackgroundColor(ContextCompat
				.getColor(getActivity(), R.color.boschBlueColor));
	}

	/**
	 * Creates two typefaces from font files in the app's assets on each call: heading_typeface for
	 * the section headings and project name, text_typeface for the entry labels.
	 */
	private void setCustomFont()
	{
		Typeface heading_typeface = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/boschsans_regular.ttf");
		Typeface text_typeface = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/boschsans_medium.ttf");

		TextView project_selection_text = (TextView)customerSelectedView.findViewById(R.id.textview_Project_selection);
		project_selection_text.setTypeface(heading_typeface);

		// Looks up the same id as in onCreateView, so projectTitle still points to the same view.
		projectTitle = (TextView)customerSelectedView.findViewById(R.id.textProjectName);
		projectTitle.setTypeface(heading_typeface);

		TextView floorplan_selection_text = (TextView)customerSelectedView.findViewById(R.id.textview_floorplan_selection);
		floorplan_selection_text.setTypeface(heading_typeface);

		TextView measurement_selection_text = (TextView)customerSelectedView.findViewById(R.id.textview_measurement_selection);
		measurement_selection_text.setTypeface(heading_typeface);

		//Attachment Menu Txt
		TextView attachment_selection_text = (TextView)customerSelectedView.findViewById(R.id.textview_attachment_selection);
		attachment_selection_text.setTypeface(heading_typeface);


		// Entry labels use the second typeface; it needs the fields set by refreshDrawerList,
		// which calls this method after its lookups.
		txt_customer_data.setTypeface(text_typeface);
		txt_plans.setTypeface(text_typeface);
		txt_sketch.setTypeface(text_typeface);
		txt_walls.setTypeface(text_typeface);
		txt_area.setTypeface(text_typeface);
		txt_notes.setTypeface(text_typeface);
		txt_todo.setTypeface(text_typeface);
		txt_thermal_image.setTypeface(text_typeface);
		txt_thermo_measuring.setTypeface(text_typeface);
		txt_pictures.setTypeface(text_typeface);
		txt_measurement_list.setTypeface(text_typeface);
	}

	/**
	 * Looks up the project by the id stored in ThermalApp, using ThermalApp's activity as context.
	 * It stores the result in currentProject as well as returning it, and the result may be null
	 * when no project has that id.
	 */
	private ProjectModel getCurrentProject() {
		return currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity())
				.getProjectById(ThermalApp.getSelectedprojID());
	}

}
