/*
 * Runs as a background IntentService that exports the currently selected project to an .xls
 * workbook in an "export" folder and reports the outcome by broadcast. onHandleIntent reads the
 * language extra first, because the overridden getResources builds its locale from that field and
 * is used to localize the file name. It then resolves the project, creates the folder, builds a
 * workbook with one sheet sized for five columns, writes it, and sends either a created broadcast
 * carrying project id and file path or an error broadcast. addSheetHeader styles single cells and
 * records the last cell it created in a shared field.
 */
package com.bosch.ptmt.thermal.ui.xls;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

public class ProjectXLSExportService<WritableSheet> extends IntentService implements AppSettings.OnSettingsChangedListener {

	/**
	 * Intent extra key; onHandleIntent reads it as a serializable ArrayList of strings.
	 */
	public static final String SELECTED_HEADERS="SELECTED_HEADERS";

	public static final String SELECTED_PLANS="SELECTED_PLANS";
	public static final String SELECTED_WALLS="SELECTED_WALLS";
	public static final String SELECTED_PLANS_OVERVIEW="SELECTED_PLANS_OVERVIEW";
	public static final String SELECTED_WALLS_OVERVIEW="SELECTED_WALLS_OVERVIEW";
	
	public static final String EXTRA_PROJECT_ID= "PROJECT_ID";

	/**
	 * Actions of the result broadcasts; the created one carries EXTRA_PROJECT_ID and
	 * EXTRA_CSV_FILE_PATH as extras.
	 */
	private static final String ACTION_PROJECT_CSV_CREATED = "PROJECT_CSV_CREATED";
	private static final String ACTION_PROJECT_CSV_ERROR = "PROJECT_CSV_ERROR";

	private static final String EXTRA_CSV_FILE_PATH = "CSV_FILE_PATH";
	private static final String TAG = ProjectXLSExportService.class.getSimpleName();
	private ProjectModel currentProject;
	private String unit;
	private String area;
	private String wallArea;
	private String floorArea;
	private String interiorWallArea;
	private String exteriorWallArea;
	private String totalPlanAreaLabel;
	private String totalWallAreaLabel;
	private String totalWallAreaSide1Label;
	private String totalExteriorWallAreaLabel;
	private String totalInteriorWallAreaLabel;
	private String totalWallAreaPlanLabel;
	private File file;
	private Workbook workbook;
	public final static String SELECTED_LOCALE_LANGUAGE = "SELECTED_LOCALE_LANGUAGE";
	private String selectedLanguage;
	public final static long ALL_MEASUREMENTS = -1;	
	private String totalWallAreaSide2Label;
	private String areaSide1;
	private String areaSide2;
	/**
	 * Last cell written by addSheetHeader; every call overwrites it.
	 */
	private Cell sheetCellHolder=null;
	
