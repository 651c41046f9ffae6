/*
 * Shows the name and connection status of a Wi-Fi device, with an icon that follows the status,
 * plus Remove and Cancel buttons. The text, the status and the status colour all come from the
 * fragment's arguments bundle. Remove passes the device name to the host activity, which onAttach
 * requires to implement OnWifiDeviceFragmentChangedListener, and then dismisses the dialog.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;

public class WifiSettingsDialogFragment extends DialogFragment {

    private OnWifiDeviceFragmentChangedListener mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Typeface mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_regular.ttf");

        // The caller must supply this bundle with "Device_Name", "Device_Status" and an int
        // "Device_Status_Color". The bundle is used without a null check.
        Bundle bundle = getArguments();
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.fragment_dialog_wifi_settings, container);
        final TextView tv = (TextView) rootView.findViewById(R.id.wifi_dialog_title_text);
        tv.setTypeface(mFont_boschsans_regular);
        final String deviceName = bundle.getString("Device_Name");
        final ImageView img = (ImageView) rootView.findViewById(R.id.wifi_img_connected);
        final TextView tvDeviceName = (TextView) rootView.findViewById(R.id.wifi_device_name);
        tvDeviceName.setText(deviceName);
        tvDeviceName.setTypeface(mFont_boschsans_regular);

        final TextView tvStatus = (TextView) rootView.findViewById(R.id.wifi_connection_status);
        tvStatus.setText(bundle.getString("Device_Status"));
        tvStatus.setTypeface(mFont_boschsans_regular);
        tvStatus.setTextColor(bundle.getInt("Device_Status_Color"));

        // The icon is chosen by comparing the displayed status text with the localized connected
        // and not-connected strings. Any other status leaves the image from the layout.
        if (tvStatus.getText().equals(getResources().getString(R.string.connected)))
            img.setImageResource(R.drawable.ic_indicator_connected);
        else if (tvStatus.getText().equals(getResources().getString(R.string.not_connected))) {

            img.setImageResource(R.drawable.ic_indicator_notconnected);
        }
        Button removeButton = (Button) rootView.findViewById(R.id.removeButton_wifi);
        // The host is told first and the dialog closed afterwards. The name passed is the one read
        // from the arguments when the view was created.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send the event to the host activity
                mCallback.onRemoveWifiDevice(deviceName);
                dismiss();
            }
        });
        Button btnCancel = (Button) rootView.findViewById(R.id.cancelButton_wifi);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return rootView;
    }

    /**
     * Returns a fragment with no arguments set. The caller has to call setArguments with the keys
     * read in onCreateView before the view is created.
     */
    public static WifiSettingsDialogFragment newInstance(Context context, String deviceName, TextView tvStatus) {
        WifiSettingsDialogFragment f = new WifiSettingsDialogFragment();

        return f;
    }


    /**
     * Attachment fails with a ClassCastException unless the host activity implements
     * OnWifiDeviceFragmentChangedListener. The original exception is logged before a new one is
     * thrown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that container activity implement the callback interface
        activity.getBaseContext();

        try {
            mCallback = (OnWifiDeviceFragmentChangedListener) activity;
        } catch (ClassCastException e) {
            Log.e("WifiSettingsDialogFragment", "ClassCastException ", e);
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    // Container Activity must implement this interface
    public interface OnWifiDeviceFragmentChangedListener {
        /**
         * Receives the device name shown in the dialog when Remove is pressed.
         */
        void onRemoveWifiDevice(String deviceName);
    }

}
