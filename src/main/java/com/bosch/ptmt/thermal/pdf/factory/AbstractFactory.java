package com.bosch.ptmt.thermal.pdf.factory;

import android.content.Context;

import com.bosch.ptmt.thermal.pdf.PageProvider;
import com.bosch.ptmt.thermal.pdf.PdfExport;

/**
 * A factory hands out either page templates (PageFactory) or export contents
 * (PdfContentFactory); each answers null for the kind it does not make.
 */
public abstract class AbstractFactory {

    public abstract PageProvider createPageTemplate(String template);

    public abstract PdfExport createExportContent(String type, Context context);
}
