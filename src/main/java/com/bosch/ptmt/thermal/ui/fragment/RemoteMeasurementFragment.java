/*
 * Switches the connected GLM into a measurement mode and fires its laser and measurement from a
 * one-button dialog. newInstance packs the list flag and the mode into arguments, and onCreate
 * reads them and sends the mode switch once. Each button press then sends a trigger command
 * through RemoteControlCommandsUtils, along with the controller's reference settings. The fragment
 * listens to the Bluetooth device manager only between onResume and onPause. A received GLM
 * measurement or a disconnect dismisses the dialog on the UI thread, unless the list flag is set.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.impl.GLMDeviceController;
import com.bosch.ptmt.thermal.bluetooth.impl.MTBluetoothDevice;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;
import com.bosch.ptmt.thermal.utils.RemoteControlCommandsUtils;

import java.util.ArrayList;

/**
 * Small remote control for the connected GLM, opened from a value field: it switches the device
 * to the measurement mode of the field and triggers laser and measurement. The result reaches the
 * field through the measurement manager. Unless it shows the measurement list, the dialog closes
 * when a result arrives.
 */
public class RemoteMeasurementFragment extends DialogFragment implements IBTDeviceManager.OnBTDeviceListener {

    /**
     * Argument keys. The values live in the arguments bundle, so they come back when the system
     * recreates the fragment.
     */
    private static final String ARG_SHOW_LIST = "SHOW_MEASUREMENT_LIST";
    private static final String ARG_CLICKED_BTN = "CLICKED_BTN";
    // Sync mode (switch mode) values of RemoteControlCommandsUtils.sendCommand.
    private static final int SWITCH_TRIGGER = 0;
    private static final int SWITCH_MODE = 1;

    /**
     * Read from the arguments in onCreate; when true, closeOnUiThread returns without dismissing.
     */
    private boolean mShowMeasurementList;
    /**
     * Mode passed with every command. It is -1 when arguments are missing, which also stops the
     * initial mode switch.
     */
    private int mMeasurementMode;
    private Button mButtonMeasure;

    /**
     * Public no-argument constructor, which the framework uses to recreate the fragment before the
     * arguments are restored.
     */
    public RemoteMeasurementFragment() {
    }

    /**
     * @param showMeasurementList true keeps the dialog open after each result
     * @param clickedBtn the measurement mode to switch the device to (negative keeps its mode)
     */
    public static DialogFragment newInstance(boolean showMeasurementList, int clickedBtn) {
        RemoteMeasurementFragment fragment = new RemoteMeasurementFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_LIST, showMeasurementList);
        args.putInt(ARG_CLICKED_BTN, clickedBtn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mShowMeasurementList = args != null && args.getBoolean(ARG_SHOW_LIST);
        mMeasurementMode = args != null ? args.getInt(ARG_CLICKED_BTN, -1) : -1;
        // Sent only on the first creation. After a configuration change savedInstanceState is
        // non-null, so the device is not switched again. A negative mode, such as the -1 default,
        // skips the switch.
        if (savedInstanceState == null && mMeasurementMode >= 0) {
            sendCommand(SWITCH_MODE, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Converts 16 dp to pixels; for example, density 2.0 gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        mButtonMeasure = new Button(getActivity());
        mButtonMeasure.setText(R.string.switch_on_laser);
        mButtonMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press switches the laser on, the next one measures.
                sendCommand(SWITCH_TRIGGER, false);
                // The label stays on "measure" for all later presses, and each press sends the
                // same trigger command.
                mButtonMeasure.setText(R.string.measure);
            }
        });
        root.addView(mButtonMeasure, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the removal in onPause, so results reach this dialog only
        // while it is resumed. If there is no manager, no events arrive.
        IBTDeviceManager btDeviceManager = ThermalApp.getBTDeviceManager(getActivity());
        if (btDeviceManager != null) {
            btDeviceManager.addOnBTDeviceListener(this);
        }
    }

    @Override
    public void onPause() {
        IBTDeviceManager btDeviceManager = ThermalApp.getBTDeviceManager(getActivity());
        if (btDeviceManager != null) {
            btDeviceManager.removeOnBTDeviceListener(this);
        }
        super.onPause();
    }

    private void sendCommand(int switchMode, boolean syncMode) {
        Activity activity = getActivity();
        // Reference level and angle reference stay 0 when there is no manager or GLM controller,
        // and the command is still sent.
        int referenceLevel = 0;
        int angleReference = 0;
        IBTDeviceManager btDeviceManager = ThermalApp.getBTDeviceManager(activity);
        GLMDeviceController controller = btDeviceManager != null ? btDeviceManager.getGLMDeviceController() : null;
        if (controller != null) {
            referenceLevel = controller.getReferenceLevel();
            angleReference = controller.getAngleReference();
        }
        RemoteControlCommandsUtils.sendCommand(activity, switchMode, syncMode, false,
                mMeasurementMode, referenceLevel, angleReference);
    }

    private void closeOnUiThread() {
        final Activity activity = getActivity();
        // With the list shown the dialog stays open; with no activity there is nothing to post to.
        if (activity == null || mShowMeasurementList) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable runs later, so isAdded avoids dismissing a fragment that is already
                // removed. The state-loss variant allows dismissal after the activity has saved
                // its state.
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * The empty callbacks below are device events that do not affect the dialog.
     */
    @Override
    public void onMeasurementResult(DistanceMeasurement distanceMeasurement) {
    }

    @Override
    public void onDeviceDisconnected() {
        // A lost connection ends remote control, so the dialog closes under the same rule as after
        // a result.
        closeOnUiThread();
    }

    @Override
    public void onDeviceConnected(MTBluetoothDevice device) {
    }

    @Override
    public void onDeviceListChanged(ArrayList<MTBluetoothDevice> deviceList) {
    }

    @Override
    public void syncStarted() {
    }

    @Override
    public void syncFinished() {
    }

    @Override
    public void connectivityStatusChanged(int reason) {
    }

    @Override
    public void didReceiveGISPicture(ThermoMeasurement thermoMeasurement, byte[] data) {
    }

    @Override
    public void onGISPictureProgress(int count) {
    }

    @Override
    public void didReceiveGISMeasurement(ThermoMeasurement thermoMeasurement) {
    }

    @Override
    public void didReceiveGLMMeasurement(DistanceMeasurement distanceMeasurement, boolean status) {
        // The device manager reports each result here (onMeasurementResult is never called).
        closeOnUiThread();
    }
}
