/*
 * Hosts the plan editor's floating popovers (wall menu, wall measurement, measure line, angle,
 * note and plan object) plus the navigator and draft popups, and passes their callbacks on to a
 * PlanPopupLayerDelegate. setPlan must run first: it clears the selections, builds every popover
 * in init and looks up the child navigator, draft and total-surface views. The editor then feeds
 * in state through setActionMode, setMeasureMode, the setSelected* methods and setTranslation.
 * Each of these leads to showOrHidePopover or showPopoverAtCenterPoint, which hide the popovers
 * that don't match the current mode and selection and place the matching one at the selection's
 * plan position converted to screen coordinates. The same translation fields also drive the
 * navigator focus rect, and the mode fields decide whether the total surface label is shown.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.MeasureLineModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.PlanObjectModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.RoomModel;
import com.bosch.ptmt.thermal.model.WallAngleModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;
import com.bosch.ptmt.thermal.ui.popover.MenuLengthView;
import com.bosch.ptmt.thermal.ui.popover.MenuMeasureLineView;
import com.bosch.ptmt.thermal.ui.popover.MenuObjectDimensionView;
import com.bosch.ptmt.thermal.ui.popover.MenuPopover;
import com.bosch.ptmt.thermal.ui.popover.MenuSelectColorView;
import com.bosch.ptmt.thermal.ui.popover.MenuSelectWallSideView;
import com.bosch.ptmt.thermal.ui.popover.MenuThicknessView;
import com.bosch.ptmt.thermal.ui.popover.NotePopover;
import com.bosch.ptmt.thermal.ui.popover.TitlePopover;
import com.bosch.ptmt.thermal.ui.popover.WallAnglePopover;
import com.bosch.ptmt.thermal.ui.popup.PlanDraftPopup;
import com.bosch.ptmt.thermal.ui.popup.PlanNavigatorPopup;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.Objects;
import com.bosch.ptmt.thermal.utils.PlanUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements each popover's delegate interface so popover events arrive here; most callbacks only
 * forward to planPopupLayerDelegate when one is set.
 */
