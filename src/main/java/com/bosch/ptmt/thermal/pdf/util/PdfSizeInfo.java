/*
 * Describes a landscape PDF page in A4, A3 or A2 format, both in PDF units and in millimetres, and
 * derives from these the units per millimetre and the printable size inside a fixed border.
 * Instances come only from pageInfoWithPdfSize, since the constructor is private. The two scale
 * methods map a scale ratio onto a new PdfScale holding one step of a fixed ladder: a ratio, a
 * width that is always 20, and a label. A ratio lands on a step only when it strictly exceeds that
 * step's lower bound.
 */
package com.bosch.ptmt.thermal.pdf.util;

import com.bosch.ptmt.thermal.enums.PdfPageSize;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.settings.AppSettings;

/**
 * Stores information about the page size of pdf.
 */

public class PdfSizeInfo {

    /**
     * Format label, "A4", "A3" or "A2".
     */
    public final String name;
    public AppSettings appSettings;
    /**
     * Page size in PDF units, wider than tall.
     */
    public final CGSize pageSize;
    /**
     * The same page in millimetres, width first.
     */
    public final CGSize pageSizeInMM;
    public final float pageBorderInMM;

    public final float widthInMM;
    public final float heightInMM;
    /**
     * PDF units per millimetre, derived from the widths alone.
     */
    public final float pxPmm;

    private PdfSizeInfo(final String _name, final CGSize _pageSize, final CGSize _pageSizeInMM) {
        super();
        name = _name;
        pageSize = _pageSize;
        pageSizeInMM = _pageSizeInMM;
        pageBorderInMM = 4;
        // For A4 this gives 842 / 297 ≈ 2.835.
        pxPmm = (float) (pageSize.getWidth() / pageSizeInMM.getWidth());
        // border is 4 mm wide on all sides
        widthInMM = (float) (pageSizeInMM.getWidth() - (2 * pageBorderInMM));
        // The border is taken off both ends of each axis, so A4 leaves 297 - 8 = 289 mm by 210 - 8
        // = 202 mm.
        heightInMM = (float) (pageSizeInMM.getHeight() - (2 * pageBorderInMM));
    }

    private static PdfSizeInfo initWithName(final String _name, final CGSize _pageSize, final CGSize _pageSizeInMM) {
        return new PdfSizeInfo(_name, _pageSize, _pageSizeInMM);
    }

    /**
     * A null argument throws NullPointerException at the switch, and any enum value without a case
     * returns null, so only A4, A3 and A2 yield a description.
     */
    public static PdfSizeInfo pageInfoWithPdfSize(final PdfPageSize _pdfPageSize){
        switch (_pdfPageSize) {
            case A4:
                // Landscape A4
                return initWithName("A4", CGSize.Make(842.0, 595.0), CGSize.Make(297.0, 210.0));
            case A3:
                // Landscape A3

                return initWithName("A3", CGSize.Make(1191.0, 842.0), CGSize.Make(420.0, 297.0));

            case A2:
                // Landscape A2

                return initWithName("A2", CGSize.Make(1684.0, 1191.0), CGSize.Make(594.0, 420.0));
        }

        return null;
    }


    /**
     * Multiplies _dpi by the millimetre page width as converted by Unit.in.fromMillimeter and
     * divides by the width in PDF units; the page height plays no part.
     */
    public double getScaleForDPI(final float _dpi){
        return _dpi * (Unit.in.fromMillimeter(pageSizeInMM.getWidth(), 1)) / pageSize.getWidth();
    }

