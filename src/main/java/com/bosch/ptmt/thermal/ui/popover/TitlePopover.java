/*
 * Floating popover view that shows a title bar, a close icon and a menu view for whichever drawing
 * model is currently selected. The container constructor inflates the popover layout into this
 * view, adds the view to the container hidden, and the selection setters store a model and pass it
 * on to the attached MenuItemView, often setting the title too. show and showPopupAtPosition
 * choose between two modes: on tablets, in landscape or when a note is selected the view floats at
 * clamped margins and can be dragged by touch; otherwise, on a portrait phone, it is pinned to the
 * bottom and slides up. A TitlePopoverDelegate is told about action-bar, landscape and
 * note-selection changes and about close taps.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.CGPoint;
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
import com.bosch.ptmt.thermal.ui.view.Motion;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.Screen;

/**
 * Registered by setRootView as the touch and click listener of its own inflated root, title
 * rectangle and close icon, so drags and taps on those children arrive here.
 */
public class TitlePopover extends FrameLayout implements PopupWindow.OnDismissListener, View.OnTouchListener, View.OnClickListener {
    /**
     * Set from outside through setDraggingStarted; while true, portrait-phone show requests are
     * ignored.
     */
    private boolean isDragging;
    /**
     * When true, show skips setPosition, onTouch refuses drags, and measure may let a landscape
     * phone popover fill its parent; set through updatePopupOnViewChangeLandscape.
     */
    public boolean isFullScreenMode = false;
    /**
     * Boxed, but it must not be set to null, because show, measure and afterLayout unbox it.
     */
    public Boolean isMeasurePopover = false;
    private Boolean isMeasurePopoverInEditState = false;
    private PopupWindow.OnDismissListener onDismissListener;

    private View.OnClickListener mOnClickListener;
    private TitlePopoverDelegate titlePopoverDelegate;
    protected int mWidth = LayoutParams.WRAP_CONTENT;
    protected int mHeight = LayoutParams.WRAP_CONTENT;

    /**
     * Last clamped left and top margins in pixels; they stay 200 until the first setPosition, and
     * show() with no arguments reuses them.
     */
    private int mXPos = 200;
    private int mYPos = 200;
    private Rect parentRect;
    /**
     * Filled in init from ViewConfiguration; a motion must exceed it to count as a drag.
     */
    private int mTouchSlop;

    /**
     * Earlier popover position, recorded only when both current coordinates are nonzero or when a
     * hidden popover is about to be shown.
     */
    private int mOldXPosition;
    private int mOldYPosition;
    private WallAngleModel selectedWallAngle;

    /**
     * @param isFullScreenMode the isFullScreenMode to set
     */
    private void setFullScreenMode(boolean isFullScreenMode) {
        this.isFullScreenMode = isFullScreenMode;
    }

    /**
     * @return the isFullScreenMode
     */
    public boolean isFullScreenMode() {
        return isFullScreenMode;
    }

    /**
     * @return the popOverWithoutTitleView
     */
    public boolean isPopOverWithoutTitleView() {
        return popOverWithoutTitleView;
    }

    /**
     * @param popOverWithoutTitleView the popOverWithoutTitleView to set
     */
    public void setPopOverWithoutTitleView(boolean popOverWithoutTitleView) {
        this.popOverWithoutTitleView = popOverWithoutTitleView;
    }

    /**
     * @return the isMeasurePopover
     */
    public Boolean getMeasurePopover() {
        return isMeasurePopover;
    }

    /**
     * @param isMeasurePopover the isMeasurePopover to set
     */
    public void setMeasurePopover(Boolean isMeasurePopover) {
        this.isMeasurePopover = isMeasurePopover;
    }

    /**
     * @return the isMeasurePopoverInEditState
     */
    private Boolean getMeasurePopoverInEditState() {
        return isMeasurePopoverInEditState;
    }

    /**
     * @param isMeasurePopoverInEditState the isMeasurePopoverInEditState to set
     */
    public void setMeasurePopoverInEditState(Boolean isMeasurePopoverInEditState) {
        this.isMeasurePopoverInEditState = isMeasurePopoverInEditState;
    }

    /**
     * @return the isMenuListPresent
     */
    public boolean isMenuListPresent() {
        return isMenuListPresent;
    }

