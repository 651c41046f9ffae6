/*
 * Lists the current project's walls in a grid whose first tile creates a new wall, and switches to
 * an empty-state layout when the project has no walls. Clicking a wall's delete icon records that
 * wall in a static field and opens a confirmation dialog. On confirmation, the dialog deletes the
 * wall and calls back into onActivityResult, which rebuilds the grid. Flags for the open dialogs
 * are kept across recreation through the instance state, and the dialog saves the wall's
 * identifier so it can find the wall again.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.adapter.ProjectListAdapter;
import com.bosch.ptmt.thermal.ui.adapter.WallListAdapter;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WallListFragment extends BaseListFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PlanPreviewFragmentDialog.OnFragmentCloseListener {

	/**
	 * Bundle keys that record whether the preview or delete dialog was open when the fragment
	 * state was saved.
	 */
	private static final String PREVIEW_POPUP_OPEN = "PREVIEW_POPUP_OPEN";

	private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";

	private RelativeLayout relativeLayoutWithWall;

	private LinearLayout linearLayoutNoWall;

	private GridView gridViewPlans;

	private ProjectListAdapter projectAdapter;

	private ExportSettings exportSettings;

	private ProjectModel currentProject;

	private Boolean isShowingDialog = false;

	private Boolean isShowingPreviewDialog = false;

	PlanModel plan;

	private static final int REFRESH_FRAGMENT = 1;

	private static final int EMPTY_SKETCH_LIST = 1;

	public static View planView;

	private WallListAdapter wallListAdapter;

	/**
	 * Static so the nested dialog can read the wall picked for deletion; onDeletePlan's argument
	 * and this field point to the same wall.
	 */
	private static WallModel currentWall;

	private TextView txt_works_with_glm;

	public WallListFragment() {
	}

	public static WallListFragment newInstance(String param1, String param2) {
		WallListFragment fragment = new WallListFragment();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wall_list, container,
				false);
		currentProject = getCurrentProject();

		linearLayoutNoWall = (LinearLayout) view
				.findViewById(R.id.linearLayoutNoWall);

		linearLayoutNoWall.setOnClickListener(this);

		relativeLayoutWithWall = (RelativeLayout) view
				.findViewById(R.id.relativeLayoutwithWall);
		relativeLayoutWithWall.setOnClickListener(this);

		gridViewPlans = (GridView) view.findViewById(R.id.grid_view_plans);

		gridViewPlans.setOnItemClickListener(this);

		ImageView imageCreateWall = (ImageView) view
				.findViewById(R.id.imageCreateWallIcon);
		imageCreateWall.setOnClickListener(this);

		RelativeLayout relativeLayoutNoWall = (RelativeLayout) view
				.findViewById(R.id.relativeLayoutNoWall);
		relativeLayoutNoWall.setOnClickListener(this);

		txt_works_with_glm = (TextView) view.findViewById(R.id.txt_works_with_glm);

		// Restores the dialog flags. A re-shown delete dialog keeps the keyboard hidden.
		if (savedInstanceState != null) {
			isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
			isShowingPreviewDialog = savedInstanceState
					.getBoolean(PREVIEW_POPUP_OPEN);
			if (isShowingDialog) {
				getActivity().getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only flags that are true are written. A missing key is read back as false by getBoolean.
		if (isShowingDialog) {
			outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
		}
		if (isShowingPreviewDialog) {
			outState.putBoolean(PREVIEW_POPUP_OPEN, isShowingPreviewDialog);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.imageCreateWallIcon:
		case R.id.linearLayoutNoWall:
		case R.id.relativeLayoutNoWall:
			newWall();
			break;
		// The clicked icon's tag is expected to hold the WallModel it belongs to.
		case R.id.icon_delete_plan:
			isShowingDialog = true;
			currentWall = (WallModel) v.getTag();
			onDeletePlan((WallModel) v.getTag());
			break;
		}

	}

	@Override
	public void onPause() {
		saveTextTitle();
		super.onPause();
	}

	private void saveTextTitle() {
		// On phones only, the export title is set to the wall label and stored whenever the
		// fragment pauses.
		if (!DeviceUtils.isTablet(getActivity())) {
			ExportSettings exportSettings = getExportSettings();
			if (exportSettings != null) {
				exportSettings.setTitleName(getResources().getString(
						R.string.wall));
				exportSettings.store();
			}
		}
	}

	/**
	 * Fetched lazily and cached. Returns null while detached if it was never fetched.
	 */
	private ExportSettings getExportSettings() {
		if ((exportSettings == null) && (getActivity() != null)) {
			exportSettings = ThermalApp.getSettingsManager(getActivity())
					.getExportSettings();
		}
		return exportSettings;
	}

	@Override
	public void closeFragment() {
		isShowingPreviewDialog = false;
	}

	private void onDeletePlan(WallModel wall) {
		MyDialogFragment myDialogFragment = new MyDialogFragment();
		myDialogFragment.setWallData(wall);
		// Setting this fragment as target with REFRESH_FRAGMENT lets the dialog call
		// onActivityResult here after deleting.
		myDialogFragment.setTargetFragment(this, REFRESH_FRAGMENT);
		myDialogFragment.show(getFragmentManager(), "MyDialog");
	}

	public static class MyDialogFragment extends DialogFragment {

		WallModel wallData;

		void setWallData(WallModel plandata) {

			this.wallData = plandata;

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// After the process was killed the static is empty, so the wall is found again by the
			// identifier saved in onSaveInstanceState.
			if (savedInstanceState != null) {
				currentWall = ThermalApp.getProjectManager(getActivity()).getProjectById(ThermalApp.getSelectedprojID()).getWallById(savedInstanceState.getString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID"));
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());

					builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete)+ " " + currentWall.getName() + "?");
				
			builder.setTitle(R.string.delete_wall);

			builder.setCancelable(true);

			builder.setPositiveButton(R.string.delete,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							// Deletes the wall from the currently selected project. The list is
							// then refreshed directly through the target fragment with RESULT_OK.
							ThermalApp
									.getProjectManager(getActivity())
									.deleteWall(
											(ThermalApp
													.getProjectManager(ThermalApp
															.getActivity()))
													.getProjectById(ThermalApp
															.getSelectedprojID()),
											currentWall);
							getActivity().setResult(130);
							Intent intent = new Intent().putExtra("delete",
									130);
							getTargetFragment().onActivityResult(
									getTargetRequestCode(),
									android.app.Activity.RESULT_OK, intent);

						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

							dialog.cancel();
						}
					});

			// Create the AlertDialog object and return it

			return builder.create();

		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Stores the wall's identifier so onCreateDialog can look it up again after
			// recreation.
			outState.putString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", currentWall.getIdentifier());
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the adapter on every resume, so walls added or renamed elsewhere appear.
		List<WallModel> wallmodel = refreshWallList(linearLayoutNoWall,
				relativeLayoutWithWall);

		if (gridViewPlans != null) {
			wallListAdapter = new WallListAdapter(getActivity(), wallmodel);
			wallListAdapter.setOnClickListener(this);
			gridViewPlans.setAdapter(wallListAdapter);
		}

	}

	private void setCurrentProject(ProjectModel projectModel) {

		projectAdapter.setSelectedItem(projectModel);
		currentProject = projectModel;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent != null) {
			switch (parent.getId()) {
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the delete dialog's request with RESULT_OK triggers a refresh; other results are
		// ignored.
		if (requestCode == REFRESH_FRAGMENT && resultCode == android.app.Activity.RESULT_OK) {

			List<WallModel> wallModel = refreshWallList(linearLayoutNoWall,
					relativeLayoutWithWall);
			if (gridViewPlans != null) {
				wallListAdapter = new WallListAdapter(getActivity(), wallModel);
				wallListAdapter.setOnClickListener(this);
				gridViewPlans.setAdapter(wallListAdapter);
			}

		}
	}

	/**
	 * Returns the walls to show, sorted, with a null at index 0 for the create tile. It also
	 * switches between the grid and the empty-state views.
	 */
	private List<WallModel> refreshWallList(LinearLayout linearLayoutNoWall,
			RelativeLayout relativeLayoutWithWall) {
		List<WallModel> availableWall = new ArrayList<WallModel>();

		if (currentProject != null) {

			// Walls are loaded on demand the first time a project without loaded walls is shown.
			if (!currentProject.hasWalls()) {
				ThermalApp.getProjectManager(getActivity())
						.loadProjectWalls(currentProject, 20F);
			}
			for (int j = 0; j < currentProject.getWalls().size(); j++) {
				// Null entries in the project's wall list are skipped, so the adapter only sees
				// the leading create tile as null.
				if (currentProject.getWalls().get(j) != null) {
					availableWall.add(currentProject.getWalls().get(j));
				}
			}

			HashMap<String, Object> adapterProjects = new HashMap<String, Object>(
					1);
			adapterProjects.put("SIZE", availableWall.size());
			Collections.sort(availableWall, WallModel
					.getComparator(3));
			// Leading null entry is the "create wall" tile
			availableWall.add(0, null);

		}
		// A project with two walls yields [null, w1, w2], size 3, and shows the grid. A project
		// with none yields [null], size 1, and shows the empty state.
		if (availableWall.size() == EMPTY_SKETCH_LIST) {
			linearLayoutNoWall.setVisibility(View.VISIBLE);
			relativeLayoutWithWall.setVisibility(View.GONE);
			txt_works_with_glm.setVisibility(View.VISIBLE);
		} else {

			linearLayoutNoWall.setVisibility(View.GONE);
			relativeLayoutWithWall.setVisibility(View.VISIBLE);		
			txt_works_with_glm.setVisibility(View.GONE);
		}
		return availableWall;
	}
}
