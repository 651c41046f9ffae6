package com.bosch.ptmt.thermal.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.List;

/**
 * Grid adapter for pictures. A null entry in the list is shown as the "create" tile instead of a
 * picture.
 */
public class PictureListAdapter extends ArrayAdapter<PictureModel> implements View.OnClickListener, Filterable{

    private Activity mActivity;
    /**
     * Receives delete-icon clicks from every row. It may stay null, in which case clicks are
     * ignored.
     */
    private View.OnClickListener onClickListener;


    public PictureListAdapter(Activity activity, List<PictureModel> results) {
        super(activity, 0, results);
        this.mActivity=activity;
    }

    /**
     * Caches each row's child views so findViewById runs once per inflated row, not on every bind.
     */
    private static class ViewHolder {
        View planDetailsContainer;
        View createPlanContainer;
        ImageView img_plan_preview;
        ImageView icon_delete_plan;
        TextView label_plan_name;
        TextView planModifiedDate;
        TextView wallLineCount;
        TextView shapesCounter;
        TextView thermoCount;


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        Bitmap thumbImage = null;
        if (convertView == null) {
            // Inflated without a parent, so a recycled convertView keeps its holder through the
            // tag set below.
            convertView = View.inflate(getContext(), R.layout.grid_item_picture, null);
            viewHolder = new ViewHolder();
            viewHolder.planDetailsContainer = convertView.findViewById(R.id.relativeLayoutPlanDetailContainer);
            viewHolder.createPlanContainer = convertView.findViewById(R.id.relativeLayoutCreatePlanContainer);
            viewHolder.img_plan_preview = (ImageView) convertView.findViewById(R.id.img_plan_preview);
            viewHolder.icon_delete_plan = (ImageView) convertView.findViewById(R.id.icon_delete_plan);
            // One listener serves all rows; the row is identified by the item stored in the icon's
            // tag during binding.
            viewHolder.icon_delete_plan.setOnClickListener(this);
            viewHolder.wallLineCount = (TextView) convertView.findViewById(R.id.wall_line_count);
            viewHolder.thermoCount = (TextView) convertView.findViewById(R.id.thermo_count);
            // The thermal count is hidden once at inflation and never shown again by this adapter.
            viewHolder.thermoCount.setVisibility(View.GONE);
            viewHolder.label_plan_name = (TextView) convertView.findViewById(R.id.label_plan_name);
            viewHolder.planModifiedDate = (TextView) convertView.findViewById(R.id.modified_plan_date);
            viewHolder.shapesCounter = (TextView) convertView.findViewById(R.id.wall_line_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        PictureModel projPlan = getItem(position);
        // Exactly one of the two containers is visible: details for a real item, the create tile
        // for a null entry.
        viewHolder.planDetailsContainer.setVisibility(projPlan != null ? View.VISIBLE : View.GONE);
        viewHolder.createPlanContainer.setVisibility(projPlan != null ? View.GONE : View.VISIBLE);
        // For thermal pictures the thermal name wins when it is non-empty; otherwise the plain
        // name is used.
        if (projPlan != null && projPlan.isThermalPicture()) {
            viewHolder.label_plan_name.setText(projPlan.getThermalName() != null && !projPlan.getThermalName().isEmpty() ? projPlan.getThermalName() : projPlan.getName());
        } else {
            viewHolder.label_plan_name.setText(projPlan != null ? projPlan.getName() : null);
        }

        //set wall line count on grid item view.
        if (projPlan != null) {
            int count = 0;
            if (projPlan.getAllWallLines() != null)
                count = projPlan.getAllWallLines().size();
            if (projPlan.getAllCircleMarkers() != null)
                count += projPlan.getAllCircleMarkers().size();
            viewHolder.wallLineCount.setText(String.valueOf(count));
        } else {
            viewHolder.wallLineCount.setText(String.valueOf(0));
        }
        viewHolder.planModifiedDate.setText(projPlan != null ? JsonUtils.formatDateForPlanList(projPlan.getModifiedDate()) : null);
        // The tag is rebound on every call, so a recycled row reports its current item (null for
        // the create tile).
        viewHolder.icon_delete_plan.setTag(projPlan);

        viewHolder.shapesCounter.setText((projPlan != null) ? String.valueOf(projPlan.getAllWallLines().size() + projPlan.getAllWallRects().size() + projPlan.getAllWallAngles().size() + projPlan.getAllCircleMarkers().size()) : "0");

        if (projPlan != null && projPlan.isThermalPicture()) {
            viewHolder.shapesCounter.setVisibility(View.GONE);
        } else {
            viewHolder.shapesCounter.setVisibility(View.VISIBLE);
        }

        // The preview bitmap is built again on every bind, including rebinds of recycled rows.
        if (projPlan != null)
            thumbImage = projPlan.createPictureThermoImage(mActivity);

        if (projPlan != null) {
            viewHolder.img_plan_preview.setImageBitmap(thumbImage);
        }
        return convertView;
    }

    /**
     * Forwards delete-icon clicks to the listener set through setOnClickListener.
     */
    @Override
    public void onClick(View v) {
        if (onClickListener != null)
            onClickListener.onClick(v);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
