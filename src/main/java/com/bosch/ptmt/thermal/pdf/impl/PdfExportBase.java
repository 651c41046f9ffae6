package com.bosch.ptmt.thermal.pdf.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.measurementunit.ThermoMeasurementUnit;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTodoModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.pdf.PageProvider;
import com.bosch.ptmt.thermal.pdf.PdfExport;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.bosch.ptmt.thermal.pdf.util.PdfSizeInfo;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.settings.ISettingsManager;
import com.bosch.ptmt.thermal.ui.view.PlanBaseView;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Paragraph;
import com.pdfjet.Point;
import com.pdfjet.TextColumn;
import com.pdfjet.TextLine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared state and drawing helpers of every PDF export content. One instance draws into one
 * document: openDocument binds it and builds the fonts, the add methods draw pages and return the
 * page counter after them, finishDocument writes the file. The add methods a content does not
 * override add nothing and hand the counter back unchanged.
 */
public abstract class PdfExportBase implements PdfExport {

    private static final String TAG = "com.bosch.ptmt.thermal.service.project.PDFExportService";

    /**
     * The embedded font asset. PDFjet 5.75 loads fonts only in its own stream form, which
     * build-tools/TtfToPdfjetStream.java makes from a TrueType font.
     */
    private static final String PDF_FONT_ASSET = "DroidFonts/DroidSans.ttf.stream";

    /**
     * Font name that stands for the embedded font; any other name is handed to PDFjet as a font
     * name (e.g. "STHeitiSC-Light").
     */
    private static final String EMBEDDED_FONT = "AdobeMingStd";

    // page state
    protected Context context;
    protected PDF mPDF;
    private File mFile;
    protected Page mPdfPage;
    protected double mCurrentPosition;
    protected int pageCounter;
    protected String setEnglishFont = EMBEDDED_FONT;
    protected AppSettings appSettings;
    protected ExportSettings expSettings;

    // fonts
    protected Font mPdfFontProjectName;
    protected Font mPdfFontModeName;
    protected Font mPdfFontMeasurement;
    protected Font mPdfFontSizeSixteen;
    protected Font mPdfFontProjectTitle;
    protected Font mPdfFontFileHeader;

    // colours
    protected final int[] rgb_Black = {0, 0, 0};
    protected final int[] rgb_White = {255, 255, 255};
    protected final int[] rgb_Blue = {0, 73, 134};
    protected final int[] rgb_BlueLightColor = {200, 220, 238};
    protected final int[] rgb_GreylightColor = {191, 192, 194};
    protected final int[] rgb_GreenTitle = {0, 136, 74};
    protected final int[] rgbPdfTitle = {0, 73, 134};

    // models being drawn
    protected PlanModel plan;
    protected WallModel wall;
    protected PictureModel picPlan;
    protected ThermoModel thermoPlan;
    protected CalculatorModel areaCalculator;

    // plan rendering
    protected Canvas pdfCanvas;
    protected PlanBaseView planView;
    protected PdfSizeInfo sizeInfo;
    protected RectF rect;
    protected CGSize size;
    protected Path thumbPath;
    protected Path thumbPathSideOne;
    protected Path thumbPathSideTwo;
    protected Matrix transform;
    protected int rotation;
    protected Bitmap bitmap;
    protected TextPaint paintText;
    protected Paint paintFill;
    protected Paint paintStroke;
    protected Typeface boschRegularFont;

    // project report options
    protected boolean notes;
    protected boolean todos;
    protected boolean materialCalculation;
    protected boolean selfmeasured;
    protected boolean angles;
    protected boolean onlywalls;
    protected boolean areas;
    protected String mProjectId;
    protected float mPageWidth;
    protected float mPageHeight;
    protected String pathName;
    protected boolean lastVerticalLines;

    public PdfExportBase(Context context) {
        this.context = context;
        ISettingsManager settingsManager = ThermalApp.getSettingsManager(ThermalApp.getActivity());
        if (settingsManager != null) {
            appSettings = settingsManager.getAppSettings();
            expSettings = settingsManager.getExportSettings();
        }
    }

