/*
 * Supplies PDF pages for the export. createPage builds an A4 landscape page with an optional title
 * band and an optional date line, and it is the only method here that returns a page; the other
 * three page methods return null.
 */
package com.bosch.ptmt.thermal.pdf.impl;

import com.bosch.ptmt.thermal.pdf.PageProvider;
import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.pdfjet.A4;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;

public class PageProviderBase implements PageProvider {

    final int[] rgb_BlueTitle = {0, 73, 134};
    final int[] rgb_Black = {0, 0, 0};
    final int[] rgb_White = {255, 255, 255};

    /**
     * Holds the page most recently built by createPage.
     */
    private Page mPage;

    @Override
    public Page createSketchPage(int pageNo, double mCurrentPosition, int[] rgbPdfTitle, Font font, PDF pdf, String type, boolean addHeader) {
        return null;
    }

    @Override
    public Page createTabularPage(int pageNo, double mCurrentPosition, int[] rgbPdfTitle, Font font, PDF pdf, String subCategory, String actionsArea, Font font2, boolean addHeader) {
        return null;
    }

    @Override
    public Page createThumbPage(int pageNo, double mCurrentPosition, int[] rgbPdfTitle, boolean isMultiPointPdf, Font font, PDF pdf, String subCategory, boolean addThumbHeader) {
        return null;
    }

    @Override
    public Page createPage(int pageNo, double mCurrentPosition, int[] rgbPdfTitle, Font font, PDF pdf, String creationTimeFormattedDate, boolean addPageHeader) throws Exception {
        try {
            // A failed Page constructor is logged and passed on to the caller.
            mPage = new Page(pdf, A4.LANDSCAPE);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        if (addPageHeader) {
            // Title band 800 wide and 35 high at (20, 22), in the caller's colour.
            PdfExportUtils.drawRectangularBoxTable(20, 22, 800, 35, rgbPdfTitle, mPage);
        }
        // The date is drawn at (30, 42) in the title blue, and only when it is non-null and
        // non-empty.
        if (creationTimeFormattedDate != null && (!creationTimeFormattedDate.equals("") || !creationTimeFormattedDate.isEmpty()))
            PdfExportUtils.drawText(mPage, creationTimeFormattedDate, font, 30, 42, rgb_BlueTitle);

        return mPage;
    }
}
