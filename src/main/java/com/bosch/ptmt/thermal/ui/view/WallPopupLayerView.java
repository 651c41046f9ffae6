/*
 * Manages the floating edit popovers drawn over one wall side: an object menu, a note popover, and
 * title popovers for wall height and for ceiling or floor. setWallSideModel must run first,
 * because it builds every popover against the wall side model. After that, the host passes the
 * current zoom scale and pan offsets through setTranslation. The selection and show methods then
 * turn model positions into screen positions and show, toggle or hide popovers, and opening one
 * kind mostly hides the others. While the note popover is open, the wall's note undo manager is
 * reported to the delegate; when it closes, the wall's regular undo manager is reported instead.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;
import com.bosch.ptmt.thermal.ui.popover.MenuCeilingHeightView;
import com.bosch.ptmt.thermal.ui.popover.MenuDimensionView;
import com.bosch.ptmt.thermal.ui.popover.MenuPopover;
import com.bosch.ptmt.thermal.ui.popover.MenuPositionView;
import com.bosch.ptmt.thermal.ui.popover.MenuTypeView;
import com.bosch.ptmt.thermal.ui.popover.MenuWallHeightView;
import com.bosch.ptmt.thermal.ui.popover.NotePopover;
import com.bosch.ptmt.thermal.ui.popover.TitlePopover;
import com.bosch.ptmt.thermal.utils.UndoManager;

/**
 * Serves as the delegate and listener for its own popovers, so their callbacks come back here and
 * are forwarded to WallPopupLayerDelegate when one is set.
 */
