/*
 * Draws project data, thermo images, walls, picture plans, floor plans and a material table, each
 * onto its own canvas sized as A4 landscape at the subclass's DPI. Every add method follows the
 * same order. beginPage asks the subclass for a canvas, stores it in pdfContext and advances the
 * page index. The drawing helpers then paint inside a common content rectangle, and endPage closes
 * the page. Text sizes, margins and stroke widths all derive from getDPI, so the layout scales
 * with resolution.
 */
package com.bosch.ptmt.thermal.ui.pdf.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.pdf.IPdfRenderer;

import java.io.File;
import java.util.ArrayList;

/**
 * Draws each model on its own A4 landscape page canvas. A subclass makes the canvas
 * (createPdfPage) and turns the finished canvas into a PDF page (endPage); the page's title names
 * the file on the first page.
 */
public abstract class PdfRendererBase implements IPdfRenderer {

    /**
     * A4 is 297 x 210 mm; dividing by 25.4 mm per inch gives about 11.69 x 8.27 inches, in
     * landscape.
     */
    private static final float A4_WIDTH_INCH = 297f / 25.4f;
    private static final float A4_HEIGHT_INCH = 210f / 25.4f;

    protected Context context;
    /**
     * Canvas of the page being drawn, null between pages.
     */
    protected Canvas pdfContext;
    /**
     * Zero-based index of the next page, advanced once per beginPage.
     */
    private int pageIndex;
    /**
     * Page size in pixels, set by beginPage and read by contentRect.
     */
    private int pageWidth;
    private int pageHeight;

    public PdfRendererBase(Context context) {
        this.context = context;
    }

    protected abstract Canvas createPdfPage(int width, int height, int index, String title, Context context);

    protected abstract float getDPI();

    protected abstract void setDPI(float dpi);

    /**
     * Ends drawing on the current page; false when no page was open.
     */
    protected boolean endPage() {
        return pdfContext != null;
    }

    private boolean beginPage(String title) {
        // At 72 DPI the page is 841 x 595 pixels: the cast truncates 841.9 and 595.3.
        pageWidth = (int) (A4_WIDTH_INCH * getDPI());
        pageHeight = (int) (A4_HEIGHT_INCH * getDPI());
        // The current index is passed and the field is incremented afterwards, so the first page
        // gets 0.
        pdfContext = createPdfPage(pageWidth, pageHeight, pageIndex++, title, context);
        return pdfContext != null;
    }

