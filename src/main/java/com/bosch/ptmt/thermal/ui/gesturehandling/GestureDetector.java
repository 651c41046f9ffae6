/*
 * Turns Android touch events into drag, tap and double-tap callbacks on one listener.
 * dispatchTouchEvent drives everything: a down resets the gesture and records its start, moves
 * beyond 20 pixels start and then continue a drag, and an up or cancel ends the drag or reports a
 * tap. Alongside this, saved copies of the last down and up plus a delayed TAP message on an
 * internal Handler detect double taps, which reach the listener through a posted DOUBLE_TAP
 * message. A second finger stops handling until the next down.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.bosch.ptmt.thermal.model.CGPoint;

/**
 * This class detects drag, single and double tap gestures
 */

public class GestureDetector {
    private static final String TAG = "view.GestureDetector";

    /**
     * Message codes; a pending TAP only marks that the last down happened less than
     * DOUBLE_TAP_TIMEOUT ago.
     */
    private static final int TAP = 3;
    private static final int DOUBLE_TAP = 4;
    /**
     * When this bit of getFlags() is set on the first down, the slop used becomes 0, so no pair of
     * taps can pass.
     */
    private static final int FLAG_IS_GENERATED_GESTURE = 1 << 3;

    /**
     * Platform double-tap window in milliseconds: it is both the TAP message delay and the longest
     * allowed gap from the first up to the second down.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    private final static int DOUBLE_TAP_SLOP = 100;
    private final static int DOUBLE_TAP_MIN_TIME = 40;                      // ms

    private final Handler mHandler;

    /**
     * Held by reference, not copied, so listeners can read the triggering event while their
     * callback runs.
     */
    private MotionEvent currentMotionEvent;

    private OnGestureDetectorListener listener;
    /**
     * Cleared by a second finger; while false, moves, ups and cancels are ignored until the next
     * down.
     */
    private boolean singleTouchGesture;
    private boolean dragInProgress;
    private float dx;
    private float dy;
    /**
     * Updated in place on each down, so callers of getTouchStart see the newest start point.
     */
    private CGPoint touchStart;
    private int firstPointerId;
    /**
     * Squared 100-pixel slop, 10000, so the distance test needs no square root.
     */
    private int mDoubleTapSlopSquare = DOUBLE_TAP_SLOP * DOUBLE_TAP_SLOP;

    /**
     * Copies made with MotionEvent.obtain and recycled before being replaced, since dispatched
     * events need not stay valid after dispatch.
     */
    private MotionEvent mPreviousUpEvent;
    private MotionEvent mCurrentDownEvent;
    private boolean mAlwaysInBiggerTapRegion;
    private Handler handler;



    public MotionEvent getCurrentMotionEvent() {
        return currentMotionEvent;
    }

    public GestureDetector(OnGestureDetectorListener listener) {
        super();
        this.listener = listener;
        this.singleTouchGesture = true;
        this.dx = 0;
        this.dy = 0;
        this.touchStart = new CGPoint();

        // handler is still null here, so the else branch runs; the no-argument Handler binds to
        // the calling thread's Looper, so the detector must be built on a Looper thread such as
        // the UI thread.
        if(handler != null) {
            mHandler = new GestureHandler(handler);
        } else {
            handler = new Handler();
            mHandler = new GestureHandler();
        }
    }

    public void dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        this.currentMotionEvent = ev;

        // new gesture is starting with ONE finger touch on screen
        if (action == MotionEvent.ACTION_DOWN) {
            doubleTapProcessActionDownEvent(ev);
            singleTouchGesture = true;
            touchStart.set(ev.getX(), ev.getY());
            firstPointerId = ev.getPointerId(0);
            dragInProgress = false;

        // gesture is ending when a second finger touch on screen
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // multi touch event detected, not to be handled further
            singleTouchGesture = false;
            // dragInProgress stays true until the next down, and the final up skips
            // endGesturesInProgress because singleTouchGesture is now false.
            if (dragInProgress) {
                listener.onDragEnd(this);
            }
        }

        Log.d(TAG, "dispatchTouchEvent: action: " + action);
        Log.d(TAG, "dispatchTouchEvent: action ID:" + ev.getActionIndex());
        Log.d(TAG, "dispatchTouchEvent: pointer ID:" + ev.getPointerCount());


