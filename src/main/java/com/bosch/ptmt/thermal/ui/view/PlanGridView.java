/*
 * Draws a tiled grid behind the plan and follows its pan and zoom by moving and scaling the view
 * itself rather than redrawing. The tile is a bitmap shader whose size comes from screenScale and
 * a unit-dependent scaleFactor, and it is rebuilt lazily in onDraw after either one changes. For
 * positive scales, setScale keeps the translation within one on-screen tile and the view scale
 * within [1, 2) by splitting the zoom into a power of two. The view listens to AppSettings while
 * attached and needs an Activity context to read settings.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.settings.AppSettings;

public class PlanGridView extends View implements AppSettings.OnSettingsChangedListener {
    /**
     * Largest power of two not above scale; the grid's view scale is scale divided by it.
     */
    private double logScale;

    private float screenScale = 15;
    private float scale, dx, dy, scaleFactor;

    private AppSettings appSettings;
    private Paint paintLine;

    private Paint paintGridPattern;

    public PlanGridView(Context context) {
        super(context);
        init(context);
    }

    public PlanGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlanGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
        updateGridScale(settings);
    }

    public void setScale(float screenScale, float scale, float dx, float dy) {
        if (this.screenScale != screenScale) {
            this.screenScale = screenScale;
            paintGridPattern = null;
            invalidate();
        }

        if (this.scale != scale || this.dx != dx || this.dy != dy) {
            if (this.scale != scale) {
                // For example, scale 5 gives log2 of about 2.32, floor 2 and logScale 4, so the
                // view is scaled by 5 / 4 = 1.25.
                this.logScale = exp2(Math.floor(log2(scale)));
                this.scale = scale;
            }
            if (this.scale != 0) {
                float gap = (1000.f / screenScale);
                // g is the on-screen tile size: the bitmap tile is gap * scaleFactor, and the view
                // scale multiplies it. With screenScale 15, scaleFactor 1 and scale 5, gap is
                // about 66.7 and g about 83.3, so dx = -200 becomes a translation of about -33.3.
                float g = (float) (scaleFactor * gap * this.scale / logScale);

                this.dx = dx;
                this.dy = dy;
                this.setTranslationX(this.dx % g);
                this.setTranslationY(this.dy % g);

                // Scaling about the top-left corner keeps the scale in step with the translation.
                this.setPivotX(0);
                this.setPivotY(0);

                float s = (float) (this.scale / logScale);
                this.setScaleX(s);
                this.setScaleY(s);
            }
        }
    }

    private Paint createGridPattern() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);

        // In the layout editor the paint gets no shader, so no grid is tiled.
        if (isInEditMode()) {
            return p;
        }

        float gap = (1000.f / screenScale) * scaleFactor;

        // The bitmap side is gap cut down to an int, and the local matrix scales it back up, so
        // 66.7 gives a 66 px tile stretched by about 1.01.
        Bitmap bitmap = Bitmap.createBitmap((int) gap, (int) gap, Bitmap.Config.ARGB_8888);
        drawGridPattern((int) gap, bitmap);
        BitmapShader bs = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        int tileSize = bitmap.getWidth();
        Matrix localMatrix = new Matrix();
        float s = gap / tileSize;
        localMatrix.preScale(s, s);

        bs.setLocalMatrix(localMatrix);

        p.setShader(bs);
        p.setAlpha(128);

        return p;
    }

    /**
     * Each tile gets nine light lines in each direction, a darker middle line, and the darkest
     * line along its top and left edges, so repeated tiles show a strong line at every tile edge.
     * The 0.25 offset keeps a 0.5 px stroke inside the bitmap.
     */
    private void drawGridPattern(float size, Bitmap bm) {
        Canvas canvas = new Canvas(bm);
        float delta = size / 10;
        float offset = 0.25f;
        canvas.drawColor(0xC0f8f8f8);

        paintLine.setStrokeWidth(0.5f);
        paintLine.setColor(0xffd0d0d0);
        for (float v = offset + delta; v < size; v += delta) {
            canvas.drawLine(offset, v, size, v, paintLine);
            canvas.drawLine(v, offset, v, size, paintLine);
        }

        paintLine.setColor(0xffc0c0c0);
        float s2 = offset + size / 2;
        canvas.drawLine(0, s2, size, s2, paintLine);
        canvas.drawLine(s2, 0, s2, size, paintLine);

        paintLine.setColor(0xffa0a0a0);
        canvas.drawLine(0, offset, size, offset, paintLine);
        canvas.drawLine(offset, 0, offset, size, paintLine);
    }

    /**
     * Multiplies by 2 |y| times, so it expects whole numbers such as the floor values it receives;
     * y = -2 gives 0.25.
     */
    private double exp2(double y) {
        double absY = Math.abs(y);
        double x = 1;
        for (double d = 1; d <= absY; d++) {
            x *= 2;
        }
        return y >= 0 ? x : 1 / x;
    }

    private void init(Context context) {
        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(1);

        if (context instanceof Activity) {
            appSettings = ThermalApp.getSettingsManager((Activity) context).getAppSettings();
            updateGridScale(appSettings);
        }

    }

    private double log2(float v) {
        return Math.log(v) / Math.log(2);
    }

    /**
     * Yards use the unit's own factor, in and fractin share the inch factor, ft and ftfractin
     * share the foot factor, and every other unit uses 1.
     */
    private void updateGridScale(AppSettings settings) {
        Unit unit = settings.getUnit();
        if (unit.equals(Unit.yd)) {
            scaleFactor = (float) (1 / unit.getFactor() / 1000);
        } else if (unit.equals(Unit.in) || unit.equals(Unit.fractin)) {
            scaleFactor = (float) (1 / (Unit.in.getFactor() * 20));
        } else if (unit.equals(Unit.ft) || unit.equals(Unit.ftfractin)) {
            scaleFactor = (float) (1 / (Unit.ft.getFactor() * 400));
        } else {
            scaleFactor = 1;
        }

        // Dropping the pattern makes onDraw rebuild it with the new scaleFactor; runOnUiThread
        // lets this run from any thread while invalidate still runs on the UI thread.
        paintGridPattern = null;
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and removing on detach ties the settings listener to the time the
        // view is in a window.
        if (appSettings != null) {
            appSettings.addOnSettingsChangedListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (appSettings != null) {
            appSettings.removeOnSettingsChangedListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (paintGridPattern == null) {
            paintGridPattern = createGridPattern();
        }
        canvas.drawPaint(paintGridPattern);
    }

    @Override
    protected void onVisibilityChanged(android.view.View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }
}
