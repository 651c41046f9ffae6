/*
 * Three PDF page sizes with no explicit codes, so their ordinals are A4 0, A3 1 and A2 2.
 */
package com.bosch.ptmt.thermal.enums;

public enum  PdfPageSize {
    A4, A3, A2;
}
