/*
 * Builds a PDF page for a thermal picture. It gets a "THUMB" page from the "PAGE" factory, then
 * draws onto the inherited mPdfPage, in order, the thermal image, the temperature scale, the
 * thermal data and the page number. Unless only the cover page is wanted, notes and to-dos follow.
 * Layout state and fonts come from the picture base class.
 */
package com.bosch.ptmt.thermal.pdf.impl;

import android.content.Context;

import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.pdf.PageProvider;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.pdfjet.Font;
import com.pdfjet.PDF;

public class ThermalPdfExportFactory extends PicturePdfExportBaseFactory {

    /**
     * Kept from construction and used for the scale and data drawing; the context passed to
     * addThermalImagePage is not used for these.
     */
    private Context mContext;

    public ThermalPdfExportFactory(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public int addThermalImagePage(PDF pdf, PictureModel picture, Context context, boolean isOnlyCoverPage, Font pictureFont, String legendsFontType,
                                   int pageCounter, boolean isTextNote, boolean isTaskNote) throws Exception {
        return addNewPage(pdf, picture, context, isOnlyCoverPage, pictureFont, legendsFontType, pageCounter, isTextNote, isTaskNote);

    }

    /**
     * Returns the page counter after the page and any note pages. With no "PAGE" factory the
     * passed counter is returned unchanged. Any exception is printed and the current counter is
     * still returned.
     */
    private int addNewPage(PDF pdf, PictureModel picture, Context context, boolean isOnlyCoverPage, Font pictureFont, String legendsFontType,
                           int pageCounter, boolean isTextNote, boolean isTaskNote) {

        try {
            this.picture = picture;
            AbstractFactory pageFactory = FactoryProvider.getFactory("PAGE");
            if(pageFactory == null) return pageCounter;
            PageProvider pageProvider = pageFactory.createPageTemplate("THUMB");
            Font fontMeasurement = pictureFont == null ? mPdfFontMeasurement : pictureFont;
            legendsFontType = legendsFontType == null ? setEnglishFont : legendsFontType;
            setPageCounter(pageCounter);
            setFonts(this.picture); // setting up the Fonts for header and Body
            mCurrentPosition = 90.0;
            mPdfPage = pageProvider.createThumbPage(pageCounter, mCurrentPosition, rgb_GreylightColor, false, fontMeasurement, pdf, "", false);
            drawThermalImage(pdf);

            drawTemperatureScale(fontMeasurement, mContext);
            drawThermalData(pdf, fontMeasurement, isOnlyCoverPage, legendsFontType, picture, mContext);
            PdfExportUtils.drawText(mPdfPage, "" + String.valueOf(getPageCounter()), this.picture.getThermalHeader(),
                    mPdfPage.getWidth() - 30, 588f, rgb_Black);

            if (!isOnlyCoverPage) {
                addNotesAndTodos(pdf, picture, fontMeasurement, isTextNote, isTaskNote);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return getPageCounter();
    }

    private void drawThermalImage(PDF pdf) {
        drawThermalPicture(pdf, finishedNotes, finishedNotes, picture, mContext);
    }

}
