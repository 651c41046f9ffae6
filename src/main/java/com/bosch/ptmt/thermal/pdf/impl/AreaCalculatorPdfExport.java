/*
 * Renders an area calculator model into one or more PDF pages as a table of groups and their
 * items. addAreaCalculation drives the work: it aligns the export unit with the app unit and opens
 * the first page through addCalculatorPage. It then walks each group, drawing a header row with
 * the group's total area and one striped row per item (width × height × quantity = area), and
 * opens a new page when the row count passes 13. The area helpers sum MathUtils.calculateArea
 * results and add a unit suffix through formatUnit and formatValue. Page, cursor position, page
 * counter and font fields are shared base-class state changed in place, so drawing must follow
 * addCalculatorPage and the font setup.
 */
package com.bosch.ptmt.thermal.pdf.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.ItemCalculator;
import com.bosch.ptmt.thermal.model.ItemCalculatorGroup;
import com.bosch.ptmt.thermal.pdf.PageProvider;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.TextLine;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Locale;

public class AreaCalculatorPdfExport extends PdfExportBase {

    /**
     * Read again on every addAreaCalculation call; the unit and formatting helpers below all read
     * it, so they only work after that call has set it.
     */
    private ExportSettings mExportSettings;


    public AreaCalculatorPdfExport(Context mContext) {
        super(mContext);
    }