    /**
     * Walks the bounds from the top and takes the first one the ratio strictly exceeds, so a ratio
     * equal to a bound drops to the step below: 100 gives 120 and "2.4m". Only the step above 25
     * depends on pro: a ratio of 40 gives "2.4m" with pro, whose bound is 32, but "1.2m" without
     * it, where the bound is 50.
     */
    public PdfScale scaleFromScaleRatio(final float _scaleRatio,final boolean pro) {
        final PdfScale result = new PdfScale();

        final int Threshold = pro ? 32 :50;
        if ((_scaleRatio > 460)) {
            result.ratio = 840;
            result.width = 20;
            result.string = "14.4m";
        } else if ((_scaleRatio > 420)) {
            result.ratio = 720;
            result.width = 20;
            result.string = "13.2m";
        } else if ((_scaleRatio > 360)) {
            result.ratio = 600;
            result.width = 20;
            result.string = "12m";
        } else if ((_scaleRatio > 320)) {
            result.ratio = 540;
            result.width = 20;
            result.string = "10.8m";
        } else if ((_scaleRatio > 280)) {
            result.ratio = 480;
            result.width = 20;
            result.string = "9.6m";
        } else if ((_scaleRatio > 240)) {
            result.ratio = 420;
            result.width = 20;
            result.string = "8.4m";
        } else if ((_scaleRatio > 200)) {
            result.ratio = 360;
            result.width = 20;
            result.string = "7.2m";
        } else if ((_scaleRatio > 175)) {
            result.ratio = 300;
            result.width = 20;
            result.string = "6m";
        } else if ((_scaleRatio > 160)) {
            result.ratio = 250;
            result.width = 20;
            result.string = "5m";
        } else if ((_scaleRatio > 150)) {
            result.ratio = 240;
            result.width = 20;
            result.string = "4.8m";
        } else if ((_scaleRatio > 100)) {
            result.ratio = 180;
            result.width = 20;
            result.string = "3.6m";
        } else if ((_scaleRatio > Threshold)) {
            result.ratio = 120;
            result.width = 20;
            result.string = "2.4m";
        } else if ((_scaleRatio > 25)) {
            result.ratio = 60;
            result.width = 20;
            result.string = "1.2m";
        } else {
            result.ratio = 30;
            result.width = 20;
        result.string = "60cm";
        }
        return result;
    }

    /**
     * With isPro the ladder matches scaleFromScaleRatio but with a fixed bound of 50 and no step
     * above 160, so 170 gives 240 and "4.8m" here but 250 and "5m" there. Without isPro a shorter
     * ladder tops out at 200 and "4m" for any ratio above 150.
     */
    public PdfScale wallScaleFromScaleRatio(final float _scaleRatio,final boolean isPro) {

        final PdfScale result = new PdfScale();

        if (isPro) {

            if ((_scaleRatio > 460)) {

                result.ratio = 840;
                result.width = 20;
                result.string = "14.4m";

            } else if ((_scaleRatio > 420)) {

                result.ratio = 720;
                result.width = 20;
                result.string = "13.2m";

            } else if ((_scaleRatio > 360)) {

                result.ratio = 600;
                result.width = 20;
                result.string = "12m";

            } else if ((_scaleRatio > 320)) {

                result.ratio = 540;
                result.width = 20;
                result.string = "10.8m";

            } else if ((_scaleRatio > 280)) {

                result.ratio = 480;
                result.width = 20;
                result.string = "9.6m";

            } else if ((_scaleRatio > 240)) {

                result.ratio = 420;
                result.width = 20;
                result.string = "8.4m";

            } else if ((_scaleRatio > 200)) {

                result.ratio = 360;
                result.width = 20;
                result.string = "7.2m";

            } else if ((_scaleRatio > 175)) {

                result.ratio = 300;
                result.width = 20;
                result.string = "6m";

            } else if ((_scaleRatio > 150)) {

                result.ratio = 240;
                result.width = 20;
                result.string = "4.8m";

            } else if ((_scaleRatio > 100)) {

                result.ratio = 180;
                result.width = 20;
                result.string = "3.6m";

            } else if ((_scaleRatio > 50)) {

                result.ratio = 120;
                result.width = 20;
                result.string = "2.4m";

            } else if ((_scaleRatio > 25)) {

                result.ratio = 60;
                result.width = 20;
                result.string = "1.2m";

            } else {

                result.ratio = 30;
                result.width = 20;
                result.string = "60cm";
            }

        }

        else {

            if ((_scaleRatio > 150)) {

                result.ratio = 200;
                result.width = 20;
                result.string = "4m";

            } else if ((_scaleRatio > 100)) {

                result.ratio = 150;
                result.width = 20;
                result.string = "3m";

            } else if ((_scaleRatio > 50)) {

                result.ratio = 100;
                result.width = 20;
                result.string = "2m";

            } else if ((_scaleRatio > 25)) {

                result.ratio = 50;
                result.width = 20;
                result.string = "1m";

            } else if ((_scaleRatio > 20)) {

                result.ratio = 30;
                result.width = 20;
                result.string = "60cm";

            } else {

                result.ratio = 25;
                result.width = 20;
                result.string = "50cm";
            }
        }

        return result;
    }
}
