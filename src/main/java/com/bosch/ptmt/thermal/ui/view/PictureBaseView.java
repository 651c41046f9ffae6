/*
 * Renders a picture model onto a canvas: an optional background photo or thermal rendering,
 * user-drawn lines, rectangles, circles, angles and highlighter strokes, their fills and
 * measurement labels, hot, cold and center spot markers, note icons and export badges. onDraw
 * calls drawPlan, which applies the pan and zoom set by setPlan or setTranslation, merges each
 * shape kind's stored and newly inserted lists, sorts them and draws them in layers. Helper
 * methods place rotated text boxes whose angle depends on the screen rotation or on the
 * orientation the picture was captured or created in. One stroke path, one fill path, one scratch
 * rectangle and a single shared text box are rebuilt or overwritten by each helper before use.
 * Export, thumbnail, PDF and JPEG flags set by callers before a draw switch between on-screen and
 * export output.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.AngleTypeSelection;
import com.bosch.ptmt.thermal.enums.DisplayMode;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.enums.WallDrawMode;
import com.bosch.ptmt.thermal.measurementunit.ThermoMeasurementUnit;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.GTCMetaDataContainer;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.MeasureLineModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.Screen;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Default implementation for the PictureBaseView which holds the core
 * implementation to view walls, lines, points and construction.
 */
