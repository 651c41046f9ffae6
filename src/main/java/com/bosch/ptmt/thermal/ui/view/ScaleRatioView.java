/*
 * Draws a scale bar along the bottom of the view in the current length unit. From the zoom it
 * picks a round length d per segment on a 1, 2, 5 ladder, turns it into a pixel step, and draws
 * alternating black segments on a light strip with a label at each segment end. The unit is read
 * from the app settings on each draw, falling back to metres without an Activity context. On
 * phones the bar is hidden when zoomed far out.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.Screen;

import java.text.DecimalFormat;

public class ScaleRatioView extends View implements AppSettings.OnSettingsChangedListener {
    private float scale = 1, screenScale = 15, width, height;
    private Paint paintFill, paintText;
    private RectF rect;
    private DecimalFormat decimalFormat;

    public ScaleRatioView(Context context) {
        super(context);
        init(context);
    }

    public ScaleRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScaleRatioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
        invalidate();
    }

    /**
     * screenScale is always stored, but only a change of scale triggers a redraw.
     */
    public void setScale(float scale, float screenScale) {
        this.screenScale = screenScale;
        if (this.scale != scale) {
            this.scale = scale;
            invalidate();
        }
    }

    private AppSettings getAppSettings() {
        if (getContext() instanceof Activity) {
            return ThermalApp.getSettingsManager((Activity) getContext()).getAppSettings();
        }
        return null;
    }

    private String fmt(double v) {
        if (decimalFormat == null) {
            decimalFormat = new DecimalFormat("#.####");
        }
        return decimalFormat.format(v);
    }

    private void init(Context context) {
        paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFill.setStyle(Paint.Style.FILL);

        paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setTextAlign(Paint.Align.CENTER);

        rect = new RectF();

        // The screen size is read once here for the phone hiding threshold in onDraw; the cast
        // below needs an Activity context.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        AppSettings settings = getAppSettings();
        Unit unit = settings != null ? settings.getUnit() : Unit.m;
        String unitInfo = unit.getShortName(getContext());

        double s = scale / screenScale;
        double unitScale = s * (1 / unit.getFactor());
        // unitScale is the pixel length of one unit, since step = unitScale * d is drawn as a
        // pixel width.
        double ratio = (screenScale / 15) * unitScale;

        // For example, a portrait 1080 x 1920 screen gives 0.5625 - 0.05 = 0.5125, and landscape
        // halves the ratio term; the sizes are the ones read in init.
        float minScale = DeviceUtils.isLandscape(getContext()) ? width / height / 2 - 0.05f : width / height - 0.05f;
        // On phones the ruler is hidden when zoomed out below the screen aspect ratio
        if (scale < minScale && !DeviceUtils.isTablet(getContext())) {
            return;
        }

        // Larger ratios pick shorter segment lengths; with screenScale 15 and unitScale 0.3, ratio
        // 0.3 falls below 0.5 and picks d = 200.
        double d;
        if (ratio < 0.01) {
            d = 10000;
        } else if (ratio < 0.025) {
            d = 5000;
        } else if (ratio < 0.05) {
            d = 2000;
        } else if (ratio < 0.1) {
            d = 1000;
        } else if (ratio < 0.25) {
            d = 500;
        } else if (ratio < 0.5) {
            d = 200;
        } else if (ratio < 1) {
            d = 100;
        } else if (ratio < 2.5) {
            d = 50;
        } else if (ratio < 5) {
            d = 20;
        } else if (ratio < 10) {
            d = 10;
        } else if (ratio < 25) {
            d = 5;
        } else if (ratio < 50) {
            d = 2;
        } else if (ratio < 100) {
            d = 1;
        } else if (ratio < 250) {
            d = 0.5;
        } else if (ratio < 500) {
            d = 0.2;
        } else if (ratio < 1000) {
            d = 0.1;
        } else if (ratio < 2500) {
            d = 0.05;
        } else if (ratio < 5000) {
            d = 0.02;
        } else {
            d = 0.01;
        }

        // Continuing the example, step is 60 px, so a 400 px wide view fits (398 - 5 - 10) / 60 =
        // 6 segments; cnt is 0 when one segment is wider than the space.
        double step = unitScale * d;

        int h = (int) (getHeight() * 0.24f);
        int left = 5;
        int right = getWidth() - 2;
        int cnt = (int) ((right - left - 10) / step);

        float fontSize = (DeviceUtils.isTablet(getContext()) ? 8 : 6.12f);
        float textY = DeviceUtils.isTablet(getContext()) ? 19 : 25;
        paintText.setTextSize(Screen.dpToPx(fontSize));
        paintText.setColor(Color.BLACK);
        canvas.drawText("0", left + 5, textY, paintText);
        int top = getHeight() - h;
        paintFill.setColor(0xd0ffffff);
        // The light strip covers exactly the cnt segments and fills the bottom 24% of the view
        // height.
        MathUtils.CGRectMake(rect, left, top, cnt * step, h);
        canvas.drawRect(rect, paintFill);

        paintFill.setColor(Color.BLACK);
        float x = left + 1;
        for (int i = 1; i <= cnt; i++) {
            // Odd segments are filled black and even ones leave the strip showing, inset 1 px at
            // top and bottom.
            if (i % 2 != 0) {
                MathUtils.CGRectMake(rect, x, top + 1, step, h - 2);
                canvas.drawRect(rect, paintFill);
            }

            x = (float) (x + step);
            // Each label sits 5 px left of its segment end; fmt keeps up to four decimals, so 0.1
            // * 3 prints as 0.3.
            canvas.drawText(fmt(i * d) + unitInfo, x - 5, textY, paintText);
        }
    }
}
