/*
 * Binds a list of ThermoModel entries into grid cells inflated from grid_item_picture, and reuses
 * each cell through a ViewHolder stored in the view's tag. A null entry shows the create container
 * instead of the details. A non-null entry shows its name, crosshair count, formatted modified
 * date and a generated thumbnail. Taps on a cell's delete icon reach the adapter's onClick, which
 * forwards them to the listener given through setOnClickListener, and the icon's tag carries the
 * bound model so that listener can tell which entry was tapped.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.List;

public class ThermoListAdapter extends ArrayAdapter<ThermoModel> implements View.OnClickListener, Filterable {

    private static final float PICTURE_THUMB_WIDTH = 200;
    /**
     * Receives delete-icon clicks forwarded by onClick; while it is null the clicks are dropped.
     */
    private View.OnClickListener onClickListener;
    Paint paint;

    public ThermoListAdapter(Activity activity, List<ThermoModel> items) {
        // Resource 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default.
        super(activity, 0, items);

    }


    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // Check if contentView can be reused, if not, then bind it to new view button
        ViewHolder holder;
        // Lookups and listener wiring happen only on inflation; recycled cells get them back from
        // the ViewHolder tag.
        if (contentView == null) {
            contentView = View.inflate(getContext(), R.layout.grid_item_picture, null);
            holder = new ViewHolder();

            holder.planDetailsContainer = contentView.findViewById(R.id.relativeLayoutPlanDetailContainer);
            holder.createPlanContainer = contentView.findViewById(R.id.relativeLayoutCreatePlanContainer);
            holder.img_plan_preview = contentView.findViewById(R.id.img_plan_preview);
            holder.icon_delete_plan = contentView.findViewById(R.id.icon_delete_plan);
            holder.icon_delete_plan.setOnClickListener(this);
            holder.wallLineCount = contentView.findViewById(R.id.wall_line_count);
            holder.wallLineCount.setVisibility(View.GONE);
            holder.thermoCount = contentView.findViewById(R.id.thermo_count);
            holder.thermoCount.setVisibility(View.VISIBLE);
            holder.label_plan_name = contentView.findViewById(R.id.label_plan_name);
            holder.planModifiedDate = contentView.findViewById(R.id.modified_plan_date);
            // Looks up the same id as wallLineCount, so both fields refer to one view, which is
            // hidden just above.
            holder.shapesCounter = contentView.findViewById(R.id.wall_line_count);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        // Bind data from selected element to view through view holder
        final ThermoModel thermoModel = getItem(position);

        // Both containers are set on every bind so a recycled cell that showed the other state
        // switches correctly.
        holder.planDetailsContainer.setVisibility(thermoModel != null ? View.VISIBLE : View.GONE);
        holder.createPlanContainer.setVisibility(thermoModel == null ? View.VISIBLE : View.GONE);
        holder.label_plan_name.setText(thermoModel != null ? thermoModel.getName() : null);

        if (thermoModel != null) {
            // A null crosshair list shows a count of 0.
            if(thermoModel.getAllCrossHairs() != null) {
                holder.thermoCount.setText(String.valueOf(thermoModel.getAllCrossHairs().size()));
            }else{
                holder.thermoCount.setText(String.valueOf(0));
            }
        }

        holder.planModifiedDate.setText(thermoModel != null ? JsonUtils.formatDateForPlanList(thermoModel.getModifiedDate()) : null);

        //the tag is used as plan information for delete identification
        holder.icon_delete_plan.setTag(thermoModel);
        holder.shapesCounter.setText("0");
        // Bind preview image to view
        if (thermoModel != null) {
            Bitmap bm = null;
            if (thermoModel != null) {
                // The thumbnail is built from the model on every bind, including when a cell is
                // recycled.
                bm = thermoModel.createThermoThumbImage(getContext());
            }

            if (thermoModel != null) {
                holder.img_plan_preview.setImageBitmap(bm);
            }
        }
        return contentView;
    }

    @Override
    public void onClick(View v) {
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    private static class ViewHolder {
        View planDetailsContainer;
        View createPlanContainer;
        TextView thermoCount;
        TextView wallLineCount;
        TextView label_plan_name;
        TextView planModifiedDate;
        ImageView img_plan_preview;
        ImageView icon_delete_plan;
        TextView shapesCounter;

    }

}
