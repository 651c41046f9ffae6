package com.bosch.ptmt.thermal.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.bosch.ptmt.thermal.R;

/**
 * Text View with TTF Font File Support
 */
public class TextViewTTF extends AppCompatTextView {

    /**
     * Instantiates a new text view ttf.
     */
    public TextViewTTF(Context context) {
        super(context);
        // With null attrs, init returns early, so this constructor applies neither the font nor
        // the underline.
        init(context,null);
    }

    /**
     * Instantiates a new text view ttf.
     */
    public TextViewTTF(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextViewTTF(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    /**
     * Applies the icon font and, if requested by the attributes, the underline.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        // The TypedArray must be recycled; recycle is called below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewTTF);

        // The typeface is loaded from assets again for every instance.
        Typeface mytypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/lockicons.ttf");
        setTypeface(mytypeFace);
        // Reads the attribute at index 1 of R.styleable.TextViewTTF, defaulting to false.
        if (a.getBoolean(1, false)) {
            setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        a.recycle();
    }
}
