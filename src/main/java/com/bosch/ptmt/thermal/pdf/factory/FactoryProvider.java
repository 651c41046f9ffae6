package com.bosch.ptmt.thermal.pdf.factory;

/**
 * Picks the factory by name: "CONTENT" gives the export contents, "PAGE" the page templates.
 * Matching ignores case; any other name returns null.
 */
public class FactoryProvider {

    public static AbstractFactory getFactory(String choice) {
        if ("CONTENT".equalsIgnoreCase(choice)) {
            return new PdfContentFactory();
        } else if ("PAGE".equalsIgnoreCase(choice)) {
            return new PageFactory();
        }
        return null;
    }
}
