/*
 * Declares the calls that one export content answers to, each drawing into a PDFjet document
 * handed in by the caller. The caller threads the page counter through: the value returned by one
 * add method is passed as pageCounter to the next, which keeps page numbers consecutive across
 * contents. PdfExportBase implements every method, and its add methods return the counter
 * unchanged, so a content overrides only the ones it draws.
 */
package com.bosch.ptmt.thermal.pdf;

import android.content.Context;
import android.graphics.Path;

import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.pdfjet.Font;
import com.pdfjet.PDF;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Content of a PDF export. The document is opened once, the add methods draw their pages and
 * return the page counter after them, and finishDocument writes the file.
 */
public interface PdfExport {

    /**
     * In PdfExportBase this stores the file and binds the document and fonts that later drawing
     * relies on, so it must come before the add methods of the same instance.
     */
    void openDocument(File file, PDF pdf) throws Exception;

    /**
     * Declares no exception: in PdfExportBase a failed close is logged and the file deleted, and
     * an instance whose document was never bound does nothing.
     */
    void finishDocument();

    /**
     * As an example of the counter rule, calling this with 4 for a plan drawn on two pages returns
     * 6, while the PdfExportBase default returns 4.
     */
    int addPlanPage(PDF pdf, PlanModel plan, Context context, boolean isOnlyCoverPage, Font font, String englishFont, int pageCounter,
                    boolean isTextNote, boolean isTaskNote) throws Exception;

    int addPicturePage(PDF pdf, PictureModel picture, Context context, boolean isOnlyCoverPage, Font font, String englishFont, int pageCounter,
                       boolean isTextNote, boolean isTaskNote) throws Exception;

    int addThermalImagePage(PDF pdf, PictureModel picture, Context context, boolean isOnlyCoverPage, Font font, String englishFont, int pageCounter,
                            boolean isTextNote, boolean isTaskNote) throws Exception;

    int addThermoPage(PDF pdf, ThermoModel thermo, Context context, boolean isOnlyCoverPage, Font font, String englishFont, int pageCounter,
                      boolean isTextNote, boolean isTaskNote) throws Exception;

    int addWallPage(PDF pdf, Context context, boolean isOnlyCoverPage, Font font, WallModel wall, WallSideModel wallSide, int pageCounter,
                    PlanModel plan, Path thumbPath, boolean isTextNote, boolean isTaskNote) throws Exception;

    int addAreaCalculation(PDF pdf, CalculatorModel areaCalculator, Context context, boolean isOnlyCoverPage, Font font, String englishFont,
                           int pageCounter) throws Exception;

    int addMaterialCalculator(PDF pdf, ArrayList<String> selectedPlans, ArrayList<String> selectedWalls, Context context, boolean isOnlyCoverPage,
                              Font font, String englishFont, int pageCounter, ProjectModel project) throws Exception;

    int addMeasurementList(PDF pdf, Context context, boolean isRotated, Font font, String englishFont, int pageCounter, ProjectModel project) throws Exception;

    /**
     * Unlike the other add methods it declares no checked exception, so an implementation must
     * handle its own drawing failures.
     */
    int addNotesAndTodosPages(PDF pdf, List<NoteModel> notes, List<NoteModel> todos, Context context, boolean addTodosOnly, Font font,
                              String englishFont, int pageCounter);

    /**
     * Returns nothing, so the page count after this page does not come back to the caller the way
     * it does from the add methods.
     */
    void addProjectDetailsPage(PDF pdf, ExportSettings exportSettings, ProjectModel currentProject, String mCurrentProjectId,
                               ArrayList<String> selectedPlans, ArrayList<String> selectedWalls, ArrayList<String> pictureIds,
                               ArrayList<String> mTobeExportedQuickSketch, ArrayList<String> mTobeExportedThermoImages,
                               ArrayList<String> mTobeExportedThermalImages, ArrayList<String> aCalcToBeExported,
                               ArrayList<String> glmModuleData, ArrayList<String> quickPictureData, Boolean isNotesChecked,
                               Boolean isToDoChecked, Boolean isWallsChecked, Boolean isAreaChecked, Boolean isAngleChecked,
                               Boolean isSlopeChecked, Boolean isMaterialChecked, int mPageCounter, ArrayList<String> mTobeExportedNotes,
                               ArrayList<String> mTobeExportedTodos, Boolean isThermoImageSelected, Boolean isLoderImageSelected,
                               boolean isContentRequired, ArrayList<String> measurementIds) throws Exception;
}
