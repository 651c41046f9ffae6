/*
 * Builds a material calculation PDF for the project selected in ThermalApp and writes it to the
 * app's external Pictures directory. Resources come from a context whose locale is set from the
 * "language" extra, so the title and content follow that language. A PdfExport from the "CONTENT"
 * factory opens the document, adds the chosen plans and walls, and is always finished, and a
 * failed content step deletes the file. A file that remains is announced by a sticky
 * PROJECT_PDF_CREATED broadcast with the project name and path. The pdfFile, mPDF and
 * currentProject fields hold the state of the request being handled.
 */
package com.bosch.ptmt.thermal.service.project;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.pdf.PdfExport;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class MaterialCalculationPdfExportService extends IntentService {

    private static final String TAG = "MaterialCalculationPdfExportService";

    /**
     * Set per request; IntentService handles intents one at a time on its worker thread, so
     * requests never share these fields at once.
     */
    private File pdfFile;

    private PDF mPDF;

    private String mWallId;

    private ProjectModel currentProject;

    /**
     * The name is used for the IntentService worker thread.
     */
    public MaterialCalculationPdfExportService(String name) {
        super(name);
    }

    public MaterialCalculationPdfExportService() {
        super("MaterialCalculationPdfExportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        File externalFilesDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Every resource lookup below goes through this localized context, not the application
        // context.
        Context context = updateContext(getApplicationContext(), intent.getStringExtra("language"));
        AbstractFactory contentFactory = FactoryProvider.getFactory("CONTENT");

        // With no factory nothing is written and nothing is broadcast.
        if (contentFactory != null) {
            PdfExport pdfExport = contentFactory.createExportContent("MATERIAL_CALC", context);

            // mkdir creates only the last directory level.
            if (!externalFilesDir.exists()) {
                externalFilesDir.mkdir();
            }

            // A null project skips PDF creation, so the broadcast below is not sent.
            currentProject = getCurrentProject();

            Log.e("Service Started", "service");
            ArrayList<String> inusedSelectedPlansIds = intent.getStringArrayListExtra("selectedPlans");
            ArrayList<String> selectedWallIds = intent.getStringArrayListExtra("selectedWalls");

            ThermalApp.getSettingsManager(ThermalApp.getActivity()).getExportSettings();


            Paint wallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wallPaint.setStyle(Paint.Style.FILL);
            wallPaint.setAlpha(229);
            wallPaint.setColor(Color.WHITE);

            // Cleared so values from an earlier intent are never reused.
            mPDF = null;
            pdfFile = null;
            if (mPDF == null && currentProject != null) {

                try {
                    String pdfPrefix = currentProject.getName();
                    // Example: a 100-character name keeps its first 80 characters, and "Site/1"
                    // becomes "Site_1".
                    if (pdfPrefix.length() > 80) {
                        pdfPrefix = pdfPrefix.substring(0, 80);
                    }
                    pdfPrefix = pdfPrefix.replace(File.separatorChar, '_');
                    // Only the resource title has non-word characters replaced; the prefix only has
                    // path separators replaced. For example, "Material calculation" becomes
                    // "Material_calculation".
                    pdfFile = new File(externalFilesDir, pdfPrefix + "_" + context.getResources()
                            .getString(R.string.material_calcualtion)
                            .replaceAll("\\W", "_") + ".pdf");
                    FileOutputStream mFileOutputStream = new FileOutputStream(pdfFile);
                    mPDF = new PDF(mFileOutputStream);


                } catch (FileNotFoundException ex) {
                    Log.e(TAG, "PDF FileNotFoundException while creating a new page ", ex);
                } catch (Exception ex) {
                    Log.e(TAG, "PDF Exception while creating a new page ", ex);
                }
            }



            // finishDocument runs even when adding content throws. Exceptions from content are
            // logged and the incomplete file is removed.
            if (mPDF != null) {
                boolean contentAdded = false;
                try {
                    pdfExport.openDocument(pdfFile, mPDF);
                    pdfExport.addMaterialCalculator(mPDF, inusedSelectedPlansIds, selectedWallIds, context, false, null, null, 1, currentProject);
                    contentAdded = true;
                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while adding content ", e);
                } finally {
                    pdfExport.finishDocument();
                }
                // When content failed the file is deleted and pdfFile cleared, so the existence
                // check below fails.
                if (!contentAdded) {
                    pdfFile.delete();
                    pdfFile = null;
                }
            }

            // Success is judged by the file existing. A file whose content failed was removed
            // above.
            if (pdfFile != null && pdfFile.exists()) {
                Intent infoIntent = new Intent("PROJECT_PDF_CREATED");
                infoIntent.putExtra("PROJECT_NAME", currentProject.getName());
                infoIntent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                // Sticky, so a receiver that registers after the export finishes still gets the
                // result.
                sendStickyBroadcast(infoIntent);
            } else {
                Log.e(TAG, "pdfFile doesnot exists ");
            }

            Typeface fontNormal = Typeface.createFromAsset(context.getAssets(), "fonts/bosan03l.ttf");
            Typeface fontBold = Typeface.createFromAsset(context.getAssets(), "fonts/bosan06l.ttf");

            Paint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(fontBold);
            paint.setTextAlign(Paint.Align.LEFT);


            Paint objectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            objectPaint.setStyle(Paint.Style.FILL);


        }
    }

    /**
     * Looks up the selected project id through the project manager and assigns the field as well
     * as returning it.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Copies the app configuration and changes only its locale, so the app's own configuration is
     * left as it is. Example: "de" gives a context that resolves German resources where they
     * exist.
     */
    private Context updateContext(Context context, String lang) {

        // current configuration of the application
        Configuration configuration = getApplicationContext().getResources().getConfiguration();

        // create a new config for our desired locale for exporting PDF
        Configuration desiredConfig = new Configuration(configuration);
        desiredConfig.setLocale(new Locale(lang));
        return context.createConfigurationContext(desiredConfig);

    }
}
