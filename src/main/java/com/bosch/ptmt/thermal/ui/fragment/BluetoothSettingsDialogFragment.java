/*
 * Shows one connected Bluetooth device's name and connection status, read from the fragment's
 * arguments, and lets the user edit the name, remove the device or cancel. The host activity must
 * implement the nested listener. onAttach stores it as mCallback, along with a context, and
 * onAttach runs before onCreateView, so both are set before any button can be tapped. Remove
 * passes the edited text and MAC address straight to the listener. Save first checks the name
 * against the stored device list and only calls rename when no other device already uses it. Both
 * actions then dismiss the dialog.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.device.BluetoothConnectedDevice;

import java.util.ArrayList;

/**
 * This class creates the Dialog Fragment to rename and delete the connected
 * Bluetooth devices
 */
public class BluetoothSettingsDialogFragment extends DialogFragment {

    /**
     * Host activity cast in onAttach; receives the remove and rename requests.
     */
    private OnBluetoothDeviceFragmentChangedLIstener mCallback;
    /**
     * Base context of the host activity, used by the save handler to load the stored device list.
     */
    private Context mContext;

    /**
     * Static nested interface holds the methods to remove and rename connected
     * devices
     */
    public interface OnBluetoothDeviceFragmentChangedLIstener {
        /**
         * Receives the text currently in the name field, which may differ from the stored name,
         * plus the device's MAC address.
         */
        void onRemoveBluetoothDevice(String newName, String macAddress);

        void onRenameBluetoothDevice(String newName, String macAddress);
    }

    /**
     * Creates instance of {@link BluetoothSettingsDialogFragment}
     *
     * @return Instance of {@link BluetoothSettingsDialogFragment}
     */
    public static BluetoothSettingsDialogFragment newInstance(Context context) {
        // Sets no arguments, so the caller must call setArguments with the Device_Address,
        // Device_Name, Device_Status and Device_Status_Color keys before showing it, because
        // onCreateView reads all four.
        return new BluetoothSettingsDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Typeface mFont_boschsans_regular;
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity()
                .getAssets(), "fonts/boschsans_regular.ttf");
        Bundle bundle = getArguments();
        // Removes the window title so only the layout's own title text is shown.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(
                R.layout.fragment_dialog_bluetooth_settings, container);
        ((TextView) view.findViewById(R.id.bluetooth_dialog_title_text))
                .setTypeface(mFont_boschsans_regular);
        final String deviceAddress = bundle.getString("Device_Address"); //$NON-NLS-1$
        TextView deviceNameTextView = (TextView) view
                .findViewById(R.id.bluetooth_device_name);
        deviceNameTextView.setText(bundle.getString("Device_Name")); //$NON-NLS-1$
        deviceNameTextView.setTypeface(mFont_boschsans_regular);
        TextView connectionStatus = (TextView) view
                .findViewById(R.id.bluetooth_connection_status);
        connectionStatus.setText(bundle.getString("Device_Status")); //$NON-NLS-1$
        connectionStatus.setTypeface(mFont_boschsans_regular);
        connectionStatus.setTextColor(bundle.getInt("Device_Status_Color")); //$NON-NLS-1$
        final EditText deviceNameEditText = (EditText) view
                .findViewById(R.id.device_name_edit_text);
        deviceNameEditText.setText(bundle.getString("Device_Name")); //$NON-NLS-1$
        deviceNameEditText.setTypeface(mFont_boschsans_regular);
        // Places the cursor after the pre-filled name.
        deviceNameEditText.setSelection(deviceNameEditText.getText().length());
        // Caps typed names at 30 characters.
        deviceNameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                30)});
        Button remAttenBtn = (Button) view.findViewById(R.id.removeButton);
        remAttenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the edited text rather than the original name, then closes the dialog.
                BluetoothSettingsDialogFragment.this.mCallback
                        .onRemoveBluetoothDevice(deviceNameEditText.getText()
                                .toString(), deviceAddress);
                BluetoothSettingsDialogFragment.this.dismiss();
            }
        });
        Button cancelAttenBtn = (Button) view.findViewById(R.id.cancelButton);
        cancelAttenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothSettingsDialogFragment.this.dismiss();
            }
        });
        final Button saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = deviceNameEditText.getText().toString();
                BluetoothConnectedDevice device = new BluetoothConnectedDevice();
                device.init(mContext);
                // The list comes from a fresh BluetoothConnectedDevice initialised with the stored
                // context.
                ArrayList<BluetoothConnectedDevice> connectedBtList = device.getBtDevices();
                boolean isSameNameFound = false;
                // When the list is null, nothing is called and the dialog stays open.
                if (connectedBtList != null) {
                    // A name clash only counts when the matching entry has a different MAC
                    // address, so saving an unchanged name is allowed. Example: with stored
                    // entries mac1 "Cam" and mac2 "Lab", renaming mac1 to "Lab" shows the alert,
                    // while keeping it as "Cam" renames.
                    for (BluetoothConnectedDevice cDevice : connectedBtList) {
                        if (cDevice.getName().equals(newName)) {
                            if (!cDevice.getMacAddress().equals(deviceAddress)) {
                                isSameNameFound = true;
                            }
                        }
                    }
                    if (isSameNameFound == true) {
                        // The alert is built on the dialog's own context so it appears above it.
                        // Its OK button only closes the alert and leaves the settings dialog open
                        // for another try.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getDialog().getContext());
                        dialogBuilder.setTitle(R.string.device_settings_same_name_alert_header);
                        dialogBuilder.setMessage(R.string.device_settings_same_name_alert_msg).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = dialogBuilder.create();
                        alert.show();
                    } else {
                        // Rename reads the field again rather than using newName. Dismissal
                        // follows the callback.
                        BluetoothSettingsDialogFragment.this.mCallback.onRenameBluetoothDevice(deviceNameEditText.getText()
                                .toString(), deviceAddress);
                        BluetoothSettingsDialogFragment.this.dismiss();
                    }
                }
            }
        });

        deviceNameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit. Save is enabled only while the trimmed text is non-empty,
                // so "   " disables it.
                if (s.toString().trim().length() > 0) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }

            }
        });
        // Colour value 0 is fully transparent, so only the inflated layout is visible and not the
        // default dialog frame.
        this.getDialog().getWindow()
                .setBackgroundDrawable(new ColorDrawable(0));
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the save handler, which needs a context to load stored devices.
        mContext = activity.getBaseContext();
        // This makes sure that the host activity has implemented the callback
        // interface
        // If not, it throws an exception
        try {
            // The cast fails for hosts that don't implement the listener. The failure is logged
            // and rethrown, so the fragment cannot attach to such an activity.
            this.mCallback = (BluetoothSettingsDialogFragment.OnBluetoothDeviceFragmentChangedLIstener) activity;
        } catch (ClassCastException e) {
            Log.e("BluetoothSettingsDialogFragment", "ClassCastException ", e);
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }
}
