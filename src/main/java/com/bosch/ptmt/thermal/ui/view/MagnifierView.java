/*
 * Shows a round, magnified copy of the plan beside a touch point. Its size comes from the
 * magnifier bitmap. showAtPosition moves the view through its margins, gives the inner
 * PlanBaseView a circular clip path, and shifts and zooms that view so the touched plan point sits
 * at the centre. setPlan has to run first, since showAtPosition reads the plan's content offset
 * and screen scale.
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
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGVector;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.utils.MathUtils;

public class MagnifierView extends FrameLayout {
    private Path clipPath;
    private Paint paint;
    private int height, width;
    /**
     * Radius of the last built clip path; because it starts at 0, a zero radius never builds a
     * path.
     */
    private float lastRadius;
    private PlanBaseView planView;
    private PlanModel plan;

    public MagnifierView(Context context) {
        super(context);
        init(context);
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MagnifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setActionMode(PlanActionMode actionMode) {
        planView.setActionMode(actionMode);
    }

    public void setMeasureMode(MeasureMode measureMode) {
        planView.setMeasureMode(measureMode);
    }

    public void setPlan(PlanModel plan) {
        this.plan = plan;
        planView.setPlan(plan);
        planView.setDisplayMode(DisplayMode.Magnifier);
    }

    /**
     * Puts the magnifier centre at r = radius + 60 from the touch, up and to the left by default.
     * With a 200 px bitmap, radius is 100, r is 160 and halfR is about 113.1, so a touch at (500,
     * 500) gives dx = dy = 113.1 and a centre near (386, 386).
     */
    private void setPosition(float x, float y) {
        float radius = width / 2f;
        float offset = 60;
        float r = radius + offset;
        float r2 = r * r;
        float halfR = (float) (r * 0.5 * Math.sqrt(2));

        updateClipPath(radius);

        float yOffset = 0;
        y -= yOffset;
        // Near the top, dy is cut so the top edge stays at 0, and dx grows to keep the distance r;
        // with dy at or below 0 the magnifier goes straight left.
        float dy = y - halfR < radius ? y - radius : halfR;
        float dx = dy > 0 ? (float) Math.sqrt(r2 - dy * dy) : r;
        // At the left edge, dx is capped the same way and dy is taken from the same circle.
        if (x - dx < radius) {
            dx = x - radius;
            dy = dx > 0 ? (float) Math.sqrt(r2 - dx * dx) : r;
            // If both edges bind, the centre moves from the touch toward (radius, radius) by r; a
            // touch exactly there has no direction, so a fixed diagonal is used.
            if (y - dy < radius) {
                CGVector v = CGVector.Make(x - radius, y - radius);
                if (v.dx == 0 && v.dy == 0) {
                    v = CGVector.Make(halfR, halfR);
                } else {
                    MathUtils.CGVectorWithLength(v, r);
                }
                dx = (float) v.dx;
                dy = (float) v.dy;
            }
        }
        setCenter((int) (x - dx), (int) (y - dy + yOffset));
    }

    private void setTranslation(float screenScale, float scale, float x, float y) {
        float radius = width / 2f;
        planView.setScreenScale(screenScale, 4.0f);
        // Adding the radius moves the plan point from the view's top-left corner to its centre.
        planView.setTranslation(scale, x + radius, y + radius);
    }

    private void init(Context context) {
        // paint
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        clipPath = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffe0ebf7);

        LayoutInflater.from(context).inflate(R.layout.magnifier, this);
        BitmapDrawable bm = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ol_magnifier);
        height = bm.getBitmap().getHeight();
        width = bm.getBitmap().getWidth();
        planView = (PlanBaseView) findViewById(R.id.plan_base_view);
        // FrameLayout skips onDraw by default; this turns it on so the filled circle is painted.
        setWillNotDraw(false);
    }

    private void setCenter(int x, int y) {
        // The margins put the view's centre at (x, y); with any other kind of layout params the
        // view does not move.
        if (this.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
            p.setMargins(x - width / 2, y - height / 2, 0, 0);
            this.requestLayout();
        }
    }

    private void updateClipPath(float radius) {
        if (lastRadius != radius) {
            lastRadius = radius;
            clipPath.rewind();
            float strokeWidth = 7;
            clipPath.addCircle(radius, radius, radius - strokeWidth, Path.Direction.CW);
            clipPath.close();
            planView.setClipPath(clipPath);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(clipPath, paint);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    public void showAtPosition(float x, float y, float screenScale) {
        float scale = 1.5f * screenScale;
        setPosition(x, y);

        CGPoint contentOffett = plan.getContentOffset();
        // Converts the screen point to plan coordinates: with content offset (100, 50),
        // screenScale 2 and a touch at (300, 200), the point is (200, 125), and at scale 3 the
        // translation is (-600, -375).
        x = (x + contentOffett.x) / screenScale;
        y = (y + contentOffett.y) / screenScale;

        CGPoint offet = CGPoint.Make(x, y);
        setTranslation(plan.getScreenScale(), scale, -offet.x * scale, -offet.y * scale);
        setVisibility(View.VISIBLE);
    }

}
