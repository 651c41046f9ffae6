/*
 * Shows the current project's non-thermal pictures in a grid, with an empty-state layout when
 * there are none, and lets the user delete a picture through a confirmation dialog or open a
 * preview dialog. Each time the fragment resumes, and after each confirmed deletion,
 * refreshPlanList loads, filters and sorts the pictures, and a new PictureListAdapter is set on
 * the grid. Clicks on adapter items arrive in onClick, which stores the chosen picture in a static
 * field that the nested delete dialog also reads. The dialog deletes and saves through the project
 * manager, then calls this fragment's onActivityResult directly to start the refresh. Flags for
 * open dialogs are kept in the instance state bundle.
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
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.adapter.PictureListAdapter;
import com.bosch.ptmt.thermal.ui.adapter.ProjectListAdapter;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PictureListFragment extends BaseListFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, PlanPreviewFragmentDialog.OnFragmentCloseListener {
    /**
     * The list size that counts as empty is 1, not 0, because refreshPlanList always puts a null
     * entry first when a project is loaded.
     */
    private static final int EMPTY_PLAN_LIST = 1;
    private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
    private static final String PREVIEW_POPUP_OPEN = "PREVIEW_POPUP_OPEN";
    /**
     * Request code given to the delete dialog as its target request code, and the only code that
     * onActivityResult acts on.
     */
    private static final int REFRESH_FRAGMENT = 1;
    /**
     * Static so the nested static MyDialogFragment can read the picture chosen for deletion; it is
     * also rebuilt from saved state in the dialog.
     */
    private static PictureModel currentPlan;
    private OnPictureListUpdateListener pictureListUpdateListener;
    private GridView gridViewPlans;
    private LinearLayout linearLayoutNoPlans;
    private View planView;
    private RelativeLayout relativeLayoutWithPlans;

    /**
     * Stays false unless the delete icon was clicked, and is only written to the bundle when true.
     */
    private Boolean isShowingDialog = false;
    private Boolean isShowingPreviewDialog = false;
    private ExportSettings exportSettings;
    private ArrayList<PictureModel> thermalList;
    private ProjectModel currentProject;
    private PictureListAdapter planAdapter;
    private ProjectListAdapter projectAdapter;
    private TextView txt_works_with_glm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity must implement OnPictureListUpdateListener, or this cast throws
        // ClassCastException; refreshPlanList calls it on every refresh.
        pictureListUpdateListener = (OnPictureListUpdateListener) getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_picture_list, container, false);
        currentProject = getCurrentProject();
        setHasOptionsMenu(true);
        linearLayoutNoPlans = rootView.findViewById(R.id.linearLayoutNoPlans);
        linearLayoutNoPlans.setOnClickListener(this);
        relativeLayoutWithPlans = rootView.findViewById(R.id.relativeLayoutwithPlans);
        relativeLayoutWithPlans.setOnClickListener(this);
        gridViewPlans = rootView.findViewById(R.id.grid_view_plans);
        gridViewPlans.setOnItemClickListener(this);
        ImageView buttonAdd = rootView.findViewById(R.id.imageCreateIcon);
        buttonAdd.setOnClickListener(this);
        linearLayoutNoPlans = rootView.findViewById(R.id.linearLayoutNoPlans);
        linearLayoutNoPlans.setOnClickListener(this);
        RelativeLayout layoutNoPlansItems = rootView.findViewById(R.id.relativeLayoutNoPlans);
        layoutNoPlansItems.setOnClickListener(this);
        TextView textViewPlanListTitle = rootView.findViewById(R.id.label_plan_name);
        // Shown only in the empty state, together with the no-pictures layout.
        txt_works_with_glm = (rootView.findViewById(R.id.txt_works_with_glm));

        if (savedInstanceState != null) {
            // getBoolean returns false for a missing key, so a flag that onSaveInstanceState left
            // out reads back as closed.
            isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
            isShowingPreviewDialog = savedInstanceState.getBoolean(PREVIEW_POPUP_OPEN);
            if (isShowingDialog) {
                // When the delete dialog is being restored, the soft keyboard is kept hidden
                // behind it.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            if (isShowingPreviewDialog && planView != null) {
                onShowPlanPreview((PlanModel) planView.getTag());
            }
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only true flags are stored; an absent key already means false on restore.
        if (isShowingDialog) {
            outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
        }
        if (isShowingPreviewDialog)
            outState.putBoolean(PREVIEW_POPUP_OPEN, isShowingPreviewDialog);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linearLayoutNoPlans:
            case R.id.imageCreateIcon:
            case R.id.relativeLayoutNoPlans:
                newPicture();
                break;
            case R.id.icon_delete_plan:
                // The flag and the static picture are set before the dialog is shown, so a
                // rotation while it is open can save and restore them.
                isShowingDialog = true;
                currentPlan = (PictureModel) view.getTag();
                onDeletePlan((PictureModel) view.getTag());
                break;

            case R.id.icon_show_plan_preview:
                isShowingPreviewDialog = true;
                planView = view;
                onShowPlanPreview((PlanModel) view.getTag());
                break;
        }
    }

    private void onDeletePlan(PictureModel plan) {
        DialogFragment newFragment = new MyDialogFragment();
        ((MyDialogFragment) newFragment).setPlanData(plan);
        newFragment.setTargetFragment(PictureListFragment.this, REFRESH_FRAGMENT);
        newFragment.show(getFragmentManager(), "MyDialog");
    }

    /**
     * Callback from the preview dialog when it closes; clearing the flag stops a later save from
     * reopening it.
     */
    @Override
    public void closeFragment() {
        isShowingPreviewDialog = false;
    }


    /**
     * A new preview dialog is created on each call and shown under its class name as the fragment
     * tag.
     */
    private void onShowPlanPreview(PlanModel plan) {
        PlanPreviewFragmentDialog planPreview = PlanPreviewFragmentDialog.newInstance(getActivity());
        planPreview.setOnFragmentCloseListener(this);
        String tag = PlanPreviewFragmentDialog.class.getName();
        planPreview.setPlan(plan);
        planPreview.show(getFragmentManager(), tag);
    }

    public static PlanListFragment newInstance(String param1, String param2) {
        return new PlanListFragment();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt and a new adapter set on every resume, so changes made on other
        // screens appear when the user returns.
        List<PictureModel> pictures = refreshPlanList(linearLayoutNoPlans, relativeLayoutWithPlans);
        if (gridViewPlans != null) {
            planAdapter = new PictureListAdapter(getActivity(), pictures);
            planAdapter.setOnClickListener(this);
            gridViewPlans.setAdapter(planAdapter);
        }

        // Keeps the soft keyboard hidden whenever the list is showing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    private void setCurrentProject(ProjectModel projectModel) {
        projectAdapter.setSelectedItem(projectModel);
        currentProject = projectModel;
    }

    @Override
    public void onPause() {
        // On phones only, the export settings title is set to the pictures label and stored before
        // the fragment pauses.
        saveTextTitle();
        super.onPause();
    }

    private void saveTextTitle() {
        if (!DeviceUtils.isTablet(getActivity())) {
            ExportSettings settings = getExportSettings();
            if (settings != null) {
                settings.setTitleName(getResources().getString(R.string.pictures));
                settings.store();
            }
        }
    }

    /**
     * Fetches the export settings once and caches them; returns null if the fragment has no
     * activity and nothing is cached yet.
     */
    private ExportSettings getExportSettings() {
        if (exportSettings == null && getActivity() != null) {
            exportSettings = ThermalApp.getSettingsManager(getActivity()).getExportSettings();
        }
        return exportSettings;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called directly by the delete dialog's positive button with request code 1 and
        // RESULT_OK, which rebuilds the grid the same way onResume does.
        switch (requestCode) {
            case REFRESH_FRAGMENT: {
                if (resultCode == Activity.RESULT_OK) {
                    List<PictureModel> pictures = refreshPlanList(linearLayoutNoPlans, relativeLayoutWithPlans);
                    if (gridViewPlans != null) {
                        planAdapter = new PictureListAdapter(getActivity(), pictures);
                        planAdapter.setOnClickListener(this);
                        gridViewPlans.setAdapter(planAdapter);
                    }
                }
                break;
            }
        }
    }

    private void onDeletePPictureListEmpty(PictureModel planModel) {
        if (planModel != null) {
            IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
            projectManager.deletePictureModel(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), planModel, false);
            projectManager.saveProject(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()));


        }
    }

    /**
     * Pictures are loaded from the project manager only when the project has no picture list yet;
     * thermal pictures are dropped, the rest are sorted, and a null entry is put at index 0.
     * Example: 3 pictures, 2 thermal, gives [null, p], size 2, so the grid is shown; only thermal
     * pictures gives [null], size 1, so the empty layout is shown. With no current project the
     * list stays at size 0, which is not 1, so the grid layout is shown with an empty list.
     */
    private List<PictureModel> refreshPlanList(LinearLayout linearLayout, RelativeLayout relativeLayout) {
        ArrayList<PictureModel> plans = new ArrayList<>();
        if (currentProject != null) {
            if (!currentProject.hasPictureList()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20);
            }
            for (int i = 0; i < currentProject.getPictures().size(); i++) {
                if (!currentProject.getPictures().get(i).isThermalPicture())
                    plans.add(currentProject.getPictures().get(i));
            }
            HashMap<String, Integer> tagMap = new HashMap<String, Integer>(1);
            tagMap.put("SIZE", plans.size());

            // Sorting happens before the null is inserted, so the comparator never sees the null
            // entry.
            Collections.sort(plans, PictureModel.getComparator(3));
            plans.add(0, null);

        }

        // Only the leading null entry means there are no pictures
        if (plans.size() == EMPTY_PLAN_LIST) {
            linearLayout.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.GONE);
            txt_works_with_glm.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.VISIBLE);
            txt_works_with_glm.setVisibility(View.GONE);

        }
        // The host is notified on every refresh, whether or not any pictures were found.
        pictureListUpdateListener.onExportPictures();
        return plans;
    }

    /**
     * Confirmation dialog for deleting the picture held in the static currentPlan; it reports back
     * through its target fragment.
     */
    public static class MyDialogFragment extends DialogFragment {
        PictureModel planData;

        public MyDialogFragment() {

        }

        void setPlanData(PictureModel planData) {
            this.planData = planData;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // After the process was killed the static is empty, so the picture is found again by
            // the identifier saved in onSaveInstanceState.
            if (savedInstanceState != null) {
                currentPlan = ThermalApp.getProjectManager(getActivity()).getProjectById(ThermalApp.getSelectedprojID()).getPictureModelById(savedInstanceState.getString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID"));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The message ends with the picture's name, so currentPlan must be set, either from a
            // click or from the saved identifier, before the dialog is built.
            builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete) + " " + currentPlan.getName() + "?")
                    .setTitle(R.string.delete_picture);

            builder.setCancelable(true);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
                    // Deletes the picture from the selected project and saves that project before
                    // the list is told to refresh.
                    projectManager.deletePictureModel(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), currentPlan, true);
                    projectManager.saveProject(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()));

                    int resultCode = 130;
                    getActivity().setResult(130);

                    Intent intent = new Intent().putExtra("delete", resultCode);
                    // Passes the request code set by setTargetFragment and RESULT_OK, so the list
                    // fragment's REFRESH_FRAGMENT branch reloads the grid.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling only closes the dialog; nothing is deleted and no refresh
                    // happens.
                    dialog.cancel();
                }
            });
            return builder.create();


        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the picture's identifier so onCreateDialog can look the picture up again if
            // the static field was lost.
            outState.putString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", currentPlan.getIdentifier());
        }
    }

    /**
     * Implemented by the host activity; called at the end of each list refresh.
     */
    public interface OnPictureListUpdateListener {
        void onExportPictures();
    }

}
