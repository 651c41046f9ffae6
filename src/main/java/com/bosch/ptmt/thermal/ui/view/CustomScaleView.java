/*
 * Paints a horizontal color bar for the thermal palette named by the attached GTC metadata. The
 * bar is 1024 vertical strips, one per palette entry, spread across the view's width with a height
 * equal to the 15dp text size. Nothing is drawn until setGtcThermalData supplies data, and drawing
 * then reads the temperature-unit setting, which init loads only when the view's context is an
 * Activity.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.colorpalette.ColorPaletteMgr;
import com.bosch.ptmt.thermal.colorpalette.impl.ColorPaletteMgrImpl;
import com.bosch.ptmt.thermal.measurementunit.ThermoMeasurementUnit;
import com.bosch.ptmt.thermal.model.GTCMetaDataContainer;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.Screen;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class CustomScaleView extends View {

    /**
     * Reused for every strip: rewound and refilled with one rectangle per palette entry, so each
     * draw pass allocates no new paths.
     */
    private Path thermalFillPath;

    private Paint textThermalPaint;
    private Paint labelThermalPaint;
    private Paint tempThermalScalePaint;
    private GTCMetaDataContainer gtcThermalData;

    /**
     * One-decimal format; onDraw sets half-up rounding, so 2.25 formats as 2.3.
     */
    private DecimalFormat df;
    private AppSettings appSettings;
    private ColorPaletteMgr colorPaletteMgr = new ColorPaletteMgrImpl();
    private float screenScale;

    public float getScreenScale() {
        return screenScale;
    }

    public void setScreenScale(float screenScale) {
        this.screenScale = screenScale;
    }


    public CustomScaleView(Context context) {
        super(context);
        init();
    }

    public CustomScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors call this, so paints, the path and the formatter exist before the
     * first draw.
     */
    private void init() {
        this.thermalFillPath = new Path();
        if (getContext() instanceof Activity) {
            this.appSettings = ThermalApp.getSettingsManager((Activity) getContext()).getAppSettings();
        }
        this.df = new DecimalFormat("#.#");
        this.tempThermalScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.tempThermalScalePaint.setStyle(Paint.Style.FILL);
        this.textThermalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textThermalPaint.setStyle(Paint.Style.FILL);
        // This 15dp size also sets the color bar's height in onDraw.
        this.textThermalPaint.setTextSize(Screen.dpToPx(15));
        this.labelThermalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.labelThermalPaint.setStyle(Paint.Style.FILL);
        this.labelThermalPaint.setTextSize(Screen.dpToPx(10));
    }

    private GTCMetaDataContainer getGtcThermalData() {
        return gtcThermalData;
    }

    public void setGtcThermalData(GTCMetaDataContainer gtcThermalData) {
        this.gtcThermalData = gtcThermalData;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (getGtcThermalData() != null) {
            this.df.setRoundingMode(RoundingMode.HALF_UP);
            ThermoMeasurementUnit rangeUnit;
            // A true setting means Fahrenheit; false means Celsius.
            if (appSettings.getTemperatureUnit()) {
                rangeUnit = ThermoMeasurementUnit.FAHRENHEIT;
            } else {
                rangeUnit = ThermoMeasurementUnit.CELSIUS;
            }
            AppSettings.formatThermoMeasurement(getGtcThermalData().getFlScaleTempMinInDegC(), rangeUnit, this.getContext(), false, false);
            AppSettings.formatThermoMeasurement(getGtcThermalData().getFlScaleTempMaxInDegC(), rangeUnit, this.getContext(), false, false);
            // makes the height of text as height of color bar
            float colorBarHeight = this.textThermalPaint.getTextSize();
            float offset = 0;
            Screen.dpToPx(offset);
            // With offset 0, x is 0, so the bar starts at the left edge and the full width is
            // shared among the strips.
            float x = (offset - offset / 4) * colorBarHeight;
            // Each strip is width / 1024, e.g. 512px gives 0.5px strips.
            float colorBarWidth = (this.getWidth() - 2 * x) / 1024;
            int index = this.getGtcThermalData().getUi8ColorPalletteIndex();
            // The palette index selects three channel arrays, which must each hold at least 1024
            // entries for the loop below.
            int[] b = this.colorPaletteMgr.bluePixels(index);
            int[] g = this.colorPaletteMgr.greenPixels(index);
            int[] r = this.colorPaletteMgr.redPixels(index);
            for (int i = 0; i < 1024; i++) {
                this.tempThermalScalePaint.setColor(Color.rgb(r[i], g[i], b[i]));
                RectF colorBarRect = MathUtils.CGRectMake(i * colorBarWidth + x, 0, colorBarWidth, colorBarHeight);
                this.thermalFillPath.rewind();
                this.thermalFillPath.addRect(colorBarRect, Path.Direction.CW);
                canvas.drawPath(this.thermalFillPath, this.tempThermalScalePaint);
            }
        }
    }
}
