/*
 * Hosts the floating popovers that sit over a picture: a menu popover, a distance title popover
 * and a note popover. It tracks which drawn element is selected (wall line, wall rectangle, angle,
 * highlighter or note) and the current action mode. It shows the matching popover at that
 * element's centre, mapped to screen coordinates with the stored translation. Events from the
 * popovers' views arrive here through the implemented delegate interfaces and are mostly forwarded
 * to the PicturePopupLayerDelegate. setPlan must run before any selection setter or positioning
 * call, because it creates the popovers that those methods dereference.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;
import com.bosch.ptmt.thermal.ui.popover.MenuDistanceView;
import com.bosch.ptmt.thermal.ui.popover.MenuPopover;
import com.bosch.ptmt.thermal.ui.popover.MenuSelectPictureColorView;
import com.bosch.ptmt.thermal.ui.popover.MenuSelectWallSideView;
import com.bosch.ptmt.thermal.ui.popover.NotePopover;
import com.bosch.ptmt.thermal.ui.popover.TitlePopover;
import com.bosch.ptmt.thermal.ui.popup.PlanDraftPopup;
import com.bosch.ptmt.thermal.ui.popup.PlanNavigatorPopup;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.util.HashMap;

/**
 * Registers itself as the callback target for every view inside its popovers, so distance edits,
 * colour picks, wall-side picks, navigator drags, draft-image changes and note edits all pass
 * through this class before reaching the owning delegate.
 */