public class PlanPopupLayerView extends FrameLayout implements MenuMeasureLineView.MenuMeasureLineDelegate,
        MenuObjectDimensionView.MenuObjectDimensionDelegate,
        MenuLengthView.MenuLengthDelegate, MenuSelectWallSideView.MenuSelectWallSideDelegate,
        PlanNavigatorPopup.NavigatorHandler, PlanDraftPopup.OnDraftImageListener, AbstractBaseActivity.OnSoftKeyboardListener,
        AppSettings.OnSettingsChangedListener, NotePopover.AudioNoteModified, TitlePopover.TitlePopoverDelegate,
        WallAnglePopover.AnglePopUpDelegate {

    /**
     * Popover for the selected plan object; init builds it with a single dimension view under the
     * stairs title.
     */
    private MenuPopover planObjectPopover;
    /**
     * Draft image popup looked up as a child view in init; it is null until then.
     */
    private PlanDraftPopup planDraftPopup;

    public boolean dismissKeyboard;

    public PlanDraftPopup getPlanDraftPopup() {
        return planDraftPopup;
    }
    public PlanObjectModel getSelectedPlanObject() {
        return selectedPlanObject;
    }

    /**
     * Listener used to send events to the main plan editor view.
     */
    public interface PlanPopupLayerDelegate {

        /**
         * Notifies the main plan editor that the close button was clicked.
         */
        void onCloseClicked();

        /**
         * Notifies the main plan editor the measure length value has changed and the linked drawables
         * should be updated.
         */
        void onMeasureLengthChanged(boolean isNewMeasurement);

        /**
         * Notifies the main plan editor that the color of the selected items has changed.
         *
         * @param color selected color
         */
        void onColorChanged(int color);

        /**
         * Notifies the main plan editor that the selected wall side has changed.
         *
         * @param wallSideSelection selected wall side
         */
        void onWallSideSelected(WallSideSelection wallSideSelection);

        /**
         * Signals the main plan editor that the top navigator popover started to move.
         */
        void onStartNavigatorMove();

        /**
         * Signals the main plan editor that the top navigator popover is moving at the point provided
         * with the {@code move} parameter.
         */
        void onDoNavigatorMove(CGSize move);

        /**
         * Signals the main plan editor that the top navigator popover finished moving to the point
         * provided with the {@code move} parameter.
         */
        void onEndNavigatorMove(CGSize move);

        /**
         * Signals the main plan editor the visibility of the draft image has changed.
         */
        void onDraftVisibilityChanged(float opacity);

        /**
         * Signals the main plan editor the activation state of the draft image has changed.
         */
        void onDraftActivationChanged(boolean active);

        /**
         * Signals the main plan editor that the draft image was set or removed.
         */
        void onImportDraftImage(Uri draftUri, float opacity);

        /**
         * Signals the main plan editor to hide the MenuMeasureLine view.
         */
        void hideMenuMeasureLine();

        /**
         * Signals the main plan editor to hide the ANGLE view.
         */
        void hideAngle();

        /**
         * Signals the main plan editor to update the add or cancel button on the ActionBar.
         */
        void updateActionBar(boolean mainActionBarIsVisible);

        /**
         * Signals the main plan editor if active on note popup show or hide
         */
        void onNotePopupShowOrHide(UndoManager noteUndoManager);

        /**
         * Signals the main plan editor to update the popup for landscape mode.
         */
        void updatePopupOnLandscape(boolean isLandscape);

        /**
         * Passes on whether a note is selected; this view's updatePopupOnNoteSelected callback
         * forwards it here.
         */
        void updatePopupOnNoteSelected(boolean isSelected);
    }

    /**
     * Wall menu popover used in Select mode; its items are length, thickness, wall side and color,
     * or only length for quick sketch plans.
     */
    private MenuPopover selectedPopover;
    private TitlePopover measureLinePopover;
    private TitlePopover anglePopover;
    private NotePopover notePopover;
    /**
     * Wall length popover used in Measure mode for the selected wall.
     */
    private TitlePopover measurePopover;
    /**
     * Child view looked up in init; the delegate receives the offsets of its drags.
     */
    private PlanNavigatorPopup navigatorPopup;

    private PlanPopupLayerDelegate planPopupLayerDelegate;
    private PlanModel plan;
    /**
     * Current editor mode; together with measureMode and the selected* fields it decides which
     * popover may be shown.
     */
    private PlanActionMode actionMode;
    private MeasureMode measureMode;
    /**
     * Current selections; showPopoverAtCenterPoint checks them in the order wall, note, plan
     * object and places at most one popover per call.
     */
    private WallModel selectedWall;
    private NoteModel selectedNote;
    private MeasureLineModel selectedMeasureLine;
    private WallAngleModel selectedWallAngle;
    /**
     * Looked up in init; while it is null, calculateTotalSurface does nothing.
     */
    private TextView totalSurfaceLabel;
    /**
     * Set in init only when the context is an Activity; while it is null, the label gets no text
     * and no settings listener is registered.
     */
    private AppSettings appSettings;
    private PlanObjectModel selectedPlanObject;

    /**
     * Shows the summed floor area only in Measure mode with Area measuring and hides the label
     * otherwise. Room surfaces are summed first, then door openings are added, then the total is
     * scaled by the unit factor and formatted.
     */
    public void calculateTotalSurface() {
        if (totalSurfaceLabel != null) {
            if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Area) {
                totalSurfaceLabel.setVisibility(VISIBLE);
                double totalSurface = 0.0;
                // Null rooms leave the total at 0, which hides the label below.
                List<RoomModel> allDetectedRooms = plan.getAllDetectedRooms();
                boolean shouldAddSurfaceRoom;
                if (allDetectedRooms != null) {
                    for (RoomModel room : allDetectedRooms) {
                        shouldAddSurfaceRoom = true;
                        // Collects the identifiers of all walls touching the room's corner points;
                        // a wall shared by several points is stored once in the set.
                        Set<String> wallIdentifiers = new HashSet<>();
                        for (PointModel point : room.getPoints()) {
                            wallIdentifiers.addAll(point.getWallIdentifiers());
                        }
                        // Rooms for which PlanUtils.checkIfWallBracketsPresent reports true add
                        // nothing to the total.
                        if (PlanUtils.checkIfWallBracketsPresent(wallIdentifiers, plan)) {
                            shouldAddSurfaceRoom = false;
                        }
                        if (shouldAddSurfaceRoom) {
                            totalSurface = totalSurface + room.getSurface();
                        }
                    }
                    // Door area counts only when at least one room was detected. Each door on
                    // every wall adds its width times the thickness of its wall; for example, a
                    // door 0.9 wide in a wall 0.2 thick adds 0.18.
                    if (!allDetectedRooms.isEmpty()) {
                        for (WallModel wall : plan.getAllWalls()) {
                            for (ObjectModel objectModel : wall.getAllObjects()) {
                                if (objectModel.getObjectType().equals(ObjectType.Door)) {
                                    totalSurface = totalSurface + objectModel.getSize().getWidth() * wall.getWallThickness();
                                }
                            }
                        }
                    }
                }
                // An exact zero hides the label, but the text below is still set when settings
                // exist.
                if (totalSurface == 0) {
                    totalSurfaceLabel.setVisibility(GONE);
                }

                // add unit
                if (appSettings != null) {
                    // The total is multiplied by the current unit's factor before formatting; for
                    // example, a total of 12.5 with factor 1 stays 12.5.
                    double area = appSettings.getUnit().getFactor() * totalSurface;
                    String value = appSettings.getFormattedUnitValue(area, true, false);
                    final String valueWithUnit;
                    // When the unit's short name equals the unit_taiwanese_foot resource, that
                    // name inside the formatted value is replaced by a fixed area symbol; every
                    // other unit gets a superscript two appended.
                    if (appSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
                            valueWithUnit = value.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
                        } else {
                        valueWithUnit = value + "\u00b2";
                    }
                    // The label text is the localized total_surface caption, a colon, then the
                    // value with its unit.
                    String totalSurfaceStr = String.format("%s: %s",getContext().getString(R.string.total_surface), valueWithUnit);

                    totalSurfaceLabel.setText(totalSurfaceStr);
                }

            } else {
                totalSurfaceLabel.setVisibility(GONE);
            }
        }
    }
    /**
     * Plain view constructors; no popover exists until setPlan runs init.
     */
    public PlanPopupLayerView(Context context) {
        super(context);
    }

    public PlanPopupLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlanPopupLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Called repeatedly while the navigator is dragged; hands the navigator's current move offset
     * to the editor.
     */
    @Override
    public void dragNavigator() {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.onDoNavigatorMove(navigatorPopup.getMove());
        }
    }

    /**
     * Hands over the final move offset once dragging stops.
     */
    @Override
    public void dragNavigatorEnd() {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.onEndNavigatorMove(navigatorPopup.getMove());
        }
    }

    /**
     * Opens the start, drag, end sequence of navigator moves.
     */
    @Override
    public void dragNavigatorStart() {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.onStartNavigatorMove();
        }
    }

    /**
     * Returns the note popover as the image importer, so images the activity imports go to the
     * note popover; it is null before init.
     */
    public AbstractBaseActivity.ImageImporter getImageImporter() {
        return notePopover;
    }

    //hide any shown popup.
    public void hideAllPopups() {
        // Each popover is null-checked because setPlan calls this before init has created them the
        // first time.
        if (selectedPopover != null) {
            selectedPopover.hidePopup();
        }
        if (measurePopover != null) {
            measurePopover.hidePopup();
        }
        if (measureLinePopover != null) {
            measureLinePopover.hidePopup();
        }
        if(anglePopover != null) {
            anglePopover.hidePopup();
        }
        if(notePopover != null) {
            notePopover.hidePopup();
            // Hiding the note popover re-enables note undo registration and hands the plan's main
            // undo manager to the editor.
            enableDisableNoteUndo(plan.getUndoManager());
        }
        if(planObjectPopover != null) {
            planObjectPopover.hidePopup();
        }
        if (navigatorPopup != null) {
            navigatorPopup.showPopup(false);
        }
        // All selections are cleared so the next setSelected* call counts as a change and pins its
        // popover's center again.
        selectedWall = null;
        selectedNote = null;
        selectedMeasureLine = null;
        selectedWallAngle = null;
        selectedPlanObject = null;
    }

    /**
     * Clears the note selection without hiding the note popover, but still hands the plan's main
     * undo manager to the editor.
     */
    public void hideNotePopups() {
        enableDisableNoteUndo(plan.getUndoManager());
        selectedNote = null;
    }

    @Override
    public void hideNavigatorPopup() {
        navigatorPopup.showPopup(false);
    }

    public void invalidateMeasureLinePopover() {

    }

    public void invalidateNavigatorPopup() {
        navigatorPopup.invalidate();
    }

    public void invalidateSelectedPopover() {
        selectedPopover.invalidate();
    }

    /**
     * These visibility queries use popups from init without null checks, so setPlan must have run
     * before they are called.
     */
    public boolean isDraftPopupVisible() {
        return planDraftPopup.isVisible();
    }

    public boolean isNavigatorPopupVisible() {
        return navigatorPopup.isVisible();
    }


    public boolean isNotePopupVisible() {
        return notePopover != null && notePopover.isVisible();
    }

    /**
     * Forwarded without a null check, so the delegate must be set before the draft popup reports
     * changes.
     */
    @Override
    public void onDraftActivationChanged(boolean active) {
        planPopupLayerDelegate.onDraftActivationChanged(active);
    }

    /**
     * A non-null URI is stored on the plan as its draft image; null deletes the plan's draft image
     * file. The plan is updated before the editor is told, so the editor already sees the new
     * state.
     */
    @Override
    public void onDraftImageChanged(Uri imageUri, float alpha) {
        if (imageUri != null) {
            plan.setDraftImage(getContext(), imageUri);
        } else {
            plan.deleteDraftImageFile();
        }
        planPopupLayerDelegate.onImportDraftImage(imageUri, alpha);
    }

    /**
     * Opacity is stored on the plan first, then forwarded.
     */
    @Override
    public void onDraftVisibilityChanged(float alpha) {
        plan.setDraftVisibility(alpha);
        planPopupLayerDelegate.onDraftVisibilityChanged(alpha);
    }

    /**
     * After the editor updates the linked drawings, the wall popover is placed again at the wall's
     * center, which may have moved. updateImmediately true means a popover that is already hidden
     * stays hidden.
     */
    @Override
    public void onMeasureLengthChanged(boolean isNewMeasurement) {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.onMeasureLengthChanged(isNewMeasurement);
        }

        showPopoverAtCenterPoint(true, true);
    }

    /**
     * The chosen wall side is not stored here; only the editor acts on it.
     */
    @Override
    public void onSelectWallSide(WallSideSelection wallSideSelection) {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.onWallSideSelected(wallSideSelection);
        }
    }

    /**
     * Any settings change, such as a new unit, refreshes the total surface text.
     */
    @Override
    public void onSettingsChanged(AppSettings appSettings) {
        calculateTotalSurface();
    }

    /**
     * When the keyboard is hidden, the note popover drops focus if it is shown. When the keyboard
     * appears while the note popover is hidden, the keyboard is hidden again through the current
     * activity.
     */
    @Override
    public void onSofKeyboardChanged(boolean visible) {
        if (!visible) {
            if (notePopover.isVisible()) {
                notePopover.clearFocus();
            }
        } else {
            if (!notePopover.isVisible()) {
                ((AbstractBaseActivity)ThermalApp.getActivity()).hideSoftKeyboard(notePopover);
            }
        }
    }

    /**
     * Only a real change recomputes the surface label and re-evaluates the popovers; setting the
     * same mode twice does nothing.
     */
    public void setActionMode(PlanActionMode actionMode) {
        if (this.actionMode != actionMode) {
            this.actionMode = actionMode;
            calculateTotalSurface();
            showOrHidePopover();
        }
    }

    public void setDraftImage(Uri draftImage) {
        if (planDraftPopup != null)
            planDraftPopup.setDraftImage(draftImage);
    }

    public boolean getDraftActiveState() {
        return planDraftPopup.isActivated();
    }

    /**
     * Same pattern as setActionMode: an unchanged measure mode triggers nothing.
     */
    public void setMeasureMode(MeasureMode measureMode) {
        if (this.measureMode != measureMode) {
            this.measureMode = measureMode;
            calculateTotalSurface();
            showOrHidePopover();
        }
    }

    /**
     * Same as the three-argument form with autoCommit off.
     */
    public void setMeasureValue(float measureValue, int measureId) {
        setMeasureValue(measureValue, false, measureId);
    }

    /**
     * Sets a measureMode value to appropriate popup
     * <p>
     *
     * @param measureValue the measurement value
     * @param autoCommit   indicates if the autocommit feature should be enabled
     */
    public void setMeasureValue(float measureValue, boolean autoCommit, int measureId) {
        // The value goes to the first visible popover in this order: wall menu, wall measure, plan
        // object, measure line, angle. If none is visible, the value is dropped. All five popovers
        // must exist, so setPlan must have run.
        if (getSelectedPopover().isVisible()) {
            getSelectedPopover().setAutoCommit(autoCommit);
            getSelectedPopover().setMeasureValue(measureValue, measureId);
        } else if (measurePopover.isVisible()) {
            measurePopover.setAutoCommit(autoCommit);
            measurePopover.setMeasureValue(measureValue, measureId);
        } else if (planObjectPopover.isVisible()) {
            planObjectPopover.setAutoCommit(autoCommit);
            planObjectPopover.setMeasureValue(measureValue, measureId);
        } else if (measureLinePopover.isVisible()) {
            measureLinePopover.setAutoCommit(autoCommit);
            measureLinePopover.setMeasureValue(measureValue, measureId);
        }
        else if(anglePopover.isVisible()) {
            anglePopover.setAutoCommit(autoCommit);
            anglePopover.setMeasureValue(measureValue, measureId);
        }
    }

    /**
     * Order matters: hideAllPopups clears the selections and hides the popovers built for the
     * previous plan, init rebuilds them for the new one, and then any visible popover is placed
     * again.
     */
    public void setPlan(PlanModel plan){
        hideAllPopups();
        init(getContext(), plan);
        showPopoverAtCenterPoint(true, true);
    }

    public void setPlanPopupLayerDelegate(PlanPopupLayerDelegate planPopupLayerDelegate) {
        this.planPopupLayerDelegate = planPopupLayerDelegate;
    }

    /**
     * A changed selection pins the popover's center again. If the same line is selected again
     * while its popover already shows it, the popover is hidden after showOrHidePopover, so a
     * second tap closes it. The flag is computed first because showOrHidePopover may show the
     * popover again.
     */
    public void setSelectedMeasureLine(MeasureLineModel selectedMeasureLine) {
        boolean shouldHidePopup = false;
        if (this.selectedMeasureLine != selectedMeasureLine) {
            this.selectedMeasureLine = selectedMeasureLine;
            measureLinePopover.setFixedCenter(true);
        }

        if (this.selectedMeasureLine != null &&
                measureLinePopover.getSelectedMeasureLine() == this.selectedMeasureLine &&
                measureLinePopover.isVisible()) {
            shouldHidePopup = true;
        }
        showOrHidePopover();
        if (shouldHidePopup) {
            measureLinePopover.hidePopup();
        }
    }

    public void setSelectedNote(NoteModel selectedNote) {
        boolean shouldHidePopup = false;
        if (this.selectedNote != selectedNote) {
            this.selectedNote = selectedNote;
            notePopover.setFixedCenter(true);
        }

        if (this.selectedNote != null &&
                notePopover.getSelectedNote() == this.selectedNote &&
                notePopover.isVisible()) {
            shouldHidePopup = true;
        }

        // Deselecting a note hides the soft keyboard and clears the popover's focus before the
        // popovers are re-evaluated.
        if (selectedNote == null) {
            ((AbstractBaseActivity)ThermalApp.getActivity()).hideSoftKeyboard(notePopover);
            notePopover.clearFocus();
        }
        showOrHidePopover();
        if (shouldHidePopup) {
            // Closing the popover by a second tap also hands the plan's main undo manager back to
            // the editor.
            notePopover.hidePopup();
            enableDisableNoteUndo(plan.getUndoManager());
        }
    }

    /**
     * Same toggle pattern as setSelectedMeasureLine, applied to plan objects.
     */
    public void setSelectedPlanObject(PlanObjectModel selectedPlanObject) {
        boolean shouldHidePopup = false;
        if (this.selectedPlanObject != selectedPlanObject) {
            this.selectedPlanObject = selectedPlanObject;
            planObjectPopover.setFixedCenter(true);
        }

        if (this.selectedPlanObject != null &&
                planObjectPopover.getSelectedPlanObject() == this.selectedPlanObject &&
                planObjectPopover.isVisible()) {
            shouldHidePopup = true;
        }

        showOrHidePopover();
        if (shouldHidePopup) {
            planObjectPopover.hidePopup();
        }
    }

    /**
     * Unlike the other selection setters, this places or hides the angle popover directly instead
     * of going through showOrHidePopover.
     */
    public void setSelectedWallAngle(WallAngleModel selectedAngle) {
        if(this.selectedWallAngle != selectedAngle) {
            this.selectedWallAngle = selectedAngle;
        }

        // A different angle than the one the popover currently holds pins its center again.
        if (!Objects.equals(anglePopover.getSelectedWallAngle(), this.selectedWallAngle)) {
            anglePopover.setFixedCenter(true);
        }

        anglePopover.setSelectedWallAngle(selectedWallAngle);

        if(this.selectedWallAngle == null) {
            anglePopover.hidePopup();
        }
        else {
            // The text position is mapped from plan to screen as textPos * translationScale /
            // constScreenScale + offset. With scale 1.5, const 15, text x 100 and dx -4, x = 100 *
            // 1.5 / 15 - 4 = 6.
            CGPoint textPos = selectedWallAngle.getTextPos();
            int x = (int) ((textPos.x * translationScale / constScreenScale + translationDx));
            int y = (int) (textPos.y * translationScale / constScreenScale + translationDy);
            anglePopover.showPopupAtPosition(x, y);
        }
    }

    /**
     * Every stored change also refreshes the navigator focus rect and repositions the current
     * popover.
     */
    public void setTranslation(float constScreenScale, float translationScale, float dx, float dy) {
        // Every plan-to-screen conversion here and setFocusRect read these stored values.
        this.constScreenScale = constScreenScale;
        this.translationScale = translationScale;
        translationDx = dx;
        translationDy = dy;
        setFocusRect();
        showPopoverAtCenterPoint(true, true);
    }

    /**
     * Index of the wall menu item currently shown; needs init.
     */
    public int getMenuItemPosition() {
        return selectedPopover.getSelectedItemPosition();
    }

    /**
     * Only showing is handled here; visible false does nothing. The listener, rotation and plan
     * are passed again on each show.
     */
    public void showDraftPopup(boolean visible, int rotation, boolean showToolBar) {
        if (visible && planDraftPopup != null) {
            planDraftPopup.setOnDraftImageListener(this);
            planDraftPopup.showPopup(visible, showToolBar);
            planDraftPopup.setOrientation(rotation);
            planDraftPopup.setPlan(plan);
        }
    }

    /**
     * Changes visibility of this popup
     *
     * @param visible true to show popup, false to hide.
     */
    public void showNavigatorPopup(boolean visible) {
        // The focus rect is recomputed 50 ms later on a Handler for the calling thread, after
        // showPopup below has run, instead of in the same pass.
        if (visible) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setFocusRect();
                }
            }, 50);
        }
        navigatorPopup.showPopup(visible);
    }

    /**
     * Shows the popover of the current selection at its position in screen coordinates.
     *
     * @param updateImmediately if true, the wall and measure line popovers are only moved when already visible.
     * @param animated if false, no popover is shown.
     */
    public void showPopoverAtCenterPoint(boolean updateImmediately, boolean animated) {
        // With animated false nothing happens. The branches are exclusive and checked in the order
        // wall, note, plan object, angle mode, measure line, so only one popover is placed per
        // call.
        if (animated) {
            if (selectedWall != null) {
                // With updateImmediately, the wall popovers are only moved and never newly shown:
                // if neither is visible, the method returns.
                if (updateImmediately && !getSelectedPopover().isVisible() && !measurePopover.isVisible()) {
                    return;
                }
                CGPoint centerPoint = selectedWall.getCenterPoint();
                int x = (int) (centerPoint.x * translationScale / constScreenScale + translationDx);
                int y = (int) (centerPoint.y * translationScale / constScreenScale + translationDy);
                // Select mode places the wall menu and Measure mode places the wall length
                // popover; other modes show nothing for a wall.
                if (actionMode == PlanActionMode.Select) {
                    getSelectedPopover().showPopupAtPosition(x, y);
                } else if (actionMode == PlanActionMode.Measure){
                    measurePopover.showPopupAtPosition(x,y);
                }
            } else if (selectedNote != null) {
                CGPoint pos = selectedNote.getPosition().copy();
                int x = (int) (pos.x * translationScale / constScreenScale + translationDx);
                int y = (int) (pos.y * translationScale / constScreenScale + translationDy);

                // Notes of type TextBox never get a popover; other notes refresh the audio icon,
                // show the popover and switch the editor to the note undo manager.
                if (actionMode == PlanActionMode.Note || actionMode == PlanActionMode.Select) {
                    if (!selectedNote.getNoteType().equals(NoteType.TextBox)) {
                        notePopover.refreshAudioIcon();
                        notePopover.showPopupAtPosition(x, y);
                        enableDisableNoteUndo(plan.getNoteUndoManager());
                    }
                }
            } else if (selectedPlanObject != null) {
                CGPoint pos = selectedPlanObject.getPosition().copy();
                int x = (int) (pos.x * translationScale / constScreenScale + translationDx);
                int y = (int) (pos.y * translationScale / constScreenScale + translationDy);
                if (actionMode == PlanActionMode.Select) {
                    planObjectPopover.showPopupAtPosition(x, y);
                }
            } else if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Angle) {
                // In Angle mode the popover is only moved when already visible;
                // setSelectedWallAngle is what shows it first.
                if(anglePopover.isVisible()) {
                    CGPoint textPos = anglePopover.getSelectedWallAngle().getTextPos();
                    int x = (int) ((textPos.x * translationScale / constScreenScale + translationDx));
                    int y = (int) (textPos.y * translationScale / constScreenScale + translationDy);
                    anglePopover.showPopupAtPosition(x, y);
                }
            } else if (selectedMeasureLine != null && actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Point2Point) {
                // The popover is placed at the center of the line it currently holds rather than
                // at selectedMeasureLine; when updateImmediately is false, it is shown even if
                // hidden.
                if (measureLinePopover.isVisible() || !updateImmediately) {
                    CGPoint centerPoint = measureLinePopover.getSelectedMeasureLine().getCenterPoint();
                    int x = (int) (centerPoint.x * translationScale / constScreenScale + translationDx);
                    int y = (int) (centerPoint.y * translationScale / constScreenScale + translationDy);
                    measureLinePopover.showPopupAtPosition(x, y);
                }
            }
        }
    }

    /**
     * Builds every popover for the given plan. Quick sketch plans get a wall menu with only a
     * length view, created with its quick sketch flag set. The measure length view always receives
     * the plan's quick sketch flag and true as its last argument. Child views are looked up by id,
     * so the layout must already contain them.
     */
    private void init(Context context, PlanModel plan) {
        this.plan = plan;
        if (!plan.isQuickSketch()) {
            selectedPopover = new MenuPopover(this, R.string.wall,
                    new MenuLengthView(context, this.plan, this, false, false),
                    new MenuThicknessView(context),
                    new MenuSelectWallSideView(context, this),
                    new MenuSelectColorView(context));
        } else {
            selectedPopover = new MenuPopover(this, R.string.wall,
                    new MenuLengthView(context, this.plan, this, true, false));
        }

        planObjectPopover = new MenuPopover(this, R.string.stairs,
                new MenuObjectDimensionView(this, context));

        measurePopover = new TitlePopover(this,R.string.measurement,
                new MenuLengthView(context, this.plan, this, plan.isQuickSketch(), true));

        measureLinePopover = new TitlePopover(this, R.string.measurement,
                new MenuMeasureLineView(this, context));

        anglePopover = new TitlePopover(this, R.string.angle, new WallAnglePopover(this, context));

        // Each popover reports back through this view's TitlePopoverDelegate methods; the measure
        // line, angle and measure popovers are shown without a title view.
        selectedPopover.setTitlePopoverDelegate(this);
        measureLinePopover.setPopOverWithoutTitleView(true);
        measureLinePopover.setTitlePopoverDelegate(this);
        anglePopover.setTitlePopoverDelegate(this);
        anglePopover.setPopOverWithoutTitleView(true);

        measurePopover.setPopOverWithoutTitleView(true);
        measurePopover.setTitlePopoverDelegate(this);
        measurePopover.setMeasurePopover(false);
        planObjectPopover.setTitlePopoverDelegate(this);

        notePopover = new NotePopover(this);
        notePopover.setTitlePopoverDelegate(this);
        notePopover.setListener(this);

        // initWithPlan runs before the setTranslation call below, which computes the navigator
        // focus rect.
        navigatorPopup = (PlanNavigatorPopup) findViewById(R.id.plan_navigator_popup);
        navigatorPopup.initWithPlan(this.plan);
        navigatorPopup.setNavigatorHandler(this);

        planDraftPopup = (PlanDraftPopup) findViewById(R.id.plan_draft_popup);

        totalSurfaceLabel = (TextView) findViewById(R.id.label_total_surface);

        // Sets the initial mapping: constScreenScale 15, the plan's zoom as translationScale and
        // the negated content offset as the shift; for example, offset (40, 20) gives dx -40 and
        // dy -20. This also runs setFocusRect and popover placement, while hideAllPopups has left
        // every selection null.
        setTranslation(15.0F, plan.getZoomScale(), -plan.getContentOffset().x, -plan.getContentOffset().y);

        // Settings are read only for Activity contexts; otherwise appSettings stays null and the
        // surface label gets no text.
        if (context instanceof Activity) {
            appSettings = ThermalApp.getSettingsManager((Activity) context).getAppSettings();
        }
    }

    /**
     * Plan-to-screen mapping shared by all placement code: screen = plan * translationScale /
     * constScreenScale + translation offset.
     */
    private float constScreenScale;
    private float translationScale;
    private float translationDx, translationDy;

    /**
     * Inverse of the popover mapping: the visible area in plan coordinates starts at
     * -translationDx / scale and spans the view size divided by scale. For example, scale 0.1 and
     * dx -6 give a start x of 60, and a view 1080 wide spans 10800.
     */
    private void setFocusRect() {
        float width = getWidth();
        float height = getHeight();
        float scale = translationScale / constScreenScale;
        if (navigatorPopup != null) {
            // Across these four checks, a rotation angle of 90 or -90 passes width and height
            // swapped and an angle of 0 or 180 passes them unchanged, in either orientation; any
            // other angle leaves the rect untouched.
            if (DeviceUtils.isLandscape(getContext())) {
                if (DeviceUtils.getScreenRotationAngle(getContext()) == 0
                        || DeviceUtils.getScreenRotationAngle(getContext()) == 180) {
                    navigatorPopup.setFocusRect(-translationDx / scale, -translationDy / scale, width / scale, height / scale);
                }
            }

            if (!DeviceUtils.isLandscape(getContext())) {
                if (DeviceUtils.getScreenRotationAngle(getContext()) == 90
                        || DeviceUtils.getScreenRotationAngle(getContext()) == -90) {
                    navigatorPopup.setFocusRect(-translationDx / scale, -translationDy / scale, height / scale, width / scale);
                }
            }
            if (DeviceUtils.isLandscape(getContext())) {
                if (DeviceUtils.getScreenRotationAngle(getContext()) == 90
                        || DeviceUtils.getScreenRotationAngle(getContext()) == -90) {
                    navigatorPopup.setFocusRect(-translationDx / scale, -translationDy / scale, height / scale, width / scale);
                }
            }

            if (!DeviceUtils.isLandscape(getContext())) {
                if (DeviceUtils.getScreenRotationAngle(getContext()) == 0
                        || DeviceUtils.getScreenRotationAngle(getContext()) == 180) {
                    navigatorPopup.setFocusRect(-translationDx / scale, -translationDy / scale, width / scale, height / scale);
                }
            }
        }
    }

    /**
     * First hides every popover whose selection is null or whose mode no longer matches; the angle
     * popover is always hidden. Then it hands the current selection to the first popover holding a
     * different object and places it, returning early so placement happens only once.
     */
    private void showOrHidePopover() {
        if (selectedWall == null || actionMode != PlanActionMode.Select) {
            if (getSelectedPopover() != null) {
                getSelectedPopover().hidePopup();
            }
        }
        if (selectedWall == null || actionMode != PlanActionMode.Measure) {
            if(measurePopover != null) {
                measurePopover.hidePopup();
            }
        }

        // The note popover stays only in Note or Select mode with a note selected; hiding it hands
        // the plan's main undo manager to the editor.
        if (selectedNote == null || actionMode != PlanActionMode.Note && actionMode != PlanActionMode.Select) {
            if(notePopover != null) {
                notePopover.hidePopup();
                enableDisableNoteUndo(plan.getUndoManager());
            }
        }

        if (selectedPlanObject == null || actionMode != PlanActionMode.Select) {
            if (planObjectPopover != null) {
                planObjectPopover.hidePopup();
            }
        }

        // The measure line popover depends only on its selection, not on the mode.
        if (selectedMeasureLine == null) {
            if (measureLinePopover != null) {
                measureLinePopover.hidePopup();
            }
        }

        if(anglePopover != null) {
            anglePopover.hidePopup();
        }

        // In Select mode with a changed wall, only the wall menu is updated, and the placement at
        // the end runs.
        if (actionMode == PlanActionMode.Select && getSelectedPopover() != null &&
                getSelectedPopover().getSelectedWall() != selectedWall) {
            getSelectedPopover().setSelectedWall(selectedWall);
        } else {
            if (actionMode == PlanActionMode.Measure && measurePopover != null
                    && measurePopover.getSelectedWall() != selectedWall) {
                measurePopover.setSelectedWall(selectedWall);
                showPopoverAtCenterPoint(false, true);
                return;
            }
            if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Point2Point
                    && measureLinePopover != null) {
                if (measureLinePopover.getSelectedMeasureLine() != selectedMeasureLine) {
                    measureLinePopover.setSelectedMeasureLine(selectedMeasureLine);
                    showPopoverAtCenterPoint(false, true);
                    return;
                }
            }
            // A changed note is handed over in Note or Select mode, then placed, and the method
            // returns early.
            if ((actionMode == PlanActionMode.Note || actionMode == PlanActionMode.Select) && notePopover != null) {
                if (notePopover.getSelectedNote() != selectedNote) {
                    notePopover.setSelectedNote(selectedNote);
                    showPopoverAtCenterPoint(false, true);
                    return;
                }
            }
            // The plan object has no early return; it falls through to the placement at the end.
            if (actionMode == PlanActionMode.Select && planObjectPopover != null) {
                if (planObjectPopover.getSelectedPlanObject() != selectedPlanObject) {
                    planObjectPopover.setSelectedPlanObject(selectedPlanObject);
                }
            }
        }
        // updateImmediately false lets a hidden wall or measure line popover be shown, not only
        // moved.
        showPopoverAtCenterPoint(false, true);
    }

    public MenuPopover getSelectedPopover() {
        return selectedPopover;
    }

    public TitlePopover getMeasureLinePopover() {
        return measureLinePopover;
    }

    public TitlePopover getAnglePopover() {
        return anglePopover;
    }

    public MenuPopover getPlanObjectPopover(){
        return planObjectPopover;
    }

    public TitlePopover getMeasurePopover() {
        return measurePopover;
    }

    /**
     * Sets the menu popover selected item index.
     *
     * @param selectedIndex selected item index of the menu popover
     */
    private void setMenuPopoverSelectedItemPosition(int selectedIndex) {
        if (selectedPopover != null) {
            selectedPopover.setSelectedItemPosition(selectedIndex);
        }
    }

    public WallModel getSelectedWall() {
        return selectedWall;
    }

    /**
     * A new wall resets the menu to its first item, redraws the navigator and pins the centers of
     * both wall popovers. Selecting the wall already shown in a visible popover hides that popover
     * after re-evaluation; the wall menu check comes before the measure popover check.
     */
    public void setSelectedWall(WallModel selectedWall) {
        boolean shouldHideSelectedPopup = false;
        boolean shouldHideMeasurePopup = false;
        if (this.selectedWall != selectedWall) {
            this.selectedWall = selectedWall;
            setMenuPopoverSelectedItemPosition(0);
            invalidateNavigatorPopup();
            getSelectedPopover().setFixedCenter(true);
            measurePopover.setFixedCenter(true);
        }

        if (this.selectedWall != null
                && getSelectedPopover().getSelectedWall() == this.selectedWall &&
                getSelectedPopover().isVisible()) {
            shouldHideSelectedPopup = true;
        }
        if (this.selectedWall != null
                && measurePopover.getSelectedWall() == this.selectedWall
                && measurePopover.isVisible()) {
            shouldHideMeasurePopup = true;
        }
        showOrHidePopover();
        if (shouldHideSelectedPopup) {
            getSelectedPopover().hidePopup();
        } else if(shouldHideMeasurePopup) {
            measurePopover.hidePopup();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (appSettings != null) {
            appSettings.addOnSettingsChangedListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (appSettings != null) {
            appSettings.removeOnSettingsChangedListener(this);
        }

        super.onDetachedFromWindow();
    }

    public NotePopover getNotePopover() {
        return notePopover;
    }

    /**
     * Audio changes in the note popover mark the plan as modified; nothing happens before setPlan.
     */
    @Override
    public void onAudioNoteModified() {
        if (plan != null) {
            plan.setModified(true);
        }
    }

    /**
     * Re-enables undo registration on the note undo manager whichever manager is passed, then
     * tells the editor which manager to use. Showing a note passes the note manager, and hiding
     * passes the main one.
     */
    private void enableDisableNoteUndo(UndoManager undoManager) {
        plan.getNoteUndoManager().enableUndoRegistration();
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.onNotePopupShowOrHide(undoManager);
        }
    }

    @Override
    public void hideMenuMeasureLine() {
        if(planPopupLayerDelegate != null) {
            planPopupLayerDelegate.hideMenuMeasureLine();
        }
    }

    @Override
    public void hideAnglePopUp() {
        if(planPopupLayerDelegate != null) {
            planPopupLayerDelegate.hideAngle();
        }
    }

    @Override
    public void updateActionBar(boolean isMainActionBarVisible) {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.updateActionBar(isMainActionBarVisible);
        }
    }

    /**
     * Nothing happens without a delegate. Point2Point and Angle measuring close their popover and
     * reset the action bar and landscape layout. A selected plan object, or Line or None
     * measuring, ends editing of the shown item. Any other case ends editing of the current wall
     * menu item and shows that item again.
     */
    @Override
    public void onCloseClicked() {
        if (planPopupLayerDelegate != null) {
            if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Point2Point) {
                measureLinePopover.hidePopup();
                planPopupLayerDelegate.hideMenuMeasureLine();
                planPopupLayerDelegate.updateActionBar(false);
                planPopupLayerDelegate.updatePopupOnLandscape(false);
            } else if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Angle) {
                anglePopover.hidePopup();
                planPopupLayerDelegate.hideAngle();
                planPopupLayerDelegate.updateActionBar(false);
                planPopupLayerDelegate.updatePopupOnLandscape(false);
            } else if (actionMode == PlanActionMode.Select && selectedPlanObject != null) {
                getPlanObjectPopover().items[getPlanObjectPopover().getSelectedItemPosition()].endEditing();
            } else if (actionMode == PlanActionMode.Measure && (measureMode == MeasureMode.Line || measureMode==MeasureMode.None)) {
                if (measurePopover != null && measurePopover.getMenuItemView() != null) {
                    measurePopover.getMenuItemView().endEditing();
                }
            } else {
                getSelectedPopover().items[getSelectedPopover().getSelectedItemPosition()].endEditing();
                getSelectedPopover().showView(getSelectedPopover().items[getSelectedPopover().getSelectedItemPosition()]);
            }
        }
    }

    @Override
    public void updatePopupOnLandscapeMode(boolean isLandScape) {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.updatePopupOnLandscape(isLandScape);
        }
    }

    @Override
    public void updatePopupOnNoteSelected(boolean isSelected) {
        if (planPopupLayerDelegate != null) {
            planPopupLayerDelegate.updatePopupOnNoteSelected(isSelected);
        }
    }

}
