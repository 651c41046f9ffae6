/*
 * Screen for finding and connecting a measuring device over Bluetooth. onCreate binds the views,
 * asks the device manager to enable Bluetooth and continues through onBluetoothEnabled when it is
 * already on, or later in onActivityResult when the user accepts the enable request. It then
 * starts a timer thread and shows any connected device. While the screen is visible it registers
 * as a device listener and stops auto-connect in onResume; onPause cancels discovery and resumes
 * auto-connect. mIsBtPopupOpen is true from create or resume until destroy.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.exception.BluetoothNotSupportedException;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;

/**
 * This activity is responsible for connecting a measuring device using Bluetooth.
 */
public class BluetoothConnectionActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_connection);
        deviceListLayout = (ViewGroup) findViewById(R.id.device_list);
        btDeviceMgr = ThermalApp.getBTDeviceManager(this);
        ll_no_bluetooth = (LinearLayout) findViewById(R.id.ll_bluetooth_not_active);
        ll_device = (LinearLayout) findViewById(R.id.ll_device);
        progressBar = (ProgressBar) findViewById(R.id.circularProgressbar);
        progressBarSmall = (ProgressBar) findViewById(R.id.circularProgressbarSmall);
        img_connection = (ImageView) findViewById(R.id.img_connection);
        txt_searching_device = (TextView) findViewById(R.id.searching_text);
        txt_no_bosch_device_found = (TextView) findViewById(R.id.no_bosch_devices_found);
        open_location_services_layout = (LinearLayout) findViewById(R.id.open_location_services_layout);
        connectedLayout = (LinearLayout) findViewById(R.id.connected_layout);
        connectedDeviceLayout = (LinearLayout) findViewById(R.id.connected_device_list);
        img_device = (ImageView) findViewById(R.id.img_device);
        txt_no_bluetooth = (TextView) findViewById(R.id.txt_no_bluetooth);
        openLocationServicesButton = (Button) findViewById(R.id.open_location_services_button);
        // Opens the system location settings so the user can turn on location services from this
        // screen.
        openLocationServicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        mIsBtPopupOpen = true;
        // 2 = connected
        if (btDeviceMgr.getConnectionState() == 2) {
            // With a device already connected, the device icon, device list and small progress
            // indicator are shown and the large progress bar is hidden.
            img_device.setImageResource(R.drawable.ic_bt_bosch_device);
            txt_searching_device.setVisibility(View.GONE);
            txt_no_bosch_device_found.setVisibility(View.GONE);
            open_location_services_layout.setVisibility(View.GONE);
            deviceListLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressBarSmall.setVisibility(View.VISIBLE);
            img_connection.setVisibility(View.VISIBLE);
        }

        // Puts the screen in the searching state: searching text shown; not-found text, location
        // prompt and device list hidden.
        txt_searching_device.setVisibility(View.VISIBLE);
        txt_no_bosch_device_found.setVisibility(View.GONE);
        open_location_services_layout.setVisibility(View.GONE);
        deviceListLayout.setVisibility(View.GONE);
        setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
        appSettings = ThermalApp.getSettingsManager(this).getAppSettings();
        btDeviceMgr = ThermalApp.getBTDeviceManager(this);
        try {
            // When Bluetooth is already enabled, setup continues at once; otherwise it continues
            // in onActivityResult once the user answers the enable request.
            if (btDeviceMgr.enableBluetooth(this)) {
                onBluetoothEnabled();
            }
        } catch (BluetoothNotSupportedException e) {
            // Devices without Bluetooth only get a log entry and a short toast; the activity stays
            // open and the timer still starts.
            Log.e(AbstractBaseActivity.class.getSimpleName(), "BluetoothNotSupportedException ", e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        startThreadForTimer();
        displayConnectedDevice();

        // The font is loaded from assets on each create and applied to the three status texts.
        mFont_boschsans_medium = Typeface.createFromAsset(getAssets(), "fonts/boschsans_medium.ttf");
        txt_searching_device.setTypeface(mFont_boschsans_medium);
        txt_no_bosch_device_found.setTypeface(mFont_boschsans_medium);
        txt_no_bluetooth.setTypeface(mFont_boschsans_medium);
    }

    /**
     * @description finish the Dialog when user clicks on close icon
     */
    @Override
    public void onActionBarItemClick(View v) {
        // Only the close icon is handled; it hides the keyboard and ends the screen.
        if (v.getId() == R.id.icon_nav_close) {
            closeSoftKeyboard();
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3 = request to enable Bluetooth
        if (requestCode == 3) {
            // If the user accepts, setup continues and the device area replaces the no-Bluetooth
            // panel; a refusal finishes the screen.
            if (resultCode == Activity.RESULT_OK) {
                onBluetoothEnabled();
                ll_no_bluetooth.setVisibility(View.GONE);
                ll_device.setVisibility(View.VISIBLE);
            } else {
                finish();
                ll_no_bluetooth.setVisibility(View.VISIBLE);
                ll_device.setVisibility(View.GONE);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        // Discovery is cancelled while the screen is hidden, and background auto-connect takes
        // over again.
        if (btDeviceMgr != null) {
            btDeviceMgr.cancelDiscovery();
            resumeAutoConnect();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The flag is cleared before the superclass teardown runs.
        mIsBtPopupOpen = false;
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsBtPopupOpen = true;
        if (btDeviceMgr != null) {
            // onBluetoothEnabled runs on every resume while Bluetooth is on, so returning from
            // settings or the enable dialog refreshes the device search.
            if (btDeviceMgr.isBluetoothEnabled()) {
                onBluetoothEnabled();
            }
            btDeviceMgr.addOnBTDeviceListener(this);
            btDeviceMgr.stopAutoConnect();
        }
        displayConnectedDevice();
        updateViewStates();
    }

    @Override
    public void syncFinished() {
    }
}
