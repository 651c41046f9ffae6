/*
 * Shows the saved distance measurements in an expandable list and doubles as a remote control for
 * a connected measuring device, with a laser/measure button, a measure-mode popup, a
 * reference-level popup and a history-download button. onCreateView builds the views, restores
 * saved state and loads the list from the measurement manager. onResume registers one broadcast
 * receiver and the settings and device listeners, then refreshPopupButtons copies the controller's
 * current state into the controls. Popup taps go through setImageMeasureMode to setMode or
 * onReferenceLevelSelected, which store the value and call sendCommand with the isMode or isRef
 * flag raised only for that call. Incoming broadcasts drive the download dialog, retries and mode
 * sync, and any measurement change rebuilds the list newest-first and reports to the host
 * activity.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.impl.BluetoothUtils;
import com.bosch.ptmt.thermal.bluetooth.impl.GLMDeviceController;
import com.bosch.ptmt.thermal.bluetooth.impl.MTBluetoothDevice;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.SubMeasurementItemType;
import com.bosch.ptmt.thermal.measurement.IMeasurementManager;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.model.device.MTSyncContainer;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.adapter.MeasurementExpandableListAdapter;
import com.bosch.ptmt.thermal.ui.fragment.dialog.DownloadDialogFragment;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.KeyboardUtils;
import com.bosch.ptmt.thermal.utils.OnMeasurementsChangedListener;
import com.bosch.ptmt.thermal.utils.RemoteControlCommandsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click listener for every button and popup item, and as the listener for
 * measurement-manager, adapter, device-manager and settings callbacks, so all of these events land
 * in this one instance.
 */
