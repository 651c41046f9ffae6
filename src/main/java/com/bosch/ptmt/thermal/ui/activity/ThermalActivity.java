/*
 * Shows a stored thermal picture with a visible-light draft image beneath it. The user can blend
 * the two layers with a slider, annotate, undo and redo, and view the capture metadata. onCreate
 * finds the picture by the id passed in the intent and inflates the layout. A background thread
 * then reads the picture file and parses its metadata into gtcMetaData, which the scale view and
 * the drawing view share. Queued UI-thread work then decodes, scales and saves the image, imports
 * it as the draft, attaches the layout, and sets the tool mode and the starting opacity. Slider
 * progress becomes draftAlpha and then the opacity stored on the picture model, while the undo and
 * redo buttons follow the picture's UndoManager.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.DataLayerImpl;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.measurementunit.ThermoMeasurementUnit;
import com.bosch.ptmt.thermal.model.GTCMetaDataContainer;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.parser.IGTCMetaDataParser;
import com.bosch.ptmt.thermal.parser.impl.GTCMetaDataParserImpl;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.fragment.PictureDetailsFragment;
import com.bosch.ptmt.thermal.ui.interfaces.ThermalEditScreenListener;
import com.bosch.ptmt.thermal.ui.view.CustomScaleView;
import com.bosch.ptmt.thermal.ui.view.PictureDrawView;
import com.bosch.ptmt.thermal.ui.view.PicturePopupLayerView;
import com.bosch.ptmt.thermal.ui.view.SketchOrientationHandler;
import com.bosch.ptmt.thermal.ui.view.ThermalDrawingView;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.GLMGTCPictureMenuModulHandler;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.Range;
import com.bosch.ptmt.thermal.utils.UndoManager;
import com.tealium.library.Tealium;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as the delegate for the popup layer, the listener for the opacity slider and for settings
 * changes, the receiver of redrawn bitmaps from ThermalDrawingView, and the handler for
 * edit-screen callbacks such as hiding the temperature labels.
 */
