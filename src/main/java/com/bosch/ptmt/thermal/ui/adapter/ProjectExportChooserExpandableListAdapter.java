/*
 * Backs an expandable list with one group per header string, and each group has exactly one child
 * row: a CustomGridView of checkbox items filled by an ExportChooserListAdapter. The inner
 * adapters report checkbox clicks to onCheckboxClick, which passes them to the listener set with
 * setCheckBoxChangesListener. That listener is called with no null check, so it must be set before
 * any checkbox can be clicked.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.CustomGridView;
import com.bosch.ptmt.thermal.model.measurement.ExportChooserAdapterItem;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import java.util.HashMap;
import java.util.List;

public class ProjectExportChooserExpandableListAdapter extends BaseExpandableListAdapter implements ExportChooserListAdapter.OnCheckBoxSelectionChanges {

    /**
     * Maps a group key to that group's checkbox items; getChildView looks items up by the group's
     * position as a string.
     */
    private HashMap<String, List<ExportChooserAdapterItem>> mListChildElements;
    private List<String> mListGroupHeader;
    private LayoutInflater mInflater;
    private Context mContex;

    private OnCheckBoxSelectionChanges checkBoxChangesListener;

    public ProjectExportChooserExpandableListAdapter(Context context, List<String> listGroupHeader, HashMap<String, List<ExportChooserAdapterItem>> listchild) {
        super();
        this.mContex = context;
        this.mListGroupHeader = listGroupHeader;
        this.mListChildElements = listchild;
        this.mInflater = LayoutInflater.from(context);
    }

    public void setCheckBoxChangesListener(OnCheckBoxSelectionChanges checkBoxChangesListener) {
        this.checkBoxChangesListener = checkBoxChangesListener;
    }

    @Override
    public int getGroupCount() {
        return mListGroupHeader.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListGroupHeader.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String group = (String) getGroup(groupPosition);
        // Reuses the recycled header view when there is one and inflates grid_section_header
        // otherwise.
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.grid_section_header, parent, false);
        } else {
            v = convertView;
        }
        // The background is reset on every bind, recycled views included.
        v.setBackgroundResource(R.color.white);
        TextView textView = (TextView) v.findViewById(R.id.seperationText);
        textView.setText(group);
        ImageView expandView = (ImageView) v.findViewById(R.id.show_expand_view_export);
        // The expand arrow is hidden when the header text equals one of five string resources; any
        // other header shows an up arrow when expanded and a down arrow when collapsed.
        if (!group.equals(mContex.getResources().getString(R.string.material_calcualtion)) && !group.equals(mContex.getResources().getString(R.string.attachments)) && !group.equals(mContex.getResources().getString(R.string.measurement_list))
                && !group.equals(mContex.getResources().getString(R.string.notes)) && !group.equals(mContex.getResources().getString(R.string.todos))) {
            expandView.setVisibility(View.VISIBLE);
            expandView.setImageResource(isExpanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        } else
            expandView.setVisibility(View.GONE);

        return v;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has a single child, the grid that holds all of that group's items.
        return 1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mListChildElements.get(mListGroupHeader.get(groupPosition)).size();

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView;
        if (convertView == null) {
            v = mInflater.inflate(R.layout.view, parent, false);
        } else {
            v = convertView;
        }
        final CustomGridView gridView = (CustomGridView) v.findViewById(R.id.customGridViewItems);
        gridView.setVerticalSpacing(10);
        gridView.setColumnWidth(3);
        // On tablets, group positions 8 and 9 get one column and every other group gets two;
        // phones always get one column.
        if (DeviceUtils.isTablet(mContex)) {
            if (groupPosition != 9 && groupPosition != 8)
                gridView.setNumColumns(2);
            else
                gridView.setNumColumns(1);
        } else {
            gridView.setNumColumns(1);
        }
        if (mListChildElements != null) {
            // A new inner adapter is built on every child bind and given the group position, and
            // this adapter registers as its checkbox listener.
            ExportChooserListAdapter exportChooserListAdapter = new ExportChooserListAdapter(mContex, mListChildElements.get(String.valueOf(groupPosition)), groupPosition);
            exportChooserListAdapter.setCheckBoxChangesListner(this);
            gridView.setAdapter(exportChooserListAdapter);
        }
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onCheckboxClick(int position, int index) {
        checkBoxChangesListener.onCheckBoxClickExportChooser(index, position);
    }

    /**
     * Implemented by whoever needs the checkbox clicks from every group of the export chooser.
     */
    public interface OnCheckBoxSelectionChanges {
        void onCheckBoxClickExportChooser(int index, int position);
    }
}
