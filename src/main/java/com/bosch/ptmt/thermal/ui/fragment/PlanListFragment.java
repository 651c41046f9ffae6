/*
 * Shows the current project's plans that are not quick sketches in a grid, or a no-plans panel
 * when there are none, and lets the user start a new plan, preview one or delete one after
 * confirming. onResume and onActivityResult both rebuild the list through refreshPlanList and give
 * it to a new PlanListAdapter, which gets this fragment as its click listener. onClick expects the
 * delete and preview icons to carry their PlanModel as tag. The plan picked for deletion goes into
 * the static currentPlan, which the nested confirmation dialog reads, and the last clicked preview
 * icon goes into the static planView. Two flags record whether the delete or preview dialog is
 * open and are kept through the saved instance state.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.adapter.PlanListAdapter;
import com.bosch.ptmt.thermal.ui.adapter.ProjectListAdapter;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanListFragment extends BaseListFragment implements View.OnClickListener,AdapterView.OnItemClickListener,PlanPreviewFragmentDialog.OnFragmentCloseListener {
	/**
	 * Request code given to the delete dialog through setTargetFragment; onActivityResult
	 * refreshes the grid only for this code.
	 */
	private static final int REFRESH_FRAGMENT = 1;
	/**
	 * refreshPlanList puts one null entry at index 0 whenever a project is set, so a size of 1
	 * means the project has no plans. With no project the list has size 0, and the grid panel is
	 * shown, not the empty panel.
	 */
	private static final int EMPTY_PLAN_LIST = 1;
	private ExportSettings exportSettings;
	private RelativeLayout relativeLayoutWithPlans;
	private LinearLayout linearLayoutNoPlans;
	private GridView gridViewPlans;
	private PlanListAdapter planAdapter;
	private ProjectListAdapter projectAdapter;
	private ProjectModel currentProject;
	/**
	 * Static so the nested MyDialogFragment can read it for both its message and the deletion.
	 * That dialog also rewrites it from its saved state when it is recreated.
	 */
	public static PlanModel currentPlan;
	PlanModel plan;
	private TextView txt_works_with_glm;
	/**
	 * Holds the view of the last clicked preview icon. Because it is static, it outlives this
	 * instance, so a recreated fragment can read the plan from its tag.
	 */
	private static View planView;
	private Boolean isShowingDialog=false;
	private Boolean isShowingPreviewDialog=false;
	private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
	private static final String PREVIEW_POPUP_OPEN = "PREVIEW_POPUP_OPEN";

	public static PlanListFragment newInstance() {
		return new PlanListFragment();
	}

	public PlanListFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_create_plan_list,
				container, false);

		// Comes from BaseListFragment. When it is null, refreshPlanList returns an empty list.
		currentProject = getCurrentProject();

		linearLayoutNoPlans = (LinearLayout) v
				.findViewById(R.id.linearLayoutNoPlans);
		linearLayoutNoPlans.setOnClickListener(this);


		relativeLayoutWithPlans = (RelativeLayout) v
				.findViewById(R.id.relativeLayoutwithPlans);
		relativeLayoutWithPlans.setOnClickListener(this);


		gridViewPlans = (GridView) v.findViewById(R.id.grid_view_plans);

		gridViewPlans.setOnItemClickListener(this);

		ImageView imageViewselectprojeccol = (ImageView) v
				.findViewById(R.id.imageCreateIcon);
		imageViewselectprojeccol.setOnClickListener(this);

		linearLayoutNoPlans = (LinearLayout) v
				.findViewById(R.id.linearLayoutNoPlans);
		linearLayoutNoPlans.setOnClickListener(this);

		RelativeLayout add_new_plan = (RelativeLayout) v
				.findViewById(R.id.relativeLayoutNoPlans);
		add_new_plan.setOnClickListener(this);

		txt_works_with_glm = (TextView) v.findViewById(R.id.txt_works_with_glm);

		// Each key is written only when its flag is true, so a missing key reads as false through
		// getBoolean's default.
		if(savedInstanceState!=null){

			isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
			isShowingPreviewDialog = savedInstanceState.getBoolean(PREVIEW_POPUP_OPEN);

			// Keeps the soft keyboard hidden while the restored delete dialog is showing.
			if (isShowingDialog)
				getActivity().getWindow()
						.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// Reopens the preview from planView's tag. planView is not stored in the bundle, so after
			// the process was killed it is null and the preview is not reopened here.
			if(isShowingPreviewDialog && planView != null){

				onShowPlanPreview((PlanModel)planView.getTag());
			}

		}
		return v;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
		// Writes only true flags; onCreateView's getBoolean turns an absent key back into false.
		if (isShowingDialog) {
			outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
		}
		if(isShowingPreviewDialog){
			outState.putBoolean(PREVIEW_POPUP_OPEN, isShowingPreviewDialog);
		}
	}

	@Override
	public void onClick(View v) {

		Log.e("plan list frag ", "onClick: " + v.getId());

		switch (v.getId()) {

		// The three create targets fall through to the same newPlan call.
		case R.id.relativeLayoutNoPlans:

		case R.id.imageCreateIcon:
		case R.id.linearLayoutNoPlans:
			newPlan();
			break;

		case R.id.icon_delete_plan:
			// Set before the dialog opens, so a rotation while it is showing saves
			// DELETE_POPUP_OPEN.
			isShowingDialog = true;
			// Must be stored before onDeletePlan, because MyDialogFragment builds its message and
			// deletes from this static, not from the plan passed to setPlanData.
			currentPlan = (PlanModel) v.getTag();
			onDeletePlan((PlanModel) v.getTag());
			break;

			case R.id.icon_show_plan_preview:
				isShowingPreviewDialog = true;
				// Kept so the plan can be read again from its tag when onCreateView restores the
				// preview.
				planView=v;
				onShowPlanPreview((PlanModel) v.getTag());
				break;

		default:
			Log.e("plan list frag ", "onClick: " + "DEFAULT ");
			break;
		}
	}

	private void onShowPlanPreview(PlanModel planModel){
		PlanPreviewFragmentDialog previewFragment = PlanPreviewFragmentDialog.newInstance(getActivity());
		// With this listener, closing the preview on a tablet calls closeFragment, which clears
		// isShowingPreviewDialog.
		previewFragment.setOnFragmentCloseListener(this);
		String tag = PlanPreviewFragmentDialog.class.getName();
		previewFragment.setPlan(planModel);
		previewFragment.show(getFragmentManager(), tag);
	}

	private void onDeletePlan(PlanModel planModel) {
		MyDialogFragment deletePlanDialog = new MyDialogFragment();
		deletePlanDialog.setPlanData(planModel);
		// With REFRESH_FRAGMENT as request code, the dialog's positive-button call into
		// onActivityResult reloads the grid.
		deletePlanDialog.setTargetFragment(this, REFRESH_FRAGMENT);
		deletePlanDialog.show(getFragmentManager(), "MyDialog");
	}

	@Override
	public void closeFragment() {
		// Called by the preview dialog only on its tablet close path, so this is the only place
		// the preview flag is cleared.
		isShowingPreviewDialog = false;
	}

	@Override
	public void onPause() {

		// Runs before super.onPause so the title is stored while the fragment is still attached.
		saveTextTitle();

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
		// Rebuilds the list and replaces the adapter on every resume, so changes made while paused
		// appear in the grid.
		List<PlanModel> plans = refreshPlanList(linearLayoutNoPlans, relativeLayoutWithPlans);

		if (gridViewPlans != null) {
			planAdapter = new PlanListAdapter(getActivity(), plans);
			planAdapter.setOnClickListener(this);
			gridViewPlans.setAdapter(planAdapter);
		}

	}

	private void saveTextTitle() {

		// Phones only. Stores the localized plans string as the export title.
		if (!DeviceUtils.isTablet(getActivity())) {
			ExportSettings exportSettings = getExportSettings();

			if (exportSettings != null) {

				exportSettings.setTitleName(getResources().getString(
						R.string.plans));
				exportSettings.store();

			}
		}
	}

	private ExportSettings getExportSettings() {
		// Fetched lazily and cached. While the fragment is detached it stays null, and
		// saveTextTitle then skips storing.
		if (exportSettings == null && getActivity() != null) {
			exportSettings = ThermalApp.getSettingsManager(getActivity())
					.getExportSettings();
		}

		return exportSettings;
	}

	private void setCurrentProject(ProjectModel currentProject) {

		projectAdapter.setSelectedItem(currentProject);
		this.currentProject = currentProject;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The delete dialog calls this directly with REFRESH_FRAGMENT and RESULT_OK after
		// deleting, so the grid reloads without the project being reopened.
		if (requestCode == REFRESH_FRAGMENT && resultCode == Activity.RESULT_OK) {

			List<PlanModel> plans = refreshPlanList(linearLayoutNoPlans,
					relativeLayoutWithPlans);

			if (gridViewPlans != null) {
				planAdapter = new PlanListAdapter(getActivity(), plans);
				planAdapter.setOnClickListener(this);
				gridViewPlans.setAdapter(planAdapter);
			}
		}
	}

	/**
	 * Example: a project with three plans, one of them a quick sketch, keeps two, sorts them,
	 * prepends null and returns size 3, so the grid panel shows. An empty project returns [null],
	 * size 1, so the empty panel shows.
	 */
	private List<PlanModel> refreshPlanList(LinearLayout linearLayoutNoPlans,
											RelativeLayout relativeLayoutWithPlans) {
		List<PlanModel> list = new ArrayList<PlanModel>();

		if (currentProject != null) {
			// When the project has no plans loaded yet, the project manager loads them into
			// currentProject before they are filtered.
			if (!this.currentProject.hasPlans()) {
				ThermalApp.getProjectManager(getActivity())
						.loadProjectPlans(currentProject, 20);
			}

			for (int i = 0; i < currentProject.getPlans().size(); i++) {
				if (!this.currentProject.getPlans().get(i).isQuickSketch()) {
					list.add(this.currentProject.getPlans().get(i));

				}
			}

			Map<String, Object> mapPlan = new HashMap<String, Object>(1);
			mapPlan.put("SIZE", list.size());

			Collections.sort(list, PlanModel.getComparator(3));
			// Index 0 holds null, not a plan, and the adapter receives it as its first item. This
			// shifts all sizes by one, which EMPTY_PLAN_LIST accounts for.
			list.add(0, null);

		}
		
		if (list.size() == EMPTY_PLAN_LIST) {

			linearLayoutNoPlans.setVisibility(View.VISIBLE);
			relativeLayoutWithPlans.setVisibility(View.GONE);
			txt_works_with_glm.setVisibility(View.VISIBLE);
		} else {

			linearLayoutNoPlans.setVisibility(View.GONE);
			relativeLayoutWithPlans.setVisibility(View.VISIBLE);
			txt_works_with_glm.setVisibility(View.GONE);
		}

		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Static nested class, so the framework can recreate it after a configuration change. It reads
	 * PlanListFragment.currentPlan, not planData.
	 */
	public static class MyDialogFragment extends DialogFragment {
		PlanModel planData;


		void setPlanData(PlanModel planData) {

			this.planData = planData;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstance) {
			// After the process was killed the static is empty, so the plan is found again by the
			// identifier saved in onSaveInstanceState.
			if (savedInstance != null) {
				PlanListFragment.currentPlan = ThermalApp.getProjectManager(getActivity()).getProjectById(ThermalApp.getSelectedprojID()).getPlanById(savedInstance.getString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID"));
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Throws if currentPlan is null, so the plan must be stored, or restored above, before
			// the dialog is built.
			builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete)+" "+PlanListFragment.currentPlan.getName()+"?");
			builder.setTitle(R.string.delete_plan_dialog);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.delete,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Deletes the plan from the project found by the selected project ID,
							// then calls the target fragment's onActivityResult with its request
							// code and RESULT_OK to refresh the grid.
							ThermalApp
									.getProjectManager(getActivity())
									.deletePlan(
											ThermalApp
													.getProjectManager(
															ThermalApp
																	.getActivity())
													.getProjectById(
															ThermalApp
																	.getSelectedprojID()),
											PlanListFragment.currentPlan);
							getActivity().setResult(130);
							Intent intent = new Intent();
							intent.putExtra("delete", 130);
							getTargetFragment().onActivityResult(
									getTargetRequestCode(),
									Activity.RESULT_OK, intent);

						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Cancelling deletes nothing and does not call the target, so the grid
							// stays as it was.
							dialog.cancel();
						}
					});
			return builder.create();

		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Saves the plan's identifier so onCreateDialog can look it up again in the selected
			// project.
			outState.putString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", PlanListFragment.currentPlan.getIdentifier());
		}
	}

}
