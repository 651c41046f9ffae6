/*
 * Builds a PDF by drawing each page onto an in-memory bitmap, saving it as a JPEG and placing that
 * image on an A4 landscape PDFjet page. createPdfPage opens the output file in the app's external
 * Downloads directory on first use and returns a white Canvas. endPage writes and frees the bitmap
 * and embeds the image, and close flushes the document and closes the stream. The pdf, bitmap and
 * bitmapFile fields carry state from createPdfPage to endPage, so each page must be created and
 * then ended in that order.
 */
package com.bosch.ptmt.thermal.ui.pdf.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.pdfjet.A4;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfRendererBitmap extends PdfRendererBase {
	private File bitmapFile;
	private PDF pdf;
    private File pdfFile;
    private FileOutputStream fos;
    private Bitmap bitmap;
    /**
     * Resolution the base class draws at; endPage scales the image by 70/dpi, so at 300 a
     * 3000-pixel-wide page becomes 700 units wide.
     */
    private float dpi = 300.0f;
    private String TAG="PdfRendererBitmap";
    
	public PdfRendererBitmap(Context context) {
		super(context);
	}

	@Override
	public void close() {
        if(pdf != null) {
    		try {
				pdf.flush();
			} catch (Exception e) {
				Log.e(TAG, "PDF close failed", e);
			}                
        }
		if( fos != null ) {
		    try {
		    	fos.close();
		    }
		    catch(IOException ex) {
		    	Log.e(TAG, "PDF flush or FileOutputStream close failed", ex);
		    }
		}
	}
	
	@Override
	public File getPdfFile() {
		return pdfFile;
	}
	
	@Override
	protected Canvas createPdfPage(int width, int height, int index, String title, Context context) {
		File pdfDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (pdf == null) {
			try {
				// Every non-word character in the trimmed title becomes an underscore, so "Room
				// 1/A" yields Room_1_A.pdf.
				pdfFile = new File(pdfDir, title.trim().replaceAll("\\W", "_") + ".pdf");
				fos = new FileOutputStream(pdfFile);
				pdf = new PDF(fos);
			} catch (FileNotFoundException ex) {
				Log.e(TAG, "PDF FileNotFoundException while creating a new page ", ex);
			} catch (Exception ex) {
				Log.e(TAG, "PDF Exception while creating a new page ", ex);
			}
		}
		Canvas canvas = null;
		if (pdf != null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			
			bitmapFile = new File(pdfDir, "page" +index+".jpg");

			canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE); // white page background
		}

		return canvas;
	}
	
	@Override
	protected boolean endPage() {
		super.endPage();
		BitmapUtils.saveBitmapAsImage(bitmapFile, bitmap);
		pdfContext=null;

		// The pixel buffer is released once the JPEG is on disk, before the file is read back into
		// the PDF image.
		bitmap.recycle();
		bitmap=null;
		System.gc();
		try {
		Page page = new Page(pdf, A4.LANDSCAPE);
			FileInputStream iStream = new FileInputStream(bitmapFile);
			Image image;
			try {
				image = new Image(pdf, iStream, ImageType.JPG);
			} finally {
				iStream.close();
			}
			image.setPosition(0.0, 0.0);
			image.scaleBy(70.0f /dpi);
			image.drawOn(page);
		}catch (Exception ex) {
			Log.e(TAG, "PDF Exception while creating a new page ", ex);
			return false;
		}
		return true;
	}

	@Override
	protected float getDPI() {
		return dpi;
	}
	
	@Override
	protected void setDPI(float dpi) {
		this.dpi = dpi;
	}	
}