public class ThermalActivity extends PictureActivity implements PicturePopupLayerView.PicturePopupLayerDelegate,
        SeekBar.OnSeekBarChangeListener,
        AppSettings.OnSettingsChangedListener, ThermalDrawingView.UpdateDrawingImage, ThermalEditScreenListener {

    /**
     * Holds the URIs that createJpegImage hands to exportAsJpeg. The list is kept as a field and
     * reused on each call rather than being allocated anew.
     */
    private ArrayList<Uri> thermalExportUri = new ArrayList<>();
    /**
     * Parsed capture metadata, written by loadJFIFImageByteData2 on the loader thread. It stays
     * null until parsing succeeds, so every reader in this class checks it first.
     */
    private GTCMetaDataContainer gtcMetaData;
    private ImageView leftNavigation, undo, redo;
    private TextView txtImageTitle;
    private TextView txtMinTemp, txtMaxTemp;
    private CustomScaleView customScaleView,glmScaleImageView;
    private TextView txtGtcTime, txtGtcDate, txtGtcEmissivity, txtGtcTemperature;
    /**
     * Texts without a symbol prefix, shown in the info bottom sheet. They are filled only after
     * the metadata loads, so they are null before that.
     */
    private String labelReflTemp, labelEmissivity;
    private ThermalDrawingView thermalDrawingView;
    private ProjectModel currentProject;
    /**
     * Draft visibility in the range -1..1, starting at 0. Only negative values make the thermal
     * layer visible, as onDraftVisibilityChanged shows.
     */
    private float draftAlpha;
    private BottomSheetDialog mBottomSheetThermal;
    private BottomSheetBehavior btmBehaviour;
    private SeekBar draftSlider;
    private ImageView thermalInfo;
    /**
     * setTealium reports these constants by their declared position, so reordering or inserting a
     * constant changes the name reported for a given palette index.
     */
    enum colorPalatte {
        RainbowLow, RainbowHighMed, Iron, GrayLinear, Bone, CoolWarm, Inferno
    }
    /**
     * Set by loadImageFromAppGallery to the path it derives for the second picture file. Exposed
     * through a public getter.
     */
    private Uri uriVGARealImage;
    /**
     * Created in onCreate with indeterminate true and cancelable false. On SDK N and below the
     * loader thread dismisses it; on newer SDKs a delayed handler does. onDestroy dismisses it if
     * it is still showing.
     */
    private ProgressDialog thermalImageLoadingProgressDialog;

    public Uri getUriVGARealImage() {
        return uriVGARealImage;
    }

    private void setUriVGARealImage(Uri uriVGARealImage) {
        this.uriVGARealImage = uriVGARealImage;
    }

    @Override
    public void gtcZoomInOut(float scale,float xOffset, float yOffset) {
        if(thermalDrawingView !=null) {
            thermalDrawingView.setTranslation(scale,xOffset,yOffset);
        }
    }

    /**
     * Initialize the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait. The tablet check below therefore compares the reported
        // layout orientation with the display rotation instead of relying on rotation changes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View v = View.inflate(this, R.layout.activity_thermal, null);
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        // On tablets, a landscape layout at rotation 0 or 180, or a portrait layout at rotation 90
        // or 270, means the device's natural orientation is landscape. That case sets a static
        // flag which only onBackPressed resets.
        if (DeviceUtils.isTablet(this)) {
            if ((DeviceUtils.isLandscape(this) == true && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ||
                    DeviceUtils.isLandscape(this) == false && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                SketchOrientationHandler.landscapeHeadedTabGTC = true;
            }
        }
        currentProject = getCurrentProject();
        // The intent must carry extras, because the plan id, the entry flags and later the note id
        // are read from them without a null check.
        final Bundle extras = getIntent().getExtras();
        String planId = extras.getString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID");
        openedFromNote = extras.getBoolean("com.bosch.ptmt.thermal.ui.activity.NOTE_ACTIVITY");
        openedFromTodo = extras.getBoolean("com.bosch.ptmt.thermal.ui.activity.TODO_ACTIVITY");
        undo = (ImageView) v.findViewById(R.id.undo);
        redo = (ImageView) v.findViewById(R.id.redo);

        thermalInfo = (ImageView) v.findViewById(R.id.thermalInfoBtn);
        // Each tap builds a new bottom sheet from current values. The date uses the dd.MM.yyyy
        // pattern, and the reflected temperature and emissivity texts come from fields that stay
        // null until the metadata has loaded.
        thermalInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View bottomDialogview = LayoutInflater.from(getApplicationContext()).inflate(R.layout.bottom_sheet_dialog_metadata_info, null);
                mBottomSheetThermal = new BottomSheetDialog(ThermalActivity.this);
                TextView txtDataEmissivity = (TextView) bottomDialogview.findViewById(R.id.txtDataEmissivity);
                TextView txtDataDate = (TextView) bottomDialogview.findViewById(R.id.txtDataDate);
                TextView txtInfoDate = (TextView) bottomDialogview.findViewById(R.id.txtInfoDate);
                TextView txtInfoTemparature = (TextView) bottomDialogview.findViewById(R.id.txtInfoTemp);
                TextView txtInfoTime = (TextView) bottomDialogview.findViewById(R.id.txtInfoTime);
                TextView txtInfoEmissivity = (TextView) bottomDialogview.findViewById(R.id.txtInfoEmissivity);
                TextView txtInfoTitle = (TextView) bottomDialogview.findViewById(R.id.bottom_sheet_info_title);
                TextView txtDataTime = (TextView) bottomDialogview.findViewById(R.id.txtDataTime);
                TextView txtDataReflTemp = (TextView) bottomDialogview.findViewById(R.id.txtDataReflTemp);
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
                String date = formatter.format(currentPictureModel.getCreatedDate());
                String time = JsonUtils.formatGTCTime(currentPictureModel.getCreatedDate(), ThermalActivity.this);
                txtDataDate.setText(date);
                txtDataTime.setText(time);
                txtDataReflTemp.setText(labelReflTemp);
                txtDataEmissivity.setText(labelEmissivity);
                txtInfoDate.setText(getString(R.string.txt_date));
                txtInfoTime.setText(getString(R.string.txt_time));
                txtInfoTitle.setText(getString(R.string.import_help_info));
                txtInfoEmissivity.setText(getString(R.string.txt_emissivity));
                txtInfoTemparature.setText(getString(R.string.txt_refl_temperature));
                mBottomSheetThermal.setContentView(bottomDialogview);
                mBottomSheetThermal.show();
            }
        });

        leftNavigation = (ImageView) v.findViewById(R.id.edit_left_thermal);
        txtImageTitle = (TextView) v.findViewById(R.id.txt_image_title);
        txtImageTitle.setText(
                currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName().isEmpty()
                        ? currentPictureModel.getThermalName() : currentPictureModel.getName());
        undo.setOnClickListener(this);
        redo.setOnClickListener(this);
        leftNavigation.setOnClickListener(this);
        // Undo and redo start disabled. An alpha of 0.3 marks the disabled look and 1.0 the
        // enabled look, the same pair used by the enable and disable helpers below.
        undo.setEnabled(false);
        redo.setEnabled(false);
        undo.setAlpha(0.3F);
        redo.setAlpha(0.3F);
        draftView = (ImageView) v.findViewById(R.id.gtc_picture_image_view);
        glmPicureThermalView = (ImageView) v.findViewById(R.id.gtc_picture_thermal_view);
        thermalSlider = (LinearLayout) v.findViewById(R.id.popup_thermal_draft_frame);
        glmScaleImageView = (CustomScaleView) v.findViewById(R.id.gtc_scale_image_view);
        popupLayerView = (PicturePopupLayerView) v.findViewById(R.id.glm_picture_popup_layer);
        popupLayerView.setPicturePopupLayerDelegate(this);
        setOnSoftKeyboardListener(popupLayerView);
        txtGtcDate = (TextView) v.findViewById(R.id.txt_gtcImageDate);
        txtGtcTime = (TextView) v.findViewById(R.id.txt_gtcImageTime);
        txtGtcEmissivity = (TextView) v.findViewById(R.id.txt_emissivity);
        txtGtcTemperature = (TextView) v.findViewById(R.id.txt_temperature);
        txtMinTemp = (TextView) v.findViewById(R.id.minTempText);
        txtMaxTemp = (TextView) v.findViewById(R.id.maxTempText);
        gtcOverlay = (LinearLayout) v.findViewById(R.id.gtc_overlay);
        ((ImageView) v.findViewById(R.id.ic_overlayClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gtcOverlay.setVisibility(View.GONE);
            }
        });
        // Declared final because the UI runnable later uses it to pick the orientation, the
        // highlighted tool and the action mode.
        final GLMGTCPictureMenuModulHandler menuHandler = new GLMGTCPictureMenuModulHandler(v, this, true, this);
        menuHandler.setOnToolSelectedListener(this);

        // A linear scan by identifier. With duplicate ids the last match wins, and with no match
        // currentPictureModel keeps whatever value it already had.
        if (currentProject != null) {
            for (int i = 0; i < currentProject.getPictures().size(); i++) {
                if (currentProject.getPictures().get(i).getIdentifier().equals(planId)) {
                    currentPictureModel = currentProject.getPictures().get(i);
                }
            }
        }

        thermalDrawingView = (ThermalDrawingView) v.findViewById(R.id.glm_thermal_draw_view);
        customScaleView = (CustomScaleView) v.findViewById(R.id.gtc_scale_image_view);
        // Places the scale bar 50 px and the min and max labels 60 px above the computed top edge
        // of the image area. For example, an offset of 555 gives a top margin of 505 and a top
        // padding of 495.
        float offset=calculateSliderOffset();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                40);
        layoutParams.setMargins(0, (int) offset - 50 ,
                0 ,0 );
        customScaleView.setLayoutParams(layoutParams);
        txtMaxTemp.setPadding(0,(int) offset - 60,
                20,0);
        txtMinTemp.setPadding(20,(int) offset - 60,
                0,0);
        firstFocus = true;
        thermalDrawingView.setUpdateDrawingImage(this);
        glmPictureDrawView = (PictureDrawView) v.findViewById(R.id.glm_picture_draw_view);
        glmPictureDrawView.addDrawPlanViewDelegate(this);
        // getPlan() below reads back the model set here, so the lookup loop above must run first.
        setPlan(currentPictureModel);

        if (DeviceUtils.isTablet(this)) {
            RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            popupParams.addRule(RelativeLayout.RIGHT_OF, R.id.frame_menu_left);
            popupParams.addRule(RelativeLayout.ABOVE, R.id.frame_menu_bottom);
            popupLayerView.setLayoutParams(popupParams);

        }

        setupUIViewElements(extras, v);
        thermalImageLoadingProgressDialog=ProgressDialog.show(ThermalActivity.this,"",getString(R.string.loading),true,
                false);
        // The background load, the setContentView call and the menu setup all happen only for a
        // thermal picture that has a non-empty path and a draw view.
        if (glmPictureDrawView != null) {
            if (getPlan() != null && getPlan().isThermalPicture()) {
                if (getPlan().getPathToPicture() != null && getPlan().getPathToPicture().length() > 0) {
                    // File reading and metadata parsing run off the UI thread.
                    // loadImageFromAppGallery queues its decode runnable before this thread queues
                    // the layout runnable, so the draft image is imported before the content view
                    // is attached.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            ThermalActivity.this.loadImageFromAppGallery(currentPictureModel);
                            final View childView = v;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The layout was inflated into v but is attached only here.
                                    // Until now the user sees the progress dialog over the
                                    // previous content.
                                    setContentView(childView);
                                    // The on-screen emissivity gets a symbol prefix, while
                                    // labelEmissivity keeps the bare value for the info sheet. The
                                    // temperature labels and analytics depend on metadata, so they
                                    // are skipped when parsing failed.
                                    if (gtcMetaData != null) {
                                        String emssivity = ("\u0190 = " + AppSettings.formatDecialValue(gtcMetaData.getFlUserEmissionDegree(), ThermoMeasurementUnit.NONE, false));
                                        labelEmissivity = AppSettings.formatDecialValue(gtcMetaData.getFlUserEmissionDegree(), ThermoMeasurementUnit.NONE, false);
                                        txtGtcEmissivity.setText(emssivity);
                                        setTemparatureReferenceValue();
                                        setTealium();
                                    }
                                    // Phones pass the current layout orientation, and tablets pass
                                    // the fixed value 3 instead.
                                    if (!(DeviceUtils.isTablet(ThermalActivity.this))) {
                                        menuHandler.setOrientation(DeviceUtils.isLandscape(getApplicationContext()) ? ConstantsUtils.ORIENTATION_LANDSCAPE : ConstantsUtils.ORIENTATION_PORTRAIT);
                                    } else {
                                        menuHandler.setOrientation(3);
                                    }
                                    if (openedFromNote) {
                                        menuHandler.setNoteHighlighted();
                                        menuHandler.setActionMode(PlanActionMode.Note, true);
                                    } else if (openedFromTodo) {
                                        menuHandler.setTodoHighlighted();
                                        menuHandler.setActionMode(PlanActionMode.Note, true);
                                    } else if (todoSelected) {
                                        menuHandler.setTodoHighlighted();
                                        menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_todo);
                                        actionMode = menuHandler.getActionModeForId(R.id.menu_feedback_todo);
                                        menuHandler.setActionMode(actionMode, false);
                                    } else if (noteSelected) {
                                        menuHandler.setNoteHighlighted();
                                        menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_note);
                                        actionMode = menuHandler.getActionModeForId(R.id.menu_feedback_note);
                                        menuHandler.setActionMode(actionMode, false);
                                    } else {
                                        menuHandler.setHighlightedTool(R.id.menu_create, R.id.menu_create_marker);
                                        actionMode = menuHandler.getActionModeForId(R.id.menu_create_marker);
                                        menuHandler.setActionMode(actionMode, false);
                                    }
                                    detailsSlideIn = findViewById(R.id.glm_picute_details_slide_in);
                                    // The details fragment is added only on tablets. Any exception
                                    // while setting it up is logged, and the slider and note
                                    // handling below still run.
                                    try {
                                        if (DeviceUtils.isTablet(ThermalActivity.this)) {
                                            ThermalActivity.this.glmPictureDetailsFragment = PictureDetailsFragment.newInstance();
                                            ThermalActivity.this.glmPictureDetailsFragment.setOnClickListener(ThermalActivity.this);
                                            getFragmentManager().beginTransaction().replace(R.id.glm_picture_details_frame, ThermalActivity.this.glmPictureDetailsFragment).commitAllowingStateLoss();
                                            ThermalActivity.this.glmPictureDetailsFragment.setArguments(extras);
                                            ThermalActivity.this.glmPictureDetailsFragment.setCurrentPlan(currentProject, currentPictureModel);
                                            ThermalActivity.this.glmPictureDetailsFragment.setIsPictureCreated(true);
                                            ThermalActivity.this.glmPictureDetailsFragment.setEditMode(true);
                                            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
                                            PictureModel model = currentPictureModel;
                                        }
                                    } catch (Exception ignored) {
                                        Log.e("Thermal Activity", "Unable to load details fragment");
                                    }
                                    // The slider must be assigned before
                                    // setDefaultOpacityForThermalImage, which writes its progress.
                                    draftSlider = (SeekBar) v.findViewById(R.id.draftSliderThermal);
                                    draftSlider.setOnSeekBarChangeListener(ThermalActivity.this);
                                    draftSlider.setEnabled(true);
                                    draftSlider.setAlpha(1.0F);
                                    setDefaultOpacityForThermalImage();

                                    // Each pre-draw listener removes itself, so it records the
                                    // measured size only once. Both listeners write the same model
                                    // fields, so whichever runs last decides the stored width and
                                    // height.
                                    draftView.getViewTreeObserver().addOnPreDrawListener(
                                            new ViewTreeObserver.OnPreDrawListener() {
                                                @Override
                                                public boolean onPreDraw() {
                                                    draftView.getViewTreeObserver().removeOnPreDrawListener(this);
                                                    currentPictureModel.setDraftViewHeight(draftView.getMeasuredHeight());
                                                    currentPictureModel.setDraftViewWidth(draftView.getMeasuredWidth());
                                                    return true;
                                                }
                                            });

                                    glmPicureThermalView.getViewTreeObserver().addOnPreDrawListener(
                                            new ViewTreeObserver.OnPreDrawListener() {
                                                @Override
                                                public boolean onPreDraw() {
                                                    glmPicureThermalView.getViewTreeObserver().removeOnPreDrawListener(this);
                                                    currentPictureModel.setDraftViewHeight(glmPicureThermalView.getMeasuredHeight());
                                                    currentPictureModel.setDraftViewWidth(glmPicureThermalView.getMeasuredWidth());
                                                    return true;
                                                }
                                            });
                                    if (!isNoteAttachedSuccessfully) {
                                        noteIdToBeAttached = extras.getString("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", null);
                                    }
                                    if (noteIdToBeAttached != null) {
                                        NoteModel noteModel = null;
                                        if (currentProject != null && currentProject.getNote().size() > 0)
                                            for (NoteModel note : currentProject.getNote()) {
                                                if (note.getIdentifier().equals(noteIdToBeAttached)) {
                                                    noteModel = note;
                                                }
                                            }
                                        if (currentProject != null && currentProject.getTodo().size() > 0)
                                            for (NoteModel todo : currentProject.getTodo()) {
                                                if (todo.getIdentifier().equals(noteIdToBeAttached)) {
                                                    noteModel = todo;
                                                }
                                            }
                                        // A matching note switches to Note mode and highlights the
                                        // feedback menu with that note's type. Without a match,
                                        // noteIdToBeAttached keeps the id read above.
                                        if (noteModel != null) {
                                            actionMode = PlanActionMode.Note;
                                            menuHandler.setMenuIconHighlighted(R.id.menu_feedback);
                                            menuHandler.setNoteType(noteModel.getNoteType());
                                            noteIdToBeAttached = extras.getString("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", null);
                                        }
                                    }
                                }
                            });
                            // Runs on the loader thread right after the UI runnable has been
                            // queued, not after it has finished.
                            makeCanvasVisible();
                            if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                                if (thermalImageLoadingProgressDialog != null )
                                    thermalImageLoadingProgressDialog.dismiss();
                            }

                        }
                    });
                    thread.start();
                    // On SDK levels above N the overlay is redrawn after 2000 ms and the dialog
                    // closed after 2400 ms. Both delays count from onCreate, not from the end of
                    // loading.
                    if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                thermalDrawingView.invalidate();
                            }
                        }, 2000L);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(thermalImageLoadingProgressDialog !=null )
                                    thermalImageLoadingProgressDialog.dismiss();
                            }
                        }, 2400L);
                    }
                }
            }
        }
    }
    /**
     * Scales a 640 by 480 area to the display width and returns the gap above it when it is
     * centred vertically. For a 1080x1920 portrait phone: factor 1080/640 = 1.6875, scaled height
     * 810, offset 960 - 405 = 555. Landscape layouts return 0, and landscape-headed tablets swap
     * width and height.
     */
    private float calculateSliderOffset(){
        int height = DeviceUtils.getDeviceDisplayHeight(this);
        int width = DeviceUtils.getDeviceDisplayWidth(this);
        float displayWidth = (DeviceUtils.isLandscapeHeadedTab(getApplicationContext())) ? height : width;
        float scalingFactor = displayWidth / 640;
        float scaledHeight = 480 * scalingFactor;
        float offset = 0;
        if (DeviceUtils.isLandscape(getApplicationContext())) {
            offset = 0;
        } else {
            float actualTemp = (DeviceUtils.isLandscapeHeadedTab(getApplicationContext())) ? width : height;
            offset = (actualTemp / 2.0f) - ((scaledHeight / 2.0f));
        }
        return offset;
    }

    /**
     * Sends one analytics event per value to the Tealium instance "main": temperatures, seeker
     * modes, the palette, and overlay flags. It reads gtcMetaData without a check, and its only
     * caller runs it after confirming the metadata is non-null.
     */
    private void setTealium() {
        DataLayerImpl averageValue = new DataLayerImpl("Thermal edit", "Average", gtcMetaData.getCenter());
        Tealium.getInstance("main").trackEvent("Temperature", averageValue.getData());
        DataLayerImpl minValue = new DataLayerImpl("Thermal edit", "Min", gtcMetaData.getMin());
        Tealium.getInstance("main").trackEvent("Temperature", minValue.getData());
        DataLayerImpl maxValue = new DataLayerImpl("Thermal edit", "Max", gtcMetaData.getMax());
        Tealium.getInstance("main").trackEvent("Temperature", maxValue.getData());
        DataLayerImpl hotSeeker = new DataLayerImpl("Thermal edit", "Hot seeker", gtcMetaData.isHotSeeker());
        Tealium.getInstance("main").trackEvent("MODE", hotSeeker.getData());
        DataLayerImpl coldSeeker = new DataLayerImpl("Thermal edit", "Cold seeker", gtcMetaData.isColdSeeker());
        Tealium.getInstance("main").trackEvent("MODE", coldSeeker.getData());
        // The palette index from the metadata selects an enum constant by declared order. An index
        // outside 0..6 is not reported.
        if (gtcMetaData.getUi8ColorPalletteIndex() >= 0 && gtcMetaData.getUi8ColorPalletteIndex() < colorPalatte.values().length) {
            DataLayerImpl colorPalette = new DataLayerImpl("Thermal edit", "Color palatte", colorPalatte.values()[gtcMetaData.getUi8ColorPalletteIndex()]);
            Tealium.getInstance("main").trackEvent("Color palatte", colorPalette.getData());
        }
        DataLayerImpl picInPic = new DataLayerImpl("Thermal edit", "PicInPic", gtcMetaData.isPicInPicEnabled());
        Tealium.getInstance("main").trackEvent("Overlay", picInPic.getData());
        DataLayerImpl opacity = new DataLayerImpl("Thermal edit", "Opacity", gtcMetaData.isAlphaEnabled());
        Tealium.getInstance("main").trackEvent("Overlay", opacity.getData());
        DataLayerImpl visCam = new DataLayerImpl("Thermal edit", "VisualCameraColor", gtcMetaData.isVisCamColor());
        Tealium.getInstance("main").trackEvent("Overlay", visCam.getData());
        DataLayerImpl planAtuoScaleTemp = new DataLayerImpl("Thermal edit", "AutoTempScale", gtcMetaData.isTempScaleAuto());
        Tealium.getInstance("main").trackEvent("Overlay", planAtuoScaleTemp.getData());
    }

    /**
     * @param v View clicked on screen
     */
    @Override
    public void onClick(final View v) {
        // The superclass handles the click first. The back arrow calls the superclass back
        // handling directly, so this class's onBackPressed, with its flag reset and overview
        // toggle, is not run.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.undo:
                performUndo();
                break;
            case R.id.redo:
                performRedo();
                break;
            case R.id.edit_left_thermal:
                super.onBackPressed();
                break;
        }
    }
    /**
     * The temperature unit setting chooses Fahrenheit when true and Celsius otherwise for the
     * reflected temperature. For a Japanese default locale the scale's min and max labels are then
     * forced to Celsius. It runs after loading and on every settings change.
     */
    private void setTemparatureReferenceValue() {
        if (gtcMetaData != null) {
            ThermoMeasurementUnit measurementUnit = ThermoMeasurementUnit.NONE;

            if (appSettings.getTemperatureUnit() == true) {
                measurementUnit = ThermoMeasurementUnit.FAHRENHEIT;
            } else {
                measurementUnit = ThermoMeasurementUnit.CELSIUS;
            }
            String refTemp = getString(R.string.unit_temperature_reflected) + "\u03c1 = " + AppSettings.formatThermoMeasurement(gtcMetaData.getFlReflectedTempInDegC(), measurementUnit, getApplicationContext(), false, false);
            String refTempUnit = (AppSettings.formatThermoMeasurement(gtcMetaData.getFlReflectedTempInDegC(), measurementUnit, getApplicationContext(), false, false));
            txtGtcTemperature.setText(refTempUnit);
            labelReflTemp = refTempUnit;
            if (Locale.getDefault().getLanguage().equals("ja")) {
                measurementUnit = ThermoMeasurementUnit.CELSIUS;
            }

            Float flTempMin = gtcMetaData.getFlScaleTempMinInDegC();
            Float flTempMax = gtcMetaData.getFlScaleTempMaxInDegC();
            String tempMinUnit = DeviceUtils.checkMaxandMinLimit(flTempMin, measurementUnit, gtcMetaData, getApplicationContext(), false);
            String tempMaxUnit = DeviceUtils.checkMaxandMinLimit(flTempMax, measurementUnit, gtcMetaData, getApplicationContext(), false);
            txtMinTemp.setText(tempMinUnit);
            txtMaxTemp.setText(tempMaxUnit);
            customScaleView.invalidate();
        }
    }

    /**
     * Only ever enables the button, and only when the picture's undo stack has a step. Disabling
     * is left to disableUndoButton and disableUndoRedo.
     */
    public void enableUndoButton() {
        UndoManager undoManager = currentPictureModel.getUndoManager();
        if (undoManager.canUndo()) {
            if (undo != null) {
                undo.setAlpha(1.0F);
                undo.setEnabled(true);
            }
        }
    }

    /**
     * Only ever disables the button, and only when no undo step remains. It does nothing while
     * undo is still possible.
     */
    public void disableUndoButton() {
        UndoManager undoManager = currentPictureModel.getUndoManager();
        if (!undoManager.canUndo()) {
            undo.setAlpha(0.3F);
            undo.setEnabled(false);
        }
    }

    @Override
    public void disableUndoRedo() {
        undo.setAlpha(0.3F);
        undo.setEnabled(false);
        redo.setAlpha(0.3F);
        redo.setEnabled(false);
    }

    public void enableRedoButton() {
        UndoManager undoManager = currentPictureModel.getUndoManager();
        if (undoManager.canRedo()) {
            if (redo != null) {
                redo.setAlpha(1.0F);
                redo.setEnabled(true);
            }
        }

    }

    public void disableRedoButton() {
        UndoManager undoManager = currentPictureModel.getUndoManager();
        if (!undoManager.canRedo()) {
            redo.setAlpha(0.3F);
            redo.setEnabled(false);
        }

    }

    /**
     * Undoes through the superclass when possible and then updates the button from the remaining
     * stack. The final enabled state comes from the note undo manager while the note popover is
     * visible, and otherwise from the picture's manager. Redo is re-evaluated because an undo can
     * create a redo step.
     */
    public void performUndo() {
        UndoManager undoManager = currentPictureModel.getUndoManager();
        UndoManager noteUndoManager = currentPictureModel.getNoteUndoManager();

        if (undoManager.canUndo())  {
            undo();
            if (undoManager.canUndo()) {
                enableUndoButton();
            } else {
                disableUndoButton();
            }
        } else {
            disableUndoButton();
        }
        undo.setEnabled((popupLayerView.getNotePopover().isVisible()) ? noteUndoManager.canUndo(): undoManager.canUndo());
        enableRedoButton();
    }

    /**
     * Mirrors performUndo for redo. After redoing it re-checks the picture's undo stack, since a
     * redo can make a new undo step available.
     */
    public void performRedo() {
        UndoManager undoManager = currentPictureModel.getUndoManager();
        UndoManager noteUndoManager = currentPictureModel.getNoteUndoManager();
        if (undoManager.canRedo()) {
            redo();
            if (undoManager.canRedo()) {
                enableRedoButton();
            } else {
                disableRedoButton();
            }
        } else {
            disableRedoButton();
        }
        undo.setEnabled((popupLayerView.getNotePopover().isVisible()) ? noteUndoManager.canRedo(): undoManager.canRedo());
        enableUndoButton();
    }

    /**
     * A stored opacity above 0 wins: opacity 0.4 gives progress 60, which valueToAlpha maps back
     * to -0.4 and thus to opacity 0.4. Otherwise the metadata's value is used: 128 gives
     * round(50.196) = 50, so progress 50 and alpha 0.5. Zero gives progress 0 and full alpha.
     * These programmatic progress changes are ignored by onProgressChanged, so draftAlpha stays
     * unchanged.
     */
    private void setDefaultOpacityForThermalImage() {
        if (currentPictureModel != null && currentPictureModel.getOpacity() > 0) {
            double opacity = currentPictureModel.getOpacity();
            draftSlider.setProgress(100 - (int) (opacity * 100.0));
            glmPicureThermalView.setAlpha((float) opacity);
        } else if (gtcMetaData != null && thermalDrawingView != null) {
            // ui8Opacity is stored as 0..255, converted to percent
            int displayValue = Math.round((float) ((float) gtcMetaData.getUi8Opacity() / 255.0 * 100.0));
            if(displayValue>0){
                draftSlider.setProgress(100 - displayValue);
                glmPicureThermalView.setAlpha(displayValue / 100.0F);
            }else{
                draftSlider.setProgress(0);
                glmPicureThermalView.setAlpha(1.0F);
            }
        }
    }

    @Override
    public void onMenuSelected(int id) {
        super.onMenuSelected(id);
        if (gtcOverlay != null) {
            if (actionMode == PlanActionMode.Emissivity) {
                String date = JsonUtils.formatGTCDate(currentPictureModel.getCreatedDate(), this);
                String time = JsonUtils.formatGTCTime(currentPictureModel.getCreatedDate(), this);
                txtGtcDate.setText(date);
                txtGtcTime.setText(time);
                gtcOverlay.setVisibility(View.VISIBLE);
            } else {
                gtcOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resume the activity
     */
    @Override
    protected void onResume() {
        // Re-registers this activity for undo-group notifications and the settings listener on
        // each resume, then redraws both views. super.onResume is called last.
        if (getPlan() != null) {
            currentPictureModel.getUndoManager().registerDidCloseUndoGroupNotification(this);
            glmPictureDrawView.invalidate();
        }
        thermalDrawingView.invalidate();
        if (popupLayerView != null) {
            if (popupLayerView.getNotePopover() != null ) {
                if (popupLayerView.isNotePopupVisible()) {
                    popupLayerView.getNotePopover().refreshNoteAdapter();
                }
            }
        }
        updateSystemUiVisibility();
        if (appSettings != null) {
            appSettings.addOnSettingsChangedListener(this);
        }
        HashMap<String, Object> eventTealium = new HashMap<>(1);
        Tealium.getInstance("main").trackView("Thermal - Edit", eventTealium);
        super.onResume();
    }

    @Override
    public void setPlan(PictureModel newPlan) {
        super.setPlan(newPlan);
    }

    @Override
    public void makeCanvasVisible() {
        super.makeCanvasVisible();
    }

    @Override
    public void setupUIViewElements(Bundle bundle, View v) {
        super.setupUIViewElements(bundle, v);
    }

    @Override
    public void disableTempValues() {
        // Hides only the min and max labels; the scale bar itself stays visible.
        txtMaxTemp.setVisibility(View.GONE);
        txtMinTemp.setVisibility(View.GONE);
    }

    @Override
    public void enableTempValues() {
        txtMaxTemp.setVisibility(View.VISIBLE);
        txtMinTemp.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SketchOrientationHandler.landscapeHeadedTabGTC = false;
        if (DeviceUtils.isTablet(this)) {
            if (detailsSlideIn.getVisibility() == View.VISIBLE) {
                toggleOverview(true);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code, as in setDefaultOpacityForThermalImage and setDraftVisibility,
        // is skipped here. Only a user drag that changes draftAlpha marks the picture as modified:
        // progress 70 gives -0.3 and thus opacity 0.3.
        if (!fromUser) {
            return;
        }

        float f = valueToAlpha(progress);

        if (f != draftAlpha) {

            draftAlpha = f;
            onDraftVisibilityChanged(f);

            currentPictureModel.setModified(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onDraftVisibilityChanged(float alpha) {
        // Only negative draft alpha makes the thermal layer visible. Progress 0 (alpha -1.0)
        // gives opacity 1.0, and progress 100 gives opacity 0. The stored opacity
        // is therefore always in 0..1.
        alpha = Math.max(-alpha, 0);
        currentPictureModel.setOpacity(alpha);
        glmPicureThermalView.setAlpha(alpha);
    }

    @Override
    public void drawUpdatedThermalImage(Bitmap bitmap) {
        glmPicureThermalView.setImageBitmap(bitmap);
    }

    /**
     * Get the draft image visibility
     * Range is between -1 -> 1
     *
     * @return the draft image visibility
     */
    public float getDraftVisibility() {
        return draftAlpha;
    }

    /**
     * Set the draft image visibility
     * Range is between -1 -> 1
     */
    public void setDraftVisibility(float alpha) {

        float clamped = Range.clamp(alpha, -1.0F, 1.0F);  // clamp range between -1 -> 1

        if (clamped != draftAlpha) {

            draftAlpha = clamped;
            draftSlider.setProgress(alphaToValue(draftAlpha));
            currentPictureModel.setDraftVisibility(draftAlpha);
            onDraftVisibilityChanged(draftAlpha);
        }
    }

    /**
     * Converts SeekBar value to draftAlpha
     *
     * @param progress value to be converted
     */
    private static float valueToAlpha(int progress) {
        // Maps SeekBar progress to draft alpha with the zero point at 100. Progress 0 gives -1.0,
        // 40 gives -0.6 and 100 gives 0.0.
        return (progress - 100) / 100.0F;
    }

    /**
     * Converts draftAlpha to SeekBar progress
     * Range is between -1 -> 1
     *
     * @param alpha value to be converted
     */
    private static int alphaToValue(float alpha) {
        // Inverse of valueToAlpha: alpha -1.0 gives 0, alpha 0.0 gives 100. Alphas above 0.0
        // give progress above 100, which SeekBar.setProgress clamps to 100.
        return Math.round((alpha * 100.0F) + 100.0F);
    }

    /**
     * Resets the draft to scale 1 and offset 0 and sizes the container to the full display. The
     * measured sizes read here reflect the last layout pass; the pre-draw listeners in onCreate
     * record them again once the view is drawn. A null file hides the draft and clears its image.
     */
    private void onImportBackgroundImage(Uri selectedFile, float imageVisibility) {

        currentPictureModel.setDraftVisibility(imageVisibility);
        currentPictureModel.setDraftScale(1.0F);  // No scaling

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        setContainerWidth(size.x);
        setContainerHeight(size.y);
        currentPictureModel.setDraftOffset(0.0F, 0.0F);

        if (selectedFile != null) {

            draftView.setVisibility(View.VISIBLE);
            currentPictureModel.displayDraftImage(selectedFile.getPath(), draftView);

            glmPictureDrawView.setTranslation(currentPictureModel.getDraftScale(), 0.0F, 0.0F);
            setDraftViewTranslation(currentPictureModel.getDraftScale(), 0.0F, 0.0F);

            currentPictureModel.setDraftViewHeight(draftView.getMeasuredHeight());
            currentPictureModel.setDraftViewWidth(draftView.getMeasuredWidth());

        } else {
            draftView.setVisibility(View.GONE);
            draftView.setImageResource(0);
        }
    }

    /**
     * Derives the second file's path by replacing "X.JPG" with "Y.JPG", leaving the path unchanged
     * when there is no match. It reads metadata from that file on the calling thread and then
     * reopens it for decoding on the UI thread. The scaled bitmap is saved under the "Q.JPG" name
     * and imported as the draft with visibility 0.
     */
    private void loadImageFromAppGallery(final PictureModel pictureModel) {
        final String filename = pictureModel.getPathToPicture();
        String pathToThermalPicture = filename.replace("X.JPG", "Y.JPG");
        Uri uriRealImage = Uri.parse(pathToThermalPicture);
        InputStream dataStream2 = null;
        try {
            File file2 = new File(pathToThermalPicture);
            dataStream2 = new FileInputStream(file2);
            ThermalActivity.this.loadJFIFImageByteData2(dataStream2, pictureModel);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        setUriVGARealImage(uriRealImage);


        try {
            InputStream dataStream = null;
            try {
                File file = new File(pathToThermalPicture);
                dataStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // If the file could not be opened the stream is null, BitmapFactory.decodeStream
            // returns null, and nothing is imported or redrawn.
            final InputStream finalDataStream = dataStream;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap image = null;
                    image = BitmapFactory.decodeStream(finalDataStream);
                    if (finalDataStream != null) {
                        try {
                            finalDataStream.close();
                        } catch (Exception e) {
                            Log.e("Thermal Activity ", " Exception in closing the Input stream ", e);
                        }
                    }
                    if (image != null) {
                        // Scaling uses gtcMetaData from the first read, which can still be null
                        // when parsing failed.
                        Bitmap scaledBitmap = BitmapUtils.scaleBitmap(image, image.getWidth(), image.getHeight(), gtcMetaData);
                        if (scaledBitmap != null) {
                            String right = filename.replace("X.JPG", "Q.JPG");
                            File resultFile = new File(right);
                            BitmapUtils.saveBitmapAsImage(resultFile, scaledBitmap);
                            onImportBackgroundImage(Uri.parse(right), 0.0F);
                        }

                        // The overlay gets the picture model and is redrawn only when metadata was
                        // handed to it earlier.
                        if (thermalDrawingView != null && thermalDrawingView.getGtcThermalData() != null) {
                            thermalDrawingView.setPictureModel(currentPictureModel);
                            thermalDrawingView.invalidate();
                        }
                    }
                }
            });

        } catch (Exception e) {
            Log.e("Error creating Bitmap", "" + e.getMessage());
        }
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks, lets the parser extract and then
     * parse the metadata block for the picture's device, and shares the result with both views. It
     * closes the caller's stream in the finally block, and any parse failure only prints a stack
     * trace, leaving gtcMetaData as it was.
     */
    private void loadJFIFImageByteData2(InputStream dataStream, PictureModel model) {
        int nRead;
        byte[] bufferCompressed = new byte[1024];
        ByteArrayOutputStream bufferOutputStream = null;
        try {
            try {
                bufferOutputStream = new ByteArrayOutputStream();
                while ((nRead = dataStream.read(bufferCompressed)) != -1) {
                    bufferOutputStream.write(bufferCompressed, 0, nRead);
                }

                byte[] compressedJFIF = bufferOutputStream.toByteArray();
                IGTCMetaDataParser gtcMetaDataParser = new GTCMetaDataParserImpl();
                gtcMetaDataParser.setConnectedDevice(model.getDeviceName());
                byte[] metaDataBytes = gtcMetaDataParser.readMetaDataBytes(compressedJFIF);
                StringBuilder sb = new StringBuilder();
                for (byte b : metaDataBytes) {
                    sb.append(String.format("%02X ", b));
                }

                gtcMetaData = gtcMetaDataParser.parseMetaDataBytes(metaDataBytes);
                if (gtcMetaData != null) {
                    if (glmScaleImageView != null) {
                        glmScaleImageView.setGtcThermalData(gtcMetaData);
                    }
                    if (thermalDrawingView != null) {
                        thermalDrawingView.setGtcThermalData(gtcMetaData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {

            if (bufferOutputStream != null) {
                try {
                    bufferOutputStream.close();
                } catch (Exception ignored) {
                    Log.e("Thermal Activity ", " Exception in closing the Byte Array Output stream ", ignored);
                }
            }

            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Exception e) {
                    Log.e("Thermal Activity ", " Exception in closing the Input stream ", e);
                }
            }

        }
    }


    @Override
    protected void onDestroy() {
        if(thermalImageLoadingProgressDialog !=null && thermalImageLoadingProgressDialog.isShowing())
            thermalImageLoadingProgressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public File createJpegImage(Context context, String title) {
        final PictureModel pictureModel = currentPictureModel;
        String filename = pictureModel.getName();
        String pathToThermalPicture = pictureModel.getPathToPicture();
        File sourceThermalFile = new File(pathToThermalPicture);
        File fileVGA = new File(sourceThermalFile.getPath());

        Uri uriVGA = FileUtils.getFileURI(fileVGA);
        // Each call refills thermalExportUri, the thermal image first and the real image
        // second.
        thermalExportUri.clear();
        thermalExportUri.add(uriVGA);
        String pathToVGARealImage = filename.replace("X.JPG",
                "Y.JPG");
        File sourceFile = new File(pictureModel.getImagesFolder() + "/" + pathToVGARealImage);
        File fileRealImage = new File(sourceFile.getPath());
        Uri uri1 = FileUtils.getFileURI(fileRealImage);
        thermalExportUri.add(uri1);
        String thermalPlanName= (getPlan() != null && getPlan().getThermalName() != null && !getPlan().
                getThermalName().isEmpty()) ? getPlan().getThermalName() : getPlan().getName();
        if (uploadToProcore) {
            exportAsJpegToProcore(fileVGA.getPath());
        } else {
            exportAsJpeg(thermalExportUri, (currentProject.getName() +"_" +thermalPlanName));
        }

        // Export happens inside exportAsJpeg, or for Procore in exportAsJpegToProcore, which uploads
        // the thermal image alone. This method itself always returns null.
        return null;
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
        super.onSettingsChanged(settings);
        setTemparatureReferenceValue();
    }
}
