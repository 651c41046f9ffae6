/*
 * Binds PictureModel items to grid cells inflated from grid_item_picture and keeps each cell's
 * child views in a ViewHolder stored as the cell's tag, so a recycled cell skips the lookups. A
 * null item shows the create container in place of the details container. A tap on a cell's delete
 * icon reaches this adapter's onClick, which passes it on to the listener given to
 * setOnClickListener. The icon's tag holds the bound PictureModel, so that listener can tell which
 * item was tapped.
 */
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

public class PictureListAdapter extends ArrayAdapter<PictureModel> implements View.OnClickListener, Filterable{

    /**
     * Kept because createPictureThermoImage takes an Activity, not just the adapter's Context.
     */
    private Activity mActivity;
    private View.OnClickListener onClickListener;


    public PictureListAdapter(Activity activity, List<PictureModel> results) {
        super(activity, 0, results);
        this.mActivity=activity;
    }

    /**
     * Holds the lookups done once per inflated cell; getView reads it back from the cell's tag
     * when the cell is recycled.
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
        // Views are looked up and the delete listener attached only for a newly inflated cell, so
        // everything that depends on the item must be reset on every call further down.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.grid_item_picture, null);
            viewHolder = new ViewHolder();
            viewHolder.planDetailsContainer = convertView.findViewById(R.id.relativeLayoutPlanDetailContainer);
            viewHolder.createPlanContainer = convertView.findViewById(R.id.relativeLayoutCreatePlanContainer);
            viewHolder.img_plan_preview = (ImageView) convertView.findViewById(R.id.img_plan_preview);
            viewHolder.icon_delete_plan = (ImageView) convertView.findViewById(R.id.icon_delete_plan);
            viewHolder.icon_delete_plan.setOnClickListener(this);
            viewHolder.wallLineCount = (TextView) convertView.findViewById(R.id.wall_line_count);
            viewHolder.thermoCount = (TextView) convertView.findViewById(R.id.thermo_count);
            // Hidden once at inflation; nothing later in getView sets it again.
            viewHolder.thermoCount.setVisibility(View.GONE);
            viewHolder.label_plan_name = (TextView) convertView.findViewById(R.id.label_plan_name);
            viewHolder.planModifiedDate = (TextView) convertView.findViewById(R.id.modified_plan_date);
            viewHolder.shapesCounter = (TextView) convertView.findViewById(R.id.wall_line_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        PictureModel picture = getItem(position);
        // The two containers are switched as a pair so exactly one shows: a null item shows only
        // the create container.
        viewHolder.planDetailsContainer.setVisibility(picture != null ? View.VISIBLE : View.GONE);
        viewHolder.createPlanContainer.setVisibility(picture != null ? View.GONE : View.VISIBLE);
        if (picture != null && picture.isThermalPicture()) {
            // A thermal picture uses its thermal name and falls back to getName() when that name
            // is null or empty; for example, a thermal name of "" shows getName().
            viewHolder.label_plan_name.setText(picture.getThermalName() != null && !picture.getThermalName().isEmpty() ? picture.getThermalName() : picture.getName());
        } else {
            viewHolder.label_plan_name.setText(picture != null ? picture.getName() : null);
        }

        //set wall line count on grid item view.
        if (picture != null) {
            // Count is wall lines plus circle markers, and a null list adds nothing; for example,
            // 3 wall lines and null markers give "3".
            int count = 0;
            if (picture.getAllWallLines() != null)
                count = picture.getAllWallLines().size();
            if (picture.getAllCircleMarkers() != null)
                count += picture.getAllCircleMarkers().size();
            viewHolder.wallLineCount.setText(String.valueOf(count));
        } else {
            viewHolder.wallLineCount.setText(String.valueOf(0));
        }
        // For a null item the text is set to null, which clears text left over from a recycled
        // cell.
        viewHolder.planModifiedDate.setText(picture != null ? JsonUtils.formatDateForPlanList(picture.getModifiedDate()) : null);
        // Retagged on every bind so a recycled icon always carries its current item to the click
        // listener.
        viewHolder.icon_delete_plan.setTag(picture);

        // Sums four shape lists; for example, 2 lines, 1 rect, 0 angles and 1 marker show "4".
        viewHolder.shapesCounter.setText((picture != null) ? String.valueOf(picture.getAllWallLines().size() + picture.getAllWallRects().size() + picture.getAllWallAngles().size() + picture.getAllCircleMarkers().size()) : "0");

        // The shape counter shows only for non-thermal pictures and for a null item.
        if (picture != null && picture.isThermalPicture()) {
            viewHolder.shapesCounter.setVisibility(View.GONE);
        } else {
            viewHolder.shapesCounter.setVisibility(View.VISIBLE);
        }

        // A new thumbnail bitmap is built from the model on every bind.
        if (picture != null)
            thumbImage = picture.createPictureThermoImage(mActivity);

        if (picture != null) {
            viewHolder.img_plan_preview.setImageBitmap(thumbImage);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Does nothing when no listener has been set.
        if (onClickListener != null)
            onClickListener.onClick(v);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
