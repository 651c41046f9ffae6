package com.bosch.ptmt.thermal.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.WallDrawMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.MeasureLineModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.PlanObjectModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.WallAngleModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.activity.PlanActivity;
import com.bosch.ptmt.thermal.ui.activity.ThermalActivity;
import com.bosch.ptmt.thermal.ui.gesturehandling.GestureDetector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IScrollable;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IUserTouchEnabled;
import com.bosch.ptmt.thermal.ui.gesturehandling.State;
import com.bosch.ptmt.thermal.ui.gesturehandling.common.ScaleListener;
import com.bosch.ptmt.thermal.ui.gesturehandling.common.SelectPlanDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.note.DrawNoteTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.note.SelectNoteDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.note.SelectNoteTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.BreakthroughTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.DrawPolygonTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.DrawRectangleDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.DrawStairTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.DrawWallDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.SelectBreakthroughDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.SelectMeasureLineDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.SelectMeasureLineTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.SelectPlanAngleTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.SelectPlanObjectTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.SelectWallDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.SelectWallTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.plan.StairsDragHandler;
import com.bosch.ptmt.thermal.ui.selector.IAngleSelector;
import com.bosch.ptmt.thermal.ui.selector.INoteSelector;
import com.bosch.ptmt.thermal.ui.selector.IObjectSelector;
import com.bosch.ptmt.thermal.ui.selector.IPlanMeasureLineSelector;
import com.bosch.ptmt.thermal.ui.selector.IPlanObjectSelector;
import com.bosch.ptmt.thermal.ui.selector.IWallSelector;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Specific implementation of single plan drawing view based one bitmap canvas. Views of this
 * class provides access to state-machine and interface for drawing the plan and its representation
 * view as well as handling events coming from the view as well as implements the logic of dragging
 * and scaling of the view.
 */

