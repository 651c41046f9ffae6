/*
 * Builds an .xls workbook of measurement results on the IntentService worker thread and reports
 * the outcome by broadcast. onHandleIntent reads parallel result lists from the XLSDataHolder
 * singleton and column titles from the intent, then creates the export directory. createContent
 * writes a header row and one styled row per result through addSheetHeader. The workbook is held
 * in a field between building and writing. A failure to create the directory, build the sheet or
 * write the file ends in an error broadcast; success sends the project id and the file path.
 */
package com.bosch.ptmt.thermal.ui.xls;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.measurement.MeasurementValueCheck;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.XLSDataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * This service operates on a separate worker thread to create a measurement XLS file,
 * informing registered BroadcastReceivers upon completion.
 *
 */
public class MeasurementXLSExportService<WritableSheet> extends IntentService implements AppSettings.OnSettingsChangedListener {
    /**
     * Extra key for the serialized header list. Entries 0-5 title the columns and entry 6 goes
     * into the file name, so at least seven entries are needed.
     */
    public static final String SELECTED_HEADER = "SELECTED_HEADER";
    public static final String SELECTED_RESULT_VALUE = "SELECTED_RESULT_VALUE";
    public static final String SELECTED_UOM = "SELECTED_UOM";
    public static final String SELECTED_DATE = "SELECTED_DATE";
    public static final String SELECTED_TIME = "SELECTED_TIME";
    public static final String SELECTED_RESULT_NAME = "SELECTED_RESULT_NAME";
    public static final String SELECTED_TYPE = "SELECTED_TYPE";
    private static final String TAG = MeasurementXLSExportService.class.getSimpleName();
    /**
     * Extra keys put on the success broadcast.
     */
    private static final String EXTRA_PROJECT_ID = "PROJECT_ID";
    private static final String EXTRA_CSV_FILE_PATH = "CSV_FILE_PATH";
    // Broadcasts announcing the XLS export process result
    private static final String ACTION_PROJECT_CSV_CREATED = "PROJECT_CSV_CREATED";
    private static final String ACTION_PROJECT_CSV_ERROR = "PROJECT_CSV_ERROR";
    private File file;
    private Workbook workbook;
    private ProjectModel currentProject;

    static String language;

    /**
     * The name given to super labels the worker thread.
     */
    public MeasurementXLSExportService() {

        super("ProjectXLSExportService");
    }