    /**
     * Returns the page counter after drawing, so the caller can continue numbering from the last
     * page used here; a null model draws nothing and returns pdfPageCount as set.
     */
    @Override
    public int addAreaCalculation(PDF pdf, CalculatorModel areaCalculator, Context context, boolean isOnlyCoverPage, Font pdfFontMeasurementContents, String englishFont, int pdfPageCount) throws Exception {

        Activity activity = ThermalApp.getActivity();

        mExportSettings = ThermalApp.getSettingsManager(activity).getExportSettings();
        appSettings = ThermalApp.getSettingsManager(activity).getAppSettings();

        // While the user has not changed the export settings, the export unit follows the app
        // unit, so values print in the unit shown in the app.
        if (mExportSettings != null && mExportSettings.isSettingsModified() == false) {

            mExportSettings.setUnit(appSettings.getUnit());
        }

        setPageCounter(pdfPageCount);

        if (areaCalculator == null) {
            return getPageCounter();
        }

        try {

            // An empty group list produces no page at all, not even the title page.
            if (areaCalculator.getItemCalculatorGroups().size() > 0) {
                // The first page uses the counter as passed in; each further page bumps the
                // counter before it is created.
                addCalculatorPage(context.getResources().getString(R.string.area_calculation) + " : ", areaCalculator, pdfFontMeasurementContents, englishFont, pdf, context);

                // Null font arguments fall back to the base-class defaults. The chosen name is
                // stored in setEnglishFont so drawCalculatorValue can restore it after each
                // temporary font switch.
                if (pdfFontMeasurementContents == null) {
                    pdfFontMeasurementContents = mPdfFontMeasurement; // Default Font
                }
                if (englishFont == null) {
                    englishFont = setEnglishFont; // Default Font
                }

                setEnglishFont = englishFont;

                // The AdobeMingStd choice also selects the longer truncation limits and the empty
                // group name fallback used below.
                if (setEnglishFont.equals("AdobeMingStd")) {

                    setEnglishPDFFonts(pdf, setEnglishFont);
                } else {

                    setPDFFont(setEnglishFont);
                }

                Iterator<ItemCalculatorGroup> groupIterator = areaCalculator.getItemCalculatorGroups().iterator();

                // Row index within the current group, reset after each group, so the stripes
                // restart with the grey row in every group.
                int lineCount = 0;

                // Number of rows drawn on the current page
                int pageLineCount = 0;

                boolean isLineRectDraw;

                while (groupIterator.hasNext()) {
                    ItemCalculatorGroup calculatorGroup = groupIterator.next();

                    Iterator<ItemCalculator> calculatorIterator = calculatorGroup.getItemCalculators().iterator();

                    // Set for each group so its header row is drawn once, just before its first
                    // item; a group with no items draws no header but still adds the trailing gap.
                    isLineRectDraw = true;
                    while (calculatorIterator.hasNext()) {
                        ItemCalculator itemCalculator = calculatorIterator.next();

                        if (isLineRectDraw) {
                            // Each row is a 30-point box: the cursor moves 20 to the text baseline
                            // and then 10 more, so the next row starts just below it.
                            PdfExportUtils.drawRectangularBox(mPdfPage, 18.0, mCurrentPosition, 802.0, 30.0, rgb_BlueLightColor);
                            mCurrentPosition += 20;
                            if (setEnglishFont.equals("AdobeMingStd")) {
                                // Only this font path replaces an empty group name with the group
                                // string.
                                PdfExportUtils.drawText(mPdfPage, truncate(calculatorGroup.getGroupName().equals("") ? context.getResources().getString(R.string.group) : calculatorGroup.getGroupName(), 60), areaCalculator.getThermalHeader(), 30.0, mCurrentPosition, rgb_Black);
                            } else {
                                PdfExportUtils.drawText(mPdfPage, truncate(calculatorGroup.getGroupName(), 37), areaCalculator.getThermalHeader(), 30.0, mCurrentPosition, rgb_Black);
                            }

                            // Sums every item of the group with the same rules as getItemArea,
                            // formatted with its unit suffix.
                            String groupArea = getGroupArea(calculatorGroup, context);

                            // The group quantity is cut to 4 characters, e.g. "12345" prints as
                            // "1234", matching the item rows and the sum row.
                            PdfExportUtils.drawText(mPdfPage, " " + (calculatorGroup.getQuantity().length() > 4 ? calculatorGroup.getQuantity().substring(0, 4) : calculatorGroup.getQuantity()), mPdfFontModeName, 775.0, mCurrentPosition, rgb_Black);

                            // Taking the text up to the first space keeps the number and drops the
                            // unit suffix, e.g. "12.5 m²" becomes "12.5"; formatValue turns
                            // grouping off, so the number itself has no space.
                            PdfExportUtils.drawText(mPdfPage, truncate(groupArea.substring(0, groupArea.indexOf(" ")), 20), mPdfFontModeName, 635.0, mCurrentPosition, rgb_Black);

                            mCurrentPosition += 10;
                            isLineRectDraw = false;

                        }

                        // Even rows get a grey fill and odd rows a white one; both are then drawn
                        // again in rgb_BlueLightColor through the overload taking false and 4.
                        if (lineCount % 2 == 0) {
                            PdfExportUtils.drawRectangularBox(mPdfPage, 20.0, mCurrentPosition, 798.0, 30.0, rgb_GreylightColor);
                            PdfExportUtils.drawRectangularBox(20.0, mCurrentPosition, 798.0, 30.0, rgb_BlueLightColor, mPdfPage, false, 4);
                            mCurrentPosition += 20;
                        } else {
                            PdfExportUtils.drawRectangularBox(mPdfPage, 20.0, mCurrentPosition, 798.0, 30.0, rgb_White);
                            PdfExportUtils.drawRectangularBox(20.0, mCurrentPosition, 798.0, 30.0, rgb_BlueLightColor, mPdfPage, false, 4);
                            mCurrentPosition += 20;
                        }

                        String itemArea;

                        if (setEnglishFont.equals("AdobeMingStd")) {
                            // Item names are cut to 20 characters with AdobeMingStd and to 15
                            // otherwise.
                            PdfExportUtils.drawText(mPdfPage, truncate(itemCalculator.getName(), 20), areaCalculator.getThermalHeader(), 30.0, mCurrentPosition, rgb_Black);
                        } else {
                            PdfExportUtils.drawText(mPdfPage, truncate(itemCalculator.getName(), 15), areaCalculator.getThermalHeader(), 30.0, mCurrentPosition, rgb_Black);
                        }

                        // An empty field prints "0", but a value that parses to zero or less
                        // prints an empty string, because convertValueFormatter drops non-positive
                        // results.
                        String itemWidth = itemCalculator.getWidth().equals("") ? "0" : convertValueFormatter(numberConvertor(itemCalculator.getWidth()));

                        String itemHeight = itemCalculator.getHeight().equals("") ? "0" : convertValueFormatter(numberConvertor(itemCalculator.getHeight()));

                        itemArea = getItemArea(itemCalculator, context);

                        // A quantity of zero or less prints as an empty string, since
                        // emptyMeansZero is false.
                        String quantity = formatValueQty(itemCalculator.getQuantity(), false);

                        // With the unit_taiwanese_foot unit, values go through drawCalculatorValue
                        // so the number and the unit text can be drawn in different fonts; other
                        // units are drawn in one call.
                        if (mExportSettings.getUnit().getShortName(context.getApplicationContext()).equals(context.getResources().getString(R.string.unit_taiwanese_foot))) {
                            drawCalculatorValue(mPdfPage, truncate(itemWidth, 9) + " " + mExportSettings.getUnit().getShortName(context.getApplicationContext()), pdfFontMeasurementContents, englishFont, 230.0, mCurrentPosition, rgb_Black, false, context);
                            drawCalculatorValue(mPdfPage, truncate(itemHeight, 9) + " " + mExportSettings.getUnit().getShortName(context.getApplicationContext()), pdfFontMeasurementContents, englishFont, 350.0, mCurrentPosition, rgb_Black, false, context);
                            drawCalculatorValue(mPdfPage, " " + truncate(quantity, 9) + " " + (calculatorGroup.getQuantity().length() > 4 ? calculatorGroup.getQuantity().substring(0, 4) : calculatorGroup.getQuantity()) + "/" + formatUnit(context), pdfFontMeasurementContents, englishFont, 470.0, mCurrentPosition, rgb_Black, false, context);
                        } else {
                            PdfExportUtils.drawText(mPdfPage, truncate(itemWidth, 9) + " " + mExportSettings.getUnit().getShortName(context.getApplicationContext()), mPdfFontModeName, 230.0, mCurrentPosition, rgb_Black);
                            PdfExportUtils.drawText(mPdfPage, truncate(itemHeight, 9) + " " + mExportSettings.getUnit().getShortName(context.getApplicationContext()), mPdfFontModeName, 350.0, mCurrentPosition, rgb_Black);
                            PdfExportUtils.drawText(mPdfPage, truncate(quantity, 9) + " " + (calculatorGroup.getQuantity().length() > 4 ? calculatorGroup.getQuantity().substring(0, 4) : calculatorGroup.getQuantity()) + "/" + formatUnit(context), mPdfFontModeName, 470.0, mCurrentPosition, rgb_Black);
                        }

                        // Column layout: name at x 30, width at 230, the keyboard_multiplication
                        // sign at 330, height at 350, sign at 450, quantity at 470, "=" at 600,
                        // the area at 635 and the group quantity at 775.
                        PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.keyboard_multiplication) + " ", areaCalculator.getThermalHeader(), 330.0, mCurrentPosition, rgb_Black);
                        PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.keyboard_multiplication) + " ", areaCalculator.getThermalHeader(), 450.0, mCurrentPosition, rgb_Black);
                        PdfExportUtils.drawText(mPdfPage, "=", areaCalculator.getThermalHeader(), 600.0, mCurrentPosition, rgb_Black);

                        // The separator before the area column spans the row just drawn, from 30
                        // above the baseline to 10 below it.
                        PdfExportUtils.drawVerticalLine(mPdfPage, 620, (mCurrentPosition - 30), 620, (mCurrentPosition + 10), 4.0f, 1.0f, rgb_BlueLightColor);

                        PdfExportUtils.drawText(mPdfPage, truncate(itemArea.substring(0, itemArea.indexOf(" ")), 20), mPdfFontModeName, 635.0, mCurrentPosition, rgb_Black);
                        PdfExportUtils.drawText(mPdfPage, " " + (calculatorGroup.getQuantity().length() > 4 ? calculatorGroup.getQuantity().substring(0, 4) : calculatorGroup.getQuantity()), mPdfFontModeName, 775.0, mCurrentPosition, rgb_Black);
                        mCurrentPosition += 10;
                        lineCount++;
                        ++pageLineCount;

                        // Add one more page if entries are more than 13
                        {
                            // After 14 item rows (14 > 13) a fresh page replaces mPdfPage, and
                            // addCalculatorPage resets mCurrentPosition to 90.
                            if (pageLineCount > 13) {

                                pageCounter++;
                                addCalculatorPage(context.getResources().getString(R.string.area_calculation) + " : ", areaCalculator, pdfFontMeasurementContents, englishFont, pdf, context);
                                pageLineCount = 0;
                            }
                        }
                    }