    /**
     * @param isMenuListPresent the isMenuListPresent to set
     */
    private void setMenuListPresent(boolean isMenuListPresent) {
        this.isMenuListPresent = isMenuListPresent;
    }

    /**
     * Receives clicks on the root and title rectangle and hands them to the external listener;
     * with none set the click is dropped.
     */
    public void onClick(View view) {
        if (this.mOnClickListener != null) {
            this.mOnClickListener.onClick(view);
        }
    }

    public void setTitlePopoverDelegate(TitlePopoverDelegate titlePopoverDelegate) {
        this.titlePopoverDelegate = titlePopoverDelegate;
    }

    public void updateActionBarOnViewChange(boolean value) {
        if (this.titlePopoverDelegate != null) {
            this.titlePopoverDelegate.updateActionBar(value);
        }
    }

    /**
     * Both ternaries reduce to value: true yields true, and false makes the inner && false, so
     * false is passed on; nothing happens without a delegate.
     */
    public void updatePopupOnViewChangeLandscape(boolean value) {
        if (this.titlePopoverDelegate != null) {
            setFullScreenMode(value ? value : (value && this.isMeasurePopover) ? true : false);
            this.titlePopoverDelegate.updatePopupOnLandscapeMode(value ? value : (value && this.isMeasurePopover) ? true : false);
        }
    }

    private void updatePopupOnNoteSelected(boolean value) {
        if (this.titlePopoverDelegate != null) {
            this.titlePopoverDelegate.updatePopupOnNoteSelected(value);
        }
    }

    /**
     * Callbacks the host implements to react to popover layout changes and to the close icon.
     */
    public interface TitlePopoverDelegate {

        void updateActionBar(boolean value);

        void updatePopupOnLandscapeMode(boolean value);

        void updatePopupOnNoteSelected(boolean value);

        void onCloseClicked();
    }

    /**
     * Snapshot taken at ACTION_DOWN; mMotion below is the baseline for the next move delta and
     * advances only after a swipe-sized step.
     */
    private Motion mInitialMotion;
    private Motion mMotion;
    /**
     * Cleared as soon as the user drags the popover.
     */
    private boolean fixedCenter;
    private boolean autoCommit;
    private boolean popOverWithoutTitleView;
    boolean isMenuListPresent;
    public TextView titleView;
    MeasureLineModel selectedMeasureLine;
    CrossHairModel selectedCrossHair;
    NoteModel selectedNote;
    WallSideModel selectedWallSide;
    ObjectModel selectedObject;
    PlanObjectModel selectedPlanObject;
    WallModel selectedWall;
    WallDrawAngleModel selectedAngle;
    HighlighterModel selectedHighlighter;
    WallLineModel selectedWallLine;
    WallRectModel selectedWallRect;
    RecyclerView menuItemList;
    ImageView closeIcon;
    ViewGroup itemViewContainer;
    private LinearLayout layout_popover_title;
    public RelativeLayout popoverTitleView;

    protected RecyclerView getMenuItemList() {
        return menuItemList;
    }

    /**
     * Only hides the view; the onDismissListener is not invoked here, only through onDismiss.
     */
    public void dismiss() {
        hidePopup();
    }

    /**
     * Reports the inflated root's visible area once it exists, falling back to this frame's own.
     */
    public boolean getGlobalVisibleRect(Rect r, Point globalOffset) {
        if (root != null) {
            return root.getGlobalVisibleRect(r, globalOffset);
        }
        return super.getGlobalVisibleRect(r, globalOffset);
    }

    public MeasureLineModel getSelectedMeasureLine() {
        return selectedMeasureLine;
    }

    public CrossHairModel getSelectedCrossHair() {
        return selectedCrossHair;
    }

    public NoteModel getSelectedNote() {
        return selectedNote;
    }

    private WallSideModel getSelectedWallSide() {
        return this.selectedWallSide;
    }

    public ObjectModel getSelectedObject() {
        return selectedObject;
    }

    public PlanObjectModel getSelectedPlanObject() {
        return selectedPlanObject;
    }

    public WallModel getSelectedWall() {
        return selectedWall;
    }

    public WallAngleModel getSelectedWallAngle() {
        return selectedWallAngle;
    }

    public int getXPos() {
        return this.mXPos;
    }

    public int getYPos() {
        return this.mYPos;
    }

