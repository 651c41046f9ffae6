/*
 * Builds a whole-project PDF export. addProjectDetailsPage copies the export choices into
 * inherited fields and, when a table of contents is wanted, counts how many lines it needs and
 * prepares that many contents pages. It then hands each selected plan, quick sketch, wall,
 * calculator, picture, measurement list, thermo and thermal image, note and to-do to its content
 * factory in a fixed order. Each create method records a (name, starting page number) Pair before
 * drawing, so the contents can show page numbers once all content is laid out. updateContentPages
 * writes those pairs using shared line, page and position counters, and the pdf's internal page
 * list is then reordered so the contents come first.
 */
package com.bosch.ptmt.thermal.pdf.impl;

import android.content.Context;
import android.graphics.Path;
import android.text.format.DateFormat;
import android.util.Pair;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.pdf.PdfExport;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.pdf.util.PdfExportUtils;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.pdfjet.A4;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class is responsible for creating PDF for whole Project.
 */

public class ProjectPDFExportFactory extends PdfExportBase {

    /**
     * Y coordinate of the first contents line on the first contents page, just below the
     * table-of-contents title drawn at 314; line n is drawn at this value plus 16 times (n - 1).
     */
    private static final int INITIAL_Y_POSITION_IN_CONTENT_FIRST_PAGE = 337;
    /**
     * Y coordinate of the first contents line on each later contents page, whose table box starts
     * at 95 instead of 280 because the project overview appears only on the first page.
     */
    private static final int INITIAL_Y_POSITION_IN_CONTENT_OTHER_PAGES = 120;
    /**
     * Lines that fit on the first contents page: 14 lines spaced 16 apart from 337 put the last
     * one at 337 + 13 * 16 = 545, inside the box that ends at 560.
     */
    private static final int MAX_DATA_LINES_IN_CONTENT_FIRST_PAGE = 14;
    /**
     * Lines on each later contents page: 28 lines from 120 put the last one at 120 + 27 * 16 =
     * 552, inside the box that ends at 565.
     */
    private static final int MAX_DATA_LINES_IN_CONTENT_OTHER_PAGES = 28;

    /**
     * Contents pages made by prepareTableOfContentsPage; they belong to mPDF but are kept out of
     * its page list until the end of addProjectDetailsPage.
     */
    private List<Page> contentsPages;
    /**
     * Page that currently receives contents lines; incrementLineNumber moves it to the next entry
     * of contentsPages when the current one is full.
     */
    private Page pdfPageForWritingContentsData;
    /**
     * Single-line sections: each Pair holds a localized title and the page number where the
     * section starts, set by the create method and read by the matching write method.
     */
    private Pair measurementData, notesData, materialCalculatorData, todosData;
    /**
     * Per-item entries: each Pair holds the item's display name and the page number read just
     * before its pages were drawn, in the order the items were exported.
     */
    private List<Pair> plansData, quickSketchData, wallsData, areaCalculatorsData, thermoData, thermalData, glmPicturesData;
    /**
     * Number of contents lines the selection needs: one per listed item plus one header per
     * section with any item. It decides how many contents pages are prepared.
     */
    private int totalCount;
    /**
     * Set during counting only when the id list is non-null and non-empty. The create and write
     * methods test them, so with no contents requested these sections record and write no entry.
     */
    private boolean isMeasurementDataPresent, isNotesDataPresent, isTodosDataPresent;
    private ProjectModel mCurrentProject;
    /**
     * Writing state for the contents: index into contentsPages, running section number, 1-based
     * line on the current contents page, and running item number within the current section.
     */
    private int pageNumberTobeWritten=0, tableOfContentsHeaderCounter=0,lineNumberInPdfPage=1, subSectionCounter=0;
    /**
     * True while the first contents page is being filled; changeContentPageSettings clears it once
     * more than 14 lines have been written.
     */
    private boolean isFirstPage=true;
    /**
     * Lines written so far while on the first page, and the line limit of the page being written,
     * which changes from 14 to 28 after the first page.
     */
    private int dataLinesInFirstContentsPage=0,maxDataLinesInCurrentContentsPage= MAX_DATA_LINES_IN_CONTENT_FIRST_PAGE;
    private int initialPosition=INITIAL_Y_POSITION_IN_CONTENT_FIRST_PAGE,DATA_LINE_SIZE=16;
    /**
     * Decides whether the material calculator gets pages and a contents entry; set from the plan
     * and wall id lists before any content is created.
     */
    private boolean isPlanOrWallPresent=false;

    public ProjectPDFExportFactory(Context context) {
        super(context);
    }

