package com.bosch.ptmt.thermal.pdf.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.WallActionMode;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.pdf.PageProvider;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.bosch.ptmt.thermal.ui.view.WallBaseView;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The "WALL" content: one page per wall side with the elevation drawn by WallBaseView, and the
 * side's notes and to-dos in the right half.
 */
public class WallPdfExportFactory extends PdfExportBase {

    /**
     * The elevation is drawn by a WallBaseView of this height in pixels. Its scale follows from the
     * height alone, and the width is sized to hold the wall.
     */
    private static final int WALL_VIEW_HEIGHT = 800;

    public WallPdfExportFactory(Context context) {
        super(context);
    }

    /**
     * Adds the page of one wall side and, unless only the cover page is wanted, its elevation and
     * note pages. Returns the page counter after the added pages. If no "PAGE" factory exists, the
     * counter comes back unchanged. Exceptions are printed and swallowed, so the caller still gets
     * the counter reached so far.
     */
    @Override
    public int addWallPage(PDF pdf, Context context, boolean isOnlyCoverPage, Font font, WallModel wall, WallSideModel wallSide,
                           int pageCounterNumber, PlanModel plan, Path thumbPath, boolean isTextNote, boolean isTaskNote) throws Exception {
        try {
            this.wall = wall;
            this.plan = plan;
            AbstractFactory pageFactory = FactoryProvider.getFactory("PAGE");
            if (pageFactory == null) return pageCounterNumber;
            PageProvider pageProvider = pageFactory.createPageTemplate("SKETCH");
            setPageCounter(pageCounterNumber);

            Font fontMeasurement = font == null ? mPdfFontMeasurement : font;
            setFonts(wall); // setting up the header font

            List<NoteModel> sideNotes = new ArrayList<>();
            boolean hasTextNotes = false;
            boolean hasTodos = false;
            for (NoteModel note : wall.getAllNotes()) {
                if (note.getWallSide() == wallSide.getWallSide()) {
                    sideNotes.add(note);
                    hasTextNotes |= note.getNoteType() == NoteType.Text;
                    hasTodos |= note.getNoteType() == NoteType.Todos;
                }
            }
            boolean withNotes = !isOnlyCoverPage && ((hasTextNotes && isTextNote) || (hasTodos && isTaskNote));

            mCurrentPosition = 90.0;
            mPdfPage = pageProvider.createSketchPage(pageCounterNumber, mCurrentPosition, rgb_GreylightColor, fontMeasurement, pdf, "", false);
            if (!isOnlyCoverPage) {
                // With notes the elevation keeps to the left half, which leaves the right half to
                // them.
                drawPdfWallImage(pdf, context, wallSide, withNotes);
            }

            String wallHeader = context.getResources().getString(R.string.wall);
            PdfExportUtils.drawRectangularBoxTable(20, 22, 800, 35, rgb_GreylightColor, mPdfPage);
            PdfExportUtils.drawText(mPdfPage, wallHeader + " : ", wall.getThermalHeader(), 30, 44, rgb_Blue);
            // The side number follows the name, e.g. "Kitchen (2)" for the second side.
            String displayText = truncate(wall.getName(), 100) + (wallSide.getWallSide() == WallSideSelection.First ? " (1)" : " (2)");
            Rect bounds = calculateBounds(wallHeader + " : ");
            PdfExportUtils.drawText(mPdfPage, displayText, wall.getThermalHeader(), 30 + bounds.width() + bounds.width() / 4f + 5, 44, rgb_Black);

            // Page number at the same position as on plan pages.
            PdfExportUtils.drawText(mPdfPage, "" + String.valueOf(getPageCounter()), wall.getThermalHeader(), mPdfPage.getWidth() - 30, 588,
                    rgb_Black);

            if (withNotes) {
                mCurrentPosition = mCurrentPosition + 12 + 20;
                if (hasTextNotes && isTextNote) {
                    addTextNotePages(pdf, sideNotes, thumbPath, fontMeasurement, getPageCounter(), "WALL", wall, wallSide, isTextNote,
                            isTaskNote);
                }
                if (hasTodos && isTaskNote) {
                    addTodoNotePages(pdf, sideNotes, thumbPath, fontMeasurement, getPageCounter(), "WALL", wall, wallSide, isTextNote,
                            isTaskNote);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return getPageCounter();
    }

    /**
     * Draws the wall side with WallBaseView into a bitmap, which goes to the page as a JPEG scaled
     * into the area below the title band.
     */
    private void drawPdfWallImage(PDF pdf, Context context, WallSideModel wallSide, boolean leftHalfOnly) {
        try {
            WallBaseView wallView = new WallBaseView(context);
            wallView.setAppSettings(appSettings);
            wallView.setWallSideModel(wallSide);
            // No tool is active on paper, so no selection handles or side hints are drawn.
            wallView.setActionMode(WallActionMode.None);
            wallView.setExportSettings(expSettings);
            wallView.setPdfExport(true);
            wallView.setFinishedNotes(new ArrayList<NoteModel>());
            wallView.setFinishedTodos(new ArrayList<NoteModel>());
            wallView.setSize(WALL_VIEW_HEIGHT, WALL_VIEW_HEIGHT);
            wallView.updateScreenScale(false);
            float scale = wallView.getScaleFactor();

            // 650 model units on either side and 600 above hold the measure labels; the bottom
            // labels take 900 more.
            double length = wallSide.getWallSideLength();
            double height = wallSide.getMeasureHeight() + Math.abs(wallSide.getTopSuspendedSpace());
            int width = (int) ((length + 1300) * scale);
            int bitmapHeight = (int) ((height + 1500) * scale);
            wallView.setTranslation(650 * scale, (float) ((600 + Math.abs(wallSide.getTopSuspendedSpace())) * scale));

            bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
            pdfCanvas = new Canvas(bitmap);
            pdfCanvas.drawColor(Color.WHITE);
            wallView.draw(pdfCanvas);

            // The bitmap goes to a JPEG in the cache dir, overwritten on each call, and is read
            // back as the PDF image.
            final int JPEG_QUALITY = 80;
            final File cacheFile = new File(context.getCacheDir(), "wall.jpeg");
            final FileOutputStream fosWallImage = new FileOutputStream(cacheFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fosWallImage);
            fosWallImage.flush();
            fosWallImage.close();
            bitmap.recycle();

            FileInputStream fisWallImage = new FileInputStream(cacheFile);
            Image image;
            try {
                image = new Image(pdf, fisWallImage, ImageType.JPG);
            } finally {
                fisWallImage.close();
            }
            double areaWidth = leftHalfOnly ? mPdfPage.getWidth() / 2 - 30 : mPdfPage.getWidth() - 40;
            double areaHeight = 575 - 70;
            image.scaleBy(Math.min(areaWidth / image.getWidth(), areaHeight / image.getHeight()));
            image.setPosition(20, 70);
            image.drawOn(mPdfPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //use the project name font as header font when none is set
    private void setFonts(WallModel wall) {
        if (wall.getThermalHeader() == null && mPdfFontProjectName != null) {
            wall.setThermalHeader(mPdfFontProjectName);
        }
    }
}
