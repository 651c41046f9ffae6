/*
 * Draws its image as a circle inside a border ring. onMeasure works out the size and keeps the
 * inner size, without the border on either side. onDraw scales the drawable's bitmap to the whole
 * canvas, uses it as a shader, and paints a larger border circle first with the image circle over
 * it. The drawable has to be a BitmapDrawable, and only the measured width sets the circle size.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.ptmt.thermal.R;

public class NotePictureCustomView extends AppCompatImageView {

    private Bitmap noteImage;
    private BitmapShader noteShader;
    private Paint notePaint;
    private Paint notePaintBorder;
    private int attachmentViewWidth;
    private int attachmentViewHeight;
    private int borderWidth = 4;

    public NotePictureCustomView(Context context) {
        super(context);
        setup();
    }

    public NotePictureCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public NotePictureCustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        notePaint = new Paint();
        notePaint.setAntiAlias(true);

        notePaintBorder = new Paint();
        // setColor also sets alpha, so a later setBorderColor replaces the 254 alpha set below
        // with the alpha of the new color.
        setBorderColor(getResources().getColor(R.color.grid_item_text_color));
        notePaintBorder.setAntiAlias(true);
        notePaintBorder.setAlpha(254);
        setLayerType(View.LAYER_TYPE_SOFTWARE, notePaintBorder);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        this.invalidate();
    }

    public void setBorderColor(int borderColor) {
        if (notePaintBorder != null)
            notePaintBorder.setColor(borderColor);

        this.invalidate();
    }

    private void loadBitmap() {
        // With no drawable, noteImage keeps the bitmap from an earlier draw, which is then drawn
        // again.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
        if (bitmapDrawable != null)
            noteImage = bitmapDrawable.getBitmap();
    }

    @Override
    public void onDraw(Canvas canvas) {
        loadBitmap();
        if (noteImage != null) {
            // The bitmap is rescaled to the canvas size on every draw before it becomes the
            // shader.
            noteShader = new BitmapShader(Bitmap.createScaledBitmap(noteImage, canvas.getWidth(), canvas.getHeight(), false),
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            notePaint.setShader(noteShader);
            // Both circles are centred at half the measured width, and the ring between them is
            // borderWidth wide. For example, width 100 and border 4 give inner width 92, centre
            // 50, border radius 46 and image radius 42.
            int circleCenter = attachmentViewWidth / 2;
            canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter + borderWidth - 4.0f,
                    notePaintBorder);
            canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, circleCenter - 4.0f, notePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = calculateImageWidth(widthMeasureSpec);
        int height = calculateImageHeight(heightMeasureSpec, widthMeasureSpec);
        // The inner size sets the circle radius in onDraw and the size used by a later non-exact
        // measure.
        attachmentViewWidth = width - (borderWidth * 2);
        attachmentViewHeight = height - (borderWidth * 2);
        setMeasuredDimension(width, height);
    }

    private int calculateImageWidth(int widthMeasureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // Without an exact spec, the previous inner width plus the border is reused; the inner
            // width is 0 before the first exact measure.
            result = attachmentViewWidth + (borderWidth * 2);
        }
        return result;
    }

    private int calculateImageHeight(int heightMeasureSpec, int widthMeasureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // As for the width, the previous inner height plus the border is reused, less the
            // 2 px added below, so repeated measures keep the same height.
            result = attachmentViewHeight + (borderWidth * 2) - 2;
        }
        // Two pixels are always added, so an exact spec of 100 gives height 102 and inner height
        // 94; a later non-exact measure gives 94 + 8 - 2 + 2 = 102 again.
        result = result + 2;
        return result;
    }
}
