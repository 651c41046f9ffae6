/*
 * Maps a content type string to the PdfExport implementation that renders that kind of content,
 * handing the Android context to the chosen exporter's constructor. Matching ignores case, so
 * "plan" and "PLAN" pick the same exporter. A null or unrecognised type yields null, and this
 * factory builds no page templates.
 */
package com.bosch.ptmt.thermal.pdf.factory;

import android.content.Context;

import com.bosch.ptmt.thermal.pdf.PageProvider;
import com.bosch.ptmt.thermal.pdf.PdfExport;
import com.bosch.ptmt.thermal.pdf.impl.AreaCalculatorPdfExport;
import com.bosch.ptmt.thermal.pdf.impl.NotesAndTodosExportFactory;
import com.bosch.ptmt.thermal.pdf.impl.PicturePdfExportFactory;
import com.bosch.ptmt.thermal.pdf.impl.PlanPdfExportFactory;
import com.bosch.ptmt.thermal.pdf.impl.ProjectPDFExportFactory;
import com.bosch.ptmt.thermal.pdf.impl.ThermalPdfExportFactory;
import com.bosch.ptmt.thermal.pdf.impl.WallPdfExportFactory;

/**
 * PdfContentFactory decides which type of pdf content should be generated
 */
public class PdfContentFactory extends AbstractFactory {

    /**
     * Create PDF export content for the given type
     */
    @SuppressWarnings("static-access")
    @Override
    public PdfExport createExportContent(String type, Context context) {

        // A null type returns null before any comparison, so callers get null both here and for
        // unknown types.
        if (type == null) {
            return null;
        }

        // equalsIgnoreCase lets callers pass the type in any letter case.
        if (type.equalsIgnoreCase("PLAN")) {

            return new PlanPdfExportFactory(context);
        } else if (type.equalsIgnoreCase("PICTURE")) {

            return new PicturePdfExportFactory(context);
        } else if (type.equalsIgnoreCase("THERMAL")) {

            return new ThermalPdfExportFactory(context);
        } else if (type.equalsIgnoreCase("AREA_CALC")) {

            return new AreaCalculatorPdfExport(context);
        } else if (type.equalsIgnoreCase("PROJECT")) {

            return new ProjectPDFExportFactory(context);
        } else if (type.equalsIgnoreCase("MEASUREMENT_LIST")) {

            return new MeasurementListPdfExportFactory(context);
        } else if (type.equalsIgnoreCase("NOTES")) {

            return new NotesAndTodosExportFactory(context);
        } else if (type.equalsIgnoreCase("WALL")) {

            return new WallPdfExportFactory(context);
        }

        // Any other string, including an empty one, falls through to null.
        return null;
    }

    /**
     * This factory never supplies page templates; pages come from the factory returned for "PAGE",
     * as AreaCalculatorPdfExport uses it.
     */
    @Override
    public PageProvider createPageTemplate(String template) {
        return null;
    }
}
