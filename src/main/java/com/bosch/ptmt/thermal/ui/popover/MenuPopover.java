/*
 * A titled popover that hosts several MenuItemView pages, with a RecyclerView of entries for
 * switching between them and a container that shows one page at a time. The constructor links
 * every page back to this popover, uses a vertical list on tablets or in landscape and a
 * horizontal spanning list otherwise, and shows the first page. Each selection setter stores the
 * model through super, clears competing wall-line, area, angle or highlighter selections where it
 * handles them, sets the title and forwards the model to every page. selectItem and
 * showPopupAtPosition push the stored selections again to the current page. setMeasureValue sends
 * an incoming measured value to the page being edited, with extra rules for stairs dimension
 * pages.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.PlanObjectType;
import com.bosch.ptmt.thermal.enums.StairCaseItemType;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PlanObjectModel;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;
import com.bosch.ptmt.thermal.ui.adapter.MenuItemListAdapter;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.SpanningLinearLayoutManager;

public class MenuPopover extends TitlePopover implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * The same instances are handed to the adapter, so adapter positions and this array refer to
     * the same pages.
     */
    public MenuItemView[] items;
    /**
     * Stays false until setSelectedHighlighter runs, so the adapter built in the constructor
     * always starts with false; reload rebuilds it with the current value.
     */
    private boolean isThermalPicture;
    /**
     * Starts at 0, so selectItem(0) returns at once until another position has been selected; the
     * constructor shows page 0 directly instead.
     */
    private int mPosition;
    /**
     * Null until selectItem runs, and showPopupAtPosition skips pushing selections while it is
     * null.
     */
    private MenuItemView selectedItemView;
    private MenuItemListAdapter menuItemListAdapter;

    /* * * * * * * * * * * * * * * * * * * * *
     * Constructor(s)
     * * * * * * * * * * * * * * * * * * * * * */
    public MenuPopover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuPopover(ViewGroup measuringContainer, int contentWidth, MenuItemView... items) {
        super(measuringContainer);


        // The title starts empty; the selection setters and showView replace it.
        setTitle("");

        this.items = items;

        View view = setContentView( R.layout.popover_content_menu);

        menuItemList = (RecyclerView) view.findViewById(R.id.menuItemList);
        itemViewContainer = (ViewGroup) view.findViewById(R.id.itemViewContainer);
        menuItemListAdapter = new MenuItemListAdapter(getContext(), isThermalPicture, false, items);

        // Each page gets a back-reference both as a menu popover and as a plain popover.
        for (MenuItemView menuItemView : items) {
            menuItemView.setMenuPopover(this);
            menuItemView.setPopover(this);
        }

        // Tablets and landscape phones get a vertical list with horizontal dividers. Portrait
        // phones get a horizontal spanning list with vertical dividers.
        if (DeviceUtils.isTablet(getContext()) || DeviceUtils.isLandscape(getContext())) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            menuItemList.setLayoutManager(layoutManager);
            menuItemList.setHasFixedSize(true);
            menuItemList.addItemDecoration(new DividerItemDecoration(menuItemList.getContext(), DividerItemDecoration.VERTICAL));

        } else {
            SpanningLinearLayoutManager layoutManager = new SpanningLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            menuItemList.setLayoutManager(layoutManager);
            menuItemList.addItemDecoration(new DividerItemDecoration(menuItemList.getContext(), DividerItemDecoration.HORIZONTAL));
        }
        menuItemList.setItemAnimator(new DefaultItemAnimator());
        menuItemList.setAdapter(menuItemListAdapter);
        menuItemListAdapter.setOnItemClickListener(this);

        // Guards against an empty varargs call, which would leave the container empty.
        if (this.items.length > 0) {
            showView(this.items[0]);
        }
    }

    /* * * * * * * * * * * * * * * * * * * * *
     * Overrides
     * * * * * * * * * * * * * * * * * * * * * */

    public void reload(boolean resetPopup) {
        // Only phones in landscape rebuild the adapter. The new one carries the resetPopup flag
        // and the current thermal flag, and it keeps the selected position and the click listener.
        if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext())) {
            menuItemListAdapter = new MenuItemListAdapter(getContext(), isThermalPicture, resetPopup, items);
            menuItemList.setAdapter(menuItemListAdapter);
            menuItemListAdapter.setSelectedPosition(getSelectedItemPosition());
            menuItemListAdapter.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    private void selectItem(int position) {
        // Selecting the current position again does nothing, so pages are not ended and selections
        // are not pushed twice.
        if (mPosition == position) return;

        // Select item
        for (MenuItemView menuItemView : items) {
            // Every page is told to end editing before the switch, not only the visible one.
            menuItemView.endEditing();
        }

        selectedItemView = menuItemListAdapter.getItem(position);

        if (selectedWall != null) selectedItemView.setSelectedWall(selectedWall);
        if (selectedWallLine != null) selectedItemView.setSelectedWallLine(selectedWallLine);
        if (selectedWallRect != null) selectedItemView.setSelectedWallRect(selectedWallRect);
        if (selectedAngle != null) selectedItemView.setSelectedAngle(selectedAngle);
        if (selectedHighlighter != null) selectedItemView.setSelectedHighlighter(selectedHighlighter);
        if (selectedObject != null) selectedItemView.setSelectedObject(selectedObject);
        if (selectedNote != null) selectedItemView.setSelectedNote(selectedNote);
        if (selectedMeasureLine != null) selectedItemView.setSelectedMeasureLine(selectedMeasureLine);
        if (selectedWallSide != null) selectedItemView.setSelectedWallSide(selectedWallSide);
        if (selectedCrossHair != null) selectedItemView.setSelectedCrossHair(selectedCrossHair);

        // A page that already has a parent is not added again.
        if (selectedItemView.getParent() == null) {
            showView(selectedItemView);
        }

        // The position is recorded only after the page is shown, and the adapter then highlights
        // the same row.
        mPosition = position;
        menuItemListAdapter.setSelectedPosition(position);
    }

    public float getViewHeight() {
        // A fixed height of 220 dp, converted to pixels for the device's screen density.
        return DeviceUtils.dpToPixel(getContext(), 220);
    }

    public int getSelectedItemPosition() {
        return mPosition;
    }

    public void setSelectedItemPosition(int selectedItemPosition) {
        // Goes through selectItem, so a call with the already selected position is ignored.
        selectItem(selectedItemPosition);
    }

    public void endEditing() {

    }

    @Override
    public void setMeasureValue(float measureValue, int measureType) {
        super.setMeasureValue(measureValue, measureType);
        // Foreach emitting Measurement to fields
        for (MenuItemView menuItemView : items) {
            boolean isEmittedToView = false;
            if (menuItemView.getSelectedPlanObject() != null && menuItemView.getSelectedPlanObject().getPlanObjectType() == PlanObjectType.Stairs) {
                // Any page showing a stairs plan object is assumed to be a
                // MenuObjectDimensionView.
                MenuObjectDimensionView menuObjectDimensionView = (MenuObjectDimensionView) menuItemView;
                if (menuObjectDimensionView.getIndex() == StairCaseItemType.STAIRS_STAGES.getValue()) {
                    // This returns from the whole method, so once a stairs page sits on the stages
                    // row, no later page in the array receives the value.
                    return;
                } else if ((menuObjectDimensionView.getIndex() == StairCaseItemType.STAIRS_DIRECTION.getValue() && measureType == 4 ||
                        (menuObjectDimensionView.getIndex() == StairCaseItemType.STAIRS_LENGHT.getValue() || menuObjectDimensionView.getIndex() == StairCaseItemType.STAIRS_WIDTH.getValue()) &&
                                measureType != 4)) {
                    isEmittedToView = true;
                }
                // Even a matching page only takes the value while it is editing.
                if (isEmittedToView && menuItemView.isEditing()) {
                    menuItemView.setMeasureValue(measureValue);
                }
            } else if (menuItemView.isEditing()) {
                menuItemView.setMeasureValue(measureValue);
            }
        }

    }

    @ Override
    public void setSelectedNote(NoteModel note) {
        super.setSelectedNote(note);
        // A null note is stored by super but is not forwarded to the pages.
        if (note != null) {
            for (MenuItemView menuItemView : items) {
                menuItemView.setSelectedNote(note);
            }
        }
    }

    @ Override
    public void setSelectedPlanObject(PlanObjectModel selectedPlanObject) {
        super.setSelectedPlanObject(selectedPlanObject);
        if (selectedPlanObject != null) {
            for (MenuItemView menuItemView : items) {
                menuItemView.setSelectedPlanObject(selectedPlanObject);
            }
        }
    }

    @ Override
    public void setSelectedObject(ObjectModel object) {
        super.setSelectedObject(object);
        if (object != null) {
            for (MenuItemView menuItemView : items) {
                menuItemView.setSelectedObject(object);
            }
        }
    }

    @ Override
    public void setSelectedWall(WallModel wall) {
        super.setSelectedWall(wall);

        if (wall != null) {
            // Select item
            for (MenuItemView menuItemView : items) {
                menuItemView.setSelectedWall(wall);
            }
        }
    }

    @ Override
    public void setSelectedWallLine(WallLineModel wallLine) {
        super.setSelectedWallLine(wallLine);
        // Clears the other selections so that the title order in showView and the pushes in
        // selectItem and showPopupAtPosition do not fall back to them.
        selectedWallRect = null;
        selectedHighlighter = null;
        selectedAngle = null;
        // The adapter is refreshed even when the wall line is null, so the list reflects the
        // cleared selections.
        menuItemListAdapter.notifyDataSetChanged();
        if (wallLine != null) {
            setTitle(R.string.distance);
            // Select item
            menuItemListAdapter.notifyDataSetChanged();
            for (MenuItemView menuItemView : items) {
                menuItemView.setSelectedWallLine(wallLine);
            }
        }
    }

    @ Override
    public void setSelectedWallRect(WallRectModel wallRect) {
        super.setSelectedWallRect(wallRect);
        selectedWallLine = null;
        selectedHighlighter = null;
        selectedAngle = null;
        // The same clearing as for a wall line, leaving the area as the only one of these four
        // selections.
        menuItemListAdapter.notifyDataSetChanged();
        if (wallRect != null) {
            // Select item
            setTitle(R.string.area);
            menuItemListAdapter.notifyDataSetChanged();
            for (MenuItemView menuItemView : items) {
                menuItemView.setSelectedWallRect(wallRect);
            }
        }
    }

    @ Override
    public void setSelectedAngle(WallDrawAngleModel angle) {
        super.setSelectedAngle(angle);
        // Unlike the wall-line and area setters, the adapter is refreshed here only when the angle
        // is not null.
        selectedWallRect = null;
        selectedHighlighter = null;
        selectedWallLine = null;
        if (angle != null) {
            // Select item
            setTitle(R.string.angle);
            menuItemListAdapter.notifyDataSetChanged();
            for (MenuItemView menuItemView : items) {
                menuItemView.setSelectedAngle(angle);
            }
        }
    }

    @ Override
    public void setSelectedHighlighter(HighlighterModel highlighter, boolean isThermalPicture) {
        super.setSelectedHighlighter(highlighter, isThermalPicture);
        // Kept so that reload can rebuild the adapter with the same thermal flag.
        this.isThermalPicture = isThermalPicture;
        selectedWallRect = null;
        selectedWallLine = null;
        selectedAngle = null;
        if (highlighter != null) {
            // Select item
            setTitle(R.string.colors);
            // The adapter gets the thermal flag before it redraws its rows.
            menuItemListAdapter.setIsThermalPicture(isThermalPicture);
            menuItemListAdapter.notifyDataSetChanged();
            for (MenuItemView menuItemView : items) {
                menuItemView.setSelectedHighlighter(highlighter);
            }
        }
    }

    @ Override
    public void setSelectedCrossHair(CrossHairModel crossHair) {
        super.setSelectedCrossHair(crossHair);
        if (crossHair != null) {
            menuItemListAdapter.notifyDataSetChanged();
            for (MenuItemView menuItemView : items) {
                menuItemView.setSelectedCrossHair(crossHair);
            }
        }
    }

    @Override
    public boolean isNoteSelected() {
        return getSelectedNote() != null;
    }

    /**
     * {@inheritDoc}
     */
    @ Override
    public void showPopupAtPosition(int x, int y) {
        // Before showing, every stored non-null selection, including the plan object, is pushed
        // again to the current page so it displays the current models.
        if (selectedItemView != null) {
            if (selectedWall != null) selectedItemView.setSelectedWall(selectedWall);
            if (selectedObject != null) selectedItemView.setSelectedObject(selectedObject);
            if (selectedNote != null) selectedItemView.setSelectedNote(selectedNote);
            if (selectedPlanObject != null) selectedItemView.setSelectedPlanObject(selectedPlanObject);
            if (selectedWallLine != null) {
                selectedItemView.setSelectedWallLine(selectedWallLine);
            }
            if (selectedWallRect != null) {
                selectedItemView.setSelectedWallRect(selectedWallRect);
            }
            if (selectedAngle != null) {
                selectedItemView.setSelectedAngle(selectedAngle);
            }
            if (selectedHighlighter != null) {
                selectedItemView.setSelectedHighlighter(selectedHighlighter);
            }
            if (selectedCrossHair != null) {
                selectedItemView.setSelectedCrossHair(selectedCrossHair);
            }
        }
        super.showPopupAtPosition(x, y);
    }

    public void showView(MenuItemView menuItemView) {
        FrameLayout.LayoutParams layoutParams;
        // With a note selected, the page fills the width, and on phones in landscape it also fills
        // the height. Otherwise it wraps its content, centred on tablets and portrait phones and
        // left at the default gravity on landscape phones.
        if (isNoteSelected()) {
            if (isNoteSelected() && !(DeviceUtils.isTablet(getContext())) && DeviceUtils.isLandscape(getContext())) {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER;
            } else {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
            }
        } else {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            if (DeviceUtils.isTablet(getContext())) {
                layoutParams.gravity = Gravity.CENTER;
            } else if (!DeviceUtils.isLandscape(getContext())) {
                layoutParams.gravity = Gravity.CENTER;
            }
        }
        // Title order is wall line, then area, then angle, then highlighter. When none is set, the
        // existing title is kept.
        if (selectedWallLine != null) setTitle(R.string.distance);
        else if (selectedWallRect != null) setTitle(R.string.area);
        else if (selectedAngle != null) setTitle(R.string.angle);
        else if (selectedHighlighter != null) setTitle(R.string.colors);
        // The container holds one page at a time, so the previous page is removed before the new
        // one is added.
        itemViewContainer.removeAllViews();
        itemViewContainer.addView(menuItemView, layoutParams);

    }

    @Override
    public void onClick(View v) {

    }

}
