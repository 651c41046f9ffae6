/*
 * Declares the export contract. Callers pass ExportSettings, and the long overload also takes an
 * Activity and string lists for each report section. An implementation renders pages through an
 * IPdfRenderer and can then send the finished document.
 */
package com.bosch.ptmt.thermal.ui.pdf;

import android.app.Activity;

import com.bosch.ptmt.thermal.settings.ExportSettings;

import java.util.ArrayList;

public interface IPdfExporter {
	public void exportPdfMaterial(ExportSettings exportSettings);
	public void exportPdf(final ExportSettings exportSettings);
	public void exportPdf(Activity activity, ExportSettings exportSettings, ArrayList<String> pictures,ArrayList<String> dimension,ArrayList<String> floorL_Section,ArrayList<String> uvalues,ArrayList<String> rvalues,
            ArrayList<String> min_space_radiators,ArrayList<String> radiator_placement,Boolean rearwall,Boolean furnishing,Boolean radiators,ArrayList<String> doorsAndWindows,
						  ArrayList<String> slope, ArrayList<String> systemAndMaterial);
	
	/**
	 * The boolean result lets a caller decide whether to go on to sendPdf.
	 */
	public boolean renderPdf(IPdfRenderer pdf, ExportSettings exportSettings);
	public boolean renderPdfMaterial(IPdfRenderer pdf, ExportSettings exportSettings,ArrayList<String> dimension,ArrayList<String> rvalue,ArrayList<String> system,boolean showPdf);
	public boolean sendPdf(Activity context, IPdfRenderer pdf);
}
