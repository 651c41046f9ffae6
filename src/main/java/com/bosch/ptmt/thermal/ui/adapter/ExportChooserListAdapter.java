/*
 * Binds a list of export choices in which each item is either a section header or a selectable row
 * with a name, a creation date and a checkbox. getView reuses row views through a ViewHolder,
 * switches between the section layout and the row layout per item, then applies a chain of
 * visibility rules keyed on the item's name and date. A checkbox click records its state in a
 * per-position array and forwards the row position and the group position given at construction to
 * the listener from setCheckBoxChangesListner.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.measurement.ExportChooserAdapterItem;

import java.util.List;

public class ExportChooserListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Static, so all adapter instances share one inflater and each constructor replaces it with
     * one from its own context.
     */
    private static LayoutInflater inflater = null;

    private List<ExportChooserAdapterItem> gridListItems;
    /**
     * Index of the group this list belongs to, passed back unchanged with every checkbox click.
     */
    private int groupPos;
    private Context mContext;
    /**
     * Sized from the list at construction, so its length stays fixed even if the list grows.
     */
    private boolean[] checkBoxStateHolder;
    private OnCheckBoxSelectionChanges checkBoxChangesListner;


    public ExportChooserListAdapter(Context context, List<ExportChooserAdapterItem> list, int groupPos) {
        this.gridListItems = list;
        this.groupPos = groupPos;
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkBoxStateHolder = new boolean[gridListItems.size()];
        for (int i = 0; i < gridListItems.size(); i++) {
            checkBoxStateHolder[i] = false;
        }
    }

    public int getCount() {
        return gridListItems.size();
    }

    public ExportChooserAdapterItem getItem(int position) {
        return gridListItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int pos, View convertView, final ViewGroup viewGroup) {
        final View view;
        ViewHolder holder;

        // getName() is compared with equals() below without a null check, so every non-section
        // item needs a name.
        final ExportChooserAdapterItem item = getItem(pos);

        if (convertView == null) {
            view = inflater.inflate(R.layout.grid_export_chooser_list, viewGroup, false);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox_export_chooser);
            holder.labelName = (TextView) view.findViewById(R.id.export_chooser_name);
            holder.dateLabel = (TextView) view.findViewById(R.id.export_chooser_date);
            holder.seperationLabel = (TextView) view.findViewById(R.id.separationTextLabel_export_chooser);

            holder.layoutView = (RelativeLayout) view.findViewById(R.id.layoutView_export_chooser);
            holder.sectionView = (RelativeLayout) view.findViewById(R.id.layout_section_export_chooser);

            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Both branches set the visibility of the shared views because a recycled view may last
        // have shown the other kind of item.
        if (!item.isSectionSeperator()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.layoutView.setVisibility(View.VISIBLE);
            holder.sectionView.setVisibility(View.GONE);

            holder.checkBox.setChecked(item.isSelected());
            // A new listener is set on every bind so the captured pos matches the row this view
            // now shows.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CheckBox cb = (CheckBox) v;

                    // Only this array records the click. The item's own selected flag is
                    // unchanged, so a rebind shows item.isSelected() again.
                    checkBoxStateHolder[pos] = cb.isChecked();
                    if (checkBoxChangesListner != null) {
                        checkBoxChangesListner.onCheckboxClick(pos, groupPos);
                    }
                }
            });

            // Rows whose item disallows choosing stay visible but cannot be toggled.
            holder.checkBox.setEnabled(item.isChooseAllEnabled());
            if (item.getName().equals("empty")) {
                holder.checkBox.setVisibility(View.GONE);
                holder.labelName.setVisibility(View.GONE);
                holder.dateLabel.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.labelName.setVisibility(View.VISIBLE);
                holder.dateLabel.setVisibility(View.VISIBLE);
            }

            // Matching compares displayed text with string resources, so it follows the strings of
            // the current language.
            if (item.getName().equals(mContext.getResources().getString(R.string.calculation_selected_fucntions)) || item.getName().equals(mContext.getResources().getString(R.string.notes_selected_fucntions))
                    || item.getName().equals(mContext.getResources().getString(R.string.todos_selected_fucntions)) || item.getName().equals(mContext.getResources().getString(R.string.only_self_measured))
                    || item.getName().equals(mContext.getResources().getString(R.string.no_items_to_display))) {
                holder.dateLabel.setVisibility(View.GONE);
            } else {
                holder.dateLabel.setVisibility(View.VISIBLE);
            }

            holder.labelName.setText(item.getName());
            holder.dateLabel.setText(item.getCreatedDate());

            // The checks below run in order and later ones override earlier visibility. Example: a
            // blank name hides the checkbox and makes the row layout INVISIBLE, which unlike GONE
            // keeps its space in the list.
            if (item.getName().trim().length() == 0) {
                holder.checkBox.setVisibility(View.GONE);
                holder.layoutView.setVisibility(View.INVISIBLE);
            }

            // A null date passes this check; only a non-null blank date hides the row.
            if (item.getCreatedDate() != null && item.getCreatedDate().trim().length() == 0) {
                holder.checkBox.setVisibility(View.GONE);
                holder.layoutView.setVisibility(View.INVISIBLE);
            }

            // The no-items placeholder keeps the checkbox's space but hides it, and drops the date
            // shown by the earlier checks.
            if (item.getName().equals(mContext.getResources().getString(R.string.no_items_to_display))) {
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.dateLabel.setVisibility(View.GONE);
            }


        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.layoutView.setVisibility(View.GONE);
            holder.sectionView.setVisibility(View.VISIBLE);

            holder.seperationLabel.setText(item.getName());
        }
        return view;
    }

    public void onClick(View v) {
    }

    public OnCheckBoxSelectionChanges getCheckBoxChangesListner() {
        return checkBoxChangesListner;
    }

    public void setCheckBoxChangesListner(
            OnCheckBoxSelectionChanges checkBoxChangesListner) {
        this.checkBoxChangesListner = checkBoxChangesListner;
    }

    /**
     * Parameter order is groupPos then pos, the reverse of OnCheckBoxSelectionChanges.
     */
    public interface OnTextSelectionChanges {
        public void onTextViewClick(int groupPos, int pos);
    }

    public interface OnCheckBoxSelectionChanges {
        public void onCheckboxClick(int pos, int groupPos);
    }

    private static class ViewHolder {
        CheckBox checkBox;
        TextView labelName;
        TextView dateLabel;
        TextView seperationLabel;
        RelativeLayout layoutView;
        RelativeLayout sectionView;
    }
}
