/*
 * Declares a page-by-page PDF builder. Each add method appends content for one model (project,
 * thermo model, unattached wall, picture, plan or material calculation) scaled by a zoom factor,
 * and reports success. getPdfFile exposes the output file, and close finishes the document.
 */
package com.bosch.ptmt.thermal.ui.pdf;

import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.settings.ExportSettings;

import java.io.File;
import java.util.ArrayList;

public interface IPdfRenderer {
	/**
	 * Call after the last add method so the document is finished and its stream released.
	 */
	public void close();
	public boolean addProjectPage(ProjectModel model);
	public boolean addThermoModel(ThermoModel thermoModel, ExportSettings exportSettings, float zoom) throws Exception;
	public boolean addUnAttachedWall(WallModel wallModel, ExportSettings exportSettings, float zoom, boolean isMirrored);
	public boolean addPictureplan(PictureModel Model, ExportSettings exportSettings, float zoom);
	public boolean addPlanPage(PlanModel planModel, ExportSettings exportSettings, float zoom);
	public File getPdfFile();
	public boolean addMaterialcalculator(ExportSettings exportSettings,float zoom,ArrayList<String> dimension,ArrayList<String> rvalues,ArrayList<String> system,boolean showPdf);
}
