/*
 * Shared drawing helpers for picture and thermal views, which render annotations on a caller's
 * canvas: highlighter strokes with selection markers and export outlines, rotated text-box labels,
 * note, to-do and photo icons in a stroked frame, and rhombus shapes. Most helpers take paints,
 * paths, rects and matrices from the caller and mutate them rather than allocating their own, so
 * the caller owns that scratch state between calls. drawTextLabels also writes each label's bounds
 * back into its note model, mapped back out of screen space. The view itself keeps a screen
 * matrix, offsets used by getMaxSize, export settings and a thumbnail flag that trims export
 * drawing.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.DisplayMode;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.BasePictureModel;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTextBoxModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.LightColors;
import com.bosch.ptmt.thermal.utils.Screen;

import java.util.List;

public class BasePictureThermoView extends View {

    /**
     * Translucent black (alpha 0x30 of 0xff); getPaint and getExportPaint use it for every
     * unselected stroke.
     */
    static final int HELPER_COLOR = 0x30000000;
    static final int WALL_COLOR = Color.WHITE;
    static final int WALL_FILL_COLOR = 0xfffae42a;
    static final int WALL_PATTERN_COLOR = 0xff181818;

    /**
     * Frame color drawNotesTodos uses for the note currently being long-press dragged.
     */
    static final int SELECTED_COLOR = 0xffed4646;
    static final int ALIGNED_COLOR = 0xff20a020;
    static final int MOVING_COLOR = 0xffd0d0d0;
    static final int POSITION_COLOR = 0xb03ab6fc;

    /**
     * Returned by getScreenMatrix; drawTextLabels works from its own screenTransform parameter
     * instead of this field.
     */
    Matrix screenTransform;
    /**
     * Both offsets are added in getMaxSize; only the height offset has a setter here, so the width
     * offset keeps its 0 unless set from within the package.
     */
    float maxHeightOffset = 0;
    float maxWidthOffset = 0;
    ExportSettings exportSettings;

    /**
     * When true, export-mode highlighter drawing skips the black or white contrast outline.
     */
    private boolean pictureThumbnail = false;
    static final double constPlanWidthMM = 57720;
    static final double constPlanHeightMM = 40800;

    public BasePictureThermoView(Context context) {
        super(context);
    }

    public BasePictureThermoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePictureThermoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Matrix getScreenMatrix() {
        return screenTransform;
    }

    boolean isPictureThumbnail() {
        return pictureThumbnail;
    }

    public void setPictureThumbnail(boolean pictureThumbnail) {
        this.pictureThumbnail = pictureThumbnail;
    }

    /**
     * Draws a 25dp-wide disc (radius 12.5dp) in light gray at alpha 190, then a 2dp gray ring over
     * it; a null point draws nothing.
     */
    void drawEndpointMarker(Canvas canvas, PointModel pt) {
        if (pt == null)
            return;

        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.LTGRAY);
        circlePaint.setAlpha(190);
        circlePaint.setAntiAlias(true);
        // The additive transfer mode is applied only on API level 11 and above; older devices draw
        // the disc with normal blending.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        }
        canvas.drawCircle(pt.getX(), pt.getY(), Screen.dpToPx(25) / 2f, circlePaint);

        Paint circleBorderPaint = new Paint();
        circleBorderPaint.setAntiAlias(true);
        circleBorderPaint.setColor(Color.GRAY);
        circleBorderPaint.setStyle(Paint.Style.STROKE);
        circleBorderPaint.setStrokeWidth(Screen.dpToPx(2));
        canvas.drawCircle(pt.getX(), pt.getY(), Screen.dpToPx(25) / 2f, circleBorderPaint);
    }


    /**
     * Returns a new stroke paint per call: 5px translucent helper color when unselected, 7px red
     * with butt caps when selected, both with DST_OVER so the stroke lands behind pixels already
     * on the canvas.
     */
    Paint getPaint(boolean selected) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        int lineWidth = 5;
        int color = HELPER_COLOR;
        if (selected) {
            color = Color.RED;
            lineWidth = 7;
            paint.setStrokeCap(Paint.Cap.BUTT);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        paint.setStrokeWidth(lineWidth);
        paint.setColor(color);
        return paint;
    }

    /**
     * Selected strokes use the given color at 13px with round caps; unselected strokes ignore the
     * color argument and use HELPER_COLOR at 12px.
     */
    Paint getExportPaint(boolean selected, int color) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        int lineWidth = 12;
        if (selected) {
            lineWidth = 13;
            paint.setStrokeCap(Paint.Cap.ROUND);
        } else {
            color = HELPER_COLOR;
        }
        paint.setStrokeWidth(lineWidth);
        paint.setColor(color);
        return paint;
    }

    /**
     * For each highlighter the model recomputes its path and that path is drawn in up to four
     * layers, each new layer on top: for a selected item, endpoint markers and a red halo; in
     * export mode, a red halo and, unless this is a thumbnail, a 13px black outline for light
     * colors or white for others; and last the stroke itself. The caller's paint gets each model's
     * color and a width of screenWidthRation, so it is left holding the last model's values.
     */
    void drawHighlighter(Canvas canvas, List<HighlighterModel> notesHighlighter, Path strokePath, Paint paint, float screenWidthRation, DisplayMode exportMode) {
        for (HighlighterModel tmpHlModel : notesHighlighter) {
            strokePath.reset();
            tmpHlModel.calculatePath();
            // The caller's path object is replaced by the model's own path, so the drawing below
            // always uses the freshly calculated stroke.
            strokePath = tmpHlModel.getStrokePath();
            int color = tmpHlModel.getColor();
            paint.setColor(color);
            paint.setStrokeWidth(screenWidthRation);
            if (tmpHlModel.isSelected()) {
                drawEndpointMarker(canvas, tmpHlModel.getStartPoint());
                drawEndpointMarker(canvas, tmpHlModel.getEndPoint());
                canvas.drawPath(strokePath, getPaint(true));
            }
            if (exportMode == DisplayMode.Export) {
                canvas.drawPath(strokePath, getPaint(true));
                if (!isPictureThumbnail()) {
                    // Example: a light palette color in export mode gets a black outline so it
                    // stays visible on a white page; any other color gets white.
                    if (isLightColorForPdf(color)) {
                        canvas.drawPath(strokePath, getExportPaint(true, Color.BLACK));
                    } else {
                        canvas.drawPath(strokePath, getExportPaint(true, Color.WHITE));
                    }
                }
            }
            canvas.drawPath(strokePath, paint);
        }
    }

    /**
     * Exact integer comparison against LightColors.array(), so alpha counts too: the same RGB with
     * a different alpha is not treated as light.
     */
    boolean isLightColorForPdf(int color) {
        boolean status = false;
        int lightColors[] = LightColors.array();
        for (int lightColor : lightColors) {
            if (lightColor == color) {
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * A non-null paint is reused with only its text size changed; otherwise a new bold, white,
     * anti-aliased paint is built.
     */
    Paint getIndexPaint(float txtSize, Paint txtPaint) {
        if (txtPaint == null) {
            txtPaint = new Paint();
            txtPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
            txtPaint.setAntiAlias(true);
            txtPaint.setColor(Color.WHITE);
        }
        txtPaint.setTextSize(txtSize);
        return txtPaint;
    }

    /**
     * Same reuse rule as getIndexPaint, but a new paint is left-aligned, regular weight and white.
     */
    Paint getLabelPaint(float txtSize, Paint textPaint) {
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setAntiAlias(true);
            textPaint.setAlpha(0XFF000000);
            textPaint.setColor(Color.WHITE);
        }
        textPaint.setTextSize(txtSize);
        return textPaint;
    }

    /**
     * Draws every TextBox note as centered text on a rounded background and stores its hit bounds
     * in the note. The label is rotated about its anchor according to the picture type and the
     * rotation mode. The picture model must be a PictureModel or a ThermoModel, because any other
     * type is cast to ThermoModel.
     */
    void drawTextLabels(Canvas canvas, boolean dimensionalDrawing, List<NoteModel> notes, BasePictureModel tmpPictureModel, Matrix transform, Matrix screenTransform, Context context,
                        RectF tmpRectF, Paint backPaint, Paint forePaint, Rect tmpRect, float screenRatio, float backgroundInset, float widthOffset, boolean isCreateRotation) {
        for (NoteModel tmpNoteModel : notes) {
            if (tmpNoteModel.getNoteType() == NoteType.TextBox) {
                float fontSize;
                if (isCreateRotation) {
                    // With create rotation the size is the resource value in pixels; otherwise it
                    // is divided by screenRatio, e.g. 30px at ratio 2 gives 15 units.
                    fontSize = Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.text_label_text_size));
                } else {
                    fontSize = Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.text_label_text_size)) / screenRatio;
                }
                String text = "";
                // Only the first text element is shown; with no elements the text stays empty,
                // which suppresses the background below.
                if (tmpNoteModel.getNoteTextBoxElements() != null && tmpNoteModel.getNoteTextBoxElements().size() > 0) {
                    text = tmpNoteModel.getNoteTextBoxElements().get(0).getText();
                }
                // The shared matrix is rebuilt from screenTransform for every note, which also
                // undoes the in-place invert from the previous note.
                transform.reset();
                transform.set(screenTransform);

                CGPoint tmpPoint = tmpNoteModel.getPosition();
                float[] tmpPoints = new float[]{tmpPoint.x, tmpPoint.y};
                screenTransform.mapPoints(tmpPoints);
                if (tmpPictureModel instanceof PictureModel) {
                    if (isCreateRotation) {
                        if (dimensionalDrawing) {
                            // Dimensional drawings keep labels unrotated; other pictures use the
                            // angle recorded at creation, and live display uses the screen
                            // rotation, except that thermal pictures are not rotated.
                            transform.postRotate(0, tmpPoints[0], tmpPoints[1]);
                        } else {
                            transform.postRotate(DeviceUtils.getImageRotationAngle(context, ((PictureModel) tmpPictureModel).getCreateRotationAngle()), tmpPoints[0], tmpPoints[1]);
                        }
                    } else {
                        if (!((PictureModel) tmpPictureModel).isThermalPicture()) {
                            transform.postRotate(DeviceUtils.getScreenRotationAngle(context), tmpPoints[0], tmpPoints[1]);
                        }
                    }
                } else {
                    if (isCreateRotation) {
                        if (dimensionalDrawing) {
                            transform.postRotate(0, tmpPoints[0], tmpPoints[1]);
                        } else {
                            transform.postRotate(DeviceUtils.getImageRotationAngle(context, ((ThermoModel) tmpPictureModel).getCreateRotationAngle()), tmpPoints[0], tmpPoints[1]);
                        }
                    } else {
                        transform.postRotate(DeviceUtils.getScreenRotationAngle(context), tmpPoints[0], tmpPoints[1]);
                    }
                }

                // Rotating about the mapped anchor leaves that point fixed, so nPnts ends up equal
                // to tmpPoints.
                tmpPoint = tmpNoteModel.getPosition();
                float[] nPnts = new float[]{tmpPoint.x, tmpPoint.y};
                transform.mapPoints(nPnts);

                canvas.save();
                // Corner radius shrinks with screenRatio so rounding looks the same at every zoom
                // level.
                backPaint.setPathEffect(new CornerPathEffect(10 / screenRatio));
                forePaint.setTextSize(fontSize);
                forePaint.setTextAlign(Paint.Align.CENTER);

                if (tmpRect != null) {
                    tmpRect.setEmpty();
                    forePaint.getTextBounds(text, 0, text.length(), tmpRect);
                    if (tmpRectF != null) {
                        tmpRectF.setEmpty();
                        // Box is the text bounds centered on the anchor, padded by backgroundInset
                        // vertically and widthOffset horizontally, both divided by screenRatio.
                        // Example: 40x10 text at (100,50), inset 4, offset 8, ratio 2 gives left
                        // 76, top 43, right 124, bottom 57.
                        tmpRectF.top = nPnts[1] - tmpRect.height() / 2f - backgroundInset / screenRatio;
                        tmpRectF.left = nPnts[0] - tmpRect.width() / 2f - widthOffset / screenRatio;
                        tmpRectF.bottom = nPnts[1] + tmpRect.height() / 2f + backgroundInset / screenRatio;
                        tmpRectF.right = nPnts[0] + tmpRect.width() / 2f + widthOffset / screenRatio;
                        // Inverting in place lets the two corners map back into model coordinates,
                        // which setBounds stores with the label's rotation angle and text height.
                        transform.invert(transform);

                        float[] pts = new float[]{tmpRectF.left, tmpRectF.top, tmpRectF.right, tmpRectF.bottom};
                        transform.mapPoints(pts);
                        if (isCreateRotation) {
                            if (dimensionalDrawing) {
                                tmpNoteModel.setBounds(pts, 0, tmpRect.height());
                            } else if (tmpPictureModel instanceof PictureModel) {
                                tmpNoteModel.setBounds(pts, DeviceUtils.getImageRotationAngle(context, ((PictureModel) tmpPictureModel).getCreateRotationAngle()), tmpRect.height());
                            } else {
                                tmpNoteModel.setBounds(pts, DeviceUtils.getImageRotationAngle(context, ((ThermoModel) tmpPictureModel).getCreateRotationAngle()), tmpRect.height());
                            }
                        } else {
                            tmpNoteModel.setBounds(pts, DeviceUtils.getScreenRotationAngle(context), tmpRect.height());
                        }
                    }
                }
                if (!text.equals("")) {
                    if (tmpPictureModel instanceof PictureModel) {
                        if (isCreateRotation) {
                            if (dimensionalDrawing) {
                                canvas.rotate(0, nPnts[0], nPnts[1]);
                            } else {
                                // Unlike the bounds above, drawing prefers the captured camera
                                // orientation when one is recorded; the value -1 means none was
                                // recorded and the creation angle is used.
                                if (tmpPictureModel.getCapturedImageOrientationAngle() != -1) {
                                    canvas.rotate(DeviceUtils.getImageRotationAngle(context, DeviceUtils.getCameraOrientationAngle(context, tmpPictureModel.getCapturedImageOrientationAngle(), tmpPictureModel.isImageOrientationTypeLandscape())), nPnts[0], nPnts[1]);
                                } else {
                                    canvas.rotate(DeviceUtils.getImageRotationAngle(context, ((PictureModel) tmpPictureModel).getCreateRotationAngle()), nPnts[0], nPnts[1]);
                                }
                            }
                        } else {
                            if (!((PictureModel) tmpPictureModel).isThermalPicture()) {
                                canvas.rotate(DeviceUtils.getScreenRotationAngle(context), nPnts[0], nPnts[1]);
                            }
                        }
                    } else {
                        if (isCreateRotation) {
                            if (dimensionalDrawing) {
                                canvas.rotate(0, nPnts[0], nPnts[1]);
                            } else {
                                if (tmpPictureModel.getCapturedImageOrientationAngle() != -1) {
                                    canvas.rotate(DeviceUtils.getImageRotationAngle(context, DeviceUtils.getCameraOrientationAngle(context, tmpPictureModel.getCapturedImageOrientationAngle(), tmpPictureModel.isImageOrientationTypeLandscape())), nPnts[0], nPnts[1]);
                                } else {
                                    canvas.rotate(DeviceUtils.getImageRotationAngle(context, ((ThermoModel) tmpPictureModel).getCreateRotationAngle()), nPnts[0], nPnts[1]);
                                }
                            }
                        } else {
                            canvas.rotate(DeviceUtils.getScreenRotationAngle(context), nPnts[0], nPnts[1]);
                        }
                    }
                    // The background is drawn only for non-empty text, inside the rotated canvas
                    // so it turns with the label.
                    canvas.drawRect(tmpRectF, backPaint);
                }
                // Adding a third of the font size to the baseline puts the text's visual middle
                // roughly on the anchor.
                canvas.drawText(text, nPnts[0], nPnts[1] + fontSize / 3, forePaint);
                // Restore undoes the rotation so the next note starts from an unrotated canvas.
                canvas.restore();
            }
        }
    }

    /**
     * Returns planActionMode unchanged; actionMode must not be null, since equals is called on it.
     */
    PlanActionMode setActionMode(PlanActionMode planActionMode, PlanActionMode actionMode) {
        if (actionMode.equals(planActionMode)) {
        }
        return planActionMode;
    }

    /**
     * Decodes a drawable once per resource id and keeps it in the caller's cache, so later calls
     * with the same cache reuse the bitmap.
     */
    Bitmap getImage(int resId, SparseArray<Bitmap> bitmapCache) {
        if (bitmapCache == null) {
            bitmapCache = new SparseArray<Bitmap>();
        }
        Bitmap image = bitmapCache.get(resId);
        if (image == null) {
            image = BitmapFactory.decodeResource(getResources(), resId);
            bitmapCache.put(resId, image);
        }
        return image;
    }

    void drawNotesTodos(Canvas canvas, NoteModel tmpNoteData, boolean selected, float screenWidthRatio, Paint pathPaint, Paint pathColorPaint, RectF tmpResizeRect, Path strokePath, Matrix actionMatrix, NoteModel longPressDragNote, float screenScale, Context context, SparseArray<Bitmap> bitmapCache, int strokeColor, BasePictureModel mBasePictureModel) {

        int resId;
        if (tmpNoteData.getNoteType() == NoteType.Image) {
            if (selected) {
                resId = R.drawable.ic_plan_photos_active;
            } else {
                resId = R.drawable.ic_plan_photos_default;
            }
        } else if (tmpNoteData.getNoteType() == NoteType.Todos) {
            if (selected) {
                resId = R.drawable.ic_todos_selected;
            } else {
                resId = R.drawable.ic_todos_normal;
            }
        } else {
            resId = R.drawable.ic_note_normal;
            if (selected) {
                resId = R.drawable.ic_note_selected;
            }
        }

        Bitmap image = getImage(resId, bitmapCache);
        if (longPressDragNote == tmpNoteData) {
            pathColorPaint.setColor(SELECTED_COLOR);
        } else {
            pathColorPaint.setColor(strokeColor);
        }

        CGPoint pos = tmpNoteData.getPosition();
        float[] pnts = new float[]{pos.x, pos.y};
        actionMatrix.mapPoints(pnts);

        // Icon size shrinks with zoom, e.g. a 48px bitmap at screenScale 2 fills a 24-unit square.
        float width = image.getWidth() / screenScale;
        float height = image.getHeight() / screenScale;
        Matrix mMatrix = new Matrix();

        // Thermal pictures keep the icon upright; every other case rotates a copy of the bitmap by
        // the current screen rotation.
        if (mBasePictureModel != null && mBasePictureModel instanceof PictureModel) {
            if (((PictureModel) mBasePictureModel).isThermalPicture()) {
                mMatrix.postRotate(0);
            } else {
                mMatrix.postRotate(DeviceUtils.getScreenRotationAngle(context));
            }
        } else {
            mMatrix.postRotate(DeviceUtils.getScreenRotationAngle(context));
        }
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mMatrix, true);
        tmpResizeRect.set(pnts[0] - width / 2, pnts[1] - height / 2, pnts[0] + width / 2, pnts[1] + height / 2);
        strokePath.rewind();

        // The rect is grown by screenWidthRatio only to build the frame path, then shrunk back so
        // the icon fills the unpadded square.
        tmpResizeRect.inset(-screenWidthRatio, -screenWidthRatio);
        strokePath.addRect(tmpResizeRect, Path.Direction.CW);
        tmpResizeRect.inset(screenWidthRatio, screenWidthRatio);
        // The outline paint is drawn twice and the colored stroke last, so the colored frame sits
        // on top.
        canvas.drawPath(strokePath, pathPaint);
        canvas.drawPath(strokePath, pathPaint);
        canvas.drawPath(strokePath, pathColorPaint);

        canvas.drawBitmap(image, null, tmpResizeRect, null);
    }

    public void setMaxHeightOffset(float maxOffset) {
        maxHeightOffset = maxOffset;
    }

    /**
     * Extra scrollable extent when content is scaled: (scale - 1) times the view size plus the
     * stored offset, e.g. width 1000 at scale 1.5 with no offset gives 500.
     */
    public CGPoint getMaxSize(float scale) {
        float maxWidth = (scale - 1) * getWidth() + maxWidthOffset;
        float maxHeight = (scale - 1) * getHeight() + maxHeightOffset;
        return new CGPoint(maxWidth, maxHeight);
    }

    /**
     * Diamond whose diagonals are side long, starting at the bottom vertex and going clockwise on
     * screen; integer halving drops odd remainders, so side 11 gives diagonals of 10.
     */
    void drawRhombus(Canvas canvas, Paint drawPaint, int centerX, int centerY, int side) {
        int half = side / 2;
        Path path = new Path();
        path.moveTo(centerX, centerY + half);
        path.lineTo(centerX - half, centerY);
        path.lineTo(centerX, centerY - half);
        path.lineTo(centerX + half, centerY);
        path.lineTo(centerX, centerY + half);
        path.close();
        canvas.drawPath(path, drawPaint);
    }

    /**
     * Sets the measured size directly, truncating fractions; a later measure pass replaces these
     * values.
     */
    public void setSize(CGSize size) {
        this.setMeasuredDimension((int) size.getWidth(), (int) size.getHeight());
    }

    public void setSize(float width, float height) {
        this.setMeasuredDimension((int) width, (int) height);
    }

    public void setExportSettings(ExportSettings exportSettings) {
        this.exportSettings = exportSettings;
    }


    /**
     * Returns displayMode unchanged; the mode argument has no effect.
     */
    DisplayMode setDisplayMode(DisplayMode displayMode, DisplayMode mode) {

        return displayMode;
    }
}