public class RemoteMeasurementListFragment extends DialogFragment implements View.OnClickListener,
        OnMeasurementsChangedListener, MeasurementExpandableListAdapter.OnSaveMeasurementChanges,
        IBTDeviceManager.OnBTDeviceListener, AppSettings.OnSettingsChangedListener {

    /**
     * Download icon; refreshPopupButtons enables it and gives it full opacity only while a device
     * is connected and a controller exists.
     */
    private ImageView imgDownload;
    LinearLayout lyt_angle_mode, lyt_distance_mode, lyt_reference_mode;
    /**
     * A single popup field serves both the measure and the reference menus; popGlmMeasurements
     * builds a new PopupWindow on every open.
     */
    PopupWindow popupGlmMeasurements;
    ImageView icon_measure_dropdown, icon_reference_dropdown;
    /**
     * Popup content view; initializePopViews inflates it again on every call, so the item fields
     * below always point at the newest copy.
     */
    View glmMeasuremntsView;
    /*************
     * popup views
     ******************/
    ImageView img_lenght, img_indir_lenght, img_indir_height, img_double_indriect, img_min_max, img_trapezoid,
            img_wall_area, img_area, img_volume, img_angle, img_refmode_pin;
    /**
     * True while the measure popup is open; the popup's dismiss listener clears it, and it is
     * saved to the bundle only while the popup is showing.
     */
    private boolean isPopUpOpenMeasure = false;
    private boolean isPopUpOpenRef = false;
    ImageView icon_measure, icon_reference;
    Button btnLaserOn;

    /**
     * Mirrors the laser state from the last sync container or from the restored bundle; setLaserOn
     * uses it and measurementType to pick the button text.
     */
    boolean laserOn;
    /**
     * Starts at -1, so the first popup choice always differs in setMode and sends a command;
     * onResume sends a mode command only when this is 0.
     */
    int measurementType = -1;
    private int referenceLevel;
    /**
     * Angle reference copied from the device controller in refreshPopupButtons; it is only passed
     * along in sendCommand.
     */
    int angleMode;
    View remote_measurement_view;

    private MeasurementExpandableListAdapter measurementExpandableListAdapter;
    private ExpandableListView measurementExpandableView;
    private TextView noMeasurementText;
    private IBTDeviceManager btDeviceMgr;
    /**
     * isMode and isRef are set true only for the length of one sendCommand call, so
     * RemoteControlCommandsUtils can tell whether a mode or a reference change triggered it.
     */
    boolean isMode = false;
    private boolean isRef = false;
    AppSettings appSettings;
    private RelativeLayout rl_remote_measure;
    /**
     * The receiver applies an incoming sync container only while this is true; every assignment in
     * this class sets it to true before a command goes out.
     */
    boolean isSendCommand = true;
    boolean mode;
    /**
     * Host activity, cast in onCreate; it is told after each list rebuild whether any measurements
     * remain.
     */
    private OnMeasurementListUpdateListener measurementListUpdateListener;
    private IMeasurementManager measurementMgr;
    private TextView hintMeasuremntText;
    /**
     * Counts failed history-download reports; the download click resets it for EDC devices and the
     * receiver stops retrying once it reaches 2.
     */
    private int mRetryCounter = 0;
    private ExportSettings exportSettings;
    protected int image;
    /**
     * Stays false unless set elsewhere; while false, onCreate casts the host listener and the
     * receiver handles broadcasts.
     */
    boolean isRemoteMeasurementFragment = false;
    /**
     * Menu type passed to newInstance; initializePopViews compares it with MeasureMode values to
     * grey out popup items that do not fit that mode.
     */
    int popMode = 0;

    /**
     * Ignores the measurement itself and only hides the soft keyboard, after checking that the
     * activity, its focused view and its base context all exist.
     */
    @Override
    public void didReceiveGLMMeasurement(final DistanceMeasurement lastGLMMeasurement, final boolean storedToHistory) {
        if (getActivity() != null && getActivity().getCurrentFocus() != null
                && getActivity().getBaseContext() != null) {
            KeyboardUtils.hideKeyBoard(getActivity().getCurrentFocus(), getActivity().getBaseContext());
        }

    }

    /**
     * These device callbacks are part of the listener interface but need no reaction here, so they
     * are left empty.
     */
    @Override
    public void didReceiveGISMeasurement(final ThermoMeasurement lastGISMeasurement) {

    }

    @Override
    public void didReceiveGISPicture(final ThermoMeasurement thermoMeasurement, final byte[] pictureData) {

    }

    @Override
    public void onGISPictureProgress(final int progress) {

    }

    @Override
    public void onMeasurementResult(final DistanceMeasurement measurement) {

    }

    /**
     * The refresh touches views, so it is posted with runOnUiThread; it copies the controller's
     * mode, reference and angle into the controls and enables them.
     */
    @Override
    public void onDeviceConnected(final MTBluetoothDevice device) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshPopupButtons();

            }
        });

    }

    /**
     * Posts the same refresh on the UI thread; with no connection refreshPopupButtons disables and
     * dims the controls and hides the remote-measure area.
     */
    @Override
    public void onDeviceDisconnected() {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshPopupButtons();
            }
        });

    }

    @Override
    public void onDeviceListChanged(final ArrayList<MTBluetoothDevice> deviceList) {

    }

    /**
     * Implemented by the host activity; both methods receive true when the rebuilt list has at
     * least one measurement and false when it is empty.
     */
    public interface OnMeasurementListUpdateListener {
        void onMeasurementUpdate(boolean available);

        void onMeasurementList(boolean availableList);

    }

    /**
     * Phones get a fixed orientation and tablets keep rotating; the host must implement
     * OnMeasurementListUpdateListener, or the cast throws a ClassCastException.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();

        if (!DeviceUtils.isTablet(getActivity())) {
            lockScreenOrientation();
        }
        if (!isRemoteMeasurementFragment) {
            measurementListUpdateListener = (OnMeasurementListUpdateListener) getActivity();
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
    }

    /**
     * Public no-argument constructor for the framework when it recreates the fragment; popMode
     * then stays at its default of 0.
     */
    public RemoteMeasurementListFragment() {
    }

    /**
     * The popup flags are written only while the popup is showing, so a closed popup is not
     * reopened after recreation; mode, reference level and laser state are always written.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (popupGlmMeasurements != null && popupGlmMeasurements.isShowing()) {
            savedInstanceState.putBoolean("POPUP_OPEN_MEASURE", isPopUpOpenMeasure);
            savedInstanceState.putBoolean("POPUP_OPEN_REF", isPopUpOpenRef);
        }
        savedInstanceState.putInt("MEASURE_MODE", measurementType);
        savedInstanceState.putInt("REF_MODE", referenceLevel);
        savedInstanceState.putBoolean("LASER_MODE", laserOn);

    }

    /**
     * Used only by newInstance to carry the menu type into popMode.
     */
    private RemoteMeasurementListFragment(final int popupMode) {
        popMode = popupMode;
    }

    /**
     * Inflates the layout, wires the buttons, restores saved state, reopens a popup that was open,
     * binds the measurement list and prepares the popup items.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        remote_measurement_view = inflater.inflate(R.layout.fragment_remote_measurement_list, container, false);

        // The laser button must be found before the restore block below, because setLaserOn and
        // setMeasurementMode change its text and drawable.
        btnLaserOn = (Button) remote_measurement_view.findViewById(R.id.btn_switch_laser);
        btnLaserOn.setOnClickListener(this);

        icon_measure_dropdown = (ImageView) remote_measurement_view.findViewById(R.id.icon_measure_dropdown);
        icon_reference_dropdown = (ImageView) remote_measurement_view.findViewById(R.id.icon_reference_dropdown);
        icon_measure = (ImageView) remote_measurement_view.findViewById(R.id.icon_measure);
        icon_reference = (ImageView) remote_measurement_view.findViewById(R.id.icon_reference);

        this.setHasOptionsMenu(true);
        noMeasurementText = (TextView) remote_measurement_view.findViewById(R.id.no_measurement_text);
        imgDownload = (ImageView) remote_measurement_view.findViewById(R.id.icon_download);
        imgDownload.setOnClickListener(downLoadListener);

        rl_remote_measure = (RelativeLayout) remote_measurement_view.findViewById(R.id.layout_remote_measure_text);

        icon_measure_dropdown.setOnClickListener(this);
        icon_reference_dropdown.setOnClickListener(this);

        measurementExpandableView = (ExpandableListView) remote_measurement_view
                .findViewById(R.id.measurement_group_list);

        // Restored values fall back to 0, or false for the laser, when a key is missing; the three
        // setters then push them into the icons and button without sending any command.
        if (savedInstanceState != null) {
            isPopUpOpenMeasure = savedInstanceState.getBoolean("POPUP_OPEN_MEASURE", isPopUpOpenMeasure);
            isPopUpOpenRef = savedInstanceState.getBoolean("POPUP_OPEN_REF", isPopUpOpenRef);
            referenceLevel = savedInstanceState.getInt("REF_MODE", 0);
            measurementType = savedInstanceState.getInt("MEASURE_MODE", 0);
            laserOn = savedInstanceState.getBoolean("LASER_MODE", false);

            setReferenceLevel(referenceLevel);
            setMeasurementMode(measurementType);
            setLaserOn(laserOn);
        }
        // The popup needs its anchor icon attached to a window, so it is opened on a 100 ms
        // delayed post instead of during view creation.
        if (isPopUpOpenMeasure) {
            if (popupGlmMeasurements == null || !popupGlmMeasurements.isShowing()) {
                savedInstanceState.putBoolean("POPUP_OPEN_MEASURE", isPopUpOpenMeasure);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        popGlmMeasurements(false);
                    }
                }, 100);
            }
        }
        if (isPopUpOpenRef) {
            if (popupGlmMeasurements == null || !popupGlmMeasurements.isShowing()) {
                savedInstanceState.putBoolean("POPUP_OPEN_REF", isPopUpOpenRef);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        popGlmMeasurements(true);
                    }
                }, 100);
            }
        }

        // The adapter starts with the manager's current list; registering here makes
        // onMeasurementsChanged rebuild it, and onDestroyView unregisters.
        measurementMgr = ThermalApp.getMeasurementManager(getActivity());
        if (measurementMgr != null) {
            measurementMgr.registerChangedNotification(this);
            measurementExpandableListAdapter = new MeasurementExpandableListAdapter(
                    measurementMgr.getMeasurements(), getActivity());
            measurementExpandableView.setAdapter(measurementExpandableListAdapter);
            measurementExpandableListAdapter.setOnSaveMeasurementChanges(this);
            measurementExpandableListAdapter.notifyDataSetChanged();
        }
        // Runs after the adapter is bound; when no manager exists the adapter stays null and the
        // list view, not the empty-text placeholder, is shown.
        this.handleEmptyMeasurementList();
        // Passing true also sets the main measure icon to match popMode, which later calls from
        // popGlmMeasurements leave alone.
        initializePopViews(true);
        return remote_measurement_view;
    }

    /**
     * Shows the no-measurement text only when an adapter exists and is empty; a null adapter shows
     * the list view instead.
     */
    private void handleEmptyMeasurementList() {
        if (measurementExpandableListAdapter != null && measurementExpandableListAdapter.isEmpty()) {
            this.noMeasurementText.setVisibility(View.VISIBLE);
            this.measurementExpandableView.setVisibility(View.GONE);
        } else {
            this.noMeasurementText.setVisibility(View.GONE);
            this.measurementExpandableView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the keyboard first, then dispatches by view id. The laser button sends switch mode 0;
     * popup items carry the integer tags set in initializePopViews, and the third argument of
     * setImageMeasureMode says whether the tag is a measure mode or a reference level. Example:
     * tapping img_volume passes tag 3, which reaches setMode(3) and sends command 1 when the
     * current type is not already 3.
     */
    @Override
    public void onClick(final View v) {
        KeyboardUtils.hideKeyBoard(getActivity().getCurrentFocus(), getActivity().getBaseContext());
        switch (v.getId()) {
            case R.id.btn_switch_laser:
                isSendCommand = true;
                sendCommand(0);
                break;
            case R.id.icon_measure_dropdown:
                popGlmMeasurements(false);
                break;
            case R.id.icon_reference_dropdown:
                popGlmMeasurements(true);
                break;
            /**************************** popup items click ************************/
            case R.id.img_lenght:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_distance1, true);
                }
                break;
            case R.id.img_indir_lenght:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_distance2, true);
                }
                break;
            case R.id.img_indir_height:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_distance3, true);
                }
                break;
            case R.id.img_double_indriect:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_distance4, true);
                }
                break;
            case R.id.img_min_max:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_minmax, true);
                }
                break;
            case R.id.img_trapezoid:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_trapezoid, true);
                }
                break;
            case R.id.img_wall_area:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_wallarea, true);
                }
                break;
            case R.id.img_area:
                setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_area, true);
                break;
            case R.id.img_volume:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_volume, true);
                }
                break;
            case R.id.img_angle:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_angle, true);
                }
                break;
            case R.id.img_refmode_above:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_measuremode_above, false);
                }
                break;
            case R.id.img_refmode_below:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_measuremode_below, false);
                }
                break;
            case R.id.img_refmode_distance:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_measuremode_distance, false);
                }
                break;
            case R.id.img_refmode_middle:
                if (v.getTag() != null) {
                    setImageMeasureMode((Integer) v.getTag(), R.drawable.ic_measuremode_middle, false);
                }
                break;
            default:
                break;
        }

    }

    /*********************************************************************
     * onclicking measure pop up mode
     *************************************************************************/

    private void popGlmMeasurements(final boolean isRef) {
        initializePopViews(false);
        if (!isRef) {
            isPopUpOpenMeasure = true;
            lyt_reference_mode.setVisibility(View.GONE);
            ll_measure_mode.setVisibility(View.VISIBLE);
            // Width and height both come from the same dp value, converted to pixels; the final
            // true makes the popup focusable.
            popupGlmMeasurements = new PopupWindow(glmMeasuremntsView, (int) DeviceUtils.dpToPixel(getActivity(),
                    getResources().getInteger(R.integer.remote_measure_popup_width)), (int) DeviceUtils.dpToPixel(
                    getActivity(), getResources().getInteger(R.integer.remote_measure_popup_width)), true);
            // showing the popup at the bottom of the
            // icon
            popupGlmMeasurements.setBackgroundDrawable(new ColorDrawable());
            popupGlmMeasurements.showAsDropDown(icon_measure_dropdown, (int) DeviceUtils.dpToPixel(getActivity(),
                    getActivity().getBaseContext().getResources().getInteger(R.integer.icon_cube_popup_offset_x)),
                    getActivity().getBaseContext().getResources().getInteger(R.integer.icon_cube_popup_offset_y));
        } else {
            isPopUpOpenRef = isRef;
            lyt_angle_mode.setVisibility(View.GONE);
            lyt_distance_mode.setVisibility(View.GONE);
            ll_measure_mode.setVisibility(View.GONE);
            popupGlmMeasurements = new PopupWindow(glmMeasuremntsView, (int) DeviceUtils.dpToPixel(getActivity(),
                    getResources().getInteger(R.integer.remote_measure_popup_width)), (int) DeviceUtils.dpToPixel(
                    getActivity(), getResources().getInteger(R.integer.remote_measure_popup_width)), true);

            // showing the popup at the bottom of the
            // icon
            popupGlmMeasurements.setBackgroundDrawable(new ColorDrawable());
            popupGlmMeasurements.showAsDropDown(icon_reference_dropdown, (int) DeviceUtils.dpToPixel(getActivity(),
                    getActivity().getBaseContext().getResources().getInteger(R.integer.icon_cube_popup_offset_ref_x)),
                    getActivity().getBaseContext().getResources().getInteger(R.integer.icon_cube_popup_offset_ref_y));

        }
        // The parameter isRef shadows the field of the same name, so the listener clears the flag
        // for whichever popup kind this call opened.
        popupGlmMeasurements.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (!isRef) {
                    isPopUpOpenMeasure = false;
                } else {
                    isPopUpOpenRef = false;
                }
            }
        });
    }

    /**
     * Shows the chosen drawable on the measure or the reference icon with 15 px top and left
     * padding, forwards the tag value to the matching setter and closes the popup; closing it also
     * clears the open flag through the dismiss listener.
     */
    void setImageMeasureMode(final int mode, final int resId, final boolean measureitem) {
        if (measureitem) {
            icon_measure.setImageResource(resId);
            icon_measure.setPadding(15, 15, 0, 0);
            setMode(mode);
        } else {
            icon_reference.setImageResource(resId);
            icon_reference.setPadding(15, 15, 0, 0);
            onReferenceLevelSelected(mode);
        }

        if (popupGlmMeasurements != null && popupGlmMeasurements.isShowing()) {
            popupGlmMeasurements.dismiss();
        }
    }

    /**
     * Measure-mode container inside the popup; it is shown for the measure popup and hidden for
     * the reference popup.
     */
    LinearLayout ll_measure_mode;

    /**
     * Looks up every item in the fresh popup view, tags each with the integer value later stored
     * as a mode or level, greys out items that do not fit popMode, hides items the connected
     * device model does not offer, and routes all item clicks to onClick.
     */
    void initializePopViews(final boolean popType) {
        glmMeasuremntsView = ((LayoutInflater) getActivity().getBaseContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bg_measurements_popup_window,
                (ViewGroup) remote_measurement_view.findViewById(R.id.measuremode_popup));
        lyt_distance_mode = (LinearLayout) glmMeasuremntsView.findViewById(R.id.measuremode_distance_measure_lyt);
        lyt_angle_mode = (LinearLayout) glmMeasuremntsView.findViewById(R.id.measuremode_area_vol_lyt);
        lyt_reference_mode = (LinearLayout) glmMeasuremntsView.findViewById(R.id.measuremode_reference_point_lyt);
        ll_measure_mode = (LinearLayout) glmMeasuremntsView.findViewById(R.id.ll_measuremode);

        img_lenght = (ImageView) glmMeasuremntsView.findViewById(R.id.img_lenght);
        img_indir_lenght = (ImageView) glmMeasuremntsView.findViewById(R.id.img_indir_lenght);
        img_indir_height = (ImageView) glmMeasuremntsView.findViewById(R.id.img_indir_height);
        img_double_indriect = (ImageView) glmMeasuremntsView.findViewById(R.id.img_double_indriect);
        img_min_max = (ImageView) glmMeasuremntsView.findViewById(R.id.img_min_max);
        img_trapezoid = (ImageView) glmMeasuremntsView.findViewById(R.id.img_trapezoid);
        img_wall_area = (ImageView) glmMeasuremntsView.findViewById(R.id.img_wall_area);
        img_area = (ImageView) glmMeasuremntsView.findViewById(R.id.img_area);
        img_volume = (ImageView) glmMeasuremntsView.findViewById(R.id.img_volume);
        img_angle = (ImageView) glmMeasuremntsView.findViewById(R.id.img_angle);

        ImageView img_refmode_above = (ImageView) glmMeasuremntsView.findViewById(R.id.img_refmode_above);
        ImageView img_refmode_below = (ImageView) glmMeasuremntsView.findViewById(R.id.img_refmode_below);
        img_refmode_pin = (ImageView) glmMeasuremntsView.findViewById(R.id.img_refmode_distance);
        ImageView img_refmode_middle = (ImageView) glmMeasuremntsView.findViewById(R.id.img_refmode_middle);

        // Reference items carry levels 0 to 3; these are the values onReferenceLevelSelected
        // stores and sendCommand transmits.
        img_refmode_above.setTag(0);
        img_refmode_pin.setTag(3);
        img_refmode_below.setTag(2);
        img_refmode_middle.setTag(1);

        // Measure-mode tags; setMode stores them as measurementType. The angle item's tag 4 is the
        // same value setLaserOn checks for when the laser is off.
        img_lenght.setTag(1);
        img_area.setTag(2);
        img_volume.setTag(3);
        img_min_max.setTag(6);
        img_trapezoid.setTag(14);
        img_indir_height.setTag(7);
        img_indir_lenght.setTag(8);
        img_double_indriect.setTag(9);
        img_wall_area.setTag(10);
        img_angle.setTag(4);

        // Each branch disables items and sets their alpha to 0.4 according to popMode. Example:
        // with popMode equal to MeasureMode.Line, wall area, area, volume and angle are disabled,
        // and length, indirect, min/max and trapezoid stay usable. popType true is passed only by
        // onCreateView and also sets the main measure icon.
        if (popMode != MeasureMode.None.getValue()) {
            /* set the corresponding mode to the icons */
            if (popMode == MeasureMode.Line.getValue()) {
                if (popType) {
                    icon_measure.setImageResource(R.drawable.ic_distance1);
                    icon_measure.setPadding(15, 15, 0, 0);
                }
                img_wall_area.setEnabled(false);
                img_wall_area.setAlpha(0.4f);
                img_area.setEnabled(false);
                img_area.setAlpha(0.4f);
                img_volume.setEnabled(false);
                img_volume.setAlpha(0.4f);
                img_angle.setEnabled(false);
                img_angle.setAlpha(0.4f);
            } else if (popMode == MeasureMode.Angle.getValue()) {
                // In angle mode the whole measure dropdown is disabled as well, so the measure
                // popup cannot be opened from its icon.
                if (popType) {
                    icon_measure_dropdown.setEnabled(false);
                    icon_measure_dropdown.setAlpha(0.4f);
                    icon_measure.setImageResource(R.drawable.ic_angle);
                    icon_measure.setPadding(15, 15, 0, 0);
                }
                img_lenght.setEnabled(false);
                img_lenght.setAlpha(0.4f);
                img_indir_lenght.setEnabled(false);
                img_indir_lenght.setAlpha(0.4f);
                img_indir_height.setEnabled(false);
                img_indir_height.setAlpha(0.4f);
                img_double_indriect.setEnabled(false);
                img_double_indriect.setAlpha(0.4f);

                img_min_max.setEnabled(false);
                img_min_max.setAlpha(0.4f);
                img_trapezoid.setEnabled(false);
                img_trapezoid.setAlpha(0.4f);
                img_wall_area.setEnabled(false);
                img_wall_area.setAlpha(0.4f);
                img_area.setEnabled(false);
                img_area.setAlpha(0.4f);
                img_volume.setEnabled(false);
                img_volume.setAlpha(0.4f);
            } else if (popMode == MeasureMode.Area.getValue()) {
                if (popType) {
                    icon_measure.setImageResource(R.drawable.ic_area);
                    icon_measure.setPadding(15, 15, 0, 0);
                }
                img_lenght.setEnabled(false);
                img_lenght.setAlpha(0.4f);
                img_indir_lenght.setEnabled(false);
                img_indir_lenght.setAlpha(0.4f);
                img_indir_height.setEnabled(false);
                img_indir_height.setAlpha(0.4f);
                img_double_indriect.setEnabled(false);
                img_double_indriect.setAlpha(0.4f);
                img_min_max.setEnabled(false);
                img_min_max.setAlpha(0.4f);
                img_trapezoid.setEnabled(false);
                img_trapezoid.setAlpha(0.4f);
                img_angle.setEnabled(false);
                img_angle.setAlpha(0.4f);
            } else if (popMode == MeasureMode.Volume.getValue()) {
                if (popType) {
                    icon_measure.setImageResource(R.drawable.ic_volume);
                    icon_measure.setPadding(15, 15, 0, 0);
                }
                img_lenght.setEnabled(false);
                img_lenght.setAlpha(0.4f);
                img_indir_lenght.setEnabled(false);
                img_indir_lenght.setAlpha(0.4f);
                img_indir_height.setEnabled(false);
                img_indir_height.setAlpha(0.4f);
                img_double_indriect.setEnabled(false);
                img_double_indriect.setAlpha(0.4f);
                img_min_max.setEnabled(false);
                img_min_max.setAlpha(0.4f);
                img_trapezoid.setEnabled(false);
                img_trapezoid.setAlpha(0.4f);
                img_angle.setEnabled(false);
                img_angle.setAlpha(0.4f);
            }
        }
        // Device-model checks: a GLM50 name removes the pin reference item (GONE), and a GLM50 or
        // GLM100 name hides the trapezoid item but keeps its space (INVISIBLE).
        IBTDeviceManager btDeviceManager = ThermalApp.getBTDeviceManager(getActivity());
        if (btDeviceManager != null) {
            GLMDeviceController deviceController = btDeviceManager.getGLMDeviceController();
            if (deviceController != null && deviceController.getBTDevice() != null
                    && BluetoothUtils.validateGLM50Name(deviceController.getBTDevice())) {
                img_refmode_pin.setVisibility(View.GONE);
            }

            if (deviceController != null
                    && deviceController.getBTDevice() != null
                    && (BluetoothUtils.validateGLM50Name(deviceController.getBTDevice()) || BluetoothUtils
                    .validateGLM100Name(deviceController.getBTDevice()))) {
                img_trapezoid.setVisibility(View.INVISIBLE);
            }
        }

        // Listeners are attached on every call because each inflation creates new item views.
        img_lenght.setOnClickListener(this);
        img_indir_lenght.setOnClickListener(this);
        img_indir_height.setOnClickListener(this);
        img_double_indriect.setOnClickListener(this);
        img_min_max.setOnClickListener(this);
        img_trapezoid.setOnClickListener(this);
        img_wall_area.setOnClickListener(this);
        img_area.setOnClickListener(this);
        img_volume.setOnClickListener(this);
        img_angle.setOnClickListener(this);

        img_refmode_above.setOnClickListener(this);
        img_refmode_below.setOnClickListener(this);
        img_refmode_pin.setOnClickListener(this);
        img_refmode_middle.setOnClickListener(this);

    }

    /**
     * Sends only when the mode really changes. Example: with measurementType 1, tapping length
     * (tag 1) does nothing, while tapping area (tag 2) stores 2 and sends command 1 with isMode
     * raised.
     */
    private void setMode(final int mode) {
        if (this.measurementType != mode) {
            this.measurementType = mode;
            isMode = true;
            this.isSendCommand = true;
            sendCommand(1);
            isMode = false;
        }
    }

    /**
     * Same pattern for reference levels: a repeated level sends nothing, and a new level is stored
     * and sent with isRef raised only during the call.
     */
    private void onReferenceLevelSelected(final int level) {
        if (this.referenceLevel != level) {
            this.referenceLevel = level;
            isRef = true;
            this.isSendCommand = true;
            sendCommand(1);
            isRef = false;
        }
    }

    /**
     * When the laser is on, the button reads measure with no drawable. When it is off,
     * measurementType 4, the angle item's tag, also reads measure; any other mode shows the
     * switch-on-laser text with its icon on the left.
     */
    void setLaserOn(final boolean isOn) {
        laserOn = isOn;
        if (isOn) {
            btnLaserOn.setText(R.string.measure);
            btnLaserOn.setCompoundDrawables(null, null, null, null);
            HashMap<String, String> map = new HashMap<String, String>(1);
            map.put("LASER_ON", getActivity().getString(R.string.on));
        } else {
            if (measurementType == 4) {
                btnLaserOn.setText(R.string.measure);
                btnLaserOn.setCompoundDrawables(null, null, null, null);
            } else {
                btnLaserOn.setText(R.string.switch_on_laser);
                btnLaserOn.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(getActivity(), R.drawable.ic_switchonlaser_white_tablet), null, null,
                        null);
            }
        }
    }

    /**
     * Only stores the value; the next sendCommand transmits it.
     */
    void setAngleReferenceLevel(final int angleMode) {
        this.angleMode = angleMode;
    }

    /**
     * Stores the level and updates the reference icon through the utility without sending a
     * command, unlike onReferenceLevelSelected; it is used for restored and device-reported
     * values.
     */
    void setReferenceLevel(final int referenceLevel) {
        this.referenceLevel = referenceLevel;
        RemoteControlCommandsUtils.setReferenceLevel(referenceLevel, icon_reference);
    }

    /**
     * Stores the type and updates the measure icon and laser button through the utility without
     * sending anything to the device.
     */
    void setMeasurementMode(final int measurementType) {

        this.measurementType = measurementType;
        RemoteControlCommandsUtils.setMeasurementMode(measurementType, icon_measure, btnLaserOn);

    }

    /**
     * Forwards the current mode, level, angle and the isMode and isRef flags; switchMode is 0 from
     * the laser button and 1 from mode or reference changes.
     */
    void sendCommand(final int switchMode) {
        RemoteControlCommandsUtils.sendCommand(getActivity(), switchMode, isMode, isRef, measurementType, referenceLevel,
                angleMode);
    }

    /**
     * The menu type becomes popMode through the private constructor; the layout id is stored in
     * the arguments under "content".
     */
    public static RemoteMeasurementListFragment newInstance(final Context context, final int menuType) {
        RemoteMeasurementListFragment fragmentInstance = new RemoteMeasurementListFragment(menuType);

        final Bundle args = new Bundle();
        args.putInt("content", R.layout.fragment_measurement_list);
        fragmentInstance.setArguments(args);
        return fragmentInstance;
    }

    /**
     * Copies the controller's last mode, reference level and angle reference into the controls.
     * For an EDC device with a sync container while connected and in mode 0, it also sends a mode
     * command. It then enables or dims the controls by connection state. Nothing changes when no
     * device manager exists.
     */
    void refreshPopupButtons() {

        IBTDeviceManager btDeviceManager = ThermalApp.getBTDeviceManager(getActivity());
        if (btDeviceManager != null) {
            GLMDeviceController deviceController = btDeviceManager.getGLMDeviceController();
            if (deviceController != null) {
                int lastMeasurementMode = deviceController.getLastMeasurementMode();
                int referenceLevel = deviceController.getReferenceLevel();
                int angleReference = deviceController.getAngleReference();

                setMeasurementMode(lastMeasurementMode);
                setReferenceLevel(referenceLevel);
                setAngleReferenceLevel(angleReference);

                if ((deviceController.getLastSyncContainer() != null) && (btDeviceManager.isConnected())
                        && (BluetoothUtils.validateEDCDevice(deviceController.getBTDevice())) && (lastMeasurementMode == 0)) {
                    isMode = true;
                    this.isSendCommand = true;
                    sendCommand(1);
                    isMode = false;
                }
            }

            /** showing measuring text in mobile layout while the device is connected */
            if (btDeviceManager.isConnected() && deviceController != null
                    && !DeviceUtils.isTablet(getActivity())) {
                hintMeasuremntText = (TextView) remote_measurement_view.findViewById(R.id.hint_measuring_text);
                hintMeasuremntText.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        hintMeasuremntText.setVisibility(View.GONE);
                    }
                }, 5000);
            }
            // Any open popup is closed, so a popup built before the device state changed is not
            // left on screen.
            if (popupGlmMeasurements != null && popupGlmMeasurements.isShowing()) {
                popupGlmMeasurements.dismiss();
            }
            // Enabled means connected and with a controller; otherwise the controls are disabled
            // at alpha 0.4 and the remote-measure area is hidden.
            rl_remote_measure.setVisibility(btDeviceManager.isConnected() && deviceController != null ? View.VISIBLE
                    : View.GONE);
            imgDownload.setEnabled(btDeviceManager.isConnected() && deviceController != null);
            btnLaserOn.setEnabled(btDeviceManager.isConnected() && deviceController != null);
            icon_measure_dropdown.setEnabled(btDeviceManager.isConnected() && deviceController != null);
            icon_reference_dropdown.setEnabled(btDeviceManager.isConnected() && deviceController != null);
            icon_measure_dropdown.setAlpha(btDeviceManager.isConnected() && deviceController != null ? 1.0f : 0.4f);
            icon_reference_dropdown.setAlpha(btDeviceManager.isConnected() && deviceController != null ? 1.0f : 0.4f);
            imgDownload.setAlpha(btDeviceManager.isConnected() && deviceController != null ? 1.0f : 0.4f);
        }

    }

    /**
     * One receiver handles every action registered in onResume, and only when
     * isRemoteMeasurementFragment is false. Download status 1 updates the dialog's progress, 2
     * closes it, shows success, frees the orientation and tells the controller the sync finished,
     * and 3 retries or gives up.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!isRemoteMeasurementFragment) {
                if ("GLM_HISTORY_DOWNLOAD_STATUS".equals(intent.getAction())) {
                    DownloadDialogFragment downloadDialogFragment = (DownloadDialogFragment) getFragmentManager()
                            .findFragmentByTag("DownloadDialogFragment");
                    final int status = intent.getIntExtra("DOWNLOAD_STATUS", 0);
                    if (status == 1) {
                        int progress = intent.getIntExtra("DOWNLOAD_PROGRESS", -1);
                        int total = intent.getIntExtra("DOWNLOAD_TOTAL", -1);
                        if (downloadDialogFragment != null) {
                            downloadDialogFragment.setProgress(progress, total);
                        }
                    } else if (status == 2) {
                        if (downloadDialogFragment != null) {
                            downloadDialogFragment.dismiss();
                        }
                        Toast.makeText(getActivity(), R.string.device_sync_success, Toast.LENGTH_LONG).show();
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        btDeviceMgr.getGLMDeviceController().notifyDataSyncFinished();
                    } else if (status == 3) {
                        // The failed position defaults to 1. Example: the first failure raises the
                        // counter to 1 and, for an EDC device, restarts the sync from that
                        // position; the second raises it to 2, skips the retry, closes the dialog
                        // and shows the error toast.
                        int pos = intent.getIntExtra("CURRENT_INDEX", 1);

                        mRetryCounter++;
                        GLMDeviceController deviceController = btDeviceMgr.getGLMDeviceController();
                        if (deviceController != null && mRetryCounter < 2
                                && BluetoothUtils.validateEDCDevice(deviceController.getBTDevice())) {
                            deviceController.notifyDataSyncStarted();
                            deviceController.retryHistorySync(pos);
                        }
                        if (mRetryCounter >= 2) {
                            if (downloadDialogFragment != null) {
                                downloadDialogFragment.dismiss();
                                // The orientation is freed only when a dialog was found to
                                // dismiss.
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }
                            Toast.makeText(getActivity(), R.string.device_sync_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if ("GLM_50_COUNT_OF_HISTORY_ITEMS".equals(intent.getAction())) {

                    // A positive count opens the progress dialog with that maximum; 0 or a missing
                    // extra (-1) shows the empty-history toast instead.
                    int historySize = intent.getIntExtra("GLM_50_HISTORY_ITEMS", -1);
                    if (historySize > 0) {
                        DownloadDialogFragment downDlg = new DownloadDialogFragment();
                        downDlg.setMax(historySize);
                        downDlg.show(getFragmentManager(), "DownloadDialogFragment");
                    } else {
                        Toast.makeText(context, R.string.device_history_is_empty, Toast.LENGTH_LONG).show();
                    }
                } else if ("SYNC_CONTAINER_RECEIVED".equals(intent.getAction())) {
                    // The reference level is always adopted. The mode is adopted unless it is 62,
                    // 0 or 60; mode 22 shows a short toast instead of changing the icon, and the
                    // laser is treated as on only when the container reports 1.
                    MTSyncContainer syncContainer = (MTSyncContainer) intent.getSerializableExtra("SYNC_CONTAINER");
                    if (syncContainer != null && isSendCommand) {
                        /* setting reference level */
                        setReferenceLevel(syncContainer.getDistReference());

                        if (syncContainer.getMode() != 62 && syncContainer.getMode() != 0
                                && syncContainer.getMode() != 60) {
                            if (syncContainer.getMode() == 22) {
                                Toast.makeText(getActivity(), R.string.please_turn_glm_for_inclination,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                setMeasurementMode(syncContainer.getMode());
                            }
                        }
                        setLaserOn(syncContainer.getLaserOn() == 1);
                    }
                } else if ("GLM_MEASUEMENT_CREATED".equals(intent.getAction())) {
                    // Passes the new measurement id, or -1 when missing, back to the host activity
                    // as an OK result.
                    final long measId = intent.getLongExtra("MEASUREMENT_ID", -1);

                    Intent i = new Intent();
                    i.putExtra("MEASUREMENT_ID", measId);
                    getActivity().setResult(Activity.RESULT_OK, i);
                }
            }
        }
    };
    /**
     * Starts a device history download. It needs a controller that reports ready, otherwise it
     * shows a not-connected or busy toast. The orientation is fixed while the download runs; the
     * receiver and the teardown methods later set it back to SENSOR.
     */
    private final View.OnClickListener downLoadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            KeyboardUtils.hideKeyBoard(getActivity().getCurrentFocus(), getActivity().getBaseContext());

            final IBTDeviceManager devDirector = ThermalApp.getBTDeviceManager(getActivity());
            if (devDirector != null) {
                final GLMDeviceController deviceController = devDirector.getGLMDeviceController();
                if (deviceController == null) {
                    Toast.makeText(getActivity(), R.string.device_error_not_connected, Toast.LENGTH_LONG).show();
                } else if (!deviceController.isReady()) {
                    Toast.makeText(getActivity(), R.string.device_error_busy, Toast.LENGTH_LONG).show();
                } else {

                    // From API 18, SCREEN_ORIENTATION_LOCKED keeps the current rotation; older
                    // versions fall back to the sensor variant of the current landscape or
                    // portrait orientation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    } else {
                        int orientation = getResources().getConfiguration().orientation;

                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                    }

                    // A GLM100 reports its history size up front, so the dialog is created here
                    // before the sync starts, and an empty history only shows a toast.
                    if (BluetoothUtils.validateGLM100Name(deviceController.getBTDevice())) {

                        int totalHistory = deviceController.getHistorySize();
                        if (totalHistory == 0) {
                            Toast.makeText(getActivity(), R.string.device_history_is_empty, Toast.LENGTH_LONG).show();
                        } else {
                            DownloadDialogFragment downDlg = new DownloadDialogFragment();
                            downDlg.setMax(totalHistory);
                            downDlg.show(getFragmentManager(), "DownloadDialogFragment");
                            deviceController.notifyDataSyncStarted();
                            deviceController.startHistorySync();
                        }
                    } else if (BluetoothUtils.validateEDCDevice(deviceController.getBTDevice())) {
                        mRetryCounter = 0;
                        deviceController.notifyDataSyncStarted();
                        deviceController.startHistorySync();

                    }
                }
            }
        }
    };

    /**
     * Registers the receiver for each action, re-registers manager, settings and device listeners,
     * sends a mode command for an EDC device whose stored type is 0, and refreshes the controls
     * from the controller.
     */
    @Override
    public void onResume() {
        super.onResume();

        getActivity().registerReceiver(mReceiver, new IntentFilter("GLM_HISTORY_DOWNLOAD_STATUS"));
        getActivity().registerReceiver(mReceiver, new IntentFilter("GLM_MEASUEMENT_CREATED"));

        getActivity().registerReceiver(mReceiver, new IntentFilter("GLM_DEVICE_STATUS"));

        getActivity().registerReceiver(mReceiver, new IntentFilter("SYNC_CONTAINER_RECEIVED"));

        getActivity().registerReceiver(mReceiver, new IntentFilter("GLM_50_COUNT_OF_HISTORY_ITEMS"));
        if (measurementMgr != null) {
            measurementMgr.registerChangedNotification(RemoteMeasurementListFragment.this);
        }
        if (appSettings != null) {
            appSettings.addOnSettingsChangedListener(this);
        }
        // The device manager is fetched again on every resume; the receiver and onPause use this
        // stored reference.
        btDeviceMgr = ThermalApp.getBTDeviceManager(getActivity());
        if (btDeviceMgr != null) {
            btDeviceMgr.addOnBTDeviceListener(this);
        }
        if (btDeviceMgr != null && btDeviceMgr.getGLMDeviceController() != null
                && btDeviceMgr.getGLMDeviceController().getLastSyncContainer() != null
                && BluetoothUtils.validateEDCDevice(btDeviceMgr.getGLMDeviceController().getBTDevice())
                && measurementType == 0) {

            isMode = true;
            this.isSendCommand = true;
            sendCommand(1);
            isMode = false;
        }

        this.refreshPopupButtons();

        getActivity().registerReceiver(mReceiver, new IntentFilter("SYNC_CONTAINER_RECEIVED"));
    }

    /**
     * Saves the export title and removes the device listener and receiver, all inside the
     * appSettings null check that also guards removing the settings listener.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (appSettings != null) {
            appSettings.removeOnSettingsChangedListener(this);
            saveTextTitle();
            if (btDeviceMgr != null) {
                btDeviceMgr.removeOnBTDeviceListener(this);
            }
            getActivity().unregisterReceiver(mReceiver);
        }

    }

    /**
     * On phones only, sets the export title to the measurement-list string and stores the export
     * settings.
     */
    private void saveTextTitle() {
        if (!DeviceUtils.isTablet(getActivity())) {
            final ExportSettings exportSettings = this.getExportSettings();
            if (exportSettings != null) {
                exportSettings.setTitleName(getResources().getString(R.string.measurement_list));
                exportSettings.store();
            }
        }
    }

    /**
     * Fetched lazily and cached; it stays null while the fragment has no activity.
     */
    private ExportSettings getExportSettings() {
        if ((this.exportSettings == null) && (this.getActivity() != null)) {
            this.exportSettings = ThermalApp.getSettingsManager(this.getActivity()).getExportSettings();
        }
        return this.exportSettings;
    }

    /**
     * From API 18 the current rotation is locked; earlier versions use the sensor variant of the
     * current landscape or portrait orientation.
     */
    void lockScreenOrientation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            final int orientation = this.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    /**
     * Sorts the given list in place, newest first, then refills the adapter from it, updates the
     * empty state and tells the host whether any items remain. Example: items created at 09:00 and
     * 10:00 end up in the order 10:00, then 09:00.
     */
    private void updateMeasurementList(final List<DistanceMeasurement> distMeasurements) {

        Collections.sort(distMeasurements, new Comparator<DistanceMeasurement>() {
            @Override
            public int compare(final DistanceMeasurement t1, final DistanceMeasurement t2) {
                // Comparing t2 with t1, reversed from the usual order, gives descending creation
                // dates.
                return t2.getCreatedDate().compareTo(t1.getCreatedDate());
            }
        });

        // The adapter is refilled only when a manager exists; registering the change notification
        // again here keeps this fragment listening after each rebuild.
        if (measurementMgr != null) {
            measurementExpandableListAdapter.clear();
            measurementMgr.registerChangedNotification(RemoteMeasurementListFragment.this);

            for (int index = 0; index < distMeasurements.size(); index++) {
                measurementExpandableListAdapter.add(distMeasurements.get(index));
            }

            if (measurementExpandableView != null) {
                measurementExpandableView.setAdapter(measurementExpandableListAdapter);
                this.handleEmptyMeasurementList();
                measurementExpandableListAdapter.notifyDataSetChanged();
            }

        }
        // The host is called even when no manager exists, so it still learns whether the passed
        // list is empty.
        if (!isRemoteMeasurementFragment) {
            measurementListUpdateListener.onMeasurementUpdate(distMeasurements.size() > 0 ? true : false);
            measurementListUpdateListener.onMeasurementList(distMeasurements.size() > 0 ? true : false);
        }
    }

    /**
     * Keeps the new settings and rebuilds the list on the UI thread, because the rebuild touches
     * views.
     */
    @Override
    public void onSettingsChanged(final AppSettings appSettings) {
        this.appSettings = appSettings;
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (measurementMgr != null) {
                    updateMeasurementList(measurementMgr.getMeasurements());
                }
            }
        });
    }

    /**
     * Deletes through the manager, then rebuilds the view from the list the adapter passed in, not
     * from a fresh manager query.
     */
    @Override
    public void onDeleteMeasurement(final List<DistanceMeasurement> distMeasurements, final int contentType) {
        if (measurementMgr != null) {
            measurementMgr.deleteMeasurement(distMeasurements, contentType);
        }
        updateMeasurementList(distMeasurements);
    }

    /**
     * Only forwards the rename to the manager; the list is rebuilt when the manager's change
     * notification reaches onMeasurementsChanged.
     */
    @Override
    public void onEditMeasurementName(final List<DistanceMeasurement> distMeasurements,
            final SubMeasurementItemType type, final int groupPosition, final int childPosition,
            final String editString) {

        if (measurementMgr != null) {
            measurementMgr.editMeasurementName(distMeasurements, type, groupPosition, childPosition, editString);
        }
    }

    /**
     * Updates the empty state from the current adapter first, then rebuilds from the manager that
     * sent the notification.
     */
    @Override
    public void onMeasurementsChanged(final MeasurementManagerImpl measurementMgr) {
        this.handleEmptyMeasurementList();
        updateMeasurementList(measurementMgr.getMeasurements());
    }

    /**
     * Stops the change notifications bound to this view, hides the keyboard and lets the
     * orientation follow the sensor again before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        if (measurementMgr != null) {
            measurementMgr.unregisterChangedNotification(this);
        }
        if (getActivity() != null && getActivity().getCurrentFocus() != null
                && getActivity().getBaseContext() != null) {
            KeyboardUtils.hideKeyBoard(getActivity().getCurrentFocus(), getActivity().getBaseContext());
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onDestroyView();
    }

    /**
     * Sets the orientation back to SENSOR again on detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Remaining listener callbacks need no reaction here and are left empty.
     */
    @Override
    public void connectivityStatusChanged(int arg0) {

    }

    @Override
    public void syncStarted() {

    }

    @Override
    public void syncFinished() {

    }

}
