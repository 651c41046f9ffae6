/*
 * Builds the PDF page for one picture: a thumbnail page with the picture image, header and page
 * number, then a table of measurement rows, then notes and to-dos. addNewPage stores the picture
 * and the current page in inherited fields, and drawMeasurementTables reads them.
 * drawMeasurementTables merges and sorts the line, rectangle and angle models, formats each valid
 * one into a string list, and hands each non-empty entry to drawMeasurementData.
 * drawMeasurementData draws one row and advances the shared row offsets. When totalmeasure reaches
 * 24 it calls addPicturePage with skipMeasurements true to open a continuation page, then keeps
 * drawing rows there from offset 0.
 */
package com.bosch.ptmt.thermal.pdf.impl;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.pdf.PageProvider;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.pdfjet.Font;
import com.pdfjet.PDF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Each row's y position comes from instance fields, so the table for one picture has to be drawn
 * by one sequence of calls on a single instance.
 */
public class PicturePdfExportFactory extends PicturePdfExportBaseFactory {

    /**
     * Value of l1yos when the last table finished; the black column lines drawn at the end of
     * drawMeasurementTables start at this value plus 85.
     */
    private float lastrectanglebox = 0;
    /**
     * Vertical offset of the current row's icon and text (icon at rectposy + 88.1, text baseline
     * at rectposy + 100); it moves together with l1yos.
     */
    private float rectposy = 0;
    /**
     * Vertical offset of the current row's box and its grey column dividers, which are placed at
     * l1yos + 85.
     */
    private float l1yos = 0;
    private float l2ypos = 0;
    /**
     * Rows drawn on the current page. Only a full page resets it to 0, so drawMeasurementTables
     * does not clear it.
     */
    private int totalmeasure = 0;

    public PicturePdfExportFactory(Context context) {
        super(context);
    }

    @Override
    public int addPicturePage(PDF mPdf, PictureModel picture, Context context,
                              boolean skipMeasurements, Font mPdfFontMeasurement,
                              String pdfFontMeasurement, int pageCounterLocal, boolean printNotes, boolean printTodos) throws Exception {
        // The note list passed on is the inherited finishedNotes field, not a caller argument.
        return addNewPage(mPdf, picture, context, skipMeasurements,
                mPdfFontMeasurement, pdfFontMeasurement, pageCounterLocal, finishedNotes, printNotes, printTodos);
    }

    private int addNewPage(PDF mPdf, PictureModel picture, Context context,
                           boolean skipMeasurements, Font mPdfFontMeasurement,
                           String pdfFontMeasurement, int pageCounterLocal, List<NoteModel> noteList, boolean printNotes, boolean printTodos) {
        try {
            this.picture = picture;
            // With no "PAGE" factory no page is created, and the incoming counter is returned
            // unchanged.
            AbstractFactory factory = FactoryProvider.getFactory("PAGE");
            if (factory == null) {
                return pageCounterLocal;
            }
            PageProvider pageProvider = factory.createPageTemplate("THUMB");
            // Set Fonts
            if (mPdfFontMeasurement == null) {
                // Null font arguments fall back to the instance font and to setEnglishFont.
                // Continuation pages pass on the caller's current values.
                mPdfFontMeasurement = this.mPdfFontMeasurement;
            }
            if (pdfFontMeasurement == null) {
                pdfFontMeasurement = setEnglishFont;
            }
            // The counter is set before the page is created, so the thumb page and the number
            // drawn at x width - 30, y 588 both use it.
            setPageCounter(pageCounterLocal);
            setFonts(picture);
            // Rows start from this position, and drawMeasurementData adds 20 to it for each row.
            mCurrentPosition = 90.0;
            mPdfPage = pageProvider.createThumbPage(getPageCounter(), mCurrentPosition,
                    rgb_GreylightColor, false, picture.getThermalHeader(), mPdf, "", false);

            // Continuation pages (skipMeasurements true) get no image, no table rows and no notes,
            // only the header, the page number and the table frame.
            if (!skipMeasurements) {
                drawPictureImage(mPdf, noteList, context);
            }
            drawPictureHeader(picture, context);
            PdfExportUtils.drawText(mPdfPage, "" + String.valueOf(getPageCounter()),
                    picture.getThermalHeader(), (mPdfPage.getWidth() - 30.0), 588.0, rgb_Black);

            // Rows are drawn only on the first page of a picture. If lastVerticalLines is set, the
            // black column lines are drawn even when rows are skipped.
            drawMeasurementTables(mPdf, !skipMeasurements, mPdfFontMeasurement, pdfFontMeasurement, getPageCounter());

            if (!skipMeasurements) {
                addNotesAndTodos(mPdf, picture, mPdfFontMeasurement, printNotes, printTodos);
            }

        } catch (Exception e) {
            // An exception is only printed. The counter returned still includes any continuation
            // pages opened before the failure.
            e.printStackTrace();
        }
        return getPageCounter();
    }

