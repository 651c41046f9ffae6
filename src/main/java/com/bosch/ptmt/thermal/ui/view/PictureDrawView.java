/*
 * Provides the interactive drawing surface for a picture, turning raw touch events into picture
 * coordinates, clamping them and routing drags and taps to a State built from mode-specific tap
 * and drag handlers. Selections of lines, rectangles, circle markers, angles, highlighters and
 * notes live in base-class fields: picking a note clears the shape selections, and picking a shape
 * clears the note. Registered DrawPlanViewDelegate listeners hear about every selection, drag,
 * touch and scroll change. setPlan should run before touch handling, since it supplies the undo
 * manager, the magnifier and, for thermal pictures, the rectangle that limits drags. setActionMode
 * rebuilds the handler State on every call. Measurement fields start from the GLM controller's
 * last values and feed the remote commands this view sends.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.impl.GLMDeviceController;
import com.bosch.ptmt.thermal.enums.AngleTypeSelection;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.WallDrawMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.ui.activity.PictureActivity;
import com.bosch.ptmt.thermal.ui.activity.ThermalActivity;
import com.bosch.ptmt.thermal.ui.gesturehandling.GestureDetector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IHighlighterObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPictureObjectSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IScrollable;
import com.bosch.ptmt.thermal.ui.gesturehandling.ITapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IUserTouchEnabled;
import com.bosch.ptmt.thermal.ui.gesturehandling.State;
import com.bosch.ptmt.thermal.ui.gesturehandling.common.ScaleListener;
import com.bosch.ptmt.thermal.ui.gesturehandling.common.SelectPlanDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.highlighter.DrawHighlighterDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.highlighter.SelectHighlighterDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.highlighter.SelectHighlighterTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.note.DrawNoteTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.note.SelectNoteDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.note.SelectNoteTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.picture.DrawAngleDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.picture.DrawLineDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.picture.DrawPictureRectangleDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.picture.SelectAngleDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.picture.SelectLineDragHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.picture.SelectPictureObjectTapHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.picture.SelectRectangleDragHandler;
import com.bosch.ptmt.thermal.ui.selector.INoteSelector;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.RemoteControlCommandsUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.util.ArrayList;
import java.util.List;

public class PictureDrawView extends PictureBaseView implements GestureDetector.OnGestureDetectorListener, INoteSelector, IPictureObjectSelector, IUserTouchEnabled, IHighlighterObjectSelector, IScrollable {

    /**
     * Mode to send back on a tap release; sendCommandToGLM stores the current mode here before
     * sending another, and setMeasurementMode leaves it alone while isSendCommand is true.
     */
    private int previousMeasurementType = 0;
    /**
     * Current measurement mode, seeded in init from the GLM controller and changed through
     * setMeasurementMode; defaults to 0 when no controller is available.
     */
    private int measurementType = 0;
    private int referenceLevel = 0;
    private int angleReferenceLevel = 0;
    /**
     * Custom gesture detector that calls back into onDrag, onTap and the related methods; it is
     * also passed to SelectPlanDragHandler.
     */
    private GestureDetector gestureDetector;
    /**
     * True between onDragBegin and onDragEnd; dispatchTouchEvent uses it to keep pinch scaling
     * from running during a drag.
     */
    boolean isDragStarted;
    private UndoManager undoManager;
    private GLMMagnifierView magnifierView;
    private ScaleGestureDetector scaleDetector;
    private android.view.GestureDetector doubleTapGestureDetector;
    /**
     * Set in setActionMode to true for every mode except None; it gates whether touch events reach
     * the scale detector.
     */
    private boolean scalePlanRecognizerEnabled;
    /**
     * Current finger position in picture coordinates. dispatchTouchEvent replaces it with a fresh
     * point on every event, and drag callbacks fill it in.
     */
    private CGPoint translatedPosition;
    /**
     * Drag origin that handlers may move through setTranslatedDragStart; its offset from
     * translatedStart is added to every drag position in onDrag.
     */
    private CGPoint translatedDragStart;
    /**
     * Clamped picture position where the current drag or tap began.
     */
    private CGPoint translatedStart;
    private State state;
    private ArrayList<DrawPlanViewDelegate> drawPlanViewDelegates;
    /**
     * Screen-sized bounds that drags on thermal pictures must stay inside; computed once in
     * setThermalShapeRect and left null for other pictures.
     */
    private RectF shapeLimitRect = null;
    /**
     * Extra width added to the scrollable range in getMaxSize.
     */
    private float maxWidthOffset = 0;
    /**
     * When true, dispatchTouchEvent returns false right away, so this view handles no touches.
     */
    private boolean isTouchInterceptDisabled;

    public PictureDrawView(Context context) {
        super(context);
        init(context);
    }

    public PictureDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PictureDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Rebuilds every tap and drag handler from the current plan, action mode, wall draw mode and
     * magnifier, then swaps in a new State. Each handler's boolean argument says whether it is
     * active in the current mode; for example, the line drawer is active only when actionMode is
     * Draw and wallDrawMode is Line. Because it reads plan and magnifierView, calling it before
     * setPlan hands the handlers null values. Each call replaces the previous handlers completely.
     */
    public void createStates() {
        DrawLineDragHandler drawLineDragHandler = new DrawLineDragHandler(this, this, appSettings, plan, magnifierView, (actionMode == PlanActionMode.Draw && wallDrawMode == WallDrawMode.Line));
        DrawPictureRectangleDragHandler drawPictureRectangleDragHandler = new DrawPictureRectangleDragHandler(this, this, appSettings, plan, magnifierView, (actionMode == PlanActionMode.Rectangle && wallDrawMode == WallDrawMode.Rect) || wallDrawMode == WallDrawMode.Circle);
        DrawHighlighterDragHandler drawHighlighterDragHandler = new DrawHighlighterDragHandler(this, this, appSettings, plan, magnifierView, (actionMode == PlanActionMode.Highlighter && wallDrawMode == WallDrawMode.Highlighter));
        DrawAngleDragHandler drawAngleDragHandler = new DrawAngleDragHandler(this, this, appSettings, plan, magnifierView, actionMode == PlanActionMode.Angle && wallDrawMode == WallDrawMode.Angle);
        // The note drag and tap handlers get 0.5 on tablets and 1.5 on other devices.
        SelectNoteDragHandler selectNoteDragHandler = new SelectNoteDragHandler(this, plan, DeviceUtils.isTablet(getContext()) ? 0.5f : 1.5f, (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note));
        SelectLineDragHandler selectLineDragHandler = new SelectLineDragHandler(this, plan, magnifierView, getContext());
        SelectHighlighterDragHandler selectHighlighterDragHandler = new SelectHighlighterDragHandler(this, plan, magnifierView, getContext());
        SelectRectangleDragHandler selectRectangleDragHandler = new SelectRectangleDragHandler(this, plan, magnifierView, getContext());
        SelectAngleDragHandler selectAngleDragHandler = new SelectAngleDragHandler(this, plan, magnifierView, getContext());
        SelectPlanDragHandler selectPlanDragHandler = new SelectPlanDragHandler(plan, this, gestureDetector, true);
        DrawNoteTapHandler drawNoteTapHandler = new DrawNoteTapHandler(this, getContext(), plan, (actionMode == PlanActionMode.Note));
        SelectNoteTapHandler selectNoteTapHandler = new SelectNoteTapHandler(this, plan, ((actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note)), (DeviceUtils.isTablet(getContext())) ? 0.5f : 1.5f);
        SelectPictureObjectTapHandler selectPictureObjectTapHandler = new SelectPictureObjectTapHandler(this, plan, (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Draw || actionMode == PlanActionMode.Rectangle || actionMode == PlanActionMode.Angle || actionMode == PlanActionMode.Circle));
        SelectHighlighterTapHandler selectHighlighterTapHandler = new SelectHighlighterTapHandler(this, plan, (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Highlighter));


        // Drag handlers go to State in this order: drawing handlers first, then selection
        // handlers, with plan panning last.
        List<IDragHandler> drags = new ArrayList<IDragHandler>();
        drags.add(drawLineDragHandler);
        drags.add(drawPictureRectangleDragHandler);
        drags.add(drawHighlighterDragHandler);
        drags.add(drawAngleDragHandler);
        drags.add(selectNoteDragHandler);
        drags.add(selectLineDragHandler);
        drags.add(selectHighlighterDragHandler);
        drags.add(selectRectangleDragHandler);
        drags.add(selectAngleDragHandler);
        drags.add(selectPlanDragHandler);

        // Tap handlers go to State with note selection ahead of note creation, followed by shape
        // and highlighter selection.
        List<ITapHandler> taps = new ArrayList<ITapHandler>();
        taps.add(selectNoteTapHandler);
        taps.add(drawNoteTapHandler);
        taps.add(selectPictureObjectTapHandler);
        taps.add(selectHighlighterTapHandler);
        state = new State(taps, drags);
    }

    @Override
    public CGPoint getTranslatedDragStart() {
        return translatedDragStart;
    }

    /**
     * Maps the current touch into picture space with (screen - translation) / scale *
     * constScreenScale; with x = 300, dx = -100, scale 2 and constScreenScale 3, xc = 400 / 2 * 3
     * = 600. In metric units xc and yc are rounded, but translatedPosition keeps the unrounded
     * value and is clamped by verifyPosition.
     */
    @Override
    public void onDrag(GestureDetector gestureDetector) {
        MotionEvent event = gestureDetector.getCurrentMotionEvent();
        float x = event.getX();
        float y = event.getY();
        float xc = (x - getTranslationDx()) / getTranslationScale() * constScreenScale;
        float yc = (y - getTranslationDy()) / getTranslationScale() * constScreenScale;
        if(isMetricUnit()){
            xc = Math.round(xc);
            yc = Math.round(yc);

        }
        translatedPosition.set((x - getTranslationDx()) / getTranslationScale() * constScreenScale, (y - getTranslationDy()) / getTranslationScale() * constScreenScale);
        // Offset a handler may have applied to the drag origin; it stays zero until something
        // calls setTranslatedDragStart, because onDragBegin sets both points to the same value.
        float dx = (translatedDragStart.x - translatedStart.x);
        float dy = (translatedDragStart.y - translatedStart.y);
        xc += dx;
        yc += dy;
        verifyPosition(translatedPosition);
        // Non-thermal pictures always forward the drag. Thermal pictures forward it only when the
        // offset point lies inside shapeLimitRect; otherwise the movement is dropped, but the view
        // still redraws and listeners still get onDragging.
        if( (shapeLimitRect != null && plan.isThermalPicture() && shapeLimitRect.contains(xc, yc)) || !plan.isThermalPicture())
            state.handleDrag(gestureDetector.getCurrentMotionEvent(), xc, yc);

        invalidate();
        delegateOnDragging();

    }

    /**
     * Starts a drag by creating fresh start points, converting the touch to clamped picture
     * coordinates and recording it as both the drag start and the drag origin. Listeners are told
     * a touch started before State.handleDragBegin runs, and onDragStarted fires after it.
     */
    @Override
    public void onDragBegin(GestureDetector gestureDetector) {
        isDragStarted = true;
        this.translatedStart = new CGPoint();
        this.translatedDragStart = new CGPoint();
        float x = gestureDetector.getCurrentMotionEvent().getX();
        float y = gestureDetector.getCurrentMotionEvent().getY();
        translatedPosition.set((x - getTranslationDx()) / getTranslationScale() * constScreenScale, (y - getTranslationDy()) / getTranslationScale() * constScreenScale);
        verifyPosition(translatedPosition);
        translatedStart.set(translatedPosition);
        translatedDragStart.set(translatedStart);
        delegateOnTouchStarted(true);
        state.handleDragBegin(translatedPosition, getTranslationScale(), constScreenScale);
        delegateOnDragStarted();
    }

    /**
     * Clears the drag flag so pinch scaling can resume, then tells listeners the touch ended, lets
     * State finish the drag and sends onDragEnded before redrawing.
     */
    @Override
    public void onDragEnd(GestureDetector gestureDetector) {
        isDragStarted = false;
        delegateOnTouchStarted(false);
        state.handleDragEnd();
        delegateOnDragEnded();
        invalidate();
    }

    /**
     * Converts the gesture's touch-start point, not the current event, into clamped picture
     * coordinates, stores it in translatedStart and passes it to the tap handlers with the current
     * scales.
     */
    @Override
    public void onTap(GestureDetector gestureDetector) {
        this.translatedStart = new CGPoint();
        translatedStart.set(gestureDetector.getTouchStart());
        translatedStart.x = (translatedStart.x - getTranslationDx()) / getTranslationScale() * constScreenScale;
        translatedStart.y = (translatedStart.y - getTranslationDy()) / getTranslationScale() * constScreenScale;
        verifyPosition(translatedStart);
        state.handleTap(translatedStart, getTranslationScale(), constScreenScale);
        invalidate();
    }

    @Override
    public void onLongTap(GestureDetector gestureDetector) {
    }

    /**
     * Zooms to a fixed 1.15 scale with offsets of -50 and -100; setTranslation clamps these to the
     * scrollable range when the view has a height, and listeners then get doScrolling.
     */
    @Override
    public void onDoubleTap(GestureDetector gestureDetector) {
        setTranslation(1.15f, -50, -100);
        delegateDoScrolling(1.15f);
    }

    @Override
    public int getMeasurementType(){
        return measurementType;
    }

    @Override
    public CGPoint getTranslatedPosition() {
        return translatedPosition;
    }

    @Override
    public UndoManager getUndoManager() {
        return this.undoManager;
    }

    /**
     * Adds a listener only once; listeners are notified in the order they were added.
     */
    public void addDrawPlanViewDelegate(DrawPlanViewDelegate drawPlanViewDelegate) {
        if (!drawPlanViewDelegates.contains(drawPlanViewDelegate)) {
            drawPlanViewDelegates.add(drawPlanViewDelegate);
        }
    }

    private void delegateOnSelectedNoteChanged(NoteModel selectedNote, NoteModel previousSelectedNote) {
        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.onSelectedNoteChanged(selectedNote, previousSelectedNote);
        }
    }

    @Override
    public NoteModel getSelectedNote() {
        return this.selectedNote;
    }

    @Override
    public NoteType getNoteType() {
        return this.noteType;
    }

    @Override
    public WallLineModel getSelectedWallLine() {
        return this.selectedLineModel;
    }

    /**
     * A non-null note first clears every other shape selection; passing null only clears the note.
     * Listeners get onSelectedNoteChanged even when the note did not change, with the new and
     * previous selections.
     */
    @Override
    public void selectNote(NoteModel noteModel) {
        if (noteModel != null)
            deselectObjectModels();
        if (noteModel != null && selectedAngleModel != null)
            deselectWallAngle();
        if (noteModel != null && selectedLineModel != null)
            deselectWallLines();
        if (noteModel != null && selectedRectModel != null)
            deselectWallRect();
        // Both this check and the one below test selectedHighlighterModel, so a selected
        // highlighter leads to deselectWallRect and then deselectHighlighters.
        if (noteModel != null && selectedHighlighterModel != null)
            deselectWallRect();
        if (noteModel != null && selectedCircleMarkerModel != null)
            deselectCirlceMarker();
        if (noteModel != null && selectedHighlighterModel != null)
            deselectHighlighters();

        // The previous selection is taken before the field is overwritten so listeners receive
        // both values.
        NoteModel previousSelection = selectedNote;
        if (selectedNote != noteModel) {
            selectedNote = noteModel;
            invalidate();
        }
        delegateOnSelectedNoteChanged(selectedNote, previousSelection);
    }

    @Override
    public WallRectModel getSelectedWallRect() {
        return selectedRectModel;
    }

    /**
     * True when a line, rectangle or angle is selected; notes, highlighters and circle markers are
     * not counted.
     */
    public boolean isShapeSelected() {
        return getSelectedWallLine() != null || getSelectedWallRect() != null || getSelectedAngleModel() != null;
    }

    /**
     * Consumes every touch unless touch interception is disabled. A new translatedPosition is
     * created for each event before the gesture detector runs, so handlers that kept the old point
     * no longer see it change.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isTouchInterceptDisabled) {
            return false;
        }
        translatedPosition = new CGPoint();
        this.gestureDetector.dispatchTouchEvent(ev);
        // Pinch scaling runs only in modes other than None and never during a drag.
        if (scalePlanRecognizerEnabled && !isDragStarted)
            this.scaleDetector.onTouchEvent(ev);

        return true;
    }

    /**
     * Returns the disabled flag itself, so true means dispatchTouchEvent ignores touches.
     */
    public boolean isInterceptTouchAllow() {
        return isTouchInterceptDisabled;
    }

    public void removeDrawPlanViewDelegate(DrawPlanViewDelegate drawPlanViewDelegate) {
        drawPlanViewDelegates.remove(drawPlanViewDelegate);
    }

    @Override
    public void onScaleBegin(Context context) {
        delegateOnTouchStarted(true);
    }

    @Override
    public void onScaleEnd(Context context) {
        delegateOnTouchStarted(false);
    }

    /**
     * The base class and magnifier are updated only when the mode changes. The scale flag and the
     * handler State are refreshed on every call, so calling it again with the same mode still
     * rebuilds all handlers.
     */
    @Override
    public void setActionMode(PlanActionMode mode) {
        if (this.actionMode != mode) {
            super.setActionMode(mode);
            if (magnifierView != null) {
                magnifierView.setActionMode(mode);
            }
        }
        scalePlanRecognizerEnabled = (actionMode != PlanActionMode.None);
        createStates();
    }

    public void setInterceptTouchDisabled(boolean isTouchInterceptDisabled) {
        this.isTouchInterceptDisabled = isTouchInterceptDisabled;
    }

    /**
     * Takes the undo manager from the plan and looks up the magnifier among the parent's children
     * by id, which works only once this view is attached to a ViewGroup. Thermal pictures hide the
     * magnifier and get a drag-limit rectangle.
     */
    @Override
    public void setPlan(PictureModel plan) {
        super.setPlan(plan);
        this.undoManager = plan.getUndoManager();

        ViewParent viewParent = getParent();
        if (viewParent instanceof ViewGroup) {
            magnifierView = (GLMMagnifierView) ((ViewGroup) viewParent).findViewById(R.id.magnifier_glm_view);
        }
        if (magnifierView != null) {
            magnifierView.setPicture(plan, getContext());
            if (plan.isThermalPicture()) {
                magnifierView.setVisibility(GONE);
            }
        }
        setThermalShapeRect();

    }

    @Override
    public void makeCanvasVisible() {
        super.makeCanvasVisible();
    }

    @Override
    public RectF getShapeLimitRect() {
        return this.shapeLimitRect;
    }

    /**
     * Computes the limit rectangle only once, for thermal pictures. The scale factor is the
     * display's short side / 640, and in portrait the band is centered vertically. On a 1080 x
     * 1920 portrait screen that is not a landscape-headed tablet, marginOffset = 1.6875 and
     * topMargin = 960 - 405 = 555, giving (0, 555, 1080, 1365). In landscape, topMargin is 0.
     */
    private void setThermalShapeRect() {
        if (plan.isThermalPicture() && shapeLimitRect == null) {
            Point point = new Point();
            DeviceUtils.getDisplaySizeBasedOnOrientation(getContext(), point);
            float marginOffset = (DeviceUtils.isLandscapeHeadedTab(getContext()) ? point.y : point.x) / 640f;
            float topMargin = DeviceUtils.isLandscape(getContext()) ? 0 : (DeviceUtils.isLandscapeHeadedTab(getContext()) ? point.x : point.y) / 2f - (480 * marginOffset) / 2;
            shapeLimitRect = new RectF(0, topMargin, (DeviceUtils.isLandscapeHeadedTab(getContext()) ? point.y : point.x), (DeviceUtils.isLandscapeHeadedTab(getContext()) ? point.x : point.y) - topMargin);
        }
    }

    /**
     * Clamps offsets into the scrollable range before applying them, but only when the view
     * already has a height. Offsets are kept as non-positive numbers no larger in magnitude than
     * getMaxSize. At scale 2 with width 1000 and no extra offset, dx = -1500 becomes -1000 and dx
     * = 50 becomes 0. The clamped values are then stored in the plan as a positive content offset
     * along with the zoom scale.
     */
    @Override
    public void setTranslation(float scale, float dx, float dy) {

        int height = getHeight();
        if (height > 0) {
            CGPoint maxSize = getMaxSize(scale);

            dx = -Math.max(0, Math.min(maxSize.x, -dx));
            dy = -Math.max(0, Math.min(maxSize.y, -dy));

            if (dx != 0 || dy != 0 || scale > 1) {
                super.setTranslation(scale, dx, dy);
            } else {
                super.setTranslation(scale, dx, dy);
            }

        } else {
            super.setTranslation(scale, dx, dy);
        }

        if (plan != null) {
            plan.getContentOffset().x = -dx;
            plan.getContentOffset().y = -dy;
            plan.setZoomScale(scale);
        }
    }

    /**
     * Scrollable range for a zoom level: (scale - 1) times the view size plus the extra offsets.
     * At scale 1 only the offsets remain, and at scale 3 on a 1000-wide view it is 2000 +
     * maxWidthOffset.
     */
    @Override
    public CGPoint getMaxSize(float scale) {
        float maxWidth = (scale - 1) * getWidth() + maxWidthOffset;
        float maxHeight = (scale - 1) * getHeight() + maxHeightOffset;
        return new CGPoint(maxWidth, maxHeight);

    }

    public void setMaxWidhtOffset(float maxWidhtOffset) {
        this.maxWidthOffset = maxWidhtOffset;
    }

    @Override
    public void delegateDoScrolling(float scale) {
        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.doScrolling(scale);
        }
    }

    @Override
    public void onScaleBegin() {
        delegateOnTouchStarted(true);
    }

    @Override
    public void onScaleEnd() {
        delegateOnTouchStarted(false);
    }

    @Override
    public void delegateEndScrolling(float scale) {
        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.endScrolling(scale);
        }
    }

    private void delegateOnDragEnded() {
        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.onDragEnded();
        }
    }

    @Override
    public void delegateOnTouchStarted(boolean status) {
        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.onUserTouchEnable(status);
        }
    }

    private void delegateOnDragging() {
        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.onDragging();
        }
    }

    @Override
    public void delegateOnDragStarted() {
        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.onDragStarted();
        }
    }

    /**
     * Action-mode changes are forwarded to listeners only when the view is not hosted by a
     * ThermalActivity.
     */
    @Override
    public void delegateSetActionMode(PlanActionMode mode) {
        if (!(getContext() instanceof ThermalActivity))
            for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
                drawPlanViewDelegate.setActionMode(mode);
            }
    }

    @Override
    public void setTranslatedDragStart(CGPoint translatedDragStart) {
        this.translatedDragStart = translatedDragStart;
    }

    /**
     * Clears all shape selections and sets the static flag on PictureActivity.
     */
    @Override
    public void showNoteDialog(boolean show) {
        deselectObjectModels();
        PictureActivity.showNoteDialog = show;
    }

    /**
     * Touch tolerance in picture units, which works out to 18 * constScreenScale +
     * sqrt(translation scale). With scale 4 and constScreenScale 1, the inner scale is 0.5, the
     * distance is 9 and the result is (9 + 1) / 0.5 = 20.
     */
    @Override
    public float getMaxDistance() {
        float scale = (float) (1.0 / Math.sqrt(getTranslationScale()));
        float mDistanceTouchY = 18 * constScreenScale;
        mDistanceTouchY *= scale;
        return (mDistanceTouchY + 1) / scale;
    }

    /**
     * After listeners are told the tap was released, the remembered previous measurement mode is
     * sent as a remote command along with both reference levels.
     */
    @Override
    public void delegateOnViewTapRelease() {

        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.onViewSpaceTapRelease();
        }

        RemoteControlCommandsUtils.sendCommand(ThermalApp.getActivity(), 1, true,
                false, getPreviousMeasurementMode(), referenceLevel, angleReferenceLevel);

    }

    /**
     * Each selected kind is marked unselected and then cleared through its deselect method, which
     * sets the field to null. The listener call that follows therefore receives null. Angles also
     * have their side selection reset to None. The view redraws once at the end.
     */
    @Override
    public void deselectObjectModels() {
        if (selectedLineModel != null) {
            selectedLineModel.setSelected(false);
            deselectWallLines();
            delegateOnSelectedWallChanged(selectedLineModel);
        }
        if (selectedHighlighterModel != null) {
            selectedHighlighterModel.setSelected(false);
            deselectHighlighters();
            delegateOnSelectedHighlighterChanged(selectedHighlighterModel);
        }
        if (selectedRectModel != null) {
            selectedRectModel.setSelected(false);
            deselectWallRect();
            delegateOnSelectedWallRectChanged(selectedRectModel);
        }

        if (selectedCircleMarkerModel != null) {
            selectedCircleMarkerModel.setSelected(false);
            deselectCirlceMarker();
            delegateOnSelectedCircleMarkerChanged(selectedCircleMarkerModel);
        }
        if (selectedAngleModel != null) {
            selectedAngleModel.setSelected(false);
            selectedAngleModel.setSideSelection(AngleTypeSelection.None);
            deselectWallAngle();
            delegateOnSelectedWallAngleChanged(selectedAngleModel);
        }
        invalidate();
    }

    /**
     * The old line is unselected and the new one selected only when the choice changes, and a
     * non-null line also clears any selected note. Listeners are told in every case. The
     * highlighter, rectangle, circle-marker and angle selectors below follow the same pattern.
     */
    @Override
    public void selectLineModel(WallLineModel wallLineModel) {
        if (selectedLineModel != wallLineModel) {
            if (selectedLineModel != null)
                selectedLineModel.setSelected(false);
            selectedLineModel = wallLineModel;
            if (selectedLineModel != null)
                selectedLineModel.setSelected(true);
            if (wallLineModel != null && selectedNote != null) {
                deselectNote();
            }
            invalidate();
        }
        delegateOnSelectedWallChanged(selectedLineModel);
    }

    @Override
    public void selectHighlighter(HighlighterModel highlighter) {
        if (selectedHighlighterModel != highlighter) {
            if (selectedHighlighterModel != null)
                selectedHighlighterModel.setSelected(false);
            selectedHighlighterModel = highlighter;
            if (selectedHighlighterModel != null)
                selectedHighlighterModel.setSelected(true);
            if (highlighter != null && selectedNote != null) {
                deselectNote();
            }
            invalidate();
        }
        delegateOnSelectedHighlighterChanged(selectedHighlighterModel);
    }

    @Override
    public void selectedRectModel(WallRectModel wallRectModel) {
        if (selectedRectModel != wallRectModel) {
            if (selectedRectModel != null)
                selectedRectModel.setSelected(false);
            selectedRectModel = wallRectModel;
            if (selectedRectModel != null)
                selectedRectModel.setSelected(true);
            if (wallRectModel != null && selectedNote != null) {
                deselectNote();
            }
            invalidate();
        }
        delegateOnSelectedWallRectChanged(selectedRectModel);
    }

    @Override
    public void setSelectedCircleMarkerModel(WallRectModel wallRectModel) {
        if (selectedCircleMarkerModel != wallRectModel) {
            if (selectedCircleMarkerModel != null)
                selectedCircleMarkerModel.setSelected(false);
            selectedCircleMarkerModel = wallRectModel;
            if (selectedCircleMarkerModel != null)
                selectedCircleMarkerModel.setSelected(true);
            if (wallRectModel != null && selectedNote != null) {
                deselectNote();
            }
            invalidate();
        }
        delegateOnSelectedCircleMarkerChanged(selectedCircleMarkerModel);
    }

    /**
     * Works through the base-class accessors for the angle field instead of reading it directly.
     */
    @Override
    public void selectedAngleModel(WallDrawAngleModel wallAngelModel) {
        if (getSelectedAngleModel() != wallAngelModel) {
            if (getSelectedAngleModel() != null)
                getSelectedAngleModel().setSelected(false);

            setSelectedAngleModel(wallAngelModel);
            if (getSelectedAngleModel() != null)
                getSelectedAngleModel().setSelected(true);

            if (wallAngelModel != null && selectedNote != null) {
                deselectNote();
            }
            invalidate();
        }
        delegateOnSelectedWallAngleChanged(getSelectedAngleModel());
    }

    private void delegateOnSelectedWallChanged(WallLineModel wallLineModel) {
        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.onSelectedWallLineChanged(wallLineModel);
        }
    }

    private void delegateOnSelectedHighlighterChanged(HighlighterModel highlighter) {
        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.onSelectedHighlighterChanged(highlighter);
        }
    }

    private void delegateOnSelectedWallRectChanged(WallRectModel wallRectModel) {
        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.onSelectedWallRectChanged(wallRectModel);
        }
    }

    private void delegateOnSelectedCircleMarkerChanged(WallRectModel wallRectModel) {
        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.onSelectedCircleMarkerChanged(wallRectModel);
        }
    }

    private void delegateOnSelectedWallAngleChanged(WallDrawAngleModel mWallAngelModel) {
        for (DrawPlanViewDelegate drawPlanViewDelegate : drawPlanViewDelegates) {
            drawPlanViewDelegate.onSelectedWallAngelChanged(mWallAngelModel);
        }
    }

    /**
     * Creates the scale and gesture detectors and the listener list. If a Bluetooth manager and
     * GLM controller are available, it copies their last measurement mode into both the current
     * and previous fields, along with the reference and angle reference levels; otherwise all four
     * stay 0.
     */
    private void init(Context context) {

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, 1, 3, context));
        gestureDetector = new GestureDetector(this);
        drawPlanViewDelegates = new ArrayList<DrawPlanViewDelegate>();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        IBTDeviceManager btDeviceManager = ThermalApp.getBTDeviceManager(ThermalApp.getActivity());

        if (btDeviceManager != null) {
            GLMDeviceController glmDeviceController = btDeviceManager.getGLMDeviceController();
            if (glmDeviceController != null) {
                previousMeasurementType = glmDeviceController.getLastMeasurementMode();
                measurementType = glmDeviceController.getLastMeasurementMode();
                referenceLevel = glmDeviceController.getReferenceLevel();
                angleReferenceLevel = glmDeviceController.getAngleReference();
            }
        }
    }

    public int getPreviousMeasurementMode() {
        return previousMeasurementType;
    }

    public void setPreviousMeasurementMode(int measurementType) {
        this.previousMeasurementType = measurementType;
    }

    /**
     * While a command this view sent is pending, as marked by isSendCommand, only the current mode
     * is updated, so the mode remembered before the command survives for the tap-release command.
     */
    public void setMeasurementMode(int measurementMode) {
        if (!isSendCommand) {
            this.previousMeasurementType = measurementMode;
        }
        this.measurementType = measurementMode;
    }

    public void setReferenceLevel(final int referenceLevel) {
        this.referenceLevel = referenceLevel;
    }

    /**
     * Set by sendCommandToGLM and cleared only through setIsSendCommand; while true, it stops
     * setMeasurementMode from overwriting the previous mode.
     */
    private boolean isSendCommand = false;

    public boolean getIsSendCommand() {
        return isSendCommand;
    }

    public void setIsSendCommand(boolean status) {
        isSendCommand = status;
    }

    /**
     * Zooms the magnifier to 1.5 times the current scale and centers it on the untransformed touch
     * point, shifted by the drag offset divided by scaleFactor. The offset is then negated and
     * multiplied by the magnifier scale. It becomes visible only for non-thermal pictures, which
     * matches setPlan hiding it for thermal ones. translatedStart and translatedDragStart must
     * already be set, as onDragBegin does.
     */
    @Override
    public void showMagnifierAtPosition(float x, float y, GLMMagnifierView mMagnifierView, float scaleFactor) {
        if (mMagnifierView != null) {
            float additionalScale = 1.5f;
            float scale = getTranslationScale() * additionalScale;
            mMagnifierView.setPosition(x, y);
            // Calculate drag length
            CGSize dragSize = new CGSize(translatedDragStart.x - translatedStart.x, translatedDragStart.y - translatedStart.y);
            // Calculate drag length center point
            CGPoint dragCenter = CGPoint.Make((x - getTranslationDx()) / getTranslationScale() + dragSize.getWidth() / scaleFactor, (y - getTranslationDy()) / getTranslationScale() + dragSize.getHeight() / scaleFactor);
            // Move magnified view center to drag center
            mMagnifierView.setTranslation(scaleFactor, scale, -dragCenter.x * scale, -dragCenter.y * scale);
            if (plan != null && !plan.isThermalPicture()) {
                mMagnifierView.setVisibility(VISIBLE);
            }
        }

    }

    @Override
    public void setWallDrawMode(WallDrawMode wallDrawMode) {
        if (this.wallDrawMode != wallDrawMode) {
            super.setWallDrawMode(wallDrawMode);
        }
    }

    //Limit cursor Position within the canvas
    private void verifyPosition(CGPoint point) {
        float minX = 20;
        float maxX = 57700;
        float minY = 20;
        float maxY = 40780;
        if (point.x > maxX || point.x < minX || point.y > maxY || point.y < minY) {
            point.x = Math.max(minX, Math.min(point.x, maxX));
            point.y = Math.max(minY, Math.min(point.y, maxY));
        }
    }

    @Override
    public float verifyPositionX(float positionX){
        float minX = 20;
        float maxX = 57700;
        if (positionX > maxX || positionX < minX) {
            positionX = Math.max(minX, Math.min(positionX, maxX));
        }
        return positionX;
    }

    @Override
    public float verifyPositionY(float positionY){
        float minY = 20;
        float maxY = 40780;
        if (positionY > maxY || positionY < minY) {
            positionY = Math.max(minY, Math.min(positionY, maxY));
        }
        return positionY;
    }

    /**
     * Text-box notes can never be deleted; otherwise deletion is allowed when any note, line,
     * rectangle, angle, highlighter or circle marker is selected.
     */
    public boolean canDelete() {
        if (selectedNote != null && selectedNote.getNoteType() == NoteType.TextBox)
            return false;
        return selectedLineModel != null || selectedRectModel != null || selectedAngleModel != null
                || selectedNote != null || selectedHighlighterModel != null || selectedCircleMarkerModel != null;
    }

    /**
     * Does nothing when no note is selected; otherwise it clears the note, redraws and tells
     * listeners the selection went from the old note to null.
     */
    @Override
    public void deselectNote() {
        if (selectedNote == null) return;
        NoteModel previousSelectedNote = selectedNote;
        selectedNote = null;
        invalidate();
        delegateOnSelectedNoteChanged(selectedNote, previousSelectedNote);
    }

    /**
     * Besides dropping the selection, this resets the connected, highlighted and nearby flags on
     * every line in the plan and its end points, not just on the selected line. The rectangle,
     * circle-marker and angle versions below do the same for their own point sets.
     */
    public void deselectWallLines() {
        if (selectedLineModel != null) {
            selectedLineModel.setSelected(false);
        }
        selectedLineModel = null;
        if (plan != null) {
            for (WallLineModel lineModel : plan.getAllWallLines()) {
                lineModel.setConnected(false);
                lineModel.getStartPoint().setHighlighted(false);
                lineModel.getStartPoint().setNearby(false);
                lineModel.getEndPoint().setHighlighted(false);
                lineModel.getEndPoint().setNearby(false);
                if (lineModel.isSelected()) {
                    lineModel.setSelected(false);
                }
            }
        }
    }

    /**
     * Only the selected highlighter is touched here; no per-highlighter flags are reset.
     */
    public void deselectHighlighters() {
        if (selectedHighlighterModel != null) {
            selectedHighlighterModel.setSelected(false);
        }
        selectedHighlighterModel = null;
    }

    public void deselectWallRect() {
        if (selectedRectModel != null) {
            selectedRectModel.setSelected(false);
        }
        selectedRectModel = null;
        if (plan != null) {
            for (WallRectModel rectModel : plan.getAllWallRects()) {
                rectModel.setConnected(false);
                rectModel.getPoint1().setHighlighted(false);
                rectModel.getPoint1().setNearby(false);
                rectModel.getPoint2().setHighlighted(false);
                rectModel.getPoint2().setNearby(false);
                rectModel.getPoint3().setHighlighted(false);
                rectModel.getPoint3().setNearby(false);
                rectModel.getPoint4().setHighlighted(false);
                rectModel.getPoint4().setNearby(false);
                if (rectModel.isSelected()) {
                    rectModel.setSelected(false);
                }
            }
        }
    }

    public void deselectCirlceMarker() {
        if (selectedCircleMarkerModel != null) {
            selectedCircleMarkerModel.setSelected(false);
        }
        selectedCircleMarkerModel = null;
        if (plan != null) {
            for (WallRectModel rectModel : plan.getAllCircleMarkers()) {
                rectModel.setConnected(false);
                rectModel.getPoint1().setHighlighted(false);
                rectModel.getPoint1().setNearby(false);
                rectModel.getPoint2().setHighlighted(false);
                rectModel.getPoint2().setNearby(false);
                rectModel.getPoint3().setHighlighted(false);
                rectModel.getPoint3().setNearby(false);
                rectModel.getPoint4().setHighlighted(false);
                rectModel.getPoint4().setNearby(false);
                if (rectModel.isSelected()) {
                    rectModel.setSelected(false);
                }
            }
        }
    }

    public void deselectWallAngle() {
        if (selectedAngleModel != null) {
            selectedAngleModel.setSelected(false);
        }
        selectedAngleModel = null;
        if (plan != null) {
            for (WallDrawAngleModel model : plan.getAllWallAngles()) {
                model.setConnected(false);
                model.getPoint1().setHighlighted(false);
                model.getPoint1().setNearby(false);
                model.getPoint2().setHighlighted(false);
                model.getPoint2().setNearby(false);
                model.getPoint3().setHighlighted(false);
                model.getPoint3().setNearby(false);
                if (model.isSelected()) {
                    model.setSelected(false);
                }
            }
        }
    }

    /**
     * Marks that a command is in flight and saves the current mode as the previous one before
     * sending, so a later setMeasurementMode cannot overwrite it and the tap-release command can
     * send it back.
     */
    @Override
    public void sendCommandToGLM(int command) {
        setIsSendCommand(true);
        setPreviousMeasurementMode(measurementType);
        RemoteControlCommandsUtils.sendCommand(ThermalApp.getActivity(), 1, true,
                false, command, referenceLevel, angleReferenceLevel);
    }

    /**
     * Callbacks for hosts of this view. This class calls the selection, touch, scrolling, drag,
     * action-mode and tap-release methods on every registered listener in the order they were
     * added.
     */
    public interface DrawPlanViewDelegate {
        void setActionMode(PlanActionMode actionMode);

        void onSelectedNoteChanged(NoteModel selectedNote, NoteModel previousSelectedNote);

        void onSelectedWallLineChanged(WallLineModel selectedWall);

        void onSelectedHighlighterChanged(HighlighterModel highlighterModel);

        void onSelectedWallRectChanged(WallRectModel selectedWallRect);

        void onSelectedCircleMarkerChanged(WallRectModel selectedWallRect);

        void onSelectedWallAngelChanged(WallDrawAngleModel selectedWallAngle);

        void onUserTouchEnable(boolean status);

        void doScrolling(float scale);

        void endScrolling(float scale);

        void onDragStarted();

        void onDragEnded();

        void onDragging();

        void setPlanActionMode(PlanActionMode actionMode);

        void onDraftActivationChanged(boolean draft);

        void onViewSpaceTapRelease();

        void gtcZoomInOut(float scaleFactor, float dx, float dy);
    }
}