    /**
     * Cuts to length characters and appends "...", so the result can be length + 3 long:
     * truncate("abcdef", 3) gives "abc...". A null source throws.
     */
    public static String truncate(String source, int length) {
        if (source.length() > length) {
            source = source.substring(0, length) + "...";
        }
        return source;
    }

    public int getPageCounter() {
        return pageCounter;
    }

    public void setPageCounter(int pageCounter) {
        this.pageCounter = pageCounter;
    }

    /**
     * Binds the document and builds the fonts from the embedded font.
     */
    @Override
    public void openDocument(File file, PDF pdf) throws Exception {
        mFile = file;
        setEnglishPDFFonts(pdf, setEnglishFont);
        mPdfFontMeasurement = new Font(pdf, createInputStreat(PDF_FONT_ASSET), Font.STREAM);
        mPdfFontMeasurement.setSize(10.0);
        mPdfFontSizeSixteen = new Font(pdf, createInputStreat(PDF_FONT_ASSET), Font.STREAM);
        mPdfFontSizeSixteen.setSize(16.0);
        mPdfFontProjectTitle = new Font(pdf, createInputStreat(PDF_FONT_ASSET), Font.STREAM);
        mPdfFontProjectTitle.setSize(16.0);
        mPdfFontFileHeader = new Font(pdf, createInputStreat(PDF_FONT_ASSET), Font.STREAM);
        mPdfFontFileHeader.setSize(12.0);
    }

    /**
     * Writes the pages and closes the file; a file that could not be written is removed. Only the
     * content that opened the document calls it.
     */
    @Override
    public void finishDocument() {
        if (mPDF == null) {
            return;
        }
        try {
            mPDF.close();
        } catch (Exception e) {
            Log.e(TAG, "PDF could not be written", e);
            if (mFile != null) {
                mFile.delete();
            }
        }
    }

    @Override
    public int addPlanPage(PDF pdf, PlanModel plan, Context context, boolean isOnlyCoverPage, Font font, String englishFont, int pageCounter,
                           boolean isTextNote, boolean isTaskNote) throws Exception {
        return pageCounter;
    }

    @Override
    public int addPicturePage(PDF pdf, PictureModel picture, Context context, boolean isOnlyCoverPage, Font font, String englishFont, int pageCounter,
                              boolean isTextNote, boolean isTaskNote) throws Exception {
        return pageCounter;
    }

    @Override
    public int addThermalImagePage(PDF pdf, PictureModel picture, Context context, boolean isOnlyCoverPage, Font font, String englishFont, int pageCounter,
                                   boolean isTextNote, boolean isTaskNote) throws Exception {
        return pageCounter;
    }

    @Override
    public int addThermoPage(PDF pdf, ThermoModel thermo, Context context, boolean isOnlyCoverPage, Font font, String englishFont, int pageCounter,
                             boolean isTextNote, boolean isTaskNote) throws Exception {
        return pageCounter;
    }

    @Override
    public int addWallPage(PDF pdf, Context context, boolean isOnlyCoverPage, Font font, WallModel wall, WallSideModel wallSide, int pageCounter,
                           PlanModel plan, Path thumbPath, boolean isTextNote, boolean isTaskNote) throws Exception {
        return pageCounter;
    }

    @Override
    public int addAreaCalculation(PDF pdf, CalculatorModel areaCalculator, Context context, boolean isOnlyCoverPage, Font font, String englishFont,
                                  int pageCounter) throws Exception {
        return pageCounter;
    }

    @Override
    public int addMaterialCalculator(PDF pdf, ArrayList<String> selectedPlans, ArrayList<String> selectedWalls, Context context, boolean isOnlyCoverPage,
                                     Font font, String englishFont, int pageCounter, ProjectModel project) throws Exception {
        return pageCounter;
    }

    @Override
    public int addMeasurementList(PDF pdf, Context context, boolean isRotated, Font font, String englishFont, int pageCounter, ProjectModel project) throws Exception {
        return pageCounter;
    }

    @Override
    public int addNotesAndTodosPages(PDF pdf, List<NoteModel> notes, List<NoteModel> todos, Context context, boolean addTodosOnly, Font font,
                                     String englishFont, int pageCounter) {
        return pageCounter;
    }

