/*
 * Builds one PDF page for a plan. It gets a sketch page from the "PAGE" factory and, unless only
 * the cover page is wanted, renders the plan into an A4 bitmap, saves it as a JPEG and places it
 * on the page. It then draws a grey header bar with the plan label, the plan name and the page
 * number, and finally hands text and to-do notes to the inherited note-page builders. Page,
 * canvas, paints and the running vertical position mCurrentPosition are inherited fields set here
 * before use, so the page must exist before the image is drawn, and drawText works only while
 * pdfCanvas is set up.
 */
package com.bosch.ptmt.thermal.pdf.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.DisplayMode;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.PdfPageSize;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.pdf.PageProvider;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.bosch.ptmt.thermal.pdf.util.PdfScale;
import com.bosch.ptmt.thermal.pdf.util.PdfSizeInfo;
import com.bosch.ptmt.thermal.ui.view.PlanBaseView;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class PlanPdfExportFactory extends PdfExportBase {

    public PlanPdfExportFactory(Context context) {
        super(context);
    }

    /**
     * Returns the page counter as it stands after the plan page and any note pages. Any exception
     * is printed and the current counter is still returned, so the caller carries on. If no "PAGE"
     * factory is available, the passed counter comes back unchanged and nothing is drawn.
     */
    @Override
    public int addPlanPage(PDF pdf, PlanModel plan, Context context, boolean isOnlyCoverPage, Font font, String englishFont, int pageCounterNumber,
                           boolean isTextNote, boolean isTaskNote) throws Exception {
        try {
            this.plan = plan;
            AbstractFactory pageFactory = FactoryProvider.getFactory("PAGE");
            if(pageFactory == null) return pageCounterNumber;
            PageProvider pageProvider = pageFactory.createPageTemplate("SKETCH");
            setPageCounter(pageCounterNumber);

            // A null font argument falls back to the inherited measurement font.
            Font fontMeasurement = font == null ? mPdfFontMeasurement : font;
            englishFont = englishFont == null ? setEnglishFont : englishFont;
            setFonts(plan); // setting up the header font

            // Starting vertical offset for page creation; drawPdfPlanImage and the note section
            // advance it from here.
            mCurrentPosition = 90.0;
            String planHeader = context.getResources().getString(R.string.plans);

            if (plan.isQuickSketch()) {
                planHeader = context.getResources().getString(R.string.quick_sketch);
            }

            mPdfPage = pageProvider.createSketchPage(pageCounterNumber, mCurrentPosition, rgb_GreylightColor, fontMeasurement, pdf, "", false);
            // The image is placed at the page origin before the header, so the header box drawn
            // next lies on top of the image's upper edge.
            if (!isOnlyCoverPage) {
                drawPdfPlanImage(pdf, context);
            }

            PdfExportUtils.drawRectangularBoxTable(20, 22, 800, 35, rgb_GreylightColor, mPdfPage);
            PdfExportUtils.drawText(mPdfPage, planHeader + " : ", plan.getThermalHeader(), 30, 44, rgb_Blue);
            String displayText = truncate(plan.getName(), 100);
            // The name starts after the measured label width plus a quarter of it plus 5; for
            // example, a label 80 wide puts the name at x = 30 + 80 + 20 + 5 = 135.
            Rect bounds = calculateBounds(planHeader + " : ");
            PdfExportUtils.drawText(mPdfPage, displayText, plan.getThermalHeader(), 30 + bounds.width() + bounds.width() / 4f + 5, 44, rgb_Black);

            // The page number goes at the right edge minus 30, at a fixed y of 588.
            PdfExportUtils.drawText(mPdfPage, "" + String.valueOf(getPageCounter()), plan.getThermalHeader(), mPdfPage.getWidth() - 30, 588,
                    rgb_Black);

            if (!isOnlyCoverPage) {
                // Adds a 12-unit gap here; addNotesAndTodos adds another 20 before the notes
                // begin.
                mCurrentPosition = mCurrentPosition + 12;
                addNotesAndTodos(pdf, plan, fontMeasurement, getPageCounter(), isTextNote, isTaskNote);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return getPageCounter();
    }

    /**
     * The notes are split by type only to test whether each kind exists. The full note list is
     * passed to each builder, along with the plan's thumbnail path. A null plan returns before
     * anything is added.
     */
    private void addNotesAndTodos(PDF pdf, PlanModel plan, Font fontMeasurement, int pageCounter, boolean isTextNote, boolean isTaskNote) {
        ArrayList<NoteModel> listTextNotes = new ArrayList<>();
        ArrayList<NoteModel> listToDo = new ArrayList<>();
        if (plan == null) {
            return;
        }
        for (NoteModel note : plan.getAllNotes()) {
            if (note.getNoteType() == NoteType.Text) {
                listTextNotes.add(note);
            } else if (note.getNoteType() == NoteType.Todos) {
                listToDo.add(note);
            }
        }
        final Path path = new Path();
        plan.getThumbnailPath(path);
        mCurrentPosition = mCurrentPosition + 20;
        if (listTextNotes.size() > 0 && isTextNote) {
            addTextNotePages(pdf, plan.getAllNotes(), path, fontMeasurement, getPageCounter(), "PLAN", null, null, isTextNote,
                    isTaskNote);
        }
        if (listToDo.size() > 0 && isTaskNote) {
            addTodoNotePages(pdf, plan.getAllNotes(), path, fontMeasurement, getPageCounter(), "PLAN", null, null, isTextNote,
                    isTaskNote);
        }
    }

    /**
     * Renders the plan offscreen in millimetre units, with an optional scale bar and its label,
     * then embeds the result as a JPEG image on mPdfPage. Any exception is printed and the page is
     * left without the image.
     */
    @SuppressWarnings("ConstantConditions")
    private void drawPdfPlanImage(PDF pdf, Context context) {
        try {
            rect = new RectF();
            this.size = new CGSize();
            thumbPath = new Path();
            transform = new Matrix();

            sizeInfo = PdfSizeInfo.pageInfoWithPdfSize(PdfPageSize.A4);

            paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintFill.setStyle(Paint.Style.FILL);
            paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintStroke.setStyle(Paint.Style.STROKE);
            boschRegularFont = Typeface.createFromAsset(context.getAssets(), "fonts/bosan03l.ttf");
            paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paintText.setTypeface(boschRegularFont);
            paintText.setTextAlign(Paint.Align.LEFT);

            // Renders at 300 dpi first. If that bitmap does not fit in memory, the catch below
            // retries at 150 dpi, and dpi is kept for the final image scaling.
            float dpi = 300;
            double scale = sizeInfo.getScaleForDPI(dpi);
            int width = (int) (sizeInfo.pageSize.getWidth() * scale);
            int height = (int) (sizeInfo.pageSize.getHeight() * scale);

            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pdfCanvas = new Canvas(bitmap);
                pdfCanvas.drawColor(Color.WHITE);
            } catch (OutOfMemoryError e) {
                // fall back to a lower resolution when the full-size bitmap does not fit into memory
                dpi = 150;
                scale = sizeInfo.getScaleForDPI(dpi);
                width = (int) (sizeInfo.pageSize.getWidth() * scale);
                height = (int) (sizeInfo.pageSize.getHeight() * scale);

                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pdfCanvas = new Canvas(bitmap);
                pdfCanvas.drawColor(Color.WHITE);
            }
            // Combines the DPI scale with sizeInfo.pxPmm so that later coordinates, taken from the
            // millimetre fields of sizeInfo, map onto bitmap pixels.
            double pxScale = scale * sizeInfo.pxPmm;
            pdfCanvas.scale((float) pxScale, (float) pxScale);

            // Clips drawing to the printable area and moves the origin to its corner, so the rest
            // of the code works relative to the page border.
            MathUtils.CGRectMake(rect, sizeInfo.pageBorderInMM, sizeInfo.pageBorderInMM, sizeInfo.widthInMM, sizeInfo.heightInMM);
            pdfCanvas.clipRect(rect);
            pdfCanvas.translate(sizeInfo.pageBorderInMM, sizeInfo.pageBorderInMM);

            final Activity currActivity = ThermalApp.getActivity();
            expSettings = ThermalApp.getSettingsManager(currActivity).getExportSettings();

            final float borderOffset = 6.f;
            final float bottomLineHeight = 2.5f;
            // Usable plan area: a 6 mm margin on each side, plus 17 mm less height, which matches
            // the 17 mm downward shift applied for an unrotated preview.
            CGSize size = CGSize.Make(sizeInfo.widthInMM - borderOffset * 2, sizeInfo.heightInMM - 17 - borderOffset * 2);

            RectF bounds = plan.getBoundsWithExportSettings(expSettings);
            // Takes the larger of the two ratios so the plan fits in both directions; bounds of
            // 1200×600 in a 180×250 area give max(6.67, 2.4) = 6.67.
            double planScale = Math.max(bounds.width() / size.getWidth(), bounds.height() / size.getHeight());

            boolean landscapeHeadedTab = DeviceUtils.isLandscapeHeadedTab(context);
            PdfScale pdfScale = sizeInfo.scaleFromScaleRatio((float) planScale, landscapeHeadedTab);
            String scaleString = String.format(Locale.US, "1 : %d  (%s %s)", (int) pdfScale.ratio, sizeInfo.name,
                    context.getString(R.string.print));
            // The scale bar is drawn only for ratios up to 250. It is a stroked box three segments
            // long, labelled above, with the first and third segments filled so they alternate
            // with the empty middle.
            if (pdfScale.ratio <= 250) {
                paintStroke.setStrokeWidth(0.09f);
                int color = 0xFF606060;
                paintFill.setColor(color);
                paintStroke.setColor(color);

                MathUtils.CGRectMake(rect, 0, sizeInfo.heightInMM - bottomLineHeight, pdfScale.width * 3, bottomLineHeight);
                pdfCanvas.drawRect(rect, paintStroke);
                drawText(pdfScale.string, rect.centerX(), rect.centerY() - 1.0f, boschRegularFont, 1.8f,
                        color);
                drawText(context.getResources().getString(R.string.scale_ratio) + " : " + scaleString, rect.right + 1.0f,
                        rect.centerY() - bottomLineHeight, boschRegularFont, 3.6f, color);

                MathUtils.CGRectMake(rect, 0, sizeInfo.heightInMM - bottomLineHeight, pdfScale.width, bottomLineHeight);
                pdfCanvas.drawRect(rect, paintFill);
                MathUtils.CGRectMake(rect, pdfScale.width * 2, sizeInfo.heightInMM - bottomLineHeight, pdfScale.width, bottomLineHeight);
                pdfCanvas.drawRect(rect, paintFill);
            }

            planView = new PlanBaseView(currActivity);
            planView.setDeviceScreenScale(plan.getScreenScale());
            // Sizes are multiplied by 6 here and in scaleRatio, and the canvas is later scaled by
            // 1/6, so the net plan scale is 1/ratio. For example, at ratio 100, scaleRatio is 0.06
            // and becomes 0.01 after the 1/6 scale.
            planView.setSize(((float) size.getWidth()) * borderOffset, ((float) size.getHeight()) * borderOffset);
            planView.setPlan(plan);
            planView.setExportSettings(expSettings);
            planView.setDisplayMode(DisplayMode.Export);
            planView.setActionMode(PlanActionMode.Draw);

            // Centres the plan: tx = -left + (area width × ratio − plan width) / 2. With a 180 mm
            // width, ratio 100, plan width 12000 and left 500, tx = -500 + 3000 = 2500, which
            // becomes 150 after multiplying by scaleRatio.
            float tx = (float) (-bounds.left + (size.getWidth() * pdfScale.ratio - bounds.width()) / 2.f);
            float ty = (float) (-bounds.top + (size.getHeight() * pdfScale.ratio - bounds.height()) / 2.f);
            float scaleRatio = borderOffset / pdfScale.ratio;
            tx *= scaleRatio;
            ty *= scaleRatio;
            rotation = currActivity.getWindowManager().getDefaultDisplay().getRotation();
            planView.setTranslation(scaleRatio * planView.getScreenScale(), tx, ty);
            // Rotates by the negative preview angle, then shifts each supported angle (0, 90, -90,
            // 180) back into the clipped area. Any other angle gets the rotation without a shift.
            pdfCanvas.rotate(-plan.getPreviewRotationAngle());
            if (plan.getPreviewRotationAngle() == 0) {
                pdfCanvas.translate(0, 17);
            } else if (plan.getPreviewRotationAngle() == 90) {
                pdfCanvas.translate(-((int) sizeInfo.pageSizeInMM.getHeight() + borderOffset + sizeInfo.pageBorderInMM + 30), 41);
            } else if (plan.getPreviewRotationAngle() == -90) {
                pdfCanvas.translate(-30, -((int) sizeInfo.pageSizeInMM.getHeight() + borderOffset + sizeInfo.pageBorderInMM));
            } else if (plan.getPreviewRotationAngle() == 180) {
                pdfCanvas.translate(-((int) sizeInfo.pageSizeInMM.getWidth()), -((int) sizeInfo.pageSizeInMM.getHeight()) + borderOffset
                        + sizeInfo.pageBorderInMM);
            }
            pdfCanvas.scale(1.f / 6.f, 1.f / 6.f);

            planView.drawPlan(pdfCanvas);

            // The bitmap is saved at JPEG quality 70 to plan.jpeg in the cache directory,
            // overwriting it on each call, and then read back to build the pdfjet image.
            final int JPEG_QAULITY = 70;
            final String PlanImagePath = "plan.jpeg";
            final File cacheFile = new File(context.getCacheDir(), PlanImagePath);
            final FileOutputStream fosPlanImage = new FileOutputStream(cacheFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QAULITY, fosPlanImage);
            fosPlanImage.flush();
            fosPlanImage.close();
            FileInputStream fisPlanImage = new FileInputStream(cacheFile);
            try {
                Image image = new Image(pdf, fisPlanImage, ImageType.JPG);
                if (cacheFile.exists()) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    opt.inDither = false;
                    BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), opt);
                    opt.inJustDecodeBounds = false;
                    image.setPosition(0, 0);
                    // Scaling by 70/dpi keeps the placed image the same size whichever resolution
                    // was used: 300 dpi gives 0.233 and 150 dpi gives 0.467.
                    image.scaleBy(70.0f / dpi);
                    image.drawOn(mPdfPage);
                    double planHeight = image.getHeight();
                    // Advances the layout position by the image height plus a 12-unit gap above
                    // and below.
                    mCurrentPosition = mCurrentPosition + 12 + planHeight + 12;
                }
            } finally {
                fisPlanImage.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null text draws nothing and reports a width of 0.
     */
    private float drawText(String text, float x, float y, Typeface font, float fontSize, int color) {
        if (text != null) {
            return drawText(text, x, y, font, fontSize, color, Paint.Align.LEFT);
        }
        return 0.0f;
    }

    /**
     * Draws at 100 times the size inside a temporary scale of 1/100, because millimetre font sizes
     * such as 1.8 are tiny in canvas units; 1.8 becomes a text size of 180. The baseline is set at
     * y + fontSize, and the returned width is converted back to canvas units.
     */
    private float drawText(String text, float x, float y, Typeface font, float fontSize, int color, Paint.Align alignment) {
        int factor = 100;
        pdfCanvas.save();
        pdfCanvas.scale(1.0f / factor, 1.0f / factor);
        paintText.setTextSize(fontSize * factor);
        paintText.setTextAlign(alignment);
        paintText.setTypeface(font);
        paintText.setColor(color);
        pdfCanvas.drawText(text, x * factor, (y + fontSize) * factor, paintText);
        pdfCanvas.restore();
        return paintText.measureText(text) / 100;
    }

    //use the project name font as header font when none is set
    private void setFonts(PlanModel plan) {
        // Writes to the passed plan, so the fallback header font stays on the model after the
        // export.
        if (plan.getThermalHeader() == null && mPdfFontProjectName != null) {
            plan.setThermalHeader(mPdfFontProjectName);
        }
    }
}
