/*
 * Renders wall items into grid cells, where a null item shows a creation row instead of the wall's
 * name, date and thumbnail. Clicks on each cell's delete icon go to the adapter, which passes them
 * to the listener set through setOnClickListener. The wall is stored as the icon's tag, so that
 * listener can tell which wall was tapped.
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
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.List;

public class WallListAdapter extends ArrayAdapter<WallModel> implements View.OnClickListener, Filterable {

    private View.OnClickListener onClickListener;

    public WallListAdapter(Context context, List<WallModel> objects) {
        // Resource id 0 is passed because getView inflates its own layout instead of relying on
        // ArrayAdapter's default one.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Recycled cells reuse the holder kept in the view's tag; the delete listener is attached
        // only on inflation, since it stays this adapter for the life of the view.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.grid_item_wall, null);
            viewHolder = new ViewHolder();
            viewHolder.wallDetailsContainer = convertView.findViewById(R.id.detailsPreviewRow);
            viewHolder.createWallContainer = convertView.findViewById(R.id.detailsCreationRow);
            viewHolder.img_wall_preview = convertView.findViewById(R.id.img_plan_preview);
            viewHolder.icon_delete_wall = convertView.findViewById(R.id.icon_delete_plan);
            viewHolder.icon_delete_wall.setOnClickListener(this);
            viewHolder.label_wall_name = convertView.findViewById(R.id.label_plan_name);
            viewHolder.wallModifiedDate = convertView.findViewById(R.id.modified_plan_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        WallModel wall = getItem(position);
        // A null item swaps the two rows: the creation row shows and the details row is removed
        // from the layout.
        viewHolder.createWallContainer.setVisibility(wall == null ? View.VISIBLE : View.GONE);
        viewHolder.wallDetailsContainer.setVisibility(wall == null ? View.GONE : View.VISIBLE);
        viewHolder.label_wall_name.setText(wall != null ? wall.getName() : null);
        viewHolder.wallModifiedDate.setText(wall != null ?
                JsonUtils.formatDateForPlanList(wall.getModifiedDate()) : null);
        // Set on every bind, even to null, so a recycled icon never carries the wall of the cell
        // it was last used for.
        viewHolder.icon_delete_wall.setTag(wall);
        Bitmap wallImage = wall != null ? wall.getThumbImage() : null;
        if (wall != null) {
            viewHolder.img_wall_preview.setImageBitmap(wallImage);
        }
        return convertView;
    }

    /**
     * Forwards the click unchanged and does nothing when no listener has been set.
     */
    @Override
    public void onClick(View view) {
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    private static class ViewHolder {
        View wallDetailsContainer;
        View createWallContainer;
        TextView label_wall_name;
        TextView wallModifiedDate;
        ImageView img_wall_preview;
        ImageView icon_delete_wall;
    }

}
