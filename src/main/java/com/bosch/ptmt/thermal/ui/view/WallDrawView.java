/*
 * An Android view for editing one wall side. Every raw touch event goes to a GestureDetector;
 * screen points are converted into wall coordinates and passed, as taps or drags, to a State built
 * from ordered lists of tap and drag handlers. createStates rebuilds that State each time a wall
 * side model is set, enabling each handler according to the current action mode. Note and object
 * selection are kept mutually exclusive, and each selection change, drag phase, scroll and popover
 * request is broadcast to the registered delegates. Taps on the two ceiling icons open a ceiling
 * popover instead of reaching the handlers; taps near the wall's left or bottom edge open a wall
 * height popover after them.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.WallActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.ui.activity.WallViewActivity;
import com.bosch.ptmt.thermal.ui.gesturehandling.GestureDetector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IWallHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.State;
import com.bosch.ptmt.thermal.ui.gesturehandling.note.DrawNoteTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.note.SelectNoteDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.note.SelectNoteTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.wall.DrawObjectTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.wall.SelectObjectDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.wall.SelectObjectTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.wall.SelectSlopePointsDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.wall.SelectWallHeightDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.wall.SelectWallHeightDragStartTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.wall.SelectWallPlanDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.wall.TextureTapHandler;
import com.bosch.ptmt.thermal.ui.selector.INoteSelector;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class WallDrawView extends WallBaseView implements GestureDetector.OnGestureDetectorListener, INoteSelector, IObjectSelector {

    /**
     * Callbacks raised by the view; each delegate* helper calls every registered delegate in
     * registration order.
     */
    public interface WallDrawViewDelegate {
        void onDragStarted();

        void onDragging();

        void onDragEnded();

        void onDragObject();

        void showWallHeightWarning();

        void onSelectedNoteChanged(NoteModel note, NoteModel previousNote);

        void onSelectedObjectChanged(ObjectModel selectedObject, ObjectModel previousObject);

        void onShowWallHeightPopover(boolean show, boolean forPlan, float x, float y);

        void onShowCeilingHeightPopover(boolean show, float y, boolean up);

        boolean checkForObjectDimensionWithInWall(WallSideModel wallSideModel, double tmpInsetAmount);

        void doScrolling(float scale);

        void getPicture(IWallHandler wallHandler);

        String getFileName();

        void setWallActionMode(WallActionMode wallActionMode);
    }

    /**
     * Kept only for the handlers, through the overridden getter and setter; nothing in this view
     * reads it directly.
     */
    private double initialHeightOnDragging;
    /**
     * Touch start converted into wall coordinates; onDragBegin and onTap replace it with a fresh
     * point.
     */
    private CGPoint translatedStart;
    /**
     * Raw screen position of the last touch start; popovers are placed with it rather than with
     * wall coordinates.
     */
    private CGPoint touchStart;
    /**
     * Anchor in wall coordinates for drag offsets; starts equal to translatedStart but can be
     * swapped by setTranslatedDragStart.
     */
    private CGPoint dragStart;
    private ArrayList<WallDrawViewDelegate> wallDrawViewDelegates;

    // === CommandState Start ===
    private State state;
    /**
     * Builds fresh handlers bound to the current wall side model, so it must run after that model
     * is set. Each enabled flag comes from actionMode at call time: slope points only in Select,
     * note drag in Select or Notes, object drag in Select or Object. The height and plan drag
     * handlers take no flag. On tablets the note handlers get a -0.5f offset, elsewhere 0.
     */
    public void createStates() {
        //initializing all the slopePoint DragHandler
        SelectSlopePointsDragHandler selectSlopePointsDragHandler = new SelectSlopePointsDragHandler(this, getWallSideModel(), actionMode == WallActionMode.Select ? true : false);
        //initializing all the Note DragHandler
        SelectNoteDragHandler selectNoteDragHandler = new SelectNoteDragHandler(this, getWallSideModel(), (DeviceUtils.isTablet(getContext()) ? -0.5f : 0), actionMode == WallActionMode.Select || actionMode == WallActionMode.Notes ? true : false);
        //initializing all the Object DragHandler
        SelectObjectDragHandler selectObjectDragHandler = new SelectObjectDragHandler(this, getWallSideModel(), actionMode == WallActionMode.Select || actionMode == WallActionMode.Object ? true : false);
        //initializing SelectWallHeightDragHandler
        SelectWallHeightDragHandler selectWallHeightDragHandler = new SelectWallHeightDragHandler(this, getWallSideModel());
        //initializing SelectWallPlanDragHandler
        SelectWallPlanDragHandler selectWallPlanDragHandler = new SelectWallPlanDragHandler(this, getWallSideModel());

        //initializing all the Note TapHandler
        DrawNoteTapHandler drawNoteTapHandler = new DrawNoteTapHandler(this, getContext(), getWallSideModel(), actionMode == WallActionMode.Notes ? true : false);
        // Enabled in Select or Notes mode and given the same tablet offset as the note drag
        // handler; drawing a new note is enabled only in Notes mode.
        SelectNoteTapHandler selectNoteTapHandler = new SelectNoteTapHandler(this, getWallSideModel(), actionMode == WallActionMode.Select || actionMode == WallActionMode.Notes ? true : false, (DeviceUtils.isTablet(getContext()) ? -0.5f : 0));
        //initializing all the Object TapHandler
        SelectObjectTapHandler selectObjectTapHandler = new SelectObjectTapHandler(this, getWallSideModel(), actionMode == WallActionMode.Select || actionMode == WallActionMode.Object ? true : false);
        // Drawing objects is enabled only in Object mode, while selecting them is also allowed in
        // Select mode.
        DrawObjectTapHandler drawObjectTapHandler = new DrawObjectTapHandler(this, getWallSideModel(), actionMode == WallActionMode.Object ? true : false);

        // Enabled only in Select mode.
        SelectWallHeightDragStartTapHandler plainTabHandler = new SelectWallHeightDragStartTapHandler(this, getWallSideModel(), actionMode == WallActionMode.Select ? true : false);

        // Enabled only in Texture mode.
        TextureTapHandler textureHandler = new TextureTapHandler(this, getWallSideModel(), actionMode == WallActionMode.Texture ? true : false);

        // Drag handlers are handed to State in this order, wall height first and wall plan last.
        List<IDragHandler> dragHandlers = new ArrayList<IDragHandler>();
        dragHandlers.add(selectWallHeightDragHandler);
        dragHandlers.add(selectSlopePointsDragHandler);
        dragHandlers.add(selectNoteDragHandler);
        dragHandlers.add(selectObjectDragHandler);
        dragHandlers.add(selectWallPlanDragHandler);

        // Tap handlers are handed to State in this order, note selection first and texture last.
        List<ITapHandler> tapHandlers = new ArrayList<ITapHandler>();
        tapHandlers.add(selectNoteTapHandler);
        tapHandlers.add(drawNoteTapHandler);
        tapHandlers.add(selectObjectTapHandler);
        tapHandlers.add(drawObjectTapHandler);
        tapHandlers.add(plainTabHandler);
        tapHandlers.add(textureHandler);
        // Replaces any earlier State, so handlers from a previous call are no longer reached.
        this.state = new State(tapHandlers, dragHandlers);
    }

    /**
     * Allocates the shared points, the delegate list and the detector before the base
     * initialization; dispatchTouchEvent needs the detector to be non-null.
     */
    @Override
    protected void init(Context context) {
        translatedStart = new CGPoint();
        touchStart = new CGPoint();
        dragStart = new CGPoint();
        wallDrawViewDelegates = new ArrayList<WallDrawViewDelegate>();
        this.gestureDetector = new GestureDetector(this);
        super.init(context);
    }

    // === DraggingTouch Start ===
    private GestureDetector gestureDetector;

    @Override
    public float getMaxDistance() {
        return 240;
    }

    @Override
    public void onDoubleTap(GestureDetector detector) {

    }

    /**
     * Hides both ceiling popovers and the wall height popover before the drag begins. It then
     * records the start in screen and wall coordinates and resets dragStart so the drag offset
     * starts at zero.
     */
    @Override
    public void onDragBegin(GestureDetector detector) {
        delegateOnShowCeilingHeightPopup(false, detector.getTouchStart().y, false);
        delegateOnShowCeilingHeightPopup(false, detector.getTouchStart().y, true);
        delegateOnShowWallHeightPopup(false, false, detector.getTouchStart().x, detector.getTouchStart().y);

        translatedStart = new CGPoint();
        translatedStart.set(detector.getTouchStart());
        touchStart.set(detector.getTouchStart());
        // The result is read back from translatedStart, so this relies on the conversion updating
        // the point it is given.
        convertToPoint(translatedStart);

        dragStart.set(this.translatedStart);

        // Handlers receive the start shifted down by the top suspended space, together with the
        // fixed 1.44f and the current scale factor.
        this.state.handleDragBegin(pointByConsideringTopSuspensionSpace(translatedStart), 1.44f, scaleFactor);
        delegateOnDragStarted();
    }

    /**
     * The new position is the current wall point plus the offset dragStart minus translatedStart.
     * Example: translatedStart (100,50), a handler moved dragStart to (110,40), finger at (130,70)
     * gives (140,60). Unlike the begin and tap paths, this point is not shifted by the top
     * suspended space.
     */
    @Override
    public void onDrag(GestureDetector detector) {
        MotionEvent motionEvent = detector.getCurrentMotionEvent();
        CGPoint point = convertToPoint(CGPoint.Make(motionEvent.getX(), motionEvent.getY()));

        float x = this.dragStart.x - this.translatedStart.x;
        float y = this.dragStart.y - this.translatedStart.y;

        float newX = point.x + x;
        float newY = point.y + y;

        state.handleDrag(detector.getCurrentMotionEvent(), newX, newY);
        invalidate();
        delegateOnDragging();
    }

    /**
     * Handlers finish before the delegates hear of it, then the view redraws.
     */
    @Override
    public void onDragEnd(GestureDetector detector) {
        state.handleDragEnd();
        delegateOnDragEnded();
        invalidate();
    }

    @Override
    public void onLongTap(GestureDetector detector) {

    }

    /**
     * Checks the ceiling icons first, then dispatches to the tap handlers and decides which wall
     * height popover to show. The icon rects are in wall coordinates, and their size is divided by
     * scaleFactor so they keep a constant screen size. Example: wall length 400, icon height 40,
     * scale 2 gives a 20-unit icon at x (400-20)/2 = 190.
     */
    @Override
    public void onTap(GestureDetector detector) {
        translatedStart = new CGPoint();
        translatedStart.set(detector.getTouchStart());
        convertToPoint(translatedStart);

        touchStart.set(detector.getTouchStart());
        // Read again after handleTap, so anything that sets it during dispatch suppresses the wall
        // height popovers.
        canDragForHeightAdjustment = false;

        float wallLength = (float) getWallSideModel().getWallSideLength();
        float wallHeight = (float) getWallSideModel().getMeasureHeight();

        Bitmap bitmap = getImage(R.drawable.ic_ceiling_up_plan);
        // The up icon sits a quarter of its height above the top edge, which is at minus the top
        // suspended space. Its horizontal centering uses the bitmap height, while its width uses
        // the bitmap width.
        RectF ceilingUpRect = MathUtils.CGRectMake((wallLength - bitmap.getHeight() / scaleFactor) / 2,
                -getWallSideModel().getTopSuspendedSpace() - (bitmap.getHeight() / scaleFactor) * 1 / 4,
                (float) bitmap.getWidth() / scaleFactor,
                (float) bitmap.getHeight() / scaleFactor);

        bitmap = getImage(R.drawable.ic_ceiling_down_plan);
        // The down icon sits three quarters of its height above the wall's bottom edge and uses
        // the bitmap height for both sides.
        RectF ceilingDownRect = MathUtils.CGRectMake((wallLength - bitmap.getHeight() / scaleFactor) / 2,
                wallHeight - (bitmap.getHeight() / scaleFactor) * 3 / 4 - getWallSideModel().getTopSuspendedSpace(),
                (float) bitmap.getHeight() / scaleFactor,
                (float) bitmap.getHeight() / scaleFactor);

        // The down icon is tested first, so it wins where the two rects overlap; returning skips
        // handler dispatch and the wall height popovers.
        if (ceilingDownRect.contains(translatedStart.x, translatedStart.y)) {
            canDragForHeightAdjustment = false;
            delegateOnShowCeilingHeightPopup(true, touchStart.y, false);
            return;
        }

        if (ceilingUpRect.contains(translatedStart.x, translatedStart.y)) {
            canDragForHeightAdjustment = false;
            delegateOnShowCeilingHeightPopup(true, touchStart.y, true);
            return;
        }

        // Handlers see the tap shifted by the top suspended space; afterwards only the down
        // ceiling popover is hidden.
        state.handleTap(pointByConsideringTopSuspensionSpace(translatedStart), 1.44f, scaleFactor);
        invalidate();
        delegateOnShowCeilingHeightPopup(false, touchStart.y, false);
        //Wall height popup
        if (translatedStart.x < 80 && translatedStart.x > -5 * bitmap.getHeight() &&
                translatedStart.y > -getWallSideModel().getTopSuspendedSpace() &&
                translatedStart.y < wallHeight - getWallSideModel().getTopSuspendedSpace() &&
                !canDragForHeightAdjustment) {
            // Left band: x between 80 and minus five raw (unscaled) heights of the down icon,
            // which bitmap now holds, and y within the wall's drawn height. Example: icon height
            // 40 makes x run from -200 to 80.
            delegateOnShowWallHeightPopup(true, false, touchStart.x, touchStart.y);
        } else if (translatedStart.x < wallLength + 80 && translatedStart.x > -80 &&
                translatedStart.y < wallHeight + bitmap.getHeight() * 4 - getWallSideModel().getTopSuspendedSpace() &&
                translatedStart.y > wallHeight - getWallSideModel().getTopSuspendedSpace() - 80 &&
                getWallSideModel().getPlan() == null && !canDragForHeightAdjustment) {
            // plan-less wall: popup at the bottom edge
            delegateOnShowWallHeightPopup(true, true, touchStart.x, touchStart.y);
        } else {
            // Outside both bands, both the side and the bottom variants are hidden.
            delegateOnShowWallHeightPopup(false, false, touchStart.x, touchStart.y);
            delegateOnShowWallHeightPopup(false, true, touchStart.x, touchStart.y);
        }
    }


    /**
     * Duplicates, judged by equals, are ignored, so a delegate is notified once per event.
     */
    public void addWallDrawViewDelegate(WallDrawViewDelegate delegate) {
        if (!this.wallDrawViewDelegates.contains(delegate)) {
            this.wallDrawViewDelegates.add(delegate);
        }
    }

    /**
     * Text box notes are never deletable; otherwise deletion needs a selected object or note.
     */
    public boolean canDelete() {
        if (getSelectedNote() != null && getSelectedNote().getNoteType() == NoteType.TextBox) {
            return false;
        }

        if (getSelectedObject() != null || getSelectedNote() != null) {
            return true;
        } else {
            return false;
        }

    }


    @Override
    public double getInitialHeightOnDragging() {
        return initialHeightOnDragging;
    }

    @Override
    public void setInitialHeightOnDragging(double initialHeightOnDragging) {
        this.initialHeightOnDragging = initialHeightOnDragging;
    }

    /**
     * Returns the live field, which later touches overwrite in place, not a copy.
     */
    @Override
    public CGPoint getTouchStart() {
        return touchStart;
    }

    @Override
    public void delegateShowWallHeightWarning() {
        for (WallDrawViewDelegate delegate : this.wallDrawViewDelegates) {
            delegate.showWallHeightWarning();
        }
    }

    public WallDrawView(Context context) {
        super(context);
    }

    public WallDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WallDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A non-null note first clears the object, which fires the object-changed callback. The
     * note-changed callback then fires even if the note is unchanged.
     */
    @Override
    public void setSelectedNote(NoteModel selectedNote) {
        if (selectedNote != null && getSelectedObject() != null) {
            this.setSelectedObject(null);
        }
        NoteModel previousNote = getSelectedNote();
        super.setSelectedNote(selectedNote);
        delegateOnSelectedNoteChanged(getSelectedNote(), previousNote);
    }

    /**
     * Mirror of setSelectedNote: a non-null object first clears the note, and the callback fires
     * even when nothing changed.
     */
    @Override
    public void setSelectedObject(ObjectModel selectedObject) {
        if (selectedObject != null && getSelectedNote() != null) {
            this.setSelectedNote(null);
        }
        ObjectModel previousObject = getSelectedObject();
        super.setSelectedObject(selectedObject);
        delegateOnSelectedObjectChanged(getSelectedObject(), previousObject);
    }

    /**
     * Delegates get the scale factor after every translation change, not the translation itself.
     */
    @Override
    public void setTranslation(float x, float y) {
        super.setTranslation(x, y);
        delegateDoScrolling(this.scaleFactor);
    }

    private void delegateDoScrolling(float scaleFactor) {
        for (WallDrawViewDelegate delegate : wallDrawViewDelegates) {
            delegate.doScrolling(scaleFactor);
        }
    }

    /**
     * The slope model is synced to the new side before the handlers are rebuilt around it.
     */
    @Override
    public void setWallSideModel(WallSideModel wallSideModel) {
        super.setWallSideModel(wallSideModel);
        getWallSideModel().getSlopeModel().updateWithWallSideModel(getWallSideModel());
        createStates();
    }

    /**
     * Slope points are revalidated because undo or redo may have changed the wall side.
     */
    public void undoStackChanged() {
        getWallSideModel().getSlopeModel().validateSlopePoints();
    }

    /**
     * The base dispatch is never called, and each event is reported as consumed, so all touch
     * handling goes through the detector.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        this.gestureDetector.dispatchTouchEvent(event);
        return true;
    }
    // === DraggingTouch End ===

    private void delegateOnDragEnded() {
        for (WallDrawViewDelegate delegate : this.wallDrawViewDelegates) {
            delegate.onDragEnded();
        }
    }

    private void delegateOnDragging() {
        for (WallDrawViewDelegate delegate : this.wallDrawViewDelegates) {
            delegate.onDragging();
        }
    }

    /**
     * Every delegate is asked, but only the last answer is kept; with no delegates the result is
     * false.
     */
    @Override
    public boolean delegateCheckForObjectDimensionWithInWall(WallSideModel wallSideModel, double tmpInsetAmount) {
        boolean returnValue = false;
        for (WallDrawViewDelegate delegate : this.wallDrawViewDelegates) {
            returnValue = delegate.checkForObjectDimensionWithInWall(wallSideModel, tmpInsetAmount);
        }
        return returnValue;
    }

    @Override
    public void delegateOnDragStarted() {
        for (WallDrawViewDelegate delegate : this.wallDrawViewDelegates) {
            delegate.onDragStarted();
        }
    }

    private void delegateOnSelectedNoteChanged(NoteModel selectedNote, NoteModel previousNote) {
        for (WallDrawViewDelegate delegate : this.wallDrawViewDelegates) {
            delegate.onSelectedNoteChanged(selectedNote, previousNote);
        }
    }

    private void delegateOnSelectedObjectChanged(ObjectModel selectedObject, ObjectModel previousObject) {
        for (WallDrawViewDelegate delegate : this.wallDrawViewDelegates) {
            delegate.onSelectedObjectChanged(selectedObject, previousObject);
        }
    }

    private void delegateOnShowWallHeightPopup(boolean show, boolean forPlan, float x, float y) {
        for (WallDrawViewDelegate delegate : this.wallDrawViewDelegates) {
            delegate.onShowWallHeightPopover(show, forPlan, x, y);
        }
    }

    private void delegateOnShowCeilingHeightPopup(boolean show, float y, boolean up) {
        for (WallDrawViewDelegate delegate : this.wallDrawViewDelegates) {
            delegate.onShowCeilingHeightPopover(show, y, up);
        }
    }

    @Override
    public void delegateSetWallActionMode(WallActionMode wallActionMode) {
        for (WallDrawViewDelegate delegate : this.wallDrawViewDelegates) {
            delegate.setWallActionMode(wallActionMode);
        }
    }

    @Override
    public void delegateGetPicture(IWallHandler wallHandler) {
        for (WallDrawViewDelegate delegate : wallDrawViewDelegates) {
            delegate.getPicture(wallHandler);
        }
    }

    /**
     * Only the first delegate is asked; with no delegates the result is null.
     */
    @Override
    public String delegateGetFileName() {
        for (WallDrawViewDelegate delegate : wallDrawViewDelegates) {
            return delegate.getFileName();
        }
        return null;
    }

    /**
     * Returns a new point moved down by the top suspended space, e.g. y 10 with space 30 gives 40,
     * leaving p unchanged.
     */
    private CGPoint pointByConsideringTopSuspensionSpace(CGPoint p) {
        return CGPoint.Make(p.x, p.y + getWallSideModel().getTopSuspendedSpace());
    }

    @Override
    public void selectNote(NoteModel note) {
        setSelectedNote(note);
    }

    /**
     * Does nothing when no note is selected; the view redraws before the delegates are told.
     */
    @Override
    public void deselectNote() {
        if (getSelectedNote() == null) {
            return;
        }
        NoteModel selectedNote = getSelectedNote();
        // The base setter does not notify delegates, so the change is announced once below.
        super.setSelectedNote(null);
        invalidate();
        delegateOnSelectedNoteChanged(getSelectedNote(), selectedNote);
    }

    @Override
    public NoteType getNoteType() {
        return noteType;
    }

    /**
     * Ignores the plan mode given and always asks delegates for Select.
     */
    @Override
    public void delegateSetActionMode(PlanActionMode planActionMode) {
        delegateSetWallActionMode(WallActionMode.Select);
    }

    /**
     * Later onDrag offsets are measured against this object, and the next onDragBegin writes the
     * start into it in place.
     */
    @Override
    public void setTranslatedDragStart(CGPoint dragStart) {
        this.dragStart = dragStart;
    }

    /**
     * Assigns the field directly, so the note stays selected and no delegate callback fires.
     */
    @Override
    public void setSelectedObjectWhileDragging(ObjectModel selectedObject) {
        this.selectedObject = selectedObject;
    }

    /**
     * Stored in a static field of the activity, so it is shared by every instance.
     */
    @Override
    public void showNoteDialog(boolean show) {
        WallViewActivity.showNoteDialog = show;
    }
}
