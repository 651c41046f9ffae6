/*
 * Shows a round magnifier beside a touch point. It hosts an inflated PictureBaseView in Magnifier
 * display mode, places itself through its top-left margins, and tells the picture view how to
 * scale and translate so the touched area appears enlarged. setPicture must run first; until then
 * the picture-view calls are skipped. showAtPosition is the entry point: setPosition picks a spot
 * near the touch and refreshes the circular clip, and setTranslation pans the content. The size
 * comes from the ol_magnifier bitmap, and onDraw paints a filled disc under the children.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.DisplayMode;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGVector;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.utils.MathUtils;

public class GLMMagnifierView extends FrameLayout {
    private Paint paint;
    private Path clipPath;
    private float lastRadius;
    private int height;
    private int width;
    private PictureBaseView pictureView;
    private PictureModel pictureModel;

    public GLMMagnifierView(Context context) {
        super(context);
        init(context);
    }

    public GLMMagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GLMMagnifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setActionMode(PlanActionMode actionMode) {
        if (pictureView != null) {
            pictureView.setActionMode(actionMode);
        }
    }

    public void setPicture(PictureModel plan, Context context) {
        // Each call inflates the magnifier layout into this view again and looks the picture view
        // up by id.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.magnifier_glm, this);
        this.pictureModel =  plan;
        pictureView = (PictureBaseView) findViewById(R.id.picture_base_view);
        pictureView.setPlan(plan);
        pictureView.setDisplayMode(DisplayMode.Magnifier);
    }

    public void setPosition(float x, float y) {
        // By default the center is placed up and to the left of the touch at distance radius + 60,
        // along the 45 degree diagonal r2; for width 200 the radius is 100, the distance 160 and
        // r2 about 113.1.
        float radius = width / 2.0f;
        float offset = 60;
        float mLengthSquare = (radius + offset) * (radius + offset);
        float r2 = (float) ((radius + offset) / Math.sqrt(2));

        updateClipPath(radius);

        // newY2 is always 0 here, so offsetY equals y.
        float newY2 = 0;
        float newX2;
        float offsetY = y - newY2;
        float newY1;
        // Near the top edge the vertical step shrinks so the circle stays a radius away: with y =
        // 150, 150 - 113.1 < 100, so newY1 becomes 50 and newX2 becomes sqrt(25600 - 2500), about
        // 152, keeping the distance at 160.
        if (offsetY - r2 < radius)
            newY1 = offsetY - radius;
        else
            newY1 = r2;

        // When newY1 is zero or negative, the horizontal step is set to the full distance instead.
        if (newY1 > 0)
            newX2 = (float) Math.sqrt(mLengthSquare - newY1 * newY1);
        else
            newX2 = radius + offset;


        float newX1 = newX2;

        // Near the left edge the same clamp is applied horizontally and the vertical step is
        // recomputed from it; if the circle is still too close to the top, both steps come from
        // the vector (newX1, offsetY - radius).
        if (x - newX1 < radius) {
            newX1 = x - radius;
            if (newX1 > 0) {
                newY1 = (float) Math.sqrt(mLengthSquare - newX1 * newX1);
            } else {
                newY1 = radius + offset;
            }
            if (offsetY - newY1 < radius) {
                CGVector vt = CGVector.Make(newX1, offsetY - radius);
                // A zero vector has no direction, so the default 45 degree diagonal is used.
                if (vt.dx == 0.0 && vt.dy == 0.0) {
                    vt = CGVector.Make(r2, r2);
                } else {
                    MathUtils.CGVectorWithLength(vt, radius + offset);
                }

                newX1 = (float) vt.dx;
                newY1 = (float) vt.dy;
            }
        }


        // For a touch at (500, 300) with width 200, no clamp applies and the center becomes (386,
        // 186) after truncation.
        int nX = (int) (x - newX1);
        int nY = (int) (offsetY - newY1 + newY2);

        setCenter(nX, nY);
    }

    public void setTranslation(float currentScale, float maxFactor, float toX, float toY) {
        float radius = width / 2.0f;
        // Both targets are shifted by the radius, half the magnifier's width, before they are
        // passed to the picture view.
        toX += radius;
        toY += radius;

        if (pictureView != null) {
            pictureView.setScreenScale(currentScale, 4);
            pictureView.setTranslation(maxFactor, toX, toY);
        }
    }

    private void init(Context context) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        clipPath = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffe0ebf7);

        // The cast requires ol_magnifier to be a bitmap drawable; its pixel size fixes the
        // magnifier's width and height.
        BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ol_magnifier);

        height = drawable.getBitmap().getHeight();
        width = drawable.getBitmap().getWidth();

        // FrameLayout skips onDraw by default; clearing this flag lets the disc in onDraw be
        // painted.
        setWillNotDraw(false);
    }

    private void setCenter(int x, int y) {
        // Margins move the view only when its layout params support them; otherwise nothing
        // happens. Subtracting half the size turns the requested center into the top-left margin.
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) getLayoutParams()).setMargins(x - width / 2, y - height / 2, 0, 0);
            requestLayout();
        }
    }

    private void updateClipPath(float radius) {
        // The path is rebuilt only when the radius changes, and lastRadius starts at 0, so the
        // first call with a nonzero width builds it. The circle is 7 pixels smaller than the
        // radius and is also given to the picture view as its clip.
        if (lastRadius != radius) {
            lastRadius = radius;
            clipPath.rewind();
            clipPath.addCircle(radius, radius, radius - 7, Path.Direction.CW);
            clipPath.close();
            if (pictureView != null)
                pictureView.setClipPath(clipPath);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The disc is drawn before super.onDraw, and FrameLayout draws its children after onDraw,
        // so the disc lies under the picture view.
        canvas.drawPath(clipPath, paint);
        super.onDraw(canvas);
    }

    public void showAtPosition(float touchPointX, float touchPointY, float screenScale) {
        float factor = 1.5f;
        // The content is shown at 1.5 times the current screen scale.
        float maxFactor = factor * screenScale;

        setPosition(touchPointX, touchPointY);

        if (pictureModel != null) {
            // Subtracting the negated content offset adds it: a touch x of 300 with offset x 50
            // and screen scale 2 maps to content x 175, and with maxFactor 3 the target x is -525.
            CGPoint pos = CGPoint.Make((touchPointX - -pictureModel.getContentOffset().x) / screenScale,
                    (touchPointY - -pictureModel.getContentOffset().y) / screenScale);
            setTranslation(pictureModel.getScreenScale(), maxFactor, -pos.x * maxFactor, -pos.y * maxFactor);
        }

        setVisibility(View.VISIBLE);
    }

}
