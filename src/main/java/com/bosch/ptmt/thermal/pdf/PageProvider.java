package com.bosch.ptmt.thermal.pdf;

import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;

/**
 * Creates the empty PDF pages that the export contents draw on. PageFactory hands out the
 * sketch, thumb and tabular templates.
 */
public interface PageProvider {

    Page createSketchPage(int pageNo, double mCurrentPosition, int[] rgbPdfTitle, Font font, PDF pdf, String type, boolean addHeader);

    Page createTabularPage(int pageNo, double mCurrentPosition, int[] rgbPdfTitle, Font font, PDF pdf, String subCategory, String actionsArea, Font font2, boolean addHeader);

    Page createThumbPage(int pageNo, double mCurrentPosition, int[] rgbPdfTitle, boolean isMultiPointPdf, Font font, PDF pdf, String subCategory, boolean addThumbHeader);

    Page createPage(int pageNo, double mCurrentPosition, int[] rgbPdfTitle, Font font, PDF pdf, String creationTimeFormattedDate, boolean addPageHeader) throws Exception;
}
