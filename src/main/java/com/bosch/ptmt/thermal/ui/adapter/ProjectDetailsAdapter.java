/*
 * Shows one row for each ProjectOverViewModel, giving its name and count. Rows 1 and 2 instead
 * show note and to-do counts worked out from the selected project. That project is fetched from
 * ThermalApp's project manager by the selected project id, when the adapter is built and again on
 * every bind. Tapping row 0, 1 or 2 replaces frameLayoutCustomerDetails with the thermal image,
 * notes or to-do list fragment, adds it to the back stack and passes project details in a Bundle.
 * The host Context is cast to RetrieveCustomerData for its FragmentManager, so it must be that
 * activity.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ProjectOverViewModel;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.fragment.NotesListFragment;
import com.bosch.ptmt.thermal.ui.fragment.ThermalImageListFragment;
import com.bosch.ptmt.thermal.ui.fragment.ToDoListFragment;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.List;

public class ProjectDetailsAdapter extends
        RecyclerView.Adapter<ProjectDetailsAdapter.ProjectDetailsHolder> {

    private Context mCtx;
    private List<ProjectOverViewModel> productList;
    /**
     * Read by the count methods and the click handler; it is reloaded on each bind so counts
     * follow the currently selected project.
     */
    private ProjectModel currentProject;


    public ProjectDetailsAdapter(Context mCtx,
                                 List<ProjectOverViewModel> productList) {
        this.mCtx = mCtx;
        this.productList = productList;
        this.currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());

    }

    @Override
    public ProjectDetailsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        // Inflated with no parent, so the row gets no layout params from a container; the next
        // line sets them to full width and wrap height.
        View view = inflater.inflate(R.layout.project_details_list, null, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ProjectDetailsHolder(view);
    }


    public int getNotesSize() {
        int notesSize = currentProject.getNoteIdentifiers().size();
        for (int i = 0; i < currentProject.getPictures().size(); i++) {
            for (NoteModel noteModel : currentProject.getPictures().get(i).getAllNotes()) {
                if (noteModel.getNoteType().equals(NoteType.Text)) {
                    notesSize = notesSize + 1;
                }
            }
        }
        return notesSize;
    }

    public int getToDoSize() {
        int toDoSize = currentProject.getTodoIdentifiers().size();
        for (int i = 0; i < currentProject.getPictures().size(); i++) {
            for (NoteModel noteModel : currentProject.getPictures().get(i).getAllNotes()) {
                if (noteModel.getNoteType().equals(NoteType.Todos)) {
                    toDoSize = toDoSize + 1;
                }
            }
        }
        return toDoSize;
    }

    @Override
    public void onBindViewHolder(ProjectDetailsHolder holder, final int position) {
        // Reloaded so the counts below use the project that is selected now, not the one from
        // construction.
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        ProjectOverViewModel product = productList.get(position);
        // The font is loaded from assets again on every bind.
        Typeface tf = Typeface.createFromAsset(mCtx.getAssets(), "fonts/boschsans_regular.ttf");
        holder.textViewTitle.setText(product.getProjectItemName());
        holder.textViewTitle.setTypeface(tf);
        // The model's count is the default; rows 1 and 2 replace it with the computed totals.
        holder.textViewShortDesc.setText(String.valueOf(product.getProjectItemCount()));
        if (position == 1) {
            holder.textViewShortDesc.setText(String.valueOf(getNotesSize()));
        } else if (position == 2) {
            holder.textViewShortDesc.setText(String.valueOf(getToDoSize()));
        }

        // The listener captures this bind's position; a position other than 0, 1 or 2 does nothing
        // on tap.
        holder.sectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (position) {
                    case 0:
                        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
                        Bundle thermalBundle = new Bundle();
                        populateProjectDetailsForPlan(thermalBundle, currentProject);
                        ThermalImageListFragment thermalImageList = new ThermalImageListFragment();
                        thermalImageList.setArguments(thermalBundle);
                        // The enter animation is left_right and the pop-enter animation is
                        // right_left; the exit animations are 0.
                        FragmentTransaction transactionThermal = ((RetrieveCustomerData) mCtx).getFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.animator.left_right, 0, R.animator.right_left, 0);
                        // Added to the back stack so Back restores the overview that was replaced.
                        transactionThermal.addToBackStack(null);
                        transactionThermal.replace(R.id.frameLayoutCustomerDetails, thermalImageList, ConstantsUtils.TAG_THERMAL_FRAGMENT);
                        transactionThermal.commit();
                        break;
                    case 1:
                        Bundle noteBundle = new Bundle();
                        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
                        populateProjectDetailsForPlan(noteBundle, currentProject);
                        NotesListFragment notesListFragment = new NotesListFragment();
                        notesListFragment.setArguments(noteBundle);
                        FragmentTransaction transaction = ((RetrieveCustomerData) mCtx).getFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.animator.left_right, 0, R.animator.right_left, 0);
                        transaction.addToBackStack(null);
                        transaction.replace(R.id.frameLayoutCustomerDetails, notesListFragment, ConstantsUtils.TAG_NOTE_GRAGMENT);
                        transaction.commit();
                        break;

                    case 2:
                        Bundle bundle = new Bundle();
                        populateProjectDetailsForPlan(bundle, currentProject);
                        ToDoListFragment todoListFragment = new ToDoListFragment();
                        todoListFragment.setArguments(bundle);
                        FragmentTransaction transactionToDo = ((RetrieveCustomerData) mCtx).getFragmentManager()
                                .beginTransaction();
                        transactionToDo.setCustomAnimations(R.animator.left_right, 0, R.animator.right_left, 0);
                        transactionToDo.addToBackStack(null);
                        transactionToDo.replace(R.id.frameLayoutCustomerDetails, todoListFragment, ConstantsUtils.TAG_TODOS_FRAGMENT);
                        transactionToDo.commit();
                        break;

                }
            }
        });
    }

    /**
     * Fills the Bundle the list fragments read; a null project leaves it empty, and project_image
     * is put only when a picture path exists.
     */
    private void populateProjectDetailsForPlan(Bundle bundle, ProjectModel selectedProject) {
        if (null != selectedProject) {
            bundle.putString("project_identifier", selectedProject.getIdentifier());
            bundle.putString("project_name ", selectedProject.getName());
            bundle.putString("street", selectedProject.getStreet());
            bundle.putString("street_num", selectedProject.getStreetNo());
            bundle.putString("city", selectedProject.getCity());
            bundle.putString("zip_code", selectedProject.getZipCode());
            bundle.putString("country", selectedProject.getCountry());
            bundle.putString("customer_name", selectedProject.getCustomerName());
            bundle.putString("phone", selectedProject.getPhone());
            bundle.putString("email", selectedProject.getEmail());
            // The modified date goes in as formatted text from JsonUtils.formatPlanDate, not as
            // its raw value.
            bundle.putString("modified_date", JsonUtils.formatPlanDate(selectedProject.getModifiedDate()));
            if (selectedProject.getPathToPicture() != null)
                bundle.putString("project_image", selectedProject.getPathToPicture());
        }
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }


    /**
     * Looks up the title, the count and the clickable section layout once per inflated row.
     */
    class ProjectDetailsHolder extends RecyclerView.ViewHolder {
        TextView textViewTitle, textViewShortDesc;
        ConstraintLayout sectionLayout;

        public ProjectDetailsHolder(View itemView) {
            super(itemView);

            textViewTitle = (TextView) itemView.findViewById(R.id.projectListTxt);
            textViewShortDesc = (TextView) itemView.findViewById(R.id.projectListCount);
            sectionLayout = (ConstraintLayout) itemView.findViewById(R.id.projectpartLayout);
        }
    }
}
