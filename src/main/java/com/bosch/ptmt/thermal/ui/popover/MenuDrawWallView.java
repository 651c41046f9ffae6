/*
 * Draws a small rotated wall shape for the wall draw popover. onMeasure sizes the view, rebuilds a
 * six-sided path centred on the origin and records the view's middle in wallCenter. onDraw then
 * moves to that middle and rotates by the selected wall's angle in degrees plus an offset chosen
 * from the device and screen rotation. It fills the path and then outlines it. The setters store
 * the model and redraw only when the model or its angle changes. The centre points that
 * CenterableWidget requires are only stored and never affect where the shape is drawn.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.ui.widgets.CenterableWidget;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.Screen;

/**
 * Wall view for the wall draw popover
 */

public class MenuDrawWallView extends View implements CenterableWidget {

    /**
     * Rebuilt on every measure pass with (0,0) at the middle of the shape, so onDraw must
     * translate before drawing it.
     */
    private Path path;
    private WallModel selectedWall;

    /**
     * Both points are kept only for CenterableWidget callers; the getters return these same
     * instances, so changing a returned point changes the stored one.
     */
    private final CGPoint defaultCenter = new CGPoint();
    private final CGPoint center = new CGPoint();
    /**
     * Middle of the measured view, set in onMeasure; this point, not center, is where onDraw
     * places the shape.
     */
    private final CGPoint wallCenter = new CGPoint();
    /**
     * Angle of the selected wall in degrees, converted from getWallArc with Math.toDegrees.
     */
    private double wallAngle;
    /**
     * Half the thickness of the drawn wall: the path spans -wallWidth to +wallWidth vertically,
     * and the same amount shapes the pointed ends.
     */
    private final float wallWidth = Screen.dip2px(6f);
    /**
     * Orientation offset in degrees, recomputed in each onDraw; when the screen rotation matches
     * none of the four handled values it keeps the value from the previous draw.
     */
    private double arc = 0.0;
    private WallLineModel selectedWallLine;

    public MenuDrawWallView(Context context) {
        super(context);
        init(context);
    }

    public MenuDrawWallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MenuDrawWallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private Paint paintStroke;
    private Paint paintFill;

    /**
     * Null is ignored, so the last wall stays shown. The check is by identity and by angle, so a
     * wall whose angle changed in place still triggers invalidate, while an unchanged wall causes
     * no redraw.
     */
    public void setSelectedWall(WallModel selectedWall) {
        if (selectedWall == null) return;
        double newAngle = Math.toDegrees(selectedWall.getWallArc());
        if (selectedWall != this.selectedWall || newAngle != this.wallAngle) {
            this.selectedWall = selectedWall;
            this.wallAngle = newAngle;
            invalidate();
        }
    }

    /**
     * The new angle is only compared with wallAngle and is not stored; onDraw still draws nothing
     * until setSelectedWall has supplied a WallModel.
     */
    public void setSelectedWallLine(WallLineModel selectedWallLine) {

        if (selectedWallLine == null) return;
        double newAngle = Math.toDegrees(selectedWallLine.getWallArc());

        if (selectedWallLine != this.selectedWallLine || newAngle != this.wallAngle) {
            this.selectedWallLine = selectedWallLine;
            invalidate();
        }
    }

    private void init(Context context) {

        path = new Path();

        // Grey outline drawn over the fill; round caps and joins soften the pointed ends of the
        // path.
        paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStroke.setColor(0xff505050);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(Screen.dip2px(1f));
        paintStroke.setStrokeCap(Paint.Cap.ROUND);
        paintStroke.setStrokeJoin(Paint.Join.ROUND);

        // Blue interior, drawn before the outline in onDraw so the outline stays visible on top.
        paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFill.setColor(0xff2898fc);
        paintFill.setStyle(Paint.Style.FILL);
        paintStroke.setStrokeWidth(Screen.dip2px(1f));
        paintFill.setStrokeCap(Paint.Cap.ROUND);
        paintFill.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void setDefaultCenter(CGPoint newDefaultCenter) {
        setDefaultCenter(newDefaultCenter.x, newDefaultCenter.y);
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
    public void setCenter(CGPoint newCenter) {
        setCenter(newCenter.x, newCenter.y);
    }

    @Override
    public void setCenter(float x, float y) {
        center.set(x, y);
    }

    @Override
    public CGPoint getCenter() {
        return center;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setSelectedWall has supplied a non-null wall.
        if (selectedWall == null) return;

        // save and restore keep the translate and rotate local to this shape, so later drawing on
        // the same canvas is unaffected.
        canvas.save();
        canvas.translate(wallCenter.x, wallCenter.y);
        // arc adds an orientation offset in degrees to the wall angle. For example, in this branch
        // with a screen rotation of 0, a wall at 30 degrees is drawn at 120.
        if (DeviceUtils.getDeviceRotationAngle
                (getContext(), selectedWall.isFromFloorPlan())) {
            if (DeviceUtils.getScreenRotationAngle(getContext()) == 0) {
                arc = 90;
            } else if (DeviceUtils.getScreenRotationAngle(getContext()) == 90) {
                arc = 0;
            } else if (DeviceUtils.getScreenRotationAngle(getContext()) == -90) {
                arc = 180;
            } else if (DeviceUtils.getScreenRotationAngle(getContext()) == 180) {
                arc = -90;
            }
        } else {
            if (DeviceUtils.getScreenRotationAngle(getContext()) == 0) {
                arc = 0;
            } else if (DeviceUtils.getScreenRotationAngle(getContext()) == 90) {
                arc = -90;
            } else if (DeviceUtils.getScreenRotationAngle(getContext()) == -90) {
                arc = 90;
            } else if (DeviceUtils.getScreenRotationAngle(getContext()) == 180) {
                arc = -180;
            }
        }
        // The rotation is about the translated origin, which is the view's middle, so the shape
        // turns in place. Example: wallAngle 30 with arc -90 draws the wall at -60 degrees.
        canvas.rotate((float) wallAngle + (float) arc);
        canvas.drawPath(path, paintFill);
        canvas.drawPath(path, paintStroke);

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int desiredWidth = getContext().getResources().getDimensionPixelSize(R.dimen.popover_wall_view_width);
        int desiredHeight = getContext().getResources().getDimensionPixelSize(R.dimen.popover_view_height);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        // The six points form a long hexagon with tips at (±editLength, 0) and flat edges at
        // ±wallWidth. Example: width 200 and height 120 give halfWidth 60; if dip2px(8f) returned
        // 16, editLength is 44, so the shape runs from x=-44 to x=44.
        path.reset();
        float halfWidth = Math.min(width, height) / 2f;
        float editLength = halfWidth - Screen.dip2px(8f);
        path.moveTo(-editLength, 0);
        path.lineTo(-editLength + wallWidth, -wallWidth);
        path.lineTo(editLength - wallWidth, -wallWidth);
        path.lineTo(editLength, 0);
        path.lineTo(editLength - wallWidth, wallWidth);
        path.lineTo(-editLength + wallWidth, wallWidth);
        path.close();

        // Must match the geometry above: onDraw translates here so the origin-centred path lands
        // in the middle of the view.
        wallCenter.set(width / 2f, height / 2f);

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    public View view() {
        return this;
    }
}
