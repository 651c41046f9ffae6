/*
 * Draws a text label on a Canvas: a filled, round-cornered rectangle sized to the text plus
 * padding and centered on a point, with the text centered inside, optionally turned by an angle
 * about that center. The paints and bounds are transient and built lazily, so after
 * deserialization they are rebuilt on first use. The text size and color setters clear the text
 * paint, the background setter clears the rectangle paint, and setCenter clears the bounds, so
 * each is rebuilt on the next draw.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.bosch.ptmt.thermal.model.CGPoint;

import java.io.Serializable;

class TextboxShape implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private CGPoint center = new CGPoint(0, 0);

	private float paddingLeft;
	private float paddingRight;
	private float paddingTop;
	private float paddingBottom;
	
	private int textColor;
	
	private int backgroundColor;
	/**
	 * Null selects the unrotated branch of draw; setAngle takes a primitive, so once set it cannot
	 * be cleared through it.
	 */
	private Float angle;

	private String text;
	/**
	 * Transient caches are null after deserialization and rebuilt by their getters.
	 */
	private transient RectF bounds;
	private transient Paint textPaint;
	private transient Paint rectPaint;

	private float textSize;

	public void draw(Canvas canvas) {
		// Returning here also keeps getBounds from measuring null text.
		if (text == null || text.length() == 0)
			return;
		if (angle == null) {
			canvas.drawRect(getBounds(), getRectPaint(false));
			// With center alignment x is the middle of the text; moving the baseline down by a
			// third of the size roughly centers it vertically, e.g. size 30 puts the baseline 10
			// px below center.
			canvas.drawText(text, center.x, center.y + (textSize / 3), getTextPaint());
		} else {
			canvas.save();
			canvas.rotate(angle, center.x, center.y);
			canvas.drawRect(getBounds(), getRectPaint(false));
			canvas.restore();
			// Baseline of the text, rotated around the center
			float points[] = { getBounds().left + getPaddingLeft(),
					getBounds().bottom - getPaddingBottom(),
					getBounds().right - getPaddingRight(),
					getBounds().bottom - getPaddingBottom() };
			Matrix m = new Matrix();
			m.setRotate(angle, center.x, center.y);
			m.mapPoints(points);

			Path path = new Path();
			path.moveTo(points[0], points[1]);
			path.lineTo(points[2], points[3]);
			// Drawing along the rotated baseline turns the text with the box without another
			// canvas save and restore.
			canvas.drawTextOnPath(text, path, 0, 0, getTextPaint());
		}
	}

	/**
	 * Computed once from the text's pixel bounds; e.g. text 80x20 at center (100,50) with padding
	 * 5 gives left 55, top 35, right 145, bottom 65.
	 */
	public RectF getBounds() {
		if (bounds == null) {
			Rect bounds = new Rect();
			getTextPaint().getTextBounds(text, 0, text.length(), bounds);
			this.bounds = new RectF();
			this.bounds.top = center.y - bounds.height() / 2F - paddingTop;
			this.bounds.left = center.x - bounds.width() / 2F - paddingLeft;
			this.bounds.bottom = center.y + bounds.height() / 2F + paddingBottom;
			this.bounds.right = center.x + bounds.width() / 2F + paddingRight;
		}
		return bounds;
	}

	private Paint getTextPaint() {
		if (textPaint == null) {
			textPaint = new Paint();
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(textSize);
			textPaint.setColor(textColor);
		}
		return textPaint;
	}

	/**
	 * One shared paint is built lazily, and its color and style are reset on every call, so the
	 * last call decides how it draws.
	 */
	private Paint getRectPaint(boolean isSelected) {
		if (rectPaint == null) {
			rectPaint = new Paint();
			rectPaint.setAntiAlias(true);
			rectPaint.setDither(true);
			rectPaint.setStrokeJoin(Paint.Join.ROUND);
			rectPaint.setStrokeCap(Paint.Cap.ROUND);
			// Rounds the rectangle's corners with a radius of 10.
			rectPaint.setPathEffect(new CornerPathEffect(10));
		}
		if (isSelected) {
			rectPaint.setColor(Color.RED);
			rectPaint.setStyle(Paint.Style.STROKE);
		} else {
			rectPaint.setColor(backgroundColor);
			rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		return rectPaint;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		// Dropping the paint makes the next getTextPaint apply the new size.
		this.textPaint = null;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		this.rectPaint = null;
	}

	public Float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public CGPoint getCenter() {
		return center;
	}

	public void setCenter(CGPoint center) {
		this.center = center;
		// The bounds hang on the center, so they are rebuilt on the next getBounds.
		this.bounds = null;
	}
	
	/**
	 * The same padding is applied to all four sides; the overload below splits it into vertical
	 * and horizontal.
	 */
	public void setPadding(float padding) {
		setPaddingBottom(padding);
		setPaddingLeft(padding);
		setPaddingRight(padding);
		setPaddingTop(padding);
	}
	
	public void setPadding(float paddingVertical, float paddingHorizontal) {
		setPaddingBottom(paddingVertical);
		setPaddingTop(paddingVertical);
		setPaddingLeft(paddingHorizontal);
		setPaddingRight(paddingHorizontal);
	}

	private float getPaddingLeft() {
		return paddingLeft;
	}

	private void setPaddingLeft(float paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	private float getPaddingRight() {
		return paddingRight;
	}

	private void setPaddingRight(float paddingRight) {
		this.paddingRight = paddingRight;
	}

	public float getPaddingTop() {
		return paddingTop;
	}

	private void setPaddingTop(float paddingTop) {
		this.paddingTop = paddingTop;
	}

	private float getPaddingBottom() {
		return paddingBottom;
	}

	private void setPaddingBottom(float paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public int getTextColor() {
		return textColor;
	}
	
	public void setTextColor(int color) {
		this.textColor=color;
		this.textPaint = null;
	}
	
	
}
