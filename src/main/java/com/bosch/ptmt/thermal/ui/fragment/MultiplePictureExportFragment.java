/*
 * Shows a full-screen dialog that lists the current project's pictures with a check box for each,
 * and exports the checked ones either as shared JPEG files or as a PDF built by a background
 * service. The boolean argument "isThermal" decides whether the list holds the thermal pictures or
 * the other pictures. onCreateView runs getCurrentProject, initData and initView in that order,
 * and those steps fill the two sorted model lists and the checkBoxStateHolder array. The row
 * handlers, the button enabler and both export paths read and write that array. The PDF path ends
 * in a PROJECT_PDF_CREATED broadcast, and the receiver for it is registered only between onResume
 * and onPause.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.view.PictureBaseView;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.ExportUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class MultiplePictureExportFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Static, so every instance shares it. It is passed to the PDF share helper and read by
     * onActivityResult, but this class never assigns it.
     */
    private static String filePath;
    private AppSettings appSettings;
    private LayoutInflater mInflater;
    private ProjectModel currentProject;
    private TextView photoSelected;
    private Button btn_export_pdf;
    private Button btn_export_jpeg;
    private LinearLayout lyt_image_items;
    private PictureModel picModel;
    private PictureModel thermalImageModel;
    private File file = null;
    /**
     * Raw lists that hold PictureModel instances. Both are split out of the project's pictures and
     * sorted in initData.
     */
    private ArrayList thermalModelList;
    private ArrayList pictureModelList;
    private boolean isThermal = false;
    private int noOfPhotosSelected = 0;
    /**
     * Collects two URIs per exported thermal picture: the picture file and its paired image. It is
     * replaced with a new list on each JPEG export.
     */
    private ArrayList<Uri> uriThermal = new ArrayList<>();
    private ArrayList<String> pdfPictureList = new ArrayList<String>();
    /**
     * Stays empty. It fills the PDF request extras that do not apply in the current mode.
     */
    private ArrayList<String> emptyList = new ArrayList<>();
    /**
     * Filled by exportJpegImage. It must be created before the export loop runs, because
     * exportJpegImage adds to it.
     */
    private ArrayList<Uri> uris;
    private boolean orientationChange = false;

    private static final int WALL_COLOR = Color.WHITE;
    /**
     * One flag per row, indexed by the tag stored on each row's image and check box. Every export
     * loop and the selection counter walk this array.
     */
    private boolean[] checkBoxStateHolder;
    private ProgressDialog progress;
    private boolean pauseCalled = false;
    /**
     * Set by both export buttons. onSaveInstanceState reads it to decide whether to clear the list
     * rows.
     */
    private boolean exportCalled = false;
    CheckBox checkBoxImage;

    /**
     * The bundle is created empty, so getBoolean("isThermal") in onCreateView returns false unless
     * the caller adds that key before the dialog is shown.
     */
    public static MultiplePictureExportFragment newInstance(Context context) {
        MultiplePictureExportFragment myFragment = new MultiplePictureExportFragment();

        Bundle args = new Bundle();
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onAttach(Context context) {
        // Loaded before super.onAttach, so the settings exist by the time any view callback uses
        // them.
        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Stretches the dialog window to the full screen. This has to happen in onStart because
        // the dialog's window is sized only after it exists.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        // A missing key reads as false, which selects the non-thermal list.
        isThermal = getArguments().getBoolean("isThermal");
        if (isThermal) {
            // Thermal mode pins the activity to portrait. Other modes release any earlier pin.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }


        View rootView = inflater.inflate(R.layout.fragment_dialog_multiple_export, container);
        Boolean onRestoreCalled = false;

        photoSelected           = (TextView) rootView.findViewById(R.id.txt_selected_photo);
        lyt_image_items         = (LinearLayout) rootView.findViewById(R.id.multiple_export_image_item);

        Button btnCancel  = (Button) rootView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        mInflater = LayoutInflater.from(getActivity());
        currentProject = getCurrentProject();
        // Needs currentProject from the line above, because initData only fills the lists when a
        // project was found.
        initData();
        btn_export_jpeg = (Button) rootView.findViewById(R.id.btn_jpeg);
        btn_export_jpeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks an export so that onSaveInstanceState does not clear the rows.
                exportCalled = true;
                uris = new ArrayList<>();
                uriThermal = new ArrayList<>();
                // Walks the shared selection array. In thermal mode a checked index must point to
                // a non-null thermal model to be exported, and otherwise to a non-null non-thermal
                // model.
                for (int i = 0; i < checkBoxStateHolder.length; i++) {
                    if (checkBoxStateHolder[i]) {
                        if (isThermal) {
                            if (thermalModelList.get(i)!=null && ((PictureModel) thermalModelList.get(i)).isThermalPicture()) {
                                thermalImageModel = (PictureModel) thermalModelList.get(i);
                                exportThermalJpegImage(thermalImageModel);
                            }
                        } else {
                            if (pictureModelList.get(i)!=null && !((PictureModel) pictureModelList.get(i)).isThermalPicture()) {
                                picModel = (PictureModel) pictureModelList.get(i);
                                exportJpegImage(picModel);
                            }
                        }
                    }
                }

                // Shares everything gathered by the loop through one multi-item send intent, with
                // the project name as subject.
                if (isThermal) {
                    attachMultipleJpeg(uriThermal, currentProject.getName());
                } else {
                    attachMultipleJpeg(uris, currentProject.getName());
                }
                dismiss();
            }
        });
        btn_export_pdf = (Button) rootView.findViewById(R.id.btn_pdf);
        btn_export_pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                exportCalled = true;
                // Shows an indeterminate progress dialog. It is closed by the PDF receiver, by
                // onPause, or at the end of a successful JPEG write.
                progress = ProgressDialog.show(MultiplePictureExportFragment.this.getActivity(), "",
                        MultiplePictureExportFragment.this.getActivity().getResources().getString(R.string.exporting_to_pdf), true);
                requestMultiplePictureExport();

            }
        });
        // Runs before initView, so the counter text and the button state start from the freshly
        // cleared array.
        enableDisableExportButton();
        initView(savedInstanceState);
        // Makes the window background transparent, so only the inflated layout is visible around
        // the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rootView;
    }

    /**
     * Adds no rendering. It collects the stored thermal file and a paired image in the images
     * folder, whose name comes from replacing one file-name suffix in the picture name. Both URIs
     * are added to uriThermal, so N checked pictures give 2N attachments.
     */
    private void exportThermalJpegImage(final PictureModel pictureModel) {
        String imageUrl = pictureModel.getName();

        File thermalImage = new File(pictureModel.getPathToPicture());
        Uri thermalUri = FileUtils.getFileURI(new File(thermalImage.getPath()));
        uriThermal.add(thermalUri);
        String pictureImageUrl = imageUrl.replace("X.JPG", "Y.JPG");
        File pictureImage = new File(pictureModel.getImagesFolder() + "/" + pictureImageUrl);
        Uri pictureUri = FileUtils.getFileURI(new File(pictureImage.getPath()));
        uriThermal.add(pictureUri);
    }

    /**
     * Receives the outcome of the PDF service. Any action other than PROJECT_PDF_CREATED closes
     * the progress dialog and shows an error toast. A matching action closes the dialog and hands
     * the intent to ExportUtils for sharing, together with filePath and the current project.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            if (!"PROJECT_PDF_CREATED".equals(intent.getAction())) {

                if ((progress != null) && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(MultiplePictureExportFragment.this.getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            } else {
                if ((progress != null) && progress.isShowing()) {
                    progress.dismiss();
                }
                if (intent != null) {
                    ExportUtils.handleImageToPdfShare(intent, filePath, currentProject, getContext(), appSettings);

                }
            }
        }
    };

    /**
     * Collects the identifiers of the checked non-null models in row order, locks the screen
     * orientation, and starts PDFExportService. The result comes back through mReceiverPDF.
     */
    private void requestMultiplePictureExport() {
        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
        // Cleared first, so repeated taps do not carry identifiers over from an earlier request.
        pdfPictureList.clear();
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                PictureModel currentlyChecked = (isThermal) ? (PictureModel) thermalModelList.get(i) : (PictureModel) pictureModelList.get(i);
                if (currentlyChecked != null)
                    pdfPictureList.add(currentlyChecked.getIdentifier());
            }
        }
        // From API 18 the current orientation can be locked directly. Older versions are pinned to
        // the sensor variant of the orientation currently in use, which keeps the screen from
        // turning while the service runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        Intent pdfIntent = (new Intent(getActivity(), PDFExportService.class));
        pdfIntent.putExtra("ProjectID", currentProject.getIdentifier());
        pdfIntent.putExtra("SortedPlans", emptyList);
        // The identifiers go to SortedPictures or SortedThermalImages depending on the mode, and
        // the other key gets the empty list. Plans are always sent empty, and notes and to-dos are
        // always requested.
        pdfIntent.putExtra("SortedPictures", (isThermal) ? emptyList : pdfPictureList);
        pdfIntent.putExtra("SortedThermalImages", (isThermal) ? pdfPictureList : emptyList);
        pdfIntent.putExtra("notescheck", true);
        pdfIntent.putExtra("todocheck", true);
        pdfIntent.putExtra("isProjectLevelExport", false);
        pdfIntent.putExtra("language", appSettings.getLocale().getLanguage());
        getActivity().startService(pdfIntent);

    }

    /**
     * Also stores the project in the field. It returns null when the project manager finds no
     * project for the selected id.
     */
    private ProjectModel getCurrentProject() {

        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity())
                .getProjectById(ThermalApp.getSelectedprojID());

        return currentProject;
    }

    /**
     * Builds empty lists even when there is no project, so later size checks see zero items.
     */
    private void initData() {

        pictureModelList    = new ArrayList();
        thermalModelList    = new ArrayList();

        if (currentProject != null) {

            if (!currentProject.hasPictureList()) {
                // Loads the project's pictures only when the project reports that it has no
                // picture list yet.
                ThermalApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20);
            }
            // Sized to the total picture count across both kinds, with every entry false.
            checkBoxStateHolder = new boolean[currentProject.getPictures().size()];


            for (int i = 0; i < currentProject.getPictures().size(); i++) {

                checkBoxStateHolder[i] = false;
            }
            // Sorts each picture into exactly one list according to isThermalPicture, keeping the
            // project's order until the sort below.
            for (int i = 0; i < currentProject.getPictures().size(); i++) {

                if (!(currentProject.getPictures().get(i)).isThermalPicture()) {
                    pictureModelList.add(currentProject.getPictures().get(i));
                } else {
                    thermalModelList.add(currentProject.getPictures().get(i));
                }
            }

            // Both lists use the same comparator, so rows appear in the same kind of order in
            // either mode.
            Collections.sort(pictureModelList, PictureModel.getComparator(3));
            Collections.sort(thermalModelList, PictureModel.getComparator(3));
        }

    }

    /**
     * Inflates one row per model of the active list. Each row's image and check box are tagged
     * with the row index, so both click handlers update the same slot of checkBoxStateHolder. When
     * restoring, it also reapplies the saved selection.
     */
    private void initView(Bundle savedInstanceState) {
        ArrayList listToShow;


        if (isThermal) {
            listToShow = thermalModelList;
        } else {
            listToShow = pictureModelList;
        }

        for (int index = 0; index < listToShow.size(); index++) {
            final PictureModel model = (PictureModel) listToShow.get(index);

            final View child = mInflater.inflate(R.layout.multiple_export_list_item, lyt_image_items, false);
            ImageView imageView = (ImageView) child.findViewById(R.id.image_item);
            imageView.setTag(Integer.valueOf(index));
            final CheckBox checkBoxImage = (CheckBox) child.findViewById(R.id.image_preview_checkbox);
            checkBoxImage.setTag(Integer.valueOf(index));
            final int selectedItem = index;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image acts as a second toggle. It flips the flag, then the loop below
                    // brings the row's check box and the export buttons into line with the new
                    // value.
                    checkBoxStateHolder[(Integer) v.getTag()] = !checkBoxStateHolder[(Integer) v.getTag()];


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
            });
            checkBoxImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the box's new checked state instead of flipping the flag, so the
                    // array matches what the user sees.
                    checkBoxStateHolder[(Integer) v.getTag()] = ((CheckBox) v).isChecked();
                    enableDisableExportButton();
                }
            });
            if (savedInstanceState != null) {

                noOfPhotosSelected = savedInstanceState.getInt("SELECTED_IMAGES_COUNT");
                // Replaces the whole array with the saved one on every row. Only the entry that
                // matches this row's index sets this row's check box.
                checkBoxStateHolder=savedInstanceState.getBooleanArray("LIST_OF_SELECTED_ITEMS_POSITION");
                if(checkBoxStateHolder !=null){
                    for (int i = 0; i < checkBoxStateHolder.length; i++) {

                        if (index == i) {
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


            // Thermal rows decode the stored file directly. Other rows get an image built by the
            // model, and a null model leaves the image empty.
            Bitmap thermalBitmap = isThermal ? BitmapFactory.decodeFile(((PictureModel) listToShow.get(index)).getPathToPicture()) : ((model != null) ? model.createPictureThermoImage(getActivity()) : null);
            imageView.setImageBitmap(thermalBitmap);
            child.setTag(Integer.valueOf(index));
            lyt_image_items.addView(child);
        }

    }

    /**
     * Recounts the checked flags each time instead of keeping a running total, so the count cannot
     * drift from the array. Any checked item enables both buttons at full opacity, and none dims
     * them to half opacity and makes them unclickable.
     */
    private void enableDisableExportButton() {
        noOfPhotosSelected = 0;
        boolean enableExport = false;
        for (boolean itemIsChecked : checkBoxStateHolder) {
            if (itemIsChecked) {
                noOfPhotosSelected++;
                enableExport = true;
            }

        }

        if (enableExport) {
            btn_export_pdf.setClickable(true);
            btn_export_pdf.setAlpha(1.0f);
            btn_export_jpeg.setClickable(true);
            btn_export_jpeg.setAlpha(1.0f);
        } else {
            btn_export_pdf.setAlpha(.5f);
            btn_export_pdf.setClickable(false);
            btn_export_jpeg.setAlpha(.5f);
            btn_export_jpeg.setClickable(false);
        }
        // Example: 2 checked gives "2  " followed by the plural string. Both 1 and 0 use the
        // singular string, because only counts above 1 choose the plural.
        String selectedPhotos = "" + noOfPhotosSelected + "  " + getString(noOfPhotosSelected > 1 ? R.string.photos_selected : R.string.photo_selected);
        photoSelected.setText(selectedPhotos);
    }


    /**
     * Renders one picture with its drawn overlay into a display-sized bitmap, writes the top-left
     * draft-view region as a JPEG, adds its URI to uris and asks the media scanner to index it. It
     * returns null in every case, so the result only reaches callers through uris and the file
     * field.
     */
    private File exportJpegImage(PictureModel pictureModel) {
        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
        ExportSettings exportSettings =  ThermalApp.getSettingsManager(getActivity()).getExportSettings();
        // Until the user changes the export settings, the export unit follows the app's unit.
        if (!exportSettings.isSettingsModified()) {
            exportSettings.setUnit(appSettings.getUnit());
        }
        Path path = new Path();
        Matrix matrix = new Matrix();
        Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas();

        // Fills the path with the picture's outline before any drawing.
        pictureModel.calculatePictureBoundsAndPath(path,true);
        DisplayMetrics dm = new DisplayMetrics();
        ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width, height;
        int canvasWidth, canvasHeight;
        float left = 0f;
        float top = 0f;
        // On tablets the size follows the display rotation. On phones, width always takes the
        // shorter side, so a 1920x1080 report gives a 1080 by 1920 canvas.
        if (DeviceUtils.isTablet(getActivity())) {

            int rotation = ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getRotation();
            boolean isLandscape = DeviceUtils.isLandscape(getActivity());
            // Rotation 0 or 180 counts as the tablet's own landscape position.
            boolean isTabLandscape = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
            // Pick the long side as width when the reported orientation and the display rotation disagree
            if ((isLandscape && isTabLandscape) || (!isLandscape && !isTabLandscape)) {
                if ((dm.widthPixels) > (dm.heightPixels)) {
                    width = dm.widthPixels;
                    height = dm.heightPixels;
                } else {
                    width = dm.heightPixels;
                    height = dm.widthPixels;
                }
            } else {
                if ((dm.widthPixels) < (dm.heightPixels)) {
                    width = dm.widthPixels;
                    height = dm.heightPixels;
                } else {
                    width = dm.heightPixels;
                    height = dm.widthPixels;
                }
            }


        } else {
            if ((dm.widthPixels) < (dm.heightPixels)) {
                width = dm.widthPixels;
                height = dm.heightPixels;
            } else {
                width = dm.heightPixels;
                height = dm.widthPixels;
            }

        }
        canvasWidth = width;
        canvasHeight = height;
        Bitmap bitmap = Bitmap.createBitmap(canvasWidth,
                canvasHeight, Bitmap.Config.ARGB_8888);
        canvas.drawColor(WALL_COLOR);
        canvas.setBitmap(bitmap);
        Bitmap backgroundBmp = BitmapFactory.decodeFile(pictureModel.getPathToPicture());
        // Nothing is drawn or written when the picture file cannot be decoded, and uris then gets
        // no entry for this picture.
        if (backgroundBmp != null) {
            int backgroundWidth = backgroundBmp.getWidth();
            int backgroundHeight = backgroundBmp.getHeight();

            // Fits the photo inside the canvas while keeping its aspect ratio, then centers it.
            // Example: 4000x3000 on 1080x1920 gives scaleX 0.27 and scaleY 0.64, so the scale is
            // 0.27 and the photo becomes 1080x810 at left 0, top 555.
            float scaleX = (float) canvasWidth / backgroundWidth;
            float scaleY = (float) canvasHeight / backgroundHeight;
            float scale = Math.min(scaleX, scaleY);
            float scaledWidth = scale * backgroundWidth;
            float scaledHeight = scale * backgroundHeight;

            left = (canvasWidth - scaledWidth) / 2;
            top = (canvasHeight - scaledHeight) / 2;


            RectF dstRectF = new RectF(left, top, left + scaledWidth, top + scaledHeight);

            canvas.save();
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(backgroundBmp, null, dstRectF, null);
            canvas.restore();

            path.transform(matrix);
            pathPaint.setStyle(Paint.Style.STROKE);
            pathPaint.setStrokeCap(Paint.Cap.ROUND);
            pathPaint.setStrokeJoin(Paint.Join.ROUND);
            pathPaint.setColor(0xFFFAE42A);
            if (DeviceUtils.isTablet(getActivity())) {
                pathPaint.setStrokeWidth(8f);
            } else {
                pathPaint.setStrokeWidth(5f);
            }

            // A view built off-screen, set to draw the picture's plan in export mode, paints its
            // content straight onto the canvas.
            PictureBaseView view = new PictureBaseView(getActivity());
            view.setPlan(pictureModel);
            view.setExportSettings(exportSettings);
            view.setDisplayMode(DisplayMode.Export);
            view.setJpegExport(true);
            view.setActionMode(PlanActionMode.Draw);
            view.setRotation(0);
            view.setDrawImageFlag(true);
            view.draw(canvas);

            Matrix matrix1 = new Matrix();
            Canvas mCanvas = new Canvas(bitmap);


            // Copies the region from the top-left corner sized by the model's draft view
            // dimensions. Bitmap.createBitmap requires this region to lie inside the canvas
            // bitmap. The identity matrix leaves the pixels unscaled.
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap,
                    0,
                    0,
                    pictureModel.getDraftViewWidth(),
                    pictureModel.getDraftViewHeight(),
                    matrix1, true);

            mCanvas.drawBitmap(croppedBitmap, null, dstRectF, new Paint());
            FileOutputStream fileOutputStream = null;
            try {
                File pictureFileDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File mediaStorageDir = new File(pictureFileDir, getResources().getString(R.string.app_name));
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
                // Separator characters in the project name become underscores so the name stays
                // one path segment. The random UUID keeps repeated exports of the same picture
                // from sharing a file name.
                file = new File(mediaStorageDir, currentProject.getName().replace(File.separatorChar, '_') + "_" + pictureModel.getName() + UUID.randomUUID().toString() + ".jpeg");

                fileOutputStream = new FileOutputStream(file);
                // JPEG quality 70 is applied to the cropped region, which is what gets saved and
                // shared.
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                file = new File(file.getPath());
                Uri uri = FileUtils.getFileURI(file);
                uris.add(uri);
                Intent jpegIntent;
                // From KitKat a scan request names the single file. Older versions broadcast a
                // media-mounted event for it instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    jpegIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    jpegIntent.setData(Uri.fromFile(file));
                    getActivity().sendBroadcast(jpegIntent);
                } else {
                    jpegIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.fromFile(file));
                    getActivity().sendBroadcast(jpegIntent);
                }
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return null;

    }

    @Override
    public void onResume() {
        super.onResume();
        pauseCalled = false;
        // Paired with the unregister in onPause, so PDF results arrive only while the dialog is in
        // the foreground.
        getActivity().registerReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseCalled = true;

        // Closes any open progress dialog on pause, because the receiver that would close it stops
        // listening here.
        if (progress != null) {
            progress.dismiss();
        }
        getActivity().unregisterReceiver(mReceiverPDF);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always true by the time of the check below, so that block runs whenever no export was
        // started.
        if (!orientationChange) {
            orientationChange = true;
        }

        outState.putInt("SELECTED_IMAGES_COUNT",noOfPhotosSelected);
        // Saves the selection so that initView can restore both the array and the check boxes
        // after recreation.
        outState.putBooleanArray("LIST_OF_SELECTED_ITEMS_POSITION", checkBoxStateHolder);
        if (!exportCalled && orientationChange) {
            if (!pauseCalled) {
                // Clears the rows only when the fragment was not paused before saving its state.
                lyt_image_items.removeAllViews();
            }
            exportCalled = false;
            orientationChange = false;
        }


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled result for request code 10 falls back to mailing the PDF, and only when
        // a file path is known. Every result dismisses the dialog.
        if (requestCode == 10 && resultCode == Activity.RESULT_CANCELED) {
            if (filePath != null) {
                exportPdfViaMail(filePath, currentProject.getName());
            }
        }
        dismiss();
    }

    /**
     * Shares the single PDF through a multi-item send intent with the project name as subject.
     * FLAG_ACTIVITY_NEW_TASK starts the chooser in a new task.
     */
    private void exportPdfViaMail(String pdfFilePath, String projectName) {

        File pdfFile = new File(pdfFilePath);
        ArrayList<Uri> uris = new ArrayList<>();
        Uri uri = FileUtils.getFileURI(pdfFile);
        uris.add(uri);
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.putExtra(Intent.EXTRA_SUBJECT, projectName);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Intent.EXTRA_STREAM, uris);
        i.setType("text/html");
        startActivity(i);
    }


    /**
     * Sends every collected URI in one share intent. An empty list still opens the chooser, with
     * nothing attached.
     */
    private void attachMultipleJpeg(ArrayList<Uri> uris, String projectName) {
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setType("image/jpeg");
        i.putExtra(Intent.EXTRA_SUBJECT, projectName);
        i.putExtra(Intent.EXTRA_STREAM, uris);
        startActivity(i);
    }


    @Override
    public void onClick(View v) {
        // Both cancel ids close the dialog, and any other view is ignored.
        switch (v.getId()) {
            case R.id.cancel_wifi_connect:
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Callback contract that reports the position of a toggled check box.
     */
    public interface OnCheckBoxSelectionChanges {

        void onCheckboxClick(int position);
    }

}
