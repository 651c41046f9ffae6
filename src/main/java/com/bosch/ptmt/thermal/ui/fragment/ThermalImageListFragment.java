/*
 * Shows the selected project's thermal pictures in a two-column grid and lets the user import new
 * ones, open one in ThermalActivity, delete one, or export the current grid image as a PDF. The
 * list always comes from refreshPlanList, which keeps only thermal pictures of currentProject,
 * sorts them and notifies the host through OnThermalImageUpdateListener before each adapter
 * rebuild. A PDF export starts in onImageCallBack or onSharePdf: it shows the progress card,
 * starts PDFExportService and waits for the PROJECT_PDF_CREATED broadcast, which mReceiverPDF
 * receives only between onResume and onPause. Deletion goes through MyDialogFragment, which reads
 * the static currentThermal and reports back through onActivityResult with REFRESH_FRAGMENT.
 * Shared static state includes DialogUtil.gridImage, which export and the progress card read, and
 * currentThermal, which onClick must set before the dialog opens.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.DataLayerImpl;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.enums.DisplayMode;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.service.project.PDFExportService;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.activity.ThermalActivity;
import com.bosch.ptmt.thermal.ui.activity.ThermalImagesImportActivity;
import com.bosch.ptmt.thermal.ui.adapter.ThermalImageListAdapter;
import com.bosch.ptmt.thermal.ui.interfaces.BottomSheetDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.ExportDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.ThermalAdapterCallback;
import com.bosch.ptmt.thermal.ui.view.FloatingButton;
import com.bosch.ptmt.thermal.ui.view.PictureBaseView;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;
import com.bosch.ptmt.thermal.utils.ExportUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.tealium.library.Tealium;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ThermalImageListFragment extends BaseListFragment implements BottomSheetDialogListener, ExportDialogListener, View.OnClickListener, ThermalAdapterCallback {

    /**
     * Bundle key under which onSaveInstanceState stores isShowingDialog; onCreateView reads it
     * back so the keyboard stays hidden while the delete confirmation is being restored.
     */
    private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
    /**
     * Fill colour painted under an exported JPEG, so any area that the scaled picture does not
     * cover comes out white.
     */
    private static final int WALL_COLOR = Color.WHITE;
    /**
     * Request code passed to the delete dialog as its target code; onActivityResult rebuilds the
     * adapter when this code comes back with RESULT_OK.
     */
    private static final int REFRESH_FRAGMENT = 1;
    private static final int EMPTY_PLAN_LIST = 1;
    /**
     * Becomes true when a delete icon is tapped and is persisted under DELETE_POPUP_OPEN across
     * recreation.
     */
    private Boolean isShowingDialog = false;
    /**
     * Static, so every instance shares it; the PDF receiver passes it to ExportUtils, and
     * onActivityResult mails it for request code 10.
     */
    private static String filePath;
    private WifiManager wifiManager;
    private ProjectModel currentProject;
    private RecyclerView thermalRecylerView;
    private ThermalImageListAdapter thermalAdapter;
    /**
     * Static so that the static nested MyDialogFragment can reach the picture being deleted;
     * onClick assigns it before the dialog is shown.
     */
    private static PictureModel currentThermal;
    private ConstraintLayout thermalBackground;
    /**
     * Rebuilt from scratch on every refreshPlanList call, so callers get a fresh list and never
     * one that earlier adapters still hold.
     */
    private ArrayList<PictureModel> thermoList;
    private FloatingButton addThermalImgBtn;
    private ProgressBar gradientProgressBar;
    private ProgressDialog progress;
    private TextView txtImageName;
    private CardView progressCardView;
    private TextView txtProcessing;
    private ExportSettings exportSettings;
    private ExportDialogListener exportDialogListener;
    private File file = null;
    private boolean isThermal = false;
    /**
     * exportJpegImage appends the URI of each JPEG it writes to uris.
     */
    private ArrayList<Uri> uris, uriThermal = new ArrayList<>();
    private AppSettings appSettings;
    private IBTDeviceManager btDeviceMgr;
    /**
     * Raw lists filled by initData: non-thermal pictures go to pictureModelList and thermal ones
     * to thermalModelList, both sorted with comparator 3.
     */
    private ArrayList pictureModelList;
    private ArrayList thermalModelList;
    /**
     * Identifiers sent to PDFExportService as SortedThermalImages; cleared on every request, so it
     * holds at most the one grid image.
     */
    private ArrayList<String> pdfPictureList = new ArrayList<String>();
    /**
     * Passed as the plan and picture selections so that the PDF holds only the thermal image.
     */
    private ArrayList<String> emptyList = new ArrayList<String>();
    /**
     * Set and cleared only in onSaveInstanceState, where it ends true only while an export is
     * running.
     */
    private boolean orientationChange = false;
    private boolean pauseCalled = false;
    private boolean isBluetoothRegistered = false;
    private PictureModel thermalImageModel;
    private ThermalImageListAdapter thermalImageListAdapter;
    /**
     * True from the moment an export is requested until the PDF-created broadcast arrives;
     * onSaveInstanceState reads it.
     */
    private boolean exportCalled = false;
    /**
     * The host activity, cast in onCreate; refreshPlanList calls it on every refresh, so it must
     * be set before any list is built.
     */
    private OnThermalImageUpdateListener thermalImageUpdateListener;
    public static View planView;


    /**
     * Callback the host activity must implement: onCreate casts getActivity() to it, so a host
     * without it fails with ClassCastException when the fragment is created.
     */
    public interface OnThermalImageUpdateListener {
        void onExportThermalPictures();
    }

    /**
     * Handles completion of a PDF export: restores the host's PDF title to the thermal-images
     * label, sets progress to 100, hides the progress card and hands the intent to ExportUtils for
     * sharing with the stored filePath.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                Handler handler = new Handler(Looper.getMainLooper());
                ((RetrieveCustomerData) getActivity()).changePDFTitle(getString(R.string.thermal_images));
                // The progress bar is bound in onCreateView, so these checks keep a broadcast that
                // arrives without a bound view from throwing.
                if (gradientProgressBar != null) {
                    gradientProgressBar.setProgress(100);
                }
                // The card is hidden only when the bar is on screen, meaning an export started
                // here had shown it.
                if (gradientProgressBar != null && gradientProgressBar.isShown()) {
                    hideProgressCard();
                }
                if (intent != null) {
                    ExportUtils.handleImageToPdfShare(intent, filePath, currentProject, getContext(), appSettings);
                }
            }
            // Runs for any broadcast that reaches the receiver; the filter registered in onResume
            // lets through only PROJECT_PDF_CREATED.
            exportCalled = false;
        }
    };


    /**
     * Reports whether onActivityResult has registered the Bluetooth device manager with the
     * activity.
     */
    public boolean isBluetoothRegistered() {
        return isBluetoothRegistered;
    }

    private void setBluetoothRegistered(boolean isBluetoothRegistered) {
        this.isBluetoothRegistered = isBluetoothRegistered;
    }


    /**
     * Starts the same export as onImageCallBack but leaves the PDF title unchanged; the passed
     * model is ignored and DialogUtil.gridImage is exported instead.
     */
    @Override
    public void onSharePdf(PictureModel pictureModel) {
        exportCalled = true;
        gradientProgressBar.setVisibility(View.VISIBLE);
        gradientProgressBar.setProgress(50);
        showProgressCard();
        requestMultiplePictureExport();
    }


    /**
     * This callback and those below it up to onDeleteProject have empty bodies, so the matching
     * bottom-sheet and export-dialog actions do nothing in this fragment.
     */
    @Override
    public void onShareSingleImage(PictureModel exportImageModel) {

    }

    @Override
    public void onDeleteImage(PictureModel exportImageModel) {

    }

    @Override
    public void onJPEGExport() {

    }


    @Override
    public void onDeleteNote(NoteModel noteModel) {

    }

    @Override
    public void onRename(int requestCode) {

    }

    @Override
    public void onShareNote(NoteModel noteModel) {

    }

    @Override
    public void onShareProject(ProjectModel projectModel) {

    }

    @Override
    public void onShareSinglePDF() {

    }

    @Override
    public void onDeleteProject(int requestCode) {

    }


    /**
     * Splits the project's pictures into thermal and non-thermal lists, loading them through the
     * project manager first when the project has no picture list yet; with a null currentProject
     * both lists stay empty.
     */
    private void initData() {
        pictureModelList = new ArrayList();
        thermalModelList = new ArrayList();
        if (currentProject != null) {
            if (!currentProject.hasPictureList()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20.0f);
            }
            for (int i = 0; i < currentProject.getPictures().size(); i++) {
                if (!currentProject.getPictures().get(i).isThermalPicture()) {
                    pictureModelList.add(currentProject.getPictures().get(i));
                } else {
                    thermalModelList.add(currentProject.getPictures().get(i));
                }
            }
            // Both lists use the same comparator as refreshPlanList, so they are ordered the same
            // way as the grid.
            Collections.sort(pictureModelList, PictureModel.getComparator(3));
            Collections.sort(thermalModelList, PictureModel.getComparator(3));
        }
    }

    /**
     * Queues a PDF export of the current grid image on PDFExportService and locks the screen
     * orientation so that the activity is not rotated while the export runs; the result arrives
     * later as the PROJECT_PDF_CREATED broadcast.
     */
    private void requestMultiplePictureExport() {
        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
        pdfPictureList.clear();
        // With no grid image selected the list stays empty and the service gets no thermal images.
        if (DialogUtil.gridImage != null) {
            pdfPictureList.add(DialogUtil.gridImage.getIdentifier());
        }
        // From API 18 SCREEN_ORIENTATION_LOCKED keeps the current orientation; older releases lack
        // it, so the code picks the sensor variant of whichever orientation the configuration
        // reports now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        // Only the thermal list carries identifiers; notes and to-dos are switched on, the export
        // is not project-wide, and the language code of the app locale selects the PDF language.
        Intent intent = new Intent(getActivity(), PDFExportService.class);
        intent.putExtra("ProjectID", currentProject.getIdentifier());
        intent.putExtra("SortedPlans", emptyList);
        intent.putExtra("SortedPictures", emptyList);
        intent.putExtra("SortedThermalImages", pdfPictureList);
        intent.putExtra("notescheck", true);
        intent.putExtra("todocheck", true);
        intent.putExtra("isProjectLevelExport", false);
        intent.putExtra("language", appSettings.getLocale().getLanguage());
        getActivity().startService(intent);
    }

    /**
     * Looks the project up again by the selected project id on every call and caches it in
     * currentProject, so later reads of the field see the latest stored project.
     */
    @Override
    ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Renders one picture with its export overlay into a screen-sized bitmap, crops it to the
     * picture's draft view size, writes it as a JPEG into the app's Pictures folder and announces
     * it to the media scanner. The written file ends up in the file field and its URI in uris; the
     * method returns null.
     */
    private File exportJpegImage(PictureModel model) {
        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
        ExportSettings exportSettings = ThermalApp.getSettingsManager(getActivity()).getExportSettings();
        // The display unit is copied from the app settings only while the export settings are
        // unmodified, so a unit the user chose for export is kept.
        if (!exportSettings.isSettingsModified()) {
            // If export settings were modified, the unit is already correct
            exportSettings.setUnit(appSettings.getUnit());
        }
        Path p = new Path();
        Matrix matrix = new Matrix();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas();

        DisplayMetrics metrics = new DisplayMetrics();
        ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Fills p with the picture's bounds outline before the bitmap is sized.
        model.calculatePictureBoundsAndPath(p, true);


        int rotationOfDisplay, bitmapheight, bitmapwidth;

        // Picks a landscape or portrait bitmap from the screen metrics. On phones the smaller side
        // is always the width: a 1920x1080 landscape reading gives a 1080x1920 bitmap. On tablets
        // the display rotation decides, because landscape at rotation 0 or 180 means a device
        // whose natural orientation is landscape.
        if (DeviceUtils.isTablet(getActivity())) {
            rotationOfDisplay = ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getRotation();
            // Landscape at rotation 0 or 180, or portrait at rotation 90 or 270, yields a
            // landscape bitmap with the larger side as width; every other tablet case yields a
            // portrait bitmap.
            if ((DeviceUtils.isLandscape(getActivity()) && (rotationOfDisplay == Surface.ROTATION_0 || rotationOfDisplay == Surface.ROTATION_180))
                    || ((DeviceUtils.isLandscape(getActivity()) == false) && (rotationOfDisplay == Surface.ROTATION_90 || rotationOfDisplay == Surface.ROTATION_270))) {

                if (metrics.widthPixels > metrics.heightPixels) {
                    bitmapwidth = metrics.widthPixels;
                    bitmapheight = metrics.heightPixels;
                } else {
                    bitmapwidth = metrics.heightPixels;
                    bitmapheight = metrics.widthPixels;
                }
            } else {
                if (metrics.widthPixels < metrics.heightPixels) {
                    bitmapwidth = metrics.widthPixels;
                    bitmapheight = metrics.heightPixels;
                } else {
                    bitmapwidth = metrics.heightPixels;
                    bitmapheight = metrics.widthPixels;
                }
            }
        } else {
            if (metrics.widthPixels < metrics.heightPixels) {
                bitmapwidth = metrics.widthPixels;
                bitmapheight = metrics.heightPixels;
            } else {
                bitmapwidth = metrics.heightPixels;
                bitmapheight = metrics.widthPixels;
            }
        }


        Bitmap bitmap = Bitmap.createBitmap(bitmapwidth, bitmapheight, Bitmap.Config.ARGB_8888);
        canvas.drawColor(WALL_COLOR);
        canvas.setBitmap(bitmap);
        // Decoding the stored file returns null when it is missing or unreadable, and in that case
        // nothing is drawn or written.
        Bitmap bitmapCheck = BitmapFactory.decodeFile(model.getPathToPicture());
        int bitmapWidth, bitmapHeight;
        if (bitmapCheck != null) {
            bitmapWidth = bitmapCheck.getWidth();
            bitmapHeight = bitmapCheck.getHeight();
            // Fits the picture inside the bitmap and keeps its aspect ratio: a 640x480 source in a
            // 1080x1920 bitmap gives scale min(1.6875, 4.0) = 1.6875, a 1080x810 image, left 0 and
            // top (1920 - 810) / 2 = 555.
            float scale = Math.min((float) bitmapwidth / (float) bitmapWidth, (float) bitmapheight / (float) bitmapHeight);
            float newWidth = bitmapWidth * scale;
            float newHeight = bitmapHeight * scale;
            float left = (bitmapwidth - newWidth) / 2;
            float top = (bitmapheight - newHeight) / 2;
            RectF destinationForImage = new RectF(left, top, left + newWidth, top + newHeight);
            canvas.save();
            canvas.drawColor(WALL_COLOR);
            canvas.drawBitmap(bitmapCheck, null, destinationForImage, null);
            canvas.restore();
            p.transform(matrix);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xFFFAE42A);
            if (DeviceUtils.isTablet(getActivity())) {
                paint.setStrokeWidth(8f);
            } else
                paint.setStrokeWidth(5f);


            // A throwaway PictureBaseView in export, draw and JPEG mode paints the picture's
            // markup onto the same canvas, with rotation 0 so that the output is not turned with
            // the screen.
            PictureBaseView pictureBase = new PictureBaseView(getActivity());
            pictureBase.setPlan(model);
            pictureBase.setExportSettings(exportSettings);
            pictureBase.setDisplayMode(DisplayMode.Export);
            pictureBase.setJpegExport(true);
            pictureBase.setActionMode(PlanActionMode.Draw);
            pictureBase.setRotation(0);
            pictureBase.setDrawImageFlag(true);
            pictureBase.draw(canvas);

            Matrix m = new Matrix();
            Canvas c = new Canvas(bitmap);
            // Crops the top-left draftViewWidth by draftViewHeight region; Bitmap.createBitmap
            // throws IllegalArgumentException if that region is larger than the bitmap. The crop
            // is what gets compressed below.
            Bitmap bitmapCrop = Bitmap.createBitmap(bitmap, 0, 0, model.getDraftViewWidth(), model.getDraftViewHeight(), m, true);
            c.drawBitmap(bitmapCrop, null, destinationForImage, new Paint());

            try {
                // Writes into the app-specific external Pictures directory under a folder named
                // after the app, creating it on first use.
                File storagePath = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), getResources().getString(R.string.app_name));
                if (!storagePath.exists()) {
                    storagePath.mkdirs();
                }

                // The name joins the project name, with path separators replaced by underscores,
                // an underscore, the picture name and a random UUID, so repeated exports never
                // overwrite each other: project A/B and picture img give A_B_img followed by the
                // UUID and .jpeg.
                file = new File(storagePath, currentProject.getName().replace(File.separatorChar, '_') + "_" + model.getName() + UUID.randomUUID().toString() + ".jpeg");
                FileOutputStream outputStream = new FileOutputStream(file);
                // Quality 70 on the 0 to 100 JPEG scale.
                bitmapCrop.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                outputStream.flush();
                outputStream.close();

                // From KitKat a single-file media scan announces the new JPEG; older releases get
                // the broader MEDIA_MOUNTED broadcast instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    intent.setData(contentUri);
                    getActivity().sendBroadcast(intent);
                } else {
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + getActivity().getFilesDir() + file)));

                }
                if (gradientProgressBar != null && gradientProgressBar.isShown()) {
                    hideProgressCard();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            file = new File(file.getPath());
            Uri myUri = FileUtils.getFileURI(file);
            uris.add(myUri);

        }
        return null;
    }

    /**
     * Replaces the grid with the progress card, labelled with the grid image's thermal name or
     * with its plain name when the thermal name is null or empty. DialogUtil.gridImage must be
     * non-null when this runs.
     */
    private void showProgressCard() {
        thermalRecylerView.setVisibility(View.GONE);
        gradientProgressBar.setVisibility(View.VISIBLE);
        progressCardView.setVisibility(View.VISIBLE);
        txtImageName.setVisibility(View.VISIBLE);
        if (DialogUtil.gridImage.getThermalName() != null && !DialogUtil.gridImage.getThermalName().isEmpty())
            txtImageName.setText(DialogUtil.gridImage.getThermalName());
        else
            txtImageName.setText(DialogUtil.gridImage.getName());
        txtProcessing.setVisibility(View.VISIBLE);
        addThermalImgBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Undoes showProgressCard: the grid and add button return and every progress view is hidden
     * again.
     */
    private void hideProgressCard() {
        thermalRecylerView.setVisibility(View.VISIBLE);
        gradientProgressBar.setVisibility(View.INVISIBLE);
        progressCardView.setVisibility(View.INVISIBLE);
        txtImageName.setVisibility(View.INVISIBLE);
        txtProcessing.setVisibility(View.INVISIBLE);
        addThermalImgBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the empty-state background only when the list is empty; any non-empty list hides it.
     */
    private void setThermalBackground(List<PictureModel> projectModels) {
        if (projectModels.isEmpty() && thermalBackground != null) {
            thermalBackground.setVisibility(View.VISIBLE);
        } else {
            thermalBackground.setVisibility(View.GONE);
        }
    }

    public ThermalImageListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        // Settings are read before super.onAttach and through getActivity(), not the passed
        // context.
        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
        super.onAttach(context);
    }


    /**
     * Sends a single PDF through ACTION_SEND_MULTIPLE with the project name as subject; NEW_TASK
     * lets the chooser start as its own task.
     */
    private void exportPdfViaMail(String filePath, String subject) {
        File pdfFile = new File(filePath);
        ArrayList<Uri> uris = new ArrayList<>();
        Uri myUri = FileUtils.getFileURI(pdfFile);
        uris.add(myUri);
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        send.putExtra(Intent.EXTRA_STREAM, uris);
        send.setType("text/html");
        startActivity(send);
    }

    /*
    * Starts the PDF export of the selected grid image and shows the progress card.*/
    public void onImageCallBack() {
        // This local lookup shadows the field and is used only to build the title. Every character
        // that is not a letter, digit or underscore becomes an underscore: project "My Flat" with
        // thermal name Wall gives My_Flat_Wall.pdf.
        ProjectModel currentProject = ThermalApp.getProjectManager(getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        if (getActivity() != null && getActivity() instanceof RetrieveCustomerData) {
            /*Changing the title of pdf name box*/
            String title;
            if (DialogUtil.gridImage.getThermalName() != null && !DialogUtil.gridImage.getThermalName().isEmpty())
                title = DialogUtil.gridImage.getThermalName();
            else
                title = DialogUtil.gridImage.getName();
            ((RetrieveCustomerData) getActivity()).changePDFTitle(currentProject.getName().trim().replaceAll("\\W", "_") + "_" + title + ".pdf");
        }
        // Progress is set to 50 as a midway state until the receiver raises it to 100.
        exportCalled = true;
        gradientProgressBar.setVisibility(View.VISIBLE);
        gradientProgressBar.setProgress(50);
        showProgressCard();
        requestMultiplePictureExport();
    }

    public static ThermalImageListFragment newInstance() {
        return new ThermalImageListFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, once onAttach has given the fragment its activity; the cast
        // fixes the host contract for the whole lifetime of the fragment.
        thermalImageUpdateListener = (OnThermalImageUpdateListener) getActivity();
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData runs before currentProject is fetched, so it sees whatever project the field
        // held; getCurrentProject then refreshes the field for the list built further down.
        View view = inflater.inflate(R.layout.fragment_thermal_image_list, container, false);
        initData();
        currentProject = getCurrentProject();
        setHasOptionsMenu(true);
        exportDialogListener = this;
        progressCardView = (CardView) view.findViewById(R.id.progressCardView);
        txtProcessing = (TextView) view.findViewById(R.id.txtPdfProcessing);
        txtImageName = (TextView) view.findViewById(R.id.imageExportName);
        thermalBackground = (ConstraintLayout) view.findViewById(R.id.noteBackground);
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        addThermalImgBtn = (FloatingButton) view.findViewById(R.id.btn_add_thermal_image);
        gradientProgressBar = (ProgressBar) view.findViewById(R.id.gradientPDFBar);
        addThermalImgBtn.setOnClickListener(this);
        thermalRecylerView = (RecyclerView) view.findViewById(R.id.thermal_list_recyclerview);
        TextView thermalName = (TextView) view.findViewById(R.id.label_thermal_name);

        // Only the keyboard state is restored here; the dialog fragment itself is brought back by
        // the fragment manager.
        if (savedInstanceState != null) {
            isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
            if (isShowingDialog) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The adapter and the two-column grid are installed only when there is at least one
        // thermal picture; otherwise a RetrieveCustomerData host has sharing disabled.
        List<PictureModel> projectModelsList = refreshPlanList();
        projectModelsList.removeAll(Collections.singleton(null));
        if (projectModelsList.size() != 0) {
            thermalAdapter = new ThermalImageListAdapter(getActivity(), projectModelsList, this);
            thermalRecylerView.setAdapter(thermalAdapter);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            thermalRecylerView.setLayoutManager(gridLayoutManager);
        } else {
            if (getActivity() != null && getActivity() instanceof RetrieveCustomerData) {
                ((RetrieveCustomerData) getActivity()).disableShare();
            }
        }
        // The toolbar title changes only when this fragment is the one in the customer-details
        // container.
        if (getActivity().getFragmentManager().findFragmentById(R.id.frameLayoutCustomerDetails) instanceof ThermalImageListFragment) {
            if (getActivity() instanceof RetrieveCustomerData) {
                ((RetrieveCustomerData) getActivity()).changeToolBarTitle();
            }
        }
        projectModelsList.removeAll(Collections.singleton(null));
        setThermalBackground(projectModelsList);
        return view;
    }

    /**
     * Tracing the flags: orientationChange is forced to true, then reset to false along with
     * exportCalled unless an export is running, so it stays true only when exportCalled is true.
     * The delete flag is stored only when true, and getBoolean defaults to false on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (!orientationChange) {
            orientationChange = true;
        }
        if (!exportCalled && orientationChange) {
            exportCalled = false;
            orientationChange = false;
        }
        if (isShowingDialog) {
            savedInstanceState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
        }
        if (isShowingDialog) {
            savedInstanceState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * True only when both write and read external storage are granted.
     */
    private boolean isStoragePermission() {
        int first = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int second = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if ((first == PackageManager.PERMISSION_GRANTED) && (second == PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else
            return false;
    }


    /**
     * The add button needs fine location and storage from Android O, or read and write storage
     * alone before O, before it opens the import. A delete icon carries its PictureModel as the
     * view tag, which becomes currentThermal and the dialog's subject.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_thermal_image:
                int locationPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                int fileReadPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                int fileWritePermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (locationPermission == PackageManager.PERMISSION_GRANTED && isStoragePermission()) {
                        callThermalImageImport();
                    } else {
                        // Storage and location are requested separately, so a user missing both
                        // sees two requests.
                        if (!isStoragePermission()) {
                            checkStoragePermission();
                        }
                        if (locationPermission == PackageManager.PERMISSION_DENIED) {
                            requestLocationPermission();
                        }
                    }
                } else {
                    if (fileReadPermission == PackageManager.PERMISSION_GRANTED && fileWritePermission == PackageManager.PERMISSION_GRANTED) {
                        callThermalImageImport();
                    } else {
                        requestStoragePermission();
                    }
                }
                break;
            case R.id.icon_delete_plan:
                isShowingDialog = true;
                currentThermal = (PictureModel) v.getTag();
                onDeletePlan((PictureModel) v.getTag());
                break;
        }
    }

    /**
     * Asks for fine location with request code 41 from Android O only.
     * shouldShowRequestPermissionRationale is false both before the first request and after a
     * permanent denial, and in that case an explanation dialog comes first and its OK button asks.
     */
    public void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // in fragment
                boolean showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);
                if (!showRationale) {
                    DeviceUtils.showMessageOKCancel(getString(R.string.WiFi_option), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    41);
                        }
                    }, getContext(), getString(R.string.ok), getString(R.string.cancel));
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            41);
                }
            }
        }
    }

    /**
     * Requests storage only when read and write are both missing; if just one is granted, nothing
     * is asked. Activity.checkSelfPermission needs API 23, and this method is reached only from
     * the Android O branch.
     */
    private void checkStoragePermission() {
        if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        }
    }

    /**
     * Asks for both storage permissions with request code 42, showing an explanation dialog first
     * when the system would show no rationale.
     */
    private void requestStoragePermission() {
        if (!(shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            showMessageOKCancel(getString(R.string.request_storage_permission), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermission();
                }
            });
            return;
        }

        requestPermission();
    }

    private void requestPermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
    }

    /**
     * The Cancel button has no listener, so it only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new android.app.AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }


    /**
     * Tablets show ThermalImagesImportFragment as a dialog that targets this fragment with code
     * 100, and any earlier dialog with the same tag is removed first; the host activity must
     * implement OnWifiStateChangedListener. Phones start ThermalImagesImportActivity for result
     * 111 or show the location prompt.
     */
    private void callThermalImageImport() {
        if (DeviceUtils.isTablet(getActivity())) {
            ThermalImagesImportFragment thermalImagesImportFragment = new ThermalImagesImportFragment();
            thermalImagesImportFragment.setTargetFragment(ThermalImageListFragment.this, 100);
            thermalImagesImportFragment.setWifiStateChangedListener((ThermalImagesImportFragment.OnWifiStateChangedListener) getActivity());
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("thermal_image_dialog");
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.addToBackStack(null);
            thermalImagesImportFragment.show(transaction, "thermal_image_dialog");
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Java binds && tighter than ||, so the import starts when the SSID contains GTC or
            // when GPS is enabled.
            if (wifiInfo != null && wifiInfo.getSSID().contains("GTC") || DeviceUtils.isGpsEnabled(getActivity())) {
                Intent importIntent = new Intent(getActivity(), ThermalImagesImportActivity.class);
                setTealium(wifiInfo.getSSID());
                startActivityForResult(importIntent, 111);
            } else {
                showAlertMessageNoGps(true);
            }

        }
    }

    /**
     * Sends the connected SSID to the main Tealium instance as a Device name event.
     */
    private void setTealium(String name) {
        Map payloadMap = new HashMap(1);
        payloadMap.put("Device name", name);
        Tealium.getInstance("main").trackEvent("Device name", payloadMap );

    }


    /**
     * Handles every result aimed at this fragment, including the delete dialog's direct call.
     * Request code 10 cancelled mails the PDF, result code 111 imports the selected items, and
     * REFRESH_FRAGMENT or 100 with RESULT_OK rebuilds the adapter. The layout manager is reset at
     * the end in every case.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 10 && resultCode == Activity.RESULT_CANCELED) {
            if ((filePath != null)) {
                exportPdfViaMail(filePath, currentProject.getName());
            }
        }

        // Any result re-registers the Bluetooth manager when one exists and records that it is
        // registered.
        if (btDeviceMgr != null) {
            setBluetoothRegistered(true);
            btDeviceMgr.register(getActivity());
        }

        // This branch tests the result code, not the request code; the intent must carry the
        // selectedThermalItems list.
        if (resultCode == 111) {
            createThermalImages(intent.getStringArrayListExtra("selectedThermalItems"));
        }

        if (requestCode == REFRESH_FRAGMENT && resultCode == Activity.RESULT_OK) {
            List<PictureModel> projectModelsList = refreshPlanList();
            if (thermalRecylerView != null) {
                thermalAdapter = new ThermalImageListAdapter(getActivity(), projectModelsList, this);
                thermalRecylerView.setAdapter(thermalAdapter);
            }
        }

        // The tablet import dialog reports here with code 100; a null intent skips the refresh.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && intent != null) {
            List<PictureModel> projectModelsList = refreshPlanList();
            if (thermalRecylerView != null) {
                thermalAdapter = new ThermalImageListAdapter(getActivity(), projectModelsList, this);
                thermalRecylerView.setAdapter(thermalAdapter);
            }
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        thermalRecylerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Public rebuild that assumes the view exists; unlike the lifecycle paths it installs the
     * adapter even for an empty list.
     */
    public void refreshList() {
        List<PictureModel> projectModelsList = refreshPlanList();
        thermalAdapter = new ThermalImageListAdapter(getActivity(), projectModelsList, this);
        thermalRecylerView.setAdapter(thermalAdapter);
        thermalAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the project's pictures when no thermal list is loaded, keeps the thermal ones, reports
     * the count to Tealium and sorts them. The null placed at index 0 is removed again before
     * return, so callers receive only real pictures. With a null project the result is an empty
     * list, but the host listener is still notified.
     */
    private List<PictureModel> refreshPlanList() {
        thermoList = new ArrayList<>();
        if (currentProject != null) {
            if (!currentProject.hasThermalList()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20.0f);
            }
            for (int i = 0; i < currentProject.getPictures().size(); i++) {
                if (currentProject.getPictures().get(i).isThermalPicture())
                    thermoList.add(currentProject.getPictures().get(i));
            }
            Map payloadMap = new HashMap(1);
            payloadMap.put("SIZE", thermoList.size());
            Tealium.getInstance("main").trackView("THERMAL_LIST_VIEW",payloadMap );
            Collections.sort(thermoList, PictureModel.getComparator(3));
            thermoList.add(0, null);
        }
        thermalImageUpdateListener.onExportThermalPictures();
        thermoList.removeAll(Collections.singleton(null));
        return thermoList;
    }

    /**
     * WifiInfo returns a UTF-8 SSID wrapped in double quotes, and substring(1, length - 1) strips
     * them: "Cam" in quotes becomes Cam. The temporary .GTC_TEMP folder in internal files is
     * deleted after the import, followed by media-scanner broadcasts for it and for the public
     * Pictures directory.
     */
    private void createThermalImages(List<String> jsonObjectList) {
        newThermalImage(jsonObjectList, wifiManager.getConnectionInfo().getSSID().substring(1, wifiManager.getConnectionInfo().getSSID().length() - 1));
        File fdelete = new File(getActivity().getFilesDir().getAbsolutePath() + "/.GTC_TEMP");
        FileUtils.deleteFolder(fdelete);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(fdelete);
            intent.setData(contentUri);
            getActivity().sendBroadcast(intent);
        } else {
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + getActivity().getFilesDir())));
        }
        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).getPath()))));
    }

    /**
     * Shows the delete confirmation with this fragment as target and REFRESH_FRAGMENT as code, so
     * a confirmed delete rebuilds this list.
     */
    private void onDeletePlan(PictureModel thermalModel) {
        MyDialogFragment dialog = new MyDialogFragment();
        dialog.setThermalData(thermalModel);
        dialog.setTargetFragment(ThermalImageListFragment.this, REFRESH_FRAGMENT);
        dialog.show(getFragmentManager(), "MyDialog");
    }



    /**
     * When DialogUtil.isPreviewEnabled is set, the import is reopened on resume, asking for
     * location first from Android O. The PDF receiver is registered here and unregistered in
     * onPause, and the list is rebuilt on every resume inside a try block, so a failure during the
     * refresh is only printed.
     */
    @Override
    public void onResume() {
        pauseCalled = false;
        if (DialogUtil.isPreviewEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callThermalImageImport();
                } else {
                    requestLocationPermission();
                }
            } else {
                callThermalImageImport();
            }
        }
        getActivity().registerReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
        try {
            List<PictureModel> projectModelsList = refreshPlanList();
            projectModelsList.removeAll(Collections.singleton(null));
            setThermalBackground(projectModelsList);
            if (projectModelsList.size() != 0) {
                thermalAdapter = new ThermalImageListAdapter(getActivity(), projectModelsList, this);
                thermalRecylerView.setAdapter(thermalAdapter);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                thermalRecylerView.setLayoutManager(gridLayoutManager);
                // A non-empty list re-enables sharing on a RetrieveCustomerData host, the
                // counterpart of disableShare in onCreateView and onDeleteCallback.
                if (getActivity() instanceof RetrieveCustomerData) {
                    ((RetrieveCustomerData) getActivity()).enableShare();
                }
            }
            // The element count goes to Tealium twice: as a Thermal view payload and as a Thermal
            // event built by DataLayerImpl.
            if (projectModelsList != null) {
                Map payloadMap = new HashMap(1);
                payloadMap.put("Total number of elements",projectModelsList.size() );
                Tealium.getInstance("main").trackView("Thermal", payloadMap);

                DataLayerImpl dl = new DataLayerImpl("Total number of elements", "", projectModelsList.size());
                Tealium.getInstance("main").trackEvent("Thermal", dl.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Mirrors onResume: the receiver must be unregistered exactly once per registration, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    public void onPause() {
        saveTextTitle();
        pauseCalled = true;
        if (progress != null) {
            progress.dismiss();
        }
        getActivity().unregisterReceiver(mReceiverPDF);
        super.onPause();
    }

    /**
     * Only on phones, the export title is reset to the thermal image label and stored when the
     * fragment pauses.
     */
    private void saveTextTitle() {
        if (!DeviceUtils.isTablet(getActivity())) {
            exportSettings = getExportSettings();
            if (exportSettings != null) {
                exportSettings.setTitleName(getResources().getString(R.string.thermal_image));
                exportSettings.store();
            }
        }
    }

    /**
     * Loads the export settings once and caches them; it returns null while there is no activity
     * and nothing has been cached yet.
     */
    private ExportSettings getExportSettings() {
        if (exportSettings == null && getActivity() != null) {
            exportSettings = ThermalApp.getSettingsManager(getActivity()).getExportSettings();

        }
        return exportSettings;
    }

    /**
     * Opens ThermalActivity for the given picture, passing the fragment arguments plus the picture
     * and project identifiers and a not-newly-created flag.
     */
    public void goToThermalActivity(PictureModel planModel) {
        Intent thermalIntent = new Intent(getActivity(), ThermalActivity.class);
        thermalIntent.putExtras(getArguments());
        thermalIntent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", planModel.getIdentifier());
        thermalIntent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
        thermalIntent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED", false);
        startActivity(thermalIntent);
    }

    /**
     * Adapter tap handler: same extras as goToThermalActivity, but arguments are copied only when
     * present.
     */
    @Override
    public void onThermalCallback(PictureModel planModel) {
        Intent thermalIntent = new Intent(getActivity(), ThermalActivity.class);
        if (getArguments() != null) {
            thermalIntent.putExtras(getArguments());
        }
        thermalIntent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", planModel.getIdentifier());
        thermalIntent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
        thermalIntent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED", false);
        startActivity(thermalIntent);
    }

    /**
     * Adapter delete handler: removes the picture from the freshly fetched selected project, saves
     * it, sets result 130 on the host, shows a snackbar with the thermal name or else the plain
     * name, and rebuilds the grid. An empty result still gets an empty adapter on a
     * RetrieveCustomerData host, whose sharing is then disabled.
     */
    @Override
    public void onDeleteCallback(PictureModel planModel) {
        IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        projectManager.deletePictureModel(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), planModel, true);
        projectManager.saveProject(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()));
        getActivity().setResult(130);

        String planName;
        if (planModel.getThermalName() != null && !planModel.getThermalName().isEmpty())
            planName = planModel.getThermalName();
        else
            planName = planModel.getName();
        setSnackBar(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), planName + " " + getResources().getString(R.string.snackbar_delete_message));
        List<PictureModel> projectModelsList = refreshPlanList();
        projectModelsList.removeAll(Collections.singleton(null));
        setThermalBackground(projectModelsList);
        if (projectModelsList.size() != 0) {
            thermalImageListAdapter = new ThermalImageListAdapter(getActivity(), projectModelsList, this);
            thermalRecylerView.setAdapter(thermalImageListAdapter);
            thermalImageListAdapter.notifyDataSetChanged();

        } else {
            if (getActivity() != null && getActivity() instanceof RetrieveCustomerData) {
                thermalImageListAdapter = new ThermalImageListAdapter(getActivity(), projectModelsList, this);
                thermalRecylerView.setAdapter(thermalImageListAdapter);
                thermalImageListAdapter.notifyDataSetChanged();
                ((RetrieveCustomerData) getActivity()).disableShare();
            }
        }
    }

    /**
     * Short snackbar anchored to the given view; onDeleteCallback passes the window's content
     * view.
     */
    public static void setSnackBar(final View v, String text) {
        Snackbar snackbar = Snackbar.make(v, text, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    /**
     * Static nested class so that the framework can recreate it on its own; the message and the
     * deletion both use the outer static currentThermal.
     */
    public static class MyDialogFragment extends DialogFragment {
        PictureModel thermalData;

        void setThermalData(PictureModel thermalImageModel) {
            this.thermalData = thermalImageModel;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            // Builds the prompt from currentThermal's plain name, not its thermal name.
            dialogBuilder.setMessage(getResources().getString(R.string.sure_you_want_to_delete) + " " + currentThermal.getName() + "?");
            dialogBuilder.setTitle(R.string.delete_thermal_image_dialog);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton(R.string.delete,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
                            projectManager.deletePictureModel(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), currentThermal, true);
                            projectManager.saveProject(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()));
                            getActivity().setResult(130);
                            Intent intent = new Intent().putExtra("delete", 130);
                            // Reports the deletion by calling the target's onActivityResult
                            // directly with its REFRESH_FRAGMENT code and RESULT_OK, which
                            // triggers the list rebuild there.
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }
                    });

            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            return dialogBuilder.create();

        }
    }

    private void setCurrentProject(ProjectModel currentProject) {
        this.currentProject = currentProject;
    }

    /**
     * Yes opens the system location settings; No still starts the import activity for result 111,
     * so the import remains reachable without location.
     */
    private void showAlertMessageNoGps(Boolean isNoDeviceFound) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String message = getString(R.string.WiFi_option);

        builder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }
                )
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                Intent importIntent = new Intent(getActivity(), ThermalImagesImportActivity.class);
                                startActivityForResult(importIntent, 111);
                            }
                        }
                )
        ;
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