    private Paint textPaint(float points) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // Converts points to pixels at 72 points per inch; for example, 16 pt at 144 DPI gives 32
        // px.
        paint.setTextSize(points * getDPI() / 72f);
        return paint;
    }

    /**
     * Title line at the top left of the page.
     */
    private void drawTitle(String title) {
        Paint paint = textPaint(16);
        // The baseline sits half an inch plus one text height from the top, so the glyphs start at
        // the margin. A null title draws an empty string.
        pdfContext.drawText(title == null ? "" : title, getDPI() / 2, getDPI() / 2 + paint.getTextSize(), paint);
    }

    /**
     * Area below the title, half an inch from every edge.
     */
    private RectF contentRect() {
        float margin = getDPI() / 2;
        // The top is three half-inch margins (1.5 in), which leaves room for the title. At 72 DPI
        // on an 841 x 595 page this gives 36, 108, 805, 559.
        return new RectF(margin, margin * 3, pageWidth - margin, pageHeight - margin);
    }

    private void drawBitmapFitted(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        RectF area = contentRect();
        // The smaller ratio keeps the aspect ratio and fits both sides. For example, a 640 x 480
        // bitmap in a 769 x 451 area gives scale 0.94 and a 601 x 451 target at the area's top
        // left.
        float scale = Math.min(area.width() / bitmap.getWidth(), area.height() / bitmap.getHeight());
        RectF target = new RectF(area.left, area.top, area.left + bitmap.getWidth() * scale, area.top + bitmap.getHeight() * scale);
        pdfContext.drawBitmap(bitmap, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    private void drawPathFitted(Path path) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // An empty path has nothing to draw. A horizontal or vertical path has one zero side, so
        // its bounds become a square of the longer side; a 100 x 0 line becomes 100 x 100. This
        // keeps the matrix from mapping from a zero-sized source.
        if (bounds.width() <= 0 && bounds.height() <= 0) {
            return;
        }
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            float side = Math.max(bounds.width(), bounds.height());
            bounds.set(bounds.left, bounds.top, bounds.left + side, bounds.top + side);
        }
        RectF area = contentRect();
        Matrix matrix = new Matrix();
        // START keeps the aspect ratio and aligns the scaled path to the content area's top left.
        matrix.setRectToRect(bounds, area, Matrix.ScaleToFit.START);
        path.transform(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // One point wide at any DPI.
        paint.setStrokeWidth(getDPI() / 72f);
        paint.setColor(Color.BLACK);
        pdfContext.drawPath(path, paint);
    }

    @Override
    public boolean addProjectPage(ProjectModel model) {
        if (!beginPage(model.getName())) {
            return false;
        }
        drawTitle(model.getName());
        Paint paint = textPaint(12);
        RectF area = contentRect();
        String[] lines = {model.getCustomerName(), model.getStreet(), model.getCity(), model.getPhone(), model.getEmail()};
        float y = area.top;
        for (String line : lines) {
            // Missing or empty fields are skipped without leaving a gap; each drawn line advances
            // 1.5 text heights.
            if (line != null && !line.isEmpty()) {
                pdfContext.drawText(line, area.left, y, paint);
                y += paint.getTextSize() * 1.5f;
            }
        }
        if (model.getPathToPicture() != null) {
            Bitmap picture = BitmapFactory.decodeFile(model.getPathToPicture());
            if (picture != null) {
                // The picture takes half the content height at the right edge, with its width
                // scaled to keep the aspect ratio; a 400 x 300 picture at height 225 gets width
                // 300.
                float height = area.height() / 2;
                float width = picture.getWidth() * height / picture.getHeight();
                pdfContext.drawBitmap(picture, null, new RectF(area.right - width, area.top, area.right, area.top + height), null);
            }
        }
        return endPage();
    }

    @Override
    public boolean addThermoModel(ThermoModel thermoModel, ExportSettings exportSettings, float zoom) throws Exception {
        if (!beginPage(thermoModel.getName())) {
            return false;
        }
        drawTitle(thermoModel.getName());
        // decodeFile yields null for an unreadable file, and the page then carries only the title.
        drawBitmapFitted(BitmapFactory.decodeFile(thermoModel.getPathToPicture()));
        return endPage();
    }

    @Override
    public boolean addUnAttachedWall(WallModel wallModel, ExportSettings exportSettings, float zoom, boolean isMirrored) {
        if (!beginPage(wallModel.getName())) {
            return false;
        }
        drawTitle(wallModel.getName());
        Path path = new Path();
        wallModel.drawThumbnailToPath(path);
        if (isMirrored) {
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            Matrix mirror = new Matrix();
            // Flips x about the path's centre, so the mirrored outline keeps the same bounds
            // before fitting.
            mirror.setScale(-1, 1, bounds.centerX(), bounds.centerY());
            path.transform(mirror);
        }
        drawPathFitted(path);
        return endPage();
    }

    @Override
    public boolean addPictureplan(PictureModel model, ExportSettings exportSettings, float zoom) {
        if (!beginPage(model.getName())) {
            return false;
        }
        drawTitle(model.getName());
        drawBitmapFitted(model.createPictureThermoImage(context));
        return endPage();
    }

    @Override
    public boolean addPlanPage(PlanModel planModel, ExportSettings exportSettings, float zoom) {
        if (!beginPage(planModel.getName())) {
            return false;
        }
        drawTitle(planModel.getName());
        Path path = new Path();
        planModel.getThumbnailPath(path);
        drawPathFitted(path);
        return endPage();
    }

    /**
     * One row per dimension with its R-value and system, as far as the lists reach; null lists
     * give an empty table.
     */
    @Override
    public boolean addMaterialcalculator(ExportSettings exportSettings, float zoom, ArrayList<String> dimension, ArrayList<String> rvalues,
                                         ArrayList<String> system, boolean showPdf) {
        // The title goes only to beginPage. No title line is drawn, so the rows start at the
        // content top.
        if (!beginPage(context.getString(R.string.material_calculator))) {
            return false;
        }
        Paint paint = textPaint(12);
        RectF area = contentRect();
        float y = area.top;
        // The dimension list sets the row count, and shorter rvalues or system lists leave later
        // cells blank. Columns start at the left edge, one third and two thirds of the content
        // width.
        int rows = dimension == null ? 0 : dimension.size();
        for (int i = 0; i < rows; i++) {
            pdfContext.drawText(dimension.get(i), area.left, y, paint);
            if (rvalues != null && i < rvalues.size()) {
                pdfContext.drawText(rvalues.get(i), area.left + area.width() / 3, y, paint);
            }
            if (system != null && i < system.size()) {
                pdfContext.drawText(system.get(i), area.left + area.width() * 2 / 3, y, paint);
            }
            y += paint.getTextSize() * 1.5f;
        }
        return endPage();
    }

    @Override
    public abstract void close();

    @Override
    public abstract File getPdfFile();
}
