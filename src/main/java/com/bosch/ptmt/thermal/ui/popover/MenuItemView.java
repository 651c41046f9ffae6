/*
 * Base class for popover menu items: it holds the current selection of plan models, the item's
 * title and measure value, and references to the popover that hosts it. Five selections
 * (highlighter, wall line, cross hair, wall rect and drawing angle) exclude each other, so setting
 * one to a new value clears the other four. Note, object, wall, wall side, plan object and measure
 * line are each kept independently. Every selection setter except the measure line one first calls
 * endEditing, an empty hook that subclasses override. The title constructor runs onCreate, which
 * fetches the app settings so the item can listen for changes while it is attached to a window.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.MeasureLineModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PlanObjectModel;
import com.bosch.ptmt.thermal.model.WallAngleModel;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;
import com.bosch.ptmt.thermal.settings.AppSettings;

/**
 * Base menu item
 */

public class MenuItemView extends FrameLayout implements AppSettings.OnSettingsChangedListener {

    /**
     * Plain references, replaced by the setters below and compared by identity; null means nothing
     * of that kind is selected.
     */
    private MeasureLineModel selectedMeasureLine;
    private CrossHairModel selectedCrossHair;
    private WallSideModel selectedWallSide;
    private NoteModel selectedNote;
    private ObjectModel selectedObject;
    private WallModel selectedWall;
    private WallRectModel selectedWallRect;
    private WallLineModel selectedWallLine;
    private PlanObjectModel selectedPlanObject;
    private WallDrawAngleModel selectedAngle;
    private HighlighterModel selectedHighlighter;
    WallLineModel getSelectedWallLine() {
        return selectedWallLine;
    }

    /**
     * endEditing runs even when the highlighter is unchanged. A different value, including null,
     * clears the other four exclusive selections; passing the current one changes nothing.
     */
    public void setSelectedHighlighter(HighlighterModel highlighter) {
        endEditing();
        if (selectedHighlighter != highlighter) {
            this.selectedHighlighter = highlighter;
            selectedAngle = null;
            selectedWallLine = null;
            selectedWallRect = null;
            selectedCrossHair = null;
        }
    }

    public void setSelectedWallLine(WallLineModel wallLine) {

        endEditing();
        if (selectedWallLine != wallLine) {
            this.selectedWallLine = wallLine;
            selectedAngle = null;
            selectedWallRect = null;
            selectedCrossHair = null;
            selectedHighlighter = null;
        }
    }

    public CrossHairModel getSelectedCrossHair() {
        return selectedCrossHair;
    }

    public void setSelectedCrossHair(CrossHairModel crossHair) {
        endEditing();
        if (selectedCrossHair != crossHair) {
            this.selectedCrossHair = crossHair;
            selectedAngle = null;
            selectedWallLine = null;
            selectedWallRect = null;
            selectedHighlighter = null;
        }
    }

    /**
     * Does nothing and stores nothing; getSelectedAngle reads the separate WallDrawAngleModel
     * selection.
     */
    public void setSelectedWallAngle(WallAngleModel wallAngle) {

    }

    WallRectModel getSelectedWallRect() {
        return selectedWallRect;
    }

    public void setSelectedWallRect(WallRectModel wallRect) {
        endEditing();
        if (selectedWallRect != wallRect) {
            this.selectedWallRect = wallRect;
            selectedAngle = null;
            selectedWallLine = null;
            selectedCrossHair = null;
            selectedHighlighter = null;
        }
    }

    WallDrawAngleModel getSelectedAngle() {
        return selectedAngle;
    }

    public HighlighterModel getSelectedHighlighter() {
        return selectedHighlighter;
    }

    public void setSelectedAngle(WallDrawAngleModel wallAngle) {
        endEditing();
        if (selectedAngle != wallAngle) {
            this.selectedAngle = wallAngle;
            selectedWallLine = null;
            selectedWallRect = null;
            selectedCrossHair = null;
            selectedHighlighter = null;
        }
    }

    /**
     * The base item never edits: startEditing does nothing and isEditing always reports false
     * unless a subclass overrides them.
     */
    public void startEditing() {
    }

    public boolean isEditing() {
        return false;
    }

    boolean isTop() {
        return isTop;
    }

    public void setIsTop(boolean top) {
        this.isTop = top;
    }

    /**
     * Constructors other than the title one skip onCreate, so appSettings stays null and no
     * settings listener is added.
     */
    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set only by onCreate when the context is an Activity; otherwise it stays null, which turns
     * off listener registration.
     */
    AppSettings appSettings;

    public String title;
    boolean isTop;
    /**
     * Hosting popovers; either may be null, and the popover helpers below check each one before
     * use.
     */
    TitlePopover popover;
    private MenuPopover menuPopover;
    private float measureValue;
    private boolean autoCommit;

    /**
     * Calls the overridable onCreate before any subclass constructor body runs, so fields a
     * subclass assigns there would be overwritten by field initializers in that subclass.
     */
    MenuItemView(Context context, String title) {
        super(context);
        this.title = title;
        onCreate(context);
    }

    public MenuItemView(Context context) {
        super(context);
    }

    float getMeasureValue() {
        return measureValue;
    }

    public TitlePopover getPopover() {
        return popover;
    }

    MeasureLineModel getSelectedMeasureLine() {
        return selectedMeasureLine;
    }

    public NoteModel getSelectedNote() {
        return selectedNote;
    }

    ObjectModel getSelectedObject() {
        return selectedObject;
    }

    WallModel getSelectedWall() {
        return selectedWall;
    }

