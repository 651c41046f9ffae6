/*
 * Lists the current project's quick sketches in a grid, or a no-sketch panel when there are none,
 * and lets the user create a new sketch or delete one after confirming. onResume and
 * onActivityResult both rebuild the list through refreshSketchList and give it to a new
 * QuickSketchAdapter, which gets this fragment as its click listener. The delete icon is expected
 * to carry its PlanModel as tag. The sketch picked for deletion goes into the private static
 * currentPlan, which the nested MyDialogFragment reads for its message and its delete call.
 * Open-dialog flags are saved and restored through the instance state bundle, as in the plan list.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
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
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.adapter.ProjectListAdapter;
import com.bosch.ptmt.thermal.ui.adapter.QuickSketchAdapter;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickSketchFragment extends BaseListFragment implements View.OnClickListener,AdapterView.OnItemClickListener,PlanPreviewFragmentDialog.OnFragmentCloseListener {
    /**
     * Request code given to the delete dialog; onActivityResult refreshes the grid only for this
     * code combined with RESULT_OK.
     */
    private static final int REFRESH_FRAGMENT = 1;
    /**
     * refreshSketchList prepends one null entry whenever a project is set, so a size of 1 means no
     * sketches. With no project the size is 0, and the sketch grid panel is shown.
     */
    private static final int EMPTY_SKETCH_LIST = 1;
    private ExportSettings exportSettings;
    private RelativeLayout relativeLayoutWithSketch;
    private LinearLayout linearLayoutNoSketch;
    private GridView gridViewPlans;
    private QuickSketchAdapter planAdapter;
    private ProjectListAdapter projectAdapter;
    private ProjectModel currentProject;
    /**
     * Private but static, so the nested MyDialogFragment can read and rewrite it directly.
     */
    private static PlanModel currentPlan;
    PlanModel plan;
    private TextView txt_works_with_glm;
    private static View planView;
    private Boolean isShowingDialog=false;
    private Boolean isShowingPreviewDialog=false;
    private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
    private static final String PREVIEW_POPUP_OPEN = "PREVIEW_POPUP_OPEN";

    public static QuickSketchFragment newInstance(String param1, String param2) {
        return new QuickSketchFragment();
    }

    public QuickSketchFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_quick_sketch,
                container, false);

        // Comes from BaseListFragment. A null project makes refreshSketchList return an empty
        // list.
        currentProject = getCurrentProject();

        linearLayoutNoSketch = (LinearLayout) v
                .findViewById(R.id.linearLayoutNoSketch);
        linearLayoutNoSketch.setOnClickListener(this);


        relativeLayoutWithSketch = (RelativeLayout) v
                .findViewById(R.id.relativeLayoutwithSketch);
        relativeLayoutWithSketch.setOnClickListener(this);


        gridViewPlans = (GridView) v.findViewById(R.id.grid_view_plans);

        gridViewPlans.setOnItemClickListener(this);

        ImageView imageViewselectprojeccol = (ImageView) v
                .findViewById(R.id.imageCreateSketchIcon);
        imageViewselectprojeccol.setOnClickListener(this);

        RelativeLayout add_new_sketch = (RelativeLayout) v
                .findViewById(R.id.relativeLayoutNoSketch);
        add_new_sketch.setOnClickListener(this);

        txt_works_with_glm = (TextView) v.findViewById(R.id.txt_works_with_glm);

        // Keys are saved only when their flag is true, so an absent key restores as false.
        if(savedInstanceState!=null){

            isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
            isShowingPreviewDialog = savedInstanceState.getBoolean(PREVIEW_POPUP_OPEN);

            // Keeps the soft keyboard hidden while the restored delete dialog is showing.
            if (isShowingDialog)
                getActivity().getWindow()
                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            if(isShowingPreviewDialog){

                onShowPlanPreview((PlanModel)planView.getTag());
            }

        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes only true flags; getBoolean's false default covers the rest.
        if (isShowingDialog) {
            outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
        }
        if(isShowingPreviewDialog){
            outState.putBoolean(PREVIEW_POPUP_OPEN, isShowingPreviewDialog);
        }
    }

    @Override
    public void onClick(View v) {

        // The three create views fall through to newSketch. The delete icon opens the
        // confirmation, and other ids are ignored.
        switch (v.getId()) {

            case R.id.relativeLayoutNoSketch:

            case R.id.imageCreateSketchIcon:
            case R.id.linearLayoutNoSketch:
                newSketch();
                break;

            case R.id.icon_delete_plan:
                // Set before the dialog opens, so a rotation while it is showing saves
                // DELETE_POPUP_OPEN.
                isShowingDialog = true;
                // Must be set before onDeletePlan, because MyDialogFragment reads this static, not
                // the plan passed to setPlanData.
                currentPlan = (PlanModel) v.getTag();
                onDeletePlan((PlanModel) v.getTag());
                break;
        }
    }

    @Override
    public void onPause() {
        // Stores the title before super.onPause, while the fragment is still attached.
        saveTextTitle();
        super.onPause();
    }

    private void saveTextTitle() {

        // Phones only. Stores the localized quick sketch string as the export title.
        if (!DeviceUtils.isTablet(getActivity())) {
            ExportSettings exportSettings = getExportSettings();

            if (exportSettings != null) {
                exportSettings.setTitleName(getResources().getString(R.string.quick_sketch));
                exportSettings.store();

            }
        }
    }

    private ExportSettings getExportSettings() {

        // Fetched lazily and cached. Without an activity it stays null, and saveTextTitle skips
        // storing.
        if (exportSettings == null && getActivity() != null) {

            exportSettings = ThermalApp.getSettingsManager(getActivity())
                    .getExportSettings();
        }

        return exportSettings;

    }

    private void onShowPlanPreview(PlanModel planModel){
        PlanPreviewFragmentDialog previewFragment = PlanPreviewFragmentDialog.newInstance(getActivity());
        // Registers this fragment so a tablet close of the preview clears isShowingPreviewDialog
        // through closeFragment.
        previewFragment.setOnFragmentCloseListener(this);
        String tag = PlanPreviewFragmentDialog.class.getName();
        previewFragment.setPlan(planModel);
        previewFragment.show(getFragmentManager(), tag);
    }

    private void onDeletePlan(PlanModel planModel) {
        MyDialogFragment deletePlanDialog = new MyDialogFragment();
        deletePlanDialog.setPlanData(planModel);
        // With REFRESH_FRAGMENT as request code, the delete callback refreshes the grid.
        deletePlanDialog.setTargetFragment(this, REFRESH_FRAGMENT);
        deletePlanDialog.show(getFragmentManager(), "MyDialog");
    }

    @Override
    public void closeFragment() {
        // Called by the preview dialog only when it is closed on a tablet.
        isShowingPreviewDialog = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list and replaces the adapter on every resume, so changes made while paused
        // show up.
        List<PlanModel> plans = refreshSketchList(linearLayoutNoSketch,
                relativeLayoutWithSketch);


        if (gridViewPlans != null) {
            planAdapter = new QuickSketchAdapter(
                    getActivity(), plans);
            planAdapter.setOnClickListener(this);
            gridViewPlans.setAdapter(planAdapter);
        }

    }

    private void setCurrentProject(ProjectModel currentProject) {

        projectAdapter.setSelectedItem(currentProject);
        this.currentProject = currentProject;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        if (parent != null) {

            switch (parent.getId()) {

                case R.id.grid_view_plans:

                    break;
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The delete dialog calls this directly with REFRESH_FRAGMENT and RESULT_OK once the
        // sketch is deleted.
        if (requestCode == REFRESH_FRAGMENT
                && resultCode == Activity.RESULT_OK) {

            List<PlanModel> plans = refreshSketchList(linearLayoutNoSketch,
                    relativeLayoutWithSketch);

            if (gridViewPlans != null) {
                planAdapter = new QuickSketchAdapter(
                        getActivity(), plans);
                planAdapter.setOnClickListener(this);
                gridViewPlans.setAdapter(planAdapter);
            } // end if
        } // end if
    }

    /**
     * Example: a project with four plans, two of them quick sketches, keeps the two sketches,
     * sorts them, prepends null and returns size 3, so the grid panel shows. A project with no
     * sketches returns [null], size 1, so the empty panel shows.
     */
    private List<PlanModel> refreshSketchList(LinearLayout linearLayoutNoSketch,
                                            RelativeLayout relativeLayoutWithSketch) {
        List<PlanModel> list = new ArrayList<PlanModel>();

        if (currentProject != null) {
            // When no plans are loaded yet, the project manager loads them into currentProject
            // before filtering.
            if (!this.currentProject.hasPlans()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPlans(currentProject, 20);
            } // end if

            for (int i = 0; i < currentProject.getPlans().size(); i++) {
                // Keeps only quick sketches, the opposite of the filter in the plan list.
                if (currentProject.getPlans().get(i).isQuickSketch()) {
                        list.add(this.currentProject.getPlans().get(i));
                }
            } // end for

            Map<String, Object> mapPlan = new HashMap<String, Object>(1);
            mapPlan.put("SIZE", list.size());


            Collections.sort(list, PlanModel.getComparator(3));
            // Index 0 holds null, not a sketch, and the adapter receives it as its first item;
            // EMPTY_SKETCH_LIST counts this entry.
            list.add(0, null);

        } // end if

        // The empty panel and the works-with text show together, and the grid panel is hidden; the
        // else branch reverses all three.
        if (list.size() == EMPTY_SKETCH_LIST) {
            linearLayoutNoSketch.setVisibility(View.VISIBLE);
            relativeLayoutWithSketch.setVisibility(View.GONE);
            txt_works_with_glm.setVisibility(View.VISIBLE);
        } else {
            linearLayoutNoSketch.setVisibility(View.GONE);
            relativeLayoutWithSketch.setVisibility(View.VISIBLE);
            txt_works_with_glm.setVisibility(View.GONE);
        }

        return list;
    }

    /**
     * Static nested class, so the framework can recreate it. It works on
     * QuickSketchFragment.currentPlan, not planData.
     */
    public static class MyDialogFragment extends DialogFragment {
        PlanModel planData;

        void setPlanData(PlanModel planData) {

            this.planData = planData;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstance) {
            // After the process was killed the static is empty, so the sketch is found again by
            // the identifier saved in onSaveInstanceState.
            if (savedInstance != null) {
                QuickSketchFragment.currentPlan = ThermalApp.getProjectManager(getActivity()).getProjectById(ThermalApp.getSelectedprojID()).getPlanById(savedInstance.getString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID"));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Throws if currentPlan is null, so the sketch must be stored, or restored above,
            // before the dialog is built.
            builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete)+" "+QuickSketchFragment.currentPlan.getName()+"?");
            builder.setTitle(R.string.delete_sketch_dialog);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.delete,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Deletes the sketch from the project found by the selected project
                            // ID, then calls the target fragment's onActivityResult with its
                            // request code and RESULT_OK so the grid reloads.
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
                                            QuickSketchFragment.currentPlan);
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

                            // Cancelling deletes nothing and does not notify the target.
                            dialog.cancel();
                        }
                    });
            return builder.create();

        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the sketch identifier so onCreateDialog can find it again after recreation;
            // this reads currentPlan, so it must be set.
            outState.putString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", QuickSketchFragment.currentPlan.getIdentifier());
        }
    }


}
