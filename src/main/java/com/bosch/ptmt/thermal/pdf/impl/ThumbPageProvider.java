/*
 * Page provider for thumbnail pages. It creates a base page and, when asked, draws a grey panel
 * over the right half of it. A failure is printed, and the page, or null if creation failed, is
 * returned.
 */
package com.bosch.ptmt.thermal.pdf.impl;

import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;

public class ThumbPageProvider extends PageProviderBase {

    @Override
    public Page createThumbPage(int pageCounter, double mCurrentPosition, int[] rgb_GreylightColor, boolean isThumbnailPic, Font type,
                                PDF pdf, String projectName, boolean planType) {
        Page pdfPage = null;
        try {
            pdfPage = createPage(pageCounter, mCurrentPosition, rgb_GreylightColor, type, pdf, projectName, planType);
            // The panel starts at mid-width and y 55, with width half the page width minus 22 and
            // height the page height minus 75. For an 842-wide page this gives x 421 and width
            // 399.
            if (isThumbnailPic && pdfPage != null) {
                PdfExportUtils.drawRectangularBoxTable(pdfPage.getWidth() / 2.0, 55,
                        pdfPage.getWidth() / 2.0 - 25 + 3,
                        pdfPage.getHeight() - 40 - 35, rgb_GreylightColor, pdfPage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return pdfPage;
    }

}
