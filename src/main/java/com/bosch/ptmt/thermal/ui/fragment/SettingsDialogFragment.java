/*
 * Settings dialog with two modes, chosen by isExportSettingsScreen(): app settings (language,
 * unit, decimal places, wall thickness, several switches) and export settings (content checkboxes,
 * unit, decimals, own logo). onCreated binds the views, fills the adapters, shows one layout,
 * previews any stored logo and registers a receiver for logo import results. onActivityCreated
 * then calls restore() to load persisted AppSettings or ExportSettings into the widgets, and lays
 * any saved instance state over them. The save buttons copy widget state back through store() or
 * storeExportSettings(). The logo flow opens a camera or gallery chooser, hands the resulting file
 * to ExportLogoService, and updates the preview from the returned broadcast.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.AppLanguage;
import com.bosch.ptmt.thermal.enums.AppLanguageNA;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.service.project.ExportLogoService;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ApplicationSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.activity.CancelProjectPhotoActivity;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.fragment.dialog.AnalyticsConsentDialogFragment;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.MeasurementUnits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SettingsDialogFragment extends AbstractDialogFragment
        implements View.OnClickListener, TextWatcher, AdapterView.OnItemSelectedListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Argument key for the dialog title that newInstance puts into the arguments bundle.
     */
    private static final String KEY_TITLE = "title";
    /**
     * These three keys are written in onSaveInstanceState and read back in onActivityCreated to
     * keep unsaved spinner choices across recreation.
     */
    private static final String KEY_MEASUEREMENT_UNIT_SETTINGS = "measurementUnitSettings";
    private static final String KEY_SELECTED_LANGUAGE_SETTINGS = "languageSettings";
    private static final String KEY_DECIMAL_DIGITS_SETTINGS = "decimalDigitsSettings";
    /**
     * Filled and sorted in onCreated and used as the language spinner's backing list, so spinner
     * positions are indices into it in restore(), store() and onActivityCreated.
     */
    private final List<AppLanguage> languages = new ArrayList<>();
    private final List<AppLanguageNA> languagesna = new ArrayList<>();
    View dialog;
    private AppSettings appSettings;
    private Switch switchSnapToAngle;
    private Switch switchTemperatureUnit;
    private Switch switchChangeUsageDataLabel;
    private Spinner spinnerLanguage;
    private Spinner spinnerMeaurementUnit;
    private Spinner spinnerDecimals;
    private View unitSpacer;
    private TextView unitHint;
    /**
     * Last wall thickness in millimetres passed to setWallThicknessForUnit;
     * getWallThicknessInMilimeter returns it unchanged while the field still shows
     * wallThicknessStr.
     */
    private float wallThickness;
    /**
     * Formatted text last written into the wall thickness field; a mismatch with the field's
     * current text means the user typed a new value.
     */
    private String wallThicknessStr;
    private EditText editWallThickness;
    private CheckBox useOwnLogo;
    private CheckBox todoCheckbox;
    private CheckBox notesCheckbox;
    private CheckBox anglesCheckbox;
    private CheckBox selfMeasured;
    /**
     * One adapter serves both unit spinners, so a position means the same Unit in the app and
     * export screens.
     */
    private ArrayAdapter<Unit> unitsAdapter;
    private Switch switchShowThermoTemperatureLabels;
    private Switch switchSaveThermalImagesLabel;
    private Spinner spinnerExportSettingsMeaurementUnit;
    private Spinner spinnerExportSettingsDecimals;
    private Context mContext;
    private boolean shouldUseLogo = true;
    /**
     * Cache filled lazily by getExportSettings(); it stays null until an activity is attached.
     */
    private ExportSettings expSettings;
    /**
     * Language read from the settings in restore(); store() compares the spinner selection against
     * it to decide whether to restart the activity.
     */
    private AppLanguage originalLanguage;
    private AppLanguageNA originalLanguagena;
    private Boolean useOwnLogoCheck = false; // by default on the settings page.
    /**
     * Same ExportSettings object as getExportSettings() returns at onCreated time; the checkbox
     * click listeners persist local flags through it.
     */
    private ExportSettings localSettings;
    /**
     * True from the moment the image chooser is opened until onActivityResult runs.
     */
    private boolean cameraFlag = false;
    private ImageView showUploadLogo;
    private AnalyticsConsentDialogFragment mAnalyticsConsentDialogFragment;
    /**
     * True while a logo chooser result is pending; saved into instance state so a recreated
     * fragment can recover the temp.jpeg backup.
     */
    private boolean isNewPicIntentCalled;
    /**
     * Backup copy (temp.jpeg) of an existing Templogo.jpeg, made before the chooser opens so a
     * cancelled capture can put the old image back.
     */
    private File tempFile;
    /**
     * Image picked or captured for the logo; the export save button copies it to logo.jpeg.
     */
    private File mImageFile;
    /**
     * Handles the LOGO_IMPORT_OK and LOGO_IMPORT_ERROR actions that onCreated registers for.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LOGO_IMPORT_OK".equals(intent.getAction())) {
                // On success the result is read from cache-logo.jpeg; the bitmap is decoded only
                // to check that the file is a readable image, and if decoding returns null the UI
                // is left untouched.
                mImageFile = new File(FileUtils.getRootDataDir(getActivity()), "cache-logo.jpeg");
                Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.getPath());
                // The import worked, so the backup made before opening the chooser is no longer
                // needed.
                if(tempFile!=null)
                {
                    if(tempFile.exists())
                    {
                        tempFile.delete();
                    }
                }
                if (bitmap != null) {

                    if (mImageFile != null && mImageFile.exists()) {


                        // A valid cached logo enables and checks the own-logo box;
                        // shouldUseOwnLogo stays false here and is set to true only when the
                        // export save button is pressed.
                        ExportSettings exportSettings = getExportSettings();
                        showUploadLogo.setVisibility(View.VISIBLE);
                        showUploadLogo.setImageDrawable(null);
                        showUploadLogo.setImageURI(Uri.fromFile(mImageFile));
                        showUploadLogo.refreshDrawableState();
                        useOwnLogo.setEnabled(true);
                        useOwnLogo.setChecked(true);
                        useOwnLogoCheck = true;
                        exportSettings.setShouldUseOwnLogo(false);
                        exportSettings.setExportUseOwnLogo(true);
                    } else {
                        useOwnLogo.setChecked(false);
                        useOwnLogo.setEnabled(false);
                        useOwnLogoCheck = false;
                        showUploadLogo.setVisibility(View.GONE);
                    }
                }
            } else if ("LOGO_IMPORT_ERROR".equals(intent.getAction())) {
                // Import failure only shows a toast; checkbox and preview keep their previous
                // state.
                Toast.makeText(getActivity(), context.getResources().getString(R.string.import_picture_problem),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * These four mirror the export checkboxes; restore() and storeExportSettings() write them and
     * then copy them into ExportSettings.
     */
    private Boolean notescheck = false;
    private Boolean todocheck = false;
    private Boolean anglesCheck = false;
    private Boolean measuredAngles = false;
    /**
     * Export-screen unit and decimal choices, updated by onItemSelected, saved into instance state
     * and written as local export settings when the export screen is recreated.
     */
    private int selectedDecimalPosition;
    private Unit selectedUnit;
    /**
     * Set only on the instance whose export row was tapped, just after that instance dismisses
     * itself.
     */
    private boolean isExportSettings = false;

    /**
     * Puts the title and layout id into the arguments and keeps the given context until onAttach
     * replaces it; callers choose the mode with setExportSettingsScreen before show().
     */
    public static SettingsDialogFragment newInstance(Context context) {
        SettingsDialogFragment fragment = new SettingsDialogFragment();
        Bundle args = new Bundle();
        String title = context.getResources().getString(R.string.settings);
        args.putString(KEY_TITLE, title);
        args.putInt("content", R.layout.fragment_dialog_settings);
        fragment.mContext = context;
        fragment.setIsSettingsScreen(true);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isExportSettings() {
        return isExportSettings;
    }

    private void setIsExportSettings(boolean exportSettings) {
        isExportSettings = exportSettings;
    }

    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit of the wall thickness field updates the spacer text and unit label to match
        // the currently selected unit.
        final Unit unit = getUnit();
        setWallThicknessUnitHint(unit);
    }

    @Override
    public void onClick(View v) {

        // Clearing focus fires the field's focus listener, which hides the soft keyboard before
        // any button action.
        editWallThickness.clearFocus();
        switch (v.getId()) {
            case R.id.settings_button_save:
                // store() runs before dismiss() because it uses getActivity() and getResources(),
                // and may restart the activity.
                store();
                dismiss();
                break;
            case R.id.button_cancel:
                dismiss();
                break;
            case R.id.button_export_global_save:
                // Destination of the permanent logo, logo.jpeg in the root data directory.
                File logoFile = new File(FileUtils.getRootDataDir(getActivity()), "logo.jpeg");

                // Parent directories and an empty file are created only when a new image exists
                // and no logo file is there yet.
                if (mImageFile != null && !logoFile.exists()) {
                    logoFile.getParentFile().mkdirs();
                    try {
                        logoFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The chosen image overwrites logo.jpeg; a copy failure is logged and the save
                // continues.
                if (mImageFile != null) {
                    File savefile = new File(logoFile.getAbsolutePath());
                    try {
                        FileUtils.copyFile(mImageFile, savefile);

                    } catch (IOException e) {
                        Log.e("SettingsDialogFragment","Error in copying files ", e);
                    }
                }
                // The cached preview is removed after the copy so that, on reopening, onCreated
                // previews logo.jpeg.
                File f = new File(FileUtils.getDataDir(mContext).toString(), "cache-logo.jpeg");
                BitmapUtils.deleteImageFiles(f);
                // Marks the own logo as usable and persists the checkbox, decimal and unit choices
                // through storeExportSettings().
                getExportSettings().setShouldUseOwnLogo(true);
                storeExportSettings();
                appSettings.setExportSettingsChanged(true);
                dismiss();
                // After saving, the dialog reopens as a new instance in app-settings mode.
                SettingsDialogFragment exportglobal = SettingsDialogFragment
                        .newInstance(getActivity());
                String dialogTagg = SettingsDialogFragment.class.getName();
                exportglobal.setExportSettingsScreen(false);
                exportglobal.show(getFragmentManager(), dialogTagg);

                break;
            case R.id.export_global_logo_upload:
                // Templogo.jpeg in the root data directory is the camera output target; the
                // directory is created if it is missing.
                File downloadsDir = FileUtils
                        .getRootDataDir(getActivity());
                File temporaryLogoFile;
                if (downloadsDir.exists()) {
                    temporaryLogoFile = new File(downloadsDir, "Templogo.jpeg");
                } else {
                    downloadsDir.mkdir();
                    temporaryLogoFile = new File(downloadsDir, "Templogo.jpeg");
                }

                // If a previous Templogo.jpeg exists it is first copied to temp.jpeg, so
                // onActivityResult can restore it when the capture is cancelled.
                tempFile = new File(downloadsDir, "temp.jpeg");
                if (temporaryLogoFile.exists()) {
                    try {
                        tempFile
                                .createNewFile();
                        FileUtils.copyFile(temporaryLogoFile, tempFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                openImportImageIntent(Uri.fromFile(temporaryLogoFile),
                        R.string.import_logo);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a chooser whose main entry is a JPEG gallery picker. CancelProjectPhotoActivity is
     * added first, then one explicit ACTION_IMAGE_CAPTURE intent for each camera activity found,
     * each told to write to defaultFilePath. Request code 100 is what onActivityResult matches.
     */
    private void openImportImageIntent(Uri defaultFilePath, int textId) {
        cameraFlag = true;
        Intent getCameraImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> cameraIntents = getActivity().getPackageManager().queryIntentActivities(
                getCameraImage, 0);
        List<Intent> allIntents = new ArrayList<>();
        Intent launcherintent = new Intent(getActivity(), CancelProjectPhotoActivity.class);
        allIntents.add(launcherintent);

        for (ResolveInfo res : cameraIntents) {
            String packageName = res.activityInfo.packageName;
            Intent updatedCameraIntent = new Intent(getCameraImage);
            updatedCameraIntent.setComponent(new ComponentName(res.activityInfo.packageName,
                    res.activityInfo.name));
            updatedCameraIntent.setPackage(packageName);
            updatedCameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            updatedCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, defaultFilePath);
            allIntents.add(updatedCameraIntent);
        }
        Intent pickIntent = null;
        // Before KitKat the picker uses GET_CONTENT; from KitKat on it picks from the external
        // images collection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("image/jpeg");
        } else {
            pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/jpeg");
        }

        // set intents and start the activity
        Intent intent = Intent.createChooser(pickIntent, getString(textId));

        // EXTRA_INITIAL_INTENTS needs a Parcelable array, so the list is converted with a presized
        // array.
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));
        isNewPicIntentCalled = true;
        startActivityForResult(intent, 100);
    }

    /**
     * Passes the image path to ExportLogoService as the PICTURE_PATH extra; the outcome arrives
     * later through mReceiver.
     */
    private void importLogo(String filePath) {
        Intent serviceIntent = new Intent(getActivity(), ExportLogoService.class);
        serviceIntent.putExtra("PICTURE_PATH", filePath);
        getActivity().startService(serviceIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Tells camera from gallery results: no data intent, or data with no action and no URI,
        // counts as camera; a non-null action counts as camera only if it is ACTION_IMAGE_CAPTURE.
        // A gallery pick returning a content URI with no action therefore takes the
        // chooseImageFromGallery path.
        cameraFlag = false;
        Boolean isCamera = false;
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            isNewPicIntentCalled = false;
            if (data != null) {
                String action = data.getAction();
                if (action == null) {
                    isCamera = (data.getData() == null);

                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            } else {
                isCamera = true;
            }

            if (isCamera) {
                // mImageFile is pointed at Templogo.jpeg under the data dir, where the camera wrote
                // the new picture.
                File dir = new File(FileUtils.getDataDir(mContext).toString());
                if (!dir.exists()) {
                    dir.mkdir();
                }
                mImageFile = new File(dir, "Templogo.jpeg");

            } else {
                mImageFile = FileUtils.chooseImageFromGallery(getActivity(), data, "Templogo.jpeg");
            }
            // Only a non-empty path is imported; the backup is deleted because the new image
            // replaces it.
            if (mImageFile != null && mImageFile.toString() != null && mImageFile.toString().length() > 0) {
                if(tempFile!=null && tempFile.exists())
                {
                    tempFile.delete();
                }
                importLogo(mImageFile.toString());
            }
        } else {
            // For any other request code or a non-OK result, an existing backup is copied back to
            // Templogo.jpeg and imported again, so the earlier logo is kept.
            if (tempFile != null && tempFile.exists()) {
                File downloadsDir = FileUtils
                        .getRootDataDir(getActivity());
                File temporaryLogoFile;
                if (downloadsDir.exists()) {
                    temporaryLogoFile = new File(downloadsDir, "Templogo.jpeg");
                } else {
                    downloadsDir.mkdir();
                    temporaryLogoFile = new File(downloadsDir, "Templogo.jpeg");
                }
                try {

                    FileUtils.copyFile(tempFile, temporaryLogoFile);
                    importLogo(temporaryLogoFile.toString());
                    tempFile.delete();
                    isNewPicIntentCalled = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With no unit selected the hint falls back to millimetres.
        setWallThicknessUnitHint(Unit.mm);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The thickness is read while the text still matches wallThicknessStr, so the stored
        // millimetre value is used regardless of the new unit, then reformatted for that unit.
        // Example: 240 mm shown, user picks another unit, and 240 mm is converted into the new
        // unit's text.
        if (parent == spinnerMeaurementUnit) {
            float mm = getWallThicknessInMilimeter();
            final Unit unit = unitsAdapter.getItem(position);

            if (unit != null) {
                // Fractional-inch units disable the decimals spinner.
                if (unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin)) {
                    spinnerDecimals.setEnabled(false);
                } else {
                    spinnerDecimals.setEnabled(true);
                }
            }

            setWallThicknessForUnit(mm, unit);
            int decimalPlaces = getDecimalPlaces();
            // Decimals are clamped to the unit's maximum and the adapter is rebuilt with 0..max.
            // Example: 3 places selected and a unit allowing 1 gives entries "0" and "1" with
            // position 1 selected.
            decimalPlaces = Math.min(unit.getMaxDecimalPlaces(), decimalPlaces);
            spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
            spinnerDecimals.setSelection(decimalPlaces);
        } else if (parent == spinnerDecimals) {
            float mm = getWallThicknessInMilimeter();
            setWallThicknessForUnit(mm, getUnit());
        } else if (parent == spinnerExportSettingsMeaurementUnit) {
            float mm = getWallThicknessInMilimeter();
            final Unit unit = unitsAdapter.getItem(position);
            if (unit != null) {
                if (unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin)) {
                    spinnerExportSettingsDecimals.setEnabled(false);
                } else {
                    spinnerExportSettingsDecimals.setEnabled(true);
                }
            }
            setWallThicknessForUnit(mm, unit);
            int decimalPlaces = spinnerExportSettingsDecimals.getSelectedItemPosition();
            decimalPlaces = Math.min(unit.getMaxDecimalPlaces(), decimalPlaces);
            spinnerExportSettingsDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
            spinnerExportSettingsDecimals.setSelection(decimalPlaces);
            selectedUnit = unit;
        } else if (parent == spinnerExportSettingsDecimals) {
            float mm = getWallThicknessInMilimeter();
            setWallThicknessForUnit(mm, getUnit());
            selectedDecimalPosition = spinnerExportSettingsDecimals.getSelectedItemPosition();

        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    private int getDecimalPlaces() {
        return spinnerDecimals.getSelectedItemPosition();
    }

    /**
     * Returns string entries "0" through maximumDigits, so a position equals a digit count; for
     * example 2 gives "0", "1", "2".
     */
    private SpinnerAdapter getDecimalsAdapter(int maximumDigits) {
        final List<String> digits = new ArrayList<>();
        for (int digit = 0; digit <= maximumDigits; digit++) {
            digits.add(String.valueOf(digit));
        }
        final ArrayAdapter<String> decimalsAdapter =
                new ArrayAdapter<>(mContext, R.layout.simple_spinner_item_modified, digits);
        decimalsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return decimalsAdapter;
    }

    /**
     * Uses the unit spinner's selection; with no selection (position -1) it parses the default
     * from ApplicationSettings.UNIT_KEY.
     */
    private Unit getUnit() {
        int selectedPos = spinnerMeaurementUnit.getSelectedItemPosition();
        if (selectedPos >= 0) {
            return unitsAdapter.getItem(selectedPos);
        } else {
            return Unit.parseName(ApplicationSettings.UNIT_KEY.getStringDefault());
        }
    }

    /**
     * Uses the stored millimetre value unless the user edited the text; otherwise parses the text
     * and divides by the unit factor. The result is clamped to 10..1000 and written back into the
     * field, so 2000 becomes 1000 and 3 becomes 10, and the next call sees matching text.
     */
    private float getWallThicknessInMilimeter() {
        final String wt = editWallThickness.getText()
                .toString();
        float wallTickness = this.wallThickness;
        if (!wt.equals(wallThicknessStr)) {
            final double value = JsonUtils.getFloat(wt);
            wallTickness = (float) (value / AppSettings.getUnitFactor(getUnit()));
        }
        final int maxM = 1000;
        final int minMm = 10;

        if (wallTickness > maxM || wallTickness < minMm) {
            wallTickness = Math.max(minMm, Math.min(wallTickness, maxM));
            setWallThicknessForUnit(wallTickness, getUnit());
        }
        return wallTickness;
    }

    /**
     * App mode loads widgets from AppSettings; export mode loads from ExportSettings, using the
     * global flags or the local ones depending on isLocalExportSettings().
     */
    private void restore() {

        if (!isExportSettingsScreen()) {
            if (appSettings != null) {

                // Kept so store() can detect a language change.
                final AppLanguage language = AppLanguage.fromString(appSettings.getLanguageKey());
                originalLanguage = language;

                if (language != null) {
                    final int languageIndex = languages.indexOf(language);
                    if (languageIndex > -1) {
                        spinnerLanguage.setSelection(languageIndex);
                    }
                }

                final Unit unit = appSettings.getUnit();
                if (unit != null) {
                    final int unitIndex = unitsAdapter.getPosition(unit);
                    if (unitIndex > -1) {
                        spinnerMeaurementUnit.setSelection(unitIndex);
                    }
                }

                // Wall thickness is set before the decimals adapter is rebuilt, so the hint and
                // text use the restored unit.
                setWallThicknessForUnit(appSettings.getWallThickness(), unit);

                // Stored decimals are clamped to what the restored unit allows before they are
                // selected.
                int decimalPlaces = appSettings.getDecimalPlaces();
                decimalPlaces = Math.min(unit.getMaxDecimalPlaces(), decimalPlaces);
                spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
                spinnerDecimals.setSelection(decimalPlaces);

                switchSnapToAngle.setChecked(appSettings
                        .isSnapToAngle());

                switchTemperatureUnit.setChecked(appSettings
                        .isSwapTemperatureUnit());
                switchShowThermoTemperatureLabels.setChecked(appSettings
                        .isShowThermoTemperatureLabels());

                switchSaveThermalImagesLabel.setChecked(
                        appSettings.isShowGtcLabel());
                switchChangeUsageDataLabel.setChecked(
                        appSettings.isChangeUsageDatalabel());
            }
        } else {
            final ExportSettings settings = getExportSettings();
            if (settings != null) {


                // Global export branch: each checkbox and its mirror field take the saved flag,
                // and the mirrors are then written back into the settings object in memory,
                // without store().
                if (!settings.isLocalExportSettings()) {
                    if (notesCheckbox != null) {
                        if (settings.isExportNotes()) {
                            notesCheckbox.setChecked(true);
                            notescheck = true;
                        } else {
                            notesCheckbox.setChecked(false);
                            notescheck = false;
                        }
                    }
                    if (todoCheckbox != null) {
                        if (settings.isExportTodos()) {
                            todoCheckbox.setChecked(true);
                            todocheck = true;
                        } else {
                            todoCheckbox.setChecked(false);
                            todocheck = false;
                        }
                    }

                    if (selfMeasured != null) {
                        if (settings.isExportOnlySelfMeasured()) {
                            selfMeasured.setChecked(true);
                            measuredAngles = true;
                        } else {
                            selfMeasured.setChecked(false);
                            measuredAngles = false;
                        }
                    }

                    if (anglesCheckbox != null) {
                        if (settings.isExportAngles()) {
                            anglesCheckbox.setChecked(true);
                            anglesCheck = true;
                        } else {
                            anglesCheckbox.setChecked(false);
                            anglesCheck = false;
                        }
                    }

                    // Own logo stays checked only if the flag is set and either cache-logo.jpeg or
                    // logo.jpeg exists in the data directory.
                    File dir = new File(FileUtils.getDataDir(mContext).toString());
                    File file = new File(dir, "logo.jpeg");
                    File f = new File(dir, "cache-logo.jpeg");
                    if (useOwnLogo != null) {
                        if (settings.isExportUseOwnLogo() && (f.exists() || file.exists())) {
                            useOwnLogo.setChecked(true);
                            useOwnLogoCheck = true;
                        } else {
                            useOwnLogo.setChecked(false);
                            useOwnLogoCheck = false;
                        }
                    }
                    settings.setExportNotes(notescheck);
                    settings.setExportTodos(todocheck);
                    settings.setExportAngles(anglesCheck);
                    settings.setExportOnlySelfMeasured(measuredAngles);
                    settings.setExportUseOwnLogo(useOwnLogoCheck);

                    Unit unit;
                    // Once export settings have been saved, their own unit is used; before that
                    // the app unit is the default.
                    if (settings.isSettingsModified()) {
                        unit = settings.getUnit();
                    } else {
                        unit = appSettings.getUnit();
                    }

                    if (unit != null) {
                        final int unitIndex = unitsAdapter.getPosition(unit);
                        if (unitIndex > -1) {
                            spinnerExportSettingsMeaurementUnit.setSelection(unitIndex);
                        }
                    }
                    int decimalPlaces;
                    if (settings.isSettingsModified()) {
                        // Decimals are capped at 4 here, while the adapter size comes from the
                        // unit's maximum.
                        decimalPlaces = Math.min(4, settings.getDecimalPlaces());
                    } else {
                        decimalPlaces = Math.min(4, appSettings.getDecimalPlaces());
                    }
                    spinnerExportSettingsDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
                    spinnerExportSettingsDecimals.setSelection(decimalPlaces);
                } else {
                    // Local branch: checkboxes take the local flags that the click listeners in
                    // onCreated persist.
                    if (notesCheckbox != null) {
                        notesCheckbox.setChecked(settings.isLocalSettingsNotes());
                    }
                    if (todoCheckbox != null) {
                        todoCheckbox.setChecked(settings.isLocalSettingsTodos());
                    }
                    if (selfMeasured != null) {
                        selfMeasured.setChecked(settings.isLocalSettingsSelfMeasured());
                    }
                    if (anglesCheckbox != null) {
                        anglesCheckbox.setChecked(settings.isLocalSettingsAngles());
                    }

                    Unit unit;
                    // When settings were modified the two units are compared, and either way the
                    // spinner ends up with the value of getLocalSettingsUnit().
                    if (settings.isSettingsModified()) {
                        unit = settings.getUnit();
                        final Unit localSettingsUnit = settings.getLocalSettingsUnit();
                        if (!unit.equals(localSettingsUnit)) {
                            unit = settings.getLocalSettingsUnit();
                        }
                    } else {
                        unit = appSettings.getUnit();
                    }


                    if (unit != null) {
                        final int unitIndex = unitsAdapter.getPosition(unit);
                        if (unitIndex > -1) {
                            spinnerExportSettingsMeaurementUnit.setSelection(unitIndex);
                        }
                    }

                    int decimalPlaces = Math.min(4,
                            settings.getLocalSettingsDecimalPlaces());

                    // -1 means no local decimal count is stored, so the export or app value is
                    // used, capped at 4.
                    if (decimalPlaces == -1) {
                        if (settings.isSettingsModified()) {
                            decimalPlaces = Math.min(4,
                                    settings.getDecimalPlaces());
                        } else {
                            decimalPlaces = Math.min(4,
                                    appSettings.getDecimalPlaces());

                        }
                    }

                    spinnerExportSettingsDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
                    spinnerExportSettingsDecimals.setSelection(decimalPlaces);
                }
            }
        }
    }

    /**
     * Copies checkbox, decimal and unit widgets into ExportSettings and the mirror fields;
     * decimals are written only for a real selection (not -1) and the unit only if non-null. The
     * settings are then marked modified and global rather than local before being persisted.
     */
    private void storeExportSettings() {
        final ExportSettings settings = getExportSettings();
        if (settings != null) {
            notescheck = notesCheckbox.isChecked();
            todocheck = todoCheckbox.isChecked();
            anglesCheck = anglesCheckbox.isChecked();
            measuredAngles = selfMeasured.isChecked();
            useOwnLogoCheck = useOwnLogo.isChecked();
            settings.setExportNotes(notescheck);
            settings.setExportTodos(todocheck);
            settings.setExportAngles(anglesCheck);
            settings.setExportOnlySelfMeasured(measuredAngles);
            settings.setExportUseOwnLogo(useOwnLogoCheck);

            final int decimalPlaces = spinnerExportSettingsDecimals.getSelectedItemPosition();
            if (decimalPlaces >= 0) {
                settings.setDecimalPlaces(decimalPlaces);
            }

            final Unit unit = (Unit) spinnerExportSettingsMeaurementUnit.getSelectedItem();
            if (unit != null) {
                settings.setUnit(unit);
            }

            settings.setSettingsModified(true);
            settings.setLocalExportSettings(false);
            settings.store();
        }
    }

    /**
     * Loads the export settings once and caches them; returns null if called before an activity is
     * attached and nothing is cached.
     */
    private ExportSettings getExportSettings() {
        if (expSettings == null) {
            if (getActivity() != null) {
                expSettings = ThermalApp.getSettingsManager(getActivity())
                        .getExportSettings();
            }
        }
        return expSettings;
    }

    /**
     * wallThicknessStr is assigned before setText, so afterTextChanged and later
     * getWallThicknessInMilimeter calls see matching text and keep the exact millimetre value.
     */
    private void setWallThicknessForUnit(float wallThicknessMillimeters, Unit unit) {
        final Locale locale = Locale.getDefault();
        wallThickness = wallThicknessMillimeters;
        wallThicknessStr = AppSettings.getFormattedUnitValue(locale, wallThicknessMillimeters, unit,
                5, false);
        editWallThickness.setText(wallThicknessStr);
        setWallThicknessUnitHint(unit);
    }

    /**
     * The spacer shows two spaces followed by the field's text, and the hint shows the unit's enum
     * name.
     */
    private void setWallThicknessUnitHint(Unit unit) {
        unitHint.setVisibility(View.VISIBLE);
        ((TextView) unitSpacer).setText("  " + editWallThickness.getText());
        unitHint.setText(unit.name());
    }

    /**
     * Persists every app-setting widget; the wall thickness goes through
     * getWallThicknessInMilimeter, so out-of-range input is clamped before saving.
     */
    private void store() {
        if (appSettings != null) {

            appSettings.setDecimalPlaces(getDecimalPlaces());

            final Unit unit = (Unit) spinnerMeaurementUnit.getSelectedItem();
            if (unit != null) {
                appSettings.setUnit(unit);
            }
            appSettings.setWallThickness(getWallThicknessInMilimeter());

            appSettings.setSnapToAngle(switchSnapToAngle.isChecked());
            appSettings.setTemperatureUnit(switchTemperatureUnit.isChecked());

            appSettings.setShowThermoTemperatureLabels(
                    switchShowThermoTemperatureLabels.isChecked());

            appSettings.setGtclabel(
                    switchSaveThermalImagesLabel.isChecked());

            appSettings.setChangeUsageDatalabel(
                    switchChangeUsageDataLabel.isChecked());

            String locales = null;
            // Either branch stores the enum name of the selected language; the last list entry is
            // read by index.
            if (spinnerLanguage.getSelectedItemPosition() == languages.size() - 1) {

                locales = languages.get(languages.size() - 1).name();
            } else {
                final AppLanguage language = (AppLanguage) spinnerLanguage.getSelectedItem();
                locales = language.name();
            }


            if (locales != null) {
                appSettings.setLanguageKey(locales);
            } else {
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            }

            // A language different from the one restored relaunches MainActivity with CLEAR_TOP
            // and finishes the current activity.
            if (!spinnerLanguage.getSelectedItem().equals(originalLanguage)) {
                restartActivity(getActivity());
                getActivity().finish();
            }

            // With a Japanese default locale the temperature unit is always saved as false,
            // matching onCreated hiding that row.
            if (Locale.getDefault().getLanguage().equals("ja")) {
                appSettings.setTemperatureUnit(false);
            }
        }
    }

    /**
     * Binds views and listeners and builds the adapters; widget values are set later by restore()
     * in onActivityCreated, after all adapters exist.
     */
    @Override
    void onCreated() {
        final Window window = getDialog().getWindow();
        // The dialog window has no title feature and a transparent background.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
        spinnerLanguage = (Spinner) findViewById(R.id.spinner_language);
        spinnerLanguage.setOnItemSelectedListener(this);
        spinnerLanguage.setOnTouchListener(this);
        spinnerMeaurementUnit = (Spinner) findViewById(R.id.spinner_unit);
        spinnerMeaurementUnit.setOnItemSelectedListener(this);
        spinnerMeaurementUnit.setOnTouchListener(this);
        spinnerDecimals = (Spinner) findViewById(R.id.spinner_decimal);
        spinnerDecimals.setOnItemSelectedListener(this);
        spinnerDecimals.setOnTouchListener(this);
        editWallThickness = (EditText) findViewById(R.id.edittext_wall_thickness);
        editWallThickness.addTextChangedListener(this);
        unitSpacer = findViewById(R.id.spacer_wall_thickness);
        unitHint = (TextView) findViewById(R.id.hint_wall_thickness);

        switchSnapToAngle = (Switch) findViewById(R.id.switch_angle);

        switchSnapToAngle.setOnClickListener(this);
        switchSnapToAngle.setOnCheckedChangeListener(this);

        editWallThickness.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.getId() == R.id.edittext_wall_thickness) {
                    if (!hasFocus) {
                        closeKeyboard(v);
                    }
                }
            }
        });
        switchTemperatureUnit = (Switch) findViewById(R.id.switch_temperature_unit);
        // The temperature switch labels come from MeasurementUnits entries 1 (on) and 0 (off).
        switchTemperatureUnit.setTextOn(MeasurementUnits.getUnit(1));
        switchTemperatureUnit.setTextOff(MeasurementUnits.getUnit(0));
        switchTemperatureUnit.setOnClickListener(this);
        switchTemperatureUnit.setOnCheckedChangeListener(this);

        switchShowThermoTemperatureLabels = (Switch) findViewById(R.id.show_temperature_lable_switch);
        switchShowThermoTemperatureLabels.setOnClickListener(this);
        switchShowThermoTemperatureLabels.setOnCheckedChangeListener(this);

        switchSaveThermalImagesLabel = (Switch) findViewById(R.id.switch_gtc);
        switchSaveThermalImagesLabel.setOnClickListener(this);
        switchSaveThermalImagesLabel.setOnCheckedChangeListener(this);

        switchChangeUsageDataLabel = (Switch) findViewById(R.id.switch_change_usage_data);
        switchChangeUsageDataLabel.setOnClickListener(this);
        switchChangeUsageDataLabel.setOnCheckedChangeListener(this);

        findViewById(R.id.settings_button_save).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);

        TableRow temperatureRow = (TableRow) findViewById(R.id.temperature_row);
        TableRow showLabelsTableRow = (TableRow) findViewById(R.id.tblRowShowLabels);

        TableRow gtcRow = (TableRow) findViewById(R.id.gtc_row);

        showUploadLogo = (ImageView) findViewById(R.id.own_logo_use);

        // Each language is localized with the app's stored locale and the list is sorted by
        // AppLanguage's natural order.
        for (AppLanguage language : AppLanguage.values()) {
            languages.add(language.setContext(getActivity(), appSettings.getLocale()));
        }
        Collections.sort(languages);
        final ArrayAdapter<AppLanguage> languageAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.simple_spinner_item_modified, languages);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLanguage.setAdapter(languageAdapter);

        if (Locale.getDefault().getLanguage().equals("ja")) {
            temperatureRow.setVisibility(View.GONE);
        }

        final TableLayout settingsLayout = (TableLayout) findViewById(R.id.tableSettingsLayout);
        RelativeLayout rlSettingsLayout = (RelativeLayout) findViewById(R.id.rlSettingsLayout);
        LinearLayout exportGlobalSettingsLayout = (LinearLayout) findViewById(R.id.dialog_content_export_settings);

        // Export widgets are looked up inside the export layout container.
        notesCheckbox = (CheckBox) exportGlobalSettingsLayout.findViewById(R.id.export_global_notes_checkbox);
        todoCheckbox = (CheckBox) exportGlobalSettingsLayout.findViewById(R.id.export_global_todo_checkbox);
        anglesCheckbox = (CheckBox) exportGlobalSettingsLayout.findViewById(R.id.export_global_angles_checkbox);
        selfMeasured = (CheckBox) exportGlobalSettingsLayout.findViewById(R.id.export_global_self_measured_checkbox);

        Button exportGlobalSave = (Button) exportGlobalSettingsLayout.findViewById(R.id.button_export_global_save);

        exportGlobalSave.setOnClickListener(this);

        Button uploadLogo = (Button) exportGlobalSettingsLayout.findViewById(R.id.export_global_logo_upload);
        uploadLogo.setOnClickListener(this);
        useOwnLogo = (CheckBox) exportGlobalSettingsLayout.findViewById(R.id.use_logo);

        useOwnLogo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shouldUseLogo = isChecked;
            }
        });

        localSettings = getExportSettings();


        // These click listeners persist local flags at once, without the save button, for
        // restore()'s local branch to read.
        notesCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                localSettings.setLocalSettingsNotes(notesCheckbox.isChecked());
                localSettings.store();
            }
        });

        todoCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                localSettings.setLocalSettingsTodos(todoCheckbox.isChecked());
                localSettings.store();

            }
        });

        anglesCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                localSettings.setLocalSettingsAngles(anglesCheckbox.isChecked());
                localSettings.store();
            }
        });

        selfMeasured.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                localSettings.setLocalSettingsSelfMeasured(selfMeasured.isChecked());
                localSettings.store();
            }
        });


        // Tapping the export row dismisses this dialog and shows a new instance in export mode.
        RelativeLayout exportSettingsLayout = (RelativeLayout) findViewById(R.id.export_global_settings_layout);

        exportSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsDialogFragment.this.dismiss();
                final SettingsDialogFragment fragment = SettingsDialogFragment
                        .newInstance(getActivity());
                final String dialogTag = SettingsDialogFragment.class.getName();
                fragment.setExportSettingsScreen(true);
                fragment.show(getFragmentManager(), dialogTag);
                setIsExportSettings(true);
            }
        });


        // The usage data row swaps this dialog for the analytics consent dialog.
        final RelativeLayout usageDataLayout = (RelativeLayout) findViewById(R.id.usage_data_settings_layout);
        usageDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SettingsDialogFragment.this.dismiss();
                final AnalyticsConsentDialogFragment dialog = AnalyticsConsentDialogFragment.newInstance(
                        getActivity());
                final String dialogTag = AnalyticsConsentDialogFragment.class.getName();
                dialog.show(getFragmentManager(), dialogTag);

            }
        });

        List<Unit> unitList = new ArrayList<>(Arrays.asList(Unit.values(getActivity())));
        unitsAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.simple_spinner_item_modified, unitList);
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMeaurementUnit.setAdapter(unitsAdapter);
        spinnerExportSettingsMeaurementUnit = (Spinner) exportGlobalSettingsLayout.findViewById(R.id.spinner_unit_settings);
        spinnerExportSettingsMeaurementUnit.setOnItemSelectedListener(this);
        spinnerExportSettingsMeaurementUnit.setAdapter(unitsAdapter);
        spinnerExportSettingsDecimals = (Spinner) exportGlobalSettingsLayout.findViewById(R.id.spinner_decimal_settings);
        spinnerExportSettingsDecimals.setOnItemSelectedListener(this);
        // The visible display frame sizes the export dialog to 90% in each direction, for example
        // 1080x1920 gives 972x1728.
        final Rect rectangle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);


        if (isExportSettingsScreen()) {
            settingsLayout.setVisibility(View.GONE);
            rlSettingsLayout.setVisibility(View.GONE);
            exportGlobalSettingsLayout.setVisibility(View.VISIBLE);
            getDialog().getWindow().setLayout((int) (rectangle.width() * 0.90f), (int) (rectangle.height() * 0.90f));
        } else {
            settingsLayout.setVisibility(View.VISIBLE);
            rlSettingsLayout.setVisibility(View.VISIBLE);
            exportGlobalSettingsLayout.setVisibility(View.GONE);

        }

        // The preview prefers cache-logo.jpeg over logo.jpeg; with neither file the checkbox is
        // disabled and the export flag is cleared in memory.
        File dir = new File(FileUtils.getDataDir(mContext).toString());
        File logofile = new File(dir, "logo.jpeg");
        File f = new File(dir, "cache-logo.jpeg");


        final ExportSettings exportSettings = getExportSettings();
        if (f.exists()) {
            showUploadLogo.setVisibility(View.VISIBLE);
            showUploadLogo.setImageDrawable(null);
            showUploadLogo.setImageURI(Uri.fromFile(f));
            useOwnLogo.setEnabled(true);
        } else if (logofile.exists()) {
            showUploadLogo.setVisibility(View.VISIBLE);
            showUploadLogo.setImageDrawable(null);
            showUploadLogo.setImageURI(Uri.fromFile(logofile));
            useOwnLogo.setEnabled(true);
        } else {
            useOwnLogo.setChecked(false);
            useOwnLogo.setEnabled(false);
            useOwnLogoCheck = false;
            exportSettings.setExportUseOwnLogo(useOwnLogoCheck);
            showUploadLogo.setVisibility(View.GONE);
        }

        // The same receiver is registered for both actions; onDestroy unregisters it.
        getActivity().registerReceiver(mReceiver, new IntentFilter("LOGO_IMPORT_ERROR"));
        getActivity().registerReceiver(mReceiver, new IntentFilter("LOGO_IMPORT_OK"));
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreated.
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    private void closeKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Restarts MainActivity with CLEAR_TOP and no animation; store() finishes the current activity
     * afterwards.
     */
    private void restartActivity(Activity activity) {
        final Intent intent = new Intent(activity, MainActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(intent);
    }

    /**
     * Replaces the context given to newInstance with the attached activity's base context.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setIsSettingsScreen(true);
        mContext = activity.getBaseContext();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (spinnerLanguage != null) {
            outState.putString(KEY_SELECTED_LANGUAGE_SETTINGS,
                    ((AppLanguage) spinnerLanguage.getSelectedItem()).name());
        }
        if (spinnerMeaurementUnit != null) {
            outState.putString(KEY_MEASUEREMENT_UNIT_SETTINGS,
                    spinnerMeaurementUnit.getSelectedItem().toString());
        }
        if (spinnerDecimals != null) {
            outState.putInt(KEY_DECIMAL_DIGITS_SETTINGS, spinnerDecimals.getSelectedItemPosition());
        }
        // The pending-chooser flag is saved only when true; onActivityCreated reads it with a
        // false default.
        if (isNewPicIntentCalled) {
            outState.putBoolean("IS_PIC_LOGO_IMPORT_CALLED", isNewPicIntentCalled);
        }
        // The mode and export selections are saved so a recreated export screen can be rebuilt.
        outState.putBoolean("IS_EXPORT_SETTINGS_SCREEN", isExportSettingsScreen());
        outState.putSerializable("SELECTED_UNIT", selectedUnit);
        outState.putInt("SELECTED_DECIMAL", selectedDecimalPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restore() runs first so that saved instance values overwrite the persisted ones with the
        // user's unsaved choices.
        restore();
        if (savedInstanceState != null) {
            if (savedInstanceState.getString(KEY_SELECTED_LANGUAGE_SETTINGS) != null) {
                // the language is saved by its name, the list holds the enum values
                final int languageIndex = languages.indexOf(AppLanguage.fromString(savedInstanceState
                        .getString(KEY_SELECTED_LANGUAGE_SETTINGS)));
                if (languageIndex > -1) {
                    spinnerLanguage.setSelection(languageIndex);
                }
            }
            if (savedInstanceState.getString(KEY_MEASUEREMENT_UNIT_SETTINGS) != null) {
                final int unitIndex = unitsAdapter.getPosition(Unit.parseName(
                        savedInstanceState.getString(KEY_MEASUEREMENT_UNIT_SETTINGS)));
                if (unitIndex > -1) {
                    spinnerMeaurementUnit.setSelection(unitIndex);
                }
            }
            // getInt returns 0 when the key is missing, so decimal position 0 is selected in that
            // case.
            if (savedInstanceState.getInt(KEY_DECIMAL_DIGITS_SETTINGS) > -1) {
                spinnerDecimals.setSelection(savedInstanceState.getInt(
                        KEY_DECIMAL_DIGITS_SETTINGS));
            }
            // Assigns the inherited mode field directly from saved state.
            isExportSettingsScreen = savedInstanceState.getBoolean("IS_EXPORT_SETTINGS_SCREEN");
            selectedUnit = (Unit) savedInstanceState.getSerializable("SELECTED_UNIT");
            selectedDecimalPosition = savedInstanceState.getInt("SELECTED_DECIMAL");

            // The fragment was recreated while the chooser was open: the backup is copied to
            // Templogo.jpeg only if that file is missing, then imported and deleted.
            if (savedInstanceState.getBoolean("IS_PIC_LOGO_IMPORT_CALLED", false)) {
                File downloadsDir = FileUtils
                        .getRootDataDir(getActivity());
                tempFile = new File(downloadsDir, "temp.jpeg");
                if (tempFile.exists()) {
                    File temporaryLogoFile;
                    if (downloadsDir.exists()) {
                        temporaryLogoFile = new File(downloadsDir, "Templogo.jpeg");
                    } else {
                        downloadsDir.mkdir();
                        temporaryLogoFile = new File(downloadsDir, "Templogo.jpeg");
                    }
                    try {

                        if (!temporaryLogoFile.exists()) {
                            FileUtils.copyFile(tempFile, temporaryLogoFile);
                        }
                        importLogo(temporaryLogoFile.toString());
                        tempFile.delete();
                        isNewPicIntentCalled = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A recreated export screen stores the unit and decimals chosen before recreation as
            // local settings, then dismisses itself and shows a new export-mode instance, whose
            // restore() takes the local branch.
            if (isExportSettingsScreen) {
                SettingsDialogFragment.this.dismiss();
                localSettings.setLocalExportSettings(true);
                localSettings.setLocalSettingsUnit(selectedUnit);
                localSettings.setLocalSettingsDecimalPlaces(selectedDecimalPosition);
                localSettings.store();
                final SettingsDialogFragment fragment = SettingsDialogFragment
                        .newInstance(getActivity());
                final String dialogTag = SettingsDialogFragment.class.getName();
                fragment.setExportSettingsScreen(true);
                fragment.show(getFragmentManager(), dialogTag);
            }
        }

    }

    /**
     * Closes the keyboard when a settings spinner is touched; returning false lets the spinner
     * handle the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.spinner_language:
            case R.id.spinner_unit:
            case R.id.spinner_decimal:
                closeKeyboard(v);
        }
        return false;
    }

    /**
     * Toggling any of the listed switches hides the soft keyboard.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_angle:
            case R.id.show_temperature_lable_switch:
            case R.id.switch_temperature_unit:
            case R.id.switch_gtc:
            case R.id.switch_change_usage_data:
                closeKeyboard(buttonView);
                break;
        }
    }
}