        // execute only for one finger touch events
        if(singleTouchGesture && ev.getPointerCount() == 1) {
            switch (action) {
                case MotionEvent.ACTION_UP:
                    // Each up reports onTap or onDragEnd at once, so a double tap also produces an
                    // onTap for each of its two ups.
                    endGesturesInProgress(ev);
                    doubleTapProcessActionUpEvent(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!dragInProgress && singleTouchGesture) {
                        if (ev.getPointerId(0) == firstPointerId) {
                            // Either axis alone is enough: a move of (15, 25) from the start gives
                            // dy 25 >= 20 and begins the drag; that move sends only onDragBegin,
                            // and later moves send onDrag.
                            dx = Math.abs(ev.getX() - touchStart.x);
                            dy = Math.abs(ev.getY() - touchStart.y);
                            if (dx >= 20 || dy >= 20) {
                                dragInProgress = true;
                                Log.d(TAG, "-DRAG BEGIN-" + ev.getActionIndex());
                                listener.onDragBegin(this);
                            }
                        }
                    } else {
                        Log.d(TAG, "-DRAGGING-" + ev.getActionIndex());
                        listener.onDrag(this);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Unlike an up, a cancel is not saved for double-tap detection.
                    endGesturesInProgress(ev);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * a gesture is supposed to end if ACTION_UP or ACTION_CANCEL triggers this function
     * DRAG_END would be forwarded or a TAP detection is performed
     */
    private void endGesturesInProgress(MotionEvent ev) {
        // eventually perform a DRAG_END
        if (dragInProgress) {
            Log.d(TAG, "-DRAG END-" + ev.getActionIndex());
            dragInProgress = false;
            listener.onDragEnd(this);
        } else {
            // detects a TAP, but only if no second finger has touched the screen
            if (singleTouchGesture) {
                Log.d(TAG, "-TAP-" + ev.getActionIndex());
                listener.onTap(this);
            }
        }
    }

    public CGPoint getTouchStart() {
        return touchStart;
    }

    /**
     * Posted messages run on its Looper, so onDoubleTap arrives after the dispatch that posted it
     * has returned.
     */
    private class GestureHandler extends Handler {
        GestureHandler() {
            super();
        }

        GestureHandler(Handler handler) {
            super(handler.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TAP:
                    // Expiry needs no action; only whether a TAP message is still pending matters.
                    break;
                case DOUBLE_TAP:
                    listener.onDoubleTap(GestureDetector.this);
                    break;
                default:
                    throw new RuntimeException("Unknown message " + msg); //never
            }
        }
    }

    public interface OnGestureDetectorListener {
        void onDrag(GestureDetector detector);
        void onDragBegin(GestureDetector detector);
        void onDragEnd(GestureDetector detector);
        void onTap(GestureDetector detector);
        void onDoubleTap(GestureDetector detector);
        void onLongTap(GestureDetector detector);
    }

    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
        if (!mAlwaysInBiggerTapRegion) {
            return false;
        }

        // The gap from the first up to the second down must lie in [40 ms, DOUBLE_TAP_TIMEOUT], so
        // a 25 ms gap fails.
        final long deltaTime = secondDown.getEventTime() - firstUp.getEventTime();
        if (deltaTime > DOUBLE_TAP_TIMEOUT || deltaTime < DOUBLE_TAP_MIN_TIME) {
            return false;
        }

        // Coordinates are truncated to int first; downs at (100, 100) and (160, 170) give 3600 +
        // 4900 = 8500 < 10000, which counts as a double tap.
        int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
        int deltaY = (int) firstDown.getY() - (int) secondDown.getY();

        return (deltaX * deltaX + deltaY * deltaY < ((firstDown.getFlags() & FLAG_IS_GENERATED_GESTURE) != 0 ? 0 : mDoubleTapSlopSquare));
    }

    private void doubleTapProcessActionDownEvent(MotionEvent ev) {
        mAlwaysInBiggerTapRegion = true;

        final boolean hadTapMessage = mHandler.hasMessages(TAP);
        if (hadTapMessage) mHandler.removeMessages(TAP);
        // mCurrentDownEvent still holds the previous down here; it is replaced only after this
        // check.
        if (mCurrentDownEvent != null && mPreviousUpEvent != null && hadTapMessage && isConsideredDoubleTap(mCurrentDownEvent, mPreviousUpEvent, ev)) {
            mHandler.sendEmptyMessageDelayed(DOUBLE_TAP, 0);
        } else {
            mHandler.sendEmptyMessageDelayed(TAP, DOUBLE_TAP_TIMEOUT);
        }

        if (mCurrentDownEvent != null) mCurrentDownEvent.recycle();

        mCurrentDownEvent = MotionEvent.obtain(ev);
    }

    private void doubleTapProcessActionUpEvent(MotionEvent ev) {
        MotionEvent currentUpEvent = MotionEvent.obtain(ev);

        if (mPreviousUpEvent != null) mPreviousUpEvent.recycle();
        mPreviousUpEvent = currentUpEvent;
    }
}
