/*
 * Lists the selected project's thermo measurements in a grid and deletes them after confirmation.
 * refreshAdapter runs on each resume, after creating a measurement and after a confirmed delete.
 * It rebuilds the list from the project, switches between the empty and filled layouts, tells the
 * host, and sets a fresh adapter whose delete icons call back into onClick. The delete icon puts
 * the chosen model into a static field. The nested dialog reads that field, reloads it after
 * recreation, and reports back through onActivityResult with request code REFRESH_FRAGMENT.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.ui.adapter.ThermoListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Grid of the current project's thermo measurements, led by a create tile, with a confirm dialog
 * for deleting one. It uses the picture list layout. The hosting activity must implement
 * OnThermoListUpdateListener; it is told on every refresh.
 */
public class ThermoListFragment extends BaseListFragment implements View.OnClickListener {

    /**
     * Request code handed to the delete dialog and checked in onActivityResult.
     */
    private static final int REFRESH_FRAGMENT = 1;
    /**
     * List size when only the leading create tile is present, that is, the project has no
     * measurements.
     */
    private static final int EMPTY_THERMO_LIST = 1;

    /**
     * Static so the static nested dialog can read it; set in onClick before the dialog shows.
     */
    private static ThermoModel currentThermo;

    private OnThermoListUpdateListener thermoListUpdateListener;
    /**
     * Taken in onCreateView and reused by every refresh; a null project yields an empty list.
     */
    private ProjectModel currentProject;
    private GridView gridViewThermo;
    private LinearLayout linearLayoutNoThermo;
    private RelativeLayout relativeLayoutWithThermo;
    private TextView txt_works_with_glm;

    public ThermoListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast throws ClassCastException if the hosting activity does not implement
        // OnThermoListUpdateListener, so a wrong host fails at creation.
        thermoListUpdateListener = (OnThermoListUpdateListener) getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_picture_list, container, false);
        currentProject = getCurrentProject();
        // The ids come from the picture list layout. Tapping any of the three views wired to this
        // listener below starts a new measurement.
        linearLayoutNoThermo = rootView.findViewById(R.id.linearLayoutNoPlans);
        linearLayoutNoThermo.setOnClickListener(this);
        relativeLayoutWithThermo = rootView.findViewById(R.id.relativeLayoutwithPlans);
        gridViewThermo = rootView.findViewById(R.id.grid_view_plans);
        ImageView buttonAdd = rootView.findViewById(R.id.imageCreateIcon);
        buttonAdd.setOnClickListener(this);
        RelativeLayout layoutNoItems = rootView.findViewById(R.id.relativeLayoutNoPlans);
        layoutNoItems.setOnClickListener(this);
        txt_works_with_glm = rootView.findViewById(R.id.txt_works_with_glm);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAdapter();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linearLayoutNoPlans:
            case R.id.imageCreateIcon:
            case R.id.relativeLayoutNoPlans:
                // Creates a new measurement, then rebuilds the grid from the project at once
                // instead of waiting for the next resume.
                newThermo();
                refreshAdapter();
                break;
            case R.id.icon_delete_plan:
                // The cast requires the delete icon's tag to hold its ThermoModel.
                currentThermo = (ThermoModel) view.getTag();
                MyDialogFragment dialog = new MyDialogFragment();
                // The target fragment lets the dialog call onActivityResult on this fragment
                // directly after deleting.
                dialog.setTargetFragment(this, REFRESH_FRAGMENT);
                dialog.show(getFragmentManager(), "MyDialog");
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed delete from the dialog triggers a refresh; other requests are ignored.
        if (requestCode == REFRESH_FRAGMENT && resultCode == Activity.RESULT_OK) {
            refreshAdapter();
        }
    }

    private void refreshAdapter() {
        List<ThermoModel> thermoList = refreshThermoList();
        if (gridViewThermo != null) {
            // Each refresh builds a new adapter with this fragment as click listener, so the
            // grid's delete icons reach onClick. The grid is null before onCreateView.
            ThermoListAdapter adapter = new ThermoListAdapter(getActivity(), thermoList);
            adapter.setOnClickListener(this);
            gridViewThermo.setAdapter(adapter);
        }
    }

    private List<ThermoModel> refreshThermoList() {
        List<ThermoModel> thermoList = new ArrayList<>();
        if (currentProject != null) {
            // Thermo measurements are loaded only when the project has none yet.
            if (!currentProject.hasThermoMeasuring()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectThermo(currentProject, 20F);
            }
            // Null entries in the project's list are skipped, so the only null is the create tile
            // added below.
            for (ThermoModel thermo : currentProject.getThermoList()) {
                if (thermo != null) {
                    thermoList.add(thermo);
                }
            }
            // Sorting happens before the tile is inserted, so the tile stays first.
            Collections.sort(thermoList, ThermoModel.getComparator(3));
            // Leading null entry is the "create" tile.
            thermoList.add(0, null);
        }
        // For example, a project with two measurements gives size 3 and shows the grid. A project
        // with none gives size 1 and shows the empty layout and txt_works_with_glm.
        if (thermoList.size() == EMPTY_THERMO_LIST) {
            linearLayoutNoThermo.setVisibility(View.VISIBLE);
            relativeLayoutWithThermo.setVisibility(View.GONE);
            txt_works_with_glm.setVisibility(View.VISIBLE);
        } else {
            linearLayoutNoThermo.setVisibility(View.GONE);
            relativeLayoutWithThermo.setVisibility(View.VISIBLE);
            txt_works_with_glm.setVisibility(View.GONE);
        }
        // The host is told on every refresh, including when the list is empty.
        thermoListUpdateListener.onExportThermo();
        return thermoList;
    }

    /**
     * Confirms the deletion of currentThermo.
     */
    public static class MyDialogFragment extends DialogFragment {

        public MyDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // After the process was killed the static is empty, so the measurement is found again
            // by the identifier saved in onSaveInstanceState.
            if (savedInstanceState != null) {
                // The key matches the one written in onSaveInstanceState; the lookup uses the
                // currently selected project id.
                currentThermo = ThermalApp.getProjectManager(getActivity()).getProjectById(ThermalApp.getSelectedprojID()).getThermoById(savedInstanceState.getString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID"));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete) + " " + currentThermo.getName() + "?");
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
                    // Deletes from the selected project. The direct onActivityResult call then
                    // makes the target fragment rebuild its grid.
                    projectManager.deleteThermoModel(projectManager.getProjectById(ThermalApp.getSelectedprojID()), currentThermo, false);
                    getActivity().setResult(130);
                    Intent intent = new Intent().putExtra("delete", 130);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel only closes the dialog; nothing is deleted and no refresh happens.
                    dialog.cancel();
                }
            });
            return builder.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the identifier so onCreateDialog can find the measurement again after
            // recreation.
            outState.putString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", currentThermo.getIdentifier());
        }
    }

    /**
     * Told on every refresh of the list, e.g. to enable the export of thermo measurements.
     */
    public interface OnThermoListUpdateListener {
        /**
         * Called from refreshThermoList after the visible layout is chosen and before the adapter
         * is set.
         */
        void onExportThermo();
    }
}