public class WallPopupLayerView extends FrameLayout implements AbstractBaseActivity.OnSoftKeyboardListener,
        NotePopover.AudioNoteModified, TitlePopover.TitlePopoverDelegate, MenuWallHeightView.MenuWallHeightViewDelegate, MenuCeilingHeightView.MenuCeilingHeightViewDelegate {
    public MenuPopover objectPopover;
    public TitlePopover wallPopover;
    public TitlePopover ceilingPopover;

    private WallPopupLayerDelegate wallPopupLayerDelegate;
    private ObjectModel selectedObject;
    private WallSideModel wallSideModel;
    /**
     * Records which measurement popup was opened last. isHeight is set true only when an existing
     * wall's height popup opens, and cleared when the ceiling or floor popup opens.
     */
    private boolean isHeight;
    public boolean isHeight() {
        return isHeight;
    }

    private void setHeight(boolean isHeight) {
        this.isHeight = isHeight;
    }

    private boolean isCeiling;

    public boolean isCeiling() {
        return isCeiling;
    }

    /**
     * True when the wall popover was last opened for a new wall, where it edits the length; the
     * ceiling popup resets it to false.
     */
    private boolean isBottom;

    public boolean isBottom() {
        return isBottom;
    }

    /**
     * ceilingPopover is created only in setWallSideModel, so this must not be called before that
     * method.
     */
    public boolean isSuspensionPopupVisible(){
        return ceilingPopover.isVisible();
    }

    public boolean isWallPopoverVisible(){
        return wallPopover!=null && wallPopover.isVisible();
    }

    /**
     * Model-to-screen transform used for popover placement: screen = model * scaleFactor +
     * translation.
     */
    private float translationDx;
    private float translationDy;
    private float scaleFactor;

    private NotePopover notePopover;

    private NoteModel selectedNote;

    public interface WallPopupLayerDelegate {
        void updateActionBar(boolean showActionBar);

        void updatePopupOnLandscape(boolean isVisible);

        void updatePopupOnNoteSelected(boolean isSelected);

        void onNotePopupShowOrHide(UndoManager noteUndoManager);

    }

    @Override
    public void updateActionBar(boolean showActionBar) {
        if (wallPopupLayerDelegate != null) {
            wallPopupLayerDelegate.updateActionBar(showActionBar);
        }
    }

    /**
     * Does nothing unless a delegate is set. Otherwise it closes the wall and ceiling popovers,
     * reports the action bar and landscape popup as hidden, and ends editing on the object menu's
     * currently selected item.
     */
    @Override
    public void onCloseClicked() {
        if (wallPopupLayerDelegate != null) {
            wallPopover.hidePopup();
            ceilingPopover.hidePopup();
            updateActionBar(false);
            updatePopupOnLandscapeMode(false);
            objectPopover.items[objectPopover.getSelectedItemPosition()].endEditing();
        }
    }

    @Override
    public void updatePopupOnLandscapeMode(final boolean isVisible) {
        if (wallPopupLayerDelegate != null) {
            wallPopupLayerDelegate.updatePopupOnLandscape(isVisible);
        }
    }

    @Override
    public void updatePopupOnNoteSelected(boolean isSelected){
        if (wallPopupLayerDelegate != null) {
            wallPopupLayerDelegate.updatePopupOnNoteSelected(isSelected);
        }
    }

    public WallPopupLayerView(Context context) {
        super(context);
        init(context);
    }

    public WallPopupLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WallPopupLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
    }

    @Override
    public void onSofKeyboardChanged(boolean isVisible) {
    }

    public void setWallPopupLayerDelegate(WallPopupLayerDelegate wallPopupLayerDelegate) {
        this.wallPopupLayerDelegate = wallPopupLayerDelegate;
    }

    /**
     * Sends a measured value to the first visible popover, checked in the order object, wall,
     * ceiling, note. The value is dropped if none is visible, and the object menu always receives
     * it as index 1.
     */
    public void setMeasureValue(float value) {

        if (objectPopover.isVisible()) {
            objectPopover.setMeasureValue(value, 1);
        } else if (wallPopover.isVisible()) {
            wallPopover.setMeasureValue(value);
        } else if (ceilingPopover.isVisible()) {
            ceilingPopover.setMeasureValue(value);
        } else if(notePopover.isVisible()){
            notePopover.setMeasureValue(value);
        }
    }

    /**
     * Selecting the note that the popover already holds acts as a toggle. If the popover is
     * visible it hides and switches back to the wall undo manager; if it is hidden it reopens with
     * the note undo manager.
     */
    public void setSelectedNote(NoteModel selectedNote){
        boolean shouldShowAgain = false;

        if (this.selectedNote != selectedNote ) {
            this.selectedNote = selectedNote;
            // A change of note sets the popover to open at a fixed center.
            notePopover.setFixedCenter(true);
        }
        if (this.selectedNote != null) {
            wallPopover.hidePopup();
            ceilingPopover.hidePopup();

            CGPoint notePosition = this.wallSideModel.positionFromNote(this.selectedNote);
            notePosition.x = notePosition.x * getScaleFactor() + getTranslationDx();
            // The y value also subtracts the scaled top suspended space. For example, y=100, scale
            // 2, dy 10 and suspended space 20 give 200+10-40 = 170.
            notePosition.y = (float) (notePosition.y * getScaleFactor() + getTranslationDy() - this.wallSideModel.getTopSuspendedSpace() * getScaleFactor());
            if (notePopover.getSelectedNote() == this.selectedNote) {
                if(notePopover.isVisible()) {
                    notePopover.hidePopup();
                    enableDisableNoteUndo(wallSideModel.getWall().getUndoManager());
                }else{
                    notePopover.refreshAudioIcon();
                    notePopover.showPopupAtPosition(notePosition);
                    enableDisableNoteUndo(wallSideModel.getWall().getNoteUndoManager());
                }
            } else {
                // A new note is shown twice when the popover had no note or was already showing
                // one. Both shows use the same position and undo manager.
                if (notePopover.getSelectedNote() == null || notePopover.isVisible()) {
                    shouldShowAgain = true;
                }
                notePopover.setSelectedNote(this.selectedNote);

                notePopover.refreshAudioIcon();
                notePopover.showPopupAtPosition(notePosition);
                enableDisableNoteUndo(wallSideModel.getWall().getNoteUndoManager());

                if (shouldShowAgain) {
                    notePopover.refreshAudioIcon();
                    notePopover.showPopupAtPosition(notePosition);
                    enableDisableNoteUndo(wallSideModel.getWall().getNoteUndoManager());
                }
            }
        } else {
            // A null note hides the popover, restores the wall undo manager, clears the popover's
            // note and dismisses the soft keyboard tied to it.
            notePopover.hidePopup();
            enableDisableNoteUndo(wallSideModel.getWall().getUndoManager());
            notePopover.setSelectedNote(null);

            if (selectedNote==null) {
                ((AbstractBaseActivity) ThermalApp.getActivity()).hideSoftKeyboard(notePopover);
                notePopover.clearFocus();
            }

        }
    }

    /**
     * Hides the note popup if it is open, always reports the wall undo manager, and forgets the
     * selected note so the next selection is treated as a change.
     */
    public void hideNotePopups() {
        if (notePopover.isVisible()) {
            notePopover.hidePopup();
        }
        enableDisableNoteUndo(wallSideModel.getWall().getUndoManager());
        selectedNote = null;
    }

    /**
     * Follows the same toggle rules as setSelectedNote but leaves the undo manager alone.
     * Positions are truncated to int, so x=200, scale 1.5 and dx 40 give 340.
     */
    public void setSelectedObject(ObjectModel selectedObject) {
        boolean shouldShowAgain = false;

        if (this.selectedObject != selectedObject) {
            this.selectedObject = selectedObject;
            objectPopover.setFixedCenter(true);
        }
        if (this.selectedObject != null) {
            wallPopover.hidePopup();
            ceilingPopover.hidePopup();


            CGPoint objectPosition = this.wallSideModel.positionFromObject(this.selectedObject);
            final int posX = (int) (objectPosition.x * getScaleFactor() + getTranslationDx());
            final int posY = (int) (objectPosition.y * getScaleFactor() + getTranslationDy());

            if (objectPopover.getSelectedObject() == this.selectedObject) {
                if (objectPopover.isVisible())
                    objectPopover.hidePopup();
                else
                    objectPopover.showPopupAtPosition(posX, posY);
            } else {
                if (objectPopover.getSelectedObject() == null || objectPopover.isVisible()) {
                    shouldShowAgain = true;
                }
                objectPopover.setSelectedObject(this.selectedObject);
                objectPopover.showPopupAtPosition(posX, posY);

                if (shouldShowAgain) {
                    // This second show of the same position runs 100 ms later, on the looper of
                    // the calling thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            objectPopover.showPopupAtPosition(posX, posY);
                        }
                    }, 100);
                }
            }
        } else {
            if (ceilingPopover.isVisible())
                ceilingPopover.hidePopup();
            if (wallPopover.isVisible())
                wallPopover.hidePopup();
            objectPopover.hidePopup();
            objectPopover.setSelectedObject(null);
        }

    }

    /**
     * Only an open note popover is moved. It is hidden first, so setSelectedNote sees the same,
     * now hidden, note and reopens it at the position computed with the new scale and offsets.
     * Object and title popovers keep their old position.
     */
    public void setTranslation(float scaleFactor, float translationDx, float translationDy) {
        this.translationDx = translationDx;
        this.translationDy = translationDy;
        this.scaleFactor = scaleFactor;
        if (notePopover != null&&selectedNote != null) {
            if (notePopover.isVisible()) {
                notePopover.hidePopup();
                enableDisableNoteUndo(wallSideModel.getWall().getUndoManager());
                setSelectedNote(selectedNote);
            }
        }
    }

    /**
     * Builds all four popovers again on every call, so any earlier popover state is replaced. The
     * ceiling menu receives the plan-mode flag, and both title popovers are shown without a title
     * view.
     */
    public void setWallSideModel(WallSideModel wallSideModel, boolean isPlanMode) {
        this.wallSideModel = wallSideModel;
        objectPopover = new MenuPopover(this, R.string.objects, new MenuDimensionView(getContext(), wallSideModel),
                new MenuPositionView(getContext(), wallSideModel),
                new MenuTypeView(getContext(), wallSideModel));

        notePopover = new NotePopover(this);
        notePopover.setTitlePopoverDelegate(this);

        notePopover.setListener(this);

        MenuCeilingHeightView __ceilingHeightMenu = new MenuCeilingHeightView(getContext(), wallSideModel, this);
        __ceilingHeightMenu.setPlan(isPlanMode);
        wallPopover = new TitlePopover(this, R.string.wall_height, new MenuWallHeightView(getContext(), wallSideModel, this));
        ceilingPopover = new TitlePopover(this, R.string.ceiling, __ceilingHeightMenu);
        wallPopover.setPopOverWithoutTitleView(true);
        wallPopover.setTitlePopoverDelegate(this);
        ceilingPopover.setTitlePopoverDelegate(this);
        ceilingPopover.setPopOverWithoutTitleView(true);
        objectPopover.setTitlePopoverDelegate(this);
    }

    /**
     * Calling with isVisible true while the popover is already visible falls through to the else
     * branch and hides it, so repeated calls toggle it.
     */
    public void showWallHeightPopup(boolean isVisible, boolean isNewWall, float topX, float topY) {
        if (isVisible && !wallPopover.isVisible()) {
            objectPopover.hidePopup();
            notePopover.hidePopup();
            enableDisableNoteUndo(wallSideModel.getWall().getUndoManager());
            ceilingPopover.hidePopup();
            isBottom = isNewWall;

            if (!isNewWall)
                setHeight(true);

            // getHeight() here is the view's pixel height from FrameLayout, not the isHeight flag.
            // It is divided by 2 in integer math before scaling, so the default anchor sits 100
            // model units left of the wall at mid-height.
            int posX = (int) (-100 * getScaleFactor() + getTranslationDx());
            int posY = (int) ((getHeight() / 2) * getScaleFactor() + getTranslationDy());
            wallPopover.setTitle(isNewWall ? R.string.wall_length : R.string.wall_height);
            if (wallPopover.getMenuItemView() != null)
                wallPopover.getMenuItemView().setIsTop(isNewWall);

            // A new wall uses the caller's screen coordinates as they are, with the length title,
            // and the menu is marked as top.
            if (isNewWall) {
                posX = (int) topX;
                posY = (int) topY;
            }
            wallPopover.setSelectedWallSide(wallSideModel);
            wallPopover.showPopupAtPosition(posX, posY);
        } else {
            wallPopover.hidePopup();
        }
    }

    public void setMenuPopoverSelectedItemPosition(int position) {
        objectPopover.setSelectedItemPosition(position);
    }

    /**
     * The hide is deferred by 100 ms. A show issued within that window is still undone by this
     * hide.
     */
    public void hideObjectPopover() {
        if (objectPopover != null)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    objectPopover.hidePopup();
                }
            }, 100);

    }

    /**
     * Shown only when requested and not already open; otherwise the ceiling popover is hidden, so
     * a second request toggles it. y is taken as a screen coordinate without transformation.
     */
    public void showCeilingHeightPopup(boolean isVisible, float y, boolean isTop) {
        if (isVisible && !ceilingPopover.isVisible()) {
            objectPopover.hidePopup();
            notePopover.hidePopup();
            enableDisableNoteUndo(wallSideModel.getWall().getUndoManager());
            wallPopover.hidePopup();

            // Anchors the popup right of the wall side's midpoint. For example, length 400, scale
            // 0.5, dx 20 give 100+20+40 = 160.
            int posX = (int) ((wallSideModel.getWallSideLength() / 2.0) * getScaleFactor() + getTranslationDx() + 80 * getScaleFactor());
            int posY = (int) y;
            Log.e("this.getScaleFactor()", "this.getScaleFactor()" + getScaleFactor());
            // isTop decides between the ceiling and floor title and the menu's top flag, and it is
            // kept in isCeiling.
            isCeiling = isTop;
            isBottom = false;
            isHeight = false;

            ceilingPopover.setTitle(isTop ? R.string.ceiling : R.string.floor);
            if (ceilingPopover.getMenuItemView() != null)
                ceilingPopover.getMenuItemView().setIsTop(isTop);
            ceilingPopover.setSelectedWallSide(wallSideModel);
            ceilingPopover.showPopupAtPosition(posX, posY);
        } else {
            ceilingPopover.hidePopup();
        }
    }

    private float getScaleFactor() {
        return scaleFactor;
    }

    private float getTranslationDx() {
        return translationDx;
    }

    private float getTranslationDy() {
        return translationDy;
    }

    public int getMenuItemPosition() {
        return objectPopover.getSelectedItemPosition();
    }

    public boolean isNotePopupVisible(){
        if(notePopover!=null){
            return  notePopover.isVisible();
        }
        return false;
    }

    public NotePopover getNotePopover(){
        return notePopover;
    }

    /**
     * Marks the wall as modified after an audio note change, but only when both the wall side
     * model and its wall exist.
     */
    @Override
    public void onAudioNoteModified() {
        if(wallSideModel!=null&&wallSideModel.getWall()!=null) {
            wallSideModel.getWall().setModified(true);
        }
    }

    /**
     * Always re-enables registration on the wall's note undo manager, whichever manager is passed.
     * It then tells the delegate which manager should drive undo now: the note manager while a
     * note popup is open, the wall manager otherwise.
     */
    private void enableDisableNoteUndo(UndoManager undoManager){
        wallSideModel.getWall().getNoteUndoManager().enableUndoRegistration();
        if (wallPopupLayerDelegate != null) {
            wallPopupLayerDelegate.onNotePopupShowOrHide(undoManager);
        }
    }
}
