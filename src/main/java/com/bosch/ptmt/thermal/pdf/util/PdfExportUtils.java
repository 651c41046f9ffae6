/*
 * Static helpers draw the pieces of a PDF report onto a PDFjet Page and prepare the values shown
 * in it. Text helpers wrap each string in a TextLine with a position and colour. Shape helpers
 * build Box, Line and Point objects and pass {r, g, b} arrays through toRgb, while text colours go
 * to PDFjet still as arrays. Other helpers work on Android graphics instead, scaling a Bitmap to
 * cover a target size or tracing a diamond path on a Canvas. The rest format units, angles and
 * timestamps as strings, and the two date formatters share the static mLocale field, overwriting
 * it on every call.
 */
package com.bosch.ptmt.thermal.pdf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.measurementunit.ThermoMeasurementUnit;
import com.pdfjet.Box;
import com.pdfjet.Font;
import com.pdfjet.Line;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.TextLine;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PdfExportUtils {
    private static final int[] rgb_Black = new int[]{0, 0, 0};
    public static final int INITIAL_PAGE_NUMBER = 1;

    /**
     * Draws the text unchanged at (x, y); unlike drawTextProjectOverview it applies no length cap.
     */
    public static void drawText(Page page, String text, Font font, double x, double y, int[] color) throws Exception {
        TextLine textLine = new TextLine(font, text);
        textLine.setPosition(x, y);
        textLine.setColor(color);
        textLine.drawOn(page);
    }

    /**
     * Works like drawText but first caps the text at 50 characters through returnAllowedSubstring
     * and can underline it; the Context supplies the appended placeholder string.
     */
    public static void drawTextProjectOverview(boolean underline, Page page, String text, Font font, double x, double y, int[] color, android.content.Context context) throws Exception {
        TextLine textLine = new TextLine(font, returnAllowedSubstring(text, 50, context));
        textLine.setPosition(x, y);
        textLine.setColor(color);
        textLine.setUnderline(underline);
        textLine.drawOn(page);
    }

    /**
     * Draws lineCount copies of the same segment, each shifted 20 units down the page, so startY
     * 100 with lineCount 3 draws at 100, 120 and 140. Because lineCount is a double and the loop
     * tests i < lineCount, a value such as 2.5 still draws three lines.
     */
    public static void drawVerticalLine(Page page, double startX, double startY, double endX, double endY, double lineWidth, double lineCount, int[] color) {
        for (int i = 0; i < lineCount; i++) {
            try {
                Line line = new Line(startX, startY, endX, endY);
                line.setWidth(lineWidth);
                line.setColor(toRgb(color));
                line.drawOn(page);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            startY = startY + 20.0D;
            endY = endY + 20.0D;
        }
    }

    /**
     * Null or empty text is returned as it came. Text of maxLength characters or more is cut to
     * its first maxLength characters and the placeholder resource is appended, so a string of
     * exactly 50 characters still gains the suffix.
     */
    private static String returnAllowedSubstring(String text, int maxLength, Context context) {
        String result = text;
        if (!TextUtils.isEmpty(text)) {
            if (text.length() >= maxLength) {
                result = text.substring(0, maxLength);
                result = result.concat(context.getResources().getString(R.string.place_holder_with_dots));
            } else {
                result = text;
            }
        }
        return result;
    }

    /**
     * PDFjet 5.75 takes shape colours as one 0xRRGGBB int, not as an {r, g, b} array.
     */
    private static int toRgb(int[] color) {
        // Puts each channel into its own byte of the int, so {255, 128, 0} gives 0xFF8000; a
        // channel above 255 spills into the bits of its neighbour.
        return (color[0] << 16) | (color[1] << 8) | color[2];
    }

    /**
     * Draws a filled box; in effect this matches the overload that takes the Page first.
     */
    public static void drawRectangularBox(double x, double y, double width, double height, int[] color, Page page) throws Exception {
        Box box = new Box();
        setInitialBoxValues(box, page, x, y, width, height, color);
        box.setFillShape(true);
        box.drawOn(page);
    }

    /**
     * Draws an outline 4 units wide and, unlike the other overloads, never sets the fill flag.
     */
    public static void drawRectangularBoxTable(double x, double y, double width, double height, int[] color, Page page) throws Exception {
        Box box = new Box();
        setInitialBoxValues(box, page, x, y, width, height, color);
        box.setLineWidth(4.0D);
        box.drawOn(page);
    }

    /**
     * General form, in which the caller chooses both the fill and the outline width.
     */
    public static void drawRectangularBox(double x, double y, double width, double height, int[] color, Page page, boolean fillShape, double lineWidth) throws Exception {
        Box box = new Box();
        setInitialBoxValues(box, page, x, y, width, height, color);
        box.setFillShape(fillShape);
        box.setLineWidth(lineWidth);
        box.drawOn(page);
    }

    public static void drawRectangularBox(Page page, double x, double y, double width, double height, int[] color) throws Exception {
        Box box = new Box();
        setInitialBoxValues(box, page, x, y, width, height, color);
        box.setFillShape(true);
        box.drawOn(page);
    }

    /**
     * Shared by all four box overloads, so they differ only in fill and line width; the colour is
     * packed here through toRgb.
     */
    private static void setInitialBoxValues(Box box, Page page, double x, double y, double width, double height, int[] color) throws Exception {
        box.setPosition(x, y);
        box.setSize(width, height);
        box.setColor(toRgb(color));
    }

    /**
     * The shape is BOX when alternateShape is set and DIAMOND otherwise. Any exception is
     * swallowed, so if the point fails, the text is not drawn either.
     */
    public static void drawDiamond(int[] pointColor, String text, double pointX, double pointY, double textX, double textY, double fontSize, Page page, float radius, boolean alternateShape, int[] textColor, Font font) {
        int shape;
        try {
            Point point = new Point(pointX, pointY);
            if (alternateShape) {
                shape = Point.BOX;
            } else {
                shape = Point.DIAMOND;
            }
            point.setShape(shape);
            point.setFillShape(false);
            point.setRadius(radius);
            point.setColor(toRgb(pointColor));
            point.setFillShape(true);
            point.drawOn(page);
            TextLine textLine = new TextLine(font);
            // setSize changes the caller's Font object itself, so the new size stays in effect for
            // any later text drawn with that font.
            font.setSize(fontSize);
            textLine.setText(text);
            textLine.setColor(textColor);
            textLine.setPosition(textX, textY);
            textLine.drawOn(page);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws the text 12 units lower than the given y, in the given colour.
     */
    public static void drawMeasurementText(Page page, String text, double x, boolean finalResult, Font font, double y, int[] color) throws Exception {
        TextLine textLine = new TextLine(font, text);
        textLine.setPosition(x, y + 12.0D);
        textLine.setColor(color);
        textLine.drawOn(page);
    }

    /**
     * Returns the unit symbol with a leading space, so it can follow a number directly; a null
     * unit or any unit other than Celsius and Fahrenheit yields an empty string.
     */
    public static String addUnit(ThermoMeasurementUnit measurementUnit, Context context) {
        if (measurementUnit != null) switch (measurementUnit) {
            case CELSIUS:
                return " " + context.getString(R.string.unit_degreeC);
            case FAHRENHEIT:
                return " " + context.getString(R.string.unit_degreeF);
        }
        return "";
    }

    /**
     * Scales the bitmap to cover the whole width x height target while keeping its aspect ratio,
     * cropping the overflow equally from both ends of the axis that overflows.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float originalWidth = bitmap.getWidth();
        float originalHeight = bitmap.getHeight();
        Canvas canvas = new Canvas(scaledBitmap);
        Matrix matrix = new Matrix();
        float targetWidth = width;
        float scaleX = targetWidth / originalWidth;
        float targetHeight = height;
        float scaleY = targetHeight / originalHeight;
        // use the larger scale so the bitmap covers the whole target, then center it
        float scale;
        if (scaleX > scaleY) {
            scale = scaleX;
        } else {
            scale = scaleY;
        }
        float scaledWidth = originalWidth * scale;
        float scaledHeight = originalHeight * scale;
        // The shift goes along the axis that overflows. For a 200x100 source and a 100x100 target,
        // scaleX is 0.5 and scaleY 1.0, so scale is 1.0, the scaled size is 200x100, and x shifts
        // by (100 - 200) / 2 = -50, which keeps the middle half. Calling preScale after
        // postTranslate still applies the scale first and the shift second.
        if (scaleX < scaleY) {
            matrix.postTranslate((targetWidth - scaledWidth) / 2.0F, 0.0F);
            matrix.preScale(scale, scale);
        } else {
            matrix.postTranslate(0.0F, (targetHeight - scaledHeight) / 2.0F);
            matrix.preScale(scale, scale);
        }
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, matrix, paint);
        return scaledBitmap;
    }

    public static String formatAngleValue(double value) {
        // Uses the device locale's decimal separator, at most one decimal and no grouping, so
        // 12345.67 becomes "12345.7" with an English locale.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setGroupingUsed(false);
        numberFormat.setMinimumIntegerDigits(1);
        return numberFormat.format(value);
    }

    /**
     * Both date formatters write this on each call; it holds only a language, with no country.
     */
    private static Locale mLocale;

    /**
     * Gives the date as dd/MM/yy followed by the time. The time is 12-hour with an am/pm marker
     * when the configured language is English and 24-hour otherwise, and an empty language falls
     * back to English.
     */
    public static String formatTimestamp(Context context, Date date) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if (language != null && !language.equals("")) {
            mLocale = new Locale(language);
        } else {
            mLocale = new Locale("en");
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", mLocale);
        return dateFormat.format(date) + " " + (mLocale.getLanguage().equalsIgnoreCase("en") ? new SimpleDateFormat("hh:mm a", mLocale).format(date) : new SimpleDateFormat("HH:mm", mLocale).format(date));
    }

    /**
     * Chooses the locale the same way as formatTimestamp but returns only the dd/MM/yy date.
     */
    public static String formatTimestampToDate(Context context, Date date) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if (language != null && !language.equals("")) {
            mLocale = new Locale(language);
        } else {
            mLocale = new Locale("en");
        }
        return new SimpleDateFormat("dd/MM/yy", mLocale).format(date);
    }

    /**
     * Formats epoch milliseconds down to the millisecond with the default locale and time zone;
     * DateFormat.format accepts the Long because it treats any Number as milliseconds.
     */
    public static String getCurrentTimeStamp(long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Long.valueOf(timestamp));
    }

    /**
     * Black-text form of the coloured drawMeasurementText above, with the same 12-unit downward
     * offset.
     */
    public static void drawMeasurementText(Page page, String text, double xPos, boolean finalResult, Font font, double yPos) throws Exception {
        TextLine tl = new TextLine(font, text);
        tl.setPosition(xPos, yPos + 12);
        tl.setColor(rgb_Black);
        tl.drawOn(page);

    }

    public static void drawCircle(Page page, int[] PolygonLineColor, double pos) {
        Point point1 = null;
        try {
            // The centre sits 17 units right of the page's horizontal middle and 3 units above
            // pos, with radius 8.5; any failure is only logged.
            point1 = new Point((page.getWidth()) / 2d + 17, pos - 3d);
            point1.setShape(Point.CIRCLE);
            point1.setFillShape(true);
            point1.setRadius(8.5f);
            point1.setColor(toRgb(PolygonLineColor));
            point1.drawOn(page);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void drawRhombus(Canvas canvas, Paint paint, int x, int y, int arcRadius) {
        // Halving turns the given size into the distance from the centre to each corner, so
        // arcRadius 20 draws a diamond 20 wide and 20 tall. Integer division rounds odd sizes
        // down, so 21 gives 10.
        arcRadius = arcRadius / 2;

        Path p1 = new Path();
        p1.moveTo(x, y + arcRadius);
        p1.lineTo(x - arcRadius, y);
        p1.lineTo(x, y - arcRadius);
        p1.lineTo(x + arcRadius, y);
        p1.lineTo(x, y + arcRadius);
        p1.close();  // Given return to the first point.
        canvas.drawPath(p1, paint);
    }

    public static int returnResourceIdBasedOnMeasurementType(int type) {
        // Codes with no case below, such as 5 or 11, keep this default icon.
        int icMeasurementId = R.drawable.ic_distance1;

        // measurement type codes mapped to their icons
        switch (type) {
            case 1:
                icMeasurementId = R.drawable.ic_distance1;
                break;
            case 2:
                icMeasurementId = R.drawable.ic_area;
                break;
            case 3:
                icMeasurementId = R.drawable.ic_volume;
                break;
            case 4:
                icMeasurementId = R.drawable.ic_angle;
                break;
            case 6:
                icMeasurementId = R.drawable.ic_minmax;
                break;
            case 7:
                icMeasurementId = R.drawable.ic_distance3;
                break;
            case 8:
                icMeasurementId = R.drawable.ic_distance2;
                break;
            case 9:
                icMeasurementId = R.drawable.ic_distance4;
                break;
            case 10:
                icMeasurementId = R.drawable.ic_wallarea;
                break;
            case 14:
                icMeasurementId = R.drawable.ic_trapezoid;
                break;
        }

        return icMeasurementId;

    }
}
