/*
 * Builds a PDF of one area calculation from the currently selected project on the IntentService
 * worker thread, then announces the file with a sticky broadcast. onHandleIntent derives a
 * localized context from the "language" extra and finds the calculation by the "PlanId" extra
 * through getCurrentProject. It opens a stream to a file in the app's external pictures directory
 * and passes it to the factory's area-calculation exporter between openDocument and
 * finishDocument. The broadcast is sent only when the calculation was added without an exception
 * and the file exists.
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

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.pdf.PdfExport;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

public class AreaCalculatorExportService extends IntentService {

    private static final String TAG = "AreaCalculatorExportService";

    private CalculatorModel calculator = null;
    private File pdfFile;

    private PDF mPDF;
    private ProjectModel currentProject;

    public AreaCalculatorExportService() {
        super("AreaCalculatorExportService");
    }

    public AreaCalculatorExportService(String name) {
        super(name);
    }


    /**
     * Copies the application's configuration, replaces only its locale and returns a derived
     * context, so the exporter's resources resolve in the requested language (e.g. "de") while the
     * app's own configuration stays unchanged; new Locale throws NullPointerException if the
     * "language" extra is absent.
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
        Context localeUpdatedContext = updateContext(getApplicationContext(), intent.getStringExtra("language"));

        // When the "CONTENT" factory is null, nothing is exported and no broadcast is sent.
        AbstractFactory contentFactory = FactoryProvider.getFactory("CONTENT");
        if (contentFactory != null) {
            PdfExport exportCalculator = contentFactory.createExportContent("AREA_CALC", localeUpdatedContext);
            if (!exportDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                exportDir.mkdir();
            }

            currentProject = getCurrentProject();
            Log.e("Service Started", "service");
            String currentCalId = intent.getStringExtra("PlanId");
            ProjectModel currentProject = getCurrentProject();
            // The field is reset because one service instance can handle several intents in turn,
            // and a stale calculation from an earlier intent would otherwise pass the null check
            // below.
            calculator = null;
            if (currentProject != null) {
                calculator = currentProject.getCalculatorById(currentCalId);
            }
            if (calculator == null) {
                Log.e(TAG, "No project or calculation found for export");
                return;
            }
            String name = calculator.getName();

            // Long names are cut to 80 characters plus "..."; e.g. a 100-character name keeps 80
            // characters, and the dots later become underscores in the file name.
            if (name.length() > 80) {
                name = name.substring(0, 80) + "...";
            }
            ThermalApp.getSettingsManager(ThermalApp.getActivity()).getExportSettings();
            Paint mSpacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSpacePaint.setStyle(Paint.Style.FILL);
            mSpacePaint.setAlpha(0xE5);
            mSpacePaint.setColor(Color.WHITE);

            // Cleared for each intent so the null check in the try block always creates a fresh
            // document.
            mPDF = null;
            try {
                if (mPDF == null && currentProject != null) {
                    String disProjName = currentProject.getName();
                    if (disProjName.length() > 80)
                        disProjName = disProjName.substring(0, 80);
                    // The project name is capped at 80 characters without an ellipsis, joined with
                    // the calculation name, and each non-word character becomes an underscore,
                    // e.g. "My Home" and "Living room" give "My_Home_Living_room.pdf"; an existing
                    // file with that name is overwritten.
                    pdfFile = new File(exportDir, (disProjName + "_" + name).trim().replaceAll("\\W", "_") + ".pdf");
                    FileOutputStream fos = new FileOutputStream(pdfFile);
                    mPDF = new PDF(fos);
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e);
            } catch (Exception e) {
                Log.e(TAG, "PDF Exception while creating a new page ", e);
            }
            // Set only after addAreaCalculation returns, so an exception inside it suppresses the
            // broadcast even if a partial file was written.
            boolean calculationAdded = false;
            if (mPDF != null) {
                try {
                    exportCalculator.openDocument(pdfFile, mPDF);
                    int currentPage = 0;
                    //build pdf containing selected calculation
                    exportCalculator.addAreaCalculation(mPDF, calculator, localeUpdatedContext, false, null, null, ++currentPage);
                    calculationAdded = true;
                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while adding the area calculation ", e);
                } finally {
                    // Runs in finally so the document is finished even when adding the calculation
                    // throws.
                    exportCalculator.finishDocument();
                }
            }
            // A sticky broadcast keeps the last "PROJECT_PDF_CREATED" intent, so a receiver
            // registered after the export still gets the project name and absolute file path.
            if (calculationAdded && pdfFile.exists()) {
                Intent pdfCreatedIntent = new Intent("PROJECT_PDF_CREATED");
                pdfCreatedIntent.putExtra("PROJECT_NAME", currentProject.getName());
                pdfCreatedIntent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                sendStickyBroadcast(pdfCreatedIntent);
            } else {
                Log.e(TAG, "pdfFile doesnot exists ");
            }

            Typeface mTypeFace = Typeface.createFromAsset(localeUpdatedContext.getAssets(), "fonts/bosan06l.ttf");
            TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setTypeface(mTypeFace);
            mTextPaint.setTextAlign(Paint.Align.LEFT);

            Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mFillPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Looks up the app-wide selected project id through the project manager, stores the result in
     * the field and returns it; onHandleIntent handles a null result by skipping the export.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }
}
