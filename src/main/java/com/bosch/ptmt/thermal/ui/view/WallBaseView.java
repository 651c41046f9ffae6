/*
 * Renders one side of a wall model as a scaled drawing: the sloped outline, the suspended top and
 * bottom bands, an optional texture photo, windows, doors and energy points, notes, and dimension
 * labels, either on screen or into an export canvas. onMeasure and onDraw call updateScreenScale,
 * which derives scaleFactor from the view height and device form and sets translation, so that
 * model units map to pixels; convertToPoint reverses that mapping. onDraw draws its layers in a
 * fixed order and shares the mutable paintStroke, paintFill, path and rect objects with
 * drawObject, drawMeasureValue and drawBadge, so each step sets its own colours and widths before
 * it draws. Export output is driven by exportSettings, the thumbnail flags, pdfExport and the
 * badge start indices, which callers set before drawing.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.ObjectSubType;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.TextureType;
import com.bosch.ptmt.thermal.enums.UIRectEdge;
import com.bosch.ptmt.thermal.enums.WallActionMode;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTextBoxModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.model.WallSlopeModel;
import com.bosch.ptmt.thermal.model.WallViewPointModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.Screen;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class WallBaseView extends View implements AppSettings.OnSettingsChangedListener {
	/**
	 * Colour of a dimension whose measured value is 0 or less; drawMeasureValue switches to
	 * MEASURE_COLOR as soon as a measured value above 0 is passed.
	 */
	private static final int    LENGTH_COLOR               = -11513776;
	private static final int    MEASURE_COLOR              = -14663472;
	private static final float  MEASURE_FONT_SIZE          = 13.0F;
	/**
	 * Frame colour for the selected object, the ring of a selected note and the wall outline in
	 * Texture mode.
	 */
	private static final int    SELECTED_COLOR             = -14116612;
	/**
	 * Pixels per model unit. It starts at 0.2 and is replaced by updateScreenScale on each measure
	 * pass; every model coordinate and length is multiplied by it before drawing.
	 */
	float                     scaleFactor                = 0.2f;
	/**
	 * Read only while drawing for export: at 100 or more, drawMeasureValue triples its text and
	 * line sizes and the side caption text grows from 1.5 to 4 times its base size.
	 */
	private float             pdfConstantScaleRatio      = 0.0f;
	/**
	 * Scratch rectangle that is overwritten by the object, energy, note and badge steps and by the
	 * wall bounds in onDraw; it holds meaningful values only inside the step that last set it.
	 */
	private RectF             rect;
	private Paint             paintStroke;
	private Paint             paintFill;
	private Paint             paintFillGray;
	/**
	 * Scratch path; each shape rewinds it before adding geometry, except the energy crosshair,
	 * which is appended to the circle on purpose.
	 */
	private Path              path;
	/**
	 * Plain rectangle of the full wall, suspensions included and slopes ignored; onDraw clips
	 * notes to it so they may overlap cut-off slope corners but not leave the wall rectangle.
	 */
	private Path              oldWallPath;
	/**
	 * Pixel offset applied to the canvas at the start of onDraw and subtracted again in
	 * convertToPoint; init creates it and updateScreenScale fills it.
	 */
	private CGSize            translation;
	private WallSideModel     wallSideModel;

	/**
	 * The selected object is drawn after all others and at full opacity, while all other objects
	 * drop to alpha 128 as long as a selection exists.
	 */
	ObjectModel               selectedObject;
	private NoteModel         selectedNote;
	private List<NoteModel>   finishedNotes;
	private List<NoteModel>   finishedTodos;

	/**
	 * Notes iterated for numbered badges and text boxes during thumbnail export drawing; it must
	 * be non-null whenever exportSettings is set and thumbnail drawing is on.
	 */
	private List<NoteModel>   thumbNotes;
	private int               thumbStartIndex;
	private int               todoStartIndex;
	/**
	 * When false, most shape and bitmap drawing is skipped, while measurement labels, the side
	 * caption, screen note icons and the ceiling icons are still drawn.
	 */
	private boolean           thumbNailDrawn             = true;
	private boolean           noteThumbNailDrawing       = false;
	/**
	 * Chooses the badge layout in drawBadge: a fixed 50 px square anchored at the note point, or a
	 * box sized from the number text and centred on the point.
	 */
	private boolean           isPDFForUnAttachedWall     = false;
	/**
	 * Thumbnail style: white wall and object fill, gray frames, a 10 or 20 px wall outline, no
	 * measurement labels, no object icons and no texture bitmap.
	 */
	private boolean           thumbNailDrawing           = false;
	/**
	 * Select mode adds slope handles and diagonal guides, Texture mode the camera icon and blue
	 * outline, Object mode dims screen notes to alpha 153, and Background mode hides the distances
	 * of selected objects.
	 */
	WallActionMode            actionMode;
	Bitmap                    bmTop;
	Bitmap                    bmBottom;
	CGPoint                   topCeilingPoint;
	CGPoint                   bottomCeilingPoint;
	/**
	 * Pixel rectangle behind the text box label currently being drawn, centred on the note point
	 * and padded by the text box paddings.
	 */
	private RectF             mBounds;
	boolean                   isClicked                  = false;
	boolean                   isTopCeilingBtnClicked     = false;
	boolean                   isBottomCeilingBtnClicked  = false;
	float                     MMWallSuspensionIconSide   = 60;
	float                     MMWallSuspensionIconTopYOffset = -10;
	float                     x, y;
	private TextPaint         paintText;
	private TextPaint         paintFont;
	private Paint             textLabelPaint;
	private Path              wallPath;
	private Paint             textLabelFillpaint;
	NoteType                  noteType;
	private ObjectType        objectType;
	private int               boschBlueColor;
	/**
	 * Bounds of the current text box in model units, derived from the pixel text size divided by
	 * scaleFactor and handed to the note through setBounds.
	 */
	private RectF             originalNoteBounds;
	/**
	 * Text box label size and paddings are fixed in pixels at init from dp values, so on screen
	 * they do not grow or shrink with scaleFactor.
	 */
	private float             text_lbl_text_size;
	private float             textbox_padding_hori;
	private float             textbox_padding_vert;
	private Rect              textBounds;
	/**
	 * Cache of decoded resource bitmaps keyed by resource id, filled lazily by getImage and never
	 * cleared.
	 */
	private SparseArray<Bitmap> imageMap;
	/**
	 * Folder named wallPictures inside the projects directory; texture image names from the wall
	 * model are resolved against it.
	 */
	private File                pictureFolder;
	private AppSettings         appSettings;
	private Paint               alphaPaint;
	private int                 boschPictureNoteColor;
	private int                 boschTodoNoteColor;
	private int                 boschTextNoteColor;
	private boolean             pdfExport = false;
	/**
	 * When true, onDraw strokes a 5 px translucent blue line along the top edge of the wall.
	 */
	boolean                     canDragForHeightAdjustment;
	/**
	 * When true, onDraw no longer rescales for a changed wall height or top suspension; a changed
	 * wall side length still triggers updateScreenScale.
	 */
	private boolean fixScreenScale;

	/**
	 * Snapshot of the model values that updateScreenScale last laid out for; onDraw compares the
	 * model against it to decide whether scale and translation must be recomputed.
	 */
	private double              wallHeight;
	private double              wallLength;
	private double              wallTopSuspenion;

	/**
	 * Dash of 5 on and 2 off for the offset lines and the top-slice line; the 1 on, 1 off pattern
	 * is used for the diagonal guides in Select mode.
	 */
	private PathEffect          dashPathEffect;
	private PathEffect          dashPathEffectLinePattern;

	/**
	 * Line along the top wall edge, rebuilt on each draw while height adjustment dragging is
	 * enabled.
	 */
	private Path                topDragPath;

	/**
	 * Non-null switches onDraw to export output: the ceiling icons are hidden, notes become text
	 * boxes and badges, every object shows its distances, and drawMeasureValue passes it to the
	 * formatter and applies the self-measured filter.
	 */
	private ExportSettings exportSettings;
	RectF r = new RectF();

	public ObjectType getObjectType() {
		return objectType;
	}

	public void setAppSettings(AppSettings appSettings){
		this.appSettings = appSettings;
	}
	private List<NoteModel> getFinishedNotes() {
		return finishedNotes;
	}

	public void setFinishedNotes(List<NoteModel> finishedNotes) {
		this.finishedNotes = finishedNotes;
	}

	private List<NoteModel> getFinishedTodos() {
		return finishedTodos;
	}

	public void setFinishedTodos(List<NoteModel> finishedTodos) {
		this.finishedTodos = finishedTodos;
	}

	private boolean isThumbNailDrawn() {
		return thumbNailDrawn;
	}

	public void setThumbNailDrawn(boolean thumbNailDrawn) {
		this.thumbNailDrawn = thumbNailDrawn;
	}

	private boolean isNoteThumbNailDrawing(){
		return noteThumbNailDrawing;
	}

	public void setNoteThumbNailDrawing(boolean noteThumbNailDrawing) {
		this.noteThumbNailDrawing = noteThumbNailDrawing;
	}

	private boolean isThumbNailDrawing() {
		return thumbNailDrawing;
	}

	public void setThumbNailDrawing(boolean thumbNailDrawing) {
		this.thumbNailDrawing = thumbNailDrawing;
	}

	private List<NoteModel> getThumbNotes() {
		return thumbNotes;
	}

	public void setThumbNotes(List<NoteModel> thumbNotes) {
		this.thumbNotes = thumbNotes;
	}

	private int getThumbStartIndex() {
		return thumbStartIndex;
	}

	public void setThumbStartIndex(int thumbStartIndex) {
		this.thumbStartIndex = thumbStartIndex;
	}

	private int getTodoStartIndex() {
		return todoStartIndex;
	}

	public void setTodoStartIndex(int todoStartIndex) {
		this.todoStartIndex = todoStartIndex;
	}

	private boolean isPDFForUnAttachedWall() {
		return isPDFForUnAttachedWall;
	}

	public void setPDFForUnAttachedWall(boolean isPDFForUnAttachedWall) {
		this.isPDFForUnAttachedWall = isPDFForUnAttachedWall;
	}

	public void setCanDragForHeightAdjustment(boolean canDragForHeightAdjustment) {
		this.canDragForHeightAdjustment = canDragForHeightAdjustment;
	}

	public boolean canDragForHeightAdjustment() {
		return canDragForHeightAdjustment;
	}

	private boolean isPdfExport() {
		return pdfExport;
	}

	public void setPdfExport(boolean pdfExport) {
		this.pdfExport = pdfExport;
	}

	public void setFixScreenScale(boolean fixScreenScale) {
		this.fixScreenScale = fixScreenScale;
	}

	/**
	 * @return the scaleFactor
	 */
	public float getScaleFactor() {
		return scaleFactor;
	}

	public NoteModel getSelectedNote() {
		return selectedNote;
	}

	/**
	 * Invalidates only when a different reference is passed, so setting the same note again causes
	 * no redraw.
	 */
	void setSelectedNote(NoteModel selectedNote) {
		if (this.selectedNote != selectedNote) {
			this.selectedNote = selectedNote;
			invalidate();
		}
	}

	public ObjectModel getSelectedObject() {
		return selectedObject;
	}

	void setSelectedObject(ObjectModel selectedObject) {
		if (this.selectedObject != selectedObject) {
			this.selectedObject = selectedObject;
			invalidate();
		}
	}

	public CGSize getTranslation() {
		return translation;
	}

	WallSideModel getWallSideModel() {
		return wallSideModel;
	}

	/**
	 * Resets the action mode to Select and clears the note and object types, but keeps the current
	 * selections and does not invalidate.
	 */
	public void setWallSideModel(WallSideModel wallSideModel) {
		actionMode = WallActionMode.Select;
		noteType = NoteType.None;
		objectType = ObjectType.None;
		this.wallSideModel = wallSideModel;
	}

	public void setActionMode(WallActionMode actionMode) {
		if (this.actionMode != actionMode) {
			this.actionMode = actionMode;
			invalidate();
		}
	}
	public void setExportSettings(ExportSettings exportSettings) {
		this.exportSettings = exportSettings;
	}

	public void setNoteType(NoteType noteType) {
		this.noteType = noteType;
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}

	/**
	 * Sets the measured size directly, truncating fractions; updateScreenScale and the badge sizes
	 * read getMeasuredHeight, so this decides the scale when drawing to an off-screen canvas until
	 * the next measure pass.
	 */
	public void setSize(CGSize size) {
		setMeasuredDimension((int) size.getWidth(), (int) size.getHeight());
	}

	public void setSize(float width, float height) {
		setMeasuredDimension((int) width, (int) height);
	}

	/**
	 * Decodes in two passes: the first reads only the image size into options, the second decodes
	 * with the sample size computed from it, so a large file is never loaded at full size.
	 */
	public static Bitmap lessResolution(String filePath, int width,
										int height) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	private float getPDFConstantScaleRatio() {
		return pdfConstantScaleRatio;
	}

	public void setPDFConstantScaleRatio(float pdfConstantScaleRatio) {
		this.pdfConstantScaleRatio = pdfConstantScaleRatio;
	}

	/**
	 * Updates the shared translation in place and requests a redraw; translation is created in
	 * init, so this can be called any time after construction.
	 */
	public void setTranslation(float x, float y) {
		translation.set(x, y);
		invalidate();
	}

	/**
	 * Picks the smaller of the two rounded size ratios so that neither side falls well below the
	 * request. Example: a 4000x3000 image requested at 1000x1000 gives width ratio 4 and height
	 * ratio 3, so the result is 3; an image no larger than the request keeps 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
											 int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}


	/**
	 * Marks each slope point with a rounded square 200 model units wide centred on its actual
	 * position, dark blue when the point is selected and black otherwise, stroked 1 px.
	 */
	private void drawSlopePoints(Canvas canvas, Paint paint) {
		List<WallViewPointModel> points = Arrays.asList(wallSideModel.getSlopeModel().getAllPoints());
		for (WallViewPointModel point : points) {
			CGPoint slopePoint = wallSideModel.getSlopeModel().actualPositionForPoint(point, 1);
			RectF rectf = MathUtils.CGRectMake((slopePoint.x - 100) * scaleFactor, (slopePoint.y - 100) * scaleFactor,
					200 * scaleFactor, 200 * scaleFactor);
			Path pathFormat = new Path();
			pathFormat.addRoundRect(rectf, 100, 100, Path.Direction.CW);
			paint.setStrokeWidth(1);
			paint.setColor(point.isSelected() ? Color.rgb(42, 85, 121) : Color.BLACK);
			canvas.drawPath(pathFormat, paint);
			canvas.save();
		}
	}

	/**
	 * Each constructor runs init, so paints, paths and translation exist before any setter or draw
	 * call.
	 */
	public WallBaseView(Context context) {
		super(context);
		init(context);
	}

	public WallBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WallBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void setJpegExport(boolean isJpegExport) {
	}

	public void setTextureType(TextureType textureType) {
	}

	/**
	 * Dims every object except the selected one while a selection exists and dispatches on the
	 * object type; only energy objects are filtered to this wall side here.
	 */
	private void drawObject(ObjectModel object, Canvas canvas, float scale, boolean isTextureAvailable) {
		boolean isSelected = object == selectedObject;
		// Example: with object A selected, object B gets alpha 128 and is drawn inside
		// saveLayerAlpha so that fill, frame and icon fade as one layer; A, or any object when
		// nothing is selected, uses 255 and a plain save.
		int useAlpha = ((selectedObject != null) && !isSelected) ? 128 : 255;
		paintFill.setAlpha(useAlpha);
		paintStroke.setAlpha(useAlpha);
		paintFont.setAlpha(useAlpha);
		// restoreToCount returns the canvas to exactly this depth, whatever saves the
		// type-specific drawing makes.
		int saveCount = useAlpha < 255 ? canvas.saveLayerAlpha(null, useAlpha, Canvas.ALL_SAVE_FLAG) : canvas.save();
		switch (object.getObjectType()) {
			case Energy:
				if (object.getWallSide() == wallSideModel.getWallSide())
					drawObjectEnergy(object, canvas, scale, isSelected, isTextureAvailable);
				break;
			case Window:
				drawObjectWindow(object, canvas, scale, isSelected, isTextureAvailable);
				break;
			case Door:
				drawObjectDoor(object, canvas, scale, isSelected, isTextureAvailable);
				break;
		}
		canvas.restoreToCount(saveCount);
	}

	/**
	 * Draws a window from its model rectangle: a gray block for a breakthrough, otherwise a framed
	 * pane with a subtype icon, followed by its size labels and, when selected or exporting, its
	 * distances to the wall edges.
	 */
	private void drawObjectWindow(ObjectModel object, Canvas canvas, final float scale, boolean isSelected,
								  boolean isTextureAvailable) {
		RectF objRect = wallSideModel.rectFromObject(object);
		// Object rectangles are stored with the top suspension included, while onDraw puts the
		// visible wall top at y 0, so the rectangle is shifted up by the suspension.
		objRect.offsetTo(objRect.left, (float) (objRect.top - getWallSideModel().getTopSuspendedSpace()));
		// Get object sub type
		ObjectSubType objectSubType = object.getObjectSubTypeForWallSide(wallSideModel.getWallSide());

		// Draw the object
		Matrix matrix = new Matrix();
		// The matrix only scales, so rect becomes the object rectangle in pixels; objRect stays in
		// model units for the measurement calls, which scale by themselves.
		matrix.preScale(scale, scale);
		matrix.mapRect(rect, objRect);

		// A breakthrough is only filled gray, without frame or icon.
		if (objectSubType == ObjectSubType.Breakthrough) {
			// Fill the entire rect
			paintFill.setColor(Color.rgb(153, 153, 153));
			if (isThumbNailDrawn()) {
				canvas.drawRect(rect, paintFill);
			}
		} else {
			// Paint the frame
			rect.inset(3, 3);
			path.rewind();
			path.addRect(rect, Path.Direction.CW);
			paintStroke.setStrokeWidth(6);
		
			// Paint the frame and fill
			if (!isThumbNailDrawing()) {
				paintStroke.setColor(-2039584);
				paintFill.setColor(-854019);
			} else {
				paintStroke.setColor(-8355712);
				paintFill.setColor(Color.WHITE);
			}

			// With a texture behind it the fill becomes alpha 200, so the texture shows through
			// the pane.
			if (isTextureAvailable)
				paintFill.setAlpha(200);
			if (isThumbNailDrawn()) {
				canvas.drawPath(path, paintFill);
				canvas.drawPath(path, paintStroke);
			}

			// Get the image for the type
			int imageResId = object.getImageForObjectSubType(objectSubType);
			Bitmap bm = getImage(imageResId);
			// Half-size copy of the icon, used instead of the full icon whenever export drawing is
			// active (exportSettings set, drawn, not a thumbnail).
			Bitmap bmNew = BitmapUtils.scaleToSize(bm, bm.getWidth() / 2f, bm.getHeight() / 2f);

			// get the bitmap start coordinates
			float bitmapSize = 6;

			// By default the icon is centred horizontally and ends 6 px above the bottom edge;
			// Left subtypes move it to 10 px from the left edge, Right subtypes to 10 px from the
			// right edge using the width of the icon actually drawn.
			float x = rect.centerX() - bm.getWidth() / 2f;
			float y = rect.bottom - bm.getHeight() - bitmapSize;
			if (exportSettings != null && isThumbNailDrawn() && !isThumbNailDrawing()) {
				x = rect.centerX() - bmNew.getWidth() / 2f;
				y = rect.bottom - bmNew.getHeight() - bitmapSize;
			}
			switch (objectSubType) {
				case LeftUp:
				case LeftDown:
					x = rect.left + 10;
					break;

				case RightUp:
				case RightDown:
					x = rect.right - bm.getWidth() - 10;
					if (exportSettings != null && isThumbNailDrawn() && !isThumbNailDrawing()) {
						x = rect.right - bmNew.getWidth() - 10;
					}
					break;
			}

			// Draw the image
			if (!isThumbNailDrawing() && isThumbNailDrawn()) {
				// Only one of the two icon sizes is drawn, matching the size used for the position
				// above.
				if (exportSettings != null && isThumbNailDrawn() && !isThumbNailDrawing()) {
					canvas.drawBitmap(bmNew, x, y, paintFill);
				} else {
					canvas.drawBitmap(bm, x, y, paintFill);
				}
			}
		}

		// Draw measurements
		CGSize measures = object.getSize();
		// Height and width labels are drawn at the left and top edges with isPartsOfObject true,
		// so their text appears even on short edges where no dimension line fits.
		if(!isThumbNailDrawing()) {
			drawMeasureValue(canvas, scale, objRect.left, objRect.centerY(), measures.getHeight(), object.getMeasureHeight(),
					UIRectEdge.Left, true);
			drawMeasureValue(canvas, scale, objRect.centerX(), objRect.top, measures.getWidth() ,
					object.getMeasureWidth() , UIRectEdge.Top, true);
		}

		// Example of the right distance: with wall side length 4000, objRect.left 1000 and width
		// 1200, mLength is 1800 and its label is centred at 4000 - 900 = 3100; the top and bottom
		// distances share an x three quarters across the object.
		if (isSelected) {
			if (actionMode != WallActionMode.Background) {
				// Get the measures to the left and right of the object
				double mLeft = wallSideModel.getMeasureLeftFromObject(object);
				double mRight = wallSideModel.getMeasureRightFromObject(object);

				// Left distance
				float mOffsetTop = objRect.top + objRect.height() / 4f * 3f;
				float mLength = objRect.left;
				drawMeasureValue(canvas, scale, objRect.left / 2f, mOffsetTop, mLength, mLeft, UIRectEdge.Top,
						false);

				// Right distance
				mLength = (float) (wallSideModel.getWallSideLength() - objRect.left - objRect.width());
				// The label centre sits halfway between the object's right edge and the wall end.
				float mLeftOffset = (float) (wallSideModel.getWallSideLength() - mLength / 2);
				drawMeasureValue(canvas, scale, mLeftOffset, mOffsetTop, mLength, mRight, UIRectEdge.Top, false);

				// Distance to top
				float mLength2 = objRect.top;
				// Centred halfway between the wall top at 0 and the object top.
				float mOffsetY2 = objRect.top - objRect.top / 2;
				mLeftOffset = objRect.left + objRect.width() / 4f * 3f;
				drawMeasureValue(canvas, scale, mLeftOffset, mOffsetY2, mLength2,
						object.getMeasureTop() - getWallSideModel().getTopSuspendedSpace(), UIRectEdge.Left, false);

				// Distance to bottom
				float mLength3 = (float) (wallSideModel.getMeasureHeight() - objRect.top - objRect.height()
						- getWallSideModel().getTopSuspendedSpace() - getWallSideModel().getBottomSuspendedSpace());
				// The bottom distance is the visible wall height, i.e. the measure height minus
				// both suspensions, minus the object's top and height, and is centred in that gap.
				drawMeasureValue(canvas, scale, mLeftOffset, objRect.top + objRect.height() + mLength3 / 2, mLength3,
						object.getMeasureBottom() - getWallSideModel().getBottomSuspendedSpace(), UIRectEdge.Left, false);
			}

			// Finally draw the frame
			paintStroke.setColor(SELECTED_COLOR);
			// The 1 px selection frame uses rect as the branch above left it, which for framed
			// windows is the 3 px inset rectangle.
			paintStroke.setStrokeWidth(1);
			if (isThumbNailDrawn())
				canvas.drawRect(rect, paintStroke);
		}
		// During export drawing every window outside Background mode gets the same four distances
		// a selected window gets on screen, independent of selection.
		if(exportSettings!=null && isThumbNailDrawn()&& !isThumbNailDrawing() && actionMode != WallActionMode.Background){
			// Get the measures to the left and right of the object
			double mLeft = wallSideModel.getMeasureLeftFromObject(object);
			double mRight = wallSideModel.getMeasureRightFromObject(object);

			// Left distance
			float mOffsetTop = objRect.top + objRect.height() / 4f * 3f;
			float mLength = objRect.left;
			drawMeasureValue(canvas, scale, objRect.left / 2f, mOffsetTop, mLength, mLeft, UIRectEdge.Top,
					false);

			// Right distance
			mLength = (float) (wallSideModel.getWallSideLength() - objRect.left - objRect.width());
			float mLeftOffset = (float) (wallSideModel.getWallSideLength() - mLength / 2);
			drawMeasureValue(canvas, scale, mLeftOffset, mOffsetTop, mLength, mRight, UIRectEdge.Top, false);

			// Distance to top
			float mLength2 = objRect.top;
			float mOffsetY2 = objRect.top - objRect.top / 2;
			mLeftOffset = objRect.left + objRect.width() / 4f * 3f;
			drawMeasureValue(canvas, scale, mLeftOffset, mOffsetY2, mLength2,
					object.getMeasureTop() - getWallSideModel().getTopSuspendedSpace(), UIRectEdge.Left, false);

			// Distance to bottom
			float mLength3 = (float) (wallSideModel.getMeasureHeight() - objRect.top - objRect.height()
					- getWallSideModel().getTopSuspendedSpace() - getWallSideModel().getBottomSuspendedSpace());
			drawMeasureValue(canvas, scale, mLeftOffset, objRect.top + objRect.height() + mLength3 / 2, mLength3,
					object.getMeasureBottom() - getWallSideModel().getBottomSuspendedSpace(), UIRectEdge.Left, false);
		}
	}

	/**
	 * Draws a door like a window, with a different fill colour and a frame that runs past the
	 * bottom edge; a selected or exported door gets only its left, right and top distances.
	 */
	private void drawObjectDoor(ObjectModel object, Canvas canvas, float scale, boolean isSelected,
								boolean isTextureAvailable) {
		RectF objRect = wallSideModel.rectFromObject(object);
		objRect.offsetTo(objRect.left, (float) (objRect.top - getWallSideModel().getTopSuspendedSpace()));
		// Get object sub type
		ObjectSubType objectSubType = object.getObjectSubTypeForWallSide(wallSideModel.getWallSide());

		// Draw the object
		Matrix matrix = new Matrix();
		matrix.preScale(scale, scale);
		matrix.mapRect(rect, objRect);

		if (objectSubType == ObjectSubType.Breakthrough) {
			// Fill the entire rect
			paintFill.setColor(Color.rgb(153, 153, 153));
			if (isThumbNailDrawn()) {
				canvas.drawRect(rect, paintFill);
			}
		} else {
			// Paint the frame
			rect.bottom += 6f;
			// The frame path is built from a rect grown by 6 px at the bottom and inset by 3 px,
			// so its stroke reaches 6 px below the door; rect is then restored so the icon uses
			// the unchanged door bounds.
			path.rewind();
			rect.inset(3, 3);
			path.addRect(rect, Path.Direction.CW);
			rect.inset(-3, -3);
			rect.bottom -= 6f;
			paintStroke.setStrokeWidth(6F);
			// Paint the frame and fill

			if (!isThumbNailDrawing()) {
				paintStroke.setColor(-2039584);
				// Screen fill for doors; thumbnails use the same gray frame and white fill as
				// windows.
				paintFill.setColor(-1513240);
			} else {
				paintStroke.setColor(-8355712);
				paintFill.setColor(Color.WHITE);
			}
			if (isTextureAvailable)
				paintFill.setAlpha(200);
			if (isThumbNailDrawn()) {
				canvas.drawPath(path, paintFill);
				canvas.drawPath(path, paintStroke);
			}

			// Get the image for the type
			int imageResId = object.getImageForObjectSubType(objectSubType);
			// Icon selection and placement follow the same rules as for windows.
			Bitmap bm = getImage(imageResId);
			Bitmap bmNew = BitmapUtils.scaleToSize(bm, bm.getWidth() / 2f, bm.getHeight() / 2f);

			// get the bitmap start coordinates
			float bitmapSize = 6;

			float x = rect.centerX() - bm.getWidth() / 2f;
			float y = rect.bottom - bm.getHeight() - bitmapSize;
			if (exportSettings != null && isThumbNailDrawn() && !isThumbNailDrawing()) {
				x = rect.centerX() - bmNew.getWidth() / 2f;
				y = rect.bottom - bmNew.getHeight() - bitmapSize;
			}
			switch (objectSubType) {
				case LeftUp:
				case LeftDown:
					x = rect.left + 10;
					break;

				case RightUp:
				case RightDown:
					x = rect.right - bm.getWidth() - 10;
					if (exportSettings != null && isThumbNailDrawn() && !isThumbNailDrawing()) {
						x = rect.right - bmNew.getWidth() - 10;
					}
					break;
			}

			// Draw the image
			if (!isThumbNailDrawing() && isThumbNailDrawn()) {
				if (exportSettings != null && isThumbNailDrawn() && !isThumbNailDrawing()) {
					canvas.drawBitmap(bmNew, x, y, paintFill);
				} else {
					canvas.drawBitmap(bm, x, y, paintFill);
				}
			}
		}

		// Draw measurements
		if(!isThumbNailDrawing() && isThumbNailDrawn()) {
			// Left
			double mres = object.getMeasureHeight();
			// Unlike windows, door size labels are also suppressed when nothing is being drawn.
			drawMeasureValue(canvas, scale, objRect.left, objRect.centerY(), object.getSize().getHeight(), mres, UIRectEdge.Left, true);

			// Top
			mres = object.getMeasureWidth();
			drawMeasureValue(canvas, scale, objRect.centerX(), objRect.top, object.getSize().getWidth(), mres, UIRectEdge.Top, true);
		}

		// When selected outside Background mode the door gets left, right and top distances; the
		// top distance is labelled with the object's own top measure.
		if (isSelected) {
			if (actionMode != WallActionMode.Background) {
				// Get the measures to the left and right of the object
				double mLeft = wallSideModel.getMeasureLeftFromObject(object);
				double mRight = wallSideModel.getMeasureRightFromObject(object);

				// Left distance
				float mOffsetTop = objRect.top + objRect.height() / 4f * 3f;
				float mLength = objRect.left;
				drawMeasureValue(canvas, scale, objRect.left / 2f, mOffsetTop, mLength, mLeft, UIRectEdge.Top,
						false);

				// Right distance
				mLength = (float) (wallSideModel.getWallSideLength() - objRect.left - objRect.width());
				float mLeftOffset = (float) (wallSideModel.getWallSideLength() - mLength / 2);
				drawMeasureValue(canvas, scale, mLeftOffset, mOffsetTop, mLength, mRight, UIRectEdge.Top, false);

				// Distance to top
				float mLength2 = objRect.top;
				float mOffsetY2 = objRect.top - objRect.top / 2;
				// The top distance label sits three quarters across the door, halfway up from the
				// wall top.
				mLeftOffset = objRect.left + objRect.width() / 4f * 3f;
				drawMeasureValue(canvas, scale, mLeftOffset, mOffsetY2, mLength2, object.getMeasureTop(),
						UIRectEdge.Left, false);
			}

			// Finally draw the frame
			paintStroke.setColor(SELECTED_COLOR);
			paintStroke.setStrokeWidth(1);
			if (isThumbNailDrawn())
				canvas.drawRect(rect, paintStroke);
		}
		// During export drawing every door gets these distances regardless of selection and action
		// mode.
		if(exportSettings!=null && isThumbNailDrawn()&& !isThumbNailDrawing()){
				// Get the measures to the left and right of the object
				double mLeft = wallSideModel.getMeasureLeftFromObject(object);
				double mRight = wallSideModel.getMeasureRightFromObject(object);

				// Left distance
				float mOffsetTop = objRect.top + objRect.height() / 4f * 3f;
				float mLength = objRect.left;
				drawMeasureValue(canvas, scale, objRect.left / 2f, mOffsetTop, mLength, mLeft, UIRectEdge.Top,
						false);

				// Right distance
				mLength = (float) (wallSideModel.getWallSideLength() - objRect.left - objRect.width());
				float mLeftOffset = (float) (wallSideModel.getWallSideLength() - mLength / 2);
				drawMeasureValue(canvas, scale, mLeftOffset, mOffsetTop, mLength, mRight, UIRectEdge.Top, false);

				// Distance to top
				float mLength2 = objRect.top;
				float mOffsetY2 = objRect.top - objRect.top / 2;
				mLeftOffset = objRect.left + objRect.width() / 4f * 3f;
				drawMeasureValue(canvas, scale, mLeftOffset, mOffsetY2, mLength2, object.getMeasureTop(),
						UIRectEdge.Left, false);
		}
	}

	/**
	 * Draws an energy point as a filled circle with a crosshair at its centre, followed by its
	 * distances to all four wall edges when selected (outside Background mode) or exporting.
	 */
	private void drawObjectEnergy(ObjectModel object, Canvas c, float scale, boolean isSelected, boolean isTextureAvailable) {
		CGPoint ptCenter = wallSideModel.positionFromObject(object);
		ptCenter = CGPoint.Make(ptCenter.x, ptCenter.y - getWallSideModel().getTopSuspendedSpace());

		// Circle and crosshair sizes are fixed pixels, not model units: radius 18 px and arms 20
		// px on phones, radius 8 px and arms 15 px on tablets.
		float x = ptCenter.x * scale;
		float y = ptCenter.y * scale;
		if (!DeviceUtils.isTablet(getContext())) {
			path.rewind();
			rect.set(x - 18, y - 18, x + 18, y + 18);
		} else {
			path.rewind();
			rect.set(x - 8, y - 8, x + 8, y + 8);
		}
		// The circle is filled before the crosshair lines are appended to the same path, so the
		// later stroke outlines the circle and draws the cross in one call.
		path.addOval(rect, Path.Direction.CW);

		// Paint the frame and fill
		paintStroke.setStrokeWidth(0.5f);
		// Light fill, alpha 200 over a texture; the outline turns SELECTED_COLOR only when
		// selected and the mode is not Background.
		paintFill.setColor(-1513240);
		if (isTextureAvailable)
			paintFill.setAlpha(200);
		if (isSelected && (actionMode != WallActionMode.Background)) {
			paintStroke.setColor(SELECTED_COLOR);
		} else {
			paintStroke.setColor(-9408400);
		}
		// Only the fill is drawn here; the stroke comes after the cross lines are added.
		if (isThumbNailDrawn())
			c.drawPath(path, paintFill);
		// Each crosshair arm extends 2 px past the circle on phones and 7 px on tablets.
		if (!DeviceUtils.isTablet(getContext())) {
			// Paint the cross hair
			// Vertical
			path.moveTo(x, y - 20);
			path.lineTo(x, y + 20);

			// Cross wise
			path.moveTo(x - 20, y);
			path.lineTo(x + 20, y);
			if (isThumbNailDrawn())
				c.drawPath(path, paintStroke);
		} else {
			// Paint the cross hair
			// Vertical
			path.moveTo(x, y - 15);
			path.lineTo(x, y + 15);

			// Cross wise
			path.moveTo(x - 15, y);
			path.lineTo(x + 15, y);

			if (isThumbNailDrawn())
				c.drawPath(path, paintStroke);
		}
		// Draw measurements
		if (isSelected && actionMode != WallActionMode.Background) {
			// Left and right distances run along the centre's height with labels below the line;
			// top and bottom distances run through the centre's x with labels to the right.
			float mLOff = wallSideModel.getMeasureLeftFromObject(object);
			float mROff = wallSideModel.getMeasureRightFromObject(object);
			float mTy = ptCenter.y;
			float mTx = ptCenter.x / 2f;
			drawMeasureValue(c, scale, mTx, mTy, ptCenter.x, mLOff, UIRectEdge.Bottom, false);
			// Example: wall side length 4000 and centre x 1000 give a right segment of 3000
			// centred at 4000 - 1500 = 2500.
			mTx = (float) (wallSideModel.getWallSideLength() - (wallSideModel.getWallSideLength() - ptCenter.x) / 2);
			drawMeasureValue(c, scale, mTx, mTy, (float) (wallSideModel.getWallSideLength() - ptCenter.x), mROff, UIRectEdge.Bottom, false);
			mTx = ptCenter.x;
			mTy = ptCenter.y - ptCenter.y / 2f;
			drawMeasureValue(c, scale, mTx, mTy, ptCenter.y , object.getMeasureTop() , UIRectEdge.Right, false);
			// The bottom segment runs from the centre to the visible wall bottom, i.e. the measure
			// height minus both suspensions, and its label sits at the midpoint.
			mTy = ptCenter.y + ((float) (wallSideModel.getMeasureHeight() - ptCenter.y - getWallSideModel().getTopSuspendedSpace() -
					getWallSideModel().getBottomSuspendedSpace())) / 2f;
			drawMeasureValue(c, scale, mTx, mTy, (float) (wallSideModel.getMeasureHeight() - ptCenter.y - getWallSideModel().getTopSuspendedSpace() -
					getWallSideModel().getBottomSuspendedSpace()), object.getMeasureBottom() , UIRectEdge.Right, false);
		}
		// Export drawing adds the same four distances to every energy point, regardless of
		// selection or mode.
		if(exportSettings!=null && isThumbNailDrawn()&& !isThumbNailDrawing()){
			float mLOff = wallSideModel.getMeasureLeftFromObject(object);
			float mROff = wallSideModel.getMeasureRightFromObject(object);
			float mTy = ptCenter.y;
			float mTx = ptCenter.x / 2f;
			drawMeasureValue(c, scale, mTx, mTy, ptCenter.x, mLOff, UIRectEdge.Bottom, false);
			mTx = (float) (wallSideModel.getWallSideLength() - (wallSideModel.getWallSideLength() - ptCenter.x) / 2);
			drawMeasureValue(c, scale, mTx, mTy, (float) (wallSideModel.getWallSideLength() - ptCenter.x), mROff, UIRectEdge.Bottom, false);
			mTx = ptCenter.x;
			mTy = ptCenter.y - ptCenter.y / 2f;
			drawMeasureValue(c, scale, mTx, mTy, ptCenter.y , object.getMeasureTop() , UIRectEdge.Right, false);
			mTy = ptCenter.y + ((float) (wallSideModel.getMeasureHeight() - ptCenter.y - getWallSideModel().getTopSuspendedSpace() -
					getWallSideModel().getBottomSuspendedSpace())) / 2f;
			drawMeasureValue(c, scale, mTx, mTy, (float) (wallSideModel.getMeasureHeight() - ptCenter.y - getWallSideModel().getTopSuspendedSpace() -
					getWallSideModel().getBottomSuspendedSpace()), object.getMeasureBottom() , UIRectEdge.Right, false);
		}
	}

	/**
	 * Draws one dimension: a text label for displayValue, with value appended when it formats
	 * differently, and, if the scaled segment is long enough, end ticks plus a dimension line
	 * broken around the text. x, y and displayValue are model units; scale converts them to
	 * pixels.
	 */
	private void drawMeasureValue(Canvas canvas, float scale, float x,
								  float y, double displayValue, double value, UIRectEdge edge,
								  boolean isPartsOfObject) {

		// Segments shorter than 0.05 model units get no label, which also hides suspensions and
		// slope heights that are 0.
		final double MIN_MEASUREVALUE = 0.05;
		if (displayValue < MIN_MEASUREVALUE)
			return;
		// Sizes are model units times scale. Example: at scale 0.2 the text is 20.8 px, the
		// dimension line sits 15.6 px off the segment and the ticks are 22.1 px long.
		float textHeight = 58.5f * scale;
		float textHeight2 = 104f * scale;
		float offset = 78f * scale;
		float lineLength = 110.5f * scale;
		// Export with a constant scale ratio of 100 or more triples every size, so labels stay
		// readable on large output.
		if(exportSettings != null && isThumbNailDrawn() && !isThumbNailDrawing()) {
			if (getPDFConstantScaleRatio() >= 100.0F){
			textHeight = 58.5f * scale * 3;
			textHeight2 = 104f * scale * 3;
			offset = 78f * scale * 3;
			lineLength = 110.5f * scale * 3;
			}
		}

		float deg90 = (float) (Math.PI / 2f);
		float deg0 = 0f;

		// Top and bottom labels stay horizontal; left and right labels are rotated by -90 degrees
		// so they read along vertical edges.
		float rotDeg = deg0;
		if ((edge == UIRectEdge.Top) || (edge == UIRectEdge.Bottom)) {
			rotDeg = deg0;
		} else {
			rotDeg = -deg90;
		}

		float addY = textHeight;

		// For Top and Left the text, the line and the ticks flip to the negative side, i.e. above
		// a horizontal or left of a vertical segment.
		if ((edge == UIRectEdge.Top) || (edge == UIRectEdge.Left)) {
			addY = -textHeight2;
		}

		if ((edge == UIRectEdge.Top) || (edge == UIRectEdge.Left)) {
			offset = -offset;
		}

		if ((edge == UIRectEdge.Top) || (edge == UIRectEdge.Left)) {
			lineLength = -lineLength;
		}

		// Example: display 1.20 and measured 1.23 give "1.20 (1.23)" in the formatter's units;
		// equal formatted strings or a value of 0 leave only the display text.
		float length = (float) (displayValue * scale);
		String strLength = appSettings.getFormattedUnitValue(displayValue, true, true, exportSettings);
		if (value > 0) {
			String strLength2 = appSettings.getFormattedUnitValue(value, true, true, exportSettings);
			if (!strLength.equals(strLength2)) {
				strLength += " (" + strLength2 + ")";
			}
		}
		// Text is centred at the rotated origin and measured once; 4 px of padding keeps the line
		// ends clear of it.
		paintFont.setTextSize(textHeight2);
		paintFont.setTextAlign(Paint.Align.CENTER);
		float widthRef = paintFont.measureText(strLength);
		float paddedTextWidth = widthRef + 4;
		canvas.save();
		// Translating to the scaled label point and rotating lets every later coordinate be
		// relative to the segment's midpoint.
		canvas.translate(x * scale, y * scale);
		canvas.rotate((float) Math.toDegrees(rotDeg));
		paintStroke.setColor(value > 0 ? MEASURE_COLOR : LENGTH_COLOR);
		paintFill.setColor(value > 0 ? MEASURE_COLOR : LENGTH_COLOR);
		// A measured value above 0 colours text and lines with MEASURE_COLOR, otherwise
		// LENGTH_COLOR.
		paintFont.setColor(value > 0 ? MEASURE_COLOR : LENGTH_COLOR);

		// When only self measured values are exported, skip values that were not measured
		if (exportSettings != null && exportSettings.isExportOnlySelfMeasured() && !(value > 0)) {
			// Restoring before the early return undoes the translate and rotate done above, so
			// later drawing is not offset.
			canvas.restore();
			return;
		}

		// Object size labels always get their text; for other labels the text appears only
		// together with the dimension line.
		if (isPartsOfObject)
			canvas.drawText(strLength, 0, textHeight2 * 0.6f + addY, paintFont);
		// Example at scale 0.2: a 1000-unit segment is 200 px; with 60 px of text the padded width
		// is 64 and 200 - 64 = 136 > 8, so text, ticks and line are drawn, while a 300-unit
		// segment (60 px) gets nothing unless it belongs to an object.
		if ((length - paddedTextWidth) > 8) {
			if (!isPartsOfObject)
				canvas.drawText(strLength, 0, addY + textHeight2 * 0.6f, paintFont);
			paintStroke.setStrokeWidth(0.5f);
			// Ticks stand at both segment ends; the dimension line runs from each end to the
			// padded text edge at the offset distance.
			float halfLen = -length / 2;
			canvas.drawLine(halfLen, 0, halfLen, lineLength,
					paintStroke);
			canvas.drawLine(halfLen, offset, -paddedTextWidth / 2,
					offset, paintStroke);
			canvas.drawLine(paddedTextWidth / 2,
					offset, length / 2, offset, paintStroke);
			canvas.drawLine(length / 2, 0, length / 2, lineLength,
					paintStroke);
		}
		
		canvas.restore();
	}

	/**
	 * Decodes a resource once and keeps it in imageMap; the shared bitmaps returned here are drawn
	 * and scaled but never recycled by this class.
	 */
	Bitmap getImage(int res) {
		if(imageMap == null) {
			imageMap = new SparseArray<>();
		}
		Bitmap bitmap = imageMap.get(res);
		if(bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), res);
			imageMap.put(res, bitmap);
		}
		return bitmap;
	}

	void init(Context c) {
		// The view draws in software rendering, which covers the clipPath and saveLayerAlpha calls
		// in onDraw.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		translation = new CGSize();
		// appSettings is only looked up for an Activity context; otherwise setAppSettings must be
		// called before drawing, because drawMeasureValue uses it without a null check.
		if(c instanceof Activity) {
			appSettings = ThermalApp.getSettingsManager((Activity) c).getAppSettings();
		}
		// Text box paddings are 5 dp converted to pixels.
		textbox_padding_vert = DeviceUtils.dpToPixel(getContext(), 5);
		textbox_padding_hori = DeviceUtils.dpToPixel(getContext(), 5);
		boschBlueColor = ContextCompat.getColor(c, R.color.boschBlueColor);
		if (DeviceUtils.isTablet(getContext())) {
			text_lbl_text_size = Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.text_label_text_size));
		} else {
			text_lbl_text_size = Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.text_label_text_size));
		}

		// Creates every paint, path and rect used in drawing here, so the draw methods can reuse
		// them without allocating.
		paintFont = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		boschPictureNoteColor = ContextCompat.getColor(c, R.color.boschPictureNoteColor);
		boschTodoNoteColor = ContextCompat.getColor(c, R.color.boschTodoNoteColor);
		boschTextNoteColor = ContextCompat.getColor(c, R.color.boschTextNoteColor);
		paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setStrokeWidth(1f);
		paintStroke.setStrokeCap(Paint.Cap.ROUND);
		paintStroke.setStrokeJoin(Paint.Join.ROUND);

		paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintFill.setStyle(Paint.Style.FILL);

		paintFillGray = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintFillGray.setStyle(Paint.Style.FILL);
		paintFillGray.setColor(Color.GRAY);

		// Dash intervals are in pixels: 5 on and 2 off, or 1 on and 1 off.
		dashPathEffect = new DashPathEffect(new float[]{5, 2}, 0);
		dashPathEffectLinePattern = new DashPathEffect(new float[]{1, 1}, 0);

		path = new Path();
		wallPath = new Path();
		rect = new RectF();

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
		textLabelFillpaint.setPathEffect(new CornerPathEffect(10));

		textBounds = new Rect();
		originalNoteBounds = new RectF();
		mBounds = new RectF();
		paintText = new TextPaint();

		this.alphaPaint = new Paint();
		// Texture images are resolved against this folder; onDraw creates it when missing.
		File dir = FileUtils.getDirectory("projects", getContext());
		pictureFolder = new File(dir, "wallPictures");
		oldWallPath = new Path();

		topDragPath = new Path();
	}

	/**
	 * The settings listener is registered only while attached and removed on detach, so settings
	 * changes stop redrawing a view that has left the window.
	 */
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		if(appSettings != null) {
			appSettings.addOnSettingsChangedListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow(){
		if(appSettings != null) {
			appSettings.removeOnSettingsChangedListener(this);
		}
		super.onDetachedFromWindow();
	}
	/**
	 * Reads a texture for PDF export with a fixed sample size of 3, i.e. about a third of each
	 * dimension, and returns null when the file cannot be decoded.
	 */
	private Bitmap readBitmap(File file)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		options.inSampleSize = 3;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if(bitmap == null){
		return null;
		}
		return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight());
	}

	/**
	 * Draws in a fixed order: dimension labels, the ceiling bands and wall surface, the sloped
	 * wall polygon with offset and suspension lines, then texture and objects clipped to the
	 * polygon, outline, mode overlays, ceiling icons, and finally notes clipped to the full wall
	 * rectangle.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a wall side model is set.
		if (wallSideModel == null)
			return;
		// Layout is recomputed when the wall height or length differs from the snapshot of the
		// last layout; with fixScreenScale set only a length change counts.
		if ((!this.fixScreenScale && wallHeight != wallSideModel.getMeasureHeight()) || wallLength != wallSideModel.getWallSideLength()) {
            updateScreenScale(false);
        }
       // A changed top suspension only moves the view vertically; updateScreenScale(true) keeps
       // the horizontal offset.
       if(!this.fixScreenScale && (wallTopSuspenion != wallSideModel.getTopSuspendedSpace())){
           updateScreenScale(true);
       }
		

		canvas.save();
		// After this translate, model x 0 is the wall's left edge and y 0 is the top of the
		// visible wall, with the top suspension drawn above it at negative y.
		canvas.translate((float) translation.getWidth(), (float) translation.getHeight());
		
		// Slope points are validated before any corner position is read, so the outline and labels
		// use consistent values.
		getWallSideModel().getSlopeModel().validateSlopePoints();
		double width = wallSideModel.getWallSideLength();
		double height = wallSideModel.getMeasureHeight();
		double measuredLength = wallSideModel.getMeasureLength();
		double heightReal = wallSideModel.getMeasureHeightReal();

		WallSlopeModel slopeModel = wallSideModel.getSlopeModel();

		// Corner and knee positions of the sloped outline in model units; the top points bound the
		// straight top edge, and the bottom y values give the slope heights on each side.
		CGPoint rightBottom = slopeModel.actualCurrentRightBottomPosition();

		CGPoint rightTop = slopeModel.actualCurrentRightTopPosition();

		CGPoint rightCenter = slopeModel.actualCurrentRightCenterPosition();

		CGPoint leftBottom = slopeModel.actualCurrentLeftBottomPosition();

		CGPoint leftTop = slopeModel.actualCurrentLeftTopPosition();

		CGPoint leftCenter = slopeModel.actualCurrentLeftCenterPosition();
		// Suspensions stay in model units for the labels and become pixels further down.
		float topSuspension = (float)this.wallSideModel.getTopSuspendedSpace() ;
		float bottomSuspension = (float)this.wallSideModel.getBottomSuspendedSpace() ;

		float leftBottomY = leftBottom.y;
		float rightBottomY = rightBottom.y;


		// The ceiling icon's pixel height is used as spacing so the labels clear the icons drawn
		// at the top and bottom.
		Bitmap bmTop = getImage(R.drawable.ic_ceiling_up_plan);

		// Visible wall height. Example: measure height 2600 with suspensions 200 and 100 gives
		// 2300.
		float measureY = (float) (height - topSuspension - bottomSuspension);
		if(!isThumbNailDrawing()) {
			// The straight part of the left edge below the slope is labelled only when the left
			// bottom slope point lies below 0.
			if (leftBottom.y != 0) {
				drawMeasureValue(canvas, scaleFactor, (float) ( - bmTop.getHeight() * 0.7), (leftBottomY + measureY) / 2, measureY - leftBottomY, 0, UIRectEdge.Left, false);
			}
			// The right edge always gets this label; drawMeasureValue drops it when the length is
			// under 0.05.
			drawMeasureValue(canvas, scaleFactor, (float) (width + bmTop.getHeight() * 0.7), (measureY + rightBottomY) / 2, measureY - rightBottomY, 0, UIRectEdge.Right, false);

			// Top-edge labels share one y above the suspension and icon: the flat top between the
			// slope points, then the sloped parts left and right of it.
			drawMeasureValue(canvas, scaleFactor, (leftTop.x + rightTop.x) / 2, -topSuspension - bmTop.getHeight(), rightTop.x - leftTop.x, 0, UIRectEdge.Top, false);
			// The overall wall length uses measuredLength as its measured value. It is drawn as part of
			// an object so its text always appears.
			drawMeasureValue(canvas, scaleFactor, (float) ((width) / 2), (float) ((height + bmTop.getHeight() - topSuspension + 75)), (float) width, measuredLength, UIRectEdge.Bottom, true);
		
			drawMeasureValue(canvas, scaleFactor, (leftTop.x) / 2, -topSuspension - bmTop.getHeight(), leftTop.x, 0, UIRectEdge.Top, false);
			drawMeasureValue(canvas, scaleFactor, (float) (rightTop.x + (width - rightTop.x) / 2), -topSuspension - bmTop.getHeight(), (float) (width - rightTop.x), 0, UIRectEdge.Top, false);
			
			// Slope heights on each side, labelled from the wall top down to the bottom slope
			// point.
			drawMeasureValue(canvas, scaleFactor, (float) ( - bmTop.getHeight() * 0.7), leftBottom.y / 2, leftBottom.y, 0, UIRectEdge.Left, false);
			
			drawMeasureValue(canvas, scaleFactor, (float) (width + bmTop.getHeight() * 0.7), rightBottom.y / 2, rightBottom.y, 0, UIRectEdge.Right, false);
			// The overall height label sits two icon heights left of the wall, with the real
			// height as its measured value and its text always shown.
			drawMeasureValue(canvas, scaleFactor, (float) (-bmTop.getHeight() * 2), (float) (height / 2) - topSuspension, height, heightReal, UIRectEdge.Left, true);
			// Suspension labels pass the same number as display and measured value, so they never
			// gain a bracketed second value but are coloured as measured when above 0.
			drawMeasureValue(canvas, scaleFactor, (float) (width + bmTop.getHeight() * 0.7), (-topSuspension) / 2, (topSuspension), topSuspension, UIRectEdge.Right, false);
			drawMeasureValue(canvas, scaleFactor, (float) (width + bmTop.getHeight() * 0.7), (float) (height - bottomSuspension / 2) - topSuspension, bottomSuspension, bottomSuspension, UIRectEdge.Right, false);
		}
		
		// Square ends and bevelled corners for the wall shapes that follow.
		paintStroke.setStrokeWidth(1);
		paintStroke.setStrokeCap(Paint.Cap.BUTT);
		paintStroke.setStrokeJoin(Paint.Join.BEVEL);
		// rect now holds the whole wall size in pixels, suspensions included.
		MathUtils.CGRectMake(rect, 0, 0,
				(float) (width * scaleFactor),
				(float) (scaleFactor * height));

		// Slope positions converted to pixels; the polygons below are built from these.
		CGPoint scaledRightBottom = CGPoint.Make(rightBottom.x * scaleFactor, rightBottom.y * scaleFactor);
		CGPoint scaledRightTop = CGPoint.Make(rightTop.x * scaleFactor, rightTop.y * scaleFactor);
		CGPoint scaledRightCenter = CGPoint.Make(rightCenter.x * scaleFactor, rightCenter.y * scaleFactor);
		CGPoint scaledLeftBottom = CGPoint.Make(leftBottom.x * scaleFactor, leftBottom.y * scaleFactor);
		CGPoint scaledLeftTop = CGPoint.Make(leftTop.x * scaleFactor, leftTop.y * scaleFactor);
		CGPoint scaledLeftCenter = CGPoint.Make(leftCenter.x * scaleFactor, leftCenter.y * scaleFactor);
		// From here on both suspensions are pixels.
		topSuspension *= scaleFactor;
		bottomSuspension *= scaleFactor;

		// Light gray trapezoid 7 px high over the full wall top, with its upper edge inset 10 px
		// at both ends.
		wallPath.rewind();
		wallPath.moveTo(0, -topSuspension);
		wallPath.lineTo(10, -topSuspension - 7);
		wallPath.lineTo((float) (width * scaleFactor - 10),
				-topSuspension - 7);
		wallPath.lineTo((float) (width * scaleFactor), -topSuspension);
		wallPath.close();
		paintFill.setColor(Color.rgb(216, 216, 216));
		if (isThumbNailDrawn())
			canvas.drawPath(wallPath, paintFill);

		// Upper side of the wall
		wallPath.rewind();
		// Blue-gray trapezoid over the flat top segment between the two top slope points, drawn
		// over the gray band.
		wallPath.moveTo(scaledLeftTop.x, scaledLeftTop.y - topSuspension);
		wallPath.lineTo(scaledLeftTop.x + 10,
				-7 - topSuspension);
		wallPath.lineTo(scaledRightTop.x - 10,
				-7 - topSuspension);
		wallPath.lineTo(scaledRightTop.x, -topSuspension);
		wallPath.close();
		paintFill.setColor(Color.rgb(192, 209, 220));
		if (isThumbNailDrawn())
			canvas.drawPath(wallPath, paintFill);

		// Make the rect of this
		wallPath.rewind();
		// Full wall rectangle from the top of the suspension down, used for the background fill
		// and, in thumbnails, an outline.
		wallPath.addRect(MathUtils.CGRectMake(0, -topSuspension,
				rect.width(), rect.height()), Path.Direction.CW);

		// Fill the wall surface
		if (!isThumbNailDrawing()) {
			// On screen the wall background is a pale tint; thumbnails use white and an outline.
			paintFill.setColor(Color.rgb(240, 241, 246));
			if (isThumbNailDrawn())
				canvas.drawPath(wallPath, paintFill);
		}
		else
		{
			// Thumbnail outline: 10 px for a wall length up to 10000 in the layout snapshot, 20 px
			// above it.
			paintFill.setColor(Color.WHITE);
			if (isThumbNailDrawn())
				canvas.drawPath(wallPath, paintFill);
			if(wallLength <= 10000) {
				paintStroke.setStrokeWidth(10);
			}
			else {
				paintStroke.setStrokeWidth(20);
			}
			if (isThumbNailDrawn())
				canvas.drawPath(wallPath, paintStroke);
		}
		// Now draw the wall
		wallPath.rewind();
		// The wall polygon runs left bottom, left centre, left top, right top, right centre, right
		// bottom, then along the visible bottom edge back to x 0; the shape between the slope
		// points and the top corners is left out.
		wallPath.moveTo(scaledLeftBottom.x, scaledLeftBottom.y);
		wallPath.lineTo(scaledLeftCenter.x, scaledLeftCenter.y);
		wallPath.lineTo(scaledLeftTop.x, scaledLeftTop.y);
		wallPath.lineTo(scaledRightTop.x, scaledRightTop.y);
		wallPath.lineTo(scaledRightCenter.x, scaledRightCenter.y);
		wallPath.lineTo(scaledRightBottom.x, scaledRightBottom.y);
		wallPath.lineTo((float) (width * scaleFactor), (float) (height
				* scaleFactor - topSuspension - bottomSuspension));
		wallPath.lineTo(0, (float) (height * scaleFactor
				- topSuspension - bottomSuspension));
		wallPath.close();

		// The polygon is filled white over the background rectangle, so the parts cut by slopes
		// keep the background tint.
		paintFill.setColor(Color.WHITE);
		if (isThumbNailDrawn())
			canvas.drawPath(wallPath, paintFill);

		// Draw the left and right hand missing parts
		double dist = wallSideModel.getWallSideLeftOffset()
				- wallSideModel.getWallSideLeftOffset2();
		if (dist > 0.01) {
			paintStroke.setColor(Color.argb(128, 80, 80, 80));
			paintStroke.setStrokeWidth(0.5f);
			paintStroke.setPathEffect(dashPathEffect);
			if (isThumbNailDrawn())
				canvas.drawLine((float) (scaleFactor * dist), 0,
						(float) (scaleFactor * dist), (float) (scaleFactor
								* height - topSuspension - bottomSuspension),
						paintStroke);
			paintStroke.setPathEffect(null);
		}

		// The right side mirrors this, measured inward from the wall end.
		dist = wallSideModel.getWallSideRightOffset()
				- wallSideModel.getWallSideRightOffset2();
		if (dist > 0.01) {
			paintStroke.setPathEffect(dashPathEffect);
			paintStroke.setColor(Color.argb(128, 80, 80, 80));
			paintStroke.setStrokeWidth(0.5f);
			if (isThumbNailDrawn())
				canvas.drawLine((float) (scaleFactor * (width - dist)), 0,
						(float) ((width - dist) * scaleFactor), (float) (scaleFactor
								* height - topSuspension - bottomSuspension),
						paintStroke);
			paintStroke.setPathEffect(null);
		}

		// Top slice of wall
		if (topSuspension > 0) {
			// With a top suspension, a dashed line at y 0 marks where the suspended band ends and
			// the visible wall begins.
			paintStroke.setPathEffect(dashPathEffect);
			paintStroke.setColor(0x80505050);
			paintStroke.setStrokeWidth(1);
			if (isThumbNailDrawn())
				canvas.drawLine(0, 0, (float) (scaleFactor * width), 0, paintStroke);
			paintStroke.setPathEffect(null);
		}

		// The save/restore pair leaves the canvas unchanged; only the square cap and miter join
		// set between them stay on paintStroke for the outline.
		canvas.save();

		paintStroke.setStrokeCap(Paint.Cap.SQUARE);
		paintStroke.setStrokeJoin(Paint.Join.MITER);

		canvas.restore();

		// Draw the wall outline
		paintStroke.setStrokeWidth(1f);
		// The polygon is outlined in LENGTH_COLOR; it is rebuilt unchanged later to serve as the
		// clip.
		paintStroke.setColor(LENGTH_COLOR);
		if (isThumbNailDrawn())
			canvas.drawPath(wallPath, paintStroke);

		// Reference position of the right centre point, in its own unscaled coordinates, used for
		// the right-side guide tests.
		CGPoint rightSideThumb = slopeModel.getRightCenterPoint().getReferencePositionToEdge();
		float right = (float) width * scaleFactor;

		if(actionMode == WallActionMode.Select) {
			// A thin line from the top-left corner to the left centre point is drawn when the
			// point's x and y differ by less than 5 px. Example: (30, 32) qualifies, (30, 40) does
			// not.
			if(scaledLeftCenter.x - 5 < scaledLeftCenter.y && scaledLeftCenter.x + 5 > scaledLeftCenter.y) {
				paintStroke.setColor(0x80505050);
				paintStroke.setStrokeWidth(0.5f);
				if (isThumbNailDrawn())
					canvas.drawLine(	0, 0, scaledLeftCenter.x,scaledLeftCenter.y, paintStroke);
				paintStroke.setPathEffect(null);
			}
			// The right-side test compares the x and y of the unscaled reference position with the
			// same 5-unit tolerance, then draws from the top-right corner.
			if(rightSideThumb.x - 5 < rightSideThumb.y && rightSideThumb.x + 5> rightSideThumb.y) {
				paintStroke.setColor(0x80505050);
				paintStroke.setStrokeWidth(0.5f);
				if (isThumbNailDrawn())
					canvas.drawLine(right, 0, scaledRightCenter.x,scaledRightCenter.y, paintStroke);
				paintStroke.setPathEffect(null);
			}
		}
		if(actionMode == WallActionMode.Select) {
			// The guide runs at 45 degrees and is twice singleAxisLen long on each axis.
			float singleAxisLen = 100 * scaleFactor;
			float ratio = 0.5f;
			float guideLength = singleAxisLen /ratio ;
			// With an unmoved left centre point and a wall taller than 300 units plus the
			// suspensions, a dotted 45° guide is drawn. Example: scale 0.2 gives singleAxisLen 20
			// and guideLength 40, so the guide runs from (0, 40) to (40, 0).
			if (MathUtils.CGPointEqualToPoint(CGPoint.Make(0,0), scaledLeftCenter) && height > 300 + ((topSuspension + bottomSuspension) /scaleFactor) ) {
				paintStroke.setColor(LENGTH_COLOR);
				paintStroke.setStrokeWidth(0.5f);
				paintStroke.setPathEffect(dashPathEffectLinePattern);
				if(isThumbNailDrawn()) {
					canvas.drawLine(0, guideLength, guideLength, 0, paintStroke);
				}
				paintStroke.setPathEffect(null);
			}

			// Mirror of the left guide: from (right, guideLength) to (right - guideLength, 0) when
			// the right centre point's reference position is the origin.
			if (MathUtils.CGPointEqualToPoint(CGPoint.Make(0,0), rightSideThumb) && height > 300 + ((topSuspension + bottomSuspension) /scaleFactor) ) {
				paintStroke.setColor(LENGTH_COLOR);
				paintStroke.setStrokeWidth(0.5f);
				paintStroke.setPathEffect(dashPathEffectLinePattern);
				if(isThumbNailDrawn()) {
					canvas.drawLine(right, guideLength, right - guideLength, 0, paintStroke);
				}
				paintStroke.setPathEffect(null);
			}

		}

		paintStroke.setColor(ContextCompat.getColor(getContext(), R.color.boschBlueColor));
		// Reloads the cached ceiling icon into the local bitmap declared earlier, used for the
		// icon bounds and the side caption box.
		bmTop = getImage(R.drawable.ic_ceiling_up_plan);
		String sideSelectText = getResources().getString(R.string.select_side_1);
		// The top icon is centred on the wall's middle, using its height for the half width, and
		// straddles the top edge with a quarter of its height above it.
		RectF mBoundsTop = (MathUtils.CGRectMake((float) (scaleFactor * width / 2) - bmTop.getHeight() / 2f, -topSuspension - bmTop.getHeight() / 4f, bmTop.getWidth(), bmTop.getHeight()));
		Bitmap bmBottom = getImage(R.drawable.ic_ceiling_down_plan);
		// The bottom icon is a square of its height placed so that three quarters of it lie above
		// the bottom of the full wall.
		RectF mBoundsBottom = (MathUtils.CGRectMake((float) (scaleFactor * width / 2) - bmBottom.getHeight() / 2f, (scaleFactor * height) - (bmBottom.getHeight() * 3 / 4f) - topSuspension, bmBottom.getHeight(), bmBottom.getHeight()));
		
		// The picture folder is created if missing before any texture file is read from it.
		if (!pictureFolder.exists())
			pictureFolder.mkdir();

		
		// The polygon is rebuilt and used as the clip, so the texture and objects cannot spill
		// outside the sloped outline.
		wallPath.rewind();
		wallPath.moveTo(scaledLeftBottom.x, scaledLeftBottom.y);
		wallPath.lineTo(scaledLeftCenter.x, scaledLeftCenter.y);
		wallPath.lineTo(scaledLeftTop.x, scaledLeftTop.y);
		wallPath.lineTo(scaledRightTop.x, scaledRightTop.y);
		wallPath.lineTo(scaledRightCenter.x, scaledRightCenter.y);
		wallPath.lineTo(scaledRightBottom.x, scaledRightBottom.y);
		wallPath.lineTo((float) (width * scaleFactor), (float) (scaleFactor
				* height - topSuspension - bottomSuspension));
		wallPath.lineTo(0, (float) (scaleFactor * height
				- topSuspension - bottomSuspension));
		wallPath.close();
		paintStroke.setStrokeWidth(5);

		wallPath.close();
		canvas.save();
		canvas.clipPath(wallPath);

		// Draw texture (if present)
		boolean isTextureAvailable= wallSideModel.getWallSide() == WallSideSelection.First ?
				wallSideModel.getWall().getWallTextureImageName1() != null :
				wallSideModel.getWall().getWallTextureImageName2() != null;
		// A non-null texture name already makes object fills translucent, but a file is only
		// loaded for a non-empty name.
		if (isTextureAvailable &&
				(wallSideModel.getWallSide() == WallSideSelection.First ?
						!wallSideModel.getWall().getWallTextureImageName1().isEmpty() :
						!wallSideModel.getWall().getWallTextureImageName2().isEmpty())) {
			String imageName = wallSideModel.getWallSide() == WallSideSelection.First ?
					wallSideModel.getWall().getWallTextureImageName1() :
					wallSideModel.getWall().getWallTextureImageName2();
			try {
				Bitmap originalBitmap;
				// PDF export reads the texture at reduced size through readBitmap; screen drawing
				// decodes the full file.
				if(isPdfExport())
					originalBitmap = readBitmap(new File(pictureFolder.getPath() + "/" + imageName));
				else
					originalBitmap = BitmapFactory.decodeFile(pictureFolder.getPath() + "/" + imageName);
				if (originalBitmap != null) {
					// The texture is stretched to the whole wall including suspensions and drawn
					// from the top of the suspension, so it covers the same area as the background
					// rectangle.
					Bitmap image = Bitmap.createScaledBitmap(originalBitmap, (int) (width * scaleFactor),
							(int) (height * scaleFactor), true);
					// The decoded source is recycled right after scaling; the scaled copy is
					// recycled only after it has been drawn.
					originalBitmap.recycle();
					if(image != null)
						image.setHasAlpha(true);
					alphaPaint.reset();
					if (!isThumbNailDrawing() && isThumbNailDrawn()) {
						canvas.drawBitmap(image, 0, -topSuspension, alphaPaint);
						image.recycle();
					}
				}
			} catch (OutOfMemoryError e) {
				// An out-of-memory failure skips the texture bitmap, and the rest of the wall is
				// drawn anyway.
				e.printStackTrace();
			}
			// A white veil at alpha 80 lies over the textured area, even when the file could not
			// be read.
			paintFill.setColor(Color.WHITE);
			paintFill.setAlpha(80);
			if(isThumbNailDrawn())
				canvas.drawPath(wallPath, paintFill);
		}

		// Draw each object, the selected one last
		for (ObjectModel o : wallSideModel.getWall().getAllObjects()) {
			if (o != selectedObject)
				drawObject(o, canvas, scaleFactor, isTextureAvailable);
		}
		// Drawing the selected object after the loop puts it above every other object.
		if (selectedObject != null)
			drawObject(selectedObject, canvas, scaleFactor, isTextureAvailable);

		// Removes the polygon clip, so the outline and overlays below can reach outside the wall
		// shape.
		canvas.restore();

		// Draw the outline of the center segment
		paintStroke.setColor(Color.BLACK);
		paintStroke.setStrokeWidth(1);
		if (isThumbNailDrawn())
			canvas.drawPath(wallPath, paintStroke);

		if (actionMode == WallActionMode.Texture) {
			// Draw photo camera icon
			Bitmap bmCam = getImage(R.drawable.ic_card_camera);
			// The camera icon is a 100 px square centred on the middle of the visible wall, not
			// scaled with the wall.
			RectF mBoundsCamera = MathUtils.CGRectMake(scaleFactor * width / 2 - 50,
					(scaleFactor * height) / 2 - topSuspension - 50, 100, 100);
			mBoundsCamera.inset(0.2f, 0.2f);
			if (isThumbNailDrawn())
				canvas.drawBitmap(bmCam, null, mBoundsCamera, null);

			// Draw rect
			paintStroke.setStrokeWidth(2f);
			paintStroke.setColor(SELECTED_COLOR);
			if (isThumbNailDrawn())
				canvas.drawPath(wallPath, paintStroke);
		}

		if(!isThumbNailDrawing()) {
			paintText.reset();
			paintText.setColor(Color.LTGRAY);
			// Caption size is 1.5 times the 104-unit base text size. Example: at scale 0.2 that is
			// 31.2 px.
			paintText.setTextSize((scaleFactor * 104) * 1.5f);
			paintText.setStrokeWidth(3);
			// The caption's left edge is estimated from its character count, 75 units per
			// character (80 beyond 8 characters). Example: scale 0.2, width 4000 and 6 characters
			// give 400 - 45 = 355 px.
			double sideSelectTextPaddingLeft = scaleFactor * width / 2 - scaleFactor * 75 * sideSelectText.length() / 2;
			if (sideSelectText.length() > 8) {
				sideSelectTextPaddingLeft = scaleFactor * width / 2 - scaleFactor * 80 * sideSelectText.length() / 2;
			}
			int wallSideTextMarginTop = getResources().getInteger(R.integer.wallsidetext_margintop);
			// In export drawing the caption moves closer to the wall with a quarter of the top
			// margin and quadruples its base size when the ratio is 100 or more.
			if(exportSettings!=null && isThumbNailDrawn()&& !isThumbNailDrawing()) {
				if (getPDFConstantScaleRatio() >= 100.0F) {
					paintText.setTextSize((scaleFactor * 104) * 4f);
				}
				wallSideTextMarginTop = getResources().getInteger(R.integer.wallsidetext_margintop) / 4;
			}
			// Box whose centre positions the caption text; its width is the character count in
			// pixels.
			RectF mBoundsb = MathUtils.CGRectMake((float) sideSelectTextPaddingLeft,
					(-topSuspension - bmTop.getHeight() / 4f), sideSelectText.length(), bmTop.getHeight());

			// The side caption is drawn only for a wall side without a plan, choosing the first-
			// or second-side text.
			if (getWallSideModel().getPlan() == null) {
				if (getWallSideModel().getWallSide().equals(WallSideSelection.First)) {
					canvas.drawText(getResources().getString(R.string.select_side_1), mBoundsb.centerX(), mBoundsb.centerY() + Screen.dip2px(wallSideTextMarginTop), paintText);
				} else {
					canvas.drawText(getResources().getString(R.string.select_side_2), mBoundsb.centerX(), mBoundsb.centerY() + Screen.dip2px(wallSideTextMarginTop), paintText);
				}
			}
		}
		if(actionMode == WallActionMode.Select) {
			drawSlopePoints(canvas, paintStroke);
		}
		if(canDragForHeightAdjustment) {
			// A straight line from the wall's top-left to its top-right corner at the suspension
			// edge, stroked 5 px.
			topDragPath.reset();
			topDragPath.moveTo(0, -topSuspension);
			topDragPath.lineTo(scaleFactor * (float) width, -topSuspension);

			topDragPath.close();
			paintStroke.setColor(0x800096FF);
			paintStroke.setStrokeWidth(5);
			paintStroke.setAlpha(255);
			if (isThumbNailDrawn())
				canvas.drawPath(topDragPath, paintStroke);
			paintStroke.setStrokeWidth(1f);
		}
		// Ceiling icons appear only on screen, never in export output.
		if(exportSettings==null) {
			canvas.drawBitmap(bmTop, null, mBoundsTop, null);
			canvas.drawBitmap(bmBottom, null, mBoundsBottom, null);
		}

		// Full wall rectangle, suspensions included and slopes ignored, used as the clip for all
		// note drawing until the restore marked for it.
		oldWallPath.reset();
		oldWallPath.rewind();
		oldWallPath.moveTo(0,-topSuspension);
		oldWallPath.lineTo((float) width * scaleFactor,-topSuspension);
		oldWallPath.lineTo((float) width * scaleFactor, (float) (height * scaleFactor - topSuspension));
		
		oldWallPath.lineTo(0, (float) (height * scaleFactor - topSuspension));
		canvas.save();
		canvas.clipPath(oldWallPath);

		// Draw text box notes and note badges for export
		if(exportSettings != null) {
			// Outside thumbnail drawing only text boxes are drawn: notes of exported types are
			// skipped early, and notes of other types reach no drawing code either.
			for (NoteModel note : wallSideModel.getWall().getAllNotes()) {
				if (note.getWallSide() != wallSideModel.getWallSide()) {
					continue;
				}
				CGPoint point = wallSideModel.positionOfNotes(note.getPosition());
				int thumwidth = 0;
				if (!isThumbNailDrawing()) {
					thumwidth = getMeasuredHeight();
					if (note.getNoteType() == NoteType.Image && exportSettings.isExportPictures()) {
						continue;
					} else if (note.getNoteType() == NoteType.Todos && exportSettings.isExportTodos()) {
						continue;
					} else if (note.getNoteType() == NoteType.Text && exportSettings.isExportNotes()) {
						continue;
					}
					if (note.getNoteType() == NoteType.TextBox) {
						String text = "";
						if (note.getNoteTextBoxElements() != null && note.getNoteTextBoxElements().size() > 0) {
							text = note.getNoteTextBoxElements().get(0).getText();
						}
						// pt is the note centre in pixels; original_pt_center keeps the stored
						// model position for the model-unit bounds.
						float pt[] = {point.x * scaleFactor, point.y * scaleFactor};
						float original_pt_center[] = {note.getPosition().x, note.getPosition().y};

						canvas.save();
						textLabelPaint.setTextSize(text_lbl_text_size);

						if (textBounds != null) {
							textBounds.setEmpty();
						}
						textLabelPaint.getTextBounds(text, 0, text.length(), textBounds);

						if (mBounds != null) {
							mBounds.setEmpty();
							if (originalNoteBounds != null) {
								originalNoteBounds.setEmpty();
								// Example: text 60x20 px at scale 0.2 with padding p gives a model
								// box from x - 150 - p to x + 150 + p; the padding is added in
								// pixels without scaling.
								originalNoteBounds.top = original_pt_center[1] - (textBounds.height() / (scaleFactor * 2)) - textbox_padding_vert;
								originalNoteBounds.left = original_pt_center[0] - (textBounds.width() / (scaleFactor * 2)) - textbox_padding_hori;
								originalNoteBounds.bottom = original_pt_center[1] + (textBounds.height() / (scaleFactor * 2)) + textbox_padding_vert;
								originalNoteBounds.right = original_pt_center[0] + (textBounds.width() / (scaleFactor * 2)) + textbox_padding_hori;

								// Pixel box around the centre, padded on each side; only this one
								// is drawn.
								mBounds.top = pt[1] - (textBounds.height() / 2f) - textbox_padding_vert;
								mBounds.left = pt[0] - (textBounds.width() / 2f) - textbox_padding_hori;
								mBounds.bottom = pt[1] + (textBounds.height() / 2f) + textbox_padding_vert;
								mBounds.right = pt[0] + (textBounds.width() / 2f) + textbox_padding_hori;

								float[] bounds = {originalNoteBounds.left, originalNoteBounds.top, originalNoteBounds.right, originalNoteBounds.bottom};

								// The model bounds are written into the note on every draw, so
								// they follow the current text and scale.
								note.setBounds(bounds, 0, textBounds.height());
								if (!text.equals("")) {
									canvas.drawRect(mBounds, textLabelFillpaint);
								}
							}
						}
						textLabelPaint.setTextAlign(Paint.Align.CENTER);
						// The baseline is lowered by a third of the text size so the text sits
						// roughly centred in its box; an empty text draws neither box nor visible
						// text.
						canvas.drawText(text, pt[0], pt[1] + (text_lbl_text_size / 3), textLabelPaint);
						canvas.restore();
					}
				}
			}
			// Local copies are incremented per badge, so numbering restarts from the same fields
			// on each draw.
			int thumbStartIndex = getThumbStartIndex();
			int todoStartIndex = getTodoStartIndex();
			if (isThumbNailDrawing()) {
				for (NoteModel note : getThumbNotes()) {
					if (note.getWallSide() != wallSideModel.getWallSide()) {
						continue;
					}
					CGPoint point = wallSideModel.positionOfNotes(note.getPosition());
					// Badge text size comes from the view height in model units. Example: 800 px
					// at scale 0.2 gives 100.
					float badgeSize = getMeasuredHeight() / 40f / scaleFactor;
					if (note.getNoteType() == NoteType.Image && exportSettings.isExportPictures() && isNoteThumbNailDrawing()) {
						drawBadge(canvas, thumbStartIndex++, badgeSize, boschPictureNoteColor, point, Paint.Align.CENTER, note.getNoteType(), getFinishedNotes(), getFinishedTodos(), note);
					} else if (note.getNoteType() == NoteType.Todos && exportSettings.isExportTodos() && isNoteThumbNailDrawing()) {
						drawBadge(canvas, todoStartIndex++, badgeSize, boschTodoNoteColor, point, Paint.Align.CENTER, note.getNoteType(), getFinishedNotes(), getFinishedTodos(), note);
					} else if (note.getNoteType() == NoteType.Text && exportSettings.isExportNotes() && isNoteThumbNailDrawing()) {
						drawBadge(canvas, thumbStartIndex++, badgeSize, boschTextNoteColor, point, Paint.Align.CENTER, note.getNoteType(), getFinishedNotes(), getFinishedTodos(), note);
					}
					// Text boxes on the thumbnail are laid out and their bounds stored exactly as
					// in the non-thumbnail export pass.
					if (note.getNoteType() == NoteType.TextBox) {
						String text = "";
						if (note.getNoteTextBoxElements() != null && note.getNoteTextBoxElements().size() > 0) {
							text = note.getNoteTextBoxElements().get(0).getText();
						}
						float pt[] = {point.x * scaleFactor, point.y * scaleFactor};
						float original_pt_center[] = {note.getPosition().x, note.getPosition().y};

						canvas.save();
						textLabelPaint.setTextSize(text_lbl_text_size);

						if (textBounds != null) {
							textBounds.setEmpty();
						}
						textLabelPaint.getTextBounds(text, 0, text.length(), textBounds);

						if (mBounds != null) {
							mBounds.setEmpty();
							if (originalNoteBounds != null) {
								originalNoteBounds.setEmpty();
								originalNoteBounds.top = original_pt_center[1] - (textBounds.height() / (scaleFactor * 2)) - textbox_padding_vert;
								originalNoteBounds.left = original_pt_center[0] - (textBounds.width() / (scaleFactor * 2)) - textbox_padding_hori;
								originalNoteBounds.bottom = original_pt_center[1] + (textBounds.height() / (scaleFactor * 2)) + textbox_padding_vert;
								originalNoteBounds.right = original_pt_center[0] + (textBounds.width() / (scaleFactor * 2)) + textbox_padding_hori;

								mBounds.top = pt[1] - (textBounds.height() / 2f) - textbox_padding_vert;
								mBounds.left = pt[0] - (textBounds.width() / 2f) - textbox_padding_hori;
								mBounds.bottom = pt[1] + (textBounds.height() / 2f) + textbox_padding_vert;
								mBounds.right = pt[0] + (textBounds.width() / 2f) + textbox_padding_hori;

								float[] bounds = {originalNoteBounds.left, originalNoteBounds.top, originalNoteBounds.right, originalNoteBounds.bottom};

								note.setBounds(bounds, 0, textBounds.height());
								if (!text.equals("")) {
									canvas.drawRect(mBounds, textLabelFillpaint);
								}
							}
						}
						textLabelPaint.setTextAlign(Paint.Align.CENTER);
						canvas.drawText(text, pt[0], pt[1] + (text_lbl_text_size / 3), textLabelPaint);
						canvas.restore();
					}
				}
			}
		} else {
			// Screen notes are drawn as icons in pale rings, dimmed to alpha 153 in Object mode so
			// objects stand out.
			int alphaValue = 255;
			if (actionMode == WallActionMode.Object)
				alphaValue = 153;
			paintFill.setAlpha(alphaValue);
			paintStroke.setAlpha(alphaValue);
			paintStroke.setStrokeWidth(1.3f);
			paintFill.setColor(0xFFEAF2FC);
			paintFill.setAlpha(alphaValue);
			// Three passes set the stacking: text notes first, then all other icon notes above
			// them, then text boxes on top.
			for (NoteModel note : wallSideModel.getWall().getAllNotes()) {
				if (note.getWallSide() != wallSideModel.getWallSide())
					continue;
				boolean isSelected = (selectedNote == note);
				if (note.getNoteType() == NoteType.TextBox)
					continue;
				// Only text notes reach this icon code, so they always get the notes icon in its
				// active or default form.
				if (note.getNoteType() == NoteType.Text) {
					int imageNote = isSelected ? R.drawable.ic_plan_notes_active : R.drawable.ic_plan_notes_default;
					if (note.getNoteType() == NoteType.Image) {
						imageNote = isSelected ? R.drawable.ic_plan_photos_active : R.drawable.ic_plan_photos_default;
					} else if (note.getNoteType() == NoteType.Todos) {
						imageNote = isSelected ? R.drawable.ic_plan_todo_active : R.drawable.ic_plan_todo_default;
					}
					if (isSelected) {
						paintStroke.setColor(SELECTED_COLOR);
					} else {
						paintStroke.setColor(boschBlueColor);
					}
					paintStroke.setAlpha(alphaValue);
					Bitmap bmNote = getImage(imageNote);
					int noteWidth, noteHeight;
					noteWidth = noteHeight = bmNote.getHeight();
					CGPoint notePoint = wallSideModel.positionOfNotes(note.getPosition());
					float centerX = notePoint.x * scaleFactor;
					float centerY = notePoint.y * scaleFactor;
					// The icon is a square of the bitmap's height centred on the note; the ring
					// path is 5 px larger on each side before rect is shrunk back for the bitmap.
					rect.set(centerX - noteWidth / 2f,
							centerY - noteHeight / 2f,
							centerX + noteWidth / 2f,
							centerY + noteHeight / 2f);
					path.rewind();
					rect.inset(-5, -5);
					path.addOval(rect, Path.Direction.CW);
					rect.inset(5, 5);
					canvas.drawPath(path, paintFill);
					canvas.drawPath(path, paintStroke);
					canvas.drawBitmap(bmNote, null, rect, null);
				}
			}

			for (NoteModel note : wallSideModel.getWall().getAllNotes()) {
				if (note.getWallSide() != wallSideModel.getWallSide())
					continue;
				boolean isSelected = (selectedNote == note);
				if (note.getNoteType() == NoteType.TextBox || note.getNoteType() == NoteType.Text)
					continue;
				int imageNote = isSelected ? R.drawable.ic_plan_notes_active : R.drawable.ic_plan_notes_default;
				if (note.getNoteType() == NoteType.Image) {
					imageNote = isSelected ? R.drawable.ic_plan_photos_active : R.drawable.ic_plan_photos_default;
				} else if (note.getNoteType() == NoteType.Todos) {
					imageNote = isSelected ? R.drawable.ic_plan_todo_active : R.drawable.ic_plan_todo_default;
				}
				if (isSelected) {
					paintStroke.setColor(SELECTED_COLOR);
				} else {
					paintStroke.setColor(boschBlueColor);
				}
				paintStroke.setAlpha(alphaValue);
				Bitmap bmNote = getImage(imageNote);
				int noteWidth, noteHeight;
				noteWidth = noteHeight = bmNote.getHeight();
				CGPoint notePoint = wallSideModel.positionOfNotes(note.getPosition());
				float centerX = notePoint.x * scaleFactor;
				float centerY = notePoint.y * scaleFactor;
				rect.set(centerX - noteWidth / 2f,
						centerY - noteHeight / 2f,
						centerX + noteWidth / 2f,
						centerY + noteHeight / 2f);
				path.rewind();
				rect.inset(-5, -5);
				path.addOval(rect, Path.Direction.CW);
				rect.inset(5, 5);
				canvas.drawPath(path, paintFill);
				canvas.drawPath(path, paintStroke);
				canvas.drawBitmap(bmNote, null, rect, null);
			}

			// Text boxes are drawn last and get their bounds refreshed on every screen draw.
			for (NoteModel note : wallSideModel.getWall().getAllNotes()) {
				if (note.getWallSide() != wallSideModel.getWallSide())
					continue;
				NoteModel note1 = selectedNote;
				if (note.getNoteType() == NoteType.TextBox) {
					String text = "";
					if (note.getNoteTextBoxElements() != null && note.getNoteTextBoxElements().size() > 0)
						text = note.getNoteTextBoxElements().get(0).getText();
					CGPoint point = wallSideModel.positionOfNotes(note.getPosition());
					float pt[] = {point.x * scaleFactor, point.y * scaleFactor};
					float original_pt_center[] = {note.getPosition().x, note.getPosition().y};

					canvas.save();

					textLabelPaint.setTextSize(text_lbl_text_size);

					if (textBounds != null)
						textBounds.setEmpty();
					textLabelPaint.getTextBounds(text, 0, text.length(), textBounds);

					if (mBounds != null)
						mBounds.setEmpty();
					if (originalNoteBounds != null)
						originalNoteBounds.setEmpty();

					originalNoteBounds.top = original_pt_center[1] - (textBounds.height() / (scaleFactor * 2)) - textbox_padding_vert;
					originalNoteBounds.left = original_pt_center[0] - (textBounds.width() / (scaleFactor * 2)) - textbox_padding_hori;
					originalNoteBounds.bottom = original_pt_center[1] + (textBounds.height() / (scaleFactor * 2)) + textbox_padding_vert;
					originalNoteBounds.right = original_pt_center[0] + (textBounds.width() / (scaleFactor * 2)) + textbox_padding_hori;

					mBounds.top = pt[1] - (textBounds.height() / 2f) - textbox_padding_vert;
					mBounds.left = pt[0] - (textBounds.width() / 2f) - textbox_padding_hori;
					mBounds.bottom = pt[1] + (textBounds.height() / 2f) + textbox_padding_vert;
					mBounds.right = pt[0] + (textBounds.width() / 2f) + textbox_padding_hori;

					float[] bounds = {originalNoteBounds.left, originalNoteBounds.top, originalNoteBounds.right, originalNoteBounds.bottom};

					note.setBounds(bounds, 0, textBounds.height());
					if (!text.equals(""))
						canvas.drawRect(mBounds, textLabelFillpaint);

					textLabelPaint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(text, pt[0], pt[1] + (text_lbl_text_size / 3), textLabelPaint);

					canvas.restore();
				}
			}
			// The shared paints go back to full opacity so later drawing is not dimmed.
			paintFill.setAlpha(255);
			paintStroke.setAlpha(255);
		}

		canvas.restore(); // For oldWallPath
		canvas.save();
		// Draw note badges for PDF export
		if(isPdfExport() && exportSettings != null) {
			for (NoteModel note : wallSideModel.getWall().getAllNotes()) {
				if (note.getWallSide() != wallSideModel.getWallSide()) {
					continue;
				}
				CGPoint point = wallSideModel.positionOfNotes(note.getPosition());
				int thumwidth = 0;
				if (!isThumbNailDrawing()) {
					thumwidth = getMeasuredHeight();
					if (note.getNoteType() == NoteType.Image && exportSettings.isExportPictures()) {
						continue;
					} else if (note.getNoteType() == NoteType.Todos && exportSettings.isExportTodos()) {
						continue;
					} else if (note.getNoteType() == NoteType.Text && exportSettings.isExportNotes()) {
						continue;
					}

				}
			}
			// For PDF export with thumbnail drawing, badges and text boxes are drawn again with
			// the same start indices, this time outside the wall-rectangle clip.
			int thumbStartIndex = getThumbStartIndex();
			int todoStartIndex = getTodoStartIndex();
			if (isThumbNailDrawing()) {
				// thumbNotes must be non-null here.
				for (NoteModel note : getThumbNotes()) {
					if (note.getWallSide() != wallSideModel.getWallSide()) {
						continue;
					}
					CGPoint point = wallSideModel.positionOfNotes(note.getPosition());
					float badgeSize = getMeasuredHeight() / 40f / scaleFactor;
					if (note.getNoteType() == NoteType.Image && exportSettings.isExportPictures() && isNoteThumbNailDrawing()) {
						drawBadge(canvas, thumbStartIndex++, badgeSize, boschPictureNoteColor, point, Paint.Align.CENTER, note.getNoteType(), getFinishedNotes(), getFinishedTodos(), note);
					} else if (note.getNoteType() == NoteType.Todos && exportSettings.isExportTodos() && isNoteThumbNailDrawing()) {
						drawBadge(canvas, todoStartIndex++, badgeSize, boschTodoNoteColor, point, Paint.Align.CENTER, note.getNoteType(), getFinishedNotes(), getFinishedTodos(), note);
					} else if (note.getNoteType() == NoteType.Text && exportSettings.isExportNotes() && isNoteThumbNailDrawing()) {
						drawBadge(canvas, thumbStartIndex++, badgeSize, boschTextNoteColor, point, Paint.Align.CENTER, note.getNoteType(), getFinishedNotes(), getFinishedTodos(), note);
					}
					if (note.getNoteType() == NoteType.TextBox) {
						String text = "";
						if (note.getNoteTextBoxElements() != null && note.getNoteTextBoxElements().size() > 0) {
							text = note.getNoteTextBoxElements().get(0).getText();
						}
						float pt[] = {point.x * scaleFactor, point.y * scaleFactor};
						float original_pt_center[] = {note.getPosition().x, note.getPosition().y};

						canvas.save();
						textLabelPaint.setTextSize(text_lbl_text_size);

						if (textBounds != null) {
							textBounds.setEmpty();
						}
						textLabelPaint.getTextBounds(text, 0, text.length(), textBounds);

						if (mBounds != null) {
							mBounds.setEmpty();
							if (originalNoteBounds != null) {
								originalNoteBounds.setEmpty();
								originalNoteBounds.top = original_pt_center[1] - (textBounds.height() / (scaleFactor * 2)) - textbox_padding_vert;
								originalNoteBounds.left = original_pt_center[0] - (textBounds.width() / (scaleFactor * 2)) - textbox_padding_hori;
								originalNoteBounds.bottom = original_pt_center[1] + (textBounds.height() / (scaleFactor * 2)) + textbox_padding_vert;
								originalNoteBounds.right = original_pt_center[0] + (textBounds.width() / (scaleFactor * 2)) + textbox_padding_hori;

								mBounds.top = pt[1] - (textBounds.height() / 2f) - textbox_padding_vert;
								mBounds.left = pt[0] - (textBounds.width() / 2f) - textbox_padding_hori;
								mBounds.bottom = pt[1] + (textBounds.height() / 2f) + textbox_padding_vert;
								mBounds.right = pt[0] + (textBounds.width() / 2f) + textbox_padding_hori;

								float[] bounds = {originalNoteBounds.left, originalNoteBounds.top, originalNoteBounds.right, originalNoteBounds.bottom};

								note.setBounds(bounds, 0, textBounds.height());
								if (!text.equals("")) {
									canvas.drawRect(mBounds, textLabelFillpaint);
								}
							}
						}
						textLabelPaint.setTextAlign(Paint.Align.CENTER);
						canvas.drawText(text, pt[0], pt[1] + (text_lbl_text_size / 3), textLabelPaint);
						canvas.restore();
					}
				}
			}
	}
	}

	private void drawBadge(Canvas canvas, int nr, final float textSize,
			 int color, CGPoint point, Paint.Align align, NoteType noteType,List<NoteModel> finishedNotes, List<NoteModel> finishedTodos, NoteModel note) {
		// The number is formatted with the app's locale, so the digits follow that locale.
		String text = String.format(AbstractBaseActivity.getLocale(), "%d", nr);
		final TextPaint badgePaintFont = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		badgePaintFont.setTextAlign(Paint.Align.CENTER);
		paintStroke.setColor(Color.WHITE);
		int size;
		int xShift;
		// Numbers of two or more digits get a 200 px rhombus shifted 90 px, single digits a 170 px
		// rhombus shifted 70 px.
		if(text.length()>1){
			size = 200;
			xShift = 90;
		}
		else{
			size = 170;
			xShift = 70;
		}
		// Attached walls use a fixed 50 px square at the note point, a number at size 15 offset by
		// (16, 20), and the rhombus offset from the text-derived box.
		if(!isPDFForUnAttachedWall()) {
			badgePaintFont.setTextSize(textSize);
			badgePaintFont.setColor(Color.WHITE);
			float widthText = badgePaintFont.measureText(text);
			float x = (float) (0);
			float newTextSize = textSize;
			// Example: textSize 100 and a measured text width of 40 give 50 > 40, so x is 100 and
			// newTextSize 50; a wider text of 70 gives x = 70 + 50 = 120.
			if (textSize / 2 > widthText) {
				x = textSize;
				newTextSize = textSize / 2;
			} else {
				newTextSize = textSize / 2;
				x = widthText + newTextSize;
			}
			float pt[] = {point.x*scaleFactor, point.y*scaleFactor};
			// The square's top-left corner is the note point, so the badge extends right and down
			// from it.
			MathUtils.CGRectMake(rect, pt[0], pt[1],
					50, 50);

			paintFill.setColor(color);
			paintFill.setStrokeWidth(2);
			if(noteType == NoteType.Todos) {
				if(finishedTodos.contains(note)) {
					canvas.drawRect(rect,paintFill);
				} else {
					canvas.drawRect(rect,paintFillGray);
				}
			}
			else{
				if(finishedNotes.contains(note)) {
					// The rhombus centre is the text box's left edge plus the shift, and its top
					// plus 70.
					drawRhombus(canvas,paintFill, (int)(pt[0]-x/2) + xShift,(int)(pt[1]-newTextSize)+70, size);
				}
				else{
					drawRhombus(canvas,paintFillGray, (int)(pt[0]-x/2) + xShift,(int)(pt[1]-newTextSize)+70, size);
				}

			}
			canvas.save();
			// On attached walls the number is always drawn at size 15, whichever way the thumbnail
			// flag is set.
			badgePaintFont.setTextSize(15);
			if(!isThumbNailDrawing())
				canvas.drawText(text, pt[0]+16,pt[1]+20,badgePaintFont);
			else
				canvas.drawText(text, pt[0]+16,pt[1]+20,badgePaintFont);
			canvas.restore();
		}
		else{
			// On unattached walls the badge box is x wide and textSize high, centred horizontally
			// on the point and starting newTextSize above it.
			badgePaintFont.setTextSize(textSize);
			badgePaintFont.setColor(Color.WHITE);
			float widthText = badgePaintFont.measureText(text);
			float x = (float) (0);
			float newTextSize = textSize;
			if (textSize / 2 > widthText) {
				x = textSize;
				newTextSize = textSize / 2;
			} else {
				newTextSize = textSize / 2;
				x = widthText + newTextSize;
			}
			float pt[] = {point.x*scaleFactor, point.y*scaleFactor};
			// Example from above: textSize 100 and x 100 give a 100x100 box from (pt.x - 50, pt.y
			// - 50).
			MathUtils.CGRectMake(rect,pt[0] - x / 2, pt[1] - newTextSize,
					x, textSize);

			paintFill.setColor(color);
			paintFill.setStrokeWidth(2);
			if(noteType == NoteType.Todos) {
				if(finishedTodos.contains(note)) {
					canvas.drawRect(rect,paintFill);
				} else {
					canvas.drawRect(rect,paintFillGray);
				}
			}
			else{
				if(finishedNotes.contains(note)) {
					drawRhombus(canvas,paintFill, (int)(pt[0]-x/2) + xShift,(int)(pt[1]-newTextSize)+70, size);
				}
				else{
					drawRhombus(canvas,paintFillGray, (int)(pt[0]-x/2) + xShift,(int)(pt[1]-newTextSize)+70, size);
				}

			}
			canvas.save();
			// The number keeps the full badge text size and is centred on the point with its
			// baseline 0.4 text sizes below.
			canvas.drawText(text, pt[0],pt[1] + textSize*0.8f/2,badgePaintFont);
			canvas.restore();
		}
	}
	/**
	 * Builds a diamond centred on (x, y) whose diagonals are size pixels long, halved by integer
	 * division. Example: 170 gives corners 85 px from the centre.
	 */
	private void drawRhombus(Canvas canvas, Paint paint, int x, int y, int size) {
		int newSize = size/2;
		Path path = new Path();
		path.moveTo(x,y+newSize);
		path.lineTo(x-newSize,y);
		path.lineTo(x,y-newSize);
		path.lineTo(x+newSize,y);
		path.lineTo(x,y+newSize);
		path.close();
		canvas.drawPath(path, paint);
	}
	/**
	 * The view context must be an Activity; the redraw is posted to its UI thread, whichever
	 * thread sends the notification.
	 */
	@Override
	public void onSettingsChanged(AppSettings settings) {
		// refresh the surface
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	/**
	 * Every measure pass recomputes the scale from the new measured height; the translation is
	 * only kept when the wall dimensions are unchanged.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		updateScreenScale(false);
	}

	/**
	 * Sets scaleFactor from the measured height and, when the wall dimensions or top suspension
	 * changed or no vertical translation exists yet, recomputes the translation that centres a
	 * narrow wall and keeps the ceiling clear. With isForSuspension only the vertical part
	 * changes, without invalidating.
	 */
	public void updateScreenScale(boolean isForSuspension) {
		int height = getMeasuredHeight();
		if (height > 0 && wallSideModel != null) {
			double realHeight = wallSideModel.getMeasureHeight();
			double realLength = wallSideModel.getMeasureLength();
			double suspension = wallSideModel.getTopSuspendedSpace();
			// Divisors are 750 (landscape) and 975 (portrait) on tablets, 400 and 800 on phones,
			// times 0.2. Example: a phone in portrait 1600 px high gets 0.4.
			if (DeviceUtils.isTablet(getContext())) {
				if(DeviceUtils.isLandscape(getContext())) {
					scaleFactor = (height/750.0f)*0.20f;
				} else {
					scaleFactor = (height/975.0f)*0.20f;
				}

			} else {
				if(DeviceUtils.isLandscape(getContext())) {
					scaleFactor = (height/400.0f)*0.20f;
				} else {
					scaleFactor = (height/800.0f)*0.20f;
				}
			}
			// scaleFactor is already updated before this check; only the translation keeps its old
			// value when it is set and the relevant snapshot values still match.
			if ((translation.getHeight() != 0) && (!isForSuspension && wallHeight == realHeight && wallLength == realLength)
					||
					(translation.getHeight() != 0) && (isForSuspension && wallHeight == realHeight && wallTopSuspenion == suspension && wallLength == realLength)) {
				return;
			}

			// The snapshot is stored before the offsets are computed, so onDraw sees a match from
			// now on.
			wallHeight = realHeight;
			wallLength = realLength;
        	wallTopSuspenion = suspension;

			// The horizontal margin is 650 units on each side; a wall narrower than the space
			// between the margins is centred. Example: scale 0.4 gives 260 px; a 1080 px view
			// leaves 560 px, and a 1000-unit wall (400 px) moves right by 80 to 340.
			int xOff = (int) (650.0f * scaleFactor);
			float viewXSpace = getMeasuredWidth() - (xOff * 2);
			float wallLengthScaled = (float) (wallSideModel.getWallSideLength() * scaleFactor);
			if (wallLengthScaled < viewXSpace) {
				xOff += (viewXSpace - wallLengthScaled) / 2f;
			}
			// Vertical reserve below the wall in model units per device form and orientation,
			// scaled to pixels.
			float yOff = 0;
			if (!DeviceUtils.isTablet(getContext())) {
				if(DeviceUtils.isLandscape(getContext())) {
					yOff = 300.0f * scaleFactor;
				} else {
					yOff = 900.0f * scaleFactor;
				}

			} else {
				if(DeviceUtils.isLandscape(getContext())) {
					yOff = 800.0f * scaleFactor;
				} else {
					yOff = 850.0f * scaleFactor;
				}
			}
			// Example: scale 0.4, height 1600, wall height 2600, phone portrait: requiredHeight is
			// 1040 + 360 = 1400, so with no suspension the top offset is max(240 - 20, 1600 -
			// 1400) = 220.
			double requiredHeight = (getWallSideModel().getMeasureHeight() * scaleFactor) + yOff;
			// The full update goes through setTranslation, which also invalidates; the
			// suspension-only update writes the height without a redraw.
			if (!isForSuspension) {
					setTranslation(xOff, (float) Math.max((600.0f * scaleFactor) - 20 + (Math.abs(getWallSideModel().getTopSuspendedSpace())
									* scaleFactor),
							height - requiredHeight + (Math.abs(getWallSideModel().getTopSuspendedSpace())
									* scaleFactor)));

			} else {
				// The suspension is added as its absolute value, pushing the wall down far enough
				// that the suspended band above it stays on screen.
				translation.setHeight((float) Math.max((600.0f * scaleFactor) - 20 + (Math.abs(getWallSideModel().getTopSuspendedSpace()) *
								scaleFactor),
						height - requiredHeight + (Math.abs(getWallSideModel().getTopSuspendedSpace()) * scaleFactor)));
			}
		}
	}

	/**
	 * Maps a view pixel to model units by removing the translation and dividing by scaleFactor;
	 * the argument is changed in place and a new point with the same values is returned. Example:
	 * translation (340, 220), scale 0.4 and pixel (540, 420) give (500, 500).
	 */
	CGPoint convertToPoint(CGPoint point) {
		point.x = (float) ((point.x - translation.getWidth()) / scaleFactor);
		point.y = (float) ((point.y - translation.getHeight()) / scaleFactor);

		return CGPoint.Make(point.x, point.y);
	}
}
