/*
 * Shows a project's plans as grid cells: a plan's name, modified date and a freshly made
 * thumbnail, or a "create plan" tile for a null item. Clicks on each delete icon are relayed to an
 * optional external listener, which can read the plan from the icon's tag. Filtering comes from
 * ArrayAdapter's own filter over the list given to the constructor.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.List;

/**
 * Quicksketch Adapter to list the PlanModels
 * of a project
 *
 */
public class QuickSketchAdapter extends ArrayAdapter<PlanModel> implements OnClickListener,Filterable{

    private OnClickListener onClickListener;

    /**
     * The list is held only by ArrayAdapter, so getItem and filtering work on it directly.
     */
    public QuickSketchAdapter(Context context, List<PlanModel> planList) {
        super(context, 0, planList);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder planViewHolder;
        if (null == convertView) {
            planViewHolder = new ViewHolder();
            convertView = View.inflate(getContext(), R.layout.grid_item_quicksketch, null);

            planViewHolder.planDetailsContainer = convertView.findViewById(R.id.relativeLayoutPlanDetailContainer);
            planViewHolder.createPlanContainer = convertView.findViewById(R.id.relativeLayoutCreatePlanContainer);
            planViewHolder.img_plan_preview = (ImageView) convertView.findViewById(R.id.img_plan_preview);
            planViewHolder.icon_delete_plan = (ImageView) convertView.findViewById(R.id.icon_delete_plan);
            // Every delete icon shares this adapter as its click handler, which forwards the click
            // through onClick.
            planViewHolder.icon_delete_plan.setOnClickListener(this);
            planViewHolder.label_plan_name = (TextView) convertView.findViewById(R.id.label_plan_name);
            planViewHolder.planModifiedDate = (TextView) convertView.findViewById(R.id.modified_plan_date);

            convertView.setTag(planViewHolder);
        } else {
            // The convertView is being recycled, we can get the holder and just change its contents
            planViewHolder = (ViewHolder) convertView.getTag();
        }

        PlanModel plan = getItem(position);
        // A null plan hides the details block and shows the create tile; the name and date are
        // cleared in that case.
        planViewHolder.planDetailsContainer.setVisibility(plan!= null ? View.VISIBLE : View.GONE);
        planViewHolder.createPlanContainer.setVisibility(plan != null ? View.GONE : View.VISIBLE);
        planViewHolder.label_plan_name.setText(plan != null ? plan.getName() : null);
        planViewHolder.planModifiedDate.setText(plan != null ? JsonUtils.formatDateForPlanList(plan.getModifiedDate()) : null);
        // Set on every bind, even to null, so a recycled cell's icon always carries the plan it
        // currently shows.
        planViewHolder.icon_delete_plan.setTag(plan);


        if(plan != null) {
            Resources res = getContext().getResources();
            // Thumbnails are made at the project grid image height in pixels and stored back on
            // the plan each time the cell is bound.
            int thumbImageHeight = res.getDimensionPixelSize(R.dimen.project_grid_item_image_height);
            plan.setThumbImage(plan.createThumbImage(thumbImageHeight, true));
        }
        Bitmap value=plan!=null? plan.getThumbImage() : null;
        // For a null plan the preview keeps whatever bitmap a recycled cell held, but it is hidden
        // with the details block.
        if(plan!=null)
        {planViewHolder.img_plan_preview.setImageBitmap(value);}

        return convertView;
    }


    @Override
    public void onClick(View v) {
        // Does nothing until setOnClickListener has been called.
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    private static class ViewHolder {
        private ImageView img_plan_preview;
        private View createPlanContainer;
        private View planDetailsContainer;
        private ImageView icon_delete_plan;
        private TextView label_plan_name;
        private TextView planModifiedDate;
    }
}
