/*
 * Shows a plan in navigator display mode inside a popup frame, with a focus box laid over it to
 * mark a region, and turns drags on that frame into offsets the host applies elsewhere. The host
 * calls initWithPlan, then setFocusRect as the region changes, and listens through
 * NavigatorHandler. onTouch fills the shared move size before the drag and end callbacks, and the
 * handler reads it through getMove. onMeasure resets the plan view's translation and recomputes
 * its screen scale, which the drag factor in onTouch divides by.
 */
package com.bosch.ptmt.thermal.ui.popup;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.DisplayMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;
import com.bosch.ptmt.thermal.ui.view.PlanBaseView;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.Screen;

public class PlanNavigatorPopup extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
    private View iconClose;
    private TextView titleView;
    private PlanBaseView planView;
    private FrameLayout focusView;
    /**
     * Drag offset from the touch-down point, converted by the scale factor; refreshed on every
     * move, up and cancel event.
     */
    private CGSize move;
    /**
     * Touch-down position in the frame's own coordinates; every later offset is measured from it,
     * so move is cumulative for the whole drag, not per event.
     */
    private CGPoint startPan;
    private NavigatorHandler navigatorHandler;
    private PlanModel plan;
    /**
     * Plan-space rectangle last passed to setFocusRect, kept before any scaling to pixels.
     */
    private RectF focusRect;

    /**
     * Host callbacks: onTouch calls dragNavigatorStart on down, dragNavigator on each move, and
     * dragNavigatorEnd on up or cancel, updating move before each of the last two.
     */
    public interface NavigatorHandler {
        void hideNavigatorPopup();

        void dragNavigatorStart();

        void dragNavigator();

        void dragNavigatorEnd();
    }

    public PlanNavigatorPopup(Context context) {
        super(context);
        init(context);
    }

    public PlanNavigatorPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlanNavigatorPopup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Returns the same instance that onTouch keeps updating, so a caller holding it sees later
     * drags too.
     */
    public CGSize getMove() {
        return move;
    }

    /**
     * Must run before invalidate, which reads the plan's name; the plan view is switched to
     * navigator mode before it receives the plan.
     */
    public void initWithPlan(PlanModel plan) {
        this.plan = plan;
        planView.setDisplayMode(DisplayMode.Navigator);

        planView.setPlan(plan);
    }

    /**
     * Besides the normal redraw, refreshes the title's truncation and text from the plan and
     * redraws the inner plan view.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        setNavigationTitle();
        titleView.setText(plan.getName());
        planView.invalidate();
    }

    /**
     * Quick sketches ellipsize only past 15 characters, at a width of 8 ems; other plans past 8
     * characters, at 5 ems. Names at or under their limit leave the title's earlier settings as
     * they are.
     */
    private void setNavigationTitle() {
        if (plan.getName().length() > 15 && plan.isQuickSketch()) {
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setSingleLine(true);
            titleView.setEms(8);
        } else if (plan.getName().length() > 8 && !plan.isQuickSketch()) {
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setSingleLine(true);
            titleView.setEms(5);
        }
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void onClick(View v) {
        // Only the close icon is handled; with a handler set, hiding is left to it, otherwise the
        // popup hides itself as GONE.
        if (v == iconClose) {
            if (navigatorHandler != null) {
                navigatorHandler.hideNavigatorPopup();
            } else {
                showPopup(false);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Without a handler the touch is not consumed and nothing is tracked.
        if (navigatorHandler == null) {
            return false;
        }

        // Pixel movement on the frame is divided by this factor; for example a factor of 0.5 turns
        // a 10 px drag into a move of 20.
        float factor = planView.getTranslationScale() / planView.getScreenScale();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startPan.set(event.getX(), event.getY());
                // Cleared so dragNavigatorStart never reads the offset left by the previous drag.
                move.set(0, 0);
                navigatorHandler.dragNavigatorStart();
                break;
            case MotionEvent.ACTION_MOVE:
                move.set((event.getX() - startPan.x) / factor, (event.getY() - startPan.y) / factor);
                navigatorHandler.dragNavigator();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.performClick();
                // The final offset is taken from the release position, so the end callback sees
                // the full drag.
                move.set((event.getX() - startPan.x) / factor, (event.getY() - startPan.y) / factor);
                navigatorHandler.dragNavigatorEnd();
                break;
            default:
                break;
        }
        return true;
    }

    public void setFocusRect(float x, float y, float width, float height) {//设置焦点区域
        // Plan units map to pixels through the plan view's plan scale; the margins put the box's
        // top-left corner at x and y times that scale.
        float scale = planView.getPlanScale();
        focusRect.set(x, y, x + width, y + height);
        if (focusView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams focusRectLayoutParams = (FrameLayout.LayoutParams) focusView.getLayoutParams();
            focusRectLayoutParams.setMargins((int) (x * scale), (int) (y * scale), 0, 0);

            // Size is the scaled width and height plus padding that depends on orientation and
            // rotation: 4 dp each way for landscape at 0 or 180, 8 dp on the height for both
            // portrait cases, 8 dp on the width for landscape at 90 or -90, with a floor of 4 px.
            // For example width 50 at scale 2 gives 100 px plus the padding. Any other rotation
            // value keeps the previous size.
            if (DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 0 || DeviceUtils.getScreenRotationAngle(getContext()) == 180)/*ROTATION_0*/) {
                focusRectLayoutParams.width = Math.max(4, (int) (width * scale) + Screen.dip2px(4));
                focusRectLayoutParams.height = Math.max(4, (int) (height * scale) + Screen.dip2px(4));
            }
            if (!DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)/*ROTATION_90*/) {
                focusRectLayoutParams.width = Math.max(4, (int) (width * scale) + Screen.dip2px(4));
                focusRectLayoutParams.height = Math.max(4, (int) (height * scale) + Screen.dip2px(8));
            }

            if (DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)/*ROTATION_90*/) {
                focusRectLayoutParams.width = Math.max(4, (int) (width * scale) + Screen.dip2px(8));
                focusRectLayoutParams.height = Math.max(4, (int) (height * scale) + Screen.dip2px(4));
            }
            if (!DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 0 || DeviceUtils.getScreenRotationAngle(getContext()) == 180)/*ROTATION_0*/) {
                focusRectLayoutParams.width = Math.max(4, (int) (width * scale) + Screen.dip2px(4));
                focusRectLayoutParams.height = Math.max(4, (int) (height * scale) + Screen.dip2px(8));
            }

            // Clamping to the popup only happens once it has been laid out; before that getWidth
            // is 0 and the box may exceed it.
            if (getWidth() > 0) {
                focusRectLayoutParams.width = Math.min(getWidth(), focusRectLayoutParams.width);
                focusRectLayoutParams.height = Math.min(getHeight(), focusRectLayoutParams.height);
            }
            // Needed because the layout params were changed in place rather than set anew.
            focusView.requestLayout();
        }
    }

    public void setNavigatorHandler(NavigatorHandler handler) {
        this.navigatorHandler = handler;
    }

    /**
     * Hidden uses GONE, so the popup takes no space in its parent.
     */
    public void showPopup(boolean show) {
        setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void init(Context context) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        move = new CGSize();
        startPan = new CGPoint();
        focusRect = new RectF();
        LayoutInflater.from(context).inflate(R.layout.popup_plan_navigator, this);
        titleView = (TextView) findViewById(R.id.navigatorTitle);

        FrameLayout navigatorFrame = (FrameLayout) findViewById(R.id.popup_plan_navigator_frame);
        // Drags anywhere on the frame, not only on the focus box, reach onTouch.
        navigatorFrame.setOnTouchListener(this);
        planView = (PlanBaseView) findViewById(R.id.plan_base_view);
        focusView = (FrameLayout) findViewById(R.id.focus_view);
        iconClose = findViewById(R.id.plan_navigator_icon_close);
        iconClose.setOnClickListener(this);
        // On tablets the frame gets a rotation taken from the screen's rotation angle: the angle
        // itself at 0 or 180, and its negation at 90 or -90. The sideways cases also force a
        // square frame, 216 dp in portrait and 200 dp in landscape, and only the 0 and 180 cases
        // rotate the focus box too.
        if (DeviceUtils.isTablet(getContext())) {
            if (DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 0 || DeviceUtils.getScreenRotationAngle(getContext()) == 180)/*横向的屏幕*/) {
                navigatorFrame.setRotation(DeviceUtils.getScreenRotationAngle(getContext()));
                focusView.setRotation(DeviceUtils.getScreenRotationAngle(getContext()));
            }
            if (!DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)) {

                if (DeviceUtils.getScreenRotationAngle(getContext()) == -90) {
                    navigatorFrame.setRotation(90);
                } else {
                    navigatorFrame.setRotation(-90);
                }
                navigatorFrame.getLayoutParams().width = Screen.dip2px(216);
                navigatorFrame.getLayoutParams().height = Screen.dip2px(216);
            }
            if (DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)) {
                if (DeviceUtils.getScreenRotationAngle(getContext()) == 90) {
                    navigatorFrame.setRotation(-90);
                } else {
                    navigatorFrame.setRotation(90);
                }
                navigatorFrame.getLayoutParams().width = Screen.dip2px(200);
                navigatorFrame.getLayoutParams().height = Screen.dip2px(200);
            }
            if (!DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 0 || DeviceUtils.getScreenRotationAngle(getContext()) == 180)) {
                navigatorFrame.setRotation(DeviceUtils.getScreenRotationAngle(getContext()));
                focusView.setRotation(DeviceUtils.getScreenRotationAngle(getContext()));
            }
        }
        if (!DeviceUtils.isLandscape(getContext()) && DeviceUtils.getScreenRotationAngle(getContext()) != 90) {
            DeviceUtils.getScreenRotationAngle(getContext());
        }
        if (DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)/*ROTATION_90*/) {
            getContext().getResources().getInteger(R.integer.screen_size);
        }
        Log.e("ScreenScale", String.valueOf(planView.getScreenScale()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Resets the plan view to scale 1 at the origin before the screen scale is recomputed from
        // its new measured height, so later drags in onTouch use the fresh scale.
        planView.setTranslation(1, 0, 0);

        float screenScale = AbstractBaseActivity.getDynamicScreenScale(planView.getMeasuredHeight(), 1);//重新计算缩放比例
        planView.setScreenScaleWithoutPlanChange(screenScale, 1);
    }
}