public class PlanDrawView extends PlanBaseView implements GestureDetector.OnGestureDetectorListener,
        INoteSelector, IWallSelector, IPlanObjectSelector, IScrollable, IUserTouchEnabled,
        IPlanMeasureLineSelector, IAngleSelector, IObjectSelector {

    /**
     * Passed to DrawWallDragHandler; never changed at runtime.
     */
    private static final boolean IS_CIRCULAR_MODE = false;
    private GestureDetector gestureDetector;
    public ObjectModel selectedBreakThrough;
    private ScaleGestureDetector scaleDetector;
    private ArrayList<DrawPlanViewDelegate> drawPlanViewDelegates;
    private State state;
    private CGPoint translatedStart;
    private CGPoint translatedDragStart;
    private PointModel polygonLastPoint;

    private MagnifierView magnifierView;
    private boolean scalePlanRecognizerEnabled;
    /**
     * Set for the whole drag; while true, touch events are not fed to the scale detector.
     */
    private boolean isDragStarted;
    private boolean isTouchInterceptDisabled;
    // Optional value to tweak maximum panning frame
    private float maxHeightOffset = 0;

    @Override
    public void setTranslatedDragStart(CGPoint translatedDragStart) {
        // Replaces the reference that onDrag reads to compute the finger-to-item offset.
        this.translatedDragStart = translatedDragStart;
    }

    @Override
    public void showNoteDialog(boolean showPlanNoteDialog) {
        // The flag is a static field of PlanActivity, so it is shared by all its instances.
        PlanActivity.showNoteDialog = showPlanNoteDialog;
    }

    /**
     * Gets the max distance allowed to show a popup note in plan
     *
     * @return the note max distance
     */
    @Override
    public float getMaxDistance() {
        // The allowed note distance shrinks with zoom. At scale 4 the factor is 0.5 and the
        // divisor is 4 / 4 = 1. At scale 0.5 the factor is about 1.414 and the divisor is 0.5,
        // which roughly doubles the base again.
        float valueScaledToFactor = (float) (1 / Math.sqrt(this.getTranslationScale()));
        float noteMaxDistance = (getResources().getInteger(R.integer.plan_note_max_distance) * constScreenScale * valueScaledToFactor) + (getResources().getInteger(R.integer.note_size));
        // Above scale 1 the divisor is scale / 4, otherwise the scale itself. So scale 1 divides
        // by 1, while scale 1.2 divides by 0.3.
        return noteMaxDistance / (getTranslationScale() > 1 ? getTranslationScale() / 4 : getTranslationScale());
    }

    public PlanDrawView(Context context) {
        super(context);
        init(context);
    }

    public PlanDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlanDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Initialize gesture & scale recognizers as well as view's delegate list
     *
     * @param context the parent activity context
     */
    private void init(Context context) {
        // In the layout editor preview the detectors and delegate list stay null, so no touch or
        // delegate code may run there.
        if (isInEditMode())
            return;
        this.gestureDetector = new GestureDetector(this);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, 0.25f, 16.0f, context));
        this.drawPlanViewDelegates = new ArrayList<DrawPlanViewDelegate>();
    }

    /**
     * Creates custom state-machine based on the current plan action and application configuration
     * i.e. at " each time new action mode is set via {@link #setActionMode(PlanActionMode)} or
     * {@link #setMeasureMode(MeasureMode)} or {@link #setWallDrawMode(WallDrawMode)} state machine needs to be recreated
     */
    public void createStates() {
        SelectNoteDragHandler selectNoteDragHandler = new SelectNoteDragHandler(this, plan,
                (DeviceUtils.isTablet(getContext()) ? 0.5f : 1.5f),
                (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note));

        SelectMeasureLineDragHandler selectMeasureLineDragHandler = new SelectMeasureLineDragHandler(this, plan,
                (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Point2Point), magnifierView);

        SelectWallDragHandler selectWallDragHandler = new SelectWallDragHandler(this,
                plan,
                appSettings,
                guidingLines,
                magnifierView,
                (
                        actionMode == PlanActionMode.Select
                                || (wallDrawMode == WallDrawMode.Line || wallDrawMode == WallDrawMode.Rect)
                                || getSelectedWall() != null
                )

        );

        StairsDragHandler stairsDragHandler = new StairsDragHandler(plan, this);

        SelectPlanDragHandler selectPlanDragHandler = new SelectPlanDragHandler(plan, this, gestureDetector, true);

        DrawWallDragHandler drawWallDragHandler = new DrawWallDragHandler(this, this, plan, appSettings,
                IS_CIRCULAR_MODE, magnifierView,
                guidingLines,
                (actionMode == PlanActionMode.Draw
                        && wallDrawMode != WallDrawMode.Rect
                        && wallDrawMode != WallDrawMode.Stairs));

        DrawRectangleDragHandler drawRectangleDragHandler = new DrawRectangleDragHandler(this, this, plan, appSettings,
                magnifierView,
                guidingLines,
                (actionMode == PlanActionMode.Draw
                        && wallDrawMode == WallDrawMode.Rect));

        SelectBreakthroughDragHandler selectBreakthroughDragHandler = new SelectBreakthroughDragHandler(this, plan,
                (actionMode == PlanActionMode.BreakThrough
                        || actionMode == PlanActionMode.Select) && plan.isQuickSketch()
        );

        DrawNoteTapHandler drawNoteTapHandler = new DrawNoteTapHandler(this, getContext(), plan, actionMode == PlanActionMode.Note);
        SelectNoteTapHandler selectNoteTapHandler = new SelectNoteTapHandler(this, plan, (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note), (DeviceUtils.isTablet(getContext()) ? 0.5f : 1.5f));
        DrawStairTapHandler drawStairTapHandler = new DrawStairTapHandler(plan, this, wallDrawMode == WallDrawMode.Stairs);
        SelectPlanObjectTapHandler selectPlanObjectTapHandler = new SelectPlanObjectTapHandler(this, plan);
        SelectWallTapHandler selectWallTapHandler = new SelectWallTapHandler(this, plan,
                actionMode == PlanActionMode.Select ||
                        (actionMode == PlanActionMode.Measure && measureMode != MeasureMode.Point2Point && measureMode != MeasureMode.Angle) ||
                        (wallDrawMode == WallDrawMode.Line || wallDrawMode == WallDrawMode.Rect));

        SelectMeasureLineTapHandler selectMeasureLineTapHandler = new SelectMeasureLineTapHandler(this, plan, (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Point2Point));
        SelectPlanAngleTapHandler selectPlanAngleTapHandler = new SelectPlanAngleTapHandler(this, plan, (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Angle));

        DrawPolygonTapHandler drawPolygonTapHandler = new DrawPolygonTapHandler(this, plan, appSettings, (actionMode == PlanActionMode.Draw && wallDrawMode == WallDrawMode.Polygon));

        BreakthroughTapHandler breakthroughTapHandler = new BreakthroughTapHandler(plan, this, (actionMode == PlanActionMode.BreakThrough
                || actionMode == PlanActionMode.Select) && plan.isQuickSketch(), getContext(), actionMode == PlanActionMode.Select && plan.isQuickSketch());

        // Handlers are added in a fixed sequence, and State receives both lists in this order.
        // Changing the order changes the sequence State sees them in.
        List<IDragHandler> iDragHandlers = new ArrayList<>();
        iDragHandlers.add(selectNoteDragHandler);
        iDragHandlers.add(stairsDragHandler);
        iDragHandlers.add(drawWallDragHandler);
        iDragHandlers.add(drawRectangleDragHandler);
        iDragHandlers.add(selectBreakthroughDragHandler);
        iDragHandlers.add(selectWallDragHandler);
        iDragHandlers.add(selectMeasureLineDragHandler);
        iDragHandlers.add(selectPlanDragHandler);

        List<ITapHandler> iTapHandlers = new ArrayList<>();
        iTapHandlers.add(drawPolygonTapHandler);
        iTapHandlers.add(selectNoteTapHandler);
        iTapHandlers.add(drawNoteTapHandler);
        iTapHandlers.add(selectPlanObjectTapHandler);
        iTapHandlers.add(drawStairTapHandler);
        iTapHandlers.add(breakthroughTapHandler);
        iTapHandlers.add(selectWallTapHandler);
        iTapHandlers.add(selectMeasureLineTapHandler);
        iTapHandlers.add(selectPlanAngleTapHandler);

        state = new State(iTapHandlers, iDragHandlers);

    }

    /**
     * Handler method of beginning of drag event
     *
     * @param sender the event's origin gesture detection manager
     */
    @Override
    public void onDragBegin(GestureDetector sender) {
        this.isDragStarted = true;
        translatedStart = new CGPoint();
        //Used to compare with onDrag to move object as you track
        //the finger instead of snapping
        translatedDragStart = new CGPoint();
        translatePoint(sender.getTouchStart(), translatedStart);
        // Starting both points equal makes the drag offset in onDrag zero until a handler moves
        // translatedDragStart.
        translatedDragStart.set(translatedStart);
        state.handleDragBegin(translatedStart,
                getTranslationScale(),
                constScreenScale);

        this.delegateOnDragStarted();
    }

    /**
     * Handler method of drag process in range between {@link #onDragBegin(GestureDetector)} and {@link #onDragEnd(GestureDetector)}
     *
     * @param sender the event's origin gesture detection manager
     */
    @Override
    public void onDrag(GestureDetector sender) {
        this.isDragStarted = true;
        MotionEvent currentMotion = sender.getCurrentMotionEvent();
        float x = currentMotion.getX();
        float y = currentMotion.getY();

        // Same view-to-plan mapping as translatePoint. Example: x = 300, dx = 100, scale 2,
        // constScreenScale 1.5 gives (300 - 100) / 2 * 1.5 = 150.
        float translatedX = (x - getTranslationDx()) / getTranslationScale() * constScreenScale;
        float translatedY = (y - getTranslationDy()) / getTranslationScale() * constScreenScale;

        // In metric units, drag positions are rounded to whole plan units, the same as tapped
        // positions in translatePoint.
        if (isMetricUnit()) {
            translatedX = Math.round(translatedX);
            translatedY = Math.round(translatedY);
        }

        //Difference between the start and current drag
        float translatedDiffX = translatedDragStart.x - translatedStart.x;
        float translatedDiffY = translatedDragStart.y - translatedStart.y;
        //Pass the start and the current in a finger touch movement
        state.handleDrag(sender.getCurrentMotionEvent(), translatedX + translatedDiffX, translatedY + translatedDiffY);
        Log.d("touchView", "translatedStart: " + translatedStart + " translatedDragStart" + translatedDragStart);
        invalidate();
        this.delegateOnDragging();


    }

    /**
     * Handler method of ending the drag process (started by {@link #onDragBegin(GestureDetector)} and handled
     * by {@link #onDrag(GestureDetector)} passed to state machine
     *
     * @param sender the event's origin gesture detection manager
     */
    @Override
    public void onDragEnd(GestureDetector sender) {
        // Clearing the flag lets dispatchTouchEvent feed the scale detector again.
        this.isDragStarted = false;
        state.handleDragEnd();
        this.delegateOnDragEnded();
        invalidate();
    }

    /**
     * Handler method of double tap event
     *
     * @param sender the event's origin gesture detection manager
     */
    @Override
    public void onDoubleTap(GestureDetector sender) {

    }

    /**
     * Handler method of tap event
     *
     * @param gestureDetector the event's origin gesture detection manager
     */
    @Override
    public void onTap(GestureDetector gestureDetector) {
        // A tap uses only the touch start point, mapped the same way as a drag start.
        translatedStart = new CGPoint();
        translatePoint(gestureDetector.getTouchStart(), translatedStart);
        state.handleTap(translatedStart, getTranslationScale(), constScreenScale);
        invalidate();
    }

    /**
     * Handler method of long tap event
     *
     * @param sender the event's origin gesture detection manager
     */
    @Override
    public void onLongTap(GestureDetector sender) {

    }

    /**
     * Translate point in the view coordinates to drawing coordinates in plan drawing bitmap
     *
     * @param origin      coordinates of the point in view
     * @param translation coordinates of the point in plan drawing bitmap
     */
    private void translatePoint(CGPoint origin, CGPoint translation) {
        translation.x = (origin.x - getTranslationDx()) / getTranslationScale() * constScreenScale;
        translation.y = (origin.y - getTranslationDy()) / getTranslationScale() * constScreenScale;

        // Position verification runs before metric rounding, so the rounded value is the one
        // handlers receive.
        AppSettings.verifyPosition(translation);

        if (isMetricUnit()) {
            translation.x = Math.round(translation.x);
            translation.y = Math.round(translation.y);
        }

    }

    /**
     * Delegate that allows to connect the parent classes with the current view's parts
     * Connects view's signaling the begin/end of the drag process as well as current drag values
     *
     * @param drawPlanViewDelegate the delegate to be set
     */
    public void addDrawPlanViewDelegate(DrawPlanViewDelegate drawPlanViewDelegate) {
        // A delegate already present, by equals, is not added twice. Callbacks run in registration
        // order.
        if (!drawPlanViewDelegates.contains(drawPlanViewDelegate))
            drawPlanViewDelegates.add(drawPlanViewDelegate);
    }

    /**
     * Test whether the current plan drawing view supports the deletion action
     *
     * @return <b>true</b> in case the action is supported, <b>false</b> in case the action is not supported
     */
    public boolean canDelete() {
        // A selected TextBox note makes this false even when a wall or other item is also
        // selected. Wall angles are not considered here.
        boolean returnVal = false;

        if (selectedNote != null) {
            if (selectedNote.getNoteType() != NoteType.TextBox) {
                returnVal = true;
            }
        } else {
            if (selectedWall != null || selectedNote != null || selectedPlanObject != null || selectedMeasureLine != null || selectedBreakThrough != null) {
                returnVal = true;
            }
        }

        return returnVal;
    }

    /**
     * Method sets the current plan drawing view to deselect the currently selected measure line
     */
    @Override
    public void deselectMeasureLine() {

        if (selectedMeasureLine != null) {
            selectedMeasureLine = null;
            this.delegateOnSelectedMeasureLineChanged(null);
            invalidate();
        }

    }

    /**
     * Method sets the current plan drawing view to deselect the currently selected note
     */
    @Override
    public void deselectNote() {
        if (selectedNote == null) {
            return;
        }

        NoteModel currentSelectedNote = selectedNote;

        selectedNote = null;

        invalidate();

        // The field is cleared before notifying, so delegates get (null, previous) and
        // getSelectedNote() already returns null.
        delegateOnSelectedNoteChanged(selectedNote, currentSelectedNote);
    }

    /**
     * Method sets the current plan drawing view to deselect the currently selected plan object
     */
    @Override
    public void deselectPlanObject() {
        if (selectedPlanObject == null) {
            return;
        }

        PlanObjectModel currentselectedPlanObject = selectedPlanObject;

        selectedPlanObject = null;

        invalidate();

        delegateOnSelectedPLanObjectChanged(selectedPlanObject, currentselectedPlanObject);
    }

    /**
     * Method sets the current plan drawing view to deselect the currently selected breakthrough
     */
    @Override
    public void deselectBreakthrough() {
        if (selectedBreakThrough != null) {
            // Both flags are reset on the model, so the object draws as neither selected nor
            // highlighted.
            selectedBreakThrough.isSelected = false;
            selectedBreakThrough.isHighlighted = false;
            selectedBreakThrough = null;

            this.delegateOnSelectedObjectChanged(null);
            invalidate();
        }
    }

    /**
     * Method sets the current plan drawing view to deselect the currently selected wall
     */
    @Override
    public void deselectWall() {
        if (selectedWall == null) {
            return;
        }

        WallModel selectedWallToDeselect = selectedWall;

        // The model's selected flag is cleared together with the field, keeping the two in step.
        selectedWall.setSelected(false);
        selectedWall = null;

        invalidate();

        delegateOnSelectedWallChanged(selectedWall, selectedWallToDeselect);
    }

    /**
     * Places the breakthrough object along its wall at the given position, keeping it within the wall's end points
     */
    @Override
    public void updateBreakThroughObject(ObjectModel object, CGPoint position) {
        // The object's wall must exist in the plan; getWallWithIdentifier's result is used without
        // a null check.
        WallModel wall = plan.wallsContainer.getWallWithIdentifier(object.getWallIdentifier());

        PointModel oldPoint = wall.leftOrBottomMostPoint();
        PointModel newPoint = wall.getOtherPoint(oldPoint);

        float leftReference;

        if (wall.isWallHorizontal()) {
            float diff = oldPoint.getX() - position.x;

            // The near end is clamped to half the object's width plus a 2-unit margin. With width
            // 40 and diff 10, 10 - 20 < 0 gives leftReference 22.
            if (diff - (object.getSize().getWidth() / 2.0) < 0.0) {
                leftReference = (float) (object.getSize().getWidth() / 2.0 + 2.0);
            } else {
                leftReference = diff;

                // The far end is handled here. With oldX 500, newX 300 and width 40, diff 190
                // gives position2 290. That overshoots by 10, so leftReference becomes 190 - 10 -
                // 2 = 178. A diff of 180 gives exactly 300 and is kept.
                float position2 = (float) (oldPoint.getX() - diff - (object.getSize().getWidth() / 2.0));
                if (position2 < newPoint.getX()) {
                    float breakthroughWidthDiff = newPoint.getX() - position2;
                    leftReference = leftReference - breakthroughWidthDiff - 2.0f;
                }
            }
        } else {
            // Same rule as the horizontal case, using y coordinates and still the object's width.
            float diff = oldPoint.getY() - position.y;

            if (diff - (object.getSize().getWidth() / 2.0) < 0.0) {
                leftReference = (float) (object.getSize().getWidth() / 2.0 + 2.0);
            } else {
                leftReference = diff;

                float position2 = (float) (oldPoint.getY() - diff - (object.getSize().getWidth() / 2.0));
                if (position2 < newPoint.getY()) {
                    float breakthroughWidthDiff = newPoint.getY() - position2;
                    leftReference = leftReference - breakthroughWidthDiff - 2.0f;
                }
            }
        }
        // Only the setter runs with undo registration disabled; the calculation above does not
        // touch the model.
        plan.getUndoManager().disableUndoRegistration();
        object.setLeftReferenceToWall(leftReference);
        plan.getUndoManager().enableUndoRegistration();
    }

    /**
     * Method sets the current plan drawing view to deselect previously selected {@link WallAngleModel}
     */
    @Override
    public void deselectWallAngle() {
        // getSelectedWallAngle() must not return null. The angle model is cleared in place, and
        // only when it refers to a wall.
        WallAngleModel currentSelectedWallAngle = getSelectedWallAngle();

        if (currentSelectedWallAngle.getWall() != null) {
            currentSelectedWallAngle.clear();

            delegateOnSelectedWallAngleChanged(null);
            this.invalidate();
        }
    }

    /**
     * Handler method of events when user touches the plan drawing view screen
     * via {@link #dispatchTouchEvent(MotionEvent)} to this method. Gestures are recognized
     * for dragging and scaling the view.
     *
     * @param event the event sent from the overridden {@link #dispatchTouchEvent(MotionEvent)}
     * @return <b>false</b> if touch interception is disabled, <b>true</b> otherwise
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false here also rejects ACTION_DOWN, so Android delivers the rest of that
        // gesture elsewhere, not to this view.
        if (isTouchInterceptDisabled)
            return false;
        // super.dispatchTouchEvent is never called, so OnTouchListener and onTouchEvent of this
        // view are bypassed. Every gesture goes through the custom detector.
        gestureDetector.dispatchTouchEvent(event);
        // Pinch-zoom is fed only while scaling is enabled (action mode not None) and no drag is
        // running. This keeps a one-finger drag from also scaling the plan.
        if (scalePlanRecognizerEnabled && !isDragStarted)
            scaleDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Gets plan's currently selected break-through plan item
     *
     * @return the currently selected breakthrough object
     */
    @Override
    public ObjectModel getSelectedBreakThrough() {
        return selectedBreakThrough;
    }

    /**
     * Gets plan's currently selected note item
     *
     * @return the currently selected note object
     */
    @Override
    public NoteModel getSelectedNote() {
        return selectedNote;
    }

    /**
     * Gets the currently set note type of selected note item
     *
     * @return the currently selected note type
     */
    @Override
    public NoteType getNoteType() {
        return noteType;
    }

    /**
     * Gets the currently selected wall item
     *
     * @return the currently selected wall item
     */
    @Override
    public WallModel getSelectedWall() {
        return selectedWall;
    }

    /**
     * Sets the selected note in the plan drawing view
     *
     * @param selectedNote the note to be set as selected
     */
    @Override
    public void selectNote(NoteModel selectedNote) {

        // User selected a wall and tapped on note -> deselect wall and select note.
        if (selectedNote != null && selectedWall != null) {
            // Other selections are cleared first, and each deselect fires its own delegate
            // callback before the note callback below.
            deselectWall();
        }

        // User selected a plan object and tapped on note -> deselect object and select note.
        if (this.selectedPlanObject != null) {
            // Unlike the wall and measure line checks, a plan object is cleared even when the new
            // note is null.
            deselectPlanObject();
        }

        // User selected a measure line and tapped on note -> deselect measure line and select note.
        if (selectedNote != null && selectedMeasureLine != null) {
            deselectMeasureLine();
        }

        NoteModel currentSelectedNote = this.selectedNote;

        if (this.selectedNote != selectedNote) {
            this.selectedNote = selectedNote;
            invalidate();
        }

        // Delegates are notified on every call, even when the same note is selected again.
        this.delegateOnSelectedNoteChanged(this.selectedNote, currentSelectedNote);
    }

    /**
     * Selects the breakthrough in plan drawing view
     *
     * @param breakthrough the instance of breakthrough object to be set as selected
     */
    @Override
    public void selectBreakthrough(ObjectModel breakthrough) {
        if (breakthrough == null) {
            selectedBreakThrough = null;
            return;
        }

        if (selectedBreakThrough != null) {
            if (selectedBreakThrough != breakthrough) {
                selectedBreakThrough.isSelected = false;
                selectedBreakThrough = breakthrough;
                selectedBreakThrough.isSelected = true;
                invalidate();
            } else {
                // Selecting the same breakthrough again reasserts the flag without a redraw, but
                // delegates are still notified below.
                selectedBreakThrough.isSelected = true;
            }
        } else {
            selectedBreakThrough = breakthrough;
            selectedBreakThrough.isSelected = true;
            invalidate();
        }

        this.delegateOnSelectedObjectChanged(selectedBreakThrough);
    }

    /**
     * Invalidates view's canvas
     */
    public void onInvalidate() {
        super.invalidate();
        invalidate();
    }

    /**
     * Sets the current plan actoion mode for current drawing view
     *
     * @param actionMode the action mode to be set (see {@link PlanActionMode})
     */
    @Override
    public void setActionMode(PlanActionMode actionMode) {
        // The base setter runs only on a real change. The scale flag and the state machine are
        // refreshed on every call, so calling with the same mode rebuilds the handlers.
        if (this.actionMode != actionMode) {
            super.setActionMode(actionMode);

            if (magnifierView != null) {
                magnifierView.setActionMode(actionMode);
            }
        }

        // Pinch-zoom is off only in PlanActionMode.None.
        scalePlanRecognizerEnabled = this.actionMode != PlanActionMode.None;

        createStates();
    }

    /**
     * Set whether the current view allows to intercept touch gestures
     *
     * @param disabled <b>true</b> in case the action is supported, <b>false</b> otherwise
     */
    public void setInterceptTouchDisabled(boolean disabled) {
        this.isTouchInterceptDisabled = disabled;
    }

    /**
     * Sets the measurement mode for current drawing action (calculation of point to point distance, angles)
     */
    @Override
    public void setMeasureMode(MeasureMode measureMode) {
        super.setMeasureMode(measureMode);

        // The magnifier is looked up from the parent on each call. If the parent is not a
        // ViewGroup, the earlier reference is kept. The lookup comes before createStates so
        // handlers get the current magnifier.
        if (getParent() instanceof ViewGroup) {
            magnifierView = (MagnifierView) ((ViewGroup) getParent()).findViewById(R.id.magnifier_view);
        }

        if (magnifierView != null) {
            magnifierView.setMeasureMode(measureMode);
        }

        createStates();
    }

    /**
     * Sets the plan to be drawn by this view and passes it to the magnifier view
     *
     * @param plan the application model of the plan to be set as current for drawing
     */
    @Override
    public void setPlan(PlanModel plan) {
        super.setPlan(plan);

        // As in setMeasureMode, the magnifier is refreshed before the state machine is rebuilt.
        if (getParent() instanceof ViewGroup) {
            magnifierView = (MagnifierView) ((ViewGroup) getParent()).findViewById(R.id.magnifier_view);
        }

        if (magnifierView != null) {
            magnifierView.setPlan(plan);
        }

        createStates();
    }

    /**
     * An optional setter for tweaking value for maximum height offset that controls panning plan to certain extent
     *
     * @param maxHeightOffset new maximum height offset value
     */
    public void setMaxHeightOffset(float maxHeightOffset) {
        this.maxHeightOffset = maxHeightOffset;
    }

    @Override
    public void setPolygonLastPoint(PointModel point) {
        this.polygonLastPoint = point;
    }

    @Override
    public PointModel getPolygonLastPoint() {
        return polygonLastPoint;
    }

    /**
     * The implementation of {@link PlanBaseView#setTranslation(float, float, float)} for {@link PlanDrawView} that limits plan move (translation) along x-y axis
     * Moves the view to certain place by limiting the offset to width of the currently selected plan, its height and user defined offset value
     *
     * @param scale the value of scale limited to the range of normal pinch-zoom gesture
     * @param dx    translation value along horizontal axis
     * @param dy    translation value along vertical axis
     */
    @Override
    public void setTranslation(float scale, float dx, float dy) {

        if (this.getWidth() > 0) {
            // Clamp the pan so the visible window stays inside a fixed plan area, converted from
            // millimetres to pixels. This runs only once the view has a width, i.e. after layout.
            // Before that, dx and dy pass through unchanged.
            float lowerCorner_dx = millimeterToPixel(57720) - this.getWidth();
            // maxHeightOffset widens the vertical range only. With an offset of 100, the plan can
            // be panned 100 pixels further up than the plan height alone allows.
            float lowerCorner_dy = millimeterToPixel(40800) - this.getHeight() + maxHeightOffset;
            // lower coordinates are negative.
            dx = -Math.max(0, Math.min(lowerCorner_dx, -dx));
            dy = -Math.max(0, Math.min(lowerCorner_dy, -dy));
        }

        super.setTranslation(scale, dx, dy);
        // The plan stores the clamped, positive offset and the zoom, so it reflects exactly what
        // is shown, not the requested values.
        if (this.plan != null) {
            this.plan.getContentOffset().x = -dx;
            this.plan.getContentOffset().y = -dy;
            this.plan.setZoomScale(scale);
        }
    }

    /**
     * Scale begin event
     */
    @Override
    public void onScaleBegin() {

    }

    @Override
    public void onScaleBegin(Context context) {
        // Tool visibility is switched off for the length of a pinch and restored in onScaleEnd,
        // only when the context is a ThermalActivity.
        if (context instanceof ThermalActivity) {
            if (context != null) {
                ((ThermalActivity) context).disableToolVisibility();
            }
        }
    }

    /**
     * Scale end event
     */
    @Override
    public void onScaleEnd() {

    }

    @Override
    public void onScaleEnd(Context context) {
        if (context instanceof ThermalActivity) {
            if (context != null) {
                ((ThermalActivity) context).enableToolVisibility();
            }
        }
    }

    @Override
    public void setWallDrawMode(WallDrawMode wallDrawMode) {
        // As with setActionMode, the handlers are rebuilt even when the mode is unchanged.
        if (this.wallDrawMode != wallDrawMode) {
            super.setWallDrawMode(wallDrawMode);
        }

        createStates();
    }

    /**
     * Propagates do scrolling event to delagates
     *
     * @param scale the zoom scale
     */
    @Override
    public void delegateDoScrolling(float scale) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.doScrolling(scale);
        }
    }

    /**
     * Propagates end scrolling event to delagates
     *
     * @param scale the zoom scale
     */
    @Override
    public void delegateEndScrolling(float scale) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.endScrolling(scale);
        }
    }

    /**
     * Propagates drag end event on delagates
     */
    private void delegateOnDragEnded() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onDragEnded();
        }
    }

    /**
     * Propagates touch strated event with information of enabling/disabling of this action on delagates
     */
    @Override
    public void delegateOnTouchStarted(boolean isContentScrollAreaTouched) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onUserTouchEnable(isContentScrollAreaTouched);
        }
    }

    /**
     * Propagates dragging event on delagates
     */
    private void delegateOnDragging() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onDragging();
        }
    }

    /**
     * Propagates drag start event on delagates
     */
    @Override
    public void delegateOnDragStarted() {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onDragStarted();
        }
    }

    /**
     * Propagates selected measureline changed event on delagates
     */
    private void delegateOnSelectedMeasureLineChanged(MeasureLineModel selectedMeasureLine) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedMeasureLineChanged(selectedMeasureLine);
        }
    }

    /**
     * Propagates selected note changed event on its delagates
     */
    private void delegateOnSelectedNoteChanged(NoteModel selectedNote, NoteModel selectedPreviousNote) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedNoteChanged(selectedNote, selectedPreviousNote);
        }
    }

    /**
     * Propagates selected plan object changed event its delagates
     */
    private void delegateOnSelectedPLanObjectChanged(PlanObjectModel selectedPlanObject, PlanObjectModel selectedPreviousPlanObject) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedPlanObjectChanged(selectedPlanObject, selectedPreviousPlanObject);
        }
    }

    /**
     * Propagates selected breakthrough changed event on its delagates
     */
    private void delegateOnSelectedObjectChanged(ObjectModel object) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedObjectChanged(object);
        }
    }

    /**
     * Propagates selected wall angle changed event on its delagates
     */
    @Override
    public void delegateOnSelectedWallAngleChanged(WallAngleModel selectedWallAngle) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedWallAngleChanged(selectedWallAngle);
        }
    }

    /**
     * Propagates selected wall changed event on its delagates
     */
    private void delegateOnSelectedWallChanged(WallModel selectedWall, WallModel selectedPreviousWall) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.onSelectedWallChanged(selectedWall, selectedPreviousWall);
        }
    }

    /**
     * Propagates action mode changed event on its delagates
     */
    @Override
    public void delegateSetActionMode(PlanActionMode actionMode) {
        for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
            delegate.setActionMode(actionMode);
        }
    }

    /**
     * Select measure line using delegate if non-silent and notifies on changing the selected measure line
     *
     * @param selectedMeasureLine measure line model to be set as selected
     * @param silent              the flag indicating that other than this class parts are not supposed to be notify.
     */
    @Override
    public void selectMeasureLine(MeasureLineModel selectedMeasureLine, boolean silent) {
        // user selected a wall and tapped on measurement line -> deselect wall and select measurement line.
        if (selectedMeasureLine != null && selectedWall != null) {
            // silent only suppresses this method's own notification; deselectWall and deselectNote
            // still notify delegates.
            deselectWall();
        }

        // user selected a note and tapped on measurement line -> deselect note and select measurement line.
        if (selectedMeasureLine != null && selectedNote != null) {
            deselectNote();
        }

        if (this.selectedMeasureLine != selectedMeasureLine) {
            this.selectedMeasureLine = selectedMeasureLine;
            invalidate();
        }

        if (!silent) {
            this.delegateOnSelectedMeasureLineChanged(this.selectedMeasureLine);
        }
    }

    /**
     * Select plan object using delegate if non silent and notifies on changing the selected plan object
     *
     * @param selectedPlanObject plan object model to be set as selected
     * @param silent             the flag indicating that other than this class parts are not supposed to be notify
     */
    @Override
    public void selectPlanObject(PlanObjectModel selectedPlanObject, boolean silent) {
        // Selecting null only replaces the current plan object; other selections are kept.
        if (selectedPlanObject != null) {
            // User selected a wall and tapped on plan object -> deselect wall and select plan object.
            if (selectedWall != null) {
                deselectWall();
            }
            // User selected a note and tapped on plan object -> deselect note and select plan object.
            if (selectedNote != null) {
                deselectNote();
            }
        }

        PlanObjectModel currentSelectedPlanObject = this.selectedPlanObject;

        if (this.selectedPlanObject != selectedPlanObject) {
            this.selectedPlanObject = selectedPlanObject;
            invalidate();
        }

        if (!silent) {
            this.delegateOnSelectedPLanObjectChanged(this.selectedPlanObject, currentSelectedPlanObject);
        }
    }

    /**
     * Select wall using delegate if non silent and notifies on changing the selected wall
     *
     * @param selectedWall wall model to be set as selected
     * @param silent       the flag indicating that other than this class parts are not supposed to be notify
     */
    @Override
    public void selectWall(WallModel selectedWall, boolean silent) {
        // A non-null wall clears every other kind of selection, each with its own delegate
        // callback.
        if (selectedWall != null) {
            // User selected note and tapped on wall -> deselect note and select wall.
            if (this.selectedNote != null) {
                deselectNote();
            }

            if (this.selectedPlanObject != null) {
                deselectPlanObject();
            }

            if (selectedMeasureLine != null) {
                deselectMeasureLine();
            }

            if (selectedBreakThrough != null) {
                deselectBreakthrough();
            }


        }

        WallModel currentlySelectedWall = getSelectedWall();

        // The model's selected flag follows the field: the old wall is cleared and the new one
        // set. Selecting the same wall again only reasserts the flag, without a redraw.
        if (this.selectedWall != selectedWall) {
            if (this.selectedWall != null) {
                this.selectedWall.setSelected(false);
            }

            this.selectedWall = selectedWall;
            if (this.selectedWall != null) {
                this.selectedWall.setSelected(true);
            }

            invalidate();
        } else if (this.selectedWall != null) {
            this.selectedWall.setSelected(true);
        }

        if (!silent) {
            this.delegateOnSelectedWallChanged(this.selectedWall, currentlySelectedWall);
        }
    }

}
