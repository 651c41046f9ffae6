/*
 * Builds its rows from a menu resource, which MenuBuilder turns into a Menu held for the adapter's
 * lifetime, and shows them in a spinner-style list whose first position is special. In the
 * drop-down, position 0 gets an untitled "virtual" row, while every other position gets a row
 * showing the item's title and enabled state. View tags tell recycled drop-down rows apart: a
 * virtual row carries a null tag and a titled row carries a ViewHolder. The closed view from
 * getView is only inflated, never filled with item data.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.utils.MenuBuilder;

class MenuAdapter extends ArrayAdapter<MenuItem> {

    public interface OnOptionSelectedListener {
        void onOptionSelected(MenuItem item);
    }

    private final Menu mOptions;

    public MenuAdapter(Context context, int menuResId) {
        super(context, 0);
        mOptions = getOptions(menuResId);
    }

    private Menu getOptions(int menuResId) {
        return MenuBuilder.create(getContext(), menuResId);
    }

    @Override
    public boolean isEmpty() {
        // Reports empty when the menu holds one item or none, since position 0 only ever gets the
        // untitled virtual row in the drop-down.
        return mOptions.size() <= 1;
    }

    @Override
    public int getCount() {
        return mOptions.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return mOptions.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mOptions.getItem(position)
                .getItemId();
    }

    @Override
    public boolean isEnabled(int position) {
        return mOptions.getItem(position)
                .isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            // No item data is bound here, so the closed view looks the same whatever position is
            // selected.
            view = View.inflate(getContext(), R.layout.row_option, null);
        }

        return view;
    }

    private View getVirtualDropDownView(View convertView) {

        View view = convertView;

        // A recycled view with a tag is a titled row holding a ViewHolder, so it cannot serve as
        // the virtual row and a fresh one is inflated.
        if (view == null || view.getTag() != null) {
            view = View.inflate(getContext(), R.layout.row_option_dropdown_virtual, null);
            // The null tag marks this view as virtual, so getDropDownView will not try to reuse it
            // as a titled row.
            view.setTag(null);
        }

        return view;
    }

    private View getDropDownView(int position, View convertView) {

        ViewHolder holder;
        View view = convertView;

        // A null tag means the recycled view is a virtual row (or there is none), so a titled row
        // is inflated and given a new holder.
        if (view == null || view.getTag() == null) {
            view = View.inflate(getContext(), R.layout.row_option_dropdown, null);
            view.setTag(holder = new ViewHolder());
            holder.text = (TextView) view.findViewById(R.id.row_option_text);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        MenuItem item = getItem(position);

        // Enabled state goes on both the row and its text, so a disabled item looks disabled as
        // well as refusing selection.
        view.setEnabled(item.isEnabled());
        holder.text.setEnabled(item.isEnabled());
        holder.text.setText(item.getTitle());

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Position 0 always gets the virtual row, whatever the menu's first item contains.
        if (position == 0) {
            return getVirtualDropDownView(convertView);
        }
        return getDropDownView(position, convertView);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, so disabled menu items
        // cannot be picked.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    private static class ViewHolder {
        private TextView text;
    }
}