    private void drawPictureImage(PDF mPdf, List<NoteModel> noteList, Context context) {
        drawGLMPicture(mPdf, noteList, noteList, picture, context);
    }

    private void drawMeasurementTables(PDF mPdf, boolean showMeasurements, Font mPdfFontMeasurement, String pdfFontMeasurement, int pageCount) {
        try {
            if (showMeasurements) {
                // The row offsets restart at the top of the table. totalmeasure keeps its count,
                // as noted on the field.
                rectposy = 0;
                l1yos = 0;
                l2ypos = 0;
                ArrayList<String> linesData = new ArrayList<>();
                ArrayList<String> rectData = new ArrayList<>();
                ArrayList<String> anglesData = new ArrayList<>();
                ArrayList<String> length1Data = new ArrayList<>();
                ArrayList<String> length2Data = new ArrayList<>();
                ArrayList<WallLineModel> linesShown = new ArrayList<>();
                ArrayList<WallRectModel> rectsShown = new ArrayList<>();
                ArrayList<WallDrawAngleModel> anglesShown = new ArrayList<>();
                String measurementType = "";
                List<WallLineModel> lines = picture.getAllWallLines();
                List<WallLineModel> linesValid = picture.getInsertWallLines();

                List<WallRectModel> rects = picture.getAllWallRects();
                List<WallRectModel> rectsValid = picture.getInsertWallRects();

                List<WallDrawAngleModel> angles = picture.getAllWallAngles();
                List<WallDrawAngleModel> anglesValid = picture.getInsertWallAngles();

                // The inserted models are appended to the list returned by getAllWallLines. Any
                // non-empty insert list sets lastVerticalLines, and this method never clears it.
                if (linesValid.size() > 0) {
                    lines.addAll(linesValid);
                    lastVerticalLines = true;
                }

                // Sorting needs the models to be Comparable, and it orders stored and inserted
                // entries together.
                Collections.sort(lines);
                if (rectsValid.size() > 0) {
                    rects.addAll(rectsValid);
                    lastVerticalLines = true;
                }
                Collections.sort(rects);

                if (anglesValid.size() > 0) {
                    angles.addAll(anglesValid);
                    lastVerticalLines = true;
                }
                Collections.sort(angles);
                // Every row starts at size 10, and drawMeasurementData sets size 10 again after
                // its smaller date text.
                mPdfFontMeasurement.setSize(10.0);

                for (WallLineModel actLine : lines) {
                    String currentVal = "";
                    // Invalid models are left out of both linesShown and linesData, so index i
                    // refers to the same model in both lists.
                    if (!actLine.isValid()) {
                        continue;
                    }
                    linesShown.add(actLine);
                    double value = actLine.getMeasureLength1();
                    // A length of zero or less is kept as an empty string, so it holds its index
                    // but the drawing loop below skips it.
                    if (value > 0.0) {
                        String unitVal = appSettings.getFormattedUnitValue(value, true, true, expSettings);
                        currentVal = String.format("%s", unitVal);
                    }
                    linesData.add(currentVal);
                }
                int noOfLines = linesData.size();
                if (linesData.size() > 0) {
                    for (int i = 0; i < noOfLines; i++) {
                        if (linesData.get(i).isEmpty()) {
                            continue;
                        }
                        // Each distance row is drawn with the distance label and the line's own
                        // measurement type, which picks its icon.
                        Date measDate = linesShown.get(i).getModifiedDate();
                        measurementType = context.getResources().getString(R.string.measurement_type_distance);
                        drawMeasurementData(mPdf, measDate, linesData, i, false, measurementType, linesShown.get(i).getMeasurementType(), mPdfFontMeasurement, pdfFontMeasurement, pageCount);
                    }
                }

                for (WallRectModel actRect : rects) {
                    String currentVal = "";
                    if (!actRect.isValid()) {
                        continue;
                    }
                    rectsShown.add(actRect);
                    double value;
                    int resultType;
                    // A result measurement, when present, supplies both value and type. Its value
                    // is narrowed through floatValue before widening back to double.
                    if (actRect.getResultMeasurement() != null) {
                        value = actRect.getResultMeasurement().getResultValue().floatValue();
                        resultType = actRect.getResultMeasurement().getResultType();
                    } else {
                        value = actRect.getMeasureLength1();
                        resultType = actRect.getMeasurementType();
                    }
                    if (value > 0.0) {
                        String unit;
                        // types 2 and 10 are areas, everything else is a volume
                        if (resultType != 2 && resultType != 10) {
                            unit = "³";
                        } else {
                            unit = "²";
                        }
                        // Taiwanese-foot areas are formatted without the unit and get " 坪"
                        // appended, e.g. "12.3 坪".
                        if ((resultType == 2 || resultType == 10) && expSettings.getUnit().getShortName(null).equals(context.getString(R.string.unit_taiwanese_foot))) {
                            currentVal = appSettings.getFormattedUnitValueAreaAndVolume(value, false, true, expSettings, false);
                            unit = " 坪";
                            currentVal += unit;
                        } else {
                            // Taiwanese-foot volumes are shown in cubic metres: the formatted
                            // value, two spaces, then the metre unit string and " ³".
                            if (expSettings.getUnit().getShortName(null).equals(context.getString(R.string.unit_taiwanese_foot)) && unit.equals("³")) {
                                unit = context.getString(R.string.unit_m) + " ³";
                                currentVal = appSettings.getFormattedUnitThaiwaneseAreaAndVolume(value, false, true, expSettings);
                                currentVal += "  " + unit;
                            } else {
                                // In all other cases the unit symbol is appended directly to the
                                // formatted value. The last flag is true only for result type 3.
                                String measValueStr;
                                measValueStr = appSettings.getFormattedUnitValueAreaAndVolume(
                                        value, true, true,
                                        expSettings, (resultType == 3));
                                currentVal = measValueStr + unit;
                            }
                        }
                        // In Taiwanese-foot mode every occurrence of the unit name is removed,
                        // whichever branch produced the string.
                        if (expSettings.getUnit().getShortName(null).equals(context.getString(R.string.unit_taiwanese_foot))) {
                            currentVal = currentVal.replace(context.getString(R.string.unit_taiwanese_foot), "");
                        }
                    }
                    rectData.add(currentVal);
                }
                noOfLines = rectData.size();
                if (rectData.size() > 0) {
                    for (int i = 0; i < noOfLines; i++) {
                        if (rectData.get(i).isEmpty()) {
                            continue;
                        }
                        // The label comes from getMeasurementType, not from the result type used
                        // for the unit. For example, a rectangle of type 3 whose result type is 2
                        // gets the volume label with a ² unit.
                        measurementType = context.getResources().getString(R.string.measurement_type_area);
                        if (rectsShown.get(i).getMeasurementType() == 10) {
                            measurementType = context.getResources().getString(R.string.measurement_type_wall_area);
                        } else if (rectsShown.get(i).getMeasurementType() == 3) {
                            measurementType = context.getResources().getString(R.string.volume);
                        }
                        drawMeasurementData(mPdf, rectsShown.get(i).getModifiedDate(), rectData, i, false, measurementType, rectsShown.get(i).getMeasurementType(), mPdfFontMeasurement, pdfFontMeasurement, pageCount);
                    }
                }
                for (WallDrawAngleModel actAngle : angles) {

                    if (!actAngle.isValid()) {
                        continue;
                    }
                    anglesShown.add(actAngle);
                    double length1Value = actAngle.getMeasureLength1();
                    String length1 = "";
                    if (length1Value > 0.0) {
                        String unitVal = appSettings.getFormattedUnitValue(length1Value, true, true, expSettings);
                        length1 = String.format("%s", unitVal);
                    }
                    double length2Value = actAngle.getMeasureLength2();
                    String length2 = "";
                    if (length2Value > 0.0) {
                        String unitVal = appSettings.getFormattedUnitValue(length2Value, true, true, expSettings);
                        length2 = String.format("%s", unitVal);
                    }

                    double value = actAngle.getMeasureAngle();
                    String currentVal = "";
                    // Only exactly 0 gives an empty angle string; negative angles are still shown.
                    if (value != 0.0) {
                        currentVal = PdfExportUtils.formatAngleValue(value) + "°";
                    }
                    length1Data.add(length1);
                    length2Data.add(length2);
                    anglesData.add(currentVal);
                }
                noOfLines = anglesData.size();
                if (anglesData.size() > 0) {
                    // Each angle can produce up to three rows, in this order: the angle (icon type
                    // 4), then its first and second length (icon type 1). Each row counts toward
                    // the 24-row page limit.
                    for (int i = 0; i < noOfLines; i++) {
                        if (!anglesData.get(i).isEmpty()) {
                            measurementType = context.getResources().getString(R.string.angle);
                            drawMeasurementData(mPdf, anglesShown.get(i).getModifiedDate(), anglesData, i, true, measurementType, 4, mPdfFontMeasurement, pdfFontMeasurement, pageCount);
                        }
                        if (!length1Data.get(i).isEmpty()) {
                            measurementType = context.getResources().getString(R.string.measurement_type_distance);
                            drawMeasurementData(mPdf, anglesShown.get(i).getModifiedDate(), length1Data, i, false, measurementType, 1, mPdfFontMeasurement, pdfFontMeasurement, pageCount);
                        }
                        if (!length2Data.get(i).isEmpty()) {
                            measurementType = context.getResources().getString(R.string.measurement_type_distance);
                            drawMeasurementData(mPdf, anglesShown.get(i).getModifiedDate(), length2Data, i, false, measurementType, 1, mPdfFontMeasurement, pdfFontMeasurement, pageCount);
                        }
                    }
                }
                // If the table overflowed, l1yos was reset for the continuation page, so this
                // records only the rows on the last page.
                lastrectanglebox = l1yos;

            }

            // On a continuation page the table is not drawn, so lastrectanglebox still holds the
            // value from the last finished table, or 0 if none has finished.
            if (lastVerticalLines) {
                double x11 = 630.0;
                double y11 = lastrectanglebox + 85.0F;
                // Black 1-wide lines at x 630 and x 500 run from the last row edge up to y 105.
                // For example, with 3 rows lastrectanglebox is 60 and the lines span y 145 to 105.
                PdfExportUtils.drawVerticalLine(mPdfPage, x11, y11, x11, 105.0, 1.0, 1.0, rgb_Black);
                double x2 = 500.0;
                PdfExportUtils.drawVerticalLine(mPdfPage, x2, y11, x2, 105.0, 1.0, 1.0, rgb_Black);
            }
        } catch (OutOfMemoryError ing) {
            // Both errors are logged and the table stops where it failed, and the method returns
            // normally.
            Log.e("com.bosch.ptmt.thermal.service.project.PDFExportService", "OutOfMemoryError in sketch scaling", ing);
        } catch (Exception e) {
            Log.e("com.bosch.ptmt.thermal.service.project.PDFExportService", "Exception in sketch scaling", e);
        }
    }

