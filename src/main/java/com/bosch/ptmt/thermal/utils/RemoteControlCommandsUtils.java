/*
 * Builds Bluetooth remote-control commands for a connected measuring device and maps the device's
 * integer mode codes to icons and display text for a remote measurement screen. sendCommand
 * fetches the device manager and controller from the app on each call. EDC-series devices get
 * either a trigger-button message or an output message; any other device gets a sync output
 * message. The icon setters and getFormattedValue only read their arguments and AppSettings, and
 * openRemoteMeasurementDialog shows the dialog fragment, so no state is kept between calls.
 */
package com.bosch.ptmt.thermal.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;

import com.bosch.mtprotocol.glm100C.message.edc.EDCDoRemoteTriggerButtonMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCInputMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;
import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.impl.BluetoothUtils;
import com.bosch.ptmt.thermal.bluetooth.impl.GLMDeviceController;
import com.bosch.ptmt.thermal.measurementunit.AngleUnit;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.fragment.RemoteMeasurementFragment;

public class RemoteControlCommandsUtils {

    /**
     * Returns without sending anything when the manager, the controller or its device is null. The
     * message is chosen from mode, then syncMode, then controlLevelsOnly. For example, an EDC
     * device with mode 1, syncMode false, controlLevelsOnly true and distReference 2 gets devMode
     * 62 with remote data 2. angleReference is read only for non-EDC devices in measurement mode
     * 4.
     */
    public static void sendCommand(Activity activity, int mode, boolean syncMode, boolean controlLevelsOnly,
                                   int measurementMode, int distReference, int angleReference) {
        IBTDeviceManager bluetoothService = ThermalApp.getBTDeviceManager(activity);
        if (bluetoothService != null) {
            GLMDeviceController alphaDeviceController = bluetoothService.getGLMDeviceController();
            if (alphaDeviceController != null && alphaDeviceController.getBTDevice() != null) {
                //if device is of the EDC series
                if (BluetoothUtils.validateEDCDevice(alphaDeviceController.getBTDevice())) {
                    //To send the remote trigger button command to the device
                    if (mode == 0) {
                        // On EDC devices mode 0 always means a trigger press; syncMode,
                        // controlLevelsOnly and both references are ignored on this path.
                        EDCDoRemoteTriggerButtonMessage lastMessage = new EDCDoRemoteTriggerButtonMessage();
                        lastMessage.setButtonNumber(0);
                        alphaDeviceController.sendCommand(lastMessage);
                    } else {
                        EDCOutputMessage lastMessage = new EDCOutputMessage();
                        //To perform EDC Sync mode
                        if (syncMode) {
                            // syncMode wins when both flags are true; the sync measurement mode is
                            // converted into the EDC encoding before it is sent as remote data.
                            lastMessage.setDevMode(60);
                            int remoteCtrlData = EDCInputMessage.turnSyncModeToEDCMode(measurementMode);
                            lastMessage.setRemoteCtrlData(remoteCtrlData);
                        }
                        //To perform remote control levels
                        else if (controlLevelsOnly) {
                            lastMessage.setDevMode(62);
                            lastMessage.setRemoteCtrlData(distReference);
                        }
                        //Normal device mode
                        else {
                            lastMessage.setDevMode(0);
                            lastMessage.setRemoteCtrlData(0);
                        }
                        // All three output branches share the keypad bypass and sync control
                        // values set here.
                        lastMessage.setKeypadBypass(0);
                        lastMessage.setSyncControl(1);
                        alphaDeviceController.sendCommand(lastMessage);
                    }
                }
                // otherwise send a sync message
                else {
                    SyncOutputMessage syncOutputMessage = new SyncOutputMessage();
                    syncOutputMessage.setMode(measurementMode);
                    // Only one reference field is filled: angle for mode 4, distance for every
                    // other mode.
                    if (measurementMode == 4) {
                        syncOutputMessage.setAngleReference(angleReference);
                    } else {
                        syncOutputMessage.setDistReference(distReference);
                    }
                    syncOutputMessage.setSyncControl(1);
                    // switchMode receives the caller's mode unchanged, so 0 here is sent as a
                    // value and does not trigger a button press as it does on EDC devices.
                    syncOutputMessage.setSwitchMode(mode);
                    alphaDeviceController.sendCommand(syncOutputMessage);
                }
            }
        }
    }

    /**
     * Codes 0 to 3 each pick their own icon; any other code keeps the middle icon, the same as
     * code 1. setPadding takes pixels, so the 15 offset does not scale with screen density.
     */
    public static void setReferenceLevel(int distanceReference, ImageView rlMeasureMode) {
        int measureModeResId = R.drawable.ic_measuremode_middle;
        switch (distanceReference) {
            case 0:
                measureModeResId = R.drawable.ic_measuremode_above;
                break;
            case 1:
                measureModeResId = R.drawable.ic_measuremode_middle;
                break;
            case 2:
                measureModeResId = R.drawable.ic_measuremode_below;
                break;
            case 3:
                measureModeResId = R.drawable.ic_measuremode_distance;
                break;
            default:
                break;
        }
        rlMeasureMode.setImageResource(measureModeResId);
        rlMeasureMode.setPadding(15, 15, 0, 0);
    }