    @Override
    public void addProjectDetailsPage(PDF pdf, ExportSettings exportSettings, ProjectModel currentProject, String mCurrentProjectId,
                                      ArrayList<String> selectedPlans, ArrayList<String> selectedWalls, ArrayList<String> pictureIds,
                                      ArrayList<String> mTobeExportedQuickSketch, ArrayList<String> mTobeExportedThermoImages,
                                      ArrayList<String> mTobeExportedThermalImages, ArrayList<String> aCalcToBeExported,
                                      ArrayList<String> glmModuleData, ArrayList<String> quickPictureData, Boolean isNotesChecked,
                                      Boolean isToDoChecked, Boolean isWallsChecked, Boolean isAreaChecked, Boolean isAngleChecked,
                                      Boolean isSlopeChecked, Boolean isMaterialChecked, int mPageCounter, ArrayList<String> mTobeExportedNotes,
                                      ArrayList<String> mTobeExportedTodos, Boolean isThermoImageSelected, Boolean isLoderImageSelected,
                                      boolean isContentRequired, ArrayList<String> measurementIds) throws Exception {
    }

    // ---------------------------------------------------------------------------------------
    // fonts

    /**
     * Opens an asset of the app, e.g. the embedded PDF font.
     */
    protected InputStream createInputStreat(String fileName) throws IOException {
        return context.getAssets().open(fileName);
    }

    /**
     * Rebuilds the project-name and mode-name fonts from a PDFjet font name.
     */
    protected void setPDFFont(String fontName) throws Exception {
        mPdfFontProjectName = new Font(mPDF, fontName, -1);
        mPdfFontModeName = new Font(mPDF, fontName, -1);
        mPdfFontProjectName.setSize(15.0);
        mPdfFontModeName.setSize(10.0);
    }

    /**
     * Binds the document and rebuilds the project-name and mode-name fonts from a PDFjet font name.
     */
    protected void setPDFFonts(PDF pdf, String fontName) throws Exception {
        mPDF = pdf;
        setPDFFont(fontName);
    }

    /**
     * Binds the document and rebuilds the project-name and mode-name fonts from the embedded font,
     * whatever name is passed.
     */
    protected void setEnglishPDFFonts(PDF pdf, String fontName) throws Exception {
        mPDF = pdf;
        mPdfFontProjectName = new Font(mPDF, createInputStreat(PDF_FONT_ASSET), Font.STREAM);
        mPdfFontModeName = new Font(mPDF, createInputStreat(PDF_FONT_ASSET), Font.STREAM);
        mPdfFontProjectName.setSize(15.0);
        mPdfFontModeName.setSize(10.0);
    }

    /**
     * Uses the project-name font as the picture's header font when it has none yet.
     */
    protected void setFonts(PictureModel picture) {
        if (picture.getThermalHeader() == null && mPdfFontProjectName != null) {
            picture.setThermalHeader(mPdfFontProjectName);
        }
    }

