/*
 * Shows projects as grid cells: each cell is either a project's details (name, counts, modified
 * date, picture) or, for a null item, a "create project" tile. A ValueFilter builds the visible
 * list from projectList by a case-insensitive name match, and getCount, getItem and getItemId read
 * only that published list, so nothing appears until a filter pass has published results. Clicks
 * on the create tile are forwarded to the listener set through setOnClickListener. Delete clicks
 * go to the hosting context as a DeleteListener, carrying the project stored in the delete icon's
 * tag.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.lazyloading.ImageLoader;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * ProjectList Adapter to list the projects.
 *
 */
public class ProjectListAdapter extends ArrayAdapter<ProjectModel> implements OnClickListener,Filterable {

    /**
     * Static, so every adapter instance shares the loader made by the most recently constructed
     * adapter.
     */
    private static ImageLoader imageLoader;
    private Context mContext;
    private List<ProjectModel> projectList;
    private ValueFilter valueFilter;
    private ProjectModel selectedItem;

    /**
     * The list actually displayed; it starts empty and is replaced only by
     * ValueFilter.publishResults.
     */
    private ArrayList<ProjectModel> projectListPublish = new ArrayList<>();

    private OnClickListener onClickListener;
    private DeleteListener deleteCallback;

    /**
     * The list passed to super is not what the grid shows, because getCount and getItem are
     * overridden to use projectListPublish.
     */
    public ProjectListAdapter(Context context, List<ProjectModel> projects) {
        super(context, 0, projects);
        this.mContext = context;
        this.projectList= projects;
        imageLoader = new ImageLoader(context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        final ViewHolder projectViewHolder;

        if (null == convertView) {
            // The context must implement DeleteListener, otherwise this cast throws on the first
            // inflated cell.
            deleteCallback = (DeleteListener) mContext;
            convertView = View.inflate(getContext(), R.layout.grid_item_project, null);
            projectViewHolder = new ViewHolder();
            // Both typefaces are loaded from assets only when a new cell is inflated; recycled
            // cells keep the typefaces already set.
            Typeface boschSans_medium = Typeface.createFromAsset(getContext().getAssets(), "fonts/boschsans_medium.ttf");
            Typeface boschSans_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/boschsans_regular.ttf");

            projectViewHolder.projectImage = (ImageView) convertView.findViewById(R.id.img_project_preview);
            projectViewHolder.noProjectImage = (ImageView) convertView.findViewById(R.id.ic_no_project_picture);
            projectViewHolder.addProject = (ImageView) convertView.findViewById(R.id.imgBtnCreateNewProject2);
            projectViewHolder.addProject.setOnClickListener(this);
            projectViewHolder.projectName =  (TextView) convertView.findViewById(R.id.label_project_name);
            projectViewHolder.projectName.setTypeface(boschSans_medium);
            projectViewHolder.projectDetailsContainer = convertView.findViewById(R.id.relativeLayoutProjectDetailsContainer);
            projectViewHolder.createProjectContainer = convertView.findViewById(R.id.relativeLayoutCreateProjectContainer);
            projectViewHolder.createProjectContainer.setOnClickListener(this);
            projectViewHolder.projectCreatedDate = (TextView) convertView.findViewById(R.id.label_project_modified_date);
            projectViewHolder.projectCreatedDate.setTypeface(boschSans_regular);
            projectViewHolder.projectPlanCount =(TextView) convertView.findViewById(R.id.txt_project_plan);
            projectViewHolder.projectWallCount =(TextView) convertView.findViewById(R.id.txt_project_walls);
            projectViewHolder.projectPicturesCount =(TextView) convertView.findViewById(R.id.txt_project_pictures);
            projectViewHolder.projectThermoMeasurementCount =(TextView) convertView.findViewById(R.id.txt_project_thermos);

            // set fonts
            projectViewHolder.projectPlanCount.setTypeface(boschSans_regular);
            projectViewHolder.projectWallCount.setTypeface(boschSans_regular);
            projectViewHolder.projectPicturesCount.setTypeface(boschSans_regular);
            projectViewHolder.projectThermoMeasurementCount.setTypeface(boschSans_regular);


            projectViewHolder.icon_delete_project =(TextView) convertView.findViewById(R.id.icon_delete_project);
            // Reads the project from the icon's tag, which is reset on every bind, so a recycled
            // cell deletes the project it currently shows.
            projectViewHolder.icon_delete_project.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCallback.callDelete((ProjectModel)v.getTag());
                }
            });
            convertView.setTag(projectViewHolder);
        } else {
            // The convertView is being recycled, we can get the holder and just change its contents
            projectViewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            ProjectModel project = this.getItem(position);
            // A null item swaps the details block for the create-project tile, and the two
            // visibilities are always opposite.
            projectViewHolder.projectDetailsContainer.setVisibility(project != null ? View.VISIBLE : View.GONE);
            projectViewHolder.createProjectContainer.setVisibility(project != null ? View.GONE : View.VISIBLE);



            if(project != null) {
                projectViewHolder.icon_delete_project.setTag(project);
                projectViewHolder.projectName.setText(project.getName());
                projectViewHolder.projectPlanCount.setText(String.valueOf(project.getPlanCount().size()));
                projectViewHolder.projectWallCount.setText(String.valueOf(project.getWallIdentifiers().size()));
                // Thermal images appear to be counted among the pictures, so they are subtracted
                // here and added to the measurement count on the next line. For example, 5
                // pictures with 2 thermal gives 3, and 1 thermo with 2 thermal gives 3.
                projectViewHolder.projectPicturesCount.setText(String.valueOf(project.getPictureIdentifiers().size() - project.getThermalIdentifiers().size()));
                projectViewHolder.projectThermoMeasurementCount.setText(String.valueOf(project.getThermoIdentifiers().size() + project.getThermalIdentifiers().size()));
                // A missing modified date is shown as the current time.
                String time = String.valueOf(JsonUtils.formatTimestamp(project.getModifiedDate()!=null? project.getModifiedDate():new Date()));
                projectViewHolder.projectCreatedDate.setText(time);
                if (DeviceUtils.isTablet(mContext))
                {
                    imageLoader.DisplayImage(project.getPathToPicture(), projectViewHolder.projectImage, R.color.white);
                }
                else{
                    imageLoader.DisplayImage(project.getPathToPicture(), projectViewHolder.projectImage,
                            R.color.no_project_picture_background);}


                // The placeholder icon is shown only when there is no picture path; the loader is
                // still called with that null path above.
                if(project.getPathToPicture() == null) {
                    projectViewHolder.noProjectImage.setVisibility(View.VISIBLE);
                } else {
                    projectViewHolder.noProjectImage.setVisibility(View.GONE);
                }
            }

            // Compares references, so only the exact selected object is activated; a null item is
            // activated when no item is selected.
            convertView.setActivated(selectedItem == project);

        } catch (Exception e){
            // Any exception while binding, such as a null from a count getter, is only logged, and
            // the cell is returned partly filled.
            Log.e("ProjectListAdapter ", " Exception ", e);
        }
        return convertView;
    }

    /**
     * Triggers a full redraw so the activated state moves to the new selection.
     */
    public void setSelectedItem(ProjectModel selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }


    /**
     * Receives clicks from the add button and create container of every cell and relays them,
     * doing nothing if no listener is set.
     */
    @Override
    public void onClick(View v) {
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }


    private static class ViewHolder {
        View projectDetailsContainer;
        View createProjectContainer;
        ImageView addProject;
        ImageView projectImage;
        ImageView noProjectImage;
        TextView projectName;
        TextView projectPlanCount;
        TextView projectWallCount;
        TextView projectPicturesCount;
        TextView projectThermoMeasurementCount;
        TextView projectCreatedDate;
        TextView icon_delete_project;
    }

    @Override
    public Filter getFilter() {
        // Created lazily once and reused for every filter request.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint publishes projectList itself rather than a copy, so later
            // changes to that list show through.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<ProjectModel> filterList = new ArrayList<ProjectModel>();
                for (int i = 1; i < projectList.size(); i++) {
                    // Both sides are upper-cased with the default locale to make a
                    // case-insensitive substring match; for example, the constraint "hou" matches
                    // "House A".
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
            // The cast needs the results to be an ArrayList at runtime, which includes projectList
            // when it is returned unfiltered.
            projectListPublish = (ArrayList<ProjectModel>) results.values;
            notifyDataSetChanged();
        }

    }

    @Override
    public int getCount() {
        return projectListPublish.size();
    }

    @Override
    public ProjectModel getItem(int position) {
        return projectListPublish.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal element, so duplicate entries share the ID of the
        // earliest one.
        return projectListPublish.indexOf(getItem(position));
    }


    /**
     * Implemented by the context passed to the constructor and called with the project whose
     * delete icon was clicked.
     */
    public interface DeleteListener
    {
        void callDelete(ProjectModel model);
    }
}
