/*
 * Exports one plan of the selected project as a multi-page PDF: a plan page, then wall-side pages
 * chosen by the user's export settings, written to the app's external pictures directory. A "PLAN"
 * exporter and a "WALL" exporter from the content factory share one PDF object and file. The page
 * counter passes from one exporter to the next: addPlanPage's result seeds the wall pages, and
 * each addWallPage result becomes the counter for the next side. On success a sticky
 * "PROJECT_PDF_CREATED" broadcast carries the project name, file path and plan id.
 */
package com.bosch.ptmt.thermal.service.project;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Path;
import android.os.Environment;
import android.util.Log;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.pdf.PdfExport;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

/*
*
*  PDF Content -> Factory Design Pattern
*
 */
public class DetailedPlanPdfExportService extends IntentService {

    private static final String TAG = "DetailedPlanPdfExportService";
    private File pdfFile;
    private PDF mPDF;
    private ProjectModel currentProject;
    protected AppSettings appSettings;

    public DetailedPlanPdfExportService() {
        super("DetailedPlanPdfExportService");
    }

    public DetailedPlanPdfExportService(String name) {
        super(name);

    }



    /**
     * Returns a context whose configuration differs from the application's only in locale, so
     * exporter strings come out in the requested language; a missing "language" extra makes new
     * Locale throw NullPointerException.
     */
    private Context updateContext(Context context, String targetLocale) {
        Configuration configuration =
                getApplicationContext().getResources().getConfiguration();
        Configuration conf = new Configuration(configuration);
        conf.setLocale(new Locale(targetLocale));
        return context.createConfigurationContext(conf);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        File exportDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Context localeUpdatedContext =updateContext(this.getApplicationContext(), intent.getStringExtra("language"));

        // create concrete factory for contents
        AbstractFactory contentFactory = FactoryProvider.getFactory("CONTENT");
        if (contentFactory != null) {

            // Both exporters are opened on the same PDF object, and only exportPlan.finishDocument
            // is called at the end.
            PdfExport exportPlan = contentFactory.createExportContent("PLAN", localeUpdatedContext);
            PdfExport exportWall = contentFactory.createExportContent("WALL", localeUpdatedContext);

            if (!exportDir.exists()) {
                exportDir.mkdir();
            }

            ExportSettings exportSettings = ThermalApp.getSettingsManager(ThermalApp.getActivity())
                    .getExportSettings();

            Log.e("Service Started", "service");
            String currentPlanId = intent.getStringExtra("PlanId");
            intent.getBooleanExtra("QuickSketchFlag",false);
            boolean applyFilterData = exportSettings.isExportWallsWithObjects();
            boolean shouldExportNotes = exportSettings.isExportNotes();
            boolean shouldExportTodos = exportSettings.isExportTodos();

            ProjectModel currentProject = getCurrentProject();
            // A missing project and an unknown plan id both end here, with a log entry and no
            // broadcast.
            PlanModel currentPlan = currentProject == null ? null : currentProject.getPlanById(currentPlanId);
            if (currentPlan == null) {
                Log.e(TAG, "No project or plan found for export");
                return;
            }

            // One path object per side is reused for every wall, each filled again by
            // getThumbnailPath before it is passed to addWallPage.
            Path thumbnailPath = new Path();
            Path backThumbnailPath = new Path();

            String name = currentPlan.getName();
            if (name.length() > 80) {
                name = name.substring(0, 80) + "...";
            }

            try {
                // The finally block below sets mPDF back to null, so a later intent on the same
                // instance passes this check and gets its own document.
                if (mPDF == null && currentProject != null) {
                    String disProjName = currentProject.getName();

                    if (disProjName.length() > 80)
                        disProjName = disProjName.substring(0, 80);
                    // Same naming rule as the area export: project name capped at 80 characters,
                    // joined with the plan name, non-word characters turned into underscores, e.g.
                    // "Flat 2" and "Ground floor" give "Flat_2_Ground_floor.pdf".
                    pdfFile = new File(
                            exportDir,
                            (disProjName + "_" + name).trim().replaceAll("\\W",
                                    "_") + ".pdf");
                    FileOutputStream fos = new FileOutputStream(pdfFile);
                    mPDF = new PDF(fos);
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e);
            } catch (Exception e) {
                Log.e(TAG, "PDF Exception while creating a new page ", e);
            }

            boolean exportFailed = false;
            if (mPDF != null) {
                try {
                    exportPlan.openDocument(pdfFile, mPDF);
                    //build pdf containing selected plan
                    int nextPageNumber = exportPlan.addPlanPage(mPDF, currentPlan,
                            localeUpdatedContext, false, null, null, 1, shouldExportNotes, shouldExportTodos);
                    exportWall.openDocument(pdfFile, mPDF);

                    // In each condition below, && binds before ||, so it reads (not quick sketch
                    // && filter on && side has objects) || filter off; with the filter off every
                    // wall adds two pages, and with it on a quick-sketch plan adds none.
                    for (WallModel wall : currentPlan.getAllWalls()) {
                        // with the filter on, only wall sides carrying objects of a non-quick-sketch plan are exported
                        if (!currentPlan.isQuickSketch() && applyFilterData
                                && wall.hasObjectsOnWallSide( WallSideSelection.First ) || !applyFilterData) {
                            currentPlan.getThumbnailPath( thumbnailPath );
                            final WallSideModel model = new WallSideModel(
                                    currentPlan, wall, WallSideSelection.First );
                            // The slope model is linked back to its wall side and refreshed before
                            // the page is rendered from it.
                            model.getSlopeModel().setWallSideModel( model );
                            model.getSlopeModel().updateWithWallSideModel( model );
                            // addWallPage receives the pre-incremented counter, e.g. 2 after a
                            // plan page that returned 1, and its return value replaces the counter
                            // for the next side.
                            nextPageNumber = exportWall.addWallPage(mPDF,
                                    localeUpdatedContext, false, null, wall, model,
                                    ++nextPageNumber, currentPlan, thumbnailPath, shouldExportNotes, shouldExportTodos);
                        }

                        if (!currentPlan.isQuickSketch() && applyFilterData
                                && wall.hasObjectsOnWallSide( WallSideSelection.Second ) || !applyFilterData) {
                            // The back side fills its own path object, so the front side's
                            // thumbnail path is not reused for it.
                            currentPlan.getThumbnailPath( backThumbnailPath );
                            final WallSideModel secondModel = new WallSideModel(
                                    currentPlan,  wall, WallSideSelection.Second );
                            secondModel.getSlopeModel().setWallSideModel( secondModel );
                            secondModel.getSlopeModel().updateWithWallSideModel( secondModel );
                            nextPageNumber = exportWall.addWallPage(mPDF,
                                    localeUpdatedContext, false, null, wall, secondModel,
                                    ++nextPageNumber, currentPlan, backThumbnailPath, shouldExportNotes, shouldExportTodos);
                        }
                    }
                } catch (Exception e) {
                    // Marking the failure here stops the broadcast below, even if the file already
                    // exists with partial content.
                    exportFailed = true;
                    Log.e(TAG, "PDF Exception while adding plan or wall pages ", e);
                } finally {
                    // Finishing in finally closes the shared document on both success and failure;
                    // clearing mPDF lets the next intent start a new one.
                    exportPlan.finishDocument();
                    mPDF = null;
                }
            }

            if (!exportFailed && pdfFile.exists()) {
                Intent pdfCreatedIntent = new Intent("PROJECT_PDF_CREATED");
                pdfCreatedIntent.putExtra("PROJECT_NAME", currentProject.getName());
                pdfCreatedIntent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                // The plan id lets receivers tell which plan the file belongs to, since several
                // plans of one project can be exported.
                pdfCreatedIntent.putExtra("PLAN_ID", currentPlanId);
                sendStickyBroadcast(pdfCreatedIntent);
            } else {
                Log.e(TAG, "pdfFile does not exists " );
            }
        }
    }

    /**
     * Resolves the app-wide selected project id to a model, caches it in the field and returns it;
     * onHandleIntent treats a null result as nothing to export.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager( ThermalApp.getActivity()).getProjectById( ThermalApp.getSelectedprojID() );
        return currentProject;
    }
}