    /**
     * Bounds of the text at the 15-point header size, used to place a value after its label.
     */
    protected Rect calculateBounds(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(15f);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    // ---------------------------------------------------------------------------------------
    // numbers

    /**
     * Parses a number written in the device locale; an empty string is 0.
     */
    protected double numberConvertor(String value) {
        if (value.equals("")) {
            return 0;
        }
        try {
            return NumberFormat.getInstance(Locale.getDefault()).parse(value).doubleValue();
        } catch (ParseException e) {
            Log.e(TAG, "ParseException ", e);
            return 0;
        }
    }

    /**
     * Formats with the device locale, at most two decimals and no grouping.
     */
    protected String formatValue(double value) {
        NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
        formatter.setMaximumFractionDigits(2);
        formatter.setGroupingUsed(false);
        return formatter.format(value);
    }

    // ---------------------------------------------------------------------------------------
    // images

    /**
     * Draws the bitmap as a PDF image at (x, y) scaled by scale, JPEG for photos and PNG for
     * icons. Returns the drawn height, or 0 when there is no bitmap.
     */
    private double drawBitmap(PDF pdf, Page page, Bitmap source, double x, double y, double scale, boolean asJpeg, int quality) throws Exception {
        if (source == null) {
            return 0;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        source.compress(asJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, out);
        Image image = new Image(pdf, new ByteArrayInputStream(out.toByteArray()), asJpeg ? ImageType.JPG : ImageType.PNG);
        image.setPosition(x, y);
        image.scaleBy(scale);
        image.drawOn(page);
        return image.getHeight();
    }

    /**
     * Draws a drawable icon scaled to targetHeight. The density picks the icon variant.
     */
    protected void drawMeasurementIcon(PDF pdfDoc, Page pdfPage, double x, double y, int resId, float targetHeight, Context context, int density) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = density;
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), resId, options);
        if (icon == null) {
            return;
        }
        try {
            drawBitmap(pdfDoc, pdfPage, icon, x, y, targetHeight / icon.getHeight(), false, 100);
        } catch (Exception e) {
            Log.e(TAG, "Exception in drawing icon", e);
        }
    }

    /**
     * Draws a drawable icon at width x height points.
     */
    protected void drawMeasurementIconWithoutScale(PDF pdfDoc, Page pdfPage, double x, double y, int resId, int width, int height) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), resId);
        if (icon == null) {
            return;
        }
        try {
            drawBitmap(pdfDoc, pdfPage, Bitmap.createScaledBitmap(icon, width * 4, height * 4, true), x, y, 0.25, false, 100);
        } catch (Exception e) {
            Log.e(TAG, "Exception in drawing icon", e);
        }
    }

    /**
     * Draws a drawable (the logo) at (x, y) scaled by scale.
     */
    protected void drawLogoImage(Page page, int x, int y, int resId, float scale, PDF pdf) {
        try {
            drawBitmap(pdf, page, BitmapFactory.decodeResource(context.getResources(), resId), x, y, scale, false, 100);
        } catch (Exception e) {
            Log.e(TAG, "Exception in drawing logo", e);
        }
    }

    /**
     * Draws the image file at path (the user's own logo) at (x, y) scaled by scale.
     */
    protected void drawCustomLogoImage(Page page, int x, int y, String path, float scale) {
        if (path == null) {
            return;
        }
        try {
            drawBitmap(mPDF, page, BitmapFactory.decodeFile(path), x, y, scale, true, 100);
        } catch (Exception e) {
            Log.e(TAG, "Exception in drawing custom logo", e);
        }
    }

    /**
     * Draws the image file at path fitted into width x height points with its aspect ratio kept.
     * Returns the drawn height, or 0 when the file cannot be read.
     */
    protected double drawBgImage(Page page, String path, int x, double y, int width, int height, int quality, PDF pdf) {
        if (path == null) {
            return 0;
        }
        try {
            Bitmap source = BitmapFactory.decodeFile(path);
            if (source == null) {
                return 0;
            }
            double scale = Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
            return drawBitmap(pdf, page, source, x, y, scale, true, quality);
        } catch (Exception e) {
            Log.e(TAG, "Exception in drawing image", e);
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    // picture pages

    /**
     * Title band of a picture page: "Picture : name".
     */
    protected void drawPictureHeader(PictureModel picture, Context context) {
        try {
            String header = context.getResources().getString(picture.isThermalPicture() ? R.string.thermal_image : R.string.picture) + " : ";
            String name = picture.getThermalName() != null && !picture.getThermalName().isEmpty() ? picture.getThermalName() : picture.getName();
            PdfExportUtils.drawRectangularBoxTable(20, 22, 800, 35, rgb_GreylightColor, mPdfPage);
            PdfExportUtils.drawText(mPdfPage, header, picture.getThermalHeader(), 30, 44, rgb_Blue);
            PdfExportUtils.drawText(mPdfPage, truncate(name, 100), picture.getThermalHeader(), 30 + picture.getThermalHeader().stringWidth(header) + 5, 44, rgb_Black);
        } catch (Exception e) {
            Log.e(TAG, "Exception in drawing picture header", e);
        }
    }

    /**
     * Draws the picture with its measurements into the left half of the page.
     */
    protected void drawGLMPicture(PDF pdf, List<NoteModel> notes, List<NoteModel> todos, PictureModel picture, Context context) {
        picPlan = picture;
        try {
            drawPictureImage(pdf, picture.createPictureThermoImage(context));
        } catch (Exception e) {
            Log.e(TAG, "Exception in drawing picture", e);
        }
    }

    /**
     * Draws the thermal image file into the left half of the page.
     */
    protected void drawThermalPicture(PDF pdf, List<NoteModel> notes, List<NoteModel> todos, PictureModel picture, Context context) {
        picPlan = picture;
        try {
            drawPictureImage(pdf, BitmapFactory.decodeFile(picture.getPathToPicture()));
        } catch (Exception e) {
            Log.e(TAG, "Exception in drawing thermal picture", e);
        }
        drawPictureHeader(picture, context);
    }

    private static final double IMAGE_BOX_TOP = 90;
    private static final double IMAGE_BOX_HEIGHT = 350;

    /**
     * The image is fitted into the box at x 20..400, y 90..440 in the left half of the page; the
     * right half stays free for the tables and notes, so the cursor is not moved.
     */
    private void drawPictureImage(PDF pdf, Bitmap image) throws Exception {
        if (image != null) {
            double scale = Math.min(375.0 / image.getWidth(), (IMAGE_BOX_HEIGHT - 5) / image.getHeight());
            drawBitmap(pdf, mPdfPage, image, 22.5, IMAGE_BOX_TOP + 2.5, scale, true, 90);
        }
        PdfExportUtils.drawRectangularBoxTable(20, IMAGE_BOX_TOP, 380, IMAGE_BOX_HEIGHT, rgb_GreylightColor, mPdfPage);
    }

    private ThermoMeasurementUnit temperatureUnit() {
        return appSettings != null && appSettings.getTemperatureUnit() ? ThermoMeasurementUnit.FAHRENHEIT : ThermoMeasurementUnit.CELSIUS;
    }

    /**
     * Temperature scale under the image box: a bar from cold (blue) to hot (red) with the lowest and
     * highest temperature of the picture at its ends.
     */
    protected void drawTemperatureScale(Font font, Context context) {
        try {
            double top = IMAGE_BOX_TOP + IMAGE_BOX_HEIGHT + 15;
            int steps = 32;
            double stepWidth = 300.0 / steps;
            for (int i = 0; i < steps; i++) {
                int hot = 255 * i / (steps - 1);
                PdfExportUtils.drawRectangularBox(mPdfPage, 60 + i * stepWidth, top, stepWidth + 0.5, 12, new int[]{hot, 40, 255 - hot});
            }
            PdfExportUtils.drawRectangularBoxTable(60, top, 300, 12, rgb_GreylightColor, mPdfPage);
            if (picPlan != null) {
                font.setSize(10.0);
                PictureModel picture = picPlan;
                ThermoMeasurementUnit unit = temperatureUnit();
                PdfExportUtils.drawText(mPdfPage, AppSettings.formatThermoMeasurement((float) picture.getGtcMinTempValueLabel(), unit, context, false, false),
                        font, 60, top + 26, rgb_Black);
                String max = AppSettings.formatThermoMeasurement((float) picture.getGtcMaxTempValueLabel(), unit, context, false, false);
                PdfExportUtils.drawText(mPdfPage, max, font, 360 - font.stringWidth(max), top + 26, rgb_Black);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in drawing temperature scale", e);
        }
    }

    /**
     * Right-hand table of a thermal image page: name, date, centre spot and the temperature range.
     * A cover page gets the table too.
     */
    protected void drawThermalData(PDF pdf, Font font, boolean isOnlyCoverPage, String fontName, PictureModel picture, Context context) {
        try {
            ThermoMeasurementUnit unit = temperatureUnit();
            String name = picture.getThermalName() != null && !picture.getThermalName().isEmpty() ? picture.getThermalName() : picture.getName();
            String[][] rows = {
                    {context.getString(R.string.thermal_name_title), truncate(name, 30)},
                    {context.getString(R.string.txt_date), picture.getCreatedDate() == null ? "" : PdfExportUtils.formatTimestamp(context, picture.getCreatedDate())},
                    {context.getString(R.string.thermo_spot_measurement), AppSettings.formatThermoMeasurement(picture.getGtcCenterTempValueLabel(), unit, context, false, false)},
                    {context.getString(R.string.surface_temp), AppSettings.formatThermoMeasurement((float) picture.getGtcMinTempValueLabel(), unit, context, false, false)
                            + " - " + AppSettings.formatThermoMeasurement((float) picture.getGtcMaxTempValueLabel(), unit, context, false, false)},
            };
            double x = mPdfPage.getWidth() / 2.0;
            double y = 90;
            font.setSize(10.0);
            for (String[] row : rows) {
                PdfExportUtils.drawRectangularBox(x, y, mPdfPage.getWidth() / 2.0 - 22, 20, rgb_GreylightColor, mPdfPage, false, 1);
                PdfExportUtils.drawText(mPdfPage, truncate(row[0], 30), font, x + 10, y + 14, rgb_Black);
                PdfExportUtils.drawText(mPdfPage, row[1], font, x + 180, y + 14, rgb_Black);
                y += 20;
            }
            // notes and to-dos continue below the table
            mCurrentPosition = y;
        } catch (Exception e) {
            Log.e(TAG, "Exception in drawing thermal data", e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // notes and to-dos on plan, wall and picture pages

    /**
     * Writes the text notes of a page in the right half, each under a blue diamond with its
     * number. When the cursor passes 480, a continuation page of the given type is started.
     */
    protected void addTextNotePages(PDF pdf, List<NoteModel> notes, Path path, Font font, int pageNumber, String type,
                                    WallModel wall, WallSideModel wallSide, boolean showNotes, boolean showTodos) {
        int id = 0;
        for (NoteModel note : notes) {
            if (note.getNoteType() != NoteType.Text || note.getNoteElements() == null) {
                continue;
            }
            id++;
            for (NoteElementModel element : note.getNoteElements()) {
                if (!element.hasImage() && element.getElementText().trim().length() == 0) {
                    continue;
                }
                try {
                    startContinuationPageIfFull(pdf, font, type);
                    PdfExportUtils.drawDiamond(rgb_Blue, String.valueOf(id), (mPdfPage.getWidth() / 2) + 20, mCurrentPosition + 10,
                            (mPdfPage.getWidth() / 2) + (id > 9 ? 13 : 16), mCurrentPosition + 15, 13, mPdfPage, 15, false, rgb_White, font);
                    writeNotesAndTodosDetails(pdf, note, element, null, true, id, false, false, font, pdf, null, null, false, null, null,
                            context, 0, plan, wall, wallSide, type, path, null, 0, showNotes, showTodos);
                } catch (Exception e) {
                    Log.e(TAG, " Exception in adding content to note page ", e);
                }
            }
            mCurrentPosition += 10;
        }
    }

    /**
     * Writes the to-dos of a page in the right half, each list under a green diamond with its
     * number, open items before completed ones.
     */
    protected void addTodoNotePages(PDF pdf, List<NoteModel> notes, Path path, Font font, int pageNumber, String type,
                                    WallModel wall, WallSideModel wallSide, boolean showNotes, boolean showTodos) {
        int id = 0;
        for (NoteModel note : notes) {
            if (note.getNoteType() != NoteType.Todos || note.getTodos() == null || note.getTodos().isEmpty()) {
                continue;
            }
            id++;
            try {
                startContinuationPageIfFull(pdf, font, type);
                PdfExportUtils.drawDiamond(rgb_GreenTitle, String.valueOf(id), (mPdfPage.getWidth() / 2) + 20, mCurrentPosition + 9,
                        (mPdfPage.getWidth() / 2) + (id > 9 ? 13 : 16), mCurrentPosition + 15, 13, mPdfPage, 12, true, rgb_White, font);
                PdfExportUtils.drawText(mPdfPage, context.getResources().getString(R.string.to_do) + " " + id + " : ", font,
                        (mPdfPage.getWidth() / 2) + 40, mCurrentPosition + 12, rgb_Black);
                for (int pass = 0; pass < 2; pass++) {
                    for (NoteTodoModel todo : note.getTodos()) {
                        if (todo.isDone() == (pass == 1)) {
                            startContinuationPageIfFull(pdf, font, type);
                            writeNotesAndTodosDetails(pdf, note, null, todo, false, id, todo.isDone(), false, font, pdf, null, null, false, null, null,
                                    context, 0, plan, wall, wallSide, type, path, null, 0, showNotes, showTodos);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, " Exception in adding todo page ", e);
            }
            mCurrentPosition += 15;
        }
    }

    /**
     * Past 480 the note box is full: the next page number gets a blank sketch page with the
     * title band of the type, and writing goes on at its top.
     */
    private void startContinuationPageIfFull(PDF pdf, Font font, String type) throws Exception {
        if (mCurrentPosition <= 480) {
            return;
        }
        AbstractFactory pageFactory = FactoryProvider.getFactory("PAGE");
        PageProvider pageProvider = pageFactory.createPageTemplate("SKETCH");
        pageCounter = getPageCounter() + 1;
        mPdfPage = pageProvider.createSketchPage(getPageCounter(), 70, rgb_GreylightColor, font, pdf, "", false);
        PdfExportUtils.drawRectangularBoxTable(20, 22, 800, 35, rgb_GreylightColor, mPdfPage);
        String title = plan != null && "PLAN".equals(type) ? plan.getName() : (wall != null ? wall.getName() : "");
        Font header = mPdfFontProjectName != null ? mPdfFontProjectName : font;
        PdfExportUtils.drawText(mPdfPage, truncate(title, 100), header, 30, 44, rgb_Blue);
        PdfExportUtils.drawText(mPdfPage, String.valueOf(getPageCounter()), header, mPdfPage.getWidth() - 30, 588, rgb_Black);
        mCurrentPosition = 70;
    }

    /**
     * Writes one note element (its text, then its image) or one to-do (a done or open mark, then
     * its text) right of the diamond at the cursor, and moves the cursor below what was written.
     */
    protected void writeNotesAndTodosDetails(PDF pdf, NoteModel note, NoteElementModel element, NoteTodoModel todo, boolean isTextNote, int id,
                                             boolean isDone, boolean isThermalPage, Font font, PDF pdfDoc, List<NoteModel> finishedNotes,
                                             List<NoteModel> finishedTodos, boolean isThermalPicture, ThermoModel thermo, PictureModel picture,
                                             Context context, int leftOffset, PlanModel plan, WallModel wall, WallSideModel wallSide, String type,
                                             Path path, RectF thumbBounds, int pageIndex, boolean showNotes, boolean showTodos) throws Exception {
        double x = mPdfPage.getWidth() / 2.0 + 40 - leftOffset;
        double width = mPdfPage.getWidth() / 2.0 - 70;
        font.setSize(10.0);
        if (isTextNote && element != null) {
            String text = element.getElementText().trim();
            if (text.length() > 0) {
                mCurrentPosition = drawColumn(font, truncate(note.getName(), 30) + ": " + text, x, mCurrentPosition + 4, width).getY() + 12;
            }
            if (element.hasImage() && element.getImageFile() != null) {
                double imageHeight = drawBgImage(mPdfPage, element.getImageFile().getPath(), (int) x, mCurrentPosition, (int) (width / 2), 80, 90, pdf);
                mCurrentPosition += imageHeight + 4;
            }
        } else if (todo != null) {
            double top = mCurrentPosition + 18;
            drawMeasurementIconWithoutScale(pdf, mPdfPage, x, top, isDone ? R.drawable.completed_todo : R.drawable.incomplete_todo, 10, 10);
            // the next to-do starts 8 points below this one
            mCurrentPosition = drawColumn(font, todo.getText(), x + 16, top, width - 16).getY() - 10;
        }
    }

    private Point drawColumn(Font font, String text, double x, double y, double width) throws Exception {
        TextColumn column = new TextColumn(font);
        column.setLineBetweenParagraphs(false);
        column.setLineSpacing(1.0);
        Paragraph paragraph = new Paragraph();
        TextLine line = new TextLine(font);
        line.setText(text);
        line.setColor(rgb_Black);
        paragraph.add(line);
        column.addParagraph(paragraph);
        column.setPosition(x, y);
        column.setSize(width, 50);
        return column.drawOn(mPdfPage, true);
    }
}