    /**
     * Draws the whole export into mPDF from the base class; the pdf argument is passed only to the
     * material calculator. Every counter, flag and entry list is reset first so nothing from an
     * earlier call on this instance carries over. Content is created in a fixed section order, and
     * updateContentPages writes the sections in that same order so section numbers follow page
     * order.
     */
    @Override
    public void addProjectDetailsPage(PDF pdf,ExportSettings exportSettings,ProjectModel currentProject,String mCurrentProjectId,
                     ArrayList<String> selectedPlans, ArrayList<String> selectedWalls, ArrayList<String> pictureIds,
                                      ArrayList<String> mTobeExportedQuickSketch, ArrayList<String> mTobeExportedThermoImages,
                                      ArrayList<String> mTobeExportedThermalImages,ArrayList<String> aCalcToBeExported,
                                      ArrayList<String> glmModuleData, ArrayList<String> quickPictureData, Boolean isNotesChecked,
                                      Boolean isToDoChecked, Boolean isWallsChecked, Boolean isAreaChecked, Boolean isAngleChecked,
                                      Boolean isSlopeChecked, Boolean isMaterialChecked, int mPageCounter, ArrayList<String> mTobeExportedNotes,
                                      ArrayList<String> mTobeExportedTodos, Boolean isThermoImageSelected, Boolean isLoderImageSelected,
                                      boolean isContentRequired, ArrayList<String> measurementIds) throws Exception {

        notes = isNotesChecked;
        todos = isToDoChecked;
        materialCalculation = isMaterialChecked;
        selfmeasured = isSlopeChecked;
        angles = isAngleChecked;
        onlywalls = isWallsChecked;
        areas = isAreaChecked;

        // expSettings chooses the logo and mCurrentProject supplies the overview fields in
        // prepareTableOfContentsPage, so both must be set before it runs.
        mProjectId = mCurrentProjectId;
        expSettings = exportSettings;
        mCurrentProject = currentProject;

        // Return the writing state to the first line of the first contents page; these are
        // instance fields, so without the reset a second export would continue where the last one
        // stopped.
        totalCount=0;
        pageNumberTobeWritten=0; tableOfContentsHeaderCounter=0; lineNumberInPdfPage=1; subSectionCounter=0;
        isFirstPage=true; dataLinesInFirstContentsPage=0; maxDataLinesInCurrentContentsPage=MAX_DATA_LINES_IN_CONTENT_FIRST_PAGE;
        initialPosition=INITIAL_Y_POSITION_IN_CONTENT_FIRST_PAGE;
        isMeasurementDataPresent=false; isNotesDataPresent=false; isTodosDataPresent=false;

        // Fresh lists for the (name, page) pairs; the create methods append to them whether or not
        // contents are requested.
        plansData=new ArrayList<Pair>();
        quickSketchData=new ArrayList<Pair>();
        wallsData=new ArrayList<Pair>();
        thermoData=new ArrayList<Pair>();
        thermalData=new ArrayList<Pair>();
        glmPicturesData=new ArrayList<Pair>();
        areaCalculatorsData=new ArrayList<Pair>();

        // Counting pass that sizes the contents. Example: two plans with walls, three walls and a
        // measurement list give 2 + 1 + 3 + 1 + 1 = 8 lines, which fit on the first page.
        if(isContentRequired){

            // every section with at least one entry needs one more line for its header
            boolean hasSectionItems = false;

            // Only plans that are found and have walls count, the hasWalls condition
            // createPlanPages also uses before recording an entry.
            for (String item : selectedPlans) {
                if (!item.isEmpty() && item != null) {

                    PlanModel plan =currentProject.getPlanById(item);
                    if (plan != null) {
                        if (plan.hasWalls()) {
                            totalCount++;
                            hasSectionItems = true;
                        }
                    }
                }
            }
            // One header line for the plan section, then clear the flag so the next section is
            // judged only by its own items.
            if (hasSectionItems) {
                totalCount++;
                hasSectionItems = false;
            }

            // Quick sketches are plans too, looked up with getPlanById; only those with walls get
            // an entry.
            for (String item : mTobeExportedQuickSketch) {
                if (!item.isEmpty() && item != null) {

                    PlanModel plan = currentProject.getPlanById(item);
                    if (plan != null) {
                        if (plan.hasWalls()) {
                            totalCount++;
                            hasSectionItems = true;
                        }
                    }

                }
            }

            if (hasSectionItems) {
                totalCount++;
                hasSectionItems = false;
            }

            // Every non-empty wall id counts as one line; the wall is not looked up here.
            for (String item : selectedWalls) {
                if (!item.isEmpty() && item != null) {
                    totalCount++;
                    hasSectionItems = true;
                }
            }

            // Header line for the wall section.
            if (hasSectionItems) {
                totalCount++;
                hasSectionItems = false;
            }

            // A calculator counts only when it has at least one group, the same test
            // createAreaCalculatorPages uses before listing it.
            for (String item : aCalcToBeExported) {
                if (!item.isEmpty() && item != null) {

                    if (currentProject.getCalculatorById(item).getItemCalculatorGroups().size() > 0) {

                        totalCount++;
                        hasSectionItems = true;
                    }
                }
            }

            if (hasSectionItems) {
                totalCount++;
                hasSectionItems = false;
            }

            // The material calculator takes a single line carrying its own page number, with no
            // item lines.
            if (isMaterialChecked) {
                totalCount++;
            }

            // One line per non-empty thermo image id.
            for (String item : mTobeExportedThermoImages) {
                if (!item.isEmpty() && item != null) {

                    totalCount++;
                    hasSectionItems = true;
                }
            }

            if (hasSectionItems) {
                totalCount++;
                hasSectionItems = false;
            }

            // One line per non-empty thermal image id.
            for (String item : mTobeExportedThermalImages) {
                if (!item.isEmpty() && item != null) {

                    totalCount++;
                    hasSectionItems = true;
                }
            }

            if (hasSectionItems) {
                totalCount++;
                hasSectionItems = false;
            }

            // One line per non-empty picture id.
            for (String item : pictureIds) {
                if (!item.isEmpty() && item != null) {

                    totalCount++;
                    hasSectionItems = true;
                }
            }

            // The flag is not read after this, so it is left as it is.
            if (hasSectionItems) {
                totalCount++;
            }

            // Measurement list, notes and to-dos each take one line; their presence flags also
            // gate whether the entry is recorded and written later.
            if(measurementIds!=null && !measurementIds.isEmpty()){
                isMeasurementDataPresent=true;
                totalCount++;
            }

            // Notes section flag and its single line.
            if(mTobeExportedNotes!=null && !mTobeExportedNotes.isEmpty()){
                isNotesDataPresent=true;
                totalCount++;
            }


            // To-do section flag and its single line.
            if(mTobeExportedTodos!=null && !mTobeExportedTodos.isEmpty()){
                isTodosDataPresent=true;
                totalCount++;
            }


            // Built before any content page exists, but kept out of the PDF for now: pdfjet writes
            // out a page's content as soon as the next page is added, and the lines are written
            // only at the end, once every entry's page number is known. They are then put in
            // front of the content.
            prepareTableOfContentsPage();

        }

        //Details of all the workspace
        AbstractFactory contentFactory = FactoryProvider
                .getFactory("CONTENT");
        // Each content type is drawn by its own PdfExport, obtained by key from the content
        // factory; notes and to-dos share one instance.
        PdfExport plansFactory = contentFactory.createExportContent("PLAN",
                context);
        PdfExport thermofactory = contentFactory.createExportContent("THERMO",
                context);
        PdfExport picturefactory = contentFactory.createExportContent("PICTURE",
                context);
        PdfExport thermalFactory = contentFactory.createExportContent("THERMAL",
                context);
        PdfExport wallFactory = contentFactory.createExportContent("WALL",
                context);
        PdfExport areaCalculatorFactory = contentFactory.createExportContent("AREA_CALC",
                context);
        PdfExport materialFactory = contentFactory.createExportContent("MATERIAL_CALC",
                context);
        PdfExport measurementListFactory = contentFactory.createExportContent("MEASUREMENT_LIST",
                context);
        PdfExport glmNotesFactory = contentFactory.createExportContent("NOTES",
                context);

        // Advance the page counter once before any content, so the first recorded entry reads the
        // value after this step.
        pageCounter++;

        // True when either list holds at least one id.
        // createMaterialCalculatorPages and writeMaterialCalculatorData both test this flag.
        isPlanOrWallPresent = (selectedPlans != null && selectedPlans.size() > 0)
                || (selectedWalls != null && selectedWalls.size() > 0);

        //  Add Plan pages
        createPlanPages(selectedPlans,currentProject, plansFactory,wallFactory, isThermoImageSelected, isLoderImageSelected);
        // add Quick sketch pages
        createQuickSketchPages(mTobeExportedQuickSketch, currentProject,plansFactory,isThermoImageSelected, isLoderImageSelected);
        // Add wall pages
        createWallPages(selectedWalls, currentProject,wallFactory,isThermoImageSelected,isLoderImageSelected);
        // Add area calculator pages
        createAreaCalculatorPages(aCalcToBeExported, currentProject,areaCalculatorFactory,isThermoImageSelected,isLoderImageSelected);
        // Add Material Calculator pages
        createMaterialCalculatorPages(pdf, selectedPlans, selectedWalls, currentProject,materialFactory,isThermoImageSelected,isLoderImageSelected);
        // GLM Picture modules data
        createPicturePages(pictureIds,currentProject,picturefactory,isThermoImageSelected,isLoderImageSelected);
        // Add measurement list
        createMeasurementListPages(measurementIds,currentProject,measurementListFactory);
        // Add Thermo images pages
        createThermoPages(mTobeExportedThermoImages, currentProject,thermofactory,isThermoImageSelected,isLoderImageSelected);
        // Add Thermal images pages
        createThermalPages(mTobeExportedThermalImages, currentProject,thermalFactory,isThermoImageSelected,isLoderImageSelected);

        //Add Notes Pages
        createNotePages(mTobeExportedNotes, currentProject, glmNotesFactory);

        //Add Todos pages
        createToDoPages(mTobeExportedTodos,currentProject,glmNotesFactory);

        // Only when contents were prepared above; otherwise the content pages stay in the order
        // drawn.
        if (isContentRequired) {
            // Finally write the entries into the table of contents pages.
            updateContentPages();
            // pdfjet keeps pages in the order added (list PDF.pages, protected). The content pages
            // are taken out, the filled contents pages added (each writes out the one before it),
            // and the content put back behind them; adding its first page writes out the last one.
            Field pagesField = PDF.class.getDeclaredField("pages");
            // The list is not public, so access checks are turned off before reading it.
            pagesField.setAccessible(true);
            // This is mPDF's live list, so clearing and refilling it changes the order pdfjet
            // keeps.
            List<Page> pages = (List<Page>) pagesField.get(mPDF);
            // Copy of the content pages in drawn order, taken before the live list is cleared.
            List<Page> contentPages = new ArrayList<Page>(pages);
            pages.clear();
            // Contents pages go first, in the order prepareTableOfContentsPage built them.
            for (Page page : contentsPages) {
                mPDF.addPage(page);
            }
            // The first content page is added through addPage so the last contents page is written
            // out; the remaining ones are appended with addAll, which calls no addPage. With no
            // content pages nothing follows the contents.
            if (!contentPages.isEmpty()) {
                mPDF.addPage(contentPages.remove(0));
                pages.addAll(contentPages);
            }
        }
    }

