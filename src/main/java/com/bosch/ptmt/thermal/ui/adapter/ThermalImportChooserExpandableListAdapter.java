/*
 * Shows import candidates as an expandable list. Each group header carries a select-all control,
 * and each group's single child is a four-column grid of that group's items. Group order and each
 * group's selected flag come from the insertion order of a LinkedHashMap, so positions are
 * resolved by copying its keys or values into a list. A second map, keyed by the same names, holds
 * each group's items. Header taps flip the stored flag and are reported to the host listeners,
 * while item taps in a grid come up from ThermalImageAdapter through this adapter, which reorders
 * the arguments. Both listeners must be set before the user taps anything.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.CustomGridView;
import com.bosch.ptmt.thermal.model.ThermalImageAdapterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 *Custom adapter class to handle Expandable list view. All parent group is group header
 * and child is list of images inside the customise grid view.
 */
public class ThermalImportChooserExpandableListAdapter extends BaseExpandableListAdapter
        implements ExportChooserListAdapter.OnCheckBoxSelectionChanges,
           ExportChooserListAdapter.OnTextSelectionChanges,
           ThermalImageAdapter.OnCheckBoxSelectionChanges {
  private Context mContex;
  /**
   * Items of each group, keyed by the same names as mListGroupHeader.
   */
  private HashMap<String, List<ThermalImageAdapterItem>> mListChildElements;
  /**
   * Group names in display order, each mapped to whether the whole group is selected. Header taps
   * change these values in place, so the map passed in by the caller sees the changes.
   */
  private LinkedHashMap<String, Boolean> mListGroupHeader;
  private LayoutInflater mInflater;
  // get the call back method to activity
  private OnCheckBoxSelectionChanges checkBoxChangesListner;
  /**
   * Receives header label taps and child text taps. It must be set through
   * setTextBoxChangesListener before any tap.
   */
  private onTextViewSelectionChanges textViewListener;

  public ThermalImportChooserExpandableListAdapter(Context mContex, LinkedHashMap<String, Boolean>
          listGroupHeader, HashMap<String, List<ThermalImageAdapterItem>> mListChildData) {
    this.mContex = mContex;
    this.mListGroupHeader = listGroupHeader;
    this.mListChildElements = mListChildData;
    this.mInflater = LayoutInflater.from(mContex);
  }

  public void setCheckBoxChangesListener(OnCheckBoxSelectionChanges callBackListener) {
    this.checkBoxChangesListner = callBackListener;
  }

  public void setTextBoxChangesListener(onTextViewSelectionChanges callBackListener) {
    this.textViewListener = callBackListener;
  }

  /**
   * Child adapters call this with (child, group) order, and it passes the values on as (group,
   * child).
   */
  @Override public void onCheckboxClick(int position, int groupPosition) {
    checkBoxChangesListner.onCheckBoxClickExportChooser(groupPosition, position);
  }

  /**
   * Applies the same argument reordering to text taps.
   */
  @Override public void onTextViewClick(int position, int groupPosition) {
    textViewListener.onTextBoxClickExportChooser(groupPosition, position);
  }

  /**
   * Interface method to be implemented in activity class
   */

  public interface OnCheckBoxSelectionChanges {
    /**
     * Item-level and group-level events, both identified by group position.
     */
    void onCheckBoxClickExportChooser(int groupPosition, int childPosition);
    void onCheckBoxGroupClick(int groupPosition, boolean isSelected);
  }

  /**
   * Interface method to be implemented in activity class
   */

  public interface onTextViewSelectionChanges {
    void onTextBoxClickExportChooser(int groupPosition, int childPosition);
    void onTextViewGroupClick(int groupPosition, boolean isSelected);
  }

  @Override public int getGroupCount() {
    return mListGroupHeader.size();
  }

  @Override public int getChildrenCount(int groupPosition) {
    // Always one child, because the whole group is drawn as a single grid view; expanding a group
    // reveals one row holding every item.
    return 1;
  }

  @Override public Object getGroup(int groupPosition) {
    // Copies the keys on each call so it can index by position; the LinkedHashMap keeps them in
    // insertion order.
    return new ArrayList<>(mListGroupHeader.keySet()).get(groupPosition);
  }

  @Override public Object getChild(int groupPosition, int childPosition) {
    String GroupName = new ArrayList<>(mListGroupHeader.keySet()).get(groupPosition);
    // Returns the group's whole item list, not a single item, matching the one-child layout.
    return mListChildElements.get(GroupName);
  }

  @Override public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override public boolean hasStableIds() {
    // Ids are plain positions, so they do not stay stable when the data changes.
    return false;
  }

  @Override
  public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {

    String GroupName = (String) getGroup(groupPosition);
    View viewGroupItem = convertView;
    if (viewGroupItem == null) {
      viewGroupItem = mInflater.inflate(R.layout.grid_section_header, parent, false);
    }

    // get the data container for the list
    TextView lblSectionHeader = (TextView) viewGroupItem.findViewById(R.id.seperationText);
    ImageView imageView = (ImageView) viewGroupItem.findViewById(R.id.show_expand_view_export);

    lblSectionHeader.setText(GroupName);
    viewGroupItem.setBackgroundResource(R.color.bosch_grey);
    final CheckBox headerCheckbox = (CheckBox) viewGroupItem.findViewById(R.id.checkbox_preview);
    final TextView textSelect = (TextView) viewGroupItem.findViewById(R.id.txt_select_chk);

    //Text select for header section
    textSelect.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View view) {

        // Flips the stored flag by rewriting the group's key. Calling put on an existing key keeps
        // its place in the LinkedHashMap, so group positions do not shift.
        if (new ArrayList<>(mListGroupHeader.values()).get(groupPosition)) {
          mListGroupHeader.put(new ArrayList<>(mListGroupHeader.keySet()).get(groupPosition), false);
        } else {
          mListGroupHeader.put(new ArrayList<>(mListGroupHeader.keySet()).get(groupPosition), true);
        }

        // The label, not the stored flag, decides what is reported. While the label reads
        // select-all, the listener gets true and the label switches to deselect-all; the next tap
        // reports false and switches it back.
        if (textSelect.getText().toString().equalsIgnoreCase(
            mContex.getResources().getString(R.string.select_all))) {
          textViewListener.onTextViewGroupClick(groupPosition, true);
          textSelect.setText(mContex.getResources().getString(R.string.deselect_all));
        } else {
          textViewListener.onTextViewGroupClick(groupPosition, false);
          textSelect.setText(mContex.getResources().getString(R.string.select_all));
        }
      }
    });

    // Restores the checkbox and label from the stored flag, since a recycled convertView may still
    // show another group's state.
    if (new ArrayList<>(mListGroupHeader.values()).get(groupPosition)) {
      headerCheckbox.setChecked(true);
      textSelect.setText(mContex.getResources().getString(R.string.deselect_all));
    } else {
      headerCheckbox.setChecked(false);
      textSelect.setText(mContex.getResources().getString(R.string.select_all));
    }

    headerCheckbox.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View view) {
        if (new ArrayList<>(mListGroupHeader.values()).get(groupPosition)) {
          mListGroupHeader.put(new ArrayList<>(mListGroupHeader.keySet()).get(groupPosition), false);
        } else {
          mListGroupHeader.put(new ArrayList<>(mListGroupHeader.keySet()).get(groupPosition), true);
        }
        // The CheckBox has already toggled itself before this listener runs, so isChecked gives
        // the new state. For example, tapping an unselected group at position 0 sets its map value
        // to true and sends (0, true).
        checkBoxChangesListner.onCheckBoxGroupClick(groupPosition, headerCheckbox.isChecked());
      }
    });

    // The expand indicator is hidden in this header.
    imageView.setVisibility(View.GONE);
    return viewGroupItem;
}

  @Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {

    View customView = convertView;
    if (customView == null) {
      customView = mInflater.inflate(R.layout.view, parent, false);
    }
    CustomGridView gridView = (CustomGridView) customView.findViewById(R.id.customGridViewItems);
    gridView.setVerticalSpacing(10);
    gridView.setColumnWidth(3);

    gridView.setNumColumns(4);
    // With no child map, no new adapter is attached to the grid.
    if (mListChildElements != null) {
      // A new child adapter is built on every call, even for a recycled view. It gets the group's
      // item list and position so its checkbox events can name the group.
      ThermalImageAdapter childAdapter = new ThermalImageAdapter(mContex,
              mListChildElements.get(new ArrayList<>(mListGroupHeader.keySet()).get(groupPosition)),
          groupPosition);

      // Routes child taps through this adapter, which forwards them to checkBoxChangesListner.
      childAdapter.setCheckBoxChangesListner(this);
      gridView.setAdapter(childAdapter);
    }

    return customView;
  }

  @Override public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

}
