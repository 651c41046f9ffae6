/*
 * Holds three pieces of state in view coordinates: the image's on-screen rectangle, the
 * axis-aligned frame, and in free crop the four corner points. ensureFrame builds the first two
 * lazily once there is a bitmap and a laid-out size, and resetFrame drops all three whenever the
 * bitmap, crop mode or view size changes. Touches either move one corner or drag the whole frame,
 * always clamped to the image. getCroppedBitmap maps the frame back to bitmap pixels by dividing
 * by the display scale.
 */
package com.bosch.ptmt.thermal.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view with a crop frame. The frame is a rectangle (optionally with a fixed aspect ratio)
 * or, with free crop enabled, a quadrilateral whose four corners move on their own; its content
 * is then straightened to a rectangle. Full mode turns cropping off and returns the whole image.
 */
public class CropImageView extends ImageView {

    /**
     * A ratio of 0 marks the free ratio; a positive pair fixes width to height, e.g. 26 wide to 7
     * high.
     */
    public enum CropMode {
        RATIO_FREE(0, 0),
        RATIO_26_7(26, 7);

        private final int mRatioX;
        private final int mRatioY;

        CropMode(int ratioX, int ratioY) {
            mRatioX = ratioX;
            mRatioY = ratioY;
        }
    }

    public enum ShowMode {
        SHOW_ALWAYS, NOT_SHOW
    }

    public enum RotateDegrees {
        ROTATE_90D(90);

        private final int mValue;

        RotateDegrees(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Diameter of each drawn corner handle, in dp; it is scaled by the display density when drawn.
     */
    private static final int HANDLE_SIZE_DP = 14;
    /**
     * Half the side of the square around a corner that grabs it, in dp; it is larger than the
     * drawn handle so that a corner is easy to hit.
     */
    private static final int TOUCH_PADDING_DP = 24;

    private Bitmap mBitmap;
    private CropMode mCropMode = CropMode.RATIO_FREE;
    private ShowMode mHandleShowMode = ShowMode.SHOW_ALWAYS;
    private boolean mCropEnabled = true;
    private boolean mFreeCropEnabled = false;
    /**
     * Smallest width and height, in view pixels, that a rectangle resize allows; free-crop corner
     * moves ignore it.
     */
    private float mMinFrameSize;
    private final float mDensity;

    private RectF mImageRect;
    private RectF mFrameRect;
    // Corners TL, TR, BR, BL in view coordinates; null means "start again from the frame".
    private PointF[] mPoints;

    /**
     * -1 while no corner is held, otherwise 0-3 in the order of mPoints.
     */
    private int mTouchCorner = -1;
    private boolean mTouchInside;
    private float mLastX;
    private float mLastY;

    private final Paint mOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
        mMinFrameSize = 50 * mDensity;
        // ensureFrame reads the image matrix to find where the bitmap sits, which under FIT_CENTER
        // is one uniform scale plus an offset.
        setScaleType(ScaleType.FIT_CENTER);
        mOverlayPaint.setColor(0xAA000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * mDensity);
        mHandlePaint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
        // Called after super so that the next ensureFrame measures the new bitmap and not the old
        // one.
        resetFrame();
    }

    public void setCropMode(CropMode mode) {
        mCropMode = mode;
        resetFrame();
    }

    public void setHandleShowMode(ShowMode mode) {
        mHandleShowMode = mode;
        invalidate();
    }

    public void setMinFrameSizeInDp(int minDp) {
        // Applies from the next corner move; a frame that is already smaller is not enlarged.
        mMinFrameSize = minDp * mDensity;
    }

    public void setCropEnabled(boolean enabled) {
        mCropEnabled = enabled;
        invalidate();
    }

    public void setFreeCropEnabled(boolean enabled) {
        mFreeCropEnabled = enabled;
        invalidate();
    }

    /**
     * Frame covers the whole image and cropping is off.
     */
    public void setFullMode() {
        // With cropping off, onDraw, touches and getCroppedBitmap all skip the frame, and
        // ensureFrame builds it as the whole image rectangle with no ratio applied.
        mCropEnabled = false;
        mImageRect = null;
        resetFrame();
    }

    /**
     * Forgets the moved corners, so the next frame starts from the rectangle again.
     */
    public void setPrevPointsNull() {
        // Matters only in free crop: getPoints then rebuilds the corners from mFrameRect, which
        // after corner moves is the bounding box of the old quadrilateral.
        mPoints = null;
        invalidate();
    }

    public void rotateImage(RotateDegrees degrees) {
        if (mBitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.getValue());
        // A 90° turn swaps width and height; setImageBitmap then resets the frame for the new
        // layout.
        Bitmap rotated = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(),
                matrix, true);
        setImageBitmap(rotated);
    }

