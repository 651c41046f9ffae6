/*
 * Page provider for tabular pages. It creates a base page and then draws a blue title bar at the
 * given vertical position, with the title in white. If either step throws, the exception is
 * printed, and the page, or null if creation failed, is returned.
 */
package com.bosch.ptmt.thermal.pdf.impl;

import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;

public class TabularPageProvider extends PageProviderBase {

    @Override
    public Page createTabularPage(int pageCounter, double mCurrentPosition, int[] rgb_GreylightColor, Font font, PDF pdf,
                                  String projectName, String title, Font mTitleFont, boolean planType) {

        Page pdfpage = null;
        try {
            pdfpage = createPage(pageCounter, mCurrentPosition, rgb_GreylightColor, font, pdf, projectName, planType);
            drawTable(mCurrentPosition, pdfpage, title, mTitleFont);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pdfpage;
    }

    /**
     * The bar spans x 50 to 800 and is 30 high, starting at position. The title is drawn 10 in
     * from the bar's left and 20 below its top. A drawing failure is printed without discarding
     * the page.
     */
    private void drawTable(double position, Page page, String title, Font mTitleFont) {
        try {
            PdfExportUtils.drawRectangularBox(50, position, 750, 30, rgb_BlueTitle, page);
            PdfExportUtils.drawText(page, title, mTitleFont, 60, position + 20, rgb_White);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