    /**
     * INVISIBLE keeps the view's layout space and stored margins, so a later show reappears in
     * place.
     */
    public void hidePopup() {
        setVisibility(View.INVISIBLE);
    }
    public void showPopup(){setVisibility(View.VISIBLE);}

    public void setDraggingStarted(boolean isDragging) {
        this.isDragging = isDragging;
    }

    public boolean isAutoCommit() {
        return this.autoCommit;
    }

    public boolean isFixedCenter() {
        return this.fixedCenter;
    }

    /**
     * Both INVISIBLE and GONE count as not showing.
     */
    private boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * @return whether the popover is currently showing
     */
    public boolean isVisible() {
        return isShowing();
    }

    private void moveTo(int xPos, int yPos) {
        setPosition(xPos, yPos);
    }

    /**
     * @return the mOldXPosition
     */
    public int getmOldXPosition() {
        return mOldXPosition;
    }

    /**
     * @param mOldXPosition the mOldXPosition to set
     */
    private void setmOldXPosition(int mOldXPosition) {
        this.mOldXPosition = mOldXPosition;
    }

    /**
     * @return the mOldYPosition
     */
    public int getmOldYPosition() {
        return mOldYPosition;
    }

    /**
     * @param mOldYPosition the mOldYPosition to set
     */
    private void setmOldYPosition(int mOldYPosition) {
        this.mOldYPosition = mOldYPosition;
    }

    /**
     * Shifts the current margins by the motion's distance, truncated to int; for example mXPos 100
     * with distanceX 12.7 asks setPosition for 112 before clamping.
     */
    private void moveTo(Motion motion){
        if((this.mXPos != 0) && (this.mYPos != 0)){
            setmOldXPosition(this.mXPos);
            setmOldYPosition(this.mYPos);
        }
        setPosition(this.mXPos + (int) motion.distanceX, this.mYPos + (int) motion.distanceY);
    }

    public void onDismiss() {
        if (this.onDismissListener != null) {
            this.onDismissListener.onDismiss();
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Checked for each event reaching the close icon and before the mode test below, so
        // closing works even where dragging is refused.
        if (v.getId() == R.id.icon_navigation_close && this.titlePopoverDelegate != null) {
            this.titlePopoverDelegate.onCloseClicked();
        }
        int action = event.getActionMasked();
        // Dragging is allowed only outside full-screen mode and on a tablet, in landscape or with
        // a note selected; returning false lets normal click handling run instead.
        if (isFullScreenMode() || !(DeviceUtils.isTablet(getContext()) || DeviceUtils.isLandscape(getContext()) || isNoteSelected())) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Both fields hold the same snapshot, so the first move is measured from the
            // touch-down point.
            this.mMotion = this.mInitialMotion = Motion.raw(event);
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            // Total movement since touch-down decides tap versus drag; within the slop it counts
            // as a tap and performClick reaches onClick.
            if (!isSwipeMotion(this.mInitialMotion.delta(event))) {
                v.performClick();
            }
            return true;
        } else if (action != MotionEvent.ACTION_MOVE) {
            return false;
        } else {
            // Because mMotion is replaced only after a step passes the slop, smaller steps keep
            // being measured against the same baseline rather than being lost.
            Motion delta = this.mMotion.delta(event);
            if (!isSwipeMotion(delta)) {
                return true;
            }
            this.mMotion = delta;
            moveTo(delta);
            this.fixedCenter = false;
            return true;
        }
    }