    /**
     * @return the cropped part of the image in image pixels, the whole image when cropping is off,
     * or null without an image.
     */
    public Bitmap getCroppedBitmap() {
        if (mBitmap == null) {
            return null;
        }
        if (!mCropEnabled || !ensureFrame()) {
            return mBitmap;
        }
        // View pixels per bitmap pixel, and FIT_CENTER scales both axes alike, so this also serves
        // for y; e.g. a 1000 px bitmap shown 500 px wide gives 0.5, so an edge 100 view px in maps
        // to bitmap x 200.
        float scale = mImageRect.width() / mBitmap.getWidth();
        PointF[] points = getPoints();
        if (mFreeCropEnabled) {
            float[] src = new float[8];
            for (int i = 0; i < 4; i++) {
                src[2 * i] = (points[i].x - mImageRect.left) / scale;
                src[2 * i + 1] = (points[i].y - mImageRect.top) / scale;
            }
            // The output size is the longer of each pair of opposite edges, at least 1 px: w from
            // the top edge (0-1) and bottom edge (3-2), h from the left edge (0-3) and right edge
            // (1-2).
            int w = Math.max(1, Math.round(Math.max(dist(src, 0, 1), dist(src, 3, 2))));
            int h = Math.max(1, Math.round(Math.max(dist(src, 0, 3), dist(src, 1, 2))));
            float[] dst = {0, 0, w, 0, w, h, 0, h};
            Matrix matrix = new Matrix();
            // The four corners map in TL, TR, BR, BL order onto the output's corners, so drawing
            // the whole bitmap through this matrix warps the quadrilateral onto the rectangle.
            matrix.setPolyToPoly(src, 0, dst, 0, 4);
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(mBitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            return result;
        }
        // Rounding can push an edge a pixel past the bitmap; the clamps keep the origin inside it
        // and the size between 1 and what remains, as createBitmap requires.
        int left = clamp(Math.round((mFrameRect.left - mImageRect.left) / scale), 0, mBitmap.getWidth() - 1);
        int top = clamp(Math.round((mFrameRect.top - mImageRect.top) / scale), 0, mBitmap.getHeight() - 1);
        int width = clamp(Math.round(mFrameRect.width() / scale), 1, mBitmap.getWidth() - left);
        int height = clamp(Math.round(mFrameRect.height() / scale), 1, mBitmap.getHeight() - top);
        return Bitmap.createBitmap(mBitmap, left, top, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size moves the image on screen, so frame state measured under the old layout is
        // dropped and rebuilt on the next draw.
        resetFrame();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mCropEnabled || !ensureFrame()) {
            return;
        }
        PointF[] points = getPoints();
        Path frame = new Path();
        frame.moveTo(points[0].x, points[0].y);
        for (int i = 1; i < 4; i++) {
            frame.lineTo(points[i].x, points[i].y);
        }
        frame.close();
        Path overlay = new Path();
        // EVEN_ODD fills the image rectangle minus the frame, so only the part outside the frame
        // is darkened.
        overlay.setFillType(Path.FillType.EVEN_ODD);
        overlay.addRect(mImageRect, Path.Direction.CW);
        overlay.addPath(frame);
        canvas.drawPath(overlay, mOverlayPaint);
        canvas.drawPath(frame, mFramePaint);
        if (mHandleShowMode == ShowMode.SHOW_ALWAYS) {
            for (PointF p : points) {
                canvas.drawCircle(p.x, p.y, HANDLE_SIZE_DP * mDensity / 2, mHandlePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mCropEnabled || !ensureFrame()) {
            // Without a frame the view consumes nothing, so touches go on to other views.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchCorner = findCorner(x, y);
                // A corner hit wins over a drag; contains tests the bounding box, so in free crop
                // a touch inside the box but outside the quadrilateral still drags the frame.
                mTouchInside = mTouchCorner < 0 && mFrameRect.contains(x, y);
                mLastX = x;
                mLastY = y;
                // Keeps a scrolling parent from taking over the gesture until it ends.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTouchCorner >= 0) {
                    moveCorner(mTouchCorner, x, y);
                } else if (mTouchInside) {
                    moveFrame(x - mLastX, y - mLastY);
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchCorner = -1;
                mTouchInside = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return false;
        }
    }

    private void resetFrame() {
        mImageRect = null;
        mFrameRect = null;
        mPoints = null;
        invalidate();
    }

    private boolean ensureFrame() {
        // A zero size means the view is not laid out yet and the image matrix is not final, so
        // nothing is built and callers draw nothing or return the whole bitmap.
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        if (mImageRect == null) {
            mImageRect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            // A copy, so the view's own matrix is not changed; the image matrix does not include
            // padding, hence the added translation.
            Matrix matrix = new Matrix(getImageMatrix());
            matrix.postTranslate(getPaddingLeft(), getPaddingTop());
            matrix.mapRect(mImageRect);
            mFrameRect = null;
        }
        if (mFrameRect == null) {
            mFrameRect = new RectF(mImageRect);
            if (mCropMode.mRatioX > 0 && mCropEnabled) {
                // The ratio is fitted inside the image and centred: a 1040×600 image at 26:7 gives
                // a 1040×280 frame, and a 520×600 image gives 520×140.
                float ratio = mCropMode.mRatioX / (float) mCropMode.mRatioY;
                float w = mImageRect.width();
                float h = w / ratio;
                if (h > mImageRect.height()) {
                    h = mImageRect.height();
                    w = h * ratio;
                }
                mFrameRect.set(mImageRect.centerX() - w / 2, mImageRect.centerY() - h / 2,
                        mImageRect.centerX() + w / 2, mImageRect.centerY() + h / 2);
            }
            mPoints = null;
        }
        return true;
    }

    private PointF[] getPoints() {
        // Outside free crop the corners are rebuilt from the frame on every call, so they always
        // match it; in free crop they are built once and then moved in place.
        if (mPoints == null || !mFreeCropEnabled) {
            mPoints = new PointF[]{new PointF(mFrameRect.left, mFrameRect.top),
                    new PointF(mFrameRect.right, mFrameRect.top),
                    new PointF(mFrameRect.right, mFrameRect.bottom),
                    new PointF(mFrameRect.left, mFrameRect.bottom)};
        }
        return mPoints;
    }

    private int findCorner(float x, float y) {
        PointF[] points = getPoints();
        float radius = TOUCH_PADDING_DP * mDensity;
        for (int i = 0; i < 4; i++) {
            if (Math.abs(points[i].x - x) <= radius && Math.abs(points[i].y - y) <= radius) {
                return i;
            }
        }
        return -1;
    }

    private void moveCorner(int corner, float x, float y) {
        x = Math.max(mImageRect.left, Math.min(mImageRect.right, x));
        y = Math.max(mImageRect.top, Math.min(mImageRect.bottom, y));
        if (mFreeCropEnabled) {
            // mPoints is not null here because findCorner, run on ACTION_DOWN, built it through
            // getPoints.
            mPoints[corner].set(x, y);
            updateFrameFromPoints();
            return;
        }
        RectF r = new RectF(mFrameRect);
        boolean left = corner == 0 || corner == 3;
        boolean top = corner == 0 || corner == 1;
        if (left) {
            // The opposite edge stays put; dragging past it stops at the minimum size instead of
            // turning the frame inside out.
            r.left = Math.min(x, r.right - mMinFrameSize);
        } else {
            r.right = Math.max(x, r.left + mMinFrameSize);
        }
        if (top) {
            r.top = Math.min(y, r.bottom - mMinFrameSize);
        } else {
            r.bottom = Math.max(y, r.top + mMinFrameSize);
        }
        if (mCropMode.mRatioX > 0) {
            // Keep the ratio: the height follows the width, anchored at the opposite corner.
            float h = r.width() * mCropMode.mRatioY / mCropMode.mRatioX;
            if (top) {
                r.top = r.bottom - h;
            } else {
                r.bottom = r.top + h;
            }
            // If the height would run past the image, the whole move is dropped and the frame
            // keeps its last valid shape.
            if (r.top < mImageRect.top || r.bottom > mImageRect.bottom) {
                return;
            }
        }
        mFrameRect.set(r);
    }

    private void moveFrame(float dx, float dy) {
        // The move is cut so that the frame stays inside the image; e.g. with the frame's left
        // edge 10 px inside, a dx of -30 becomes -10.
        dx = Math.max(mImageRect.left - mFrameRect.left, Math.min(mImageRect.right - mFrameRect.right, dx));
        dy = Math.max(mImageRect.top - mFrameRect.top, Math.min(mImageRect.bottom - mFrameRect.bottom, dy));
        mFrameRect.offset(dx, dy);
        // The points move with their bounding box; when mPoints is null, getPoints later rebuilds
        // them from the moved frame.
        if (mFreeCropEnabled && mPoints != null) {
            for (PointF p : mPoints) {
                p.offset(dx, dy);
            }
        }
    }

    private void updateFrameFromPoints() {
        // The bounding box of the quadrilateral, so that moveFrame's limits and the drag test
        // follow the moved corners.
        float left = mPoints[0].x, top = mPoints[0].y, right = left, bottom = top;
        for (PointF p : mPoints) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        mFrameRect.set(left, top, right, bottom);
    }

    private static float dist(float[] pts, int a, int b) {
        return (float) Math.hypot(pts[2 * a] - pts[2 * b], pts[2 * a + 1] - pts[2 * b + 1]);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