public class PicturePopupLayerView extends FrameLayout implements
        MenuDistanceView.MenuDistanceDelegate,
        MenuSelectWallSideView.MenuSelectWallSideDelegate,
        PlanNavigatorPopup.NavigatorHandler, PlanDraftPopup.OnDraftImageListener,
        AbstractBaseActivity.OnSoftKeyboardListener, MenuSelectPictureColorView.MenuPictureColorDelegate,
        NotePopover.AudioNoteModified, TitlePopover.TitlePopoverDelegate {

    /**
     * Set only by init via setPlan; it supplies the undo managers and the thermal flag that
     * decides which menu layout is built.
     */
    private PictureModel plan;
    /**
     * The four element selections are kept mutually exclusive by their setters: choosing one
     * clears the other three, while the note selection is held separately.
     */
    public WallLineModel selectedWallLine;
    public WallRectModel selectedWallRect;
    public WallDrawAngleModel selectedAngle;
    public HighlighterModel selectedHighlighter;
    private NoteModel selectedNote;
    /**
     * Stored only when it changes; each change re-runs showOrHidePopover.
     */
    private MeasureMode measureMode;
    /**
     * Decides which popover an element selection uses: Select uses the menu popover, Measure uses
     * the distance popover, and Note or Select uses the note popover.
     */
    private PlanActionMode actionMode;

    private PicturePopupLayerDelegate picturePopupLayerDelegate;

    /**
     * Built in init: for thermal pictures it holds only the colour view at position 0; otherwise
     * it holds the distance view at position 0 and the colour view at position 1.
     */
    private MenuPopover selectedPopover;
    private TitlePopover measurePopover;
    private NotePopover notePopover;

    /**
     * Screen transform used by showPopoverAtCenterPoint as x * translationScale / constScreenScale
     * + translationDx. These are all 0 until setTranslation runs, and constScreenScale is the
     * divisor.
     */
    private float constScreenScale;
    private float translationScale;
    private float translationDx;
    private float translationDy;

    /**
     * Receives the results of popover interactions plus show and hide notices, so the hosting
     * screen can update the drawing, the action bar and the undo target.
     */
    public interface PicturePopupLayerDelegate {
        void onWallSideSelected(WallSideSelection selection);

        void onMeasureLengthChanged(boolean isNewMeasurement);

        void onImportDraftImage(Uri draftUri, float draftVisibility);

        void onDraftVisibilityChanged(float value);

        void onDraftActivationChanged(boolean draftActionRequired);

        void updateActionBar(boolean colorChange);

        void onColorChanged(int color);

        void onStartNavigatorMove();

        void onNotePopupShowOrHide(UndoManager noteUndoManager);

        void showNoteActivity(NoteModel selectedNote);

        void showTodoActivity(NoteModel note);

        void updatePopupOnNoteSelected(boolean isSelected);

        void updatePopupOnLandscape(boolean isLandscape);

    }

    /**
     * The constructors create no popovers; they exist only after setPlan has called init.
     */
    public PicturePopupLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PicturePopupLayerView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PicturePopupLayerView(Context context) {
        super(context);
    }

    /**
     * Commits the menu popover's current item by ending its editing, then shows that same item
     * view again. It only runs once a delegate has been set.
     */
    @Override
    public void onCloseClicked() {
        if (null != picturePopupLayerDelegate) {
            getSelectedPopover().items[getSelectedPopover()
                    .getSelectedItemPosition()].endEditing();
            getSelectedPopover().showView(
                    getSelectedPopover().items[getSelectedPopover()
                            .getSelectedItemPosition()]);
        }

    }

    @Override
    public void updatePopupOnLandscapeMode(boolean isLandscape) {
        if (null != picturePopupLayerDelegate) {
            picturePopupLayerDelegate.updatePopupOnLandscape(isLandscape);
        }

    }

    @Override
    public void updateActionBar(boolean colorChange) {
        if (null != picturePopupLayerDelegate) {
            picturePopupLayerDelegate.updateActionBar(colorChange);
        }
    }

    @Override
    public void dragNavigatorStart() {
        if (null != picturePopupLayerDelegate) {
            picturePopupLayerDelegate.onStartNavigatorMove();
        }

    }

    @Override
    public void dragNavigatorEnd() {
        // do nothing
    }

    @Override
    public void dragNavigator() {
        // do nothing
    }

    @Override
    public void updatePopupOnNoteSelected(boolean isSelected) {
        if (null != picturePopupLayerDelegate) {
            picturePopupLayerDelegate.updatePopupOnNoteSelected(isSelected);
        }

    }

    @Override
    public void onMeasureLengthChanged(boolean isNewMeasurement) {
        if (null != picturePopupLayerDelegate) {
            picturePopupLayerDelegate.onMeasureLengthChanged(isNewMeasurement);
        }
        showPopoverAtCenterPoint(true, true);
    }

    @Override
    public void onSelectWallSide(WallSideSelection wallSideSelection) {
        if (null != picturePopupLayerDelegate) {
            picturePopupLayerDelegate.onWallSideSelected(wallSideSelection);
        }
    }

    @Override
    public void onSofKeyboardChanged(boolean isKeyboardOpen) {
        if (!isKeyboardOpen) {
            if (notePopover.isVisible()) {
                notePopover.clearFocus();
            }
        } else {
            if (!notePopover.isVisible()) {
                AbstractBaseActivity activity = (AbstractBaseActivity) ThermalApp
                        .getActivity();
                activity.hideSoftKeyboard(notePopover);
            }
        }
    }

    public void setActionMode(PlanActionMode mode) {
        if (actionMode != mode) {
            actionMode = mode;
            showOrHidePopover();
        }
    }

    public void setMeasureMode(MeasureMode mode) {
        if (measureMode != mode) {
            measureMode = mode;
            showOrHidePopover();
        }
    }

    public void setMeasureValue(float measureValue) {
        setMeasureValue(measureValue, false);
    }

    /**
     * Sends the value to the menu popover when it is visible, and otherwise to the distance
     * popover; if neither is visible the value is dropped. The public overload passes isFinished
     * as false, so auto-commit is turned off.
     */
    private void setMeasureValue(float measureValue, boolean isFinished) {
        if (getSelectedPopover().isVisible()) {
            getSelectedPopover().setAutoCommit(isFinished);
            getSelectedPopover().setMeasureValue(measureValue);
        } else if (measurePopover.isVisible()) {
            measurePopover.setAutoCommit(isFinished);
            measurePopover.setMeasureValue(measureValue);
        }

    }

    /**
     * Rebuilds all three popovers for the new plan and then repositions any that are visible.
     * isScale false skips the repositioning.
     */
    public void setPlan(PictureModel plan, boolean isScale) {
        init(getContext(), plan);
        showPopoverAtCenterPoint(true, isScale);
    }

    public void setPicturePopupLayerDelegate(
            PicturePopupLayerDelegate picturePopupLayerDelegate) {
        this.picturePopupLayerDelegate = picturePopupLayerDelegate;
    }

    /**
     * The null checks allow calls before setPlan has run; a non-null note popover implies init has
     * run, so plan is set there as well. Clearing selectedNote does not touch the element
     * selections.
     */
    public void hideAllPopups() {
        if (null != selectedPopover) {
            selectedPopover.hidePopup();
        }
        if (null != measurePopover) {
            measurePopover.hidePopup();
        }
        if (null != notePopover) {
            notePopover.hidePopup();
            enableDisableNoteUndo(plan.getUndoManager());
        }
        selectedNote = null;
    }

    /**
     * Unlike hideAllPopups, this dereferences plan unconditionally, so it needs setPlan to have
     * run. It switches the delegate back to the plan's main undo manager.
     */
    public void hideNotePopups() {
        if (null != notePopover) {
            notePopover.hidePopup();
        }

        enableDisableNoteUndo(plan.getUndoManager());
        selectedNote = null;
    }

    /**
     * Tapping the note that is already shown closes its popover. isVisible is captured before
     * showOrHidePopover because that call may change the popover's state. A null note also closes
     * the soft keyboard and clears focus. The element selections are not cleared here.
     */
    public void setSelectedNote(NoteModel note) {
        boolean isVisible = false;
        // A newly chosen note makes the popover re-centre on it.
        if (selectedNote != note) {
            selectedNote = note;
            notePopover.setFixedCenter(true);
        }

        if (selectedNote != null && notePopover.getSelectedNote() == selectedNote && notePopover.isVisible()) {
            isVisible = true;
        }

        if (note == null) {
            AbstractBaseActivity activity = (AbstractBaseActivity) ThermalApp
                    .getActivity();
            activity.hideSoftKeyboard(notePopover);
            notePopover.clearFocus();
        }

        showOrHidePopover();

        // Hiding after showOrHidePopover turns a repeated selection into a toggle-off, and the
        // undo target is handed back to the main undo manager.
        if (isVisible) {
            notePopover.hidePopup();
            enableDisableNoteUndo(plan.getUndoManager());
        }

    }

    /**
     * Dereferences measurePopover, so setPlan must have run.
     */
    public void setDraggingStarted(boolean isDraggingStarted) {
        measurePopover.setDraggingStarted(isDraggingStarted);
    }

    /**
     * Same toggle pattern as setSelectedNote: a new line clears the other selections, resets the
     * menu to item 0 (the distance view) and re-centres both popovers. A repeat selection whose
     * popover is already open hides it once showOrHidePopover has run.
     */
    public void setSelectedWallLine(WallLineModel selectedWallLine) {
        if (this.selectedWallLine != selectedWallLine) {
            this.selectedWallLine = selectedWallLine;
            selectedAngle = null;
            selectedWallRect = null;
            selectedHighlighter = null;
            setMenuPopoverSelectedItemPosition(0);
            getSelectedPopover().setFixedCenter(true);
            measurePopover.setFixedCenter(true);
        }

        boolean isPopUp = false;
        boolean isMeasurePopUp = false;

        // Both flags are computed against the popovers' current state before showOrHidePopover
        // pushes the new selection into them; otherwise the comparison would always match.
        if (null != this.selectedWallLine
                && getSelectedPopover().getSelectedWallLine() == this.selectedWallLine
                && getSelectedPopover().isVisible()) {
            isPopUp = true;
        }

        if (null != this.selectedWallLine
                && measurePopover.getSelectedWallLine() == this.selectedWallLine
                && measurePopover.isVisible()) {
            isMeasurePopUp = true;
        }

        showOrHidePopover();

        // A null argument leaves no line selected, so the menu popover is closed explicitly.
        if (null == selectedWallLine) {
            getSelectedPopover().hidePopup();
        }

        // The menu popover takes precedence: when both were showing the same line, only the menu
        // popover is hidden here.
        if (isPopUp) {
            getSelectedPopover().hidePopup();
        } else if (isMeasurePopUp) {
            measurePopover.hidePopup();
        }
    }

    /**
     * Sets the selected item of the menu popover.
     *
     * @param position index of the item to select
     */
    private void setMenuPopoverSelectedItemPosition(int position) {
        selectedPopover.setSelectedItemPosition(position);
    }

    /**
     * Returns the selected item of the menu popover.
     *
     * @return index of the selected item
     */
    public int getMenuItemPosition() {
        return selectedPopover.getSelectedItemPosition();
    }

    /**
     * Works like setSelectedWallLine for rectangles. The menu popover's line and angle are also
     * cleared before the visibility checks, so they cannot match the rectangle.
     */
    public void setSelectedWallRect(WallRectModel selectedWallRect) {
        if (this.selectedWallRect != selectedWallRect) {
            this.selectedWallRect = selectedWallRect;
            selectedWallLine = null;
            selectedAngle = null;
            selectedHighlighter = null;
            setMenuPopoverSelectedItemPosition(0);
            getSelectedPopover().setFixedCenter(true);
            measurePopover.setFixedCenter(true);
        }

        getSelectedPopover().setSelectedWallLine(null);
        getSelectedPopover().setSelectedAngle(null);

        // Passing null clears every element selection, not only the rectangle.
        if (null == selectedWallRect) {
            selectedWallLine = null;
            selectedAngle = null;
            selectedHighlighter = null;
        }

        boolean isPopUp = false;
        boolean isMeasurePopUp = false;

        if (null != this.selectedWallRect
                && getSelectedPopover().getSelectedWallRect() == this.selectedWallRect
                && getSelectedPopover().isVisible()) {
            isPopUp = true;
        }

        if (null != this.selectedWallRect
                && measurePopover.getSelectedWallRect() == this.selectedWallRect
                && measurePopover.isVisible()) {
            isMeasurePopUp = true;
        }

        showOrHidePopover();

        if (null == selectedWallRect) {
            getSelectedPopover().hidePopup();
        }

        if (isPopUp) {
            getSelectedPopover().hidePopup();
        } else if (isMeasurePopUp) {
            measurePopover.hidePopup();
        }
    }

    /**
     * Selects the colour item at position 1 only for non-thermal plans, because that is where init
     * places the colour view. On thermal plans the colour view is the only item and already sits
     * at 0. When plan is null the position is left unchanged.
     */
    public void setSelectedHighlighter(HighlighterModel selectedHighlighter) {
        if (this.selectedHighlighter != selectedHighlighter) {
            this.selectedHighlighter = selectedHighlighter;
            selectedAngle = null;
            selectedWallRect = null;
            selectedWallLine = null;
            if (plan != null && !plan.isThermalPicture()) {
                setMenuPopoverSelectedItemPosition(1);
            }
            getSelectedPopover().setFixedCenter(true);
            measurePopover.setFixedCenter(true);
        }

        boolean isPopUp = false;
        boolean isMeasurePopUp = false;

        if (null != this.selectedHighlighter
                && getSelectedPopover().getSelectedHighlighter() == this.selectedHighlighter
                && getSelectedPopover().isVisible()) {
            isPopUp = true;
        }

        if (null != this.selectedHighlighter
                && measurePopover.getSelectedHighlighter() == this.selectedHighlighter
                && measurePopover.isVisible()) {
            isMeasurePopUp = true;
        }

        showOrHidePopover();

        if (null == selectedHighlighter) {
            getSelectedPopover().hidePopup();
        }

        if (isPopUp) {
            getSelectedPopover().hidePopup();
        } else if (isMeasurePopUp) {
            measurePopover.hidePopup();
        }
    }

    /**
     * Angle selection follows the same toggle pattern. Unlike the line, rectangle and highlighter
     * setters, a null angle does not explicitly close the menu popover here.
     */
    public void setSelectedWallAngle(WallDrawAngleModel selectedAngle) {
        if (this.selectedAngle != selectedAngle) {
            this.selectedAngle = selectedAngle;
            selectedWallLine = null;
            selectedWallRect = null;
            selectedHighlighter = null;
            setMenuPopoverSelectedItemPosition(0);
            getSelectedPopover().setFixedCenter(true);
            measurePopover.setFixedCenter(true);
        }

        if (null == selectedAngle) {
            selectedWallLine = null;
            selectedWallRect = null;
            selectedHighlighter = null;
        }

        // Clears the menu popover's line and rectangle so that a stale element cannot keep it
        // anchored elsewhere.
        getSelectedPopover().setSelectedWallLine(null);
        getSelectedPopover().setSelectedWallRect(null);

        boolean isPopUp = false;
        boolean isMeasurePopUp = false;

        if (null != this.selectedAngle
                && getSelectedPopover().getSelectedAngle() == this.selectedAngle
                && getSelectedPopover().isVisible()) {
            isPopUp = true;
        }

        if (null != this.selectedAngle
                && measurePopover.getSelectedAngle() == this.selectedAngle
                && measurePopover.isVisible()) {
            isMeasurePopUp = true;
        }

        showOrHidePopover();

        if (isPopUp) {
            getSelectedPopover().hidePopup();
        } else if (isMeasurePopUp) {
            measurePopover.hidePopup();
        }

    }

    /**
     * Stores the current zoom and pan, then moves any visible popover so it stays on its element
     * while the picture is transformed.
     */
    public void setTranslation(float constScreenScale, float translationScale,
            float translationDx, float translationDy) {
        this.constScreenScale = constScreenScale;
        this.translationScale = translationScale;
        this.translationDx = translationDx;
        this.translationDy = translationDy;
        showPopoverAtCenterPoint(true, true);
    }

    /**
     * isScale false makes the call do nothing. With isHide true, a popover is only moved if it is
     * already showing; with isHide false, as used by showOrHidePopover, it is shown. Selections
     * are checked in the order line, rectangle, angle, highlighter, note, and the first non-null
     * one wins.
     */
    public void showPopoverAtCenterPoint(boolean isHide, boolean isScale) {
        if (isScale) {
            if (null != selectedWallLine) {
                if (isHide && !getSelectedPopover().isVisible()
                        && !measurePopover.isVisible()) {
                    return;
                }

                CGPoint centerPoint = selectedWallLine.getCenterPoint();

                // Maps plan coordinates to view pixels; the cast truncates toward zero. Example: x
                // 200, translationScale 2, constScreenScale 4, translationDx 10 gives 200 * 2 / 4
                // + 10 = 110.
                int xPosition = (int) ((centerPoint.x * translationScale / constScreenScale) + translationDx);
                int yPosition = (int) ((centerPoint.y * translationScale / constScreenScale) + translationDy);

                // Action modes other than Select and Measure show no element popover.
                if (actionMode == PlanActionMode.Select) {
                    getSelectedPopover().showPopupAtPosition(xPosition,
                            yPosition);
                } else if (actionMode == PlanActionMode.Measure) {
                    measurePopover.showPopupAtPosition(xPosition, yPosition);
                }

            } else if (null != selectedWallRect) {
                if (isHide && !getSelectedPopover().isVisible()
                        && !measurePopover.isVisible()) {
                    return;
                }

                CGPoint centerPoint = selectedWallRect.getCenterPoint();

                int xPosition = (int) ((centerPoint.x * translationScale / constScreenScale) + translationDx);
                int yPosition = (int) ((centerPoint.y * translationScale / constScreenScale) + translationDy);

                if (actionMode == PlanActionMode.Select) {
                    getSelectedPopover().showPopupAtPosition(xPosition,
                            yPosition);
                } else if (actionMode == PlanActionMode.Measure) {
                    measurePopover.showPopupAtPosition(xPosition, yPosition);
                }

            } else if (null != selectedAngle) {
                if (isHide && !getSelectedPopover().isVisible()
                        && !measurePopover.isVisible()) {
                    return;
                }

                CGPoint centerPoint = selectedAngle.getCenterPoint();

                int xPosition = (int) ((centerPoint.x * translationScale / constScreenScale) + translationDx);
                int yPosition = (int) ((centerPoint.y * translationScale / constScreenScale) + translationDy);

                if (actionMode == PlanActionMode.Select) {
                    getSelectedPopover().showPopupAtPosition(xPosition,
                            yPosition);
                } else if (actionMode == PlanActionMode.Measure) {
                    measurePopover.showPopupAtPosition(xPosition, yPosition);
                }

            } else if (null != selectedHighlighter) {
                if (isHide && !getSelectedPopover().isVisible()
                        && !measurePopover.isVisible()) {
                    return;
                }

                // A highlighter has no centre-point accessor, so the centre of its bounds
                // rectangle is used.
                CGPoint centerPoint = CGPoint
                        .Make(selectedHighlighter.getHighlighterBounds().centerX(),
                                selectedHighlighter.getHighlighterBounds().centerY());

                int xPosition = (int) ((centerPoint.x * translationScale / constScreenScale) + translationDx);
                int yPosition = (int) ((centerPoint.y * translationScale / constScreenScale) + translationDy);

                if (actionMode == PlanActionMode.Select) {
                    getSelectedPopover().showPopupAtPosition(xPosition,
                            yPosition);
                } else if (actionMode == PlanActionMode.Measure) {
                    measurePopover.showPopupAtPosition(xPosition, yPosition);
                }

            } else if (null != selectedNote) {
                // A newly created note still takes this call: the activity opens it on the third
                // one it counts.
                if (isHide && !notePopover.isVisible() && !selectedNote.newlyCreated) {
                    return;
                }

                // Notes do not use the in-view popover position; they open in separate activities.
                CGPoint clonedPoint = selectedNote.getPosition().copy();

                float xPosition = clonedPoint.x;
                float yPosition = clonedPoint.y;

                if (actionMode == PlanActionMode.Note || actionMode == PlanActionMode.Select) {
                    // Text boxes are edited in place, so they open no activity and do not switch
                    // the undo target.
                    if (!selectedNote.getNoteType().equals(NoteType.TextBox)) {
                        notePopover.refreshAudioIcon();

                        selectedNote.getIdentifier();
                        selectedNote.getAttachedIdentifier();

                        if (null != picturePopupLayerDelegate
                                && selectedNote.getNoteType() == NoteType.Todos) {
                            picturePopupLayerDelegate
                                    .showTodoActivity(selectedNote);
                        }

                        if (null != picturePopupLayerDelegate
                                && null != selectedNote
                                && selectedNote.getNoteType() == NoteType.Text) {
                            picturePopupLayerDelegate
                                    .showNoteActivity(selectedNote);
                        }

                        // While a note activity is open, the delegate is pointed at the plan's
                        // note undo manager.
                        enableDisableNoteUndo(plan.getNoteUndoManager());
                    }
                }
            }
        }

    }

    /**
     * Builds fresh popovers on every call, replacing any earlier ones. The distance popover gets
     * its own MenuDistanceView instance, separate from the menu's, and both the note popover and
     * the menu popover report title events back to this view.
     */
    private void init(Context context, PictureModel plan) {
        this.plan = plan;
        if (plan.isThermalPicture()) {
            setSelectedPopover(new MenuPopover(this, R.string.colors,
                    new MenuSelectPictureColorView(context, this)));
        } else {
            setSelectedPopover(new MenuPopover(this, R.string.distance,
                    new MenuDistanceView(context, plan, this, true),
                    new MenuSelectPictureColorView(context, this)));
        }
        measurePopover = new TitlePopover(this, R.string.distance,
                new MenuDistanceView(context, plan, this, true));

        notePopover = new NotePopover(this);
        notePopover.setListener(this);

        notePopover.setTitlePopoverDelegate(this);
        getSelectedPopover().setTitlePopoverDelegate(this);
    }

    /**
     * Runs in three phases: hide popovers that no longer apply, push the current selection into a
     * popover, then show the relevant one at its centre.
     */
    private void showOrHidePopover() {
        // hide
        if (null == selectedWallLine || null == selectedWallRect
                || null == selectedAngle || null == selectedHighlighter || actionMode != PlanActionMode.Select) {
            getSelectedPopover().hidePopup();
        }

        if (null == selectedWallLine || null == selectedWallRect
                || null == selectedAngle || null == selectedHighlighter || actionMode != PlanActionMode.Measure) {
            measurePopover.hidePopup();
        }

        // hide the note popup when no note is selected or outside note and select mode
        if (null == selectedNote
                || (actionMode != PlanActionMode.Note && actionMode != PlanActionMode.Select)) {
            notePopover.hidePopup();
            enableDisableNoteUndo(plan.getUndoManager());
        }

        // adjust
        if (actionMode == PlanActionMode.Select
                && getSelectedPopover().getSelectedWallLine() != selectedWallLine) {
            getSelectedPopover().setSelectedWallLine(selectedWallLine);
        } else if (actionMode == PlanActionMode.Measure
                && measurePopover.getSelectedWallLine() != selectedWallLine) {
            measurePopover.setSelectedWallLine(selectedWallLine);
        } else if (actionMode == PlanActionMode.Select
                && getSelectedPopover().getSelectedWallRect() != selectedWallRect) {
            getSelectedPopover().setSelectedWallRect(selectedWallRect);
        } else if (actionMode == PlanActionMode.Measure
                && measurePopover.getSelectedWallRect() != selectedWallRect) {
            measurePopover.setSelectedWallRect(selectedWallRect);
        } else if (actionMode == PlanActionMode.Select
                && getSelectedPopover().getSelectedAngle() != selectedAngle) {
            getSelectedPopover().setSelectedAngle(selectedAngle);
        } else if (actionMode == PlanActionMode.Select
                && getSelectedPopover().getSelectedHighlighter() != selectedHighlighter) {
            // The thermal flag is passed along so the popover can account for the thermal-only
            // menu layout.
            getSelectedPopover().setSelectedHighlighter(selectedHighlighter, plan.isThermalPicture());
        } else if (actionMode == PlanActionMode.Measure
                && measurePopover.getSelectedAngle() != selectedAngle) {
            measurePopover.setSelectedAngle(selectedAngle);
        } else if ((actionMode == PlanActionMode.Note || actionMode == PlanActionMode.Select)
                && notePopover.getSelectedNote() != selectedNote) {
            notePopover.setSelectedNote(selectedNote);
        }

        // if nothing selected then leave
        if (null == selectedWallLine && null == selectedWallRect
                && null == selectedAngle && null == selectedNote && null == selectedHighlighter) {
            return;
        }

        // isHide false makes the popover appear even if it was hidden.
        showPopoverAtCenterPoint(false, true);
    }

    public MenuPopover getSelectedPopover() {
        return selectedPopover;
    }

    /**
     * Closes the two element popovers when the navigator popup asks; the note popover is left as
     * it is.
     */
    @Override
    public void hideNavigatorPopup() {
        if (null != getSelectedPopover()) {
            getSelectedPopover().hidePopup();
        }

        if (null != measurePopover) {
            measurePopover.hidePopup();
        }

    }

    private void setSelectedPopover(MenuPopover selectedPopover) {
        this.selectedPopover = selectedPopover;
    }

    /**
     * A non-null URI stores the image as the plan's draft; a null URI deletes the stored draft
     * file. In both cases the delegate is then told about the import with the visibility value.
     */
    @Override
    public void onDraftImageChanged(Uri draftImage, float draftVisibility) {
        if (null != draftImage) {
            plan.setDraftImage(getContext(), draftImage);
            new HashMap<String, Integer>(1).put("BACKGROUNG_PICTURE_ADDED_TO_DETAILED_PLAN", 1);

        } else {
            plan.deleteDraftImageFile();
        }

        picturePopupLayerDelegate.onImportDraftImage(draftImage,
                draftVisibility);
    }

    @Override
    public void onDraftVisibilityChanged(float draftVisibility) {
        plan.setDraftVisibility(draftVisibility);
        picturePopupLayerDelegate.onDraftVisibilityChanged(draftVisibility);
    }

    @Override
    public void onDraftActivationChanged(boolean draftActionRequired) {
        picturePopupLayerDelegate
                .onDraftActivationChanged(draftActionRequired);
    }

    @Override
    public void onColorChanged(int color) {
        if (null != picturePopupLayerDelegate) {
            picturePopupLayerDelegate.onColorChanged(color);
        }
        showPopoverAtCenterPoint(true, true);
    }

    public boolean isNotePopupVisible() {
        return notePopover.isVisible();
    }

    public NotePopover getNotePopover() {
        return notePopover;
    }

    @Override
    public void onAudioNoteModified() {
        if (null != plan) {
            plan.setModified(true);
        }

    }

    /**
     * Undo registration on the note undo manager is always re-enabled, whichever manager is
     * passed. The delegate is then told which manager is active: the plan's main one when the note
     * popover closes, or the note one when a note activity opens.
     */
    private void enableDisableNoteUndo(UndoManager undoManager) {
        plan.getNoteUndoManager().enableUndoRegistration();
        if (picturePopupLayerDelegate != null) {
            picturePopupLayerDelegate.onNotePopupShowOrHide(undoManager);
        }
    }

}
