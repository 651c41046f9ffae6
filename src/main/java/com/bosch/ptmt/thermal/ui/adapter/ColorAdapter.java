/*
 * Shows a grid of color swatches built from the int colors given at construction, and marks any
 * swatch equal to selectedColor with a grey frame and a contrasting stroke. getView creates or
 * reuses a cell whose LayerDrawable background has separate frame and color layers, and repaints
 * both layers from the color helpers on every bind. Cell clicks reach the listener from
 * setOnItemClickListener through the cell's ViewHolder, and setSelectedColor redraws only when the
 * selection changes.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.ui.interfaces.PictureObjectListener;
import com.bosch.ptmt.thermal.utils.ArrayUtils;
import com.bosch.ptmt.thermal.utils.Colors;

/**
 * Adapter which displays selectable colors.
 */
public class ColorAdapter extends ArrayAdapter<Integer> {

    /**
     * Pixel width of the swatch stroke, read once from a dimension resource and used for every
     * cell.
     */
    private final int strokeWidth;
    private AdapterView.OnItemClickListener onItemClickListener;
    PictureObjectListener pictureObjectListener;

    private int selectedColor;
    private ImageView deleteImg;
    private TextView deleteLabel;

    public ColorAdapter(Context context, int[] colors) {
        // The int array is boxed into Integer items because ArrayAdapter holds objects; they unbox
        // again when passed to the color helpers.
        super(context, 0, ArrayUtils.toObject(colors));

        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.color_selector_stroke_width);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A view without a tag was not built here, so it is inflated again rather than cast to a
        // ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(getContext(), R.layout.grid_item_color_selector, null);
            viewHolder = new ViewHolder(this);
            viewHolder.background = (LayerDrawable) convertView.getBackground();
            viewHolder.frame = (GradientDrawable) viewHolder.background.findDrawableByLayerId(R.id.frame);
            viewHolder.color = (GradientDrawable) viewHolder.background.findDrawableByLayerId(R.id.color);
            convertView.setOnClickListener(viewHolder);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Integer color = getItem(position);
        // Stored on every bind because recycled cells move between positions, and onClick reports
        // this value.
        viewHolder.position = position;
        viewHolder.frame.setColor(getFrameColor(color));
        viewHolder.color.setColor(getSolidColor(color));
        viewHolder.color.setStroke(strokeWidth, getStrokeColor(color));

        return convertView;
    }

    private int getSolidColor(int color) {
        return Colors.opaque(color);
    }

    private int getStrokeColor(int color) {
        // Selection is plain int equality, so a color listed twice is drawn selected in both
        // cells. Example: with WHITE selected, the white cell gets the fixed non-white stroke
        // below and a grey frame, while a RED cell keeps a red stroke and a transparent frame.
        if (color == selectedColor) {
            if (color == Color.WHITE) {
                return Colors.opaque(0xff9eacb4);
            } else {
                return Colors.opaque(Color.WHITE);
            }
        }
        // Unselected cells get a stroke in their own color, so no ring stands out from the fill.
        return color;
    }

    private int getFrameColor(int color) {
        if (color == selectedColor) {
            return Colors.opaque(getContext().getResources().getColor(R.color.bosch_grey));
        }
        return Color.TRANSPARENT;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setSelectedColor(int selectedColor) {
        if (selectedColor != this.selectedColor) {
            this.selectedColor = selectedColor;
            notifyDataSetChanged();
        }
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private static class ViewHolder implements View.OnClickListener {

        private final ColorAdapter adapter;
        LayerDrawable background;
        GradientDrawable frame;
        GradientDrawable color;

        int position;
        ImageView deleteIcon;
        TextView deleteLabel;

        ViewHolder(ColorAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            if (adapter.onItemClickListener != null) {
                // The parent argument is null and the id is the clicked view's id, so listeners
                // must rely on position.
                adapter.onItemClickListener.onItemClick(null, v, position, v.getId());
            }
        }
    }
}
