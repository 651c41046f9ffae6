/*
 * An image view showing the open-lock icon that also tracks a selected wall and prepares a
 * wall-shaped outline. setSelectedWall records the wall and its angle in degrees, and redraws only
 * when either changed. onMeasure sizes the view from dimension resources within the parent's
 * constraints. It then builds a path centred on the origin, with wallCenter holding the view's
 * midpoint. The CenterableWidget methods just store and return the default and current centre
 * points, and view() returns the view itself.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.ui.widgets.CenterableWidget;
import com.bosch.ptmt.thermal.utils.Screen;

public class LockImageWallView extends AppCompatImageView implements CenterableWidget {

    //region Fields
    private final CGPoint defaultCenter = new CGPoint();
    private final CGPoint center = new CGPoint();
    private final CGPoint wallCenter = new CGPoint();
    /**
     * Half-thickness of the wall outline: the path reaches this far above and below its centre
     * line.
     */
    private final float wallWidth = Screen.dip2px(6.0f);
    private WallModel selectedWall;
    private double wallAngle;
    private Path path;
    //endregion

    //region Constructors
    public LockImageWallView(Context context) {
        super(context);
        init(context);
    }

    public LockImageWallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LockImageWallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    //endregion

    //region Public Setters
    public void setSelectedWall(WallModel selectedWall) {
        if (selectedWall == null)
            return;
        // getWallArc is converted to degrees before comparing. An identical wall and angle skips
        // the invalidate, and a null wall is ignored, so the previous selection stays.
        double wallAngle = Math.toDegrees(selectedWall.getWallArc());
        if (selectedWall == this.selectedWall && wallAngle == this.wallAngle)
            return;
        this.selectedWall = selectedWall;
        this.wallAngle = wallAngle;
        invalidate();
    }
    //endregion

    //region Initializes
    private void init(Context context) {
        path = new Path();
        setImageResource(R.drawable.ic_popover_lock_open);
    }
    //endregion

    //region CenterableWidget Interface
    @Override
    public void setDefaultCenter(CGPoint point) {
        setDefaultCenter(point.x, point.y);
    }

    @Override
    public void setDefaultCenter(float x, float y) {
        defaultCenter.set(x, y);
    }

    @Override
    public CGPoint getDefaultCenter() {
        return defaultCenter;
    }

    @Override
    public void setCenter(CGPoint point) {
        setCenter(point.x, point.y);
    }

    @Override
    public void setCenter(float x, float y) {
        center.set(x, y);
    }

    @Override
    public CGPoint getCenter() {
        return center;
    }
    //endregion
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get our prefered size
        int width, height;
        width = getContext().getResources().getDimensionPixelSize(R.dimen.popover_wall_view_width);
        height = getContext().getResources().getDimensionPixelSize(R.dimen.popover_view_height);

        // Get the width, height and mode of the passed constraints
        int wMode, hMode, wSize, hSize;
        wMode = MeasureSpec.getMode(widthMeasureSpec);
        wSize = MeasureSpec.getSize(widthMeasureSpec);
        hMode = MeasureSpec.getMode(heightMeasureSpec);
        hSize = MeasureSpec.getSize(heightMeasureSpec);

        // Choose our size based on the mode and our calculate width and height
        if (wMode == MeasureSpec.EXACTLY)
            width = wSize;
        else if (wMode == MeasureSpec.AT_MOST)
            width = Math.min(width, wSize);

        if (hMode == MeasureSpec.EXACTLY)
            height = hSize;
        else if (hMode == MeasureSpec.AT_MOST)
            height = Math.min(height, hSize);

        // Radius of the outline is half the smaller side less an 8 dp margin. For example, for a
        // 200 by 120 px view where 8 dp maps to 8 px, r = 60 - 8 = 52.
        float r = Math.min(width, height) / 2f - Screen.dip2px(8.0f);
        // Traces a flat hexagon around the origin with pointed ends at x = -r and x = r. Its
        // straight top and bottom edges lie wallWidth above and below the centre line and start
        // wallWidth in from each tip.
        path.moveTo(-r, 0);
        path.lineTo(-r + wallWidth, -wallWidth);
        path.lineTo(r - wallWidth, -wallWidth);
        path.lineTo(r, 0);
        path.lineTo(r - wallWidth, wallWidth);
        path.lineTo(-r + wallWidth, wallWidth);
        path.close();

        wallCenter.set(width / 2f, height / 2f);
        setMeasuredDimension(width, height);
    }

    @Override
    public View view() {
        return this;
    }
}
