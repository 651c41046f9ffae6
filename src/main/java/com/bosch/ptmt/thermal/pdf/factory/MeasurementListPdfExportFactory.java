/*
 * Renders the stored distance measurements into a PDF as table rows and starts a new titled page
 * whenever the current one fills. addMeasurementList sets up the export unit and fonts, fetches
 * and sorts the measurements, and opens the first page through addNewPage. It then calls
 * addMeasurementData once per row. Each row draws a grey box holding an icon, the formatted
 * result, the name and the date; some result types also get a second line with the component
 * values and their names. The fields totalmeasure and count, along with the inherited
 * mCurrentPosition and mPdfPage, carry layout state from row to row, so rows must be drawn in list
 * order after addNewPage has set up a page.
 */
package com.bosch.ptmt.thermal.pdf.factory;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.measurement.IMeasurementManager;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.pdf.PageProvider;
import com.bosch.ptmt.thermal.pdf.impl.PdfExportBase;
import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.pdfjet.Font;
import com.pdfjet.PDF;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeasurementListPdfExportFactory extends PdfExportBase {

    /**
     * Filled from the measurement manager on each export, then sorted in place and read row by
     * row.
     */
    private List<DistanceMeasurement> measurementList = new ArrayList<DistanceMeasurement>();
    /**
     * Row slots used on the current page: one for each single-line row and two for each two-line
     * row. It is reset to 0 when a new page starts.
     */
    private int totalmeasure = 0;
    /**
     * Rows still to draw. It is set to the list size before the loop and decremented at the start
     * of each row, so 0 means the row being drawn is the last one.
     */
    private int count = 0;

    public MeasurementListPdfExportFactory(Context mContext) {
        super(mContext);
    }

    /**
     * Entry point for the measurement list section. A null font argument falls back to the
     * inherited default. The returned page counter lets the caller continue numbering after the
     * pages added here. With no measurements no page is opened and the loop draws nothing.
     */
    @Override
    public int addMeasurementList(PDF pdf, final Context context, final boolean isRotated, Font mFontMeasurement, String fontEnglish, int pageCounter, final ProjectModel model) throws Exception {

        Activity activity = ThermalApp.getActivity();
        // Settings are read again on every call because the unit below may be overwritten before
        // any row is formatted.
        expSettings = ThermalApp.getSettingsManager(activity).getExportSettings();
        appSettings = ThermalApp.getSettingsManager(activity).getAppSettings();

        /**
         * If settings are not modified then unit should be equal to selected unit in settings dialog
         */
        if (expSettings != null && !expSettings.isSettingsModified()) {
            // addMeasurementData formats every value with this unit, so an unmodified export uses
            // the unit chosen in the app settings.
            expSettings.setUnit(appSettings.getUnit());
        }
        setPageCounter(pageCounter);
        Font fontMeasurement = mFontMeasurement == null ? mPdfFontMeasurement : mFontMeasurement;
        // setEnglishFont is an inherited field, and a null argument keeps whatever value it
        // already holds.
        setEnglishFont = fontEnglish == null ? setEnglishFont : fontEnglish;

        // AdobeMingStd goes through setEnglishPDFFonts, which needs the PDF object. Any other name
        // goes through setPDFFont by name.
        if (setEnglishFont.equals("AdobeMingStd")) {
            setEnglishPDFFonts(pdf, setEnglishFont);
        } else {
            setPDFFont(setEnglishFont);
        }

        // Getting normal measurements
        IMeasurementManager measurementManager = ThermalApp.getMeasurementManager(ThermalApp.getActivity());
        if (measurementManager != null) {
            measurementList = measurementManager.getMeasurements();
        }

        boolean hasMeasurements = false;
        // hasMeasurements only decides whether the first page is opened; the loop below draws the
        // rows themselves.
        if (measurementList != null && !measurementList.isEmpty() && measurementList.size() > 0) {
            hasMeasurements = true;
        }
        if (hasMeasurements) {
            String s = context.getResources().getString(R.string.measurement_list);
            String myText = s + " : ";
            // Opens the first page and sets mCurrentPosition to 90, the y position where the first
            // row begins.
            addNewPage(myText, fontMeasurement, setEnglishFont, pdf, context, model);
        }

        // The list is sorted before count is taken and before any row is drawn, so rows appear in
        // comparator order.
        Collections.sort(measurementList, DistanceMeasurement.getComparator(2));


        count = measurementList.size();


        for (int i = 0; i < measurementList.size(); i++) {
            // Each call reads and updates totalmeasure, count and mCurrentPosition, so the loop
            // must run in list order.
            addMeasurementData(pdf, measurementList, i, expSettings, context, fontMeasurement, setEnglishFont, model);
        }
        return getPageCounter();
    }



    /**
     * Draws one measurement row at mCurrentPosition and advances it by the row height: 60 for
     * two-line rows and 30 otherwise. Each value is multiplied by 1000 before formatting, by 1000²
     * in the ² branch and by 1000³ in the ³ branch. Any exception is caught and logged. The
     * failing row is then left partly drawn, and the loop goes on with the next one.
     */
    private void addMeasurementData(final PDF pdf, final List<DistanceMeasurement> mMeasurementList
            , int position, final ExportSettings expSettings, Context context,
                                    final Font mFontMeasurement, final String fontMeasurement, final ProjectModel model) {

        try {
            // Decremented before drawing, so count is 0 on the last row and no trailing empty page
            // is opened.
            count--;
            boolean isMultiLineName = false;
            // These eight result types get a two-line row. Each of them is also matched by one of
            // the two component branches further down.
            if (mMeasurementList.get(position).getResultType() == 2
                    || mMeasurementList.get(position).getResultType() == 7
                    || mMeasurementList.get(position).getResultType() == 8
                    || mMeasurementList.get(position).getResultType() == 6
                    || mMeasurementList.get(position).getResultType() == 10
                    || mMeasurementList.get(position).getResultType() == 3
                    || mMeasurementList.get(position).getResultType() == 9
                    || mMeasurementList.get(position).getResultType() == 14
            ) {
                isMultiLineName = true;
            } else {
                isMultiLineName = false;
            }
            // The formatter receives the stored value times 1000; for example, a stored 1.5 is
            // passed as 1500.0.
            String result = appSettings.getFormattedUnitValue(mMeasurementList.get(position).getResultValue().floatValue() * 1000.0F, true, true, expSettings);
            String value1 = appSettings.getFormattedUnitValue(mMeasurementList.get(position).getValue1().floatValue() * 1000.0F, true, true, expSettings);
            String value2 = appSettings.getFormattedUnitValue(mMeasurementList.get(position).getValue2().floatValue() * 1000.0F, true, true, expSettings);
            String value3 = appSettings.getFormattedUnitValue(mMeasurementList.get(position).getValue3().floatValue() * 1000.0F, true, true, expSettings);

            // For types 2 and 10 the result is reformatted by getFormattedUnitAreaVolume with a
            // 1000 × 1000 scale. With the Taiwanese foot unit its label is replaced by 坪;
            // otherwise a superscript two is appended.
            if (mMeasurementList.get(position).getResultType() == 2 || mMeasurementList.get(position).getResultType() == 10) {

                String formattedAreaVolume = null;
                formattedAreaVolume = appSettings.getFormattedUnitAreaVolume(mMeasurementList.get(position).getResultValue() * 1000 * 1000, true, true, mMeasurementList.get(position).getResultType(), expSettings.getUnit(), expSettings.getDecimalPlaces());
                if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot))) {
                    result = formattedAreaVolume.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "坪");
                } else {
                    result = formattedAreaVolume + "\u00B2";
                }
            } else if (mMeasurementList.get(position).getResultType() == 3) {

                String formattedAreaVolume = null;

                // Type 3 uses a 1000³ scale. With the Taiwanese foot unit the result comes from
                // getFormattedUnitThaiwaneseAreaAndVolume followed by the metre label and a
                // superscript three, so formattedAreaVolume is used only in the other case.
                formattedAreaVolume = appSettings.getFormattedUnitAreaVolume(mMeasurementList.get(position).getResultValue() * 1000 * 1000 * 1000, true, true, mMeasurementList.get(position).getResultType(), expSettings.getUnit(), expSettings.getDecimalPlaces());
                if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot))) {
                    result = appSettings.getFormattedUnitThaiwaneseAreaAndVolume(mMeasurementList.get(position).getResultValue().floatValue() * 1000.0F * 1000.0F * 1000.0F, false, true, expSettings) + " " + context.getResources().getString(R.string.unit_m) + "\u00B3";
                } else {
                    result = formattedAreaVolume + "\u00B3";
                }
            } else if (mMeasurementList.get(position).getResultType() == 4) {
                // Angles are passed unscaled and get a degree sign appended.
                result =  PdfExportUtils.formatAngleValue(mMeasurementList.get(position).getResultValue().floatValue())+ "\u00B0";
            } else if (mMeasurementList.get(position).getResultType() == 7) {
                // Types 7 and 8 keep the length-formatted result but show their second value as an
                // angle; type 9 does the same for its third value.
                value2 =   PdfExportUtils.formatAngleValue(mMeasurementList.get(position).getValue2().floatValue())+ "\u00B0";
            } else if (mMeasurementList.get(position).getResultType() == 8) {
                value2 =   PdfExportUtils.formatAngleValue(mMeasurementList.get(position).getValue2().floatValue())+ "\u00B0";
            } else if (mMeasurementList.get(position).getResultType() == 9) {
                value3 =   PdfExportUtils.formatAngleValue(mMeasurementList.get(position).getValue3().floatValue())+ "\u00B0";
            }


            // An empty name is replaced by the a, b or c resource on the measurement object
            // itself, so the names line never shows a blank operand.
            if (mMeasurementList.get(position).getName1().equals("")) {
                mMeasurementList.get(position).setName1(context.getResources().getString(R.string.a));
            }
            if (mMeasurementList.get(position).getName2().equals("")) {
                mMeasurementList.get(position).setName2(context.getResources().getString(R.string.b));
            }
            if (mMeasurementList.get(position).getName3().equals("")) {
                mMeasurementList.get(position).setName3(context.getResources().getString(R.string.c));
            }

            // Get display values
            final Activity activity = ThermalApp.getActivity();
            final DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            // Two-line layout with a box of height 60. The offsets 5, 15, 25 and 15 below add up
            // to 60, so the next row starts right under this box.
            if (isMultiLineName) {

                //rectangle to show measurements
                PdfExportUtils.drawRectangularBox(20, mCurrentPosition, 799d, 60.0d, rgb_GreylightColor, mPdfPage, false, 4.0);

                //vertical line between measurement value and measurement name
                PdfExportUtils.drawVerticalLine(mPdfPage, mPdfPage.getWidth() / 2.0 + 10, mCurrentPosition, mPdfPage.getWidth() / 2.0 + 10, mCurrentPosition + 60.0d, 3.0d, 1, rgb_GreylightColor);

                //vertical line between measurement name and measurement date
                PdfExportUtils.drawVerticalLine(mPdfPage, mPdfPage.getWidth() / 2.0 + 240, mCurrentPosition, mPdfPage.getWidth() / 2.0 + 240, mCurrentPosition + 60.0d, 3.0d, 1, rgb_GreylightColor);

                // The icon resource is chosen from the result type by PdfExportUtils.
                int resourceID = PdfExportUtils.returnResourceIdBasedOnMeasurementType(mMeasurementList.get(position).getResultType());


                mCurrentPosition += 5.0d;


                // draw icon
                drawMeasurementIcon(pdf, mPdfPage, 30.0d, mCurrentPosition, resourceID, 25.92f, context, 240);

                mCurrentPosition += 15.0d;

                //for result value
                if (result.contains(this.context.getResources().getString(R.string.unit_taiwanese_foot)) || result.contains("坪")) {
                    // A result carrying the Taiwanese unit or 坪 goes through
                    // drawMeasurementValues, which draws its unit part in a separate font. Any
                    // other result is drawn as one string.
                    drawMeasurementValues(result, mFontMeasurement, 70.0d, mCurrentPosition);
                } else {
                    PdfExportUtils.drawText(mPdfPage, result, mFontMeasurement, 70.0d, mCurrentPosition, rgb_Black);
                }

                //for name
                PdfExportUtils.drawText(mPdfPage, truncate(mMeasurementList.get(position).getResultName(), 20), mFontMeasurement, (double) mPdfPage.getWidth() / 2 + 20, mCurrentPosition, rgb_Black);

                //for date
                String dateFormat = PdfExportUtils.formatTimestamp(context, mMeasurementList.get(position).getCreatedDate());
                // The date sits 250 points right of the page centre, 10 past the second divider at
                // +240, just as the name sits 10 past the first divider at +10.
                PdfExportUtils.drawText(mPdfPage, dateFormat, mFontMeasurement, (double) mPdfPage.getWidth() / 2 + 250, mCurrentPosition, rgb_Black);
                // Moves down to the baseline of the component line.
                mCurrentPosition += 25.0d;


                // Two-operand branch: value1 × value2 goes in the value column and name1 × name2
                // in the name column.
                if (mMeasurementList.get(position).getResultType() == 2
                        || mMeasurementList.get(position).getResultType() == 6
                        || mMeasurementList.get(position).getResultType() == 7
                        || mMeasurementList.get(position).getResultType() == 8) {
                    //for value (A x B) 
                    if (value1.contains(this.context.getResources().getString(R.string.unit_taiwanese_foot)) || value1.contains("坪")) {

                        // When value1 carries the Taiwanese unit, each piece is drawn separately.
                        // Each x position is built from calculateBounds widths plus 2 points per
                        // character.
                        drawMeasurementValues(value1, mFontMeasurement, 70.0d, mCurrentPosition);

                        // The × sign starts after value1's measured width plus 2 points per
                        // character. For example, an 8-character value1 that is 40 points wide
                        // puts it at 70 + 40 + 16 = 126.
                        PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.keyboard_multiplication) + " ", mFontMeasurement, 70 + calculateBounds(value1).width() + (value1.length() * 2), mCurrentPosition, rgb_Black);
                        // Types 2 and 6 split value2 through drawMeasurementValues, placed 5
                        // points further right than the plain-text angle path used for types 7 and
                        // 8.
                        if (mMeasurementList.get(position).getResultType() != 7 && mMeasurementList.get(position).getResultType() != 8) {
                            drawMeasurementValues(value2, mFontMeasurement, 75 + calculateBounds(value1 + " " + context.getResources().getString(R.string.keyboard_multiplication) + " ").width() + (value1.length() * 2) + ((" " + context.getResources().getString(R.string.keyboard_multiplication) + " ").length() * 2), mCurrentPosition);
                        } else {
                            // angle values are drawn as plain text
                            PdfExportUtils.drawText(mPdfPage, value2, mFontMeasurement, 70 + calculateBounds(value1 + " " + context.getResources().getString(R.string.keyboard_multiplication) + " ").width() + (value1.length() * 2) + ((" " + context.getResources().getString(R.string.keyboard_multiplication) + " ").length() * 2), mCurrentPosition, rgb_Black);
                        }

                    } else {
                        // Without the Taiwanese unit the whole expression is drawn as a single
                        // string in the measurement font.
                        PdfExportUtils.drawText(mPdfPage, value1 + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + value2, mFontMeasurement, 70.0d, mCurrentPosition, rgb_Black);

                    }

                    // Each name is cut to 5 characters so the expression fits the name column.
                    PdfExportUtils.drawText(mPdfPage, truncate(mMeasurementList.get(position).getName1(), 5) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(mMeasurementList.get(position).getName2(), 5), mFontMeasurement, mPdfPage.getWidth() / 2 + 20.0d, mCurrentPosition, rgb_Black);

                    // This is the second slot for the two-line row; the shared increment after
                    // this block adds the first.
                    totalmeasure++;
                    mCurrentPosition += 15.0d;

                } else if (mMeasurementList.get(position).getResultType() == 10
                        || mMeasurementList.get(position).getResultType() == 3
                        || mMeasurementList.get(position).getResultType() == 9
                        || mMeasurementList.get(position).getResultType() == 14) {
                    //for value (A x B x C)
                    if (value1.contains(this.context.getResources().getString(R.string.unit_taiwanese_foot)) || value1.contains("坪")) {

                        // Three-operand branch: each value is cut to 12 characters. Every later
                        // piece is placed after the measured width of all text before it, plus 2
                        // points per character.
                        drawMeasurementValues(truncate(value1, 12), mFontMeasurement, 70.0d, mCurrentPosition);

                        PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.keyboard_multiplication) + " ", mFontMeasurement, 70 + calculateBounds(truncate(value1, 12)).width() + (truncate(value1, 12).length() * 2), mCurrentPosition, rgb_Black);
                        drawMeasurementValues(truncate(value2, 12), mFontMeasurement, 70 + calculateBounds(truncate(value1, 12) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " ").width() + (truncate(value1, 12).length() * 2) + ((" " + context.getResources().getString(R.string.keyboard_multiplication) + " ").length() * 2), mCurrentPosition);

                        // The second × sign gets an extra 3-point offset.
                        PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.keyboard_multiplication) + " ", mFontMeasurement, 70 + 3 + calculateBounds(truncate(value1, 12) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(value2, 12)).width() + ((truncate(value1, 12) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(value2, 12)).length() * 2), mCurrentPosition, rgb_Black);

                        // For type 9, value3 holds an angle string and is drawn whole as plain
                        // text. The other types split the truncated value3 through
                        // drawMeasurementValues.
                        if (mMeasurementList.get(position).getResultType() == 9) {
                            PdfExportUtils.drawText(mPdfPage, value3, mFontMeasurement, calculateBounds(truncate(value1, 12) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(value2, 12) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " ").width() + ((truncate(value1, 12) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(value2, 12) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + value3).length() * 2) + 75, mCurrentPosition, rgb_Black);
                        } else {
                            drawMeasurementValues(truncate(value3, 12), mFontMeasurement, calculateBounds(truncate(value1, 12) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(value2, 12) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " ").width() + ((truncate(value1, 12) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(value2, 12) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(value3, 12)).length() * 2) + 75, mCurrentPosition);

                        }
                    } else {

                        // In the plain path only value3 is truncated.
                        PdfExportUtils.drawText(mPdfPage, value1 + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + value2 + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(value3, 12), mFontMeasurement, 70.0d, mCurrentPosition, rgb_Black);
                    }

                    PdfExportUtils.drawText(mPdfPage, truncate(mMeasurementList.get(position).getName1(), 5) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(mMeasurementList.get(position).getName2(), 5) + " " + context.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(mMeasurementList.get(position).getName3(), 5), mFontMeasurement, mPdfPage.getWidth() / 2 + 20.0d, mCurrentPosition, rgb_Black);

                    // Second slot, as in the two-operand branch.
                    totalmeasure++;
                    mCurrentPosition += 15.0d;
                }
                // Every two-line row reaches this point, so each one counts two slots in total.
                totalmeasure++;
            } else {
                //rectangle to show measurements
                PdfExportUtils.drawRectangularBox(20, mCurrentPosition, 799d, 30.0d, rgb_GreylightColor, mPdfPage, false, 4.0);

                //vertical line between measurement value and measurement name
                PdfExportUtils.drawVerticalLine(mPdfPage, mPdfPage.getWidth() / 2.0 + 10, mCurrentPosition, mPdfPage.getWidth() / 2.0 + 10, mCurrentPosition + 30.0d, 3.0d, 1, rgb_GreylightColor);

                //vertical line between measurement name and measurement date
                PdfExportUtils.drawVerticalLine(mPdfPage, mPdfPage.getWidth() / 2.0 + 240, mCurrentPosition, mPdfPage.getWidth() / 2.0 + 240, mCurrentPosition + 30.0d, 3.0d, 1, rgb_GreylightColor);

                int resourceID = PdfExportUtils.returnResourceIdBasedOnMeasurementType(mMeasurementList.get(position).getResultType());

                // The offsets 2, 18 and 10 add up to the 30-point box, just as 5 + 15 + 25 + 15 =
                // 60 fills the two-line box.
                mCurrentPosition += 2.0d;

                drawMeasurementIcon(pdf, mPdfPage, 30.0d, mCurrentPosition, resourceID, 25.92f, context, 240);

                mCurrentPosition += 18.0d;
                //for result value
                if (result.contains(this.context.getResources().getString(R.string.unit_taiwanese_foot)) || result.contains("坪")) {
                    drawMeasurementValues(result, mFontMeasurement, 70.0d, mCurrentPosition);
                } else {
                    PdfExportUtils.drawText(mPdfPage, result, mFontMeasurement, 70.0d, mCurrentPosition, rgb_Black);
                }

                //for name
                PdfExportUtils.drawText(mPdfPage, truncate(mMeasurementList.get(position).getResultName(), 20), mFontMeasurement, (double) mPdfPage.getWidth() / 2 + 20, mCurrentPosition, rgb_Black);

                //for date
                String dateFormat = PdfExportUtils.formatTimestamp(context, mMeasurementList.get(position).getCreatedDate());
                PdfExportUtils.drawText(mPdfPage, dateFormat, mFontMeasurement, (double) mPdfPage.getWidth() / 2 + 250, mCurrentPosition, rgb_Black);


                // A single-line row uses one slot.
                totalmeasure++;
                mCurrentPosition += 10.0d;
            }
            // Slots grow by 1 or 2, so a page at 13 or 14 can land on 15 or 16; testing both
            // values keeps the break from being stepped over. Rows start at y 90, so 16 slots of
            // 30 points end at 570, above the page number at 588. The count check skips the break
            // after the last row.
            if ((totalmeasure == 15 || totalmeasure == 16) && count != 0) {
                // pageCounter is bumped before addNewPage, and the counter that addNewPage returns
                // is then stored with setPageCounter.
                pageCounter++;
                String s = context.getResources().getString(R.string.measurement_list);
                String myText = s + " : ";
                setPageCounter(addNewPage(myText, mFontMeasurement, fontMeasurement, pdf, context, model));
                // The new page starts with empty slots; addNewPage has already reset
                // mCurrentPosition to 90.
                totalmeasure = 0;
            }

        } catch (Exception e) {
            // The error is logged and not rethrown, so the remaining rows are still drawn.
            Log.e("com.bosch.ptmt.thermal.service.project.PDFExportService", "OutOfMemoryError in sketch scaling", e);
        }
    }

    /**
     * Splits the text at its first space. The part before the space is drawn in the given font;
     * the rest, leading space included, is drawn in STHeitiSC-Light at size 10, placed after the
     * first part's width plus one point per character. Text without a space makes substring throw.
     * Afterwards both fonts are rebuilt from setEnglishFont and the project-name size is set back
     * to 15.
     */
    private void drawMeasurementValues(String txtValue1, Font mTextFont, double xPos, double yPos) throws Exception {
        int pos1 = txtValue1.indexOf(" ");
        String s1 = txtValue1.substring(0, pos1);
        String s2 = txtValue1.substring(pos1);
        PdfExportUtils.drawText(mPdfPage, s1, mTextFont, xPos, mCurrentPosition, rgb_Black);

        setPDFFont("STHeitiSC-Light");
        mPdfFontProjectName.setSize(10);
        PdfExportUtils.drawText(mPdfPage, s2, mPdfFontProjectName, xPos  + calculateBounds(s1).width()+s1.length(), yPos, rgb_Black);

        // Same AdobeMingStd test as in addMeasurementList, but using this class's measurement-list
        // font setters.
        if (setEnglishFont.equals("AdobeMingStd")) {
            setEnglishPDFFontMeasurementList(setEnglishFont);
        } else {
            setPDFFontMeasurementList(setEnglishFont);
        }

        mPdfFontProjectName.setSize(15);
    }


    /**
     * Creates a sketch page through the PAGE factory, draws the title bar with pageName and the
     * project name, and prints the page number at the bottom right. It resets mCurrentPosition to
     * 90 and replaces mPdfPage, so rows drawn afterwards go to the new page. It returns 0 if no
     * PAGE factory exists; on other failures it prints the stack trace and returns the current
     * counter.
     */
    private int addNewPage(String pageName, Font mFontType, String fontName, final PDF pdf, final Context context, final ProjectModel model) throws Exception {
        try {

            final AbstractFactory factory = FactoryProvider.getFactory("PAGE");
            if (factory == null) {
                return 0;
            }
            final PageProvider provider = factory.createPageTemplate("SKETCH");

            // The size is set to 15 on the chosen font object itself, so a font passed in by the
            // caller keeps that size afterwards.
            Font fontProjectName = mFontType == null ? mPdfFontProjectName : mFontType;
            fontProjectName.setSize(15);
            mCurrentPosition = 90;
            // Measured on pageName plus another " : ". The project name is placed at 30 plus 1.25
            // times this width; for example, a width of 120 gives x = 180.
            Rect rect = calculateBounds(pageName + " : ");

            mPdfPage = provider.createSketchPage(getPageCounter(), mCurrentPosition, rgb_GreylightColor, fontProjectName, pdf, "", false);

            //rectangle to measurement title
            PdfExportUtils.drawRectangularBoxTable(20.0d, 22.0d, 800.0d, 35.0d, rgb_GreylightColor, mPdfPage);

            PdfExportUtils.drawText(mPdfPage, pageName, fontProjectName, 30.0d, 42.0d, rgb_Blue);

            //Project Name
            String mProjectNameValue = model.getName();
            // Cut to 50 characters to stay inside the title bar.
            mProjectNameValue = truncate(mProjectNameValue, 50);

            PdfExportUtils.drawTextProjectOverview(false, mPdfPage, mProjectNameValue, fontProjectName, 30 + rect.width() + rect.width() / 4.0F, 42.0d, rgb_Black, context);
            // The page number sits 30 points from the right edge at y 588, below the row area.
            PdfExportUtils.drawText(mPdfPage, "" + String.valueOf(getPageCounter()), fontProjectName, mPdfPage.getWidth() - 30.0d, 588, rgb_Black);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return getPageCounter();

    }



    /**
     * Only delegates to the base class.
     */
    @Override
    public void openDocument(final File file, final PDF pdf) throws Exception {
        super.openDocument(file, pdf);

    }

    /**
     * Rebuilds both fonts by name. It is used after drawMeasurementValues has switched to the CJK
     * font.
     */
    private void setPDFFontMeasurementList(String fontName) throws Exception {
        mPdfFontProjectName = new Font(mPDF, fontName, -1);
        mPdfFontModeName = new Font(mPDF, fontName, -1);
    }


    /**
     * Both fonts are loaded from the bundled DroidSans stream, whatever name is passed.
     */
    private void setEnglishPDFFontMeasurementList(String fontName) throws Exception {
        mPdfFontProjectName = new Font(mPDF, createInputStreat("DroidFonts/DroidSans.ttf.stream"), Font.STREAM);
        mPdfFontModeName = new Font(mPDF, createInputStreat("DroidFonts/DroidSans.ttf.stream"), Font.STREAM);
    }
}
