/*
 * Manages Wi-Fi device connections: it sends the user to the system Wi-Fi settings and registers
 * the current network through wifiDeviceConnected when its SSID contains "GTC". onCreate sets up
 * the Wi-Fi manager, the WifiConnectedDevice store and the FTP client manager before the first
 * displayWifiConnectedDevice call, and later callbacks rely on them. The settings screen and the
 * info screen are both started with request code 45, so onActivityResult rechecks the connection
 * when that code comes back and finishes for any other code. A two-page guide with indicator dots
 * swaps view groups on and off, and it records whether it is showing in the inherited isPagerOpen
 * flag, which onResume checks before redrawing.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.device.WifiConnectedDevice;
import com.bosch.ptmt.thermal.ui.fragment.HowToConnectWifiDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.ScreenAdapter;
import com.bosch.ptmt.thermal.ui.fragment.dialog.Step1Fragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.Step2Fragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.WifiSettingsDialogFragment;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.wifi.impl.FTPClientMgrImpl;

public class WifiConnectionActivity extends AbstractBaseActivity implements View.OnClickListener,
        WifiSettingsDialogFragment.OnWifiDeviceFragmentChangedListener,
        HowToConnectWifiDialogFragment.WifiSettingsChangedListener, Step2Fragment.ViewPagerButtonClickListener2,
        Step1Fragment.ViewPagerButtonClickListener {

    private TextView wifi_settings_txt, dialog_title_text_wifi;
    private ImageView ic_nav_close;
    private RelativeLayout button_layout_wifi, ll_not_active_wifi;
    private static ViewPager pager;
    private Button next;
    private LinearLayout llPagerDots;
    /**
     * Two indicator dots, one per guide page; this stays null until setupPagerIndidcatorDots runs,
     * which is why onDoneButtonClicked checks it.
     */
    private ImageView[] screenDotsPager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        // Uses the application context to get WifiManager, so the manager is not bound to this
        // activity's lifetime.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiConnected = new WifiConnectedDevice();
        // The device store is initialised here, before displayWifiConnectedDevice reads it at the
        // end of onCreate.
        wifiConnected.init(this);
        ftpClientMgr = new FTPClientMgrImpl();

        wifi_settings_txt = (TextView) findViewById(R.id.btn_settings_wifi);
        wifi_settings_txt.setOnClickListener(this);

        ic_nav_close = (ImageView) findViewById(R.id.close_wifi_screen);
        dialog_title_text_wifi = (TextView) findViewById(R.id.dialog_title_text_wifi);
        button_layout_wifi = (RelativeLayout) findViewById(R.id.button_layout_wifi);
        pager = (ViewPager) findViewById(R.id.pager_wifi);
        next = (Button) findViewById(R.id.next_wifi);
        ImageView info_wifi_icon = (ImageView) findViewById(R.id.info_wifi);
        info_wifi_icon.setOnClickListener(this);
        ic_nav_close.setOnClickListener(this);
        // Locks the screen to portrait, so the activity is not recreated on rotation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        displayWifiConnectedDevice();
    }

    @Override
    public void onActionBarItemClick(View view) {
        if (view.getId() == R.id.icon_nav_close) {
            isPagerOpen = false;
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mIsWifiPopupOpen = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are refreshed only once the inherited layouts exist, and not while the guide pager
        // covers the screen.
        if (llNotActiveWifi != null && llDeviceWifi != null && !isPagerOpen) {
            updateViews();
            setNavWifiImage();
        }
        // Any network whose SSID contains "GTC" is treated as a device and registered on every
        // resume, so a connection made outside the app is also picked up.
        if (wifiInfo.getSSID().contains("GTC")) {
            wifiDeviceConnected(wifiInfo);
        }

        if (!isPagerOpen) {
            displayWifiConnectedDevice();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_settings_wifi:
                onSettingClicked();
                break;
            case R.id.info_wifi:
                // Request code 45 is the same code used for the system settings, so both screens
                // share one result path in onActivityResult.
                startActivityForResult(new Intent(this, WifiInfoActivity.class), 45);
                break;
            case R.id.close_wifi_screen:
                onBackPressed();
                break;

        }
    }

    public void onSettingClicked() {
        // On API 26 and later, fine location must be granted before the settings screen opens;
        // older versions go straight there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                goToWifiSettings();
            } else {
                requestLocationPermissionWifi();
            }
        } else {
            goToWifiSettings();
        }
    }

    public void requestLocationPermissionWifi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {

                // shouldShowRequestPermissionRationale returns false both on the first request and
                // after "don't ask again", so in those cases an OK/Cancel dialog explains the
                // Wi-Fi option first. Only OK triggers the request with code 41.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    DeviceUtils.showMessageOKCancel(getString(R.string.WiFi_option), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 41);
                        }
                    }, WifiConnectionActivity.this, getString(R.string.ok), getString(R.string.cancel));
                    // The return stops the direct request below from firing at the same time as
                    // the dialog.
                    return;
                }
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 41);

            }
        }

    }

    private void setUpViewPagerWifi() {
        ScreenAdapter screenAdapter = new ScreenAdapter(getSupportFragmentManager());
        pager.setAdapter(screenAdapter);
        setupPagerIndidcatorDots();
        // The first dot is highlighted up front, because onPageSelected does not fire for the
        // initial page.
        screenDotsPager[0].setImageResource(R.drawable.selected_pager);
        next.setText(R.string.next);
        next.setVisibility(View.VISIBLE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page (index 1) the button acts as Done: it hides the pager, dots,
                // close icon and title, shows the button layout and clears isPagerOpen. On page 0
                // it only moves to page 1.
                if (pager.getCurrentItem() == 1) {
                    pager.setVisibility(View.GONE);
                    next.setVisibility(View.GONE);
                    screenDotsPager[0].setVisibility(View.GONE);
                    screenDotsPager[1].setVisibility(View.GONE);
                    ic_nav_close.setVisibility(View.GONE);
                    dialog_title_text_wifi.setVisibility(View.GONE);
                    button_layout_wifi.setVisibility(View.VISIBLE);
                    ll_not_active_wifi.setVisibility(View.VISIBLE);
                    isPagerOpen = false;
                } else {
                    pager.setCurrentItem(1);
                }
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // All dots are reset before the selected one is highlighted; the bound of 2
                // matches the dot array size. For example, selecting page 1 leaves dot 0
                // unselected and dot 1 selected.
                for (int i = 0; i < 2; i++) {
                    screenDotsPager[i].setImageResource(R.drawable.unselected_pager);
                }
                screenDotsPager[position].setImageResource(R.drawable.selected_pager);
                if (position == 0) {
                    next.setText(R.string.next);
                } else if (position == 1) {
                    next.setText(R.string.done);

                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    //indicator dot setup
    private void setupPagerIndidcatorDots() {
        screenDotsPager = new ImageView[2];

        for (int i = 0; i < screenDotsPager.length; i++) {
            screenDotsPager[i] = new ImageView(this);
            LinearLayout.LayoutParams params
                    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // setMargins takes raw pixels, so the 5-pixel gap is not scaled by screen density.
            params.setMargins(5, 0, 5, 0);
            screenDotsPager[i].setLayoutParams(params);
            screenDotsPager[i].setImageResource(R.drawable.unselected_pager);

            // Dots start dimmed at 0.4 alpha. A tap sets that dot to full alpha, and nothing
            // resets it.
            screenDotsPager[i].setAlpha(0.4f);
            screenDotsPager[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setAlpha(1);
                }
            });
            llPagerDots.addView(screenDotsPager[i]);
            // Raising the dot container after each add keeps it drawn above the pager it overlaps.
            llPagerDots.bringToFront();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is not checked; the current connection is read again instead. With a "GTC"
        // SSID the device is registered and the screen closes, otherwise it stays open. Any other
        // request code closes the screen.
        if (requestCode == 45) {
            wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getSSID().contains("GTC")) {
                wifiDeviceConnected(wifiInfo);
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onRemoveWifiDevice(String ssid) {
        removeWifiDevice(ssid);
    }

    /**
     * Remove Wi-Fi connected
     *
     * @param wifiSsid {@link WifiConnectedDevice} wifi SSID
     */
    private void removeWifiDevice(String wifiSsid) {
        // A bare device holding only the SSID serves as the key for removal from the store.
        WifiConnectedDevice connectedWifi = new WifiConnectedDevice();
        connectedWifi.setSsid(wifiSsid);
        wifiConnected.removeWifiDevice(this, connectedWifi);
        //disconnect from wifi
        if (wifiManager.getConnectionInfo().getSSID() != null
                && (!wifiManager.getConnectionInfo().getSSID().isEmpty()
                || !wifiManager.getConnectionInfo().getSSID().equals(""))
                && wifiManager.getConnectionInfo().getSSID().substring(1,
                wifiManager.getConnectionInfo().getSSID().length() - 1).equals(connectedWifi.getSsid())) {
            // Only when the removed device is the current network is that network disabled and the
            // configuration saved. The list is redrawn afterwards in either case.
            wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
            wifiManager.saveConfiguration();
        }
        displayWifiConnectedDevice();
    }

    @Override
    public void wifiSettings() {
        goToWifiSettings();
    }

    @Override
    public void goToWifiSettings() {
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 45);
    }

    @Override
    public void onNextButtonClicked() {
    }

    @Override
    public void onDoneButtonClicked() {

        pager.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        ic_nav_close.setVisibility(View.GONE);
        dialog_title_text_wifi.setVisibility(View.GONE);
        button_layout_wifi.setVisibility(View.VISIBLE);
        if (screenDotsPager != null) {
            screenDotsPager[0].setVisibility(View.GONE);
            screenDotsPager[1].setVisibility(View.GONE);
        }
        isPagerOpen = false;
    }


}