    /**
     * Stores the flag and passes it to the menu view when one is attached.
     */
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
        if (this.menuItemView != null) {
            this.menuItemView.setAutoCommit(autoCommit);
        }
    }

    /**
     * With frame as parent the inflated layout is attached to frame and frame itself is returned;
     * frame must already be set by setRootView.
     */
    View setContentView(int layoutID) {
        return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutID, this.frame);
    }

    /**
     * A null frame or view is silently ignored.
     */
    private void setContentView(View view) {
        if (this.frame != null && view != null) {
            this.frame.addView(view);
        }
    }

    public void setFixedCenter(boolean fixedCenter) {
        this.fixedCenter = fixedCenter;
    }

    /**
     * Moves the popover to the rectangle's top-left and then sizes the root to it; forceLayout
     * only marks it for the next layout pass.
     */
    public void setGlobalVisibleRect(Rect r) {
        showPopupAtPosition(r.left, r.top);
        if (this.root != null) {
            this.root.getLayoutParams().width = r.width();
            this.root.getLayoutParams().height = r.height();
            this.root.forceLayout();
        }
    }

    /**
     * Changes only the inner root's height; requires setRootView to have run, otherwise nothing
     * happens.
     */
    public void setHeight(int height) {
        if (this.root != null) {
            this.root.getLayoutParams().height = height;
            this.root.forceLayout();
        }
    }

    /**
     * Forwards the value to the menu view when attached.
     */
    public void setMeasureValue(float value, int viewStateEnum) {
        if (this.menuItemView != null) {
            this.menuItemView.setMeasureValue(value);
        }
    }

    public void setMeasureValue(float value) {
        if (this.menuItemView != null) {
            this.menuItemView.setMeasureValue(value);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.mOnClickListener = listener;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Stores even null, so clearing a selection changes isAnyObjectSelected, but forwards only a
     * non-null model.
     */
    public void setSelectedMeasureLine(MeasureLineModel selectedMeasureLine) {
        this.selectedMeasureLine = selectedMeasureLine;
        if (this.menuItemView != null && selectedMeasureLine != null) {
            this.menuItemView.setSelectedMeasureLine(selectedMeasureLine);
        }
    }

    void setSelectedCrossHair(CrossHairModel selectedCrossHair) {
        this.selectedCrossHair = selectedCrossHair;
        if (this.menuItemView != null && selectedCrossHair != null) {
            this.menuItemView.setSelectedCrossHair(selectedCrossHair);
        }
    }

    void setSelectedNote(NoteModel selectedNote) {
        this.selectedNote = selectedNote;
        if (this.menuItemView != null && selectedNote != null) {
            this.menuItemView.setSelectedNote(selectedNote);
        }
    }

    void setSelectedPlanObject(PlanObjectModel selectedPlanObject) {
        this.selectedPlanObject = selectedPlanObject;
        if (this.menuItemView != null && selectedPlanObject != null) {
            this.menuItemView.setSelectedPlanObject(selectedPlanObject);
        }
    }

    /**
     * The title comes from the object's type name and is set even without a menu view; an empty
     * name keeps the previous title.
     */
    void setSelectedObject(ObjectModel selectedObject) {
        this.selectedObject = selectedObject;
        if (this.selectedObject != null) {
            String title = this.selectedObject.getObjectTypeName(getContext());
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
            if (this.menuItemView != null) {
                this.menuItemView.setSelectedObject(selectedObject);
            }
        }
    }

    public WallLineModel getSelectedWallLine() {
        return selectedWallLine;
    }

    /**
     * The distance title is set only when a menu view is attached and the line is non-null.
     */
    public void setSelectedWallLine(WallLineModel selectedWallLine) {
        this.selectedWallLine = selectedWallLine;
        if (this.menuItemView != null && selectedWallLine != null) {
            setTitle(R.string.distance);
            this.menuItemView.setSelectedWallLine(selectedWallLine);
        }
    }

    public WallRectModel getSelectedWallRect() {
        return selectedWallRect;
    }

    /**
     * The area title and the forwarding both need a menu view; a null rectangle only clears the
     * stored field.
     */
    public void setSelectedWallRect(WallRectModel selectedWallRect) {
        this.selectedWallRect = selectedWallRect;
        if (this.selectedWallRect != null) {
            if (this.selectedWallRect.getResultMeasurement() != null) {
                this.selectedWallRect.getResultMeasurement().getResultType();
            } else {
                this.selectedWallRect.getMeasurementType();
            }
            if (this.menuItemView != null) {
                setTitle(R.string.area);
                this.menuItemView.setSelectedWallRect(selectedWallRect);
            }
        }
    }

    public WallDrawAngleModel getSelectedAngle() {
        return selectedAngle;
    }

    public HighlighterModel getSelectedHighlighter() {
        return selectedHighlighter;
    }

    /**
     * Shows the angle title and forwards only for a non-null angle with a menu view present.
     */
    public void setSelectedAngle(WallDrawAngleModel selectedAngle) {
        this.selectedAngle = selectedAngle;
        if (this.menuItemView != null && selectedAngle != null) {
            setTitle(R.string.angle);
            this.menuItemView.setSelectedAngle(selectedAngle);
        }
    }

    /**
     * Shows the colors title and forwards only for a non-null highlighter with a menu view
     * present.
     */
    void setSelectedHighlighter(HighlighterModel selectedHighlighter, boolean showUnselect) {
        this.selectedHighlighter = selectedHighlighter;
        if (this.menuItemView != null && selectedHighlighter != null) {
            setTitle(R.string.colors);
            this.menuItemView.setSelectedHighlighter(selectedHighlighter);
        }
    }

    /**
     * Stores the wall and forwards only a non-null one.
     */
    public void setSelectedWall(WallModel selectedWall) {
        this.selectedWall = selectedWall;
        if (this.menuItemView != null && selectedWall != null) {
            this.menuItemView.setSelectedWall(selectedWall);
        }
    }

    public void setSelectedWallAngle(WallAngleModel selectedWallAngle) {
        this.selectedWallAngle = selectedWallAngle;
        if (this.menuItemView != null && selectedWallAngle != null) {
            this.menuItemView.setSelectedWallAngle(selectedWallAngle);
        }
    }

    /**
     * Unlike the other setters this forwards null too, so the menu view is told when the wall side
     * is cleared.
     */
    public void setSelectedWallSide(WallSideModel selectedWallSide) {
        if (this.selectedWallSide != selectedWallSide) {
            this.selectedWallSide = selectedWallSide;
        }
        if (this.menuItemView != null) {
            this.menuItemView.setSelectedWallSide(this.selectedWallSide);
        }
    }

    /**
     * Resolves the string resource through the view's context before setting it.
     */
    public void setTitle(int stringID) {
        setTitle(getContext().getString(stringID));
    }

    public void setTitle(String title) {
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    void setWidth(int width) {
        if (this.root != null) {
            this.root.getLayoutParams().width = width;
            this.root.forceLayout();
        }
    }

    private MenuItemView menuItemView;
    private ViewGroup root;
    private ViewGroup frame;

    /**
     * Uses the default popover_title layout.
     */
    TitlePopover(ViewGroup container) {
        this(container, R.layout.popover_title);
    }

    /**
     * Chains to the context constructor for init first, joins the container if unattached, starts
     * hidden and then inflates the root; the root must exist before setTitle or setContentView
     * touch it.
     */
    private TitlePopover(ViewGroup container, int layoutId) {
        this(container.getContext());
        if (getParent() == null) {
            container.addView(this);
        }
        setVisibility(View.INVISIBLE);
        setRootView(layoutId);
    }

    /**
     * Builds the default popover, adds the menu view into the frame and links the menu view back
     * to this popover so it can call the setters above.
     */
    public TitlePopover(ViewGroup container, int titleId, MenuItemView customView) {
        this(container);
        setTitle(titleId);
        setContentView(customView);
        setMenuListPresent(true);
        if (customView != null) {
            this.menuItemView = customView;
            customView.setPopover(this);
        }
    }

    /**
     * These constructors only read the touch slop; the root is inflated only by the container
     * constructor, so show throws on a popover built this way.
     */
    public TitlePopover(Context context) {
        super(context);
        init(context);
    }

    public TitlePopover(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TitlePopover(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * @return the menuItemView
     */
    public MenuItemView getMenuItemView() {
        return menuItemView;
    }

    /**
     * Shows at the stored clamped margins.
     */
    public void show() {
        show(this.mXPos, this.mYPos);
    }

    public void resetAdapter(){

    }

private void show(int xPos, int yPos) {
    clearAnimation();
    if (this.root == null) {
        // Guards against a popover whose root layout was never inflated.
        throw new IllegalStateException("setContentView was not called with a view to display.");
    }
    // With no model selected show does nothing at all.
    if (isAnyObjectSelected()) {
        // Floating mode for notes, landscape and tablets.
        if (isNoteSelected() || DeviceUtils.isLandscape(getContext()) || DeviceUtils.isTablet(getContext())) {
            if (isPopOverWithoutTitleView()) {
                // Landscape phone: padding is removed, and only non-measure popovers keep their
                // title and switch the host into landscape popup mode.
                if (DeviceUtils.isLandscape(getContext()) && !DeviceUtils.isTablet(getContext())) {
                    this.layout_popover_title.setPadding(0, 0, 0, 0);
                    if (!isMeasurePopover) {
                        this.popoverTitleView.setVisibility(View.VISIBLE);
                        // With a delegate present this also sets isFullScreenMode, so the
                        // setPosition call below is skipped.
                        updateActionBarOnViewChange(true);
                        updatePopupOnViewChangeLandscape(true);
                    } else {
                        this.popoverTitleView.setVisibility(View.GONE);
                    }
                } else if (!DeviceUtils.isTablet(getContext())) {
                    this.popoverTitleView.setVisibility(View.GONE);
                    animatePopUpToTop();
                }
            } else if (isNoteSelected()) {
                this.popoverTitleView.setVisibility(View.VISIBLE);
                this.closeIcon.setVisibility(View.GONE);
            } else {
                this.popoverTitleView.setVisibility(View.GONE);
                this.closeIcon.setVisibility(View.VISIBLE);
            }
            setVisibility(View.VISIBLE);
            // Measuring first gives setPosition current sizes for clamping against the parent.
            measure();
            if (!isFullScreenMode) {
                setPosition(xPos, yPos);
            }
        } else if (!this.isDragging) {
            // Phone in portrait: the popover slides in from the bottom
            this.popoverTitleView.setVisibility(View.GONE);
            animatePopUpToTop();
        }
    }
}

    /**
     * Replaces any margins with full-width, bottom-gravity parameters; the slide runs only when
     * the view was not visible, so repeated calls while shown do not restart it, and it translates
     * from the current height down to zero over 500 ms.
     */
    private void animatePopUpToTop(){
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        setLayoutParams(layoutParams);
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            int popoverHeight = getHeight();
            TranslateAnimation animation = new TranslateAnimation(0, 0, popoverHeight, 0);
            animation.setDuration(500);
            startAnimation(animation);
        }
    }

    /**
     * Coordinates are truncated to int.
     */
    public void showPopupAtPosition(CGPoint position) {
        showPopupAtPosition((int) position.x, (int) position.y);
    }

    public void showPopupAtPosition(int xPos, int yPos) {
        final int x = xPos;
        final int y = yPos;
        // Portrait phone without a note: the given position is ignored and show uses the bottom
        // sheet mode.
        if(!this.isNoteSelected()
                && !DeviceUtils.isLandscape(getContext())
                && !DeviceUtils.isTablet(getContext())){
            if(this.isDragging){
                return;
            }
            if (isAnyObjectSelected()) {
                updatePopupOnNoteSelected(isNoteSelected());
                show(x,y);
            }
        }else{
            // Already showing: the old-position fields receive the new target, when both current
            // margins are nonzero, and the popover moves without re-running show.
            if (isShowing()) {
                if((this.mXPos != 0) && (this.mYPos != 0)){
                    setmOldXPosition(x);
                    setmOldYPosition(y);
                }
                moveTo(x, y);
            }else {
                this.setmOldXPosition(x);
                this.setmOldYPosition(y);
                updatePopupOnNoteSelected(isNoteSelected());
                // The Handler is bound to the calling thread's looper, so show runs after the
                // current message finishes rather than inside this call.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        show(x, y);
                    }
                }, 0);
            }
        }

    }

    /**
     * Measured sizes are only meaningful after measure has run.
     */
    private int getWindowHeight(){
        return getMeasuredHeight();
    }

    private int getWindowWidth(){
        return getMeasuredWidth();
    }

    private void init(Context context){
        this.mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * The absolute distance must strictly exceed the slop; for slop 16, a distance of -20 gives 20
     * > 16 and counts as a swipe, while exactly 16 does not.
     */
    private boolean isSwipeMotion(Motion motion){return Math.abs(motion.distance) > ((float)this.mTouchSlop);}

    /**
     * The layout is inflated without a parent and added last, which gives the root the layout
     * params that setWidth, setHeight and setGlobalVisibleRect later edit; each looked-up id must
     * exist in the layout or the listener calls throw.
     */
    private void setRootView(int layoutId){
        this.root = (ViewGroup)((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        this.frame = (ViewGroup) this.root.findViewById(R.id.frame);
        this.titleView = (TextView) this.root.findViewById(R.id.popover_title);
        this.closeIcon = (ImageView) this.root.findViewById(R.id.icon_navigation_close);
        this.closeIcon.setOnTouchListener(this);
        this.popoverTitleView = (RelativeLayout) this.root.findViewById(R.id.popover_rect_title);
        this.layout_popover_title = (LinearLayout) this.root.findViewById(R.id.layout_popover_title);
        this.popoverTitleView.setOnClickListener(this);
        this.popoverTitleView.setOnTouchListener(this);
        this.titleView.setGravity(Gravity.CENTER);
        this.root.setOnTouchListener(this);
        this.root.setOnClickListener(this);
        addView(this.root);
    }

    /**
     * Applies only to notes and to measure popovers on landscape phones.
     */
    void afterLayout() {
        if (isNoteSelected()
                || this.isMeasurePopover && DeviceUtils.isLandscape(getContext()) && !DeviceUtils.isTablet(getContext())) {
            measure();
            // After 100 ms the current margins are re-clamped, using sizes from the measure call
            // above.
            postDelayed(new Runnable() {
                public void run() {
                    updatePosition();
                }
            }, 100);
        }
    }

    /**
     * Resets the field and refills it from the parent's global visible area; setPosition reads the
     * field right after this call, so both must stay together.
     */
    Rect getParentRect() {
        this.parentRect = null;
        if (0 == 0 && getParent() != null) {
            this.parentRect = new Rect();
            ((ViewGroup) getParent()).getGlobalVisibleRect(this.parentRect);
        }
        return this.parentRect;
    }

    /**
     * On a landscape phone in full-screen mode, non-measure popovers and measure popovers in edit
     * state fill the parent; every other case wraps content.
     */
    void measure() {
        FrameLayout.LayoutParams params;
        if (DeviceUtils.isLandscape(getContext())
                && !DeviceUtils.isTablet(getContext())
                && this.isFullScreenMode) {
            if (this.isMeasurePopover) {
                if (getMeasurePopoverInEditState()) {
                    params = new FrameLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
                } else {
                    params = new FrameLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                }
            } else {
                params = new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
            }
        } else {
            params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
        }
        setLayoutParams(params);
        // The chosen width and height values are passed straight to measure.
        measure(params.width, params.height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-runs afterLayout only when the bounds actually changed.
        if (changed) {
            afterLayout();
        }
    }

    void setPosition(int xPos, int yPos) {
        // The cast requires FrameLayout.LayoutParams, which measure and animatePopUpToTop install.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // Margin from the parent edges in pixels; on landscape phones a popover without title view
        // gets none.
        int containerEdge = Screen.dip2px(4.0f);
        if (DeviceUtils.isLandscape(getContext())
                && !DeviceUtils.isTablet(getContext())) {
            if (isPopOverWithoutTitleView()) {
                containerEdge = Screen.dip2px(0);
            } else {
                containerEdge = Screen.dip2px(4.0f);
            }
        }
        // Keep the popover inside the parent's bounds
        if (getParentRect() != null) {
            // Clamps into [edge, parentSize - popoverSize - edge]; for parent width 1000, popover
            // width 300, edge 4 and xPos 900, min(696, 900) is 696 and max(4, 696) stays 696.
            this.mXPos = Math.max(containerEdge, Math.min(this.parentRect.width() - getWindowWidth() - containerEdge, xPos));
            this.mYPos = Math.max(containerEdge, Math.min(this.parentRect.height() - getWindowHeight() - containerEdge, yPos));
        } else {
            this.mXPos = Math.max(containerEdge, xPos);
            this.mYPos = Math.max(containerEdge, yPos);
        }
        // A request for exactly (0, 0) bypasses the edge margin and pins the popover to the
        // corner.
        if (xPos == 0 && yPos == 0) {
            this.mXPos = 0;
            this.mYPos = 0;
        }
        // Position is applied as left and top margins followed by a new layout request.
        params.setMargins(this.mXPos, this.mYPos, 0, 0);
        requestLayout();
    }

    private void updatePosition(){
        setPosition(this.mXPos, this.mYPos);
    }


    /**
     * A non-null selected note switches several size and title decisions in show, setPosition and
     * onTouch.
     */
    boolean isNoteSelected() {
        return getSelectedNote() != null;
    }

    /**
     * True when any of the twelve selection fields is non-null.
     */
    private boolean isAnyObjectSelected() {
        return (getSelectedNote() == null
                && getSelectedWallSide() == null && getSelectedObject() == null
                && this.selectedAngle == null
                && this.selectedCrossHair == null && this.selectedHighlighter == null
                && this.selectedMeasureLine == null && this.selectedPlanObject == null
                && this.selectedWall == null && this.selectedWallLine == null
                && this.selectedWallRect == null && this.selectedWallAngle == null) ? false : true;
    }
}