    /**
     * As with any IntentService, intents are handled one at a time, off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // The project id defaults to "-1000" and is only echoed back in the success broadcast.
        String strProjId = intent.getExtras().getString(EXTRA_PROJECT_ID, String.valueOf(-1000));

        XLSDataHolder xlsDataHolder = XLSDataHolder.getInstance();

        // createContent reads these lists by the same index i, so they must line up and each be at
        // least as long as the value list.
        ArrayList<String> resultValues = xlsDataHolder.getMeasurementResultValue();

        ArrayList<String> resultUOM = xlsDataHolder.getMeasurementResultUnit();

        ArrayList<String> resultDate = xlsDataHolder.getMeasurementResultDate();

        ArrayList<String> resultTime = xlsDataHolder.getMeasurementResultTime();

        ArrayList<String> resultType = xlsDataHolder.getMeasurementResultType();

        ArrayList<MeasurementValueCheck> resultNames = xlsDataHolder.getMeasurementResultName();

        ArrayList<String> headers = (ArrayList<String>) intent.getSerializableExtra(SELECTED_HEADER);

        // The project comes from the app's selected project id, not from strProjId.
        currentProject = getCurrentProject();

        if (getBaseContext() instanceof Activity) {
            ThermalApp.getSettingsManager((Activity) getBaseContext()).getAppSettings();
        }

        // Files go into an export folder under app-specific external storage when it is
        // accessible, and under internal storage otherwise.
        File dir = FileUtils.isExternalStorageAccessible() ? getExternalFilesDir(null) : getFilesDir();
        dir = new File(dir, "export");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e(TAG, "Can't create export directory: " + dir.getAbsolutePath());
                sendBroadcast(new Intent(ACTION_PROJECT_CSV_ERROR));
                return;
            }
        }
        // A project named Roof with headers[6] set to Scan gives Roof_Scan.xls; an existing file
        // of that name is overwritten by the FileOutputStream.
        String filename = currentProject.getName() + "_" + headers.get(6) + ".xls";
        try {
            file = new File(dir, filename);
            // HSSFWorkbook produces the binary .xls format that matches the extension.
            workbook = new HSSFWorkbook();

            CellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setFillForegroundColor(IndexedColors.LIME.getIndex());
            cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
            // Only the trailing extension is removed; the name is cut to 31 characters and
            // characters not allowed in sheet names become spaces.
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(filename.replaceFirst("\\.xls$", "")));
            // Widths are in units of 1/256 of a character, so 5000 is about 19.5 characters and
            // 3000 about 11.7.
            sheet.setColumnWidth(0, 5000);
            sheet.setColumnWidth(1, 4000);
            sheet.setColumnWidth(2, 3000);
            sheet.setColumnWidth(3, 3000);
            sheet.setColumnWidth(4, 3000);
            sheet.setColumnWidth(5, 5000);
            // A content error is logged and reported as an error; no workbook with only some
            // rows is written.
            try {
                createContent(sheet, resultNames, resultValues, resultUOM, resultDate, resultTime, resultType, headers);
            } catch (Exception e) {
                Log.w(TAG, "Failed to create file contents", e);
                sendStickyBroadcast(new Intent(ACTION_PROJECT_CSV_ERROR));
                return;
            }
        } catch (Exception e) {
            // Catches failures while creating the file object, workbook, styles or sheet.
            Log.e(TAG, "Exception ", e);
            sendStickyBroadcast(new Intent(ACTION_PROJECT_CSV_ERROR));
            return;
        }
        // write to XLS file
        FileOutputStream fos = null;
        // Set only after workbook.write returns, so a failed write leaves it false even if a
        // partial file exists.
        boolean written = false;
        try {
            fos = new FileOutputStream(file);
            workbook.write(fos);
            written = true;
            Log.e(TAG, "Writing file" + file);
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + file, e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save file", e);
        } finally {
            try {
                // The finally block closes the stream on both success and failure; an error while
                // closing is only logged.
                if (null != fos) fos.close();
            } catch (Exception e) {
                Log.w(TAG, "Failed to save file", e);
            }
        }
        // The result is judged by whether the workbook was written and the file exists. The
        // broadcasts are sticky, so receivers registered later still get the latest one.
        if (written && file.exists()) {
            // broadcast the creation and location of the file for any potential receivers
            Intent intent1 = new Intent(ACTION_PROJECT_CSV_CREATED);
            intent1.putExtra(EXTRA_PROJECT_ID, strProjId);
            intent1.putExtra(EXTRA_CSV_FILE_PATH, file.getAbsolutePath());
            sendStickyBroadcast(intent1);
        } else {
            sendStickyBroadcast(new Intent(ACTION_PROJECT_CSV_ERROR));
        }
    }

    /**
     * The header row is written only when there are values. Data rows are written only when all
     * six lists are non-empty, so an empty list gives a sheet with headers only. An index past the
     * end of a shorter list throws out of this method, and the caller reports an error.
     */
    private void createContent(Sheet sheet, ArrayList<MeasurementValueCheck> resultNames, ArrayList<String> resultValues, ArrayList<String> resultUOM, ArrayList<String> resultDate, ArrayList<String> resultTime, ArrayList<String> resultType, ArrayList<String> headers) {
        // headers must hold at least six entries here, or this throws before any row is written.
        String header1 = headers.get(0);
        String header2 = headers.get(1);
        String header3 = headers.get(2);
        String header4 = headers.get(3);
        String header5 = headers.get(4);
        String header6 = headers.get(5);

        // row 0 holds the headers, the data rows follow
        int xls_row_index = 1;

        if ((resultValues != null) && (!resultValues.isEmpty()) && (resultValues.size() > 0)) {
            // Header cells get white text on dark blue.
            CellStyle h_cellStyle = workbook.createCellStyle();
            h_cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
            Font h_font = workbook.createFont();
            h_cellStyle.setFont(h_font);
            h_cellStyle.setFillForegroundColor(IndexedColors.DARK_BLUE.getIndex());
            h_font.setColor(IndexedColors.WHITE.getIndex());
            Row headerRow = sheet.createRow(0);
            addSheetHeader(headerRow, 0, header1, true, false, h_cellStyle);
            addSheetHeader(headerRow, 1, header2, true, false, h_cellStyle);
            addSheetHeader(headerRow, 2, header3, true, false, h_cellStyle);
            addSheetHeader(headerRow, 3, header4, true, false, h_cellStyle);
            addSheetHeader(headerRow, 4, header5, true, false, h_cellStyle);
            addSheetHeader(headerRow, 5, header6, true, false, h_cellStyle);
        }

        if ((resultValues != null) && (!resultValues.isEmpty()) && (resultValues.size() > 0)) {
            if ((resultUOM != null) && (!resultUOM.isEmpty()) && (resultUOM.size() > 0)) {
                if ((resultDate != null) && (!resultDate.isEmpty()) && (resultDate.size() > 0)) {
                    if ((resultTime != null) && (!resultTime.isEmpty()) && (resultTime.size() > 0)) {

                        if ((resultType != null) && (!resultType.isEmpty()) && (resultType.size() > 0)) {

                            if ((resultNames != null) && (!resultNames.isEmpty()) && (resultNames.size() > 0)) {
                                // Two styles are built once and shared by all rows: grey with
                                // black text for rows whose getIsSubMeasurement is true, and a
                                // solid fill with a default font for the rest.
                                CellStyle parent_cellStyle = workbook.createCellStyle();
                                parent_cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                                Font parent_font = workbook.createFont();
                                parent_cellStyle.setFont(parent_font);
                                parent_cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                                parent_font.setColor(IndexedColors.BLACK.getIndex());

                                CellStyle child_cellStyle = workbook.createCellStyle();
                                child_cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                                child_cellStyle.setFont(workbook.createFont());

                                for (int i = 0; i < resultValues.size(); i++) {
                                    // Result i goes to sheet row i + 1, with the columns in the
                                    // order name, value, unit, date, time, type.
                                    Row row = sheet.createRow(xls_row_index);
                                    boolean isParent = resultNames.get(i).getIsSubMeasurement();
                                    addSheetHeader(row, 0, resultNames.get(i).getValue(), false, isParent, isParent ? parent_cellStyle : child_cellStyle);
                                    addSheetHeader(row, 1, resultValues.get(i), false, isParent, isParent ? parent_cellStyle : child_cellStyle);
                                    addSheetHeader(row, 2, resultUOM.get(i), false, isParent, isParent ? parent_cellStyle : child_cellStyle);
                                    addSheetHeader(row, 3, resultDate.get(i), false, isParent, isParent ? parent_cellStyle : child_cellStyle);
                                    addSheetHeader(row, 4, resultTime.get(i), false, isParent, isParent ? parent_cellStyle : child_cellStyle);
                                    addSheetHeader(row, 5, resultType.get(i), false, isParent, isParent ? parent_cellStyle : child_cellStyle);
                                    xls_row_index++;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes text into a new cell at the given column and applies the style. Any exception is
     * logged and swallowed, so one bad cell leaves the rest of the row intact.
     */
    private void addSheetHeader(Row row, int column, String text, boolean isHeader, boolean isParent, CellStyle cellStyle) {

        try {
            Cell cell = row.createCell(column);
            cell.setCellValue(text);
            cell.setCellStyle(cellStyle);
            if (!isHeader && !isParent) {
                // child rows get a plain cell without the style
                row.createCell(column).setCellValue(text);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to create cell header contents", e);
        }
    }

    /**
     * Also stores the project in the field, which onHandleIntent needs for the file name.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Required by the listener interface; it takes no action.
     */
    @Override
    public void onSettingsChanged(AppSettings settings) {
        //not required
    }

}
