package com.bosch.ptmt.thermal.pdf.util;

/**
 * Contains information about Scale of chart view in report
 */

public class PdfScale {
    /**
     * Scale bar label, for example "2.4m"; stays null until it is assigned.
     */
    public String string;
    public float ratio = 0;
    public float width = 0;
}
