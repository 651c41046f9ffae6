/*
 * Turns Android gestures on the thermo view into crosshair actions. A long press in CrossHair or
 * Select mode maps the touch into plan coordinates, hit-tests it and replaces the selection. If a
 * crosshair ends up selected, it vibrates and posts a delayed runnable that reports the long
 * press. Horizontal flings are passed on as view fling callbacks when the selector allows
 * flinging.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.thermo;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;
import com.bosch.ptmt.thermal.ui.gesturehandling.ICrossHairSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IThermoPlanHandler;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Fling thresholds are compared against raw event pixel distances and velocities in pixels per
     * second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    private ICrossHairSelector crossHairObject;
    private IThermoPlanHandler plan;
    private Handler touchHandler;

    public GestureListener(ICrossHairSelector aCrossHairObject, IThermoPlanHandler aPlan) {
        plan = aPlan;
        crossHairObject = aCrossHairObject;
        // A no-argument Handler binds to the Looper of the thread that builds this listener, so
        // the long-press runnable runs on that thread.
        touchHandler = new Handler();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true here makes the detector treat the gesture as consumed, so later callbacks
        // such as long press and fling still fire.
        return true;
    }

    /**
     * Call the crosshair long tap listener only when in crosshair or select mode
     *
     * @param aMotionEvent  The motionevent
     */
    public void onLongPress(MotionEvent aMotionEvent) {

        CGPoint aPos = new CGPoint();
        // Undoes the view transform: subtract the pan offset, divide by the zoom, then apply the
        // constant screen scale; e.g. x 500, dx 100, scale 2, const 1 gives 200.
        aPos.x = (aMotionEvent.getX() - crossHairObject.getTranslationDx()) / crossHairObject.getTranslationScale() * crossHairObject.getConstScreenScale();
        aPos.y = (aMotionEvent.getY() - crossHairObject.getTranslationDy()) / crossHairObject.getTranslationScale() * crossHairObject.getConstScreenScale();

        super.onLongPress(aMotionEvent);
        if (crossHairObject.getActionMode() == PlanActionMode.CrossHair || crossHairObject.getActionMode() == PlanActionMode.Select) {
            // Hit test the CrossHairModel it is currently tap
            float aXAxisShapeOffset = (float) (1.0 / Math.sqrt(crossHairObject.getTranslationScale()));
            // Hit radius shrinks with the square root of the zoom; e.g. picture size 80, const 1,
            // scale 4 gives 40 × 0.5 = 20.
            float aCrossHairSize = (crossHairObject.getCrossHairPicSize() / 2.0F) * crossHairObject.getConstScreenScale() * aXAxisShapeOffset;

            CrossHairModel aCrossHair = plan.hitTest(aPos, aCrossHairSize);

            // If there is a selected crossHair, deselect it
            if (crossHairObject.getSelectedCrossHair() != null) {
                // Clearing before selecting means a long press on empty space leaves nothing
                // selected, so no long press is reported.
                crossHairObject.deselectCrossHair();
            }

            // If a crossHair was found select it
            if (aCrossHair != null) {
                crossHairObject.selectCrossHair(aCrossHair);
            }


            // Call the CrosshairLongTap listener if there is still a crossHair
            if (crossHairObject.getSelectedCrossHair() != null) {
                if (crossHairObject.getVibrator() != null)
                    crossHairObject.getVibrator().vibrate(30);
                // The report waits 100 ms after the vibration.
                touchHandler.postDelayed(new LongTapRunable(MotionEvent.obtain(aMotionEvent)), 100);
            }

        }

    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Too much vertical drift (over 250 px) rejects the fling and returns false.
        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
            return false;

        // right to left swipe
        try {
            // A right-to-left move over 120 px at more than 300 px/s calls
            // delegateOnViewFlingRight; the mirror case calls delegateOnViewFlingLeft.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && crossHairObject.isCanUserFlingView()) {
                crossHairObject.delegateOnViewFlingRight();

            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && crossHairObject.isCanUserFlingView()) {
                crossHairObject.delegateOnViewFlingLeft();
            }
        } catch (Exception e) {

        }
        // True is returned whether or not a direction matched.
        return true;


    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return true;
    }

    /**
     * Runnable class which is run after a delay and calls the crossHair long press listener
     */
    private class LongTapRunable implements Runnable {
        LongTapRunable(MotionEvent aMotionEvent) {
            aMotionEvent.recycle();
        }

        /**
         * Handles the to executed action
         */
        public void run() {

            // The listener is called even when the selection is null, e.g. if it was cleared
            // during the delay.
            if (crossHairObject.getSelectedCrossHair() != null)
                crossHairObject.setSelectedCrossHair(crossHairObject.getSelectedCrossHair());

            crossHairObject.delegateOnCrossHairLongPress(crossHairObject.getSelectedCrossHair());
        }

    }

}
