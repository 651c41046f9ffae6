/*
 * Shows the current project's pictures as a checkable list, either the thermal ones or the plain
 * ones depending on the "isThermal" intent extra, and exports the checked ones as JPEG files or as
 * one PDF. initData splits and sorts the pictures, initView builds one row per picture, and both
 * depend on checkBoxStateHolder, which is indexed by row position and is read by every export
 * path. The JPEG path gathers file URIs into uris or uriThermal and then hands them to
 * exportAsJpeg. The PDF path starts PDFExportService and waits for a "PROJECT_PDF_CREATED"
 * broadcast, whose receiver is registered in onResume and unregistered in onPause. When
 * "isUploadToProcore" is set, results go to the Procore helpers instead of the share flow.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.DisplayMode;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.service.project.PDFExportService;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.view.PictureBaseView;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.ExportUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.Procore.AlertDialogueUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiplePictureExportActivity extends AbstractBaseActivity {

    /**
     * Checked state per row, indexed the same way as the displayed list; sized to the project's
     * total picture count, so positions past the displayed list are never toggled and stay false.
     */
    private boolean[] checkBoxStateHolder;
    CheckBox checkBoxImage;
    private ArrayList<Uri> uris;
    /**
     * Background fill used before the picture is drawn onto the export bitmap.
     */
    private static final int WALL_COLOR = Color.WHITE;
    private ProjectModel currentProject;
    /**
     * Static, so the last PDF path is shared across instances and is still set when
     * onActivityResult runs after the activity is recreated.
     */
    private static String filePath;
    private PictureModel picModel, thermalImageModel;
    private File file = null;
    private Boolean onExport = true;
    private boolean isThermal = false;
    private ArrayList imageList;
    private TextView photoSelected;
    private Button export_jpeg, export_pdf;
    private ArrayList<Uri> uriThermal = new ArrayList<>();
    /**
     * Procore destination filled by setProcoreTargetFolder from the "targetFolder" extra; it holds
     * company, project and folder ids and names.
     */
    private JSONObject targetFolder = new JSONObject();
    private boolean uploadToProcore = false;


    /**
     * Handles the end of a PDF export: on "PROJECT_PDF_CREATED" it hides the progress dialog, then
     * uploads to Procore or opens the share flow depending on uploadToProcore; on any other action
     * it only hides the dialog.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (intent != null) {
                    if (uploadToProcore) {
                        uploadFileToProcore(intent);
                    } else {
                        ExportUtils.handleImageToPdfShare(intent, filePath, currentProject, getApplicationContext(), appSettings);
                    }
                }
            } else {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }
        }
    };

    /**
     * Closes the progress dialog and shows the upload result in an alert, putting "Picture " in
     * front of the message extra.
     */
    private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            if ("PROCORE_UPLOAD_RESULT".equals(intent.getAction()) && intent != null) {
                String result = intent.getStringExtra("PROCORE_UPLOAD_RESULT");
                String message = intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
                AlertDialogueUtil.displayAlertDialogue(MultiplePictureExportActivity.this, result, "Picture " + message);
            }
        }
    };

    /**
     * Passed for whichever of the plan, picture and thermal lists the PDF service should not
     * include.
     */
    private ArrayList<String> emptyList = new ArrayList<>();
    private ArrayList<String> pdfPictureList = new ArrayList<>();
    private ArrayList pictureModelList, thermalModelList;
    private LayoutInflater mInflater;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Several steps follow in a fixed order: the upload flag and target folder are read before
        // initData and initView, and the export buttons are looked up before
        // enableDisableExportButton runs, because that method dereferences them.
        restartActivity(this);
        setContentView(R.layout.multiple_picture_export);
        setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
        setTitle(getResources().getString(R.string.export));
        onExport = false;
        photoSelected = (TextView) findViewById(R.id.txt_selected_photo);
        Button closeBtn = (Button) findViewById(R.id.btn_cancel);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mInflater = LayoutInflater.from(this);
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        imageList = new ArrayList();
        isThermal = getIntent().getBooleanExtra("isThermal", false);

        uploadToProcore = getIntent().getBooleanExtra("isUploadToProcore", false);
        if (uploadToProcore) {
            String target = getIntent().getStringExtra("targetFolder");
            setProcoreTargetFolder(target);
        }
        initData();
        initView();
        export_jpeg = (Button) findViewById(R.id.btn_jpeg);
        export_jpeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fresh lists on every click, so URIs from an earlier export are not shared again.
                uris = new ArrayList<>();
                uriThermal = new ArrayList<>();
                // Only indices that a row could have set are true, so get(i) stays within the
                // displayed list.
                for (int i = 0; i < checkBoxStateHolder.length; i++) {
                    if (checkBoxStateHolder[i]) {
                        //thermal Pictures
                        if (isThermal) {
                            if (thermalModelList.get(i) != null) {
                                if (((PictureModel) thermalModelList.get(i)).isThermalPicture()) {
                                    thermalImageModel = (PictureModel) thermalModelList.get(i);
                                    exportThermalJpegImage(thermalImageModel);
                                }
                            }
                            //normal Pictures
                        } else {
                            if (pictureModelList.get(i) != null) {
                                if (!((PictureModel) pictureModelList.get(i)).isThermalPicture()) {
                                    picModel = (PictureModel) pictureModelList.get(i);
                                    exportJpegImage(picModel);
                                }
                            }
                        }
                    }
                }

                if (isThermal) {
                    exportAsJpeg(uriThermal, currentProject.getName());
                } else {
                    exportAsJpeg(uris, currentProject.getName());
                }

                // The Procore upload uses the original picture paths, not the rendered JPEG files
                // collected above.
                if (uploadToProcore) {
                    requestMultipleJpegExportToProcore();
                }

                closeSoftKeyboard();
            }
        });
        export_pdf = (Button) findViewById(R.id.btn_pdf);
        export_pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = MultiplePictureExportActivity.this;
                // Shown before the service starts; mReceiverPDF dismisses it when the PDF
                // broadcast arrives.
                progress = ProgressDialog.show(MultiplePictureExportActivity.this, "", context.getApplicationContext().getResources().getString(R.string.exporting_to_pdf), true);
                requestMultiplePictureExport();
                closeSoftKeyboard();
            }
        });
        // Starts the screen with both buttons dimmed and unclickable and the counter at 0, because
        // no row is checked yet.
        enableDisableExportButton();
    }

    /**
     * Adds two URIs per thermal picture to uriThermal: the picture file itself and a companion
     * file in the same images folder whose name swaps the suffix, e.g. "IMG_0001X.JPG" becomes
     * "IMG_0001Y.JPG". Neither file is checked for existence here.
     */
    private void exportThermalJpegImage(PictureModel thermalImageModel) {
        String thermalXPictureName;
        String thermalYPictureName;
        thermalXPictureName = thermalImageModel.getName();
        File xFile = new File(thermalImageModel.getPathToPicture());
        Uri pictorialImageUri = FileUtils.getFileURI(new File(xFile.getPath()));
        uriThermal.add(pictorialImageUri);
        thermalYPictureName = thermalXPictureName.replace("X.JPG", "Y.JPG");
        File yFile = new File(thermalImageModel.getImagesFolder() + "/" + thermalYPictureName);
        Uri thermalImageUri = FileUtils.getFileURI(new File(yFile.getPath()));
        uriThermal.add(thermalImageUri);
    }

    /**
     * Renders one plain picture with its overlays into a screen-sized bitmap, saves the crop as a
     * JPEG in the app's external Pictures folder and adds its URI to uris. Always returns null;
     * callers get the result through uris and the file field.
     */
    private File exportJpegImage(PictureModel pictureModel) {
        ExportSettings exportSettings = ThermalApp.getSettingsManager(this).getExportSettings();
        // Until the user changes export settings, the export takes its unit from the app settings.
        if (!exportSettings.isSettingsModified())
            exportSettings.setUnit(appSettings.getUnit());
        Path textPath = new Path();
        Matrix mirrorMatrix = new Matrix();

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Canvas canvas = new Canvas();

        DisplayMetrics metrics = new DisplayMetrics();

        ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        pictureModel.calculatePictureBoundsAndPath(textPath, true);
        // Paper size comes from the display metrics, oriented so that it matches how the device is
        // held. On a phone it is always portrait: 2340x1080 metrics give width 1080 and height
        // 2340.
        int paperWidth = 0;
        int paperHeight = 0;
        if (DeviceUtils.isTablet(getApplicationContext())) {
            int rotation = ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getRotation();
            // Tablet case: a landscape-configured device at rotation 0 or 180, or a portrait one
            // at 90 or 270, gets landscape paper with the longer side as width; every other
            // combination gets portrait paper.
            if ((DeviceUtils.isLandscape(getApplicationContext()) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || (!DeviceUtils.isLandscape(getApplicationContext()) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                if (metrics.widthPixels > metrics.heightPixels) {
                    paperWidth = metrics.widthPixels;
                    paperHeight = metrics.heightPixels;
                } else {
                    paperHeight = metrics.widthPixels;
                    paperWidth = metrics.heightPixels;
                }
            } else {
                if (metrics.widthPixels < metrics.heightPixels) {
                    paperWidth = metrics.widthPixels;
                    paperHeight = metrics.heightPixels;
                } else {
                    paperHeight = metrics.widthPixels;
                    paperWidth = metrics.heightPixels;
                }
            }
        } else {
            if (metrics.widthPixels < metrics.heightPixels) {
                paperWidth = metrics.widthPixels;
                paperHeight = metrics.heightPixels;
            } else {
                paperHeight = metrics.widthPixels;
                paperWidth = metrics.heightPixels;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
        canvas.drawColor(WALL_COLOR);
        canvas.setBitmap(bitmap);

        Bitmap originalImage = BitmapFactory.decodeFile(pictureModel.getPathToPicture());

        if (originalImage != null) {
            int imageWidth = originalImage.getWidth();
            int imageHeight = originalImage.getHeight();

            // Fit-inside scale that keeps the aspect ratio. Example: a 4000x3000 image on
            // 1080x2340 paper gives min(0.27, 0.78)=0.27, a drawn size of 1080x810, and centring
            // puts startX at 0 and startY at (2340-810)/2=765.
            float scale = Math.min(paperWidth / (float) imageWidth, paperHeight / (float) imageHeight);

            float drawImageWidth = imageWidth * scale;
            float drawImageHeight = imageHeight * scale;

            float startX = (paperWidth - drawImageWidth) / 2;
            float startY = (paperHeight - drawImageHeight) / 2;

            RectF imageRect = new RectF(startX, startY, startX + drawImageWidth, startY + drawImageHeight);

            canvas.save();
            canvas.drawColor(WALL_COLOR);
            canvas.drawBitmap(originalImage, null, imageRect, null);
            canvas.restore();

            textPath.transform(mirrorMatrix);

            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setColor(-334806);
            if (DeviceUtils.isTablet(getApplicationContext())) {
                textPaint.setStrokeWidth(8);
            } else {
                textPaint.setStrokeWidth(5);
            }

            // An off-screen view set to export mode draws the picture's markup and measurements on
            // top of the scaled image, using the export settings chosen above.
            PictureBaseView view = new PictureBaseView(this);
            view.setPlan(pictureModel);
            view.setExportSettings(exportSettings);
            view.setDisplayMode(DisplayMode.Export);
            view.setJpegExport(true);
            view.setActionMode(PlanActionMode.Draw);
            view.setRotation(0);
            view.setDrawImageFlag(true);
            view.draw(canvas);

            Matrix matrix = new Matrix();
            Canvas cvs = new Canvas(bitmap);
            Bitmap cbmp = null;
            // The crop is the draft view size clamped to the bitmap: a 1200x2000 draft on a
            // 1080x2340 bitmap gives 1080x2000. If either draft dimension is 0, nothing is saved
            // and no URI is added.
            if (pictureModel.getDraftViewWidth() != 0 && pictureModel.getDraftViewHeight() != 0)
                cbmp = Bitmap.createBitmap(bitmap, 0, 0, (pictureModel.getDraftViewWidth() > bitmap.getWidth()) ? bitmap.getWidth() : pictureModel.getDraftViewWidth(), (pictureModel.getDraftViewHeight() > bitmap.getHeight()) ? bitmap.getHeight() : pictureModel.getDraftViewHeight(), matrix, true);

            if (cbmp != null) {
                Paint p = new Paint();
                // Draws the crop back onto the full bitmap, scaled into the image rectangle; the
                // file below is written from the crop itself.
                cvs.drawBitmap(cbmp, null, imageRect, p);
                try {
                    File folder = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File wallDir = new File(folder, getResources().getString(R.string.app_name));
                    if (!wallDir.exists()) {
                        wallDir.mkdirs();
                    }
                    // The project name has path separators replaced so it cannot create
                    // subfolders, and a random UUID keeps repeated exports of the same picture
                    // from overwriting each other.
                    file = new File(wallDir, currentProject.getName().replace(File.separatorChar, '_') + "_" + pictureModel.getName() + UUID.randomUUID().toString() + ".jpeg");
                    Log.d(AbstractBaseActivity.class.getSimpleName(), ": filename " + file.getName());
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // Quality 70 out of 100; the finally block closes the stream even if
                        // compress or flush throws.
                        cbmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        out.flush();
                    } finally {
                        out.close();
                    }

                    // Ask the media scanner to index the new file
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent intentMediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(file);
                        intentMediaScan.setData(contentUri);
                        this.sendBroadcast(intentMediaScan);
                    } else {
                        //Build a intent to trigger a rescan of pictures by the gallery app, so that side loaded pictures show up.
                        final Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file));
                        sendBroadcast(intent);
                    }

                    // Any failure from here back to the file creation is printed and skipped, so
                    // that picture is missing from the shared set while the loop goes on with the
                    // rest.
                    file = new File(file.getPath());
                    Uri pictorialImageUri = FileUtils.getFileURI(file);
                    uris.add(pictorialImageUri);
                    progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Builds the two sorted model lists and the all-false selection array; the project's pictures
     * are loaded first if the project has no picture list yet.
     */
    private void initData() {
        pictureModelList = new ArrayList<>();
        thermalModelList = new ArrayList<>();


        if (currentProject != null) {

            if (!currentProject.hasPictureList()) {
                ThermalApp.getProjectManager(this).loadProjectPicture(currentProject, 20.0F);
            }

            // Each picture goes into exactly one list, based on isThermalPicture.
            for (int j = 0; j < currentProject.getPictures().size(); j++) {
                if (!currentProject.getPictures().get(j).isThermalPicture()) {
                    pictureModelList.add(currentProject.getPictures().get(j));
                } else {
                    thermalModelList.add(currentProject.getPictures().get(j));
                }
            }
            Collections.sort(pictureModelList, PictureModel.getComparator(3));
            Collections.sort(thermalModelList, PictureModel.getComparator(3));
        }
        checkBoxStateHolder = new boolean[currentProject.getPictures().size()];
        for (int i = 0; i < currentProject.getPictures().size(); i++) {
            checkBoxStateHolder[i] = false;
        }
    }

    /**
     * Adds one inflated row per model in the active list; the row index is the tag on the image,
     * the checkbox and the row, and it links each row to checkBoxStateHolder.
     */
    private void initView() {

        LinearLayout imageItemLayout = (LinearLayout) findViewById(R.id.multiple_export_image_item);
        if (isThermal) {
            imageList = thermalModelList;
        } else {
            imageList = pictureModelList;
        }
        for (int i = 0; i < imageList.size(); i++) {
            Bitmap imageBitmap = null;
            PictureModel model = (PictureModel) imageList.get(i);
            View layout = mInflater.inflate(R.layout.multiple_export_list_item, imageItemLayout, false);
            ImageView imageView = (ImageView) layout.findViewById(R.id.image_item);
            imageView.setTag(i);
            final int selectedItem = i;
            final CheckBox checkBoxImage = (CheckBox) layout.findViewById(R.id.image_preview_checkbox);
            checkBoxImage.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the thumbnail flips the stored state and then sets the checkbox to
                    // match, because the tap does not change the checkbox on its own.
                    if (checkBoxStateHolder != null && checkBoxStateHolder.length > 0) {
                        checkBoxStateHolder[(int) view.getTag()] = !checkBoxStateHolder[(int) view.getTag()];
                        for (int i = 0; i < checkBoxStateHolder.length; i++) {
                            if (selectedItem == i) {
                                if (checkBoxStateHolder[i]) {
                                    checkBoxImage.setChecked(true);
                                    enableDisableExportButton();
                                } else {
                                    checkBoxImage.setChecked(false);
                                    enableDisableExportButton();
                                }
                            }
                        }
                    }
                }
            });
            checkBoxImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A direct checkbox tap has already changed isChecked, so its new value is
                    // copied rather than flipped.
                    checkBoxStateHolder[(int) view.getTag()] = ((CheckBox) view).isChecked();
                    enableDisableExportButton();
                }
            });
            if (isThermal) {
                // Thermal thumbnails are decoded at the row's layout size; plain ones are rendered
                // by the model itself.
                imageBitmap = BitmapUtils.decodeFile(((PictureModel) imageList.get(i)).getPathToPicture(), layout.getLayoutParams().width, layout.getLayoutParams().height);
            } else {
                if (model != null) {
                    imageBitmap = model.createPictureThermoImage(this);
                }
            }
            imageView.setImageBitmap(imageBitmap);
            layout.setTag(i);
            imageItemLayout.addView(layout);
        }
    }
    /**
     * Counts the checked rows, dims and disables both export buttons when there are none, and
     * updates the counter text. Only a count above 1 uses the plural string, so 0 shows as plural
     * too, e.g. "0  photos selected" and "1  photo selected".
     */
    private void enableDisableExportButton() {
        boolean anyPictureChecked = false;
        int countSelectedPhoto = 0;
        for (boolean image : checkBoxStateHolder) {
            if (image) {
                countSelectedPhoto++;
                anyPictureChecked = true;
            }
        }
        if (anyPictureChecked) {
            export_pdf.setClickable(true);
            export_pdf.setAlpha(1);
            export_jpeg.setClickable(true);
            export_jpeg.setAlpha(1);
        } else {
            export_pdf.setAlpha(0.5f);
            export_pdf.setClickable(false);
            export_jpeg.setAlpha(0.5f);
            export_jpeg.setClickable(false);
        }
        String text = "" + countSelectedPhoto + "  " + getString(countSelectedPhoto > 1 ? R.string.photos_selected : R.string.photo_selected);
        photoSelected.setText(text);
    }

    @Override
    public void onPause() {
        // Dismissed so the dialog does not outlive the screen; the receivers are unregistered here
        // to match their registration in onResume.
        if (progress != null)
            progress.dismiss();
        unregisterReceiver(mReceiverPDF);
        unregisterReceiver(mReceiverProcoreExport);
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Registered on every resume and unregistered on every pause, so PDF and upload results
        // are handled only while the screen is in front.
        registerAppReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        registerAppReceiver(mReceiverProcoreExport, new IntentFilter("PROCORE_UPLOAD_RESULT"));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        onExport = true;
        super.onResume();
    }

    /**
     * From Android 13 on, a dynamically registered receiver must declare whether other apps may
     * reach it; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 10:
                // If the share chooser started with request code 10 comes back cancelled, the last
                // PDF is offered by mail instead, as long as a path was stored.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (filePath != null) {
                        exportPdfViaMail(filePath, currentProject.getName());
                    }
                }
                break;
        }
    }


    @Override
    public void onActionBarItemClick(View view) {
        if (view.getId() == R.id.icon_nav_close) {
            finish();
        }
    }

    /**
     * Collects the identifiers of the checked pictures in row order and starts PDFExportService
     * with them. Only the list matching the current mode gets the identifiers; the plan list and
     * the other picture list get emptyList. The result comes back through mReceiverPDF.
     */
    private void requestMultiplePictureExport() {
        pdfPictureList.clear();
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                PictureModel picture = null;
                if (isThermal) {
                    picture = (PictureModel) thermalModelList.get(i);
                    if (picture != null) {
                        pdfPictureList.add(picture.getIdentifier());
                    }
                } else {
                    picture = (PictureModel) pictureModelList.get(i);
                    if (picture != null) {
                        pdfPictureList.add(picture.getIdentifier());
                    }
                }
            }
        }
        Intent intent = new Intent(getApplicationContext(), PDFExportService.class);
        intent.putExtra("ProjectID", currentProject.getIdentifier());
        intent.putExtra("SortedPlans", emptyList);
        intent.putExtra("SortedPictures", isThermal ? emptyList : pdfPictureList);
        intent.putExtra("SortedThermalImages", isThermal ? pdfPictureList : emptyList);
        intent.putExtra("notescheck", true);
        intent.putExtra("todocheck", true);
        intent.putExtra("isProjectLevelExport", false);
        intent.putExtra("language", appSettings.getLocale().getLanguage());

        startService(intent);
    }


    /**
     * Copies the Procore target from a JSON string into targetFolder. Without companyId, projectId
     * or folderId it shows a toast and leaves targetFolder unchanged.
     */
    public void setProcoreTargetFolder(String procoreExportFolderInfo) {
        try {
            Log.d("Setting  procore taget folder in MultiplePictureExportActivity", procoreExportFolderInfo);
            JSONObject target = new JSONObject(procoreExportFolderInfo);
            if (!target.has("companyId") || !target.has("projectId") || !target.has("folderId")) {
                Toast.makeText(this, getResources().getString(R.string.target_folder_selection_error), Toast.LENGTH_SHORT).show();
                return;
            }
            emptyJsonObject(targetFolder);
            // JSONObject.get throws when a name key is missing, and the catch below then leaves
            // targetFolder holding only the keys put before it.
            targetFolder.put("companyId", target.get("companyId"));
            targetFolder.put("companyName", target.get("companyName"));
            targetFolder.put("projectId", target.get("projectId"));
            targetFolder.put("projectName", target.get("projectName"));
            targetFolder.put("folderId", target.get("folderId"));
            targetFolder.put("folderName", target.get("folderName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same local JPEG export as the JPEG button, without the Procore step.
     */
    private void requestMultipleJpegExport() {
        uris = new ArrayList<>();
        uriThermal = new ArrayList<>();
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                //thermal Pictures
                if (isThermal) {
                    if (thermalModelList.get(i) != null) {
                        if (((PictureModel) thermalModelList.get(i)).isThermalPicture()) {
                            thermalImageModel = (PictureModel) thermalModelList.get(i);
                            exportThermalJpegImage(thermalImageModel);
                        }
                    }
                    //normal Pictures
                } else {
                    if (pictureModelList.get(i) != null) {
                        if (!((PictureModel) pictureModelList.get(i)).isThermalPicture()) {
                            picModel = (PictureModel) pictureModelList.get(i);
                            exportJpegImage(picModel);
                        }
                    }
                }
            }
        }

        if (isThermal) {
            exportAsJpeg(uriThermal, currentProject.getName());
        } else {
            exportAsJpeg(uris, currentProject.getName());
        }

        closeSoftKeyboard();
    }

    /**
     * Maps each checked picture's name to its original file path and passes each entry to
     * exportAsJpegToProcore. Because the map is keyed by name, two checked pictures with the same
     * name keep only the last path, and HashMap iteration does not follow row order.
     */
    private void requestMultipleJpegExportToProcore() {
        Map<String, String> picturePathsByName = new HashMap<String, String>();

        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                //thermal Pictures
                if (isThermal) {
                    if (thermalModelList.get(i) != null) {
                        if (((PictureModel) thermalModelList.get(i)).isThermalPicture()) {
                            thermalImageModel = (PictureModel) thermalModelList.get(i);
                            picturePathsByName.put(thermalImageModel.getName(), thermalImageModel.getPathToPicture());
                        }
                    }
                    //normal Pictures
                } else {
                    if (pictureModelList.get(i) != null) {
                        if (!((PictureModel) pictureModelList.get(i)).isThermalPicture()) {
                            picModel = (PictureModel) pictureModelList.get(i);
                            picturePathsByName.put(picModel.getName(), picModel.getPathToPicture());
                        }
                    }
                }
            }
        }

        Set<Map.Entry<String, String>> entrySet = picturePathsByName.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            Log.d("MultiplePictureExportActivity", ("Exporting Image " + entry.getKey() + ", at Image path " + entry.getValue()));

            exportAsJpegToProcore(entry.getKey(), entry.getValue());
        }
    }


    protected void exportAsJpegToProcore(String fileName, String filePath) {

        // A null path shows the export_to_procore toast instead of uploading.
        if (filePath != null) {
            File uploadFile = new File(filePath);

            if (uploadFile.exists()) {
                String imageName = fileName.replace(' ', '_');
            }

        } else {
            Toast.makeText(this, getString(R.string.export_to_procore), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Callback contract that reports the position of a clicked checkbox.
     */
    public interface OnCheckBoxSelectionChanges {
        void onCheckboxClick(int position);
    }

    /**
     * Runs when a PDF is ready and uploadToProcore is set: it shows an upload progress dialog,
     * stores the PDF path in the static filePath, checks that the file exists, and removes the
     * sticky broadcast that delivered the intent.
     */
    public void uploadFileToProcore(final Intent intent) {
        progress = ProgressDialog.show(MultiplePictureExportActivity.this, "", getString(R.string.upload_procore), true);

        if (intent != null) {

            filePath = intent.getStringExtra("PDF_FILE_PATH");
            try {

                if (filePath != null) {
                    File uploadFile = new File(filePath);

                    if (uploadFile.exists()) {
                        String fileName = currentProject.getName().replace(' ', '_');
                        fileName += "_Picture";
                    }

                }
                // Removing the sticky broadcast stops a receiver registered later from being
                // handed the same PDF result again.
                removeStickyBroadcast(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("UploadToVendorProcore", "ActivityNotFoundException ", e);
                e.printStackTrace();
            }
        }
    }

}