    WallSideModel getSelectedWallSide() {
        return selectedWallSide;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    boolean isAutoCommit() {
        return autoCommit;
    }

    public PlanObjectModel getSelectedPlanObject() {
        return selectedPlanObject;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public void setMeasureValue(float measureValue) {
        this.measureValue = measureValue;
    }

    public void setPopover(TitlePopover popover) {
        this.popover = popover;
    }

    /**
     * Unlike the other selection setters, this one neither calls endEditing nor compares before
     * assigning.
     */
    public void setSelectedMeasureLine(MeasureLineModel measureLine) {
        selectedMeasureLine = measureLine;
    }

    public void setSelectedNote(NoteModel note) {
        endEditing();
        if (selectedNote != note) {
            this.selectedNote = note;
        }
    }

    public void setSelectedObject(ObjectModel object) {
        endEditing();
        if (selectedObject != object) {
            this.selectedObject = object;
        }
    }

    public void setSelectedWall(WallModel wall) {
        endEditing();
        if (selectedWall != wall) {
            this.selectedWall = wall;
        }
    }

    public void setSelectedWallSide(WallSideModel wallSide) {
        endEditing();
        if (selectedWallSide != wallSide) {
            this.selectedWallSide = wallSide;
        }
    }

    public void setSelectedPlanObject(PlanObjectModel planObject) {
        endEditing();
        if (selectedPlanObject != planObject) {
            this.selectedPlanObject = planObject;
        }
    }

    public void endEditing() {
    }

    @Override
    public String toString() {
        // Falls back to the default View string when no title was given.
        return title != null ? title : super.toString();
    }

    void hidePopup() {
        if (popover != null)
            popover.dismiss();
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers only when settings were obtained in onCreate; onDetachedFromWindow removes the
        // listener again, so attach and detach stay paired.
        if (appSettings != null) {
            appSettings.addOnSettingsChangedListener(this);
        }
    }

    void onCreate(Context context) {
        if (context instanceof Activity) {
            appSettings = ThermalApp.getSettingsManager((Activity) context).
                    getAppSettings();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Mirrors the registration in onAttachedToWindow, guarded by the same null check.
        if (appSettings != null)
            appSettings.removeOnSettingsChangedListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Reports false when no popover is attached.
     */
    boolean isMenuListPresent() {
        if (popover != null)
            return popover.isMenuListPresent;
        return false;
    }

    // Sets the popover height and width for landscape mode
    void refreshPopUpInLandscapeMode() {
        // When no popover is set, the popover is left alone, but this item is still invalidated.
        if (popover != null) {
            popover.setPosition(0, 0);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int popupheight = displaymetrics.heightPixels;
            int popupwidth = displaymetrics.widthPixels;

            // Swaps the sizes so popupheight is the shorter side and popupwidth the longer one,
            // whatever the current orientation.
            if (displaymetrics.heightPixels > displaymetrics.widthPixels) {
                popupheight = displaymetrics.widthPixels;
                popupwidth = displaymetrics.heightPixels;
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.height = popupheight;
            // Example: a 1080 by 1920 display gives popupheight 1080 and popupwidth 1920, so the
            // menu list becomes 576 px wide and, below, the item container 1478 px wide.
            params.width = (int) (popupwidth * 30.0f / 100.0f);

            if (popover.menuItemList != null)
                popover.menuItemList.setLayoutParams(params);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params1.width = (int) (popupwidth * 77.0f / 100.0f);

            if (popover.itemViewContainer != null)
                popover.itemViewContainer.setLayoutParams(params1);

            if (menuPopover != null) {
                menuPopover.reload(true);
            }
            popover.invalidate();
        }
        invalidate();
    }

    // Shows the currently selected menu item again
    void refreshPopUpModeAfterEditing() {
        if (menuPopover != null) {
            // Shows again the item at the menu popover's selected position; that index must lie
            // within items.
            menuPopover.showView(menuPopover.items[menuPopover.getSelectedItemPosition()]);
        }

    }

    // Restores the popover layout and position after editing
    void refreshPopUpInLandscapeModeAfterEditing() {
        if (popover != null) {

            DisplayMetrics displaymetrics = new DisplayMetrics();
            ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int popupheight = displaymetrics.heightPixels;
            int popupwidth = displaymetrics.widthPixels;

            // Returns the menu list to the standard minimum height, aligned left, and lets the
            // item container fill its parent.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.height = getContext().getResources().getDimensionPixelSize(R.dimen.popup_std_size_min_size);
            params.gravity = Gravity.LEFT;

            if (popover.menuItemList != null)
                popover.menuItemList.setLayoutParams(params);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params1.gravity = Gravity.LEFT;

            if (popover.itemViewContainer != null)
                popover.itemViewContainer.setLayoutParams(params1);

            popover.invalidate();
        }
        invalidate();
        if (menuPopover != null) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the UI thread. The repositioning is posted with a 10 ms delay,
            // so it runs after the layout changes above and after reload(false), which runs at
            // once.
            Handler handler = new Handler();
            // post a runnable to the handler
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    menuPopover.showPopupAtPosition(menuPopover.getmOldXPosition(), menuPopover.getmOldYPosition());
                }
            }, 10);

            menuPopover.reload(false);
        } else if (popover != null) {
            Handler handler = new Handler();
            // post a runnable to the handler
            handler.postDelayed(new Runnable() {
                public void run() {
                    popover.showPopupAtPosition(popover.getmOldXPosition(), popover.getmOldYPosition());
                }
            }, 10);
        }

        invalidate();
    }

    public MenuPopover getMenuPopover () {
        return menuPopover;
    }

    public void setMenuPopover (MenuPopover menuPopover){
        this.menuPopover = menuPopover;
    }
}
