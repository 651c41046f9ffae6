/*
 * Shows projects as cards in a RecyclerView, with a name search and a bottom-sheet menu for each
 * row. Each row shows the project name, its modified date, a thumbnail loaded through ImageLoader
 * and its thermal image count. Tapping a card makes that project current and starts
 * RetrieveCustomerData. Making a project current sets the static selectedItem, the currentProject
 * field and the selected id saved in ThermalApp. The more-option button puts the project and a
 * share flag into DialogUtil before opening the sheet. The sheet's rename, share and delete
 * callbacks return here and go on to MainActivity through a cast of the context.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.lazyloading.ImageLoader;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.fragment.dialog.RenameItemFragment;
import com.bosch.ptmt.thermal.ui.interfaces.BottomSheetDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.ProjectRenameCallBack;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ThermalProjectListAdapter extends RecyclerView.Adapter<ThermalProjectListAdapter.ThermalProjectViewHolder> implements BottomSheetDialogListener, View.OnClickListener, ProjectRenameCallBack, Filterable {
    /**
     * Static and shared by all instances. Each constructor and each onCreateViewHolder call
     * replace it.
     */
    private static ImageLoader imageLoader;
    public boolean isSearchEmpty = false;
    /**
     * Set by onRename and read by getChosenProject. Being static, it carries the rename target
     * over to the rename-constructor instance.
     */
    public static ProjectModel chosenProject;
    BottomSheetDialogListener bottomSheetDialogListener;
    /**
     * Starts empty so an instance from the rename constructor reports zero items. The list
     * constructor replaces it with the caller's list.
     */
    private List<ProjectModel> projectListPublish = new ArrayList<>();
    private Context mCtx;
    private List<ProjectModel> projectList;
    private NewProjectQueryChangedListener newProjectListener;
    private ValueFilter valueFilter;
    private View.OnClickListener onClickListener;
    private ViewGroup parent;
    private ProjectModel currentProject;


    /**
     * Static copy of the current project, written through setSelectedItem, including by every
     * setCurrentProject call.
     */
    public static ProjectModel selectedItem;
    private RenameItemFragment renameItemFragment;
    private DeleteListener deleteCallback;

    public interface NewProjectQueryChangedListener {
        void onSearchQueryResult(boolean isQueryEmpty);
    }

    /**
     * Callback shape for passing a project to be deleted.
     */
    public interface DeleteListener {
        void callDelete(ProjectModel model);
    }


    public ThermalProjectListAdapter(Context mCtx, List<ProjectModel> projectList) {
        this.mCtx = mCtx;
        this.projectList = projectList;
        this.projectListPublish = projectList;
        imageLoader = new ImageLoader(mCtx);
    }

    /**
     * Sets no project list, so this instance binds no rows. It exists for the rename callback path
     * through the static chosenProject.
     */
    public ThermalProjectListAdapter(Context mCtx, RenameItemFragment renameItemFragment) {
        this.mCtx = mCtx;
        imageLoader = new ImageLoader(mCtx);
        this.renameItemFragment = renameItemFragment;
    }

    @Override
    public void onShareSingleImage(PictureModel pictureModel) {
    }

    @Override
    public void onDeleteImage(PictureModel pictureModel) {

    }


    @Override
    public void onDeleteNote(NoteModel model) {

    }

    @Override
    public ProjectModel getChosenProject() {
        // Also makes the chosen project current, saving its id in ThermalApp. onRename must have
        // stored a project first, because setCurrentProject reads its identifier.
        setCurrentProject(chosenProject);
        return chosenProject;
    }

    @Override
    public void onRename(int position) {
        // The position indexes projectListPublish, the filtered list. The context must be a
        // MainActivity.
        chosenProject = projectListPublish.get(position);
        ((MainActivity) mCtx).renameProjectPopup();
    }

    @Override
    public void onShareNote(NoteModel note) {

    }

    @Override
    public void onShareProject(ProjectModel project) {
        ((MainActivity) mCtx).onShareProject(project);
    }

    @Override
    public ThermalProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the layout params on the item XML's root element are not applied. The
        // RecyclerView gives the view default params when it adds it.
        View view = LayoutInflater.from(mCtx).inflate(R.layout.layout_project_list, null);
        this.parent = parent;
        imageLoader = new ImageLoader(parent.getContext());
        return new ThermalProjectViewHolder(view);
    }

    public void setSelectedItem(ProjectModel selectedItem) {
        ThermalProjectListAdapter.selectedItem = selectedItem;
    }

    /**
     * Updates three places in order: the static selectedItem, the currentProject field and the id
     * saved in ThermalApp, which getSelectedprojID returns to other screens.
     */
    private void setCurrentProject(ProjectModel project) {
        setSelectedItem(project);
        currentProject = project;
        ThermalApp.saveSelectedProjID(project.getIdentifier());
    }

    @Override
    public void onClick(View v) {
    }

    public int getToDoSize(ProjectModel project) {
        int todoCount = project.getTodoIdentifiers().size();
        for (int i = 0; i < project.getPictures().size(); i++) {
            for (NoteModel note : project.getPictures().get(i).getAllNotes()) {
                if (note.getNoteType().equals(NoteType.Todos)) {
                    todoCount++;
                }
            }
        }
        return todoCount;
    }

    /**
     * Works the same way for Text notes. With 1 note id and the pictures above, the result is 2.
     */
    public int getNotesSize(ProjectModel project) {
        int noteCount = project.getNoteIdentifiers().size();
        for (int i = 0; i < project.getPictures().size(); i++) {
            for (NoteModel note : project.getPictures().get(i).getAllNotes()) {
                if (note.getNoteType().equals(NoteType.Text)) {
                    noteCount++;
                }
            }
        }
        return noteCount;
    }

    public void onBindViewHolder(ThermalProjectViewHolder holder, final int position) {
        final ProjectModel gridItem = projectListPublish.get(position);
        bottomSheetDialogListener = ThermalProjectListAdapter.this;
        holder.projectName.setText(gridItem.getName());
        String modifiedDateTime = String.valueOf(JsonUtils.formatTimestamp(gridItem.getModifiedDate() == null ? new Date() : gridItem.getModifiedDate()));
        // A project with no modified date falls back to the current time, so it shows today's
        // date.
        String mDate = new SimpleDateFormat(
                "dd.MM.yyyy")
                .format((gridItem.getModifiedDate() == null ? new Date() : gridItem.getModifiedDate()).getTime());
        holder.projectCreatedDate.setText(mDate);

        Integer imageCount = gridItem.getThermalIdentifiers().size();

        // With no picture path, the placeholder icon is shown and the image view is hidden but
        // keeps its space. The count block below decides whether the count text stays visible.
        if (gridItem.getPathToPicture() == null) {
            holder.noProjectImage.setVisibility(View.VISIBLE);
            holder.projectImage.setVisibility(View.INVISIBLE);
            holder.txtImgCount.setVisibility(View.VISIBLE);
            holder.thermalCountImage.setVisibility(View.VISIBLE);
        } else {
            holder.noProjectImage.setVisibility(View.INVISIBLE);
            holder.projectImage.setVisibility(View.VISIBLE);
        }


        // A count of 3 shows "3" with the count layout visible. A count of 0 hides the layout and
        // text, keeping their space.
        if (imageCount > 0) {
            holder.txtImgCount.setText(imageCount.toString());
            holder.thermalCountLayout.setVisibility(View.VISIBLE);
            holder.txtImgCount.setVisibility(View.VISIBLE);
            holder.thermalCountImage.setVisibility(View.VISIBLE);
        } else {
            holder.txtImgCount.setVisibility(View.INVISIBLE);
            holder.thermalCountLayout.setVisibility(View.INVISIBLE);
        }

        // The picture path is passed even when null. The placeholder colour is white on tablets
        // and no_project_picture_background on phones.
        if (DeviceUtils.isTablet(mCtx))
            imageLoader.DisplayImage(gridItem.getPathToPicture(), holder.projectImage, R.color.white);
        else
            imageLoader.DisplayImage(gridItem.getPathToPicture(), holder.projectImage, R.color.no_project_picture_background);

        holder.projectListCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProjectClick(position, v);
            }
        });

        holder.imgMoreOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DialogUtil's statics are filled before the sheet opens. The position given to
                // the sheet comes back in onRename and onDeleteProject, which index
                // projectListPublish.
                DialogUtil.gridProject = gridItem;
                DialogUtil.isProjectShareEnable = enableShareButton(gridItem);
                DialogUtil.showBottomSheetDialog(mCtx, gridItem.getName(), bottomSheetDialogListener, position, "Project Model");
            }
        });
    }

    private Boolean enableShareButton(ProjectModel gridItem) {

        int todoSize = getToDoSize(gridItem);
        int noteSize = getNotesSize(gridItem);
        int thermalSize = gridItem.getThermalIdentifiers().size();

        if (todoSize > 0 || noteSize > 0 || thermalSize > 0) {
            return true;
        } else {
            return false;
        }
    }


    public void onProjectClick(int position, View v) {
        // The project becomes current, with its id saved in ThermalApp, before the new activity
        // starts.
        setCurrentProject(projectListPublish.get(position));
        Intent intent = new Intent(v.getContext(), RetrieveCustomerData.class);
        v.getContext().startActivity(intent);
    }

    @Override
    public void onDeleteProject(int position) {
        // Makes the project current first, then hands the same object to MainActivity.callDelete.
        setCurrentProject(projectListPublish.get(position));
        ((MainActivity) mCtx).callDelete(currentProject);
    }


    @Override
    public int getItemCount() {
        return projectListPublish.size();
    }

    public void setNewProjectListener(NewProjectQueryChangedListener newProjectListener) {
        this.newProjectListener = newProjectListener;
    }

    @Override
    public Filter getFilter() {
        // Created on the first call and reused after that.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Uppercases both the project name and the query in the default locale, then tests for
            // a substring. A null or empty query returns projectList itself, restoring the full
            // list.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<ProjectModel> filterList = new ArrayList<ProjectModel>();
                for (int i = 0; i < projectList.size(); i++) {
                    if ((projectList.get(i).getName().toUpperCase(Locale.getDefault()))
                            .contains(constraint.toString().toUpperCase(Locale.getDefault()))) {
                        filterList.add(projectList.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = projectList.size();
                results.values = projectList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            projectListPublish = null;
            // The published list becomes the source for getItemCount and every position, while
            // projectList stays whole for the next search. The listener gets true when nothing
            // matched.
            projectListPublish = (ArrayList<ProjectModel>) results.values;
            if (newProjectListener != null) {
                if (projectListPublish.size() == 0) {
                    newProjectListener.onSearchQueryResult(true);
                } else {
                    newProjectListener.onSearchQueryResult(false);
                }
            }

            // Rebinds every row, because the number and order of items may have changed.
            notifyDataSetChanged();
        }
    }


    /**
     * Finds each child view once per inflated card, so binding does not search the layout tree
     * again.
     */
    class ThermalProjectViewHolder extends RecyclerView.ViewHolder {

        TextView projectName;
        TextView projectCreatedDate;
        ImageView projectImage, noProjectImage, imgMoreOption;

        ConstraintLayout thermalCountLayout;

        ImageView thermalCountImage;
        TextView txtImgCount;
        CardView projectListCard;
        private List<ProjectModel> projectList;


        public ThermalProjectViewHolder(View layoutView) {
            super(layoutView);

            projectName = (TextView) layoutView.findViewById(R.id.txt_project_name);
            projectCreatedDate = (TextView) layoutView.findViewById(R.id.txt_project_date);
            projectImage = (ImageView) layoutView.findViewById(R.id.img_project_preview);
            noProjectImage = (ImageView) layoutView.findViewById(R.id.ic_no_project_picture);
            projectListCard = (CardView) layoutView.findViewById(R.id.projectListCardView);


            thermalCountLayout = (ConstraintLayout) layoutView.findViewById(R.id.thermalCountLayout);

            thermalCountImage = (ImageView) layoutView.findViewById(R.id.img_project_count);
            txtImgCount = (TextView) layoutView.findViewById(R.id.txt_thermal_count);

            imgMoreOption = (ImageView) layoutView.findViewById(R.id.project_iv_more);
        }


    }
}
