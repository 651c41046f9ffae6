/*
 * Always hands out the bitmap-based renderer, since both branches of the SDK check return
 * PdfRendererBitmap; the private constructor prevents instantiation.
 */
package com.bosch.ptmt.thermal.ui.pdf.impl;

import android.content.Context;
import android.os.Build;

import com.bosch.ptmt.thermal.ui.pdf.IPdfRenderer;

public class PdfRendererFactory  {
	public static IPdfRenderer createPdfRenderer(Context context) {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			return new PdfRendererBitmap(context);
		}
		else {
			return new PdfRendererBitmap(context);
		}
	}

	private PdfRendererFactory() {
	}
}