    /**
     * For each selected plan with walls: records an entry, draws the plan page, then adds a page
     * per wall side that has objects (walls exported, full plan) or notes (notes or to-dos
     * exported). Wall-side pages get no entry of their own. An exception ends the work on that
     * plan and the loop goes on with the next one.
     */
    private void createPlanPages(ArrayList<String> selectedPlans, ProjectModel currentProject,PdfExport plansFactory, PdfExport wallFactory, Boolean isThermoImageSelected, Boolean isLoderImageSelected) {

        for (String item : selectedPlans) {

            if (!item.isEmpty() && item != null) {
                // plan and the two thumbnail paths are inherited fields; new Path objects per plan
                // are filled by getThumbnailPath before each wall-side page.
                plan = currentProject.getPlanById(item);
                thumbPathSideOne = new Path();
                thumbPathSideTwo = new Path();

                if (plan.hasWalls()) {

                    try {

                        plan.setThermalHeader(mPdfFontProjectName);
                        // Recorded before drawing, so the entry shows the plan page's own number.
                        plansData.add(new Pair(plan.getName(),getPageCounter()));

                        // The factory returns a page counter that is stored, so the following
                        // wall-side pages and entries continue from it.
                        setPageCounter(plansFactory.addPlanPage(
                                mPDF, plan, context, false, mPdfFontMeasurement,setEnglishFont,getPageCounter(), isThermoImageSelected, isLoderImageSelected));


                        // Each wall can add up to two pages, one per side, each checked on its
                        // own.
                        for (WallModel wall : plan.getAllWalls()) {
                            int hasAtLeastOneObject =0;
                            wall.setThermalHeader(mPdfFontProjectName);
                            // Object-only sides count only for full plans with the walls option
                            // on; on a quick sketch only notes can earn a side its page.
                            if (!plan.isQuickSketch()) {
                                if (onlywalls) {
                                    if (wall.hasObjectsOnWallSide(WallSideSelection.First)) {
                                        hasAtLeastOneObject=1;
                                    }
                                }
                            }

                            if (notes || todos){
                                if(wall.hasNotesOnWallSide(WallSideSelection.First)){
                                    hasAtLeastOneObject=1;
                                }
                            }

                            // The side model's slope model is linked back to it and updated before
                            // drawing; the counter is raised first so the side page takes the next
                            // number.
                            if(hasAtLeastOneObject==1) {
                                plan.getThumbnailPath(thumbPathSideOne);
                                WallSideModel wallSideModelOne = new WallSideModel(plan, wall,
                                        WallSideSelection.First);
                                wallSideModelOne.getSlopeModel().setWallSideModel(
                                        wallSideModelOne);
                                wallSideModelOne.getSlopeModel().updateWithWallSideModel(
                                        wallSideModelOne);
                                pageCounter++;
                                setPageCounter(wallFactory.addWallPage(mPDF,
                                        context, false, mPdfFontMeasurement,
                                        wall, wallSideModelOne, getPageCounter(),
                                        plan, thumbPathSideOne, isThermoImageSelected, isLoderImageSelected));


                            }
                            // Cleared before the second side so the result for the first side does
                            // not carry over.
                            hasAtLeastOneObject=0;
                            if (!plan.isQuickSketch()) {
                                if (onlywalls) {
                                    if (wall.hasObjectsOnWallSide(WallSideSelection.Second)) {
                                        hasAtLeastOneObject=1;
                                    }
                                }
                            }

                            if (notes || todos){
                                if(wall.hasNotesOnWallSide(WallSideSelection.Second)){
                                    hasAtLeastOneObject=1;
                                }
                            }

                            if(hasAtLeastOneObject==1) {
                                plan.getThumbnailPath(thumbPathSideTwo);
                                WallSideModel wallSideModelTwo = new WallSideModel(plan, wall,
                                        WallSideSelection.Second);
                                wallSideModelTwo.getSlopeModel().setWallSideModel(
                                        wallSideModelTwo);
                                wallSideModelTwo.getSlopeModel().updateWithWallSideModel(
                                        wallSideModelTwo);
                                pageCounter++;
                                setPageCounter(wallFactory.addWallPage(mPDF,
                                        context, false, mPdfFontMeasurement,
                                        wall, wallSideModelTwo, getPageCounter(),
                                        plan, thumbPathSideTwo, isThermoImageSelected, isLoderImageSelected));

                            }
                        }
                        // After the plan and all its side pages, move on one number for the next
                        // plan.
                        pageCounter++;
                        setPageCounter(pageCounter);
                    } catch (Exception e) {
                        // The failure is printed and the loop continues with the next plan.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Draws only the plan page for each quick sketch with walls; unlike createPlanPages, no
     * wall-side pages follow.
     */
    private void createQuickSketchPages(ArrayList<String> mTobeExportedQuickSketch, ProjectModel currentProject,PdfExport plansFactory,Boolean isThermoImageSelected, Boolean isLoderImageSelected) {

        for (String item : mTobeExportedQuickSketch) {
            if (!item.isEmpty() && item != null) {
                plan = currentProject.getPlanById(item);
                if (plan.hasWalls()) {

                    try {
                        plan.setThermalHeader(mPdfFontProjectName);
                        quickSketchData.add(new Pair(plan.getName(),getPageCounter()));

                        setPageCounter(plansFactory
                                .addPlanPage(mPDF, plan, context, false,
                                        mPdfFontMeasurement, setEnglishFont,getPageCounter(), isThermoImageSelected, isLoderImageSelected));

                        pageCounter++;
                        setPageCounter(pageCounter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Each found wall gets two pages, one per side, and a single entry pointing at the first. No
     * plan is passed, and the inherited thumbPath is used as the thumbnail.
     */
    private void createWallPages(ArrayList<String> selectedWalls, ProjectModel currentProject,PdfExport wallFactory,Boolean isThermoImageSelected, Boolean isLoderImageSelected) {

        for (String item : selectedWalls) {
            if (!item.isEmpty() && item != null) {
                wall = currentProject.getWallById(item);
                try {
                    if(wall!=null) {
                        wall.setThermalHeader(mPdfFontProjectName);
                        // Recorded before the first side page, so the entry carries its number.
                        wallsData.add(new Pair(wall.getName(),getPageCounter()));

                        WallSideModel wallSideModelOne = new WallSideModel(wall,
                                WallSideSelection.First);
                        wallSideModelOne.getSlopeModel().setWallSideModel(
                                wallSideModelOne);
                        wallSideModelOne.getSlopeModel().updateWithWallSideModel(
                                wallSideModelOne);
                        setPageCounter(wallFactory.addWallPage(mPDF, context,
                                false, mPdfFontMeasurement, wall, wallSideModelOne,
                                getPageCounter(), null, thumbPath, isThermoImageSelected, isLoderImageSelected));
                        // Advance between the sides so the second side page takes the next number.
                        pageCounter++;
                        setPageCounter(pageCounter);


                        WallSideModel wallSideModelTwo = new WallSideModel(wall,
                                WallSideSelection.Second);
                        wallSideModelTwo.getSlopeModel().setWallSideModel(
                                wallSideModelTwo);
                        wallSideModelTwo.getSlopeModel().updateWithWallSideModel(
                                wallSideModelTwo);
                        setPageCounter(wallFactory.addWallPage(mPDF, context,
                                false, mPdfFontMeasurement, wall, wallSideModelTwo,
                                getPageCounter(), null, thumbPath, isThermoImageSelected, isLoderImageSelected));
                        // Advance once more so the next wall's entry starts after this wall's
                        // pages.
                        pageCounter++;
                        setPageCounter(pageCounter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Calculators without groups get neither an entry nor a page, matching the counting pass.
     */
    private void createAreaCalculatorPages(ArrayList<String> aCalcToBeExported, ProjectModel currentProject,PdfExport areaCalculatorFactory,Boolean isThermoImageSelected, Boolean isLoderImageSelected) {

        for (String item : aCalcToBeExported) {
            if (!item.isEmpty() && item != null) {
                areaCalculator = currentProject.getCalculatorById(item);

                try {
                    areaCalculator.setThermalHeader(mPdfFontProjectName);

                    if(!areaCalculator.getItemCalculatorGroups().isEmpty()) {
                        areaCalculatorsData.add(new Pair(areaCalculator.getName(),getPageCounter()));
                        // The factory draws the calculation and returns the counter, which is then
                        // advanced for the next item.
                        setPageCounter(areaCalculatorFactory.addAreaCalculation(mPDF, areaCalculator, context, false,
                                mPdfFontMeasurement, setEnglishFont, getPageCounter()));
                        pageCounter++;
                        setPageCounter(pageCounter);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws one set of material pages for all selected plans and walls into the pdf argument
     * rather than mPDF. It runs only when material calculation is on and at least one plan or wall
     * id was given.
     */
    private void createMaterialCalculatorPages(PDF pdf, ArrayList<String> selectedPlans, ArrayList<String> selectedWalls, ProjectModel currentProject,PdfExport materialFactory,Boolean isThermoImageSelected, Boolean isLoderImageSelected) {

        if (materialCalculation) {
            if(isPlanOrWallPresent) {

                try {
                    // Set under the same two conditions writeMaterialCalculatorData checks before
                    // reading it.
                    materialCalculatorData = new Pair<String, Integer>(context.getString(R.string.material_calculator),getPageCounter());

                    setPageCounter(materialFactory.addMaterialCalculator(pdf, selectedPlans, selectedWalls, context, false, mPdfFontMeasurement,
                            setEnglishFont, getPageCounter(), currentProject));
                    pageCounter++;
                    setPageCounter(pageCounter);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * One entry and one set of picture pages per non-empty picture id.
     */
    private void createPicturePages(ArrayList<String> pictureIds, ProjectModel currentProject,PdfExport picturefactory,Boolean isThermoImageSelected, Boolean isLoderImageSelected) {

        for (String item : pictureIds) {
            if (!item.isEmpty() && item != null) {

                picPlan = currentProject.getPictureModelById(item);

                try {
                    picPlan.setThermalHeader(mPdfFontProjectName);
                    glmPicturesData.add(new Pair(picPlan.getName(),getPageCounter()));

                    setPageCounter(picturefactory.addPicturePage(
                            mPDF, picPlan, context, false, mPdfFontMeasurement,
                            setEnglishFont,getPageCounter(), isThermoImageSelected, isLoderImageSelected));
                    pageCounter++;
                    setPageCounter(pageCounter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One entry and one set of thermo pages per non-empty thermo id.
     */
    private void createThermoPages(ArrayList<String> mTobeExportedThermoImages, ProjectModel currentProject,PdfExport thermofactory,Boolean isThermoImageSelected, Boolean isLoderImageSelected) {

        for (String item : mTobeExportedThermoImages) {
            if (!item.isEmpty() && item != null) {

                thermoPlan = currentProject.getThermoById(item);
                try {
                    thermoPlan.setThermalHeader(mPdfFontProjectName);
                    thermoData.add(new Pair(thermoPlan.getName(),getPageCounter()));

                    setPageCounter(thermofactory.addThermoPage(mPDF,
                            thermoPlan, context, false, mPdfFontMeasurement,
                            setEnglishFont,getPageCounter(), isThermoImageSelected, isLoderImageSelected));
                    pageCounter++;
                    setPageCounter(pageCounter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Thermal images that DeviceUtils reports as corrupted get neither an entry nor a page.
     */
    private void createThermalPages(ArrayList<String> mTobeExportedThermalImages, ProjectModel currentProject,PdfExport thermalFactory,Boolean isThermoImageSelected, Boolean isLoderImageSelected) {

        for (String item : mTobeExportedThermalImages) {
            if (item != null && !item.isEmpty()) {
                picPlan = currentProject.getThermalImageById(item);

                try {
                    if (!DeviceUtils.isCorruptedImage(picPlan)) {
                        picPlan.setThermalHeader(mPdfFontProjectName);


                        // Listed under the thermal name when it is non-empty, otherwise under the
                        // general name.
                        if(picPlan!=null && picPlan.getThermalName()!=null && !picPlan.getThermalName().isEmpty()) {
                            thermalData.add(new Pair(picPlan.getThermalName(),getPageCounter()));
                        }else{
                            thermalData.add(new Pair(picPlan.getName(),getPageCounter()));
                        }

                        setPageCounter(thermalFactory.addThermalImagePage(mPDF,
                                picPlan, context, false, mPdfFontMeasurement,
                                setEnglishFont,getPageCounter(), isThermoImageSelected, isLoderImageSelected));
                        pageCounter++;
                        setPageCounter(pageCounter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The whole project's measurement list is drawn once; the ids only decide whether it is drawn
     * at all.
     */
    private void createMeasurementListPages(ArrayList<String> measurementIds, ProjectModel currentProject, PdfExport measurementListFactory) {

        if(measurementIds!=null && !measurementIds.isEmpty()) {

            // The title entry is recorded only when the counting pass included it in the contents.
            if(isMeasurementDataPresent) {
                measurementData = new Pair<String, Integer>(context.getString(R.string.measurement_list),getPageCounter());
            }

            try {
                setPageCounter(measurementListFactory.addMeasurementList(
                        mPDF, context, false, mPdfFontMeasurement,
                        setEnglishFont, getPageCounter(), currentProject));
                pageCounter++;
                setPageCounter(pageCounter);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Looks up each selected note, hands it the header font and passes all notes as the first list
     * with null for to-dos. The counter the factory returns is stored as is.
     */
    private void createNotePages(ArrayList<String> mTobeExportedNotes, ProjectModel currentProject, PdfExport glmNotesFactory ) {

        if(mTobeExportedNotes!=null && !mTobeExportedNotes.isEmpty()) {

            List<NoteModel> selectedNotes =new ArrayList<>();
            for (String item : mTobeExportedNotes) {
                // Each note is looked up by id and gets the header font before drawing.
                NoteModel noteModel=currentProject.getNoteById(item);
                noteModel.setThermalHeader(mPdfFontProjectName);
                selectedNotes.add(noteModel);
            }

            // Entry recorded only when the counting pass planned a line for it.
            if(isNotesDataPresent){
                notesData= new Pair<String,Integer>(context.getString(R.string.notes),getPageCounter());
            }


            setPageCounter(glmNotesFactory.addNotesAndTodosPages(
                    mPDF, selectedNotes,null, context, false, mPdfFontMeasurement,
                    setEnglishFont, getPageCounter()));
        }
    }

    /**
     * Same factory as createNotePages with the lists swapped: null notes and the selected to-dos.
     */
    private void createToDoPages(ArrayList<String> mTobeExportedTodos, ProjectModel currentProject,PdfExport glmNotesFactory) {

        if(mTobeExportedTodos!=null && !mTobeExportedTodos.isEmpty()) {

            List<NoteModel> selectedTaskPlanToDoLists =new ArrayList<>();
            for (String item : mTobeExportedTodos) {
                // Each to-do is looked up by id and gets the header font before drawing.
                NoteModel toDoModel=currentProject.getTodoById(item);
                toDoModel.setThermalHeader(mPdfFontProjectName);
                selectedTaskPlanToDoLists.add(toDoModel);
            }

            // Entry recorded only when the counting pass planned a line for it.
            if(isTodosDataPresent){
                todosData= new Pair<String,Integer>(context.getString(R.string.todos),getPageCounter());
            }

            setPageCounter(glmNotesFactory.addNotesAndTodosPages(
                    mPDF, null,selectedTaskPlanToDoLists, context, false, mPdfFontMeasurement,
                    setEnglishFont, getPageCounter()));
        }
    }



    /**
     * Creates as many contents pages as totalCount needs, each with the title bar and logo. The
     * first also gets the project overview and a contents box; later pages get a taller box only.
     * Any exception ends the building early and leaves fewer pages in contentsPages.
     */
    private void prepareTableOfContentsPage(){

        int counterFullHeights=0, remainedHeights=0;
        contentsPages=new ArrayList<Page>();
        // Pages beyond the first: quotient plus 1 from the lines past 14, plus one more for a
        // remainder. Example: 15 lines give 0 + 1 + 1 = 2 pages, 42 lines give 1 + 1 = 2, and 43
        // give 1 + 1 + 1 = 3.
        if(totalCount> MAX_DATA_LINES_IN_CONTENT_FIRST_PAGE){
            counterFullHeights=((totalCount- MAX_DATA_LINES_IN_CONTENT_FIRST_PAGE)/ MAX_DATA_LINES_IN_CONTENT_OTHER_PAGES)+1;

            remainedHeights=(totalCount- MAX_DATA_LINES_IN_CONTENT_FIRST_PAGE)% MAX_DATA_LINES_IN_CONTENT_OTHER_PAGES;

            if(remainedHeights>0){
                counterFullHeights=counterFullHeights+ 1;
            }
        }else{
            // Up to 14 lines fit on the first page alone.
            counterFullHeights=1;
        }

        try {

            String projectName = truncate(mCurrentProject.getName(), 25);
            // Missing fields become empty strings; concatenating null would print the text "null".
            String projectperson = mCurrentProject.getFirstName() == null ? "" : mCurrentProject.getFirstName();
            String projectlastName = mCurrentProject.getLastName() == null ? "" : mCurrentProject.getLastName();
            String customerName = mCurrentProject.getCustomerName() == null ? "" : mCurrentProject.getCustomerName();
            String zipcode = mCurrentProject.getZipCode() == null ? "" : mCurrentProject.getZipCode();
            String city = mCurrentProject.getCity() == null ? "" : mCurrentProject.getCity();
            String street = mCurrentProject.getStreet() == null ? "" : mCurrentProject.getStreet();
            String streetNo = mCurrentProject.getStreetNo() == null ? "" : mCurrentProject.getStreetNo();
            String country = mCurrentProject.getCountry() == null ? "" : mCurrentProject.getCountry();
            String phoneNo = mCurrentProject.getPhone() == null ? "" : mCurrentProject.getPhone();
            String email = mCurrentProject.getEmail() == null ? "" : mCurrentProject.getEmail();

            // Lengths keep each field inside its overview column; joined pairs like street and
            // number are joined with a space before cutting to 32.
            customerName = truncate(customerName, 32);
            street = truncate(street + " " + streetNo, 32);
            projectperson = truncate(projectperson + " " + projectlastName, 32);
            zipcode = truncate(zipcode + " " + city, 32);
            country = truncate(country, 14);
            phoneNo = truncate(phoneNo, 14);
            email = truncate(email, 32);

            DateFormat.getDateFormat(context);

            for (int i = 0; i < counterFullHeights; i++) {

                //  rectangle box coordinates according to page layout for project overview
                double projectOverview_topLeftX = 20.0d, projectOverview_topLeftY = 30.0d;
                double projectOverview_width = 800d, projectOverview_height = 40d;


                // The false argument keeps the page out of the pdf's page list; mPageWidth and
                // mPageHeight are read from it.
                Page wallPage1 = new Page(mPDF, A4.LANDSCAPE, false);
                mPageWidth = wallPage1.getWidth();
                mPageHeight = wallPage1.getHeight();
                mCurrentPosition = 90;

                // Title bar at the top of every contents page, holding the app name on the left.
                PdfExportUtils.drawRectangularBoxTable(projectOverview_topLeftX,
                        projectOverview_topLeftY, projectOverview_width,
                        projectOverview_height, rgbPdfTitle, wallPage1);

                PdfExportUtils.drawText(wallPage1, ThermalApp.getAppName(context),
                        mPdfFontProjectTitle, 33, 56, rgb_Blue);


                // No logo is drawn when expSettings is null; otherwise the own logo or the
                // built-in drawable, both at 700, 34 with scale 0.15.
                if (expSettings != null) {

                    if (expSettings.isExportUseOwnLogo()) {
                        drawCustomLogoImage(wallPage1, 700, 34, pathName, 0.15f);
                    } else {

                        //print logo
                        drawLogoImage(wallPage1, 700, 34, R.drawable.bosch_logo, 0.15f, mPDF);
                    }
                }

                // Only the first page carries the project overview and the shorter contents box.
                if (i == 0) {

                    // project overview
                    double projectDescription_topLeftX = 20.0d, projectDescription_topLeftY = 95d;
                    // Overview box from y 95 to 265, above the contents box that starts at 280.
                    double projectDescription_width = 800d, projectDescription_height = 170d;


                    PdfExportUtils.drawRectangularBoxTable(projectDescription_topLeftX,
                            projectDescription_topLeftY, projectDescription_width,
                            projectDescription_height, rgbPdfTitle, wallPage1);

                    PdfExportUtils.drawTextProjectOverview(false, wallPage1, truncate(context.getString(R.string.project), 11)+ ": ", mPdfFontProjectTitle,
                            45, 130, rgb_Black, context);

                    // Value x is the label's measured width plus 3 per label character plus 45; a
                    // 9-character label adds 27 to its measured width.
                    PdfExportUtils.drawTextProjectOverview(false, wallPage1, projectName,
                            mPdfFontSizeSixteen, calculateBounds((context.getString(R.string.project)+ ": ")).width()+((context.getString(R.string.project)+ ": ").length()*3)+45, 130, rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, wallPage1,
                            truncate(context.getString(R.string.contact), 11)+ ": ",
                            mPdfFontProjectTitle, 45, 152, rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, wallPage1, projectperson, mPdfFontSizeSixteen,
                            45, 174, rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, wallPage1, customerName, mPdfFontSizeSixteen, 45,
                            194, rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, wallPage1, street, mPdfFontSizeSixteen, 45, 214,
                            rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, wallPage1, zipcode, mPdfFontSizeSixteen, 45, 234,
                            rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, wallPage1, email, mPdfFontSizeSixteen, 45, 254,
                            rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, wallPage1,
                            truncate(context.getString(R.string.date), 7)+ ": ",
                            mPdfFontProjectTitle, 400, 130, rgb_Black, context);

                    // The date is today's, formatted through PdfExportUtils.
                    PdfExportUtils.drawTextProjectOverview(false, wallPage1, PdfExportUtils.formatTimestampToDate(context, new Date()),
                            mPdfFontSizeSixteen, calculateBounds((context.getString(R.string.date)+ ": ")).width()+((context.getString(R.string.date)+ " : ").length()*3) +400, 130,
                            rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, wallPage1,
                            truncate(context.getString(R.string.telephone), 11)+ ": ",
                            mPdfFontProjectTitle, 400, 152, rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, wallPage1, phoneNo, mPdfFontSizeSixteen,
                            calculateBounds((context.getString(R.string.telephone)+ ": ")).width()+((context.getString(R.string.telephone)+ " : ").length()*3) +400, 152,
                            rgb_Black, context);


                    // The project picture sits in the right part of the overview box.
                    drawBgImage(wallPage1, mCurrentProject.getPathToPicture(),
                            625, 117, 175, 115, 100, mPDF);

                    // rectangle box coordinates according to page layout for table of content
                    double tableContent_topLeftX = 20.0d, tableContent_topLeftY = 280d;
                    // Contents box from y 280 to 560; its title is at 314 and entries start at
                    // 337.
                    double tableContent_width = 800d, tableContent_height = 280d;

                    PdfExportUtils.drawRectangularBoxTable(tableContent_topLeftX,
                            tableContent_topLeftY, tableContent_width,
                            tableContent_height, rgbPdfTitle, wallPage1);

                    PdfExportUtils.drawTextProjectOverview(true, wallPage1, truncate(context.getString(R.string.table_of_content), 30),
                            mPdfFontProjectTitle, 45, 314, rgb_Black, context);
                } else {


                    // rectangle box coordinates according to page layout for table of content
                    double tableContent_topLeftX = 20.0d, tableContent_topLeftY = 95d;
                    // Later pages have one box from y 95 to 565 with no title; entries start at
                    // 120.
                    double tableContent_width = 800d, tableContent_height = 470d;

                    PdfExportUtils.drawRectangularBoxTable(tableContent_topLeftX,
                            tableContent_topLeftY, tableContent_width,
                            tableContent_height, rgbPdfTitle, wallPage1);
                }
                // Pages are stored in build order; incrementLineNumber walks them by index.
                contentsPages.add(wallPage1);

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes all recorded entries into the contents pages, starting at
     * contentsPages[pageNumberTobeWritten], which is 0 after the reset. The sections follow the
     * order the content was created in, so numbers grow with page numbers.
     */
    private void updateContentPages(){

        // When no contents page was built, no writing page is picked here.
        if(!contentsPages.isEmpty()) {
            pdfPageForWritingContentsData = contentsPages.get(pageNumberTobeWritten);
        }

        writePlansData();
        writeQuickSketchData();
        writeWallsData();
        writeAreaCalculatorData();
        writeMaterialCalculatorData();
        writeGLMPictureData();
        writeMeasurementListData();
        writeThermoData();
        writeThermalData();
        writeNotesData();
        writeTodosData();
    }

    /**
     * Skipped when no plan was recorded, so section numbers have no gaps; otherwise writes the
     * header and one "n.m name" line per plan with its page number. Example: with no plans but two
     * quick sketches, the sketches become 1.1 and 1.2.
     */
    private void writePlansData(){
        if(!plansData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(context.getString(R.string.detailed_plan), 50), lineNumberInPdfPage);
            subSectionCounter=0;
            for (Pair pair : plansData) {
                subSectionCounter++;
                // Each item line takes its page number from the Pair recorded when the plan was
                // drawn.
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(pair.first), (int) pair.second, lineNumberInPdfPage);
            }
        }
    }

    /**
     * Same layout as writePlansData for quick sketches.
     */
    private void writeQuickSketchData(){
        if(!quickSketchData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(context.getString(R.string.quick_sketch), 50), lineNumberInPdfPage);
            subSectionCounter=0;
            for (Pair pair : quickSketchData) {
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(pair.first), (int) pair.second, lineNumberInPdfPage);
            }
        }
    }

    /**
     * Same layout for walls, one line per wall with the page of its first side.
     */
    private void writeWallsData(){
        if(!wallsData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(context.getString(R.string.wall), 50), lineNumberInPdfPage);
            subSectionCounter=0;
            for (Pair pair : wallsData) {
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(pair.first), (int) pair.second, lineNumberInPdfPage);
            }
        }
    }

    /**
     * Same layout for area calculators that had groups.
     */
    private void writeAreaCalculatorData(){
        if(!areaCalculatorsData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(context.getString(R.string.area_calculator), 50), lineNumberInPdfPage);
            subSectionCounter=0;
            for (Pair pair : areaCalculatorsData) {
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(pair.first), (int) pair.second, lineNumberInPdfPage);
            }
        }
    }

    /**
     * A single numbered line with its page number, under the same conditions that made
     * createMaterialCalculatorPages record materialCalculatorData.
     */
    private void writeMaterialCalculatorData(){
        if (materialCalculation) {
            if(isPlanOrWallPresent) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderWithPageNumbers(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(String.valueOf(materialCalculatorData.first), 50), (int) materialCalculatorData.second,lineNumberInPdfPage);
            }
        }
    }

    /**
     * Same layout for picture pages.
     */
    private void writeGLMPictureData(){
        if(!glmPicturesData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(context.getString(R.string.picture), 50), lineNumberInPdfPage);
            subSectionCounter=0;
            for (Pair pair : glmPicturesData) {
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(pair.first), (int) pair.second, lineNumberInPdfPage);
            }
        }
    }

    /**
     * Same layout for thermo images.
     */
    private void writeThermoData(){
        if(!thermoData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(context.getString(R.string.thermo_measuring), 50), lineNumberInPdfPage);
            subSectionCounter=0;
            for (Pair pair : thermoData) {
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(pair.first), (int) pair.second, lineNumberInPdfPage);
            }
        }

    }

    /**
     * Same layout for thermal images, using the name chosen in createThermalPages.
     */
    private void writeThermalData(){
        if(!thermalData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(context.getString(R.string.thermal_image), 50), lineNumberInPdfPage);
            subSectionCounter=0;
            for (Pair pair : thermalData) {
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(pair.first), (int) pair.second, lineNumberInPdfPage);
            }
        }
    }

    /**
     * measurementData is set in createMeasurementListPages under this same flag.
     */
    private void writeMeasurementListData(){
        if(isMeasurementDataPresent) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderWithPageNumbers(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(String.valueOf(measurementData.first), 50), (int) measurementData.second,lineNumberInPdfPage);
        }
    }

    /**
     * notesData is set in createNotePages under this same flag.
     */
    private void writeNotesData(){
        if(isNotesDataPresent) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderWithPageNumbers(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(String.valueOf(notesData.first), 50), (int) notesData.second,lineNumberInPdfPage);
        }
    }

    private void writeTodosData(){
        if(isTodosDataPresent) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderWithPageNumbers(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(String.valueOf(todosData.first), 50), (int) todosData.second,lineNumberInPdfPage);
        }
    }


    /**
     * Draws "counter. text" at x 45 on the current line with no page number.
     * changeContentPageSettings runs first because it may change initialPosition, which the y
     * value uses.
     */
    private void addSectionHeaderLine(Page pdfPage, int counter,String text, int dataLineInPage){

        String totalText= String.valueOf(counter)+". "+text;

        try {

            changeContentPageSettings();

            PdfExportUtils.drawTextProjectOverview(false, pdfPage, totalText, mPdfFontFileHeader,
                    45, initialPosition+(DATA_LINE_SIZE*(dataLineInPage-1)), rgb_Black, context);

            incrementLineNumber(dataLineInPage);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Draws an item line indented to x 80, cut to 110 characters including the "n.m" prefix, with
     * its page number right-hand at x 785.
     */
    private void addSubSectionHeaderLine(Page pdfPage, int parentCounter, int counter,String text, int pageNo, int dataLineInPage){


        String subCounter= String.valueOf(parentCounter)+"."+String.valueOf(counter);
        String heading=subCounter+" "+text;
        String totalText = truncate(heading,110);


        try {

            changeContentPageSettings();

            PdfExportUtils.drawText(pdfPage, totalText, mPdfFontFileHeader,
                    80, initialPosition+(DATA_LINE_SIZE*(dataLineInPage-1)), rgb_Black);

            PdfExportUtils.drawTextProjectOverview(false, pdfPage, String.valueOf(pageNo), mPdfFontFileHeader, 785, initialPosition+(DATA_LINE_SIZE*(dataLineInPage-1)), rgb_Black, context);


            incrementLineNumber(dataLineInPage);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Header line for sections that point straight at a page, with the number at x 785 like item
     * lines.
     */
    private void addSectionHeaderWithPageNumbers(Page pdfPage, int counter,String text, int pageNo, int dataLineInPage){

        String totalText= String.valueOf(counter)+". "+text;

        try {

            changeContentPageSettings();

            PdfExportUtils.drawTextProjectOverview(false, pdfPage, totalText, mPdfFontFileHeader,
                    45, initialPosition+(DATA_LINE_SIZE*(dataLineInPage-1)), rgb_Black, context);

            PdfExportUtils.drawTextProjectOverview(false, pdfPage, String.valueOf(pageNo), mPdfFontFileHeader,
                    785, initialPosition+(DATA_LINE_SIZE*(dataLineInPage-1)), rgb_Black, context);

            incrementLineNumber(dataLineInPage);

        }catch (Exception e){
            e.printStackTrace();
        }
    }



    private void incrementLineNumber(int lineNumberInPdfPage){

        lineNumberInPdfPage++;
        // check if the current page data is more than current line in that data page

        if(lineNumberInPdfPage>maxDataLinesInCurrentContentsPage) {
            // change page to write the data
            pageNumberTobeWritten++;
            // The writing page moves only while another prepared page exists; otherwise it stays
            // on the current page.
            if (pageNumberTobeWritten < contentsPages.size()) {
                // get the next contents page to write into
                pdfPageForWritingContentsData = contentsPages.get(pageNumberTobeWritten);
            }
            // reset the line number in current page
            lineNumberInPdfPage=1;
        }
        // Storing back is what advances the caller's position; without it every line would be
        // drawn at the same y.
        this.lineNumberInPdfPage=lineNumberInPdfPage;
    }


    private void changeContentPageSettings(){
        // switch to the layout of the following contents pages once the first page is full
        if(isFirstPage) {
            dataLinesInFirstContentsPage++;
            if (dataLinesInFirstContentsPage > MAX_DATA_LINES_IN_CONTENT_FIRST_PAGE) {
                isFirstPage = false;
                maxDataLinesInCurrentContentsPage = MAX_DATA_LINES_IN_CONTENT_OTHER_PAGES;
                initialPosition = INITIAL_Y_POSITION_IN_CONTENT_OTHER_PAGES;
            }
        }
    }

}
