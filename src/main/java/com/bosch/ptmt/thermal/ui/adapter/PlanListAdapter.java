/*
 * Binds PlanModel items to grid cells inflated from grid_item_plan, and keeps each cell's child
 * views in a ViewHolder stored as the cell's tag. A null item shows the create container in place
 * of the details container. Taps on the delete and preview icons come to this adapter's onClick,
 * which passes them to the listener given to setOnClickListener. Each icon's tag holds the bound
 * PlanModel so that listener knows the item.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.List;

public class PlanListAdapter extends ArrayAdapter<PlanModel> implements View.OnClickListener, Filterable {

    /**
     * Receives every icon tap from every cell; it stays null until setOnClickListener is called.
     */
    private View.OnClickListener onClickListener;


    public PlanListAdapter(Context context, List<PlanModel> results) {
        super(context, 0, results);

    }

    private static class ViewHolder {
        View planDetailsContainer;
        View createPlanContainer;
        ImageView img_plan_preview;
        ImageView icon_delete_plan;
        ImageView icon_show_plan_preview;
        TextView label_plan_name;
        TextView planModifiedDate;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        Bitmap thumbImage = null;
        // Lookups and listeners are set up only for a newly inflated cell; recycled cells get
        // their holder back from the tag.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.grid_item_plan, null);
            viewHolder = new ViewHolder();
            viewHolder.planDetailsContainer = convertView.findViewById(R.id.relativeLayoutPlanDetailContainer);
            viewHolder.createPlanContainer = convertView.findViewById(R.id.relativeLayoutCreatePlanContainer);
            viewHolder.img_plan_preview = (ImageView) convertView.findViewById(R.id.img_plan_preview);
            viewHolder.icon_delete_plan = (ImageView) convertView.findViewById(R.id.icon_delete_plan);
            // Both icons send their taps through this adapter, so the outside listener must tell
            // them apart by the view it gets.
            viewHolder.icon_delete_plan.setOnClickListener(this);
            viewHolder.icon_show_plan_preview = (ImageView) convertView.findViewById(R.id.icon_show_plan_preview);
            viewHolder.icon_show_plan_preview.setOnClickListener(this);
            viewHolder.label_plan_name = (TextView) convertView.findViewById(R.id.label_plan_name);
            viewHolder.planModifiedDate = (TextView) convertView.findViewById(R.id.modified_plan_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        PlanModel projPlan = getItem(position);
        // Exactly one of the two containers is visible; a null item shows the create container.
        viewHolder.planDetailsContainer.setVisibility(projPlan != null ? View.VISIBLE : View.GONE);
        viewHolder.createPlanContainer.setVisibility(projPlan != null ? View.GONE : View.VISIBLE);
        viewHolder.label_plan_name.setText(projPlan != null ? projPlan.getName() : null);
        viewHolder.planModifiedDate.setText(projPlan != null ? JsonUtils.formatDateForPlanList(projPlan.getModifiedDate()) : null);
        // Both tags are rewritten on each bind so a recycled cell's icons point at the current
        // plan, or at null.
        viewHolder.icon_delete_plan.setTag(projPlan);
        viewHolder.icon_show_plan_preview.setTag(projPlan);
        // The thumbnail is rebuilt on every bind at the height given by the
        // project_grid_item_image_height dimension, stored on the model, and then read back below.
        if (projPlan != null)
            projPlan.setThumbImage(projPlan.createThumbImage(getContext().getResources().getDimensionPixelSize(R.dimen.project_grid_item_image_height), true));

        if (projPlan != null)
            thumbImage = projPlan.getThumbImage();

        // A null thumbnail clears whatever bitmap the recycled view already showed.
        if (projPlan != null && thumbImage != null) {
            viewHolder.img_plan_preview.setImageBitmap(thumbImage);
        } else {
            viewHolder.img_plan_preview.setImageDrawable(null);
        }
        return convertView;

    }

    @Override
    public void onClick(View v) {
        // Does nothing when no listener is set.
        if (onClickListener != null)
            onClickListener.onClick(v);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