    /**
     * Codes without a case keep the first distance icon. The button text is set only for codes 4
     * and 22 and is never restored, so moving from mode 4 to mode 2 keeps the measure label on the
     * button.
     */
    public static void setMeasurementMode(int measurementMode, ImageView measureModeIcon, Button btnRemoteStart) {
        int measureModeResId = R.drawable.ic_distance1;
        switch (measurementMode) {
            case 4:
                measureModeResId = R.drawable.ic_angle;
                btnRemoteStart.setText(R.string.measure);
                break;
            case 2:
                measureModeResId = R.drawable.ic_area;
                break;
            case 3:
                measureModeResId = R.drawable.ic_volume;
                break;
            case 6:
                measureModeResId = R.drawable.ic_minmax;
                break;
            case 8:
                measureModeResId = R.drawable.ic_distance2;
                break;
            case 7:
                measureModeResId = R.drawable.ic_distance3;
                break;
            case 9:
                measureModeResId = R.drawable.ic_distance4;
                break;
            case 10:
                measureModeResId = R.drawable.ic_wallarea;
                break;
            case 14:
                measureModeResId = R.drawable.ic_trapezoid;
                break;
            case 22:
                measureModeResId = R.drawable.ic_angle;
                btnRemoteStart.setText(R.string.measure);
                break;
            default:
                break;
        }
        measureModeIcon.setImageResource(measureModeResId);
        measureModeIcon.setPadding(15, 15, 0, 0);
    }

    /**
     * result is scaled by 1000 for lengths, by 1000 squared for areas and by 1000 cubed for
     * volumes before AppSettings formats it. For example, area mode 2 with result 2.5 passes
     * 2,500,000 to the area formatter. Modes other than 2, 3, 4 and 10 keep the plain length
     * string built first.
     */
    public static String getFormattedValue(int measurementMode, float result,
                                           boolean showUnits, AppSettings appSettings, Context context) {
        String displayString = appSettings.getFormattedUnitValue(result * 1000, true, true);
        switch (measurementMode) {
            case 2:
            case 10:
                // The configured unit is detected by comparing its short name with a string
                // resource, so the two strings must match exactly.
                if (appSettings.getUnit().getShortName(null).equals(
                        context.getString(R.string.unit_taiwanese_foot))) {
                    // With units shown, the unit text in the formatted area is swapped for a fixed
                    // label instead of receiving a superscript two.
                    if (showUnits)
                        displayString = appSettings.getFormattedUnitAreaVolume(result * 1000 * 1000,
                                true, true, measurementMode, appSettings.getUnit(), appSettings.getDecimalPlaces())
                                .replace(context.getString(R.string.unit_taiwanese_foot), "坪");
                    else
                        displayString = appSettings.getFormattedUnitValue(result * 1000, true, true);
                } else {
                    // Without units, the area modes fall back to the plain length formatting of
                    // result times 1000, not to an area value.
                    if (showUnits)
                        displayString = appSettings.getFormattedUnitAreaVolume(result * 1000 * 1000,
                                true, true, measurementMode, appSettings.getUnit(), appSettings.getDecimalPlaces()) + "\u00B2";
                    else
                        displayString = "" + appSettings.getFormattedUnitValue(result * 1000, true, true);
                }
                break;
            case 3:
                if (appSettings.getUnit().getShortName(null).equals(
                        context.getString(R.string.unit_taiwanese_foot))) {
                    // This formatter receives result unscaled, unlike the other branches, and the
                    // metre resource plus a superscript three is appended to its output.
                    if (showUnits)
                        displayString = appSettings.getFormattedUnitThaiwaneseAreaAndVolume(result, false, true, null)
                                + context.getString(R.string.unit_m) + "\u00B3";
                    else
                        displayString = appSettings.getFormattedUnitValue(result * 1000, true, true);
                } else {
                    if (showUnits)
                        displayString = appSettings.getFormattedUnitAreaVolume(result * 1000 * 1000 * 1000,
                                true, true, measurementMode, appSettings.getUnit(), appSettings.getDecimalPlaces()) + "\u00B3";
                    else
                        displayString = "" + appSettings.getFormattedUnitValue(result * 1000, true, true);
                }
                break;
            case 4:
                // Angles are always formatted in degrees, whatever unit is configured in the
                // settings.
                displayString = AppSettings.formatAngle(AngleUnit.Degree, result);
                break;
        }
        return displayString;
    }

    /**
     * Passes result to the formatter without scaling and appends the metre resource followed by a
     * superscript three.
     */
    public static String getFormattedValue_Thaiwanese(float result, AppSettings appSettings, Context context) {
        String displayString;
        displayString = appSettings.getFormattedUnitThaiwanese(result,
                false, true, null) + context.getResources().getString(R.string.unit_m) + "\u00B3";
        return displayString;
    }

    public static void openRemoteMeasurementDialog(Activity activity, int clickedBtn) {
        String TAG_RM_DIALOG = "dialog";
        android.app.FragmentTransaction rmTransaction = activity.getFragmentManager().beginTransaction();
        // Any fragment already holding the tag is removed in the same transaction that shows the
        // new one, so only one dialog stays under that tag.
        Fragment prev = activity.getFragmentManager().findFragmentByTag(TAG_RM_DIALOG);
        if (prev != null) {
            rmTransaction.remove(prev);
        }
        // Adding the transaction to the back stack lets a back press undo it, which also brings
        // back a removed previous dialog.
        rmTransaction.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = RemoteMeasurementFragment.newInstance(false, clickedBtn);
        newFragment.show(rmTransaction, TAG_RM_DIALOG);
        //To make the dialog not cancellable on Tablet
        if (DeviceUtils.isTablet(activity)) {
            // Called after show, so on tablets the dialog ignores outside touches and back
            // presses; on phones it stays cancellable.
            newFragment.setCancelable(false);
        }
    }
}
