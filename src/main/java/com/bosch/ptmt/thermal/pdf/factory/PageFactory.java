/*
 * Maps page template ids to page provider objects for the PDF export, as addNewPage does with
 * SKETCH; it creates no export content.
 */
package com.bosch.ptmt.thermal.pdf.factory;

import android.content.Context;

import com.bosch.ptmt.thermal.pdf.PageProvider;
import com.bosch.ptmt.thermal.pdf.PdfExport;
import com.bosch.ptmt.thermal.pdf.impl.SketchPageProvider;
import com.bosch.ptmt.thermal.pdf.impl.TabularPageProvider;
import com.bosch.ptmt.thermal.pdf.impl.ThumbPageProvider;

public class PageFactory extends AbstractFactory {

    /**
     * Ids match case-insensitively, so "sketch" also yields a SketchPageProvider. Each call builds
     * a new provider, and a null or unknown id returns null.
     */
    @Override
    public PageProvider createPageTemplate(String id) {
        if (id == null) {
            return null;
        }
        if (id.equalsIgnoreCase("SKETCH")) {
            return new SketchPageProvider();
        } else if (id.equalsIgnoreCase("THUMB")) {
            return new ThumbPageProvider();
        } else if (id.equalsIgnoreCase("TABULAR")) {
            return new TabularPageProvider();
        }
        return null;
    }

    /**
     * Always returns null; this factory supplies page templates only.
     */
    @Override
    public PdfExport createExportContent(String id, Context mContext) {
        return null;
    }
}