public class PictureBaseView extends BasePictureThermoView
        implements AppSettings.OnSettingsChangedListener {

    private static final int DP_HIGHLIGHTED_CAP_LENGTH = 17;
    /**
     * Distance in dp between a measured line and its label; drawMeasureValue and drawLineText
     * convert it with Screen.dpToPixel before offsetting the parallel label segment.
     */
    private static final int DP_CAP_LENGTH = 15;
    /**
     * Notes counted as finished. drawBadge fills a badge in its type color when the note is in the
     * matching list and in grey otherwise, so both lists must be set before an export draw that
     * draws badges.
     */
    private List<NoteModel> finishedTodos;
    private List<NoteModel> finishedNotes;
    /**
     * Currently selected note; drawPlan compares it by reference to mark one note icon as
     * selected.
     */
    NoteModel selectedNote;
    // shared paint
    private Paint wallLinePaint;
    protected MeasureLineModel selectedMeasureLine;
    protected MeasureLineModel dragMeasureLine;
    /**
     * Scratch rectangle reused by the spot markers, drawMarker and drawBadge; each caller
     * overwrites it before use, so its content is only meaningful until the next helper call.
     */
    private RectF wallRect;
    private TextPaint textPaint;
    /**
     * Fill paint shared by wall fills, note backgrounds and badge fills; its color is reset before
     * every use.
     */
    private Paint fillColorPaint;
    private Paint fillColorGreyPaint;

    // shared matrices for transformation
    private Matrix invertTransform;

    // picture view control properties
    private DisplayMode displayMode;
    /**
     * Becomes true once setPlan assigns a model; init starts it as false.
     */
    private boolean userInteractionEnabled;

    // shared paint
    private Paint indexFontPaint;
    private Paint labelFontPaint;
    // identify controls coordinates
    private float translationScale;
    private float translationDx;
    private float translationDy;
    /**
     * Stored previous pan offsets; getTranslationDxOld and getTranslationDyOld fall back to the
     * current offsets while these are zero or NaN.
     */
    private float translationDxOld;
    private float translationDyOld;
    /**
     * Set through setNoteType, which also requests a redraw; drawPlan reads the type from each
     * note itself.
     */
    NoteType noteType;
    private int boschBlueColor;
    private int boschTextNoteColor;
    private int boschTodoNoteColor;
    private int boschPictureNoteColor;
    /**
     * Model being drawn. drawPlan returns early while it is null, but setPlan dereferences its
     * argument immediately.
     */
    public PictureModel plan;
    /**
     * Divisor for the screen transform: init and setScreenScale build screenTransform as a scale
     * of 1 / constScreenScale, so with the initial value 1 model coordinates map to canvas units
     * unchanged.
     */
    float constScreenScale = 1;
    /**
     * Shared outline path rewound and rebuilt for every line, rectangle, circle and angle;
     * whatever a helper appends is drawn before the next shape rewinds it.
     */
    private Path strokePath;
    /**
     * Scratch bounds, together with textBounds, handed to drawTextLabels for laying out text note
     * labels.
     */
    private RectF mBounds;
    private Rect textBounds;
    private Paint textLabelPaint;

    /**
     * Optional image path from the file-path constructor; when the draw-image flag is set and this
     * is non-empty it replaces the plan's picture path.
     */
    private String mFilePath;
    /**
     * Bitmap lookup passed through to drawNotesTodos with each note.
     */
    private SparseArray<Bitmap> imageMap;
    /**
     * Paint used to draw the background picture bitmap.
     */
    private Paint objFillPaint;
    WallDrawMode wallDrawMode;
    /**
     * Shared path for wall fills and the spot marker oval, rewound before each use.
     */
    private Path fillPath;
    /**
     * Optional clip applied to the canvas at the start of every drawPlan call.
     */
    private Path clipPath;
    /**
     * Stroke paint for circle shapes; its width and color are set per shape before drawing.
     */
    private Paint ovalPaint;
    /**
     * Lazily created text boxes for the two arm lengths of an angle; they persist across draws and
     * drawLineText updates their text, center and angle each time.
     */
    private TextboxShape mTextBoxLineOne, mTextBoxLineTwo;
    private Context mContext;
    /**
     * Source of units, temperature unit and label visibility; only assigned when the view's
     * context is an Activity, otherwise it stays null.
     */
    AppSettings appSettings;
    WallLineModel selectedLineModel;
    WallRectModel selectedRectModel, selectedCircleMarkerModel;
    HighlighterModel selectedHighlighterModel;
    /**
     * Current tool mode; together with displayMode it decides which labels and note icons drawPlan
     * draws.
     */
    PlanActionMode actionMode;
    WallDrawAngleModel selectedAngleModel;
    /**
     * When the action mode is Measure, drawPlan draws measurement labels only if this is not
     * Angle.
     */
    private MeasureMode measureMode;
    /**
     * First number used for badges while drawing a thumbnail, so numbering can continue across
     * several thumbnail images.
     */
    private int thumbStartIndex;
    /**
     * Notes whose badges are drawn in thumbnail mode, used instead of the plan's full note list.
     */
    private List<NoteModel> thumbNotes;
    /**
     * Thumbnail drawing skips decoding the background picture unless the draw-image flag is set,
     * and switches badge numbering to thumbStartIndex and thumbNotes.
     */
    private boolean thumbNailDrawing = false;
    private boolean noteThumbNailDrawing = false;
    /**
     * When true the background picture is decoded as ARGB_8888 and may come from mFilePath.
     */
    private boolean drawImageFlag = false;
    /**
     * One-shot flag: drawPlan clears it after drawing once at the canvas origin, so it must be set
     * again before each such export draw.
     */
    private boolean picturePdfExport = false;
    /**
     * Single text box instance returned by both getTextbox and getRectTextbox; line, rectangle and
     * angle labels all reuse it, so its text, size, angle and center are overwritten by each
     * label.
     */
    private TextboxShape textbox;
    /**
     * Padding for text note labels, 5 dp in each direction, handed to drawTextLabels.
     */
    private float textbox_padding_hori;
    private float textbox_padding_vert;
    /**
     * Dashed stroke paint, 5 on and 5 off, used for the selection outline of circle shapes.
     */
    private Paint circleRectPaint;
    /**
     * Light grey fill behind text note labels.
     */
    private Paint textLabelFillpaint;
    /**
     * When true, drawPlan skips all badges and only draws the picture's text labels at the end.
     */
    private boolean jpegExport = false;
    /**
     * Forwarded to ThermalDrawingView when an exported thermal picture is rendered.
     */
    private boolean pdfExport = false;
    /**
     * Thermal metadata handed to ThermalDrawingView for exported thermal pictures.
     */
    private GTCMetaDataContainer gtcThermalData;
    /**
     * Until makeCanvasVisible sets this, each draw of a thermal picture sets the view to GONE.
     */
    private boolean shouldShowThermalImage;

    /**
     * Every constructor stores the context before init runs, since init and the drawing helpers
     * read it.
     */
    public PictureBaseView(Context context) {
        super(context);
        this.mContext = context;
        init(context);
    }

    public PictureBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(context);
    }

    public PictureBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init(context);
    }

    /**
     * Also records an image path that replaces the plan's picture when the draw-image flag is set.
     */
    public PictureBaseView(Context context, String filePath) {
        super(context);
        this.mContext = context;
        this.mFilePath = filePath;
        init(context);
    }

    public WallDrawMode getWallDrawMode() {
        return this.wallDrawMode;
    }

    private boolean isPicturePdfExport() {
        return picturePdfExport;
    }

    /**
     * Set before an export draw to draw at the canvas origin without the view's pan and zoom;
     * drawPlan clears it after one use.
     */
    public void setPicturePdfExport(boolean picturePdfExport) {
        this.picturePdfExport = picturePdfExport;
    }
    private List<NoteModel> getFinishedNotes() {
        return finishedNotes;
    }

    /**
     * Must be non-null before an export draw with badges, because drawBadge calls contains on it.
     */
    public void setFinishedNotes(List<NoteModel> finishedNotes) {
        this.finishedNotes = finishedNotes;
    }

    private List<NoteModel> getFinishedTodos() {
        return finishedTodos;
    }

    public void setFinishedTodos(List<NoteModel> finishedTodos) {
        this.finishedTodos = finishedTodos;
    }

    public GTCMetaDataContainer getGtcThermalData() {
        return gtcThermalData;
    }

    /**
     * Stored for the thermal export rendering in drawPlan.
     */
    public void setGtcThermalData(GTCMetaDataContainer gtcMeasurements) {
        this.gtcThermalData = gtcMeasurements;
    }

    /**
     * Draws everything in layers: background picture, highlighter strokes, shape outlines, shape
     * fills, measurement labels, spot markers, note icons, then export badges and text labels. The
     * pan and zoom applied near the start stay in effect for every later layer, since only the
     * picture and marker steps are wrapped in save and restore.
     */
    private void drawPlan(Canvas canvas) {
        if (plan == null) {
            return;
        }

        // A thermal picture keeps the view hidden until makeCanvasVisible is called; drawing still
        // continues for this pass.
        if (plan.isThermalPicture()) {
            if (!shouldShowThermalImage) {
                setVisibility(View.GONE);
            }
        }

        Bitmap bitmap = null;
        RectF rectF = null;

        // Clipping comes first so every later layer, the picture included, is confined to the clip
        // path.
        if (clipPath != null) {
            canvas.clipPath(clipPath);
        }

        // PDF export draws at the canvas origin and clears the flag, so the next on-screen draw
        // uses the pan and zoom again.
        if (isPicturePdfExport() == true) {
            canvas.translate(0, 0);
            canvas.scale(1, 1);
            setPicturePdfExport(false);

        } else {
            // Translate before scale, so translationDx and translationDy are in screen pixels and
            // the zoom applies around the shifted origin. Example: dx -200 and scale 2 put model x
            // 150 at screen x 100.
            canvas.translate(translationDx, translationDy);
            canvas.scale(translationScale, translationScale);
        }
        // Each shape kind comes as stored and newly inserted lists; the inserted ones are appended
        // and the merged list sorted by the models' own ordering, which fixes the drawing order,
        // with later elements painting over earlier ones.
        List<WallLineModel> lines = plan.getAllWallLines();
        List<WallLineModel> newLines = plan.getInsertWallLines();

        List<WallRectModel> circleRects = plan.getAllCircleMarkers();
        List<WallRectModel> newCircleRects= plan.getInsertCircleMarkers();

        // Highlighters are copied into new lists before merging, so appending and sorting work on
        // the copies rather than on the lists the model returned.
        List<HighlighterModel> highlighterLines = new ArrayList<HighlighterModel>(plan.getAllHighlighters());
        List<HighlighterModel> newhighlighterLines = new ArrayList<HighlighterModel>(
                plan.getInsertHighlighters());

        List<WallRectModel> drawRects = plan.getAllWallRects();
        List<WallRectModel> newDrawRects = plan.getInsertWallRects();

        List<WallDrawAngleModel> angles = plan.getAllWallAngles();
        List<WallDrawAngleModel> newAngle = plan.getInsertWallAngles();

        if (newLines.size() > 0) {
            lines.addAll(newLines);
        }
        Collections.sort(lines);

        if (newDrawRects.size() > 0) {
            drawRects.addAll(newDrawRects);
        }
        Collections.sort(drawRects);

        if (newCircleRects.size() > 0) {
            circleRects.addAll(newCircleRects);
        }
        Collections.sort(circleRects);

        if (newAngle.size() > 0) {
            angles.addAll(newAngle);
        }
        Collections.sort(angles);

        if (newhighlighterLines.size() > 0) {
            highlighterLines.addAll(newhighlighterLines);
        }
        Collections.sort(highlighterLines);

        // Width 1 is set first; it stays in effect when the plan has no shapes and no draft image.
        float strokeWidth = 1;
        wallLinePaint.setStrokeWidth(strokeWidth);
        // Picture and outlines are drawn only when there is something to show; the fill and label
        // passes below run regardless and draw nothing for empty lists.
        if (lines.size() > 0 || drawRects.size() > 0 || angles.size() > 0
                || highlighterLines.size() > 0 || circleRects.size() >0 || plan.hasDraftImage() ) {

            // The picture is drawn only in Export and Magnifier modes and only while draft
            // visibility is below 1, because the product is positive exactly then. Example:
            // visibility 0.5 gives 0.4 and draws; 1.0 gives 0 and skips; a negative value is
            // clamped to 0 and draws.
            if ((displayMode == DisplayMode.Export || displayMode == DisplayMode.Magnifier)
                    && ((1.0 - Math.max(plan.getDraftVisibility(), 0.0f)) * 0.8 > 0)) {

                // calculate the draft image bound.
                int draftWidth, draftHeight;
                // The view's context must be an Activity here; the cast throws otherwise.
                DisplayMetrics displaymetrics = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay()
                        .getMetrics(displaymetrics);

                // Target box from the display size: tablets with the orientation check get the
                // landscape shape, longer side as width, every other case the portrait shape.
                // Example: a 1080x1920 phone display gives 1080 wide and 1920 high.
                if (DeviceUtils.isTablet(getContext())) {
                    if (plan.isTaborientationCheck()) {
                        if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
                            draftWidth = displaymetrics.widthPixels;
                            draftHeight = displaymetrics.heightPixels;
                        } else {
                            draftWidth = displaymetrics.heightPixels;
                            draftHeight = displaymetrics.widthPixels;
                        }
                    }else {
                        if (displaymetrics.widthPixels < displaymetrics.heightPixels) {
                            draftWidth = displaymetrics.widthPixels;
                            draftHeight = displaymetrics.heightPixels;
                        }else {
                            draftWidth = displaymetrics.heightPixels;
                            draftHeight = displaymetrics.widthPixels;
                        }
                    }
                }else {
                    if (displaymetrics.widthPixels < displaymetrics.heightPixels) {
                        draftWidth = displaymetrics.widthPixels;
                        draftHeight = displaymetrics.heightPixels;
                    }else {
                        draftWidth = displaymetrics.heightPixels;
                        draftHeight = displaymetrics.widthPixels;
                    }
                }

                // Exported thermal pictures replace "X.JPG" with "Q.JPG" in the picture path
                // before decoding, and the thermal image itself is then rendered by a
                // ThermalDrawingView at unit scale with no offset.
                if (plan.isThermalPicture()
                        && displayMode == DisplayMode.Export) {

                    bitmap = BitmapFactory.decodeFile(plan.getPathToPicture()
                            .replace("X.JPG", "Q.JPG"));
                    if ((bitmap != null)) {
                        int intrinsicWidth = bitmap.getWidth();
                        int intrinsicHeight = bitmap.getHeight();

                        // Fits the bitmap inside the target box keeping its aspect ratio and
                        // centers it. Example: a 640x480 image in a 1080x1920 box gives ratio
                        // min(1.6875, 4) = 1.6875, size 1080x810, x offset 0 and y offset 555.
                        float ratio = Math.min(
                                draftWidth / (float) intrinsicWidth,
                                draftHeight / (float) intrinsicHeight);

                        float scaledWidth = ratio * (float) intrinsicWidth;
                        float scaledHeight = ratio * (float) intrinsicHeight;
                        float xOffset = ((float) draftWidth - scaledWidth) / 2;
                        float yOffset = ((float) draftHeight - scaledHeight) / 2;

                        rectF = new RectF(xOffset, yOffset, scaledWidth
                                + xOffset, scaledHeight + yOffset);
                        objFillPaint.setAlpha(255 * 3);
                        canvas.save();
                        canvas.restore();
                    }

                    // A new ThermalDrawingView is created for every export draw and rendered
                    // straight onto this canvas inside save and restore, so its transforms do not
                    // carry into later layers.
                    ThermalDrawingView thermalDrawingView =  new ThermalDrawingView(mContext);
                    thermalDrawingView.setIsFromPdfExport(isPdfExport());
                    thermalDrawingView.setTranslation(1f, 0, 0);
                    thermalDrawingView.drawThermalImageDrawing(plan, gtcThermalData);
                    canvas.save();
                    thermalDrawingView.draw(canvas);
                    canvas.restore();
                } else {
                    // With the draw-image flag the picture is decoded as ARGB_8888 from mFilePath
                    // when that is set and non-empty, else from the plan's path; without the flag,
                    // thumbnail drawing skips decoding.
                    if (isDrawImageFlag()){
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        bitmap = BitmapFactory.decodeFile(mFilePath == null || mFilePath.isEmpty() ? plan.getPathToPicture() : mFilePath, options);
                    } else {
                        if (!isThumbNailDrawing())
                            bitmap = BitmapFactory.decodeFile(plan
                                .getPathToPicture());
                    }


                    // decodeFile returns null when the file is missing or unreadable; then no
                    // picture is drawn, but the shapes still are.
                    if ((bitmap != null)) {
                        int intrinsicWidth = bitmap.getWidth();
                        int intrinsicHeight = bitmap.getHeight();

                        float ratio = Math.min(
                                draftWidth / (float) intrinsicWidth,
                                draftHeight / (float) intrinsicHeight);
                        float scaledWidth = ratio * (float) intrinsicWidth;
                        float scaledHeight = ratio * (float) intrinsicHeight;
                        float xOffset = ((float) draftWidth - scaledWidth) / 2;
                        float yOffset = ((float) draftHeight - scaledHeight) / 2;

                        RectF pictureRectF = new RectF(
                                xOffset,
                                yOffset,
                                scaledWidth + xOffset, scaledHeight + yOffset);
                        objFillPaint.setAlpha(255 * 3);
                        canvas.save();
                        // A null source rectangle draws the whole bitmap scaled into pictureRectF.
                        canvas.drawBitmap(
                                bitmap,
                                null,
                                pictureRectF,
                                objFillPaint);
                        canvas.restore();
                    }
                }
            }

            // Outline width in model units: 4 on screen, 6 in export.
            strokeWidth = 4;
            if (displayMode == DisplayMode.Export) {
                strokeWidth = 6;
            }

            wallLinePaint.setStrokeWidth(strokeWidth);



            // Drawing the highlighterLine
            drawHighlighter(canvas, highlighterLines, strokePath, wallLinePaint, strokeWidth, displayMode);

            // Drawing the lines
            for (WallLineModel wallLine : lines) {
                // update graphic path
                strokePath.rewind();
                // The model writes its outline into strokePath in model coordinates (null skips
                // the fill part); the transform then maps it to canvas units.
                wallLine.drawWallFillPath(null, strokePath);
                strokePath.transform(screenTransform);
                int color = wallLine.getWallColor();
                wallLinePaint.setColor(color);
                wallLinePaint.setStrokeWidth(strokeWidth);
                // Selected lines get an extra start-to-end segment, endpoint handles and a
                // highlight stroke, all underneath the colored stroke drawn at the end of the
                // loop.
                if (wallLine.isSelected()) {
                    strokePath.moveTo(wallLine.getStartPoint().getX(), wallLine
                            .getStartPoint().getY());
                    strokePath.lineTo(wallLine.getEndPoint().getX(), wallLine
                            .getEndPoint().getY());

                    drawEndpointMarker(canvas, wallLine.getStartPoint());
                    drawEndpointMarker(canvas, wallLine.getEndPoint());
 
                    Paint paint = getPaint(true);
                    canvas.drawPath(strokePath, paint);
                }

                // In export the line is stroked and then given a contrasting outline, black for
                // light colors and white otherwise, except on picture thumbnails.
                if (displayMode == DisplayMode.Export ) {

                    strokePath.moveTo(wallLine.getStartPoint().getX(), wallLine
                            .getStartPoint().getY());
                    strokePath.lineTo(wallLine.getEndPoint().getX(), wallLine
                            .getEndPoint().getY());
                    canvas.drawPath(strokePath, wallLinePaint);

                    if (!isPictureThumbnail()) {
                        if (isLightColorForPdf(color)){
                            canvas.drawPath(strokePath,getExportPaint(true, Color.BLACK));
                        }else {
                            canvas.drawPath(strokePath, getExportPaint(true, Color.WHITE));
                        }
                    }
                }

                // The colored stroke is drawn last so it lies on top of the selection highlight
                // and the export outline.
                canvas.drawPath(strokePath, wallLinePaint);
            }

            // Draw Rectangle in draw Mode
            for (WallRectModel drawRect : drawRects) {

                // Rectangles and circles share one helper, which decides the shape from
                // isCircular.
                drawRectOrCircleMarkerShape(canvas, drawRect, strokeWidth);
            }

            // Draw circle in draw mode
            for (WallRectModel circleRect : circleRects) {
                drawRectOrCircleMarkerShape(canvas, circleRect, strokeWidth);
            }

            // Draw Angle in draw mode
            if (angles.size() > 0) {

                // draw Angles
                for (WallDrawAngleModel drawAngle : angles) {

                    // update graphic path
                    strokePath.rewind();
                    // Each angle is stroked in its own color first; selection and export then add
                    // highlights using the same strokePath.
                    drawAngle.drawWallFillPath(null, strokePath);
                    strokePath.transform(screenTransform);
                    int color = drawAngle.getWallColor();
                    wallLinePaint.setColor(color);
                    wallLinePaint.setStrokeWidth(strokeWidth);
                    canvas.drawPath(strokePath, wallLinePaint);
                    if (drawAngle.isSelected()) {
                        // When one arm is touched only that arm is rewound into strokePath and
                        // highlighted with its two handles; otherwise the whole three-point
                        // polyline is appended and all three handles are drawn.
                        if (drawAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO
                                || drawAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {
                            if (drawAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO) {
                                if (drawAngle.getPoint1() != null
                                        && drawAngle.getPoint2() != null) {
                                    strokePath.rewind();
                                    strokePath
                                            .moveTo(drawAngle.getPoint1().getX(),
                                                    drawAngle.getPoint1().getY());

                                    strokePath
                                            .lineTo(drawAngle.getPoint2().getX(),
                                                    drawAngle.getPoint2().getY());
                                    drawEndpointMarker(canvas, drawAngle.getPoint1());
                                    drawEndpointMarker(canvas, drawAngle.getPoint2());

                                }
                            } else if (drawAngle.getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {
                                if (drawAngle.getPoint2() != null
                                        && drawAngle.getPoint3() != null) {
                                    strokePath.rewind();
                                    strokePath
                                            .moveTo(drawAngle.getPoint2().getX(),
                                                    drawAngle.getPoint2().getY());
                                    strokePath
                                            .lineTo(drawAngle.getPoint3().getX(),
                                                    drawAngle.getPoint3().getY());
                                    drawEndpointMarker(canvas, drawAngle.getPoint2());
                                    drawEndpointMarker(canvas, drawAngle.getPoint3());
                                }

                            }
                            canvas.drawPath(strokePath, getPaint(true));
                        } else if (drawAngle.getPoint1() != null
                                && drawAngle.getPoint2() != null
                                && drawAngle.getPoint3() != null) {
                            strokePath.moveTo(drawAngle.getPoint1().getX(),
                                    drawAngle.getPoint1().getY());
                            strokePath.lineTo(drawAngle.getPoint2().getX(),
                                    drawAngle.getPoint2().getY());
                            strokePath.lineTo(drawAngle.getPoint3().getX(),
                                    drawAngle.getPoint3().getY());
                            canvas.drawPath(strokePath, getPaint(true));
                            drawEndpointMarker(canvas, drawAngle.getPoint1());
                            drawEndpointMarker(canvas, drawAngle.getPoint2());
                            drawEndpointMarker(canvas, drawAngle.getPoint3());
                        }
                    }

                    // Export outlines are drawn for the full polyline and then for each arm, each
                    // appended to strokePath without rewinding, before the colored stroke is drawn
                    // over the accumulated path.
                    if (displayMode == DisplayMode.Export) {

                        if (drawAngle.getPoint1() != null
                                && drawAngle.getPoint2() != null
                                && drawAngle.getPoint3() != null) {
                            strokePath
                                    .moveTo(drawAngle.getPoint1().getX(), drawAngle
                                            .getPoint1().getY());
                            strokePath.lineTo(
                                    drawAngle.getPoint2().getX(),
                                    drawAngle.getPoint2().getY());
                            strokePath.lineTo(
                                    drawAngle.getPoint3().getX(),
                                    drawAngle.getPoint3().getY());

                            if (!isPictureThumbnail()) {
                                if (isLightColorForPdf(color)){
                                    canvas.drawPath(strokePath,getExportPaint(true, Color.BLACK));
                                }else {
                                    canvas.drawPath(strokePath, getExportPaint(true, Color.WHITE));
                                }
                            }

                        }

                        if (drawAngle.getPoint1() != null
                                && drawAngle.getPoint2() != null) {

                            strokePath
                                    .moveTo(drawAngle.getPoint1().getX(), drawAngle
                                            .getPoint1().getY());
                            strokePath.lineTo(
                                    drawAngle.getPoint2().getX(),
                                    drawAngle.getPoint2().getY());
                            if (!isPictureThumbnail()) {
                                if (isLightColorForPdf(color)){
                                    canvas.drawPath(strokePath,getExportPaint(true, Color.BLACK));
                                }else {
                                    canvas.drawPath(strokePath, getExportPaint(true, Color.WHITE));
                                }
                            }
                        }

                        if (drawAngle.getPoint2() != null
                                && drawAngle.getPoint3() != null) {

                            strokePath
                                    .moveTo(drawAngle.getPoint2().getX(), drawAngle
                                            .getPoint2().getY());
                            strokePath.lineTo(
                                    drawAngle.getPoint3().getX(),
                                    drawAngle.getPoint3().getY());
                            if (!isPictureThumbnail()) {
                                if (isLightColorForPdf(color)){
                                    canvas.drawPath(strokePath,getExportPaint(true, Color.BLACK));
                                }else {
                                    canvas.drawPath(strokePath, getExportPaint(true, Color.WHITE));
                                }
                            }

                        }

                        canvas.drawPath(strokePath, wallLinePaint);
                    }
                }

            }

        }
        int fillColor;
        // draw wall fill paths
        for (WallLineModel wallLine : lines) {

            // update graphic path
            fillPath.rewind();
            wallLine.drawWallFillPath(fillPath, null);
            fillPath.transform(screenTransform);

            // Fill precedence: connected and aligned, then connected and not selected, then
            // selected, each only outside export; then Navigator mode takes the wall color;
            // otherwise the default fill. In export the first three never match, so fills are the
            // wall color in Navigator mode and the default color otherwise.
            if (wallLine.isConnected()
                    && wallLine.isAligned()
                    && displayMode != DisplayMode.Export)
                fillColor = ALIGNED_COLOR; // set fill color #20a020
            else if (wallLine.isConnected() && !wallLine.isSelected()
                    && displayMode != DisplayMode.Export)
                fillColor = MOVING_COLOR;// set fill color #d0d0d0
            else if (wallLine.isSelected() && displayMode != DisplayMode.Export)
                fillColor = SELECTED_COLOR;// set fill color #ed4646
            else if (actionMode == PlanActionMode.Navigator)
                fillColor = wallLine.getWallColor();
            else
                fillColor = WALL_FILL_COLOR; // set fill color #fae42a
            fillColorPaint.setColor(fillColor);
            canvas.drawPath(fillPath, fillColorPaint);

        }

        // Rectangles use the same fill precedence as the lines above.
        for (WallRectModel wall : drawRects) {

            // update graphic path
            fillPath.rewind();
            wall.drawWallFillPath(fillPath, null);
            fillPath.transform(screenTransform);

            if (wall.isConnected()
                    && wall.isAligned()
                    && displayMode != DisplayMode.Export)
                fillColor = ALIGNED_COLOR; // set fill color #20a020

            else if (wall.isConnected() && !wall.isSelected()
                    && displayMode != DisplayMode.Export)
                fillColor = MOVING_COLOR;// set fill color #d0d0d0

            else if (wall.isSelected() && displayMode != DisplayMode.Export)
                fillColor = SELECTED_COLOR;// set fill color #ed4646

            else if (actionMode == PlanActionMode.Navigator)
                fillColor = wall.getWallColor();
            else
                fillColor = WALL_FILL_COLOR; // set fill color #fae42a

            fillColorPaint.setColor(fillColor);
            canvas.drawPath(fillPath, fillColorPaint);
        }

        // draw wall fill paths for angles
        for (WallDrawAngleModel wall : angles) {

            // update graphic path
            fillPath.rewind();
            // Angle fills follow the same precedence as lines and rectangles.
            wall.drawWallFillPath(fillPath, null);
            fillPath.transform(screenTransform);

            if (wall.isConnected()
                    && wall.isAligned()
                    && displayMode != DisplayMode.Export)
                fillColor = ALIGNED_COLOR; // set fill color #20a020
            else if (wall.isConnected() && !wall.isSelected()
                    && displayMode != DisplayMode.Export)
                fillColor = MOVING_COLOR;// set fill color #d0d0d0

            else if (wall.isSelected() && displayMode != DisplayMode.Export)
                fillColor = SELECTED_COLOR;// set fill color #ed4646

            else if (actionMode == PlanActionMode.Navigator)
                fillColor = wall.getWallColor();
            else
                fillColor = WALL_FILL_COLOR; // set fill color #fae42a

            fillColorPaint.setColor(fillColor);
            canvas.drawPath(fillPath, fillColorPaint);
        }

        // Measurement labels appear only in Drawing, Magnifier or Export mode with a drawing,
        // selecting or note tool active, or with the Measure tool when the measure mode is not
        // Angle.
        if ((displayMode == DisplayMode.Drawing
                || displayMode == DisplayMode.Magnifier ||
                displayMode == DisplayMode.Export)
                && (actionMode == PlanActionMode.Highlighter
                || actionMode == PlanActionMode.Draw
                || actionMode == PlanActionMode.Rectangle
                || actionMode == PlanActionMode.Circle
                || actionMode == PlanActionMode.Angle
                || actionMode == PlanActionMode.Select
                || actionMode == PlanActionMode.Note
                || (actionMode == PlanActionMode.Measure && measureMode != MeasureMode.Angle))) {
            // On screen, labels are hidden at zoom 0.6 and below, for example at 0.5; export
            // always draws them.
            boolean shouldDrawText = translationScale > 0.6 || displayMode == DisplayMode.Export;

            if (shouldDrawText) {
                // This local exportSettings shadows the inherited field inside this block: the
                // line and angle loops reach the field through this., while the rectangle loop
                // uses the local one.
                ExportSettings exportSettings = ThermalApp.getSettingsManager(ThermalApp.getActivity()).getExportSettings();

                // draw textboxes for walllines measurements
                for (WallLineModel wallLine : lines) {

                        // Only valid lines are labelled. In export an unmeasured line is skipped
                        // when there are no export settings or only self-measured values are
                        // exported; the !(x > 0) form also treats NaN as unmeasured.
                        if (wallLine.isValid()) {
                            // skip unmeasured lines when exporting
                            if (displayMode == DisplayMode.Export && !(wallLine.getMeasureLength1() > 0) &&
                                    (this.exportSettings == null || this.exportSettings.isExportOnlySelfMeasured())) continue;
                            drawMeasureValue(
                                    canvas,
                                    wallLine,
                                    this.exportSettings
                            );
                        }

                }

                for (WallRectModel drawRect : drawRects) {

                        if (drawRect.isValid()) {
                            // skip unmeasured rectangles when exporting
                            if (displayMode == DisplayMode.Export && !(drawRect.getMeasureLength1() > 0) &&
                                    (exportSettings == null || exportSettings.isExportOnlySelfMeasured()))
                                continue;
                            // Both branches draw the same label; they differ only in whether the
                            // local or the inherited export settings are passed.
                            if (displayMode == DisplayMode.Export && !isPictureThumbnail()) {

                                drawMeasureRect(canvas,
                                        drawRect, exportSettings);
                            } else {
                                drawMeasureRect(canvas,
                                        drawRect,
                                        this.exportSettings);
                            }
                        }

                }

                for (WallDrawAngleModel drawAngle : angles) {


                    // An angle counts as unmeasured only when both lengths and the angle value are
                    // all not positive; in export such angles are skipped under the same settings
                    // rule as lines.
                    if (drawAngle.isValid()) {
                        // skip unmeasured angles when exporting
                        if (displayMode == DisplayMode.Export
                                && !(drawAngle.getMeasureLength1() > 0)
                                && !(drawAngle.getMeasureLength2() > 0)
                                && !(drawAngle.getMeasureAngle() > 0)
                                && (this.exportSettings == null || this.exportSettings.isExportOnlySelfMeasured())) {
                            if (displayMode != DisplayMode.Export)
                                drawMeasureAngle(canvas,
                                        drawAngle, this.exportSettings);
                            continue;
                        }
                        drawMeasureAngle(canvas,
                                drawAngle, this.exportSettings);
                    }

                }
            }
        }

        // draw hotspot, coldspot and centerspot
        if (plan.isHotSpot() || plan.isColdSpot() || plan.isCenterSpot()) {
            // take a save of the current canvas state
            canvas.save();
            // Spot markers are placed in 640x480 thermal image coordinates: the canvas, already
            // panned and zoomed above, is scaled further so that image spans the display width in
            // portrait or the height in landscape.
            Point screenSize = new Point();
            DeviceUtils.getDisplaySizeBasedOnOrientation(mContext, screenSize);
            int displayWidth = screenSize.x;
            int displayHeight = screenSize.y;

            float scaleWidth2 = 0f;
            float scaleHeight2 = 0f;
            float thermalImageWidth = 640;
            float thermalImageHeight = 480;

            // Landscape-headed tablets swap display width and height in the two scale factors.
            if (DeviceUtils.isLandscapeHeadedTab(getContext())) {
                scaleWidth2 = ((float) displayHeight / thermalImageWidth);
                scaleHeight2 = (float) displayWidth
                        / thermalImageHeight;

            } else {
                scaleWidth2 = ((float) displayWidth / thermalImageWidth);
                scaleHeight2 = (float) displayHeight
                        / thermalImageHeight;

            }
            // The navigation bar height is only added when the draft view is larger than the
            // display in either direction.
            float mNavigationBarHeight = 0;
            if (plan.getDraftViewWidth() > displayWidth
                    || plan.getDraftViewHeight() > displayHeight) {
                mNavigationBarHeight = DeviceUtils.getNavigationBarHeight(
                        mContext, true);
            }
            // Portrait centers the scaled image vertically. Example: a 1080x1920 display with no
            // bar gives scale 1080/640 = 1.6875, image height 810 and offset 960 - 405 = 555.
            // Landscape shifts right by the action bar height and scales by display height / 480.
            if (DeviceUtils.isLandscape(getContext()) != true) {
                if (DeviceUtils.isLandscapeHeadedTab(getContext())) {
                    canvas.translate(0, (displayWidth / 2f)
                            - ((thermalImageHeight * scaleWidth2) / 2));
                } else {
                    canvas.translate(
                            0,
                            ((displayHeight + mNavigationBarHeight) / 2)
                                    - ((thermalImageHeight * scaleWidth2) / 2));
                }
                canvas.scale(scaleWidth2, scaleWidth2);

            } else {
                canvas.translate(DeviceUtils.getActionBarHeight(), 0);
                canvas.scale(scaleHeight2, scaleHeight2);
            }


            // Hot and cold spots are drawn when their flags are set; the center spot additionally
            // requires a thermal picture and sits at the image center.
            if (plan.isHotSpot())
                showHotSpotMarker(canvas, 5.0f, 5.0f, displayMode);
            if (plan.isColdSpot())
                showColdSpotMarker(canvas, 5.0f, 5.0f, displayMode);
            if (plan.isThermalPicture() && plan.isCenterSpot())
                showCenterSpotMarker(canvas, 5.0f, 5.0f, 640, 480, displayMode);

            // reset to initial drawing state
            canvas.restore();
        }

        // Note icons are drawn only in Drawing mode with the Select or Note tool above zoom 0.6;
        // icon size and stroke width are divided by the zoom to keep their screen size, for
        // example zoom 2 gives 2.5 and 0.65.
        float iconSize = 5.0f;

        if (displayMode == DisplayMode.Drawing
                && (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note)
                && translationScale > .6) {
            iconSize = 5.0f / translationScale;

            wallLinePaint.setStrokeWidth(1.3f / translationScale);
            fillColorPaint.setColor(0xffeaf2fc);

            // text notes first, then all other notes except text boxes
            for (NoteModel note : plan.getAllNotes()) {
                // Selection is decided by reference, not by equals.
                boolean selected = (selectedNote == note) ? true : false;

                // The first pass draws only text notes, so the second pass, covering every other
                // type except text boxes, paints over them.
                if (note.getNoteType() != NoteType.TextBox && note.getNoteType() == NoteType.Text) {
                    drawNotesTodos(canvas, note, selected, iconSize,
                            fillColorPaint, wallLinePaint, wallRect, fillPath,
                            screenTransform, selectedNote, translationScale,
                            mContext, imageMap, boschBlueColor, plan);
                }
            }
            for (NoteModel note : plan.getAllNotes()) {
                boolean selected = (selectedNote == note) ? true : false;

                if (note.getNoteType() != NoteType.TextBox && note.getNoteType() != NoteType.Text) {
                    drawNotesTodos(canvas, note, selected, iconSize,
                            fillColorPaint, wallLinePaint, wallRect, fillPath,
                            screenTransform, selectedNote, translationScale,
                            mContext, imageMap, boschBlueColor, plan);
                }
            }

            // Text labels follow all note icons; the final false selects on-screen rather than
            // export drawing.
            drawTextLabels(canvas,
                    false, plan.getAllNotes(),
                    plan, invertTransform, screenTransform, mContext,
                    mBounds, textLabelFillpaint, textLabelPaint, textBounds,
                    translationScale, textbox_padding_vert,
                    textbox_padding_hori, false);
        }
        // JPEG export skips badges entirely and only draws the picture texts at the end.
        if(!isJpegExport()) {
            // Full export numbers badges per type in note order, each counter starting at 1, and
            // only for types enabled in the export settings. Example: notes text, image, text give
            // text badges 1 and 2 and image badge 1.
            if (displayMode == DisplayMode.Export && exportSettings != null && !isThumbNailDrawing()) {

                // Badge size in canvas units, a seventieth of the view height divided by the zoom;
                // a 1400 px tall view at zoom 1 gives 20.
                float badgeSize = (getMeasuredHeight() / 70.0f)
                        / getTranslationScale();
                int pictureCount = 1;
                int todosCount = 1;
                int notesCount = 1;

                // Picture thumbnails get no badges, only the text labels.
                if (!isPictureThumbnail()) {
                    for (NoteModel note : plan.getAllNotes()) {
                        if (note.getNoteType() == NoteType.Image && exportSettings.isExportPictures()) {
                            drawBadge(canvas, pictureCount, badgeSize, boschPictureNoteColor,
                                    note.getPosition(), note.getNoteType(), getFinishedNotes(),
                                    getFinishedTodos(), note);
                            pictureCount++;
                        } else if (note.getNoteType() == NoteType.Todos && exportSettings.isExportTodos()) {
                            drawBadge(canvas, todosCount, badgeSize, boschTodoNoteColor,
                                    note.getPosition(), note.getNoteType(), getFinishedNotes(),
                                    getFinishedTodos(), note);
                            todosCount++;
                        } else if (note.getNoteType() == NoteType.Text && exportSettings.isExportNotes()) {
                            drawBadge(canvas, notesCount, badgeSize, boschTextNoteColor,
                                    note.getPosition(), note.getNoteType(), getFinishedNotes(),
                                    getFinishedTodos(), note);
                            notesCount++;
                        }
                    }
                }

                drawTextLabelsInPdf(canvas, false);
            }
            int thumbIndex = getThumbStartIndex();
            if (displayMode == DisplayMode.Export && exportSettings != null && isThumbNailDrawing()) {

                float badgeSize = (getMeasuredHeight() / 70.0f)
                        / getTranslationScale();


                for (NoteModel note : getThumbNotes()) {
                    if (note.getNoteType() == NoteType.Todos && exportSettings.isExportTodos() && !isNoteThumbNailDrawing()) {
                        drawBadge(canvas, thumbIndex, badgeSize, boschTodoNoteColor,
                                note.getPosition(), note.getNoteType(), getFinishedNotes(),
                                getFinishedTodos(), note);
                        thumbIndex++;
                    } else if (note.getNoteType() == NoteType.Text && exportSettings.isExportNotes()&& isNoteThumbNailDrawing()) {
                        drawBadge(canvas, thumbIndex, badgeSize, boschTextNoteColor,
                                note.getPosition(), note.getNoteType(), getFinishedNotes(),
                                getFinishedNotes(), note);
                        thumbIndex++;
                    }

                }

            }
        }

        // true selects the picture-text variant of the labels.
        if(isJpegExport()) {
            drawTextLabelsInPdf(canvas, true);
        }
    }

    /**
     * Draws the center marker and its temperature label at the middle of an imageWidth x
     * imageHeight image. Marker size is divided by the zoom, or by 1 in export, so it keeps its
     * on-screen size, and tablets use half the bitmap size. Example: a 60 px wide bitmap at zoom 2
     * gives 30 units, 15 on a tablet.
     */
    private void showCenterSpotMarker(Canvas canvas, float circleMarkerScaleX,
                                      float circleMarkerScaleY, int imageWidth, int imageHeight,
                                      DisplayMode displayMode) {
        float scaleCircle = translationScale;

        if (displayMode == DisplayMode.Export) {
            scaleCircle = 1.0f;

        }
        // The marker bitmap is decoded from resources on every call.
        Bitmap circleMarker = BitmapFactory.decodeResource(mContext
                .getResources(), R.drawable.ic_centerspot);

        float factor_width = circleMarker.getWidth() / scaleCircle;
        float factor_height = circleMarker.getHeight() / scaleCircle;

        if (DeviceUtils.isTablet(getContext())) {

            factor_width = (circleMarker.getWidth() / 2.0f) / scaleCircle;
            factor_height = (circleMarker.getHeight() / 2.0f) / scaleCircle;
        }

        float centerX = imageWidth / 2.0f;
        float centerY = imageHeight / 2.0f;

        // wallRect is centered on the spot; drawMarker then enlarges it and draws the bitmap into
        // it.
        wallRect.set(centerX - factor_width / 2, centerY
                - factor_height / 2, factor_width / 2 + centerX,
                factor_height / 2 + centerY);

        // The label anchor is shifted by an eighth of the marker size, minus a quarter of the
        // marker scale.
        float circleLabelOffset = circleMarkerScaleX / 4;
        showMeasurementLabel(canvas, centerX + (factor_width / 8)
                        - circleLabelOffset, centerY + (factor_height / 8)
                        - circleLabelOffset, plan.getGtcCenterTempValueLabel(),
                true, scaleCircle);
        drawMarker(5.0f, 5.0f, circleMarker, canvas,
                scaleCircle);
    }

    /**
     * Sizes the cold marker like the center marker but centers it on the plan's cold spot. Its
     * temperature label is shown for the first checked device name only when the spot lies inside
     * the picture-in-picture rectangle, always for the second, and not at all for other devices.
     * The device name must be non-null, as contains is called on it.
     */
    private void showColdSpotMarker(Canvas canvas, float circleMarkerScaleX,
                                    float circleMarkerScaleY, DisplayMode displayMode) {
        float scaleCircle = translationScale;

        if (displayMode == DisplayMode.Export) {
            scaleCircle = 1.0f;
        }
        Bitmap circleMarker = BitmapFactory.decodeResource(mContext
                .getResources(), R.drawable.ic_coldspot);
        float factor_width = circleMarker.getWidth() / scaleCircle;
        float factor_height = circleMarker.getHeight() / scaleCircle;
        if (DeviceUtils.isTablet(getContext())) {
            factor_width = (circleMarker.getWidth() / 2.0f) / scaleCircle;
            factor_height = (circleMarker.getHeight() / 2.0f) / scaleCircle;

        }

        wallRect.set(plan.getColdSpotX() - factor_width / 2,
                plan.getColdSpotY() - factor_height / 2, plan.getColdSpotX()
                        + factor_width / 2, plan.getColdSpotY() + factor_height
                        / 2);

        if (plan.getDeviceName().contains("GTC_600C")) {

            if (plan.getPicInPicRect() != null
                    && plan.getPicInPicRect().contains(plan.getColdSpotX(),
                    plan.getColdSpotY()))
                showMeasurementLabel(canvas, plan.getColdSpotX(),
                        plan.getColdSpotY(), plan.getGtcMinTempValueLabel(),
                        false, scaleCircle);
        } else if (plan.getDeviceName().contains("GTC_400C")) {
            showMeasurementLabel(canvas, plan.getColdSpotX(),
                    plan.getColdSpotY(), plan.getGtcMinTempValueLabel(), false,
                    scaleCircle);
        }
        drawMarker(circleMarkerScaleX, circleMarkerScaleY, circleMarker, canvas,
                scaleCircle);
    }

    /**
     * Mirror of showColdSpotMarker using the hot spot coordinates and the maximum temperature
     * label.
     */
    private void showHotSpotMarker(Canvas canvas, float circleMarkerScaleX,
                                   float circleMarkerScaleY, DisplayMode displayMode) {
        float scaleCircle = translationScale;
        if (displayMode == DisplayMode.Export) {
            scaleCircle = 1.0f;

        }
        Bitmap circleMarker = BitmapFactory.decodeResource(mContext
                .getResources(), R.drawable.ic_hotspot);
        float factor_width = circleMarker.getWidth() / scaleCircle;
        float factor_height = circleMarker.getHeight() / scaleCircle;

        if (DeviceUtils.isTablet(getContext())) {
            factor_width = (circleMarker.getWidth() / 2.0f) / scaleCircle;
            factor_height = (circleMarker.getHeight() / 2.0f) / scaleCircle;

        }

        wallRect.set(plan.getHotSpotX() - factor_width / 2, plan.getHotSpotY()
                - factor_height / 2, plan.getHotSpotX() + factor_width / 2,
                plan.getHotSpotY() + factor_height / 2);

        if (plan.getDeviceName().contains("GTC_600C")) {

            if (plan.getPicInPicRect() != null
                    && plan.getPicInPicRect().contains(plan.getHotSpotX(),
                    plan.getHotSpotY()))
                showMeasurementLabel(canvas, plan.getHotSpotX(),
                        plan.getHotSpotY(), plan.getGtcMaxTempValueLabel(),
                        false, scaleCircle);

        } else if (plan.getDeviceName().contains("GTC_400C")) {
            showMeasurementLabel(canvas, plan.getHotSpotX(), plan.getHotSpotY(),
                    plan.getGtcMaxTempValueLabel(), false, scaleCircle);
        }

        // Show circle marker
        drawMarker(circleMarkerScaleX, circleMarkerScaleY, circleMarker, canvas,
                scaleCircle);
    }

    /**
     * Draws a temperature label in a black box beside a point given in 640x480 image coordinates,
     * moving it to the left of or above the point when it would leave the image. Nothing is drawn
     * when temperature labels are turned off in the settings.
     */
    private void showMeasurementLabel(Canvas canvas, float xPnt, float yPnt,
                                      double value, boolean fromCenterSpot, float scaleCircle) {

        // On tablets the scale is replaced by 3 above 1.5 and by 2.25 otherwise, so the label size
        // there takes only two steps instead of following the zoom.
        if (DeviceUtils.isTablet(getContext())) {
            if (scaleCircle > 1.5) {
                scaleCircle = 3;
            } else {
                scaleCircle = 2.25f;
            }
        }

        int thermalImageWidth = 640;
        int thermalImageHeight = 480;

        // Extra space in dp a label needs beyond its text, used to decide whether it fits to the
        // right of and below the point.
        int labelOffsetX = getResources().getInteger(
                R.integer.crosshair_label_x_offset_dp)
                + getResources().getInteger(
                R.integer.crosshair_label_rect_offset_left_dp) + 2;

        int labelOffsetY = getResources()
                .getInteger(R.integer.crosshair_label_y_offset_dp)
                + getResources().getInteger(
                R.integer.crosshair_label_rect_offset_top_dp) + 2;

        // Font size in canvas units shrinks as the scale grows, so the text keeps its size on
        // screen.
        float indexFontSize = DeviceUtils.dpToPixel(mContext, getResources()
                .getInteger(R.integer.crosshair_index_font_size_thermal))
                / scaleCircle;

        final Rect bounds = new Rect();

        canvas.save();

        Paint textPaint = getIndexFontPaint(indexFontSize);

        String temperatureString = String.valueOf(value);
        String tempString = "";
        textPaint.getTextBounds(temperatureString, 0, temperatureString.length(),
                bounds);

        if (appSettings.isShowThermoTemperatureLabels()) {
            // Fahrenheit when the temperature-unit setting is true, Celsius otherwise; the
            // Japanese locale always uses Celsius.
            ThermoMeasurementUnit meausrementUnit = (appSettings
                    .getTemperatureUnit()) ? ThermoMeasurementUnit.FAHRENHEIT
                    : ThermoMeasurementUnit.CELSIUS;

            if (Locale.getDefault().getLanguage().equals("ja")) {
                meausrementUnit = ThermoMeasurementUnit.CELSIUS;
            }

            // Center-spot values get a leading U+223C tilde sign.
            if (fromCenterSpot)
                tempString = "\u223C";


            Boolean errorLabel = false;
            Boolean errorLabelHigh = false;

            // Values at or beyond a device's range are clamped to its limit and marked: -20 to 600
            // for the first checked device name, -10 to 400 for the second. Example: 650 on the
            // first becomes 600, formatted and prefixed with ">"; exactly -20 already gets the "<"
            // prefix because the lower test is inclusive.
            if (plan.getDeviceName().contains("GTC_600C") && value <= -20) {
                errorLabel = true;
                value = -20;
            } else if (plan.getDeviceName().contains("GTC_600C") && value > 600) {
                errorLabelHigh = true;
                value = 600;
            } else if (plan.getDeviceName().contains("GTC_400C") && value <= -10) {
                errorLabel = true;
                value = -10;
            } else if (plan.getDeviceName().contains("GTC_400C") && value > 400) {
                errorLabelHigh = true;
                value = 400;
            }
            String numberString = AppSettings
                    .formatThermoMeasurement((float) value,
                            meausrementUnit, mContext, false, false);


            if (errorLabel) {
                numberString = "<" + numberString;
            } else if (errorLabelHigh) {
                numberString = ">" + numberString;
            }

            String measurementString = tempString + numberString;

            final Rect bounds2 = new Rect();

            Paint textPaint2 = getIndexFontPaint(indexFontSize);

            textPaint2.getTextBounds(measurementString, 0,
                    measurementString.length(), bounds2);

            int width2 = bounds2.width();
            int height2 = bounds2.height();

            // calculate the pivot point

            Point centerPoint = new Point();

            // The label goes left of the point when x plus text width plus offset would pass the
            // 640 image width, else right; the vertical test against 480 works the same way.
            if (thermalImageWidth < xPnt + width2
                    + (getPixelValue(labelOffsetX) / scaleCircle)) {
                centerPoint.x = (int) (xPnt - (getPixelValue(getResources()
                        .getInteger(R.integer.crosshair_label_x_offset_dp_thermal))) / scaleCircle);
            } else {
                centerPoint.x = (int) (xPnt + (getPixelValue(getResources()
                        .getInteger(R.integer.crosshair_label_x_offset_dp_thermal))) / scaleCircle);
            }

            if (thermalImageHeight < yPnt
                    + (getPixelValue(labelOffsetY) / scaleCircle)) {
                centerPoint.y = (int) (yPnt - (getPixelValue(getResources()
                        .getInteger(R.integer.crosshair_label_y_offset_dp_thermal))) / scaleCircle);
            } else {
                centerPoint.y = (int) (yPnt + (getPixelValue(getResources()
                        .getInteger(R.integer.crosshair_label_y_offset_dp_thermal))) / scaleCircle);
            }

            Paint textBackground = new Paint();
            textBackground.setColor(Color.BLACK);

            // The background box half-width grows by 2 dp per prefix character, so the center-spot
            // tilde gets a wider box.
            canvas.drawRect(
                    (centerPoint.x - ((getPixelValue((getResources().getInteger(
                            R.integer.crosshair_label_y_offset_dp_thermal) + (tempString
                            .length() * 2)))) / scaleCircle)) - 2,
                    (centerPoint.y - ((getPixelValue((getResources().getInteger(
                            R.integer.crosshair_label_rect_offset_top_dp_thermal))))) / scaleCircle) - 3,
                    (centerPoint.x + ((getPixelValue(((getResources().getInteger(
                            R.integer.crosshair_label_y_offset_dp_thermal)) + (tempString
                            .length() * 2)))) / scaleCircle)) + 5,
                    (centerPoint.y + ((getPixelValue((getResources().getInteger(
                            R.integer.crosshair_label_rect_offset_top_dp_thermal))))) / scaleCircle) + 2,
                    textBackground);

            // Text follows a horizontal path, so its baseline sits half the text height below the
            // center and it starts half the text width to the left.
            final Path pathc1 = new Path();
            pathc1.moveTo(centerPoint.x - (width2 / 2.0f), centerPoint.y
                    + (height2 / 2.0f));
            pathc1.lineTo(centerPoint.x + (width2 / 2.0f) + 3, centerPoint.y
                    + (height2 / 2.0f));

            canvas.drawTextOnPath(measurementString, pathc1, 0, 0,
                    getLabelFontPaint(indexFontSize));
            canvas.restore();
        }
    }



    /**
     * Both font helpers pass the shared index paint to the inherited paint builders with the
     * requested size.
     */
    private Paint getIndexFontPaint(float indexFontSize) {
        return getIndexPaint(indexFontSize, indexFontPaint);
    }



    private Paint getLabelFontPaint(float indexFontSize) {
        return getLabelPaint(indexFontSize, indexFontPaint);
    }

    /**
     * Converts dp to pixels for this view's context.
     */
    private float getPixelValue(int dpValue) {
        return DeviceUtils.dpToPixel(mContext, dpValue);
    }

    /**
     * After this call drawPlan no longer sets a thermal picture's view to GONE; it does not itself
     * change the visibility.
     */
    void makeCanvasVisible(){
         shouldShowThermalImage = true;
    }

    /**
     * Enlarges wallRect by circleMarkerScaleX / scaleCircle on each side horizontally and
     * circleMarkerScaleY / scaleCircle vertically, then draws the marker bitmap scaled into it.
     * Example: 5 at scale 2 adds 2.5 units per side.
     */
    private void drawMarker(float circleMarkerScaleX, float circleMarkerScaleY,
                            Bitmap circleMarker, Canvas canvas, float scaleCircle) {
        fillPath.rewind();
        fillPath.addOval(wallRect, Path.Direction.CW);
        // A negative inset grows the rectangle instead of shrinking it.
        wallRect.inset(-circleMarkerScaleX / scaleCircle, -circleMarkerScaleY
                / scaleCircle);

        canvas.drawBitmap(circleMarker, null, wallRect, null);
    }

    /**
     * Draws one rectangle or circle shape. Corners are taken in the order 1, 2, 4, 3 to trace the
     * perimeter, and circles use points 1 and 4 as opposite corners of their bounding box.
     */
    private void drawRectOrCircleMarkerShape(Canvas canvas, WallRectModel wallRect,
                                             float strokeWidth) {
        // update graphic path
        strokePath.rewind();
        wallRect.drawWallFillPath(null, strokePath);
        strokePath.transform(screenTransform);
        int color = wallRect.getWallColor();
        wallLinePaint.setColor(color);
        wallLinePaint.setStrokeWidth(strokeWidth);
        // The dashed selection outline of circles is one unit thinner than the shape stroke.
        circleRectPaint.setStrokeWidth(strokeWidth - 1);

        // Selection adds handles on all four corners and the closed outline, dashed for circles
        // and highlighted for rectangles.
        if (wallRect.isSelected()) {
            strokePath.moveTo(wallRect.getPoint1().getX(), wallRect
                    .getPoint1().getY());
            strokePath.lineTo(wallRect.getPoint2().getX(), wallRect
                    .getPoint2().getY());
            strokePath.lineTo(wallRect.getPoint4().getX(), wallRect
                    .getPoint4().getY());
            strokePath.lineTo(wallRect.getPoint3().getX(), wallRect
                    .getPoint3().getY());
            strokePath.close();

            drawEndpointMarker(canvas, wallRect.getPoint1());
            drawEndpointMarker(canvas, wallRect.getPoint2());
            drawEndpointMarker(canvas, wallRect.getPoint3());
            drawEndpointMarker(canvas, wallRect.getPoint4());

            Paint paintSelect = getPaint(true);
            canvas.drawPath(strokePath, wallRect.isCircular() ? circleRectPaint
                    : paintSelect);
        }

        // draw circle
        if (wallRect.isCircular()) {
            // Circles are stroked here in every mode, selected ones over a highlight oval.
            ovalPaint.setStrokeWidth(strokeWidth);
            ovalPaint.setColor(color);
            if (wallRect.isSelected()){
                canvas.drawOval(new RectF(wallRect.getPoint1().getX(), wallRect.getPoint1().getY(),
                        wallRect.getPoint4().getX(), wallRect.getPoint4().getY()), getPaint(true));
            }
            canvas.drawOval(new RectF(wallRect.getPoint1().getX(), wallRect.getPoint1().getY(),
                    wallRect.getPoint4().getX(), wallRect.getPoint4().getY()), ovalPaint);

        }

        // draw path
        if (!wallRect.isCircular()) {

            // Export rectangles get a contrasting outline under the colored stroke, as lines do;
            // the outline is appended to the path built above.
            if (displayMode == DisplayMode.Export) {

                strokePath.moveTo(wallRect.getPoint1().getX(),
                        wallRect.getPoint1().getY());
                strokePath.lineTo(wallRect.getPoint2().getX(),
                        wallRect.getPoint2().getY());
                strokePath.lineTo(wallRect.getPoint4().getX(),
                        wallRect.getPoint4().getY());
                strokePath.lineTo(wallRect.getPoint3().getX(),
                        wallRect.getPoint3().getY());
                strokePath.close();

                if (!isPictureThumbnail()) {
                    if (isLightColorForPdf(color)){
                        canvas.drawPath(strokePath,getExportPaint(true, Color.BLACK));
                    }else {
                        canvas.drawPath(strokePath, getExportPaint(true, Color.WHITE));
                    }
                }

            }
            canvas.drawPath(strokePath, wallLinePaint);

        } else if (displayMode == DisplayMode.Export) {
            // Export circles add the contrast outline, then the highlight and the colored oval
            // again on top of the one drawn above.
            ovalPaint.setStrokeWidth(strokeWidth);
            ovalPaint.setColor(color);

            ovalPaint.setStrokeWidth(strokeWidth);
            ovalPaint.setColor(color);
            if (!isPictureThumbnail()) {
                if (isLightColorForPdf(color)){
                    canvas.drawOval(new RectF(wallRect.getPoint1().getX(), wallRect.getPoint1().getY(),
                            wallRect.getPoint4().getX(), wallRect.getPoint4().getY()), getExportPaint(true, Color.BLACK));
                }else {
                    canvas.drawOval(new RectF(wallRect.getPoint1().getX(), wallRect.getPoint1().getY(),
                            wallRect.getPoint4().getX(), wallRect.getPoint4().getY()), getExportPaint(true, Color.WHITE));
                }
            }
            canvas.drawOval(new RectF(wallRect.getPoint1().getX(), wallRect.getPoint1().getY(),
                    wallRect.getPoint4().getX(), wallRect.getPoint4().getY()), getPaint(true));

            canvas.drawOval(new RectF(wallRect.getPoint1().getX(), wallRect.getPoint1().getY(),
                    wallRect.getPoint4().getX(), wallRect.getPoint4().getY()), ovalPaint);

        }
    }

    /**
     * Draws the text note labels in export form, reusing the same scratch bounds and paints as
     * on-screen drawing; true selects the picture-text variant.
     */
    private void drawTextLabelsInPdf(Canvas canvas, boolean isPictureTexts) {
        drawTextLabels(canvas, isPictureTexts,
                plan.getAllNotes(), plan, invertTransform, this.screenTransform, this.mContext,
                mBounds, textLabelFillpaint, textLabelPaint, textBounds, translationScale, textbox_padding_vert,
                textbox_padding_hori, true);
    }

    /**
     * Takes effect on the next draw; null means no clipping.
     */
    public void setClipPath(Path clipPath) {
        this.clipPath = clipPath;
    }

    /**
     * Returns the display width rather than the view's position, so any caller of getX on this
     * view, the framework included, gets the screen size.
     */
    @Override
    public float getX() {
        Point screenSize = new Point();
        DeviceUtils.getDisplaySize(mContext, screenSize);
        return screenSize.x;
    }

    /**
     * Returns the display height rather than the view's position, matching getX.
     */
    @Override
    public float getY() {
        Point screenSize = new Point();
        DeviceUtils.getDisplaySize(mContext, screenSize);
        return screenSize.y;
    }


    private void drawBadge(Canvas canvas, int badgeCount, float badgeSz,
                           int badgeTypeColor, CGPoint position, NoteType noteType, List<NoteModel> finishedNotes, List<NoteModel> finishedTodos, NoteModel note) {

        String badgeString = String.format(
                AbstractBaseActivity.getLocale(), "%d", badgeCount);
        Activity activity = ThermalApp.getActivity();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float scaledDensity = metrics.scaledDensity;

        // Text size follows the display's scaled density: 35 up to density 2 and 65 above, with
        // matching 50 or 100 unit badge squares.
        if (scaledDensity <= 2) {
            textPaint.setTextSize(35.0f);
        } else {
            textPaint.setTextSize(65.0f);
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);

        // Badge width covers the text plus half a badge and is at least one badge size; it centers
        // the square over the mapped position.
        float tw = textPaint.measureText(badgeString);
        float x = (float) (badgeSz / 2.0);
        float y = (float) (badgeSz / 2.0);
        float badgeRectWidth = Math.max(badgeSz, tw + x);

        float[] pt = {position.x, position.y};

        // mapPoints converts the note position from model to canvas units in place.
        screenTransform.mapPoints(pt);
        if (scaledDensity <= 2) {
            MathUtils.CGRectMake(wallRect,
                    pt[0] - badgeRectWidth / 2 + 15, pt[1] - y - textPaint.getTextSize(), 50, 50);
        } else {
            MathUtils.CGRectMake(wallRect,
                    pt[0] - badgeRectWidth / 2, pt[1] - y - textPaint.getTextSize(), 100, 100);

        }
        int size2 = (int) badgeSz / 2;
        fillColorPaint.setColor(badgeTypeColor);
        fillColorPaint.setStrokeWidth(2);
        fillColorGreyPaint.setStrokeWidth(2);

        // The thermal and non-thermal branches draw the same shapes; the finished lists must be
        // non-null because contains is called on them.
        if (plan.isThermalPicture()) {

            if (noteType == NoteType.Todos) {

                if (finishedTodos.contains(note))
                    canvas.drawRect(wallRect, fillColorPaint);
                else {
                    canvas.drawRect(wallRect, fillColorGreyPaint);

                }
            } else {

                // Rhombus position and size scale with density: size 60 up to density 2 and 120
                // above.
                if (finishedNotes.contains(note))
                    if (scaledDensity <= 2) {
                        drawRhombus(canvas, fillColorPaint, (int) (pt[0] - badgeRectWidth / 2) + 40, (int) (pt[1] - y) - 10, 60);
                    } else {
                        drawRhombus(canvas, fillColorPaint, (int) (pt[0] - badgeRectWidth / 2) + 50, (int) (pt[1] - y) - 10, 120);
                    }
                else {
                    if (scaledDensity <= 2) {
                        drawRhombus(canvas, fillColorGreyPaint, (int) (pt[0] - badgeRectWidth / 2) + 40, (int) (pt[1] - y) - 10, 60);
                    } else {
                        drawRhombus(canvas, fillColorGreyPaint, (int) (pt[0] - badgeRectWidth / 2) + 50, (int) (pt[1] - y) - 10, 120);
                    }
                }
            }

        } else {

            if (noteType == NoteType.Todos) {

                if (finishedTodos.contains(note))
                    canvas.drawRect(wallRect, fillColorPaint);
                else {
                    canvas.drawRect(wallRect, fillColorGreyPaint);
                }
            } else {

                if (finishedNotes.contains(note))
                    if (scaledDensity <= 2) {
                        drawRhombus(canvas, fillColorPaint, (int) (pt[0] - badgeRectWidth / 2) + 40, (int) (pt[1] - y) - 10, 60);
                    } else {
                        drawRhombus(canvas, fillColorPaint, (int) (pt[0] - badgeRectWidth / 2) + 50, (int) (pt[1] - y) - 10, 120);
                    }
                else {
                    if (scaledDensity <= 2) {
                        drawRhombus(canvas, fillColorGreyPaint, (int) (pt[0] - badgeRectWidth / 2) + 40, (int) (pt[1] - y) - 10, 60);
                    } else {
                        drawRhombus(canvas, fillColorGreyPaint, (int) (pt[0] - badgeRectWidth / 2) + 50, (int) (pt[1] - y) - 10, 120);
                    }
                }
            }

        }

        // The rotation pivot is the mapped point, nudged down by 4.5% of the badge size.
        float px = pt[0];
        float py = pt[1] + (0.09f * badgeSz) / 2;
        // horizontal text offset depends on the number of digits
        float textOffset = badgeCount > 9 ? 10.5f : 30.5f;

        // Saves before any rotation; each branch that rotates restores right after drawing the
        // number.
        canvas.save();

        // A captured EXIF orientation takes precedence; -1 means none, and then the creation
        // rotation value decides.
        if (plan.getCapturedImageOrientationAngle() != -1) {

            // Tablets with the orientation check draw upright for EXIF normal, rotate 180 for EXIF
            // 180, 90 for EXIF 270 and -90 otherwise; tablets without it draw EXIF 90 and 270
            // upright unless the creation rotation value is 8 (then 180), rotate -90 for EXIF 180
            // and 90 for normal.
            if (DeviceUtils.isTablet(getContext())) {
                if (plan.isTaborientationCheck()) {
                    if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_NORMAL || plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {

                        if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {
                            canvas.rotate(180, (px), py);
                            canvas.drawText(badgeString, pt[0] - textOffset, pt[1], textPaint);
                            canvas.restore();
                        } else {
                            canvas.drawText(badgeString, pt[0] + textOffset,
                                    pt[1] + (badgeSz * 4.2f), textPaint);
                        }
                    } else if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_270) {
                        canvas.rotate(90, (px), py);
                        canvas.drawText(badgeString,
                                (badgeCount > 9 ? pt[0] : pt[0]) + -12,
                                pt[1], textPaint);
                        canvas.restore();

                    } else {
                        canvas.rotate(-90, (px), py);
                        canvas.drawText(badgeString,
                                (badgeCount > 9 ? pt[0] : pt[0]) - -12, pt[1] + (badgeSz * 4.2f)
                                        + 35.5f, textPaint);
                        canvas.restore();

                    }

                } else {
                    if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_90 || plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_270) {
                        if (plan.getCreateRotationAngle() == 8) {
                            canvas.rotate(180, (px), py);
                            canvas.drawText(badgeString, pt[0] - textOffset, pt[1], textPaint);
                            canvas.restore();
                        } else {
                            canvas.drawText(
                                    badgeString,
                                    (badgeCount > 9 ? pt[0] + 10.5f + 5.0f : pt[0] + 30.5f),
                                    pt[1] + (badgeSz * 4.2f), textPaint);
                        }

                    } else if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {

                        canvas.rotate(-90, (px), py);
                        canvas.drawText(
                                badgeString,
                                (badgeCount > 9 ? pt[0] - -10 : pt[0] - -12),
                                pt[1] + (badgeSz * 4.2f) + 36.0f, textPaint);
                        canvas.restore();

                    } else {
                        float xDiffSingle;
                        float xDiff = -10;
                        if ((plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_NORMAL)) {

                            canvas.rotate(90, (px), py);
                            xDiffSingle = -12;
                        } else {
                            xDiffSingle = 30.5f;
                            xDiff = 10.5f;
                        }

                        canvas.drawText(
                                badgeString,
                                (badgeCount > 9 ? pt[0] + xDiff + 5.0f
                                        : pt[0] + xDiffSingle),
                                pt[1] + (badgeSz * 4.2f), textPaint);
                        canvas.restore();
                    }
                }

            } else {
                // On phones the checked manufacturer rotates by -90 for EXIF 180 and -270 for
                // normal; other phones rotate by -270 only for landscape images; remaining cases
                // draw upright.
                if(Build.MANUFACTURER.equals("samsung")) {
                    if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {

                        canvas.rotate(-90, (px), py);
                        canvas.drawText(
                                badgeString,
                                (badgeCount > 9 ? pt[0] + 10.5f - 5.0f : pt[0] + 30.5f - 20.0f),
                                pt[1] + (badgeSz * 4.2f)
                                        + (badgeCount > 9 ? 35 : 45), textPaint);
                        canvas.restore();
                    } else if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_NORMAL) {
                        float ydiff = 0;
                        if (metrics.scaledDensity == 1.5) {
                            ydiff = -12;
                        }
                        canvas.rotate(-270, px, py);
                        canvas.drawText(badgeString,
                                (badgeCount > 9 ? pt[0] + -(10) : pt[0] + -12
                                        ), pt[1] + ydiff,
                                textPaint);
                        canvas.restore();
                    } else {
                        canvas.drawText(badgeString, pt[0] + textOffset,
                                pt[1] + (badgeSz * 4.2f), textPaint);
                    }
                }else if (plan.isImageOrientationTypeLandscape()) {
                    canvas.rotate(-270, (px), py);
                    canvas.drawText(badgeString, badgeCount > 9 ? pt[0] + -10 : pt[0] + -12, pt[1], textPaint);
                    canvas.restore();

                } else {
                    canvas.drawText(badgeString, pt[0] + textOffset,
                            pt[1] + (badgeSz * 4.2f), textPaint);
                }
            }
        } else {
            // Without EXIF orientation, tablets draw upright for creation value 0 and rotate 180
            // for 2; 1 turns by 90 and 3 by -90, and other values fall to -90 with the orientation
            // check and 90 without.
            if (DeviceUtils.isTablet(getContext())) {

                if (plan.isTaborientationCheck()) {
                    if (plan.getCreateRotationAngle() == 0 || plan.getCreateRotationAngle() == 2) {

                        if (plan.getCreateRotationAngle() == 2) {
                            canvas.rotate(180, (px), py);

                            canvas.drawText(badgeString, pt[0] - textOffset, pt[1], textPaint);
                            canvas.restore();
                        } else {

                            canvas.drawText(badgeString, pt[0] + textOffset, pt[1] + (badgeSz * 4.2f), textPaint);
                        }

                    } else if (plan.getCreateRotationAngle() == 1) {

                        canvas.rotate(90, (px), py);

                        canvas.drawText(badgeString, pt[0] + textOffset, pt[1], textPaint);
                        canvas.restore();
                    } else {
                        canvas.rotate(-90, (px), py);

                        canvas.drawText(badgeString, pt[0] - textOffset, pt[1] + (badgeSz * 4.2f), textPaint);
                        canvas.restore();

                    }
                } else {

                    if (plan.getCreateRotationAngle() == 0 || plan.getCreateRotationAngle() == 2) {

                        if (plan.getCreateRotationAngle() == 2) {
                            canvas.rotate(180, (px), py);

                            canvas.drawText(badgeString, pt[0] - textOffset, pt[1], textPaint);
                            canvas.restore();
                        } else {

                            canvas.drawText(badgeString, pt[0] + textOffset, pt[1] + (badgeSz * 4.2f), textPaint);
                        }

                    } else if (plan.getCreateRotationAngle() == 3) {

                        canvas.rotate(-90, (px), py);

                        canvas.drawText(badgeString, pt[0] - textOffset, pt[1] + (badgeSz * 4.2f), textPaint);
                        canvas.restore();

                    } else {

                        canvas.rotate(90, (px), py);

                        canvas.drawText(badgeString, (badgeCount > 9 ? pt[0] + -10 : pt[0] + -12), pt[1], textPaint);
                        canvas.restore();

                    }

                }
            } else {
                // Phones rotate by -270 for creation values 1 and 3, except that the checked
                // manufacturer uses -90 for 3; other values draw upright.
                if(Build.MANUFACTURER.equals("samsung")) {
                    if (plan.getCreateRotationAngle() == 3) {

                        canvas.rotate(-90, (px), py);
                        canvas.drawText(badgeString, pt[0] - textOffset,
                                pt[1] + (badgeSz * 4.2f), textPaint);
                        canvas.restore();
                    } else if (plan.getCreateRotationAngle() == 1) {
                        canvas.rotate(-270, px, py);
                        canvas.drawText(badgeString,
                                (badgeCount > 9 ? pt[0] + -10 : pt[0] + -12), pt[1]
                                , textPaint);
                        canvas.restore();
                    } else {
                        canvas.drawText(badgeString, pt[0] + textOffset,
                                pt[1] + (badgeSz * 4.2f), textPaint);
                    }

                }else if ((plan.getCreateRotationAngle() == 3 || plan.getCreateRotationAngle() == 1)) {
                    canvas.rotate(-270, (px), py);

                    canvas.drawText(badgeString, (badgeCount > 9 ? pt[0] + -10 : pt[0] + -12), pt[1], textPaint);
                    canvas.restore();
                } else {
                    canvas.drawText(badgeString, pt[0] + textOffset,
                            pt[1] + (badgeSz * 4.2f), textPaint);

                }

            }

        }
    }


    /**
     * Returns the shared text box, creating it with white text on black and 5 dp padding on first
     * use. Every call resets the text size: font_size dp in export, divided by the zoom on screen
     * so it keeps its screen size. Example: 14 dp at density 3 is 42 px, which is 21 units at zoom
     * 2.
     */
    private TextboxShape getTextbox() {

        if (textbox == null) {
            textbox = new TextboxShape();
            textbox.setBackgroundColor(Color.BLACK);
            textbox.setTextColor(Color.WHITE);

            if (displayMode == DisplayMode.Export) {
                textbox.setTextSize(Screen.dpToPixel(getContext(), getResources()
                        .getInteger(R.integer.font_size)));
            } else {
                textbox.setTextSize(Screen.dpToPixel(getContext(), getResources()
                        .getInteger(R.integer.font_size))
                        / translationScale);
            }

            textbox.setPadding(Screen.dpToPixel(getContext(), 5), Screen.dpToPixel(getContext(), 5));
        } else {
            if (displayMode == DisplayMode.Export) {
                textbox.setTextSize(Screen.dpToPixel(getContext(), getResources()
                        .getInteger(R.integer.font_size)));
            } else {
                textbox.setTextSize(Screen.dpToPixel(getContext(), getResources()
                        .getInteger(R.integer.font_size))
                        / translationScale);
            }

        }
        return textbox;
    }

    /**
     * Returns the same shared instance as getTextbox. Only on first creation does it set the
     * screen rotation angle and the unscaled text size; afterwards the size is whatever the last
     * getTextbox call left.
     */
    private TextboxShape getRectTextbox() {

        if (textbox == null) {
            textbox = new TextboxShape();
            textbox.setBackgroundColor(Color.BLACK);
            textbox.setTextColor(Color.WHITE);
            textbox.setAngle((float) DeviceUtils.getScreenRotationAngle(getContext()));

            textbox.setTextSize(Screen.dpToPixel(getContext(), getResources()
                    .getInteger(R.integer.font_size)));

            textbox.setPadding(Screen.dpToPixel(getContext(), 5), Screen.dpToPixel(getContext(), 5));
        }
        return textbox;
    }

    /**
     * Draws a line's length label centered on a segment parallel to the line and rotated along it;
     * getTextbox refreshes the shared box's size before the text is set.
     */
    private void drawMeasureValue(Canvas canvas, WallLineModel wallLine, ExportSettings exportSettings) {

        float rotationAngle = 0.0f;
        TextboxShape textboxShape;

        // Draw Look-up distances
        double len1 = wallLine.getMeasureLength1();
        // A line whose length is not above 0 gets an empty label.
        String value = len1 > 0 ? String.format("%s",
                appSettings.getFormattedUnitValue(len1, true, true, exportSettings)) : "";

        PointModel startPoint, endPoint;

        // Orders the endpoints so startPoint has the larger x; the parallel segment and the
        // rotation are then computed from endPoint to startPoint, so the result does not depend on
        // which end the line was drawn from.
        if (wallLine.getStartPoint().getX() > wallLine.getEndPoint().getX()) {
            endPoint = wallLine.getEndPoint();
            startPoint = wallLine.getStartPoint();
        } else {
            endPoint = wallLine.getStartPoint();
            startPoint = wallLine.getEndPoint();
        }

        // Generate the measurement labels
        textboxShape = getTextbox();
        textboxShape.setText(value);

        double lineLength = Screen.getDistance(
                wallLine.getStartPoint().getPosition(), wallLine.getEndPoint()
                        .getPosition());

        // Labels that nearly fill the line are pushed 8 dp further out. Example at density 3: a
        // 100 px line with a 90 px label leaves 10 px, below the 60 px threshold, so the offset
        // grows from 45 to 69 px.
        double diff1 = lineLength - textboxShape.getBounds().width();
        float maxDiff1 = Screen.dpToPixel(getContext(), 20);
        float yStart = Screen.dpToPixel(getContext(), DP_CAP_LENGTH);

        if (maxDiff1 > diff1) {
            yStart += Screen.dpToPixel(getContext(), 8);

        }

        CGPoint[] measurements = Screen.createParallelLineSegment(
                endPoint.getPosition(), startPoint.getPosition(), yStart);

        // The label center is the midpoint of the offset segment.
        CGPoint labelCenter = Screen
                .getLineMidpoint(measurements[0], measurements[1]);

        // calculate the angle of rotation for the label in degrees
        rotationAngle = Screen.getAngleBetweenPoints(endPoint.getPosition(),
                startPoint.getPosition(), false) - 180.0f;

        // Screen rotation corrections: at 90 or 270 negative angles turn by 180, at 180 every
        // angle does, and at -90 positive angles do.
        if ((DeviceUtils.getScreenRotationAngle(mContext) == 90 || DeviceUtils
                .getScreenRotationAngle(mContext) == 270) && rotationAngle < 0) {
            rotationAngle = rotationAngle + 180;
        }

        if (DeviceUtils.getScreenRotationAngle(mContext) == 180) {
            rotationAngle = rotationAngle + 180;
        }

        if (DeviceUtils.getScreenRotationAngle(mContext) == -90
                && rotationAngle > 0) {
            rotationAngle = rotationAngle + 180;
        }

        // Export takes the picture orientation from checkMeasureValues: when it is nonzero the raw
        // angle is recomputed and normalized per manufacturer and tablet type, when zero an angle
        // above 90 turns by 180. Because getRectTextbox returns the same shared instance, setting
        // its angle rotates this label.
        if (displayMode == DisplayMode.Export) {
            int angl = checkMeasureValues();
            String manufacturer = Build.MANUFACTURER;
            if (angl != 0) {
                rotationAngle = Screen.getAngleBetweenPoints(
                        endPoint.getPosition(), startPoint.getPosition(), false);

                if(manufacturer.equals("samsung")) {

                if (angl == 90) {

                    if (rotationAngle > 180) {
                        rotationAngle = rotationAngle - 180;
                    }

                }else if (!DeviceUtils.isLandscapeHeadedTab(getContext())) {
                        if (rotationAngle < 180) {
                            rotationAngle = rotationAngle + 180;
                        }
                    }else {

                        rotationAngle = rotationAngle - 180;

                    }

                }else{
                    if (rotationAngle > 180) {
                        rotationAngle = rotationAngle - 180;
                    }
                }
            } else if (rotationAngle > 90) {
                rotationAngle = rotationAngle + 180;
            }

            getRectTextbox().setAngle(rotationAngle);
        }else{
            textboxShape.setAngle(rotationAngle);
        }
        textboxShape.setCenter(labelCenter);
        textboxShape.draw(canvas);
    }


    /**
     * Draws a rectangle's area or volume label at the centroid of its four corners, rotated to the
     * screen or, in export, to the picture orientation.
     */
    private void drawMeasureRect(Canvas canvas, WallRectModel wallRect, ExportSettings exportSettings) {

        TextboxShape textboxShape;
        // Draw Look-up distances
        // measure of the axis
        double measurementValue;
        int resultType;
        String lenghtVal;
        boolean isSelfMeusured;

        // Without a result measurement the value is 0, so the label stays empty; only the type
        // comes from the rectangle.
        if (wallRect.getResultMeasurement() != null) {
            measurementValue = wallRect.getResultMeasurement().getResultValue()
                    .floatValue();
            resultType = wallRect.getResultMeasurement().getResultType();
            isSelfMeusured = wallRect.getResultMeasurement().isResultManual();
        } else {
            resultType = wallRect.getMeasurementType();
            measurementValue = 0;
            isSelfMeusured = false;
        }

        Unit unit = appSettings.getUnit();
        // Export outside picture thumbnails uses the export unit, so exportSettings must be
        // non-null in that case.
        if (displayMode == DisplayMode.Export
                && !(isPictureThumbnail())) {

            unit = exportSettings.getUnit();
        }

        if (measurementValue > 0) {
            // Result types 2 and 10 are formatted as area with a squared sign, every other
            // positive type as volume with a cubed sign.
            boolean isArea = resultType == 2 || resultType == 10;
            String sAreaAppend = isArea ? "\u00B2" : "\u00B3";
            // The Taiwanese unit is recognized by comparing its short name with a resource string;
            // areas in it get a U+576A suffix and volumes a metre unit with a cubed sign.
            boolean isTaiwaneseUnit = unit.getShortName(null)
                    .equals(getContext().getString(R.string.unit_taiwanese_foot));

            if (isArea && isTaiwaneseUnit) {
                lenghtVal = appSettings.getFormattedUnitValueAreaAndVolume(
                        measurementValue, false, isSelfMeusured, exportSettings, false)
                        + "\u576a";
            } else if (isTaiwaneseUnit && sAreaAppend.equals("\u00B3")) {
                lenghtVal = appSettings.getFormattedUnitThaiwaneseAreaAndVolume(
                        measurementValue, false, true, exportSettings)
                        + getContext().getString(R.string.unit_m) + "\u00B3";
            } else {
                // Result type 3 is passed as the last formatting flag.
                lenghtVal = appSettings.getFormattedUnitValueAreaAndVolume(
                        measurementValue, true,
                        isSelfMeusured, exportSettings, resultType == 3)
                        + sAreaAppend;
            }
        } else {
            lenghtVal = "";
        }

        textboxShape = getRectTextbox();
        textboxShape.setText(lenghtVal);

        // Corners are ordered 1, 2, 4, 3 so the polygon runs around the perimeter; if any corner
        // is null the arrays stay all zero.
        double[] x = new double[4];
        double[] y = new double[4];

        if (wallRect.getPoint1() != null && wallRect.getPoint2() != null && wallRect.getPoint3() != null && wallRect.getPoint4() != null) {
            x[0] = wallRect.getPoint1().getX();
            x[1] = wallRect.getPoint2().getX();
            x[2] = wallRect.getPoint4().getX();
            x[3] = wallRect.getPoint3().getX();

            y[0] = wallRect.getPoint1().getY();
            y[1] = wallRect.getPoint2().getY();
            y[2] = wallRect.getPoint4().getY();
            y[3] = wallRect.getPoint3().getY();
        }
        CGPoint labelCenter = Screen
                .computePolygonCentroid(x, y);


        // Export uses the picture's rotation, from the captured EXIF orientation when present and
        // else from the creation rotation value; on screen the current screen rotation is used.
        if (displayMode == DisplayMode.Export) {

            if (plan.getCapturedImageOrientationAngle() != -1) {
                int intAngl = DeviceUtils.getCameraOrientationAngle(getContext(),
                        plan.getCapturedImageOrientationAngle(),
                        plan.isImageOrientationTypeLandscape());
                float angle = (float) DeviceUtils.getImageRotationAngle(getContext(),
                        intAngl);
                getRectTextbox().setAngle(angle);

            } else {
                float angle = (float) DeviceUtils.getImageRotationAngle(getContext(),
                        plan.getCreateRotationAngle());
                getRectTextbox().setAngle(angle);
            }

        } else {
            getRectTextbox().setAngle(
                    DeviceUtils.getScreenRotationAngle(getContext()));
        }
        textboxShape.setCenter(labelCenter);
        textboxShape.draw(canvas);
    }

    /**
     * Returns the picture's rotation in degrees for export labels, from the EXIF orientation when
     * present and else from the creation rotation value, with separate tables for tablets with and
     * without the orientation check and for phones. Example: a tablet with the check and EXIF 270
     * gives 90; the float result is truncated to int.
     */
    private int checkMeasureValues() {
        float angle = 0;

        if (plan.getCapturedImageOrientationAngle() != -1) {

            if (DeviceUtils.isTablet(getContext())) {

                if (plan.isTaborientationCheck()) {
                    if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_NORMAL || plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {
                        if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {
                            angle = 180;
                        } else {
                            angle = (float) DeviceUtils.getScreenRotationAngle(getContext());
                        }
                    } else if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_270) {
                        angle = 90;
                    } else {
                        angle = -90;
                    }
                } else {
                    if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_90 || plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_270) {
                        if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_270) {
                            angle = 180;
                        } else {
                            angle = (float) DeviceUtils.getScreenRotationAngle(getContext());
                        }
                    } else if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {
                        angle = -90;
                    } else {
                        angle = 90;
                    }

                }

            } else {
                // Phones of the checked manufacturer map EXIF 180 to -90 and normal to 90, leaving
                // other values at 0; other phones use -270 for landscape images and 0 otherwise.
                float imageAngle = 0f;
                if(Build.MANUFACTURER.equals("samsung")) {
                    if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {
                        angle = -90;
                    } else if (plan.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_NORMAL) {
                        angle = 90;
                    }
                }else {
                    if (plan.isImageOrientationTypeLandscape()) {
                        imageAngle = -270;
                    } else {
                        imageAngle = (float) 0;
                    }
                    angle = imageAngle;
                }
            }
        } else {
            if (DeviceUtils.isTablet(getContext())) {

                if (plan.isTaborientationCheck()) {
                    if (plan.getCreateRotationAngle() == 0 || plan.getCreateRotationAngle() == 2) {

                        if (plan.getCreateRotationAngle() == 2) {
                            angle = 180;
                        } else {
                            angle = (float) DeviceUtils.getScreenRotationAngle(getContext());
                        }
                    } else if (plan.getCreateRotationAngle() == 1) {
                        angle = 90;
                    } else {
                        angle = -90;
                    }
                } else {
                    if (plan.getCreateRotationAngle() == 0 || plan.getCreateRotationAngle() == 2) {

                        if (plan.getCreateRotationAngle() == 2) {
                            angle = 180;
                        } else {
                            angle = (float) DeviceUtils.getScreenRotationAngle(getContext());
                        }
                    } else if (plan.getCreateRotationAngle() == 3) {
                        angle = -90;
                    } else {
                        angle = 90;
                    }

                }
            } else {
                // Phones without an EXIF orientation use the current screen rotation.
                angle = (float) DeviceUtils.getScreenRotationAngle(getContext());
            }

        }
        return (int) angle;
    }


    /**
     * Draws three labels for an angle: the angle value in the shared text box along the bisector,
     * and the two arm lengths in their own boxes via drawLineText. All three points must be
     * non-null, as their coordinates are read directly.
     */
    private void drawMeasureAngle(Canvas canvas,
                          WallDrawAngleModel drawAngle, ExportSettings exportSettings) {

        TextboxShape textboxShapeAngle;

        String lenghtValOne = "", lenghtValTwo = "", lenghtValAngle = "";

        // Generate the measurement labels
        textboxShapeAngle = getRectTextbox();

        lenghtValOne = drawAngle.getMeasureLength1() > 0 ? String.format(
                "%s",
                appSettings.getFormattedUnitValue(
                        drawAngle.getMeasureLength1(), true, true, exportSettings)) : "";
        lenghtValTwo = drawAngle.getMeasureLength2() > 0 ? String.format(
                "%s",
                appSettings.getFormattedUnitValue(
                        drawAngle.getMeasureLength2(), true, true, exportSettings)) : "";

        // A zero angle gives an empty label; other values get at most one decimal and a degree
        // sign.
        lenghtValAngle = drawAngle.getMeasureAngle() == 0 ? ""
                : formatAngleValue(drawAngle.getMeasureAngle()) + "\u00B0";

        textboxShapeAngle.setText(lenghtValAngle);
        // getTextbox returns the same shared instance, so this also refreshes its text size for
        // the screen zoom.
        if (lenghtValAngle == null || lenghtValAngle.length() == 0) {
            getTextbox().setText("");
        }

        double armAngle1Rad;
        double armAngle2Rad;

        // Arm directions from the vertex, point2, in radians; points 100 units along each arm are
        // averaged to find the bisector. Example: vertex (0,0) with arms toward (100,0) and
        // (0,100) gives projections (100,0) and (0,100) and midpoint (50,50), on the 45-degree
        // line.
        armAngle1Rad = (Math.atan2(drawAngle.getPoint1().getY()
                - drawAngle.getPoint2().getY(), drawAngle.getPoint1().getX()
                - drawAngle.getPoint2().getX()));


        armAngle2Rad = (Math.atan2(drawAngle.getPoint3().getY()
                - drawAngle.getPoint2().getY(), drawAngle.getPoint3().getX()
                - drawAngle.getPoint2().getX()));

        double armProjectionLength = 100;

        CGPoint a = drawAngle.getPoint2().getPosition();

        float x4 = (float) (a.x + armProjectionLength * Math.cos(armAngle1Rad));
        float y4 = (float) (a.y + armProjectionLength * Math.sin(armAngle1Rad));

        float x5 = (float) (a.x + armProjectionLength * Math.cos(armAngle2Rad));
        float y5 = (float) (a.y + armProjectionLength * Math.sin(armAngle2Rad));

        CGPoint d = Screen.getLineMidpoint(new CGPoint(x4, y4), new CGPoint(x5, y5));

        double bisectorAngle = Screen.getAngleBetweenPoints(d,
                drawAngle.getPoint2().getPosition(), false);

        double angBetweenOnetoTwo1 = Screen.getAngleBetweenPoints(
                drawAngle.getPoint1().getPosition(),
                drawAngle.getPoint2().getPosition(), false);

        double angBetweenThreetoTwo = Screen.getAngleBetweenPoints(
                drawAngle.getPoint3().getPosition(),
                drawAngle.getPoint2().getPosition(), false);

        // Sweep from arm one to arm three, wrapped into (0, 360]; above 180 the bisector turns
        // around so the label follows that sweep rather than the smaller opening.
        double sweepAngle = angBetweenThreetoTwo - angBetweenOnetoTwo1;
        if (0 >= sweepAngle) sweepAngle += 360;
        double labelAngle;
        if (sweepAngle > 180) {
            labelAngle = bisectorAngle + 180;
        } else {
            labelAngle = bisectorAngle;
        }

        // Label distance from the vertex is the larger of 40 dp and a third of the shorter arm.
        // Example at density 3: arms of 300 and 600 px give 100, less than 120, so 120 is kept.
        float distFromA = Screen.dpToPixel(getContext(), 40);

        // keep at least a fixed gap between point2 and the label
        float dist1 = (float) Screen.getDistance(drawAngle.getPoint1()
                .getPosition(), drawAngle.getPoint2().getPosition());
        float dist2 = (float) Screen.getDistance(drawAngle.getPoint3()
                .getPosition(), drawAngle.getPoint2().getPosition());
        float distFromPoint = Math.min(dist1, dist2) / 3;

        if (!(distFromA > distFromPoint)) {
            distFromA = distFromPoint;
        }

        x4 = (float) (drawAngle.getPoint2().getX() + (distFromA * Math
                .cos((Math.toRadians(labelAngle)))));

        y4 = (float) (drawAngle.getPoint2().getY() + (distFromA * Math
                .sin((Math.toRadians(labelAngle)))));

        // Export takes the label angle from checkMeasureValues; screen drawing uses the current
        // screen rotation.
        if (displayMode == DisplayMode.Export) {
            int angle = checkMeasureValues();
            getRectTextbox().setAngle(angle);
        } else {
            getRectTextbox().setAngle(
                    DeviceUtils.getScreenRotationAngle(getContext()));
        }

        getRectTextbox().setCenter(new CGPoint(x4, y4));
        getRectTextbox().draw(canvas);

        // Both arm labels are laid out first and then drawn; the cached line text boxes keep their
        // last text between draws.
        drawLineText(drawAngle.getPoint1(), drawAngle.getPoint2(), lenghtValOne, true);
        drawLineText(drawAngle.getPoint2(), drawAngle.getPoint3(), lenghtValTwo, false);
        getLineOneTextbox().draw(canvas);
        getLineTwoTextbox().draw(canvas);

    }

    /**
     * Lazily creates the first arm's text box; its angle is only set at creation, and drawLineText
     * overwrites it on every draw.
     */
    private TextboxShape getLineOneTextbox() {
        if (this.mTextBoxLineOne == null) {
            this.mTextBoxLineOne = new TextboxShape();
            this.mTextBoxLineOne.setBackgroundColor(Color.BLACK);
            this.mTextBoxLineOne.setTextColor(Color.WHITE);
            if (displayMode == DisplayMode.Export) {
                int angle = checkMeasureValues();
                this.mTextBoxLineOne.setAngle(angle);
            } else {
                this.mTextBoxLineOne.setAngle(DeviceUtils.getScreenRotationAngle(getContext()));
            }
            this.mTextBoxLineOne.setTextSize(Screen.dpToPixel(
                    getContext(), getResources().getInteger(R.integer.font_size)));
            this.mTextBoxLineOne.setPadding(Screen.dpToPixel(getContext(), 5), Screen.dpToPixel(getContext(), 5));
        }
        return this.mTextBoxLineOne;
    }

    /**
     * Second-arm counterpart of getLineOneTextbox, with the same creation-only angle.
     */
    private TextboxShape getLineTwoTextbox() {
        if (this.mTextBoxLineTwo == null) {

            this.mTextBoxLineTwo = new TextboxShape();
            this.mTextBoxLineTwo.setBackgroundColor(Color.BLACK);
            this.mTextBoxLineTwo.setTextColor(Color.WHITE);

            if (displayMode == DisplayMode.Export) {
                int angle = checkMeasureValues();
                this.mTextBoxLineTwo.setAngle(angle);
            } else {
                this.mTextBoxLineTwo.setAngle(DeviceUtils.getScreenRotationAngle(getContext()));
            }
            this.mTextBoxLineTwo.setTextSize(Screen.dpToPixel(
                    getContext(), getResources().getInteger(R.integer.font_size)));
            this.mTextBoxLineTwo.setPadding(Screen.dpToPixel(getContext(), 5), Screen.dpToPixel(getContext(), 5));
        }
        return this.mTextBoxLineTwo;
    }

    /**
     * Positions an arm length label on a segment parallel to the arm and sets its rotation; the
     * box is returned, but drawMeasureAngle draws it separately. Arm one is traversed from point2
     * to point1 and arm two from point1 to point2.
     */
    private TextboxShape drawLineText(PointModel point1, PointModel point2,
                                      String value, boolean lineOne) {
        boolean turnLabelBy180;
        float valueOffset;
        float valueOffset2;
        float yStartStatic;
        PointModel endPoint, startPoint;

        if (lineOne) {
            endPoint = point1;
            startPoint = point2;
        } else {
            startPoint = point1;
            endPoint = point2;
        }
        CGPoint[] measurements;
        // Generate the measurement labels
        double lineLength = Screen.getDistance(point1.getPosition(),
                point2.getPosition());

        // Arm one offset: 15 dp, or 23 dp when the label leaves less than 20 dp of the arm free.
        // Arm two offset: 15 + 8 - 48 = -25 dp in that case, else 15 + 8 - 43 = -20 dp, on the
        // opposite side of its segment.
        yStartStatic = Screen.dpToPixel(getContext(), DP_CAP_LENGTH);
        valueOffset = Screen.dpToPixel(getContext(), 20);

        // move the label further away when the value is wide compared to the line
        if (lineOne) {
            getLineOneTextbox().setText(value);
            if (valueOffset > lineLength - getLineOneTextbox().getBounds().width()) {
                valueOffset2 = yStartStatic + Screen.dpToPixel(getContext(), 8);
                measurements = Screen.createParallelLineSegment(
                        startPoint.getPosition(), endPoint.getPosition(), valueOffset2);
            } else {
                valueOffset2 = yStartStatic;
                measurements = Screen.createParallelLineSegment(
                        startPoint.getPosition(), endPoint.getPosition(), valueOffset2);
            }
        } else {
            getLineTwoTextbox().setText(value);
            if (valueOffset > lineLength - getLineTwoTextbox().getBounds().width()) {
                valueOffset2 = Screen.dpToPixel(getContext(), 8)
                        - Screen.dpToPixel(getContext(), 48);
                measurements = Screen.createParallelLineSegment(
                        startPoint.getPosition(), endPoint.getPosition(), yStartStatic
                                + valueOffset2);
            } else {
                valueOffset2 = Screen.dpToPixel(getContext(), 8)
                        - Screen.dpToPixel(getContext(), 43);
                measurements = Screen.createParallelLineSegment(
                        startPoint.getPosition(), endPoint.getPosition(), yStartStatic
                                + valueOffset2);
            }

        }

        CGPoint labelCenter = Screen
                .getLineMidpoint(measurements[0], measurements[1]);

        float rotationAngle = Screen.getAngleBetweenPoints(startPoint.getPosition(), endPoint
                .getPosition(), false);

        float angle = DeviceUtils.getScreenRotationAngle(getContext());

        // Decides whether to flip by 180: outside 90 and 270 screen rotation arm one flips when it
        // runs right to left; otherwise the flag is true for arm one, at 90 or 270, or when arm
        // two runs left to right.
        if (lineOne && angle != 90 && angle != 270) {
            turnLabelBy180 = point1.getX() > point2.getX();
        } else {
            turnLabelBy180 = lineOne || angle == 90 || angle == 270 || point1.getX() < point2.getX();
        }
        if (turnLabelBy180) {
            rotationAngle = rotationAngle - 180;
        }

        // At 90 and 270 negative angles gain 180; at -90 angles between 0 and 270 lose 360 and
        // then gain 180 when negative, a net minus 180. Example: 100 becomes -260, then -80.
        if (angle == 90 || angle == 270 || angle == -90) {

            if (rotationAngle < 0 && angle != -90) {
                rotationAngle = rotationAngle + 180;
            }
            if (angle == -90) {
                if (rotationAngle > 0 && rotationAngle < 270) {
                    rotationAngle = rotationAngle - 180;
                    rotationAngle = rotationAngle - 180;
                    if (rotationAngle < 0) {
                        rotationAngle = rotationAngle + 180;
                    }
                }
            }
        }

        // An upside-down screen adds 180.
        if (DeviceUtils.getScreenRotationAngle(mContext) == 180) {
            rotationAngle = rotationAngle + 180;
        }

        if (lineOne == true) {
            getLineOneTextbox().setCenter(labelCenter);
            if (displayMode == DisplayMode.Export) {

                float anglee = getExportLabelAngle(rotationAngle, startPoint, endPoint);
                getLineOneTextbox().setAngle(anglee);

            } else {
                getLineOneTextbox().setAngle(rotationAngle);
            }
            return getLineOneTextbox();
        }
        getLineTwoTextbox().setCenter(labelCenter);
        if (displayMode == DisplayMode.Export) {

            float anglee = getExportLabelAngle(rotationAngle,
                    startPoint, endPoint);
            getLineTwoTextbox().setAngle(anglee);

        } else {
            getLineTwoTextbox().setAngle(rotationAngle);
        }
        return getLineTwoTextbox();
    }

    /**
     * Chooses an arm label's export angle. With a nonzero picture orientation the angle is
     * recomputed from the points and normalized per manufacturer and tablet; with zero the
     * on-screen angle is kept, except that 90 to 180 adds 180 and, at -90 screen rotation, -90 to
     * 0 adds 360 and -180 to -90 adds 180. Example: 120 with zero orientation becomes 300.
     */
    private float getExportLabelAngle(float rotationangle, PointModel startPoint, PointModel endpoint) {
        float angle;
        int checkAngle = checkMeasureValues();
        if (checkAngle != 0) {
            angle = Screen.getAngleBetweenPoints(
                    startPoint.getPosition(),
                    endpoint.getPosition(), false);

            if (Build.MANUFACTURER.equals("samsung")) {

                if (checkAngle == 90) {

                    if (angle > 180) {
                        angle = angle - 180;
                    }

                } else {
                    if (DeviceUtils.isLandscapeHeadedTab(getContext())) {
                        if (angle > 90 && angle < 270) {
                            angle = angle - 180;
                        }

                    } else {
                        if (angle < 180) {
                            angle = angle + 180;
                        }

                    }

                }
            }else{
                if (angle > 180) {
                    angle = angle - 180;
                }
            }


        } else {
            if (rotationangle > 90 && rotationangle < 180) {
                angle = rotationangle + 180;
            } else if (rotationangle < 0 && rotationangle > -90 && DeviceUtils.getScreenRotationAngle(mContext) == -90) {
                angle = rotationangle + 360;
            } else if (rotationangle < -90 && rotationangle > -180 && DeviceUtils.getScreenRotationAngle(mContext) == -90) {
                angle = rotationangle + 180;
            } else {
                angle = rotationangle;
            }
        }

        return angle;
    }

    /**
     * @return the actionMode
     */
    public PlanActionMode getActionMode() {
        return actionMode;
    }

    public float getScreenScale() {
        return constScreenScale;
    }

    public NoteModel getSelectedNote() {
        return selectedNote;
    }

    /**
     * @return the translationDx
     */
    public float getTranslationDx() {
        return translationDx;
    }

    public float getTranslationDxOld() {
        // Zero of either sign or NaN means no stored offset, so the current offset is returned.
        // Example: old 0 with current -150 returns -150.
        if (translationDxOld == 0d || (translationDxOld == -0.0d || Double.isNaN(translationDxOld)))
            return translationDx;
        return translationDxOld;
    }

    public float getTranslationDyOld() {
        if (translationDyOld == 0d || (translationDyOld == -0.0d || Double.isNaN(translationDyOld)))
            return translationDy;
        return translationDyOld;
    }

    public void setTranslationDxOld(float translationDxOld) {
        this.translationDxOld = translationDxOld;
    }

    public void setTranslationDyOld(float translationDyOld) {
        this.translationDyOld = translationDyOld;
    }

    public void setNoteType(NoteType noteType) {
        this.noteType = noteType;
        invalidate();
    }

    /**
     * @return the translationDy
     */
    public float getTranslationDy() {
        return translationDy;
    }

    /**
     * @return the translationScale
     */
    public float getTranslationScale() {
        return translationScale;
    }

    /**
     * The inherited two-argument setActionMode decides the resulting mode from the new and current
     * ones; the view then redraws.
     */
    public void setActionMode(PlanActionMode newActionMode) {
        actionMode = setActionMode(newActionMode, actionMode);
        invalidate();
    }

    /**
     * The inherited two-argument setDisplayMode decides the resulting mode; the view then redraws.
     */
    public void setDisplayMode(DisplayMode newDisplayMode) {
        displayMode = setDisplayMode(newDisplayMode, displayMode);
        invalidate();
    }

    /**
     * Adopts the model's stored viewport: the content offset is negated into the pan and the zoom
     * scale is used as is. Example: offset (200, 100) with zoom 1.5 gives translation (1.5, -200,
     * -100). pictureModel must be non-null.
     */
    public void setPlan(PictureModel pictureModel) {
        plan = pictureModel;


        CGPoint viewportCoordinates = plan.getContentOffset();
        float scale = plan.getZoomScale();
        userInteractionEnabled = true;
        setTranslation(scale, -viewportCoordinates.x,
                -viewportCoordinates.y);

        invalidate();
    }

    /**
     * Overload passing a growth factor of 4.
     */
    public void setScreenScale(float mScale) {
        setScreenScale(mScale, 4);
    }

    /**
     * Passes the scale to the plan, then rebuilds screenTransform from constScreenScale rather
     * than from the argument and records constScreenScale as the plan's draft scale.
     */
    public void setScreenScale(float screenScale, float growthFactor) {
        if (plan != null)
            plan.setScreenScale(screenScale);

        // transform coordinates to screen
        screenTransform = new Matrix();
        screenTransform.preScale(1 / constScreenScale, 1 / constScreenScale);

        if (plan != null)
            plan.setDraftScreenScale(constScreenScale);
    }

    /**
     * Sets zoom and pan in one step and redraws; drawPlan applies them as translate then scale.
     */
    public void setTranslation(float mScale, float x, float y) {
        translationScale = mScale;
        translationDx = x;
        translationDy = y;
        invalidate();
    }

    /**
     * Sets up modes, transforms, shared paths, paints and colors once per instance.
     * invertTransform is copied from the first screenTransform; the later replacement of
     * screenTransform leaves that copy as a separate matrix.
     */
    private void init(Context context) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        int textSize = context.getResources().getInteger(
                R.integer.text_label_text_size);

        userInteractionEnabled = false;

        // padding of the text labels
        textbox_padding_vert =  DeviceUtils.dpToPixel(getContext(),5);
        textbox_padding_hori =  DeviceUtils.dpToPixel(getContext(),5);

        actionMode = PlanActionMode.None;
        displayMode = DisplayMode.None;

        // transform coordinates to screen
        screenTransform = new Matrix();

        screenTransform.preScale(1.0f / constScreenScale, 1.0f / constScreenScale);
        invertTransform = new Matrix(screenTransform);

        // create shared graphic path
        fillPath = new Path();

        // activate software rendering for this control
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        userInteractionEnabled = false;
        // register for callbacks to be notified about modifications in preferences
        if (context instanceof Activity) {
            // Settings are only available for Activity contexts; other contexts leave appSettings
            // null, which isMetricUnit and the attach and detach hooks handle.
            appSettings = ThermalApp.getSettingsManager((Activity) context).getAppSettings();
        }

        // initializes paint resources used for drawing views
        boschBlueColor = getResources().getColor(R.color.boschBlueColor);
        boschPictureNoteColor = getResources().getColor(
                R.color.boschPictureNoteColor);

        boschTodoNoteColor = getResources().getColor(
                R.color.boschTodoNoteColor);

        boschTextNoteColor = getResources().getColor(R.color.boschTextNoteColor);

        actionMode = PlanActionMode.None;
        wallDrawMode = WallDrawMode.None;
        displayMode = DisplayMode.None;

        // shared graphic structures
        wallRect = new RectF();
        // shared matrices for transformations

        screenTransform = new Matrix();
        // transform coordinates to screen
        screenTransform.preScale(1.0f / constScreenScale, 1.0f / constScreenScale);
        strokePath = new Path();

        fillPath = new Path();

        // Centered paint for badge numbers; drawBadge sets its size and color.
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Typeface iconFont = Typeface.createFromAsset(context.getAssets(),
                "fonts/lockicons.ttf");
        TextPaint iconTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        iconTextPaint.setTextAlign(Paint.Align.LEFT);
        iconTextPaint.setTypeface(iconFont);

        // Base outline paint with round caps and joins; color and width are set per shape.
        wallLinePaint = new Paint(
                Paint.ANTI_ALIAS_FLAG);

        wallLinePaint.setStyle(Paint.Style.STROKE);
        wallLinePaint.setColor(0xff181818);
        wallLinePaint.setStrokeWidth(1);
        wallLinePaint.setStrokeCap(Paint.Cap.ROUND);
        wallLinePaint.setStrokeJoin(Paint.Join.ROUND);

        // create shared graphic path
        strokePath = new Path();

        fillPath = new Path();

        fillColorPaint = new Paint(
                Paint.ANTI_ALIAS_FLAG);

        // FILL_AND_STROKE so note backgrounds and badges are filled and also grow by the stroke
        // width at their border.
        fillColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillColorPaint.setColor(WALL_FILL_COLOR);// setcolor for fill
        fillColorPaint.setFilterBitmap(true);
        fillColorPaint.setDither(true);

        fillColorGreyPaint = new Paint(
                Paint.ANTI_ALIAS_FLAG);
        fillColorGreyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillColorGreyPaint.setColor(Color.GRAY);// setcolor for fill
        fillColorGreyPaint.setDither(true);

        objFillPaint = new Paint(
                Paint.ANTI_ALIAS_FLAG);
        objFillPaint.setStyle(Paint.Style.FILL);
        objFillPaint.setAlpha(229);
        objFillPaint.setColor(Color.WHITE);

        Paint outlinePaint = new Paint(
                Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(0xb03ab6fc);
        outlinePaint.setStrokeWidth((float) (1.5 / translationScale));
        outlinePaint.setStrokeCap(Paint.Cap.BUTT);
        outlinePaint.setStrokeJoin(Paint.Join.BEVEL);

        Paint blackPaint = new Paint(
                Paint.ANTI_ALIAS_FLAG);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setColor(0x30000000);
        blackPaint.setStrokeWidth((float) (1.5 / translationScale));
        blackPaint.setStrokeCap(Paint.Cap.BUTT);
        blackPaint.setStrokeJoin(Paint.Join.BEVEL);

        ovalPaint = new Paint(
                Paint.ANTI_ALIAS_FLAG);
        ovalPaint.setStyle(Paint.Style.STROKE);

        // Selection outline for circles, dashed in the default shape color.
        circleRectPaint = new Paint(
                Paint.ANTI_ALIAS_FLAG);
        circleRectPaint.setColor(WallRectModel.getDefaultWallColor());
        circleRectPaint.setStyle(Paint.Style.STROKE);
        PathEffect effects1 = new DashPathEffect(new float[]{5, 5}, 0);
        circleRectPaint.setPathEffect(effects1);

        // Bold, centered black text for text note labels.
        textLabelPaint = new Paint();
        textLabelPaint.setTextAlign(Paint.Align.CENTER);
        textLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textLabelPaint.setAntiAlias(true);
        textLabelPaint.setColor(Color.BLACK);

        textLabelFillpaint = new Paint();
        textLabelFillpaint.setColor(Color.LTGRAY);
        textLabelFillpaint.setAntiAlias(true);
        textLabelFillpaint.setDither(true);
        textLabelFillpaint.setStrokeJoin(Paint.Join.ROUND);
        textLabelFillpaint.setStrokeCap(Paint.Cap.ROUND);

        textBounds = new Rect();
        mBounds = new RectF();

    }

    /**
     * The settings listener is registered while attached and removed in onDetachedFromWindow, so a
     * detached view keeps no settings callback.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // listen for settings changes while attached
        if (appSettings != null)
            appSettings.addOnSettingsChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // stop listening for settings changes
        if (appSettings != null)
            appSettings.removeOnSettingsChangedListener(this);

        super.onDetachedFromWindow();
    }

    /**
     * All drawing goes through drawPlan.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        drawPlan(canvas);
    }

    /**
     * Keeps the size computed by the superclass.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Defaults to metric when no settings are available.
     */
    boolean isMetricUnit() {
        if (appSettings == null)
            return true;

        return AppSettings.isMetricUnit(appSettings.getUnit());
    }

    void setWallDrawMode(WallDrawMode wallDrawAngleDraw) {
        wallDrawMode = wallDrawAngleDraw;
    }

    public WallDrawAngleModel getSelectedAngleModel() {
        return selectedAngleModel;
    }

    public WallRectModel getSelectedCircleRectModel() {

        return selectedCircleMarkerModel;
    }

    public HighlighterModel getSelectedHighlighter() {

        return selectedHighlighterModel;
    }

    void setSelectedAngleModel(WallDrawAngleModel drawAngleModel) {
        selectedAngleModel = drawAngleModel;
    }

    /**
     * Whatever thread reports the change, invalidate runs on the UI thread through the Activity;
     * the context must be an Activity for the cast.
     */
    @Override
    public void onSettingsChanged(AppSettings appSettings) {
        // schedule an UI update
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Formats in the default locale with no grouping, at most one decimal and at least one integer
     * digit. Example: 1234.56 gives "1234.6" in English and "1234,6" in German, and 0.5 gives
     * "0.5".
     */
    private String formatAngleValue(double angle) {
        // create a decimal number format with no thousands groups and
        // at most one fraction digit
        NumberFormat numberFormat = NumberFormat.getInstance(Locale
                .getDefault());
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setGroupingUsed(false);
        numberFormat.setMinimumIntegerDigits(1);

        return numberFormat.format(angle);
    }

    private List<NoteModel> getThumbNotes() {
        return thumbNotes;
    }

    /**
     * Notes whose badges a thumbnail export draws, numbered from thumbStartIndex.
     */
    public void setThumbNotes(List<NoteModel> thumbNotes) {
        this.thumbNotes = thumbNotes;
    }

    private boolean isThumbNailDrawing() {
        return thumbNailDrawing;
    }

    public void setThumbNailDrawing(boolean thumbNailDrawing) {
        this.thumbNailDrawing = thumbNailDrawing;
    }
    private boolean isNoteThumbNailDrawing() {
        return noteThumbNailDrawing;
    }

    public void setNoteThumbNailDrawing(boolean noteThumbNailDrawing) {
        this.noteThumbNailDrawing = noteThumbNailDrawing;
    }

    private int getThumbStartIndex() {
        return thumbStartIndex;
    }

    public void setThumbStartIndex(int thumbStartIndex) {
        this.thumbStartIndex = thumbStartIndex;
    }

    private boolean isDrawImageFlag() {
        return drawImageFlag;
    }

    public void setDrawImageFlag(boolean drawImageFlag) {
        this.drawImageFlag = drawImageFlag;
    }

    /**
     * Forwarded to the thermal renderer during export.
     */
    public void setPdfExport(boolean pdfExport) {
        this.pdfExport = pdfExport;
    }
    /**
     * Set for JPEG output: drawPlan skips badges and draws the picture text labels instead.
     */
    public void setJpegExport(boolean jpegExport){ this.jpegExport = jpegExport;}
    private boolean isJpegExport(){ return jpegExport;}
    private boolean isPdfExport() {
        return pdfExport;
    }
}
