/*
 * Renders a thermal capture as a 640x480 false-colour bitmap and draws it onto this view's canvas.
 * On each onDraw, drawThermalImage reads the sensor grid and temperature scale from the stored
 * GTCMetaDataContainer and maps each cell through the palette's red, green and blue arrays into a
 * coloured square. Along the way it writes temperature labels, hot/cold spot positions and the
 * center-spot flag into the stored PictureModel. The image may then have its offset border masked
 * into rounded corners and, for PDF export, get a watermark. It is drawn under the pan/zoom set
 * through setTranslation and passed to the UpdateDrawingImage listener.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.colorpalette.ColorPaletteMgr;
import com.bosch.ptmt.thermal.colorpalette.impl.ColorPaletteMgrImpl;
import com.bosch.ptmt.thermal.model.GTCMetaDataContainer;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.Screen;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class ThermalDrawingView extends PictureDrawView {

    boolean _mustDraw;
    private GTCMetaDataContainer gtcThermalData;
    private Context mContext;
    private Path fillPath;
    private Paint thermalPaint;
    private PictureModel pictureModel;
    String centerTempValue, maxTempValue, minTempValue;
    /**
     * Optional listener; when set, it receives the final bitmap on every draw that has thermal
     * data, after that bitmap has been drawn to the view.
     */
    private UpdateDrawingImage updateDrawingImage;

    public void setUpdateDrawingImage(UpdateDrawingImage updateDrawingImage) {
        this.updateDrawingImage = updateDrawingImage;
    }

    public void setPictureModel(PictureModel pictureModel) {
        this.pictureModel = pictureModel;
    }

    private DecimalFormat df;
    /**
     * Pan offset in view pixels, applied on the next draw before any scaling, so it is not
     * multiplied by the zoom.
     */
    private float translationDx;
    /**
     * Picks the watermark step in the output stage and turns off the landscape layout branch, so
     * export always takes the centred, width-fitted layout.
     */
    private boolean isFromPDFExport;

    public void setIsFromPdfExport(boolean isFromPDFExport) {
        this.isFromPDFExport = isFromPDFExport;
    }

    /**
     * Callback for code that needs the rendered 640x480 image, for example to store or export it.
     */
    public interface UpdateDrawingImage {
        public void drawUpdatedThermalImage(Bitmap bitmap);
    }

    @Override public float getTranslationDx() {
        return translationDx;
    }

    private float translationDy;
    private float translationScale;

    /**
     * Only stores the values; they take effect when onDraw next runs drawThermalImage.
     */
    @Override
    public void setTranslation(float scale, float dx, float dy) {

        translationScale = scale;
        translationDx = dx;
        translationDy = dy;

    }

    @Override
    public void setPlan(PictureModel picture) {
        super.setPlan(picture);
    }

    @Override
    public GTCMetaDataContainer getGtcThermalData() {
        return gtcThermalData;
    }

    @Override
    public void setGtcThermalData(GTCMetaDataContainer gtcThermalData) {
        this.gtcThermalData = gtcThermalData;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private Bitmap bitmap;

    public ThermalDrawingView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public ThermalDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public ThermalDrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    /**
     * Runs from every constructor so fillPath, df and thermalPaint exist before the first onDraw.
     */
    private void init() {
        fillPath = new Path();
        df = new DecimalFormat("#.#");
        thermalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thermalPaint.setStyle(Paint.Style.FILL);

        Paint brushForInputText = new Paint(Paint.ANTI_ALIAS_FLAG);
        brushForInputText.setStyle(Paint.Style.FILL);

        Paint towritetext = new Paint(Paint.ANTI_ALIAS_FLAG);
        towritetext.setStyle(Paint.Style.FILL);
        towritetext.setTextSize(30);
    }

    /**
     * The thermal image is drawn after the parent content, so it paints on top of it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawThermalImage(canvas);
    }

    /**
     * Stores the data and model; the image itself is only rendered when the view next draws.
     */
    public void drawThermalImageDrawing(PictureModel pictureModel, GTCMetaDataContainer gtcThermalData) {
        setGtcThermalData(gtcThermalData);
        this.pictureModel = pictureModel;
    }

    /**
     * Each call allocates a fresh 640x480 bitmap and repaints every cell, so cost grows with
     * sensor resolution on every frame.
     */
    private void drawThermalImage(Canvas canvas) {
        //GTC Specific
        Point size = new Point();
        DeviceUtils.getDisplaySizeBasedOnOrientation(mContext, size);
        int width = size.x;
        int height = size.y;

        // When the model's draft view is wider or taller than the reported display, the navigation
        // bar height is added back to the matching screen dimension, giving the full physical
        // size.
        int navigationBarHeight = 0;
        if (pictureModel != null && (pictureModel.getDraftViewWidth() > width
                || pictureModel.getDraftViewHeight() > height)) {
            navigationBarHeight = DeviceUtils.getNavigationBarHeight(mContext, true);
        }

        if (DeviceUtils.isLandscape(mContext)) {
            width = width + navigationBarHeight;
        } else {
            height = height + navigationBarHeight;
        }

        // Fixed logical image size; cell sizes below are chosen so both sensor grids fill exactly
        // this area.
        RectF dstRect = new RectF(0, 0, 640, 480);
        float xScale, yScale;
        // On landscape-headed tablets the display's width and height are swapped for fitting.
        // Example: a 1080-wide portrait screen gives xScale = 1080 / 640 = 1.6875.
        if (DeviceUtils.isLandscapeHeadedTab(getContext())) {
            xScale = (height / dstRect.width());
            yScale = (width / dstRect.height());
        } else {
            xScale = (width / dstRect.width());
            yScale = (height / dstRect.height());
        }
        // Translate before scale, so dx and dy stay in screen pixels while everything later is
        // zoomed.
        canvas.translate(translationDx, translationDy);
        canvas.scale(translationScale, translationScale);

        Bitmap thermalImage = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas thermalImageCanvas = new Canvas(thermalImage);

        if (getGtcThermalData() != null) {
            df.setRoundingMode(RoundingMode.HALF_UP);
            // If the scale minimum lies within 1.5 degrees of the measured minimum, the labels
            // show the scale range; otherwise they show the measured extremes. Example: scale min
            // 20.0, measured min 21.2, difference 1.2, so scale labels.
            if (Math.abs(getGtcThermalData().getFlScaleTempMinInDegC() - getGtcThermalData().min) <= 1.5f) {
                pictureModel.setGtcMinTempValueLabel(getGtcThermalData().getFlScaleTempMinInDegC());
                pictureModel.setGtcMaxTempValueLabel(getGtcThermalData().getFlScaleTempMaxInDegC());
            } else {
                pictureModel.setGtcMinTempValueLabel(getGtcThermalData().min);
                pictureModel.setGtcMaxTempValueLabel(getGtcThermalData().max);
            }
            pictureModel.setGtcCenterTempValueLabel(getGtcThermalData().center);

            int paletteIndex = getGtcThermalData().getUi8ColorPalletteIndex();
            ColorPaletteMgr colorPaletteMgr = new ColorPaletteMgrImpl();
            int[] mBluePixels = colorPaletteMgr.bluePixels(paletteIndex);
            int[] mGreenPixels = colorPaletteMgr.greenPixels(paletteIndex);
            int[] redPixels = colorPaletteMgr.redPixels(paletteIndex);

            int heigth;
            int sensorWidth;
            float increaseLength;
            float generatedWidth;

            // GTC Specific
            if(DeviceUtils.isLandscape(getContext()) && !isFromPDFExport)
            {
                // Landscape: shift right by the action bar height and fit by yScale, the
                // height-based factor.
                canvas.translate(DeviceUtils.getActionBarHeight(), 0);
                canvas.scale(yScale, yScale);
            }
            else
            {
                // Centres the image vertically. Example: height 1920, xScale 1.6875, scaled image
                // height 810, so translate by 960 - 405 = 555.
                if (DeviceUtils.isLandscapeHeadedTab(getContext())) {
                    canvas.translate(0, ((width / 2.0f) -
                            ((xScale * dstRect.height()) / 2)));
                } else {
                    canvas.translate(0, ((height / 2.0f) -
                            ((xScale * dstRect.height()) / 2)));
                }
                canvas.scale(xScale, xScale);
            }
            // Larger grid: 256x192 cells at a 2.5 step also gives 640x480. On tablets each square
            // is drawn 3 wide, overlapping neighbours by 0.5 to hide seams. Otherwise 160x120
            // cells at a step of 4.
            if(getGtcThermalData().getStrDeviceName()
                    .contains("GTC_600C"))
            {
                heigth = 192;
                sensorWidth = 256;
                increaseLength = 2.5f;
                if(DeviceUtils.isTablet(getContext()))
                {
                    generatedWidth = 3;
                }
                else
                {
                    generatedWidth = 2.5f;
                }
            }
            else
            {
                heigth = 120;
                sensorWidth = 160;
                increaseLength = 4;
                generatedWidth = 4;
            }
            // Cells within xOffset/yOffset of each edge are skipped, leaving that border
            // transparent in the bitmap.
            for(int row = getGtcThermalData().yOffset;
                row < heigth - getGtcThermalData().yOffset; row++)
            {
                for(int k = getGtcThermalData().xOffset;
                    k < sensorWidth - getGtcThermalData().xOffset; k++)
                {
                    float tempMinRange = getGtcThermalData().getFlScaleTempMinInDegC();
                    float tempMaxRange = getGtcThermalData().getFlScaleTempMaxInDegC();
                    // Maps the temperature linearly onto palette index 0..1023, rounding half up.
                    // Example: range 20 to 40, value 30 gives floor(511.5 + 0.5) = 512. Values
                    // outside the range are clamped below.
                    int colourPick =
                            (int)Math.floor((1023 * (getGtcThermalData().thermalValues[row][k]
                                    - tempMinRange)) / (tempMaxRange - tempMinRange) + 0.5);
                    if(colourPick < 0)
                    {
                        colourPick = 0;
                    }
                    if(colourPick > 1023)
                    {
                        colourPick = 1023;
                    }
                    thermalPaint.setColor(
                            Color.rgb(redPixels[colourPick], mGreenPixels[colourPick],
                                    mBluePixels[colourPick]));
                    fillPath.rewind();

                    // Cell positions are in the 640x480 bitmap's own coordinates, because canvas
                    // scaling applies only to the view canvas.
                    fillPath.addRect(
                            MathUtils.CGRectMake(dstRect.left + (k * increaseLength),
                                    dstRect.top + (row * increaseLength),
                                    generatedWidth, generatedWidth), Path.Direction.CW);
                    thermalImageCanvas.drawPath(fillPath, thermalPaint);

                    // Only the first cell equal to the maximum, in row-major order, sets the hot
                    // spot; once the model's flag is true, later draws leave its position
                    // unchanged. The cold spot below follows the same rule.
                    if(getGtcThermalData().thermalValues[row][k] ==
                            getGtcThermalData().max)
                    {
                        if(getGtcThermalData().isHotSpotEnabled())
                        {
                            if(!pictureModel.isHotSpot())
                            {
                                pictureModel.setHotSpot(true);
                                pictureModel.setHotSpotX(
                                        dstRect.left + (k * increaseLength));
                                pictureModel.setHotSpotY(
                                        dstRect.top + (row * increaseLength));
                            }
                        }
                    }

                    if(getGtcThermalData().thermalValues[row][k] ==
                            getGtcThermalData().min)
                    {
                        if(getGtcThermalData().isColdSpotEnabled())
                        {
                            if(!pictureModel.isColdSpot())
                            {
                                pictureModel.setColdSpot(true);
                                pictureModel.setColdSpotX(
                                        dstRect.left + (k * increaseLength));
                                pictureModel.setColdSpotY(
                                        dstRect.top + (row * increaseLength));
                            }
                        }
                    }

                    // Set inside the loop, but the result is the same as setting it once when the
                    // grid has any cells.
                    if(getGtcThermalData().isCenterSpotEnabled())
                    {
                        pictureModel.setCenterSpot(true);
                    }
                }
            }

            thermalPaint.setAntiAlias(true);
        }

        if (getGtcThermalData() != null) {
            // Rounded corners are applied only when both offsets are positive, that is, when a
            // transparent border exists to round.
            if (getGtcThermalData().xOffset > 0 && getGtcThermalData().yOffset > 0) {
                Bitmap bitmapWithRoundedCorners = createRoundedEdgesForThermalImage(thermalImage);
                Bitmap watermarkBitmap;
                if (isFromPDFExport) {
                    watermarkBitmap = createWatermarkOverlayOnBitmap(bitmapWithRoundedCorners);
                    canvas.drawBitmap(watermarkBitmap, 0, 0, thermalPaint);
                    if (updateDrawingImage != null) {
                        updateDrawingImage.drawUpdatedThermalImage(watermarkBitmap);
                    }
                } else {
                    canvas.drawBitmap(bitmapWithRoundedCorners, 0, 0, thermalPaint);
                    if (updateDrawingImage != null) {
                        updateDrawingImage.drawUpdatedThermalImage(bitmapWithRoundedCorners);
                    }
                }
            } else {
                Bitmap watermarkBitamp;
                if (isFromPDFExport) {
                    watermarkBitamp = createWatermarkOverlayOnBitmap(thermalImage);
                    canvas.drawBitmap(watermarkBitamp, 0, 0, thermalPaint);
                    if (updateDrawingImage != null) {
                        updateDrawingImage.drawUpdatedThermalImage(watermarkBitamp);
                    }
                } else {
                    canvas.drawBitmap(thermalImage, 0, 0, thermalPaint);
                    if (updateDrawingImage != null) {
                        updateDrawingImage.drawUpdatedThermalImage(thermalImage);
                    }
                }
            }

            // Sets a picture-in-picture rectangle of 296x224 centred in the 640x480 image: (640 -
            // 296) / 2 = 172 and (480 - 224) / 2 = 128.
            if (getGtcThermalData().getStrDeviceName().contains("GTC_600C")) {
                if (pictureModel != null) {
                    pictureModel.setPicInPicRect(new RectF(172, 128, 468, 352));
                }
            }
        }
    }

    /**
     * Returns a new bitmap the size of src. It holds src with the resized, partly transparent logo
     * centred horizontally, 3 pixels above the bottom edge; src is not modified.
     */
    private Bitmap createWatermarkOverlayOnBitmap(Bitmap src) {
        Bitmap watermarkBitmap = BitmapFactory
                .decodeResource(getResources(), R.drawable.ic_watermark_logo);
        Bitmap transParentBitmap = BitmapUtils.makeTransparent(watermarkBitmap, 85);
        Bitmap pwatermarkFinal = BitmapUtils.getResizedBitmap(transParentBitmap, 200, 45);

        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        android.graphics.Canvas canvas = new android.graphics.Canvas(result);
        canvas.drawBitmap(src, new Matrix(), null);
        canvas.drawBitmap(pwatermarkFinal, (src.getWidth() - pwatermarkFinal.getWidth()) / 2.0f,
                src.getHeight() - pwatermarkFinal.getHeight() - 3, new android.graphics.Paint());
        return result;
    }

    /**
     * Returns a copy of src cut to a rounded rectangle inside the offset border; pixels outside it
     * become transparent.
     */
    private Bitmap createRoundedEdgesForThermalImage(Bitmap src) {
        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        // Border width in bitmap pixels is the offset times the cell step: 4 for the smaller grid,
        // 2 used here for the larger. Example: xOffset 5 gives leftSpace 20, rightSpace 620.
        int leftSpace = getGtcThermalData().xOffset * 4;
        int topSpace = getGtcThermalData().yOffset * 4;
        if (getGtcThermalData().getStrDeviceName().contains("GTC_600C")) {
            leftSpace = getGtcThermalData().xOffset * 2;
            topSpace = getGtcThermalData().yOffset * 2;
        }

        int rightSpace = 640 - leftSpace;
        int bottomSpace = 480 - topSpace;

        final int color = ContextCompat.getColor(mContext, R.color.rounded_edge);
        final Paint paint = new Paint();
        final Rect rect;
        // The larger-grid rectangle is pulled in by a further quarter of the border. Example:
        // xOffset 8 gives leftSpace 16, so the left edge is 16 + 4 = 20 and the right edge 624 - 4
        // = 620.
        if (getGtcThermalData().getStrDeviceName().contains("GTC_600C")) {
            rect = new Rect(
                    leftSpace + leftSpace / 4,
                    topSpace + topSpace / 4,
                    rightSpace - leftSpace / 4,
                    bottomSpace - topSpace / 4
            );
        } else {
            rect = new Rect(leftSpace, topSpace, rightSpace, bottomSpace);

        }

        final RectF rectF = new RectF(rect);
        final float roundPx = Screen.dpToPx(8);

        paint.setAntiAlias(true);
        // Clears the output to fully transparent so that only the mask carries alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        // Rounded mask; the image is then drawn only inside it
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps source pixels only where the mask has alpha, so the mask colour itself
        // never shows. The same rect is both source and destination, so the image is not scaled.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return output;
    }

}