    /**
     * Draws the row for linesData.get(index): grey box, icon, value, label and date. It then moves
     * every row offset down 20 and opens a new page after 24 rows. The isAngle flag only chooses
     * how the value text is drawn; resultType chooses the icon.
     */
    private void drawMeasurementData(PDF mPdf, Date measDate, ArrayList<String> linesData, int index, boolean isAngle, String measurementType, int resultType, Font mPdfFontMeasurement, String pdfFontMeasurement, int pageCount) {
        try {
            // Row geometry example: the third row (l1yos 40) has its box at y 125, its icon at
            // 128.1 and its text baseline at 140.
            double lastrectboxh = l1yos + 85.0F;
            PdfExportUtils.drawRectangularBox(mPdfPage.getWidth() / 2.0, lastrectboxh, (mPdfPage.getWidth() / 2.0) - 25.0 + 3.0, 20.0, rgb_GreylightColor, mPdfPage, false, 4.0);
            double x11 = (mPdfPage.getWidth() / 2.0) + 150.0;
            double y11 = lastrectboxh;
            // The grey dividers at half width + 150 and + 280 run from this row's edge back to y
            // 105, separating value, label and date.
            PdfExportUtils.drawVerticalLine(mPdfPage, x11, y11, x11, 105.0, 3.0, 1.0, rgb_GreylightColor);
            double x2 = (mPdfPage.getWidth() / 2.0) + 280.0;
            PdfExportUtils.drawVerticalLine(mPdfPage, x2, y11, x2, 105.0, 3.0, 1.0, rgb_GreylightColor);
            String measurement = linesData.get(index);
            int resultImage = PdfExportUtils.returnResourceIdBasedOnMeasurementType(resultType);
            Activity activity = ThermalApp.getActivity();
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            DeviceUtils.isTablet(context);
            if (metrics.scaledDensity <= 2.0F) {
                DeviceUtils.isTablet(mContext);
            }
            // The icon sits 5 points right of the page's horizontal centre.
            drawMeasurementIcon(mPdf, mPdfPage, 5.0 + (mPdfPage.getWidth() / 2.0), rectposy + 88.1, resultImage, 13.44F, context, 240);
            // Angle strings are drawn with the measurement font without splitting.
            if (isAngle) {
                PdfExportUtils.drawText(mPdfPage, measurement,
                        mPdfFontMeasurement, ((mPdfPage.getWidth() / 2.0) + 30.0), rectposy + 100.0F, rgb_Black);
            } else {
                //Text Format
                String pdfDistanceModeName;
                // Values in Taiwanese units are drawn in two parts with different fonts: the
                // number with the measurement font, and the unit with mPdfFontProjectName.
                if (measurement.contains(context.getResources().getString(R.string.unit_taiwanese_foot)) || measurement.contains("坪")) {
                    // Before the split, the project and mode fonts become DroidSans when the
                    // measurement font is STHeitiSC-Light, and are otherwise rebuilt from that
                    // font name.
                    if (pdfFontMeasurement.equals("STHeitiSC-Light")) {
                        setEnglishPDFFontMeasurementList(pdfFontMeasurement);
                    } else {
                        setPDFFontMeasurementList(mPdf, pdfFontMeasurement);
                    }
                    pdfDistanceModeName = "STHeitiSC-Light";
                    setPDFFonts(mPdf, pdfDistanceModeName);
                    //Distance
                    int firstSpace = measurement.indexOf(" ");
                    // With no space in the value, indexOf returns -1 and substring throws. The
                    // catch below logs it, and this row's offsets are not advanced.
                    String distanceMeasurement = measurement.substring(0, firstSpace);
                    PdfExportUtils.drawText(mPdfPage, distanceMeasurement,
                            mPdfFontMeasurement, ((mPdfPage.getWidth() / 2.0) + 30.0), rectposy + 100.0F, rgb_Black);
                    setPDFFont(pdfDistanceModeName);
                    mPdfFontProjectName.setSize(10.0);
                    //Unit
                    firstSpace = measurement.indexOf(" ");
                    String valueText = measurement.substring(0, firstSpace);
                    // The unit text begins at the space and is placed right after the number. For
                    // example, with a number 40 wide it starts at half width + 62.
                    PdfExportUtils.drawText(mPdfPage, measurement.substring(firstSpace),
                            mPdfFontProjectName, ((mPdfPage.getWidth() / 2.0) + 22.0) + calculateBounds(valueText).width(), rectposy + 100.0F, rgb_Black);

                    // Afterwards the project and mode fonts are rebuilt from the measurement font
                    // name, except for AdobeMingStd, which gets DroidSans. The project font goes
                    // back to size 15.
                    if (pdfFontMeasurement.equals("AdobeMingStd")) {
                        setEnglishPDFFontMeasurementList(pdfFontMeasurement);
                    } else {
                        setPDFFontMeasurementList(mPdf, pdfFontMeasurement);
                    }
                    mPdfFontProjectName.setSize(15d);
                } else {
                    PdfExportUtils.drawText(mPdfPage, measurement,
                            mPdfFontMeasurement, ((mPdfPage.getWidth() / 2.0) + 30.0), rectposy + 100.0F, rgb_Black);
                }
            }
            // The label column starts at half width + 160, just right of the first divider.
            PdfExportUtils.drawText(mPdfPage, measurementType,
                    mPdfFontMeasurement, ((mPdfPage.getWidth() / 2.0) + 160.0), rectposy + 100.0F, rgb_Black);
            String date = PdfExportUtils.formatTimestamp(context, measDate);

            // The date is drawn at size 8 except with AdobeMingStd. Afterwards the
            // shared font is set back to size 10 for later rows.
            if (!(pdfFontMeasurement == null || pdfFontMeasurement.equals("AdobeMingStd"))) {
                mPdfFontMeasurement.setSize(8d);
            }
            PdfExportUtils.drawText(mPdfPage, date,
                    mPdfFontMeasurement, ((mPdfPage.getWidth() / 2.0) + 290.0), rectposy + 100.0F, rgb_Black);
            mPdfFontMeasurement.setSize(10.0);
            // All offsets move down one 20-point row together. rectposy and l1yos stay equal
            // because they are reset together.
            rectposy += 20.0F;
            l1yos += 20.0F;
            l2ypos += 20.0F;
            totalmeasure++;
            mCurrentPosition += 20.0;
            // The dividers are redrawn down to the new row edge, so they grow with the table.
            PdfExportUtils.drawVerticalLine(mPdfPage, (mPdfPage.getWidth() / 2.0) + 150.0, l1yos + 85.0F, (mPdfPage.getWidth() / 2.0) + 150.0, 105.0, 3.0, 1.0, rgb_GreylightColor);
            double x21 = (mPdfPage.getWidth() / 2.0) + 280.0;
            PdfExportUtils.drawVerticalLine(mPdfPage, x21, l1yos + 85.0F, x21, 105.0, 3.0, 1.0, rgb_GreylightColor);
            // page is full: close the table and continue on a new page
            if (totalmeasure == 24) {
                PdfExportUtils.drawVerticalLine(mPdfPage, x21, l1yos + 85.0F, x21, 105.0, 3.0, 1.0, rgb_GreylightColor);
                PdfExportUtils.drawVerticalLine(mPdfPage, x11, l1yos + 85.0F, x11, 105.0, 3.0, 1.0, rgb_GreylightColor);
                // The counter is increased before getPageCounter() is passed on. The nested call
                // replaces mPdfPage, so later rows land on the new page, starting from offset 0
                // because of the resets after it.
                pageCounter++;
                setPageCounter(addPicturePage(mPdf, picture, mContext, true, mPdfFontMeasurement, pdfFontMeasurement, getPageCounter(), false, false));
                rectposy = 0;
                l1yos = 0;
                l2ypos = 0;
                totalmeasure = 0;
            }
        } catch (OutOfMemoryError ing) {
            Log.e("com.bosch.ptmt.thermal.service.project.PDFExportService", "OutOfMemoryError in sketch scaling", ing);
        } catch (Exception e) {
            Log.e("com.bosch.ptmt.thermal.service.project.PDFExportService", "Exception in sketch scaling", e);
        }
    }

    /**
     * Stores the document in mPDF and builds the project and mode fonts by name from the given
     * font.
     */
    private void setPDFFontMeasurementList(PDF mPdf, String pdfFontMeasurement) throws Exception {
        mPDF = mPdf;
        mPdfFontProjectName = new Font(mPDF, pdfFontMeasurement, -1);
        mPdfFontModeName = new Font(mPDF, pdfFontMeasurement, -1);
    }

    /**
     * Loads DroidSans from the asset stream into both fonts, using the document already stored in
     * mPDF.
     */
    private void setEnglishPDFFontMeasurementList(String pdfFontMeasurement) throws Exception {
        mPdfFontProjectName = new Font(mPDF, createInputStreat("DroidFonts/DroidSans.ttf.stream"), Font.STREAM);
        mPdfFontModeName = new Font(mPDF, createInputStreat("DroidFonts/DroidSans.ttf.stream"), Font.STREAM);
    }
}