                    mCurrentPosition += 30;
                    lineCount = 0;
                    // The group's header row and the 30-point gap after it count as two rows
                    // toward the page limit.
                    pageLineCount += 2;

                    // Add one more page if entries are more than 13 for group
                    {
                        // A break here means the next group's header starts on the new page.
                        if (pageLineCount > 13) {
                            pageCounter++;
                            addCalculatorPage(context.getResources().getString(R.string.area_calculation) + " : ", areaCalculator, pdfFontMeasurementContents, englishFont, pdf, context);
                            pageLineCount = 0;

                        }
                    }
                }

                // The sum row appears only when every group has the same quantity string;
                // otherwise no total is printed.
                String compareQuantity = compareQuantity(areaCalculator);

                if (compareQuantity != null) {
                    // Adds up every item in every group, under the same width, height and quantity
                    // conditions as the per-item area.
                    String sumArea = getSumArea(areaCalculator, context);
                    PdfExportUtils.drawRectangularBox(mPdfPage, 18.0, mCurrentPosition, 802.0, 30.0, rgb_BlueLightColor);
                    mCurrentPosition += 20;
                    PdfExportUtils.drawText(mPdfPage, context.getResources().getString(R.string.sum).toUpperCase(Locale.getDefault()), areaCalculator.getThermalHeader(), 30.0, mCurrentPosition, rgb_Black);
                    PdfExportUtils.drawText(mPdfPage, " " + compareQuantity, mPdfFontModeName, 775.0, mCurrentPosition, rgb_Black);
                    PdfExportUtils.drawText(mPdfPage, truncate(sumArea.substring(0, sumArea.indexOf(" ")), 20), mPdfFontModeName, 635.0, mCurrentPosition, rgb_Black);
                }
                mCurrentPosition += 10;
            }


        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } catch (Exception exception) {

            exception.printStackTrace();
        }

        return getPageCounter();
    }

    /*
     * Used to add Area Calculator Page
     */
    private void addCalculatorPage(String text, CalculatorModel areaCalculator, Font pdfFontMeasurementContents, String englishFont, PDF pdf, Context context) throws Exception {
        try {
            String calculatorName;

            // Stored in the field so setFonts and the header drawing below read the same model.
            this.areaCalculator = areaCalculator;

            AbstractFactory factory = FactoryProvider.getFactory("PAGE");

            // Without a "PAGE" factory no page is created, and later drawing continues on the
            // previous mPdfPage.
            if (factory == null) {
                return;
            }
            PageProvider pageProvider = factory.createPageTemplate("SKETCH");
            Font mPageFont = null;
            // A null content font falls back to mPdfFontProjectName for the page template.
            if (pdfFontMeasurementContents == null) {
                mPageFont = mPdfFontProjectName; // Default Font
            } else {
                mPageFont = pdfFontMeasurementContents;
            }

            setFonts(this.areaCalculator);
            // The cursor is reset before the page is created, so rows on every page start at y 90,
            // below the 35-point title bar drawn at y 22.
            mCurrentPosition = 90.0;

            mPdfPage = pageProvider.createSketchPage(getPageCounter(), mCurrentPosition, rgb_GreylightColor, mPageFont, pdf, "", false);

            // The measured width places the model name after the title, at x = width + 30 + width
            // / 4; a width of 100 gives x 155.
            Rect bounds = calculateBounds(text + " : ");

            PdfExportUtils.drawRectangularBoxTable(20, 22, 800, 35, rgb_GreylightColor, mPdfPage);

            PdfExportUtils.drawText(mPdfPage, text, this.areaCalculator.getThermalHeader(), 30.0, 42.0, rgb_Blue);

            calculatorName = truncate(this.areaCalculator.getName(), 50);

            // The model name is cut to 50 characters before drawing.
            PdfExportUtils.drawTextProjectOverview(false, mPdfPage, calculatorName, this.areaCalculator.getThermalHeader(), bounds.width() + 30 + bounds.width() / 4.0F, 42.0, rgb_Black, context);
            // The page number goes at the bottom right, 30 points in from the page width at y 588.
            PdfExportUtils.drawText(mPdfPage, "" + String.valueOf(getPageCounter()), this.areaCalculator.getThermalHeader(), mPdfPage.getWidth() - 30, 588, rgb_Black);

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }


    @SuppressWarnings("static-access")
    private void drawCalculatorValue(Page mPdfPage, String value, Font mPdfFontMeasurementContents, String mEnglishFont, double XPostion, double YPostion, int[] mColor, boolean flag, Context context) throws Exception {
        if (value.contains(context.getResources().getString(R.string.unit_taiwanese_foot))) {
            this.setEnglishPDFFontAreaCalculator("AdobeMingStd");
            String calculatorValue = value.substring(0, value.indexOf(" "));
            TextLine textLine = new TextLine(mPdfFontModeName, calculatorValue);

            textLine.setPosition(XPostion, YPostion);
            textLine.setColor(mColor);
            textLine.drawOn(mPdfPage);
            // Moving x by the drawn width puts the second run right after the number.
            XPostion += textLine.getWidth();
            this.setPDFFontAreaCalculator("STHeitiSC-Light");
            mPdfFontModeName.setSize(10f);
            textLine = new TextLine(mPdfFontModeName, value.substring(value.indexOf(" ")));
            textLine.setPosition(XPostion, YPostion);
            textLine.setColor(mColor);
            textLine.drawOn(mPdfPage);
            this.setEnglishPDFFontAreaCalculator("AdobeMingStd");
        } else if (value.contains("坪")) {
            this.setEnglishPDFFontAreaCalculator("AdobeMingStd");
            String calculatorValue = value.substring(0, value.indexOf("/"));
            TextLine textLine = null;
            if (!flag) {
                textLine = new TextLine(mPdfFontModeName, calculatorValue);
            } else {
                textLine = new TextLine(mPdfFontProjectName, calculatorValue);
            }

            textLine.setPosition(XPostion, YPostion);
            textLine.setColor(mColor);
            textLine.drawOn(mPdfPage);
            XPostion += textLine.getWidth();
            this.setPDFFontAreaCalculator("STHeitiSC-Light");
            mPdfFontModeName.setSize(10f);
            textLine = new TextLine(mPdfFontModeName, value.substring(value.indexOf("/")));
            textLine.setPosition(XPostion, YPostion);
            textLine.setColor(mColor);
            textLine.drawOn(mPdfPage);

            this.setEnglishPDFFontAreaCalculator("AdobeMingStd");
        } else {
            this.setEnglishPDFFontAreaCalculator("AdobeMingStd");
            PdfExportUtils.drawText(mPdfPage, value, mPdfFontModeName, XPostion, YPostion, mColor);

            if (setEnglishFont.equals("AdobeMingStd")) {
                this.setEnglishPDFFontAreaCalculator(setEnglishFont);
            } else {
                this.setPDFFontAreaCalculator(setEnglishFont);
            }
        }

        // Restores the fonts chosen in addAreaCalculation, since each branch above leaves the
        // temporary ones in place.
        if (setEnglishFont.equals("AdobeMingStd")) {
            this.setEnglishPDFFontAreaCalculator(setEnglishFont);
        } else {
            this.setPDFFontAreaCalculator(setEnglishFont);
        }

    }

    private void setPDFFontAreaCalculator(String fontName) throws Exception {
        // Both font fields are rebuilt from the named font, so the header and value text switch
        // together.
        mPdfFontProjectName = new Font(mPDF, fontName, -1);
        mPdfFontModeName = new Font(mPDF, fontName, -1);
    }

    private void setEnglishPDFFontAreaCalculator(String fontName) throws Exception {
        // Both font fields are built from the stream opened for DroidFonts/DroidSans.ttf.stream.
        mPdfFontProjectName = new Font(mPDF, createInputStreat("DroidFonts/DroidSans.ttf.stream"), Font.STREAM);
        mPdfFontModeName = new Font(mPDF, createInputStreat("DroidFonts/DroidSans.ttf.stream"), Font.STREAM);
    }

    /**
     * Gives the model a header font only when it has none and mPdfFontProjectName is set, so a
     * font already on the model is kept across pages.
     */
    private void setFonts(CalculatorModel areaCalculator) {

        if (areaCalculator.getThermalHeader() == null) {
            if (mPdfFontProjectName != null) {

                areaCalculator.setThermalHeader(mPdfFontProjectName);
            }
        }
    }

    /**
     * Positive values use the export unit formatter; zero or less gives "0" only when
     * emptyMeansZero is set, otherwise an empty string.
     */
    private String formatValueQty(double value, boolean emptyMeansZero) {
        if (value > 0) {
            return mExportSettings.getUnitFormatter().format(value);
        } else if (emptyMeansZero) {
            return "0";
        } else {
            return "";
        }
    }

    private String getItemArea(ItemCalculator itemCalculator, Context context) {
        // The area counts only when width and height strings are non-empty and the quantity is
        // positive; otherwise 0 is formatted, e.g. "0 m²".
        double area = itemCalculator.getWidth().length() > 0 && itemCalculator.getHeight().length() > 0 && itemCalculator.getQuantity() > 0 ? MathUtils.calculateArea(itemCalculator, appSettings) : 0;

        return formatUnit(area, context);
    }

    private String getGroupArea(ItemCalculatorGroup calculatorGroup, Context context) {

        double grpArea = 0;
        Iterator<ItemCalculator> calculatorIterator = calculatorGroup.getItemCalculators().iterator();

        while (calculatorIterator.hasNext()) {
            ItemCalculator itemCalculator = calculatorIterator.next();
            // Items failing the width, height or quantity check add nothing to the group total.
            grpArea += itemCalculator.getWidth().length() > 0 && itemCalculator.getHeight().length() > 0 && itemCalculator.getQuantity() > 0 ? MathUtils.calculateArea(itemCalculator, appSettings) : 0;
        }

        return formatUnit(grpArea, context);
    }

    private String getSumArea(CalculatorModel areaCalculator, Context context) {

        int grpSize = areaCalculator.getItemCalculatorGroups().size();

        double sumArea = 0;

        for (int i = 0; i < grpSize; i++) {
            Iterator<ItemCalculator> calculatorIterator = areaCalculator.getItemCalculatorGroups().get(i).getItemCalculators().iterator();

            while (calculatorIterator.hasNext()) {
                ItemCalculator itemCalculator = calculatorIterator.next();

                sumArea += itemCalculator.getWidth().length() > 0 && itemCalculator.getHeight().length() > 0 && itemCalculator.getQuantity() > 0d ? MathUtils.calculateArea(itemCalculator, appSettings) : 0;

            }
        }

        return formatUnit(sumArea, context);
    }

    @Override
    public double numberConvertor(String value) {

        // Parses with the export unit formatter, so decimal separators follow its locale; an empty
        // string or a parse failure returns 0, and the failure is logged.
        if (!value.equals("")) {
            Number parsed = null;
            try {
                mExportSettings.setDecimalPlaces(mExportSettings.getDecimalPlaces());
                parsed = mExportSettings.getUnitFormatter().parse(value);
            } catch (ParseException e) {
                Log.e("CalculatorListAdapter",
                        "ParseException ", e);
            }
            return parsed != null ? parsed.doubleValue() : 0;
        } else {
            return 0;
        }
    }

    @Override
    public String formatValue(double value) {
        // Formats without grouping and with at most the export decimal places; with an English
        // locale and 2 places, 1234.5678 becomes "1234.57".
        NumberFormat formatter = NumberFormat.getInstance(appSettings.getLocale());
        formatter.setMaximumFractionDigits(mExportSettings.getDecimalPlaces());
        formatter.setGroupingUsed(false);
        return formatter.format(value);
    }

    private String formatUnit(Context context) throws Exception {

        // The unit_taiwanese_foot unit is shown as 坪; any other unit gets its short name with a
        // trailing "²".
        return mExportSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot) + "") ? "坪" :
                mExportSettings.getUnit().getShortName(context.getApplicationContext()) + "\u00B2";
    }

    private String formatUnit(double value, Context context) {

        // The same unit choice as formatUnit(Context); the value and unit are joined by one space,
        // which the callers split on.
        String unit = mExportSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot) + "") ? "坪" :
                mExportSettings.getUnit().getShortName(context.getApplicationContext()) + "\u00B2";

        return formatValue(value).concat(" " + unit);
    }

    private String convertValueFormatter(double value) {
        // Converts the parsed number with the export unit's fromValue before formatting; a result
        // of zero or less gives an empty string.
        double convertedValue = mExportSettings.getUnit().fromValue(value);
        if (convertedValue > 0) {
            return mExportSettings.getUnitFormatter().format(convertedValue);
        } else {
            return "";
        }
    }

    /**
     * Returns the shared quantity cut to 4 characters when every adjacent pair of groups compares
     * equal, e.g. all "12345" gives "1234". If any pair differs, null
     * is returned. A single group returns its own quantity.
     */
    private String compareQuantity(CalculatorModel areaCalculator) {
        boolean quantitiesDiffer = false;
        String quantity = null;
        if (areaCalculator != null && areaCalculator.getItemCalculatorGroups().size() > 0) {
            if (areaCalculator != null && areaCalculator.getItemCalculatorGroups().size() > 0) {
                if (areaCalculator.getItemCalculatorGroups().size() == 1) {
                    quantity = areaCalculator.getItemCalculatorGroups().get(0).getQuantity();
                } else {
                    // Neighbouring group quantities are compared as strings, so "10" and "10.0"
                    // count as different.
                    for (int j = 0; j <= areaCalculator.getItemCalculatorGroups().size(); j++) {
                        if (j + 1 < areaCalculator.getItemCalculatorGroups().size()) {
                            if (areaCalculator.getItemCalculatorGroups().get(j).getQuantity().compareTo(areaCalculator.getItemCalculatorGroups().get(j + 1).getQuantity()) != 0) {
                                quantitiesDiffer = true;
                            }
                        }
                    }
                }
            }
        }

        // When no pair differs, group 0's quantity is used, for one group as well as several.
        if (!quantitiesDiffer && areaCalculator != null && areaCalculator.getItemCalculatorGroups().size() > 0) {
            quantity = areaCalculator.getItemCalculatorGroups().get(0).getQuantity();
        }

        if (!quantitiesDiffer) {
            return quantity != null && quantity.length() > 4 ? quantity.substring(0, 4) : quantity;
        } else {
            return null;
        }

    }

}
