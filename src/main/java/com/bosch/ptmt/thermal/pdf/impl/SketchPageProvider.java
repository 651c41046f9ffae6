/*
 * Page provider that returns a plain page from the base createPage with the given counter, start
 * position, colour and font. If creation throws, the exception is printed and null is returned.
 */
package com.bosch.ptmt.thermal.pdf.impl;

import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;

public class SketchPageProvider extends PageProviderBase {

    @Override
    public Page createSketchPage(int pageNumber, double mCurrentPosition,
            int[] rgb_GreylightColor, Font type, PDF pdf, String projectName,
            boolean planType) {

        Page pdfPage = null;
        try {
            pdfPage = createPage(pageNumber, mCurrentPosition, rgb_GreylightColor, type,
                    pdf, projectName, planType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pdfPage;
    }

}
