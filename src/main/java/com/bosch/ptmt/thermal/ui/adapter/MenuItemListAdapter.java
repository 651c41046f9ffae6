/*
 * Shows an array of MenuItemView entries as clickable text rows in a RecyclerView. The row at
 * selectedPosition gets the selected background and text colours, and some rows are dimmed and
 * disabled depending on the item's crosshair or highlighter and on whether the picture is thermal.
 * Clicks are passed to an AdapterView.OnItemClickListener with the row's position.
 * setSelectedPosition and setIsThermalPicture change that state and rebind every row through
 * notifyDataSetChanged. Row minimum height is one fifth of the shorter screen side for a maximised
 * view on a landscape phone, and 55dp otherwise.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.ui.popover.MenuItemView;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

public class MenuItemListAdapter extends RecyclerView.Adapter<MenuItemListAdapter.MyViewHolder> {

	MyViewHolder holder;
	private LayoutInflater inflater;
	private AdapterView.OnItemClickListener onItemClickListener;
	private Context context;
	private MenuItemView[] itemViews;
	/**
	 * Defaults to 0, so the first row is highlighted until a position is set.
	 */
	private int selectedPosition;
	private boolean isThermalPicture;
	private boolean isMaximised;

	public MenuItemListAdapter(Context context, boolean isThermal, boolean isMaximised, MenuItemView... itemViews) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.isThermalPicture = isThermal;
		this.itemViews = itemViews;
		this.isMaximised = isMaximised;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.popover_menu_item, parent, false);
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, final int position) {
		// These are colour resource ids; getColor turns the chosen pair into colour values.
		final int selectedTextColor = R.color.text_menu_item_selected;
		final int defaultTextColor = R.color.text_menu_item_default;
		final int selectedColor = R.color.menu_item_selected;
		final int defaultColor = R.color.menu_item_default;

		final int currentTextColor = position == selectedPosition ? selectedTextColor : defaultTextColor;
		final int currentColor = position == selectedPosition ? selectedColor : defaultColor;

		final int bgColor = getColor(currentColor);
		final int textColor = getColor(currentTextColor);
		// The listener is set again on every bind because it captures this bind's position.
		holder.menuItemName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener gets no parent AdapterView; the clicked view's id stands in as the
				// row id.
				onItemClick(null, v, position, v.getId());
			}
		});

		holder.menuItemName.setBackgroundColor(bgColor);
		holder.menuItemName.setTextColor(textColor);

		MenuItemView menuItem = itemViews[position];
		// Disable the second item when the selected crosshair has no GIS picture
		if (menuItem.getSelectedCrossHair() != null
				&& menuItem.getSelectedCrossHair().getPathToGISPicture() == null
				&& position == 1) {
			// Dimmed to 40% opacity so the disabled row is visibly inactive.
			holder.menuItemName.setEnabled(false);
			holder.menuItemName.setAlpha((float) 0.4);
		} else {
			// The first row is disabled when the item has a selected highlighter and the picture
			// is not thermal.
			if (menuItem.getSelectedHighlighter() != null
					&& position==0
					&& !isThermalPicture){
					holder.menuItemName.setEnabled(false);
					holder.menuItemName.setAlpha((float) 0.4);
			} else {
				// Rows are re-enabled explicitly because a recycled holder may still carry the
				// disabled state from another position.
				holder.menuItemName.setEnabled(true);
				holder.menuItemName.setAlpha(1);
			}
		}

		holder.menuItemName.setText(itemViews[position].title);
		// For example, a 1920x1080 landscape phone screen gives a shorter side of 1080 and a
		// minimum height of 216 pixels.
		if (isMaximised && DeviceUtils.isTablet(context)==false && DeviceUtils.isLandscape(context)==true) {
			DisplayMetrics metrics = new DisplayMetrics();
			ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int widthPixels = metrics.widthPixels;
			int heightPixels = metrics.heightPixels;
			int viewHeight = heightPixels;
			// Keeps the shorter of the two screen dimensions.
			if (heightPixels > widthPixels){
				viewHeight = widthPixels;
			}
			holder.menuItemName.setMinHeight(viewHeight/5);
		} else {
			// 55dp converted to pixels for the current density; at density 2.0 this is 110 pixels.
			holder.menuItemName.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55.0F, context.getResources().getDisplayMetrics()));
		}
	}

	@Override
	public int getItemCount() {
		// An array passed in as null counts as zero rows.
		if (itemViews != null) {
			return itemViews.length;
		} else {
			return 0;
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void setSelectedPosition(final int selectedPosition) {
		// An unchanged position skips the full rebind.
		if (selectedPosition == this.selectedPosition) {
			return;
		}
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}

	public void setIsThermalPicture(boolean isThermal) {
		this.isThermalPicture = isThermal;
		notifyDataSetChanged();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView menuItemName;

		MyViewHolder(View itemView) {
			super(itemView);
			menuItemName = (TextView) itemView.findViewById(R.id.menu_item_name);
		}
	}

	private int getColor(int color) {
		return ContextCompat.getColor(context, color);
	}

	public MenuItemView getItem(int position) {
		return itemViews[position];
	}

	/**
	 * Clicks are dropped while no listener has been set.
	 */
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (onItemClickListener != null) {
			onItemClickListener.onItemClick(parent, view, position, id);
		}
	}
}
