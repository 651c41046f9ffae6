/*
 * A mutable width and height pair held as doubles, with a factory, copying, and construction from
 * a RectF. The constructors, Make and set all take width before height.
 */
package com.bosch.ptmt.thermal.model;

import android.graphics.RectF;

public class CGSize {
    private double height;
    private double width;

    public static CGSize Make(double fwidth, double fheight) {
        return new CGSize(fwidth, fheight);
    }

    public CGSize() {
        this(0f, 0f);
    }

    public CGSize(double fwidth, double fheight) {
        super();
        height = fheight;
        width = fwidth;
    }

    public CGSize(RectF rect) {
        super();

        // A null rect leaves both sides at their default of 0.
        if (rect != null) {
            width = rect.width();
            height = rect.height();
        }
    }

    public CGSize copy() {
        return new CGSize(width, height);
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    // set

    public void set(CGSize size) {
        // Unlike CGPoint.set, a null argument here resets both sides to 0 instead of leaving them
        // unchanged.
        if (size != null) {
            width = size.width;
            height = size.height;
        } else {
            width = 0f;
            height = 0f;
        }
    }

    public void set(double fwidth, double fheight) {
        height = fheight;
        width = fwidth;
    }

    // setters

    public void setHeight(double fheight) {
        height = fheight;
    }

    public void setWidth(double fwidth) {
        width = fwidth;
    }
}