	public ProjectXLSExportService() {
		super("ProjectXLSExportService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Session.getSession().getLanguage(this);

		final Bundle args = intent.getExtras();
		// Without the extra the id is the string "-1000"; it is only echoed back in the created
		// broadcast, while the exported project comes from getCurrentProject.
		String projectId = args.getString(EXTRA_PROJECT_ID,String.valueOf(-1000));
		final ArrayList<String> selectedHeaders = (ArrayList<String>)intent.getSerializableExtra(SELECTED_HEADERS);

		// Must be assigned before anything calls getResources, which builds its locale from this
		// field; the localized file name below depends on it.
		selectedLanguage = (String) intent.getSerializableExtra(SELECTED_LOCALE_LANGUAGE);

		currentProject=getCurrentProject();

		if (getBaseContext() instanceof Activity) {
			Activity activity = (Activity) getBaseContext();
			ThermalApp.getSettingsManager(activity).getAppSettings();
		}

		// Uses the app-specific external files directory when external storage is accessible,
		// otherwise internal app storage.
		File projectDocumentFile = FileUtils.isExternalStorageAccessible() ? getExternalFilesDir(null) : getFilesDir();
		File csvExportDirectory = new File(projectDocumentFile, "export");
		// mkdirs runs only when the folder is missing; if creation fails, a non-sticky error
		// broadcast is sent and the export stops.
		if ((!csvExportDirectory.exists()) && (!csvExportDirectory.mkdirs())) {
			Log.e(TAG, "Can't create export directory: " + csvExportDirectory.getAbsolutePath());
			sendBroadcast(new Intent(ACTION_PROJECT_CSV_ERROR));
			return;
		}
		// For example a project named "House" gives "House_" plus the material_calculator string
		// in the selected language plus ".xls"; an existing file of that name is overwritten when
		// the stream opens.
		String xlsName = currentProject.getName() + "_" + getResources().getString(R.string.material_calculator)+ ".xls";
		try {
			this.file = new File(csvExportDirectory,xlsName);	
			
			//Create workbook instance and a new sheet  
			workbook = new HSSFWorkbook();  
			CellStyle headerCellStyle= workbook.createCellStyle();    	
			headerCellStyle.setFillForegroundColor(IndexedColors.LIME.getIndex()); 
			headerCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			// replaceFirst takes a regular expression; the escaped dot and end anchor remove only
			// the trailing extension. For example, "House_Materials.xls"
			// becomes "House_Materials". The sheet name is cut to 31 characters and characters not
			// allowed in sheet names become spaces.
			Sheet sheet1 = workbook.createSheet(WorkbookUtil.createSafeSheetName(xlsName.replaceFirst("\\.xls$", ""))); 
			// Widths are in 1/256 of a character, so 7000 is about 27 characters and 2000 about 8.
			sheet1.setColumnWidth(0, 7000);
			sheet1.setColumnWidth(1, 4500);
			sheet1.setColumnWidth(2, 2000);
			sheet1.setColumnWidth(3, 4000);
			sheet1.setColumnWidth(4, 2000);
		} catch (Exception e) {

			// Any failure while building stops the export before a file is opened and reports a
			// sticky error.
			Log.e(TAG, "Exception ",e);
			sendStickyBroadcast(new Intent(ACTION_PROJECT_CSV_ERROR));
			return;

		}

		FileOutputStream fout = null;
		boolean written = false;
		try {
			// Runs only after the build block succeeded. Errors are only logged, and the result
			// is decided by whether the write completed and the file exists afterwards.
			fout = new FileOutputStream(this.file);
			workbook.write(fout);
			written = true;
			Log.e(TAG, "Writing file"+file);
		} catch (IOException e) {
			Log.e(TAG, "Error writing "+file, e);
		} catch (Exception e) {
			Log.e(TAG, "Failed to save file", e);
		} finally {
			try {
				if (null != fout) {
					fout.close();
				}
			} catch (Exception ex) {
				Log.w(TAG, "Failed to save file", ex);
			}
		}
		// Success needs both a completed write and the file present afterwards; any caught
		// exception leaves written false.
		if(written && file.exists())
		{
			Intent broadcast = new Intent(ACTION_PROJECT_CSV_CREATED);
			broadcast.putExtra(EXTRA_PROJECT_ID, projectId);
			broadcast.putExtra(EXTRA_CSV_FILE_PATH, file.getAbsolutePath());
			sendStickyBroadcast(broadcast);
		}
		else
		{
			sendStickyBroadcast(new Intent(ACTION_PROJECT_CSV_ERROR));

		}
	}
	
	@Override
	public Resources getResources(){
	    Resources resources = getApplicationContext().getResources();
	    Configuration conf = resources.getConfiguration(); 
	    conf = new Configuration(conf);
	    conf.setLocale(new Locale(selectedLanguage)); 
	    Context context = getApplicationContext().createConfigurationContext(conf);
	    resources = context.getResources();
	    return resources;
	}
	
	/**
	 * Writes headerText into column count of currentRow in one of three styles: dark blue fill
	 * with white font when rowCompleted, otherwise a white-filled cell that, unless addEmptyCell
	 * is true, is immediately replaced at the same column by a grey-filled cell with black font.
	 * Each call adds new styles and fonts to the workbook, so workbook must already exist; any
	 * failure is only logged.
	 */
	private void addSheetHeader(Row currentRow, Cell cellHolder,int count,int rowNumber,String headerText,boolean rowCompleted,boolean addEmptyCell){

		try {
		   
			if(!rowCompleted){
				CellStyle headerCellStyle= workbook.createCellStyle();    	
				headerCellStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex()); 
				headerCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
				sheetCellHolder = currentRow.createCell(count);
				sheetCellHolder.setCellValue(headerText);
				headerCellStyle.setAlignment(CellStyle.ALIGN_LEFT);
				sheetCellHolder.setCellStyle(headerCellStyle);
				if(count==1){
					headerCellStyle.setAlignment(CellStyle.ALIGN_RIGHT);
				}
				if(!addEmptyCell){
				CellStyle contentsStyle= workbook.createCellStyle();    	
				contentsStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex()); 
				contentsStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
				contentsStyle.setAlignment(CellStyle.ALIGN_LEFT);
				Font font = workbook.createFont(); 
				font.setColor(IndexedColors.BLACK.getIndex());
				contentsStyle.setFont(font);
				// Column 1 is right-aligned in the grey style, as in the white one.
				if(count==1){
					contentsStyle.setAlignment(CellStyle.ALIGN_RIGHT);
				}
				// Creating a cell again at the same column replaces the white one, so the grey
				// style is what remains.
				sheetCellHolder = currentRow.createCell(count);
				sheetCellHolder.setCellValue(headerText);
				sheetCellHolder.setCellStyle(contentsStyle);
				}
			}
			else{
				CellStyle totalCellStyle= workbook.createCellStyle();    	
	    		totalCellStyle.setFillForegroundColor(IndexedColors.DARK_BLUE.getIndex()); 
	    		totalCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	    	    Font totalCellStyleFont = workbook.createFont(); 
	    	    totalCellStyleFont.setColor(IndexedColors.WHITE.getIndex());
	    	    totalCellStyle.setFont(totalCellStyleFont);
				sheetCellHolder = currentRow.createCell(count);
				sheetCellHolder.setCellValue(headerText);
				sheetCellHolder.setCellStyle(totalCellStyle);
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to create cell header contents", e);
		}			
	}

	
	/**
	 * Looks up the project by the app-wide selected project id, not by the id in the intent, and
	 * also stores it in currentProject.
	 */
	private ProjectModel getCurrentProject() {
		currentProject= ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
		return currentProject;

	}

	@Override
	public void onSettingsChanged(AppSettings settings) {
		
	}
	
}
