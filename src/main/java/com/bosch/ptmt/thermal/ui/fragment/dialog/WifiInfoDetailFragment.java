/*
 * A bubble dialog that shows Wi-Fi networks saved as devices and marks the row matching the
 * current connection as connected. It swaps between a device-list layout and a not-active layout
 * depending on whether Wi-Fi is on and the current SSID contains "GTC", and prompts for location
 * services when GPS is off and no row is connected. onCreateView looks up the views, reads the
 * connection once, records a matching SSID in the WifiConnectedDevice store and renders the list.
 * onResume registers the receivers that re-run this rendering, and onPause unregisters them. Most
 * list refreshes are skipped while the host activity's isPagerOpen flag is set.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.device.WifiConnectedDevice;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * Serves as the listener for the two onboarding step fragments' buttons, the settings dialog's
 * remove callback, view clicks and the row checkboxes, so those collaborators call back into this
 * one instance.
 */
public class WifiInfoDetailFragment extends BaseDialogFragment implements Step1Fragment.ViewPagerButtonClickListener, Step2Fragment.ViewPagerButtonClickListener2, View.OnClickListener, CompoundButton.OnCheckedChangeListener,WifiSettingsDialogFragment.OnWifiDeviceFragmentChangedListener {

    private ViewPager pager;
    private LinearLayout llPagerDots;
    private ImageView[] screenDotsPager;
    private Button next;
    private ImageView ic_nav_close,ic_wifi;
    private TextView dialog_title_text_wifi;
    private Button cancelButtonWifi,removeButtonWifi;
    private LinearLayout connectedDeviceListWifi, connectedLayoutWifi,llDeviceWifi;
    private RelativeLayout headerLayoutWifi;
    private RelativeLayout ll_not_active_wifi ,buttonLyout,open_location_services_layout;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private ProgressBar circularProgressbarWifi;
    private WifiConnectedDevice wifiConnected;
    private ImageView imgConnectionWifi;
    /**
     * Reset to false at the start of each displayWifiConnectedDevice pass and set true only when a
     * row matches the live SSID while Wi-Fi is connected; while true, the location-services prompt
     * is not shown.
     */
    private boolean isWifiConnectedFlag = false;
    /**
     * Selects the branch taken by deviceSettingsTabletWifi: true shows the per-device detail pane,
     * false restores the list. Only the row settings button sets it to true; the remove and cancel
     * buttons of the detail pane reset it.
     */
    private boolean settingsBackButtonClicked = false;
    private RelativeLayout wifiSettingstablet;
    private TextView wifiTitleText, wifiDeviceName, wifiDeviceStatus,connection_status;
    private ImageView wifiConnectionIcon;
    /**
     * Dialog width in density-independent pixels, converted to pixels in getWidth.
     */
    private static final int WIDTH_DP = 144;
    private Typeface mFont_boschsans_medium,mFont_boschsans_regular;


    /**
     * Registered in onResume under two action strings read from the connected and not_connected
     * string resources, so a broadcast reaches it only if its action equals one of those texts.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context c, Intent i) {
            updateViews();
            if(!((AbstractBaseActivity) getActivity()).isPagerOpen){
                displayWifiConnectedDevice();
            }
        }
    };

	/** Network Change Receiver for checking network availability
	 * in devices running on Android versions 7.0 and above */
	private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context c, Intent i) {
			// The same refresh as mReceiver, driven by connectivity changes instead of the app's
			// own actions.
			updateViews();
			if(!((AbstractBaseActivity) getActivity()).isPagerOpen){
				displayWifiConnectedDevice();
			}
		}
	};

    /**
     * Reacts to the Wi-Fi radio being switched on or off by flipping between the device list and
     * the not-active layout, unless the onboarding pager is open.
     */
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // With WIFI_STATE_UNKNOWN as the default, a missing extra matches neither case, and so
            // do the intermediate ENABLING and DISABLING states, which leaves the layouts
            // unchanged.
            int wifiStateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);

            switch (wifiStateExtra) {
                case WifiManager.WIFI_STATE_ENABLED:
                    if(ll_not_active_wifi!=null && llDeviceWifi != null && !((AbstractBaseActivity) getActivity()).isPagerOpen) {
                        ll_not_active_wifi.setVisibility(View.GONE);
                        llDeviceWifi.setVisibility(View.VISIBLE);
                    }
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    if(ll_not_active_wifi!=null && llDeviceWifi != null && !((AbstractBaseActivity) getActivity()).isPagerOpen) {
                        ll_not_active_wifi.setVisibility(View.VISIBLE);
                        llDeviceWifi.setVisibility(View.GONE);
                    }
                    break;
            }
            // Uses the wifiInfo cached from the last getConnectionInfo call, not a fresh read;
            // displayWifiConnectedDevice below refreshes the cache afterwards.
            if(wifiInfo.getSSID().contains("GTC")) {
                wifiDeviceConnected(wifiInfo);
            }
            if(!((AbstractBaseActivity) getActivity()).isPagerOpen){
                displayWifiConnectedDevice();
            }
        }
    };

    /**
     * Tracks GPS provider changes so the location-services prompt disappears as soon as GPS is
     * turned on, for example after the user returns from the location settings screen.
     */
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null)
                return;
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                if (DeviceUtils.isGpsEnabled(getActivity())) {
                    open_location_services_layout.setVisibility(View.GONE);
                } else {
                    // When GPS is off, the prompt appears only if no list row is currently
                    // connected.
                    if(!isWifiConnectedFlag)
                        open_location_services_layout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Stores the anchor-derived arguments and the toolbar icon before showing the dialog; the icon
     * must be set here because updateViews and onResume only change it when it is non-null.
     */
    public void showAt(FragmentManager fragmentManager, ImageView ic_wifi, int x, int y, int width) {
        Bundle extras = anchorTo(ic_wifi,x,y,width);
        setArguments(extras);
        this.ic_wifi = ic_wifi;
        this.show(fragmentManager, "BubbleDialog");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected int getWidth() {
        // Converts the dp width to pixels for the current screen, e.g. 144 dp at density 2.0 gives
        // 288 px; the cast truncates any fraction.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (WIDTH_DP * metrics.density);
    }

    @Override
    protected int getHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_user_result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates activity_wifi directly, not the layout that getLayoutRes returns.
        View view = inflater.inflate(R.layout.activity_wifi, container);
        // The fields below were used but never looked up (or, for wifiManager, fetched).
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ic_nav_close = (ImageView) view.findViewById(R.id.close_wifi_screen);
        dialog_title_text_wifi = (TextView) view.findViewById(R.id.dialog_title_text_wifi);
        view.findViewById(R.id.btn_settings_wifi).setOnClickListener(this);
        pager = (ViewPager) view.findViewById(R.id.pager_wifi);
        next = (Button) view.findViewById(R.id.next_wifi);
        headerLayoutWifi = (RelativeLayout) view.findViewById(R.id.header_layout_wifi);
        ll_not_active_wifi = (RelativeLayout) view.findViewById(R.id.ll_not_active_wifi);
        llDeviceWifi = (LinearLayout) view.findViewById(R.id.ll_device_wifi);
        connectedLayoutWifi = (LinearLayout) view.findViewById(R.id.connected_layout_wifi);
        circularProgressbarWifi = (ProgressBar) view.findViewById(R.id.circular_progressbar_wifi);
        imgConnectionWifi = (ImageView) view.findViewById(R.id.img_connection_wifi);
        connectedDeviceListWifi = (LinearLayout) view.findViewById(R.id.connected_device_list_wifi);
        wifiSettingstablet = (RelativeLayout) view.findViewById(R.id.wifi_settings_tablet);
        buttonLyout = (RelativeLayout) view.findViewById(R.id.button_layout_wifi);
        cancelButtonWifi = (Button) view.findViewById(R.id.cancel_button_wifi);
        // This first listener only shows the device list again; deviceSettingsTabletWifi replaces
        // it with one that resets the settings flag and dismisses the dialog.
        cancelButtonWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				llDeviceWifi.setVisibility(View.VISIBLE);
            }
        });

		open_location_services_layout = (RelativeLayout) view.findViewById(R.id.open_location_services_wifi_layout);
		Button btn_set_location_services = (Button) view.findViewById(R.id.open_location_services_button);

		btn_set_location_services.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the system location settings without waiting for a result; the return is
				// handled by mLocationReceiver and by the GPS check in onResume.
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});

        mFont_boschsans_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/boschsans_regular.ttf");
        mFont_boschsans_medium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");

        // The connection read here is cached in wifiInfo and reused by onResume and mWifiReceiver
        // until displayWifiConnectedDevice reads it again.
        wifiInfo = wifiManager.getConnectionInfo();

        // The store of saved Wi-Fi devices must be initialised before any add, remove or list
        // call; addWifiDeviceToList and displayWifiConnectedDevice skip their work while it is
        // null.
        wifiConnected = new WifiConnectedDevice();
        wifiConnected.init(getActivity());

        // WifiInfo.getSSID usually wraps the name in double quotes, but contains("GTC") matches
        // either way.
        if(wifiInfo.getSSID().contains("GTC")) {
            ll_not_active_wifi.setVisibility(View.GONE);
            llDeviceWifi.setVisibility(View.VISIBLE);
        }
        else{
            llDeviceWifi.setVisibility(View.GONE);
            ll_not_active_wifi.setVisibility(View.VISIBLE);
        }
        if(wifiInfo.getSSID().contains("GTC")){
            wifiDeviceConnected(wifiInfo);
        }
        // updateViews runs last, so its choice between the list and the not-active layout
        // overrides the list visibility that the tablet branch of the rendering may have set.
        displayWifiConnectedDevice();
        updateViews();
        // Keeps this fragment instance, and with it the cached managers and flags, across
        // configuration changes.
        setRetainInstance(true);
        return view;
    }

    /**
     * Stores the SSID exactly as getSSID returns it, quotes included; displayWifiConnectedDevice
     * depends on this when it compares stored SSIDs with the live one and strips the first and
     * last characters for the label.
     */
    private void wifiDeviceConnected(WifiInfo wifiInfo) {

        WifiConnectedDevice device = new WifiConnectedDevice();
        device.setSsid(wifiInfo.getSSID());
        addWifiDeviceToList(device);
    }

    /**
     * Called by the Wi-Fi settings dialog when the user removes a device there.
     */
    @Override
    public void onRemoveWifiDevice(String wifiDeviceId) {
        removeWifiDevice(wifiDeviceId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 45 is the request code that goToWifiSettings passes, so this branch handles the return
        // from the system Wi-Fi settings screen.
        if(requestCode == 45){
            // The connection is read again because the user may have joined another network in
            // settings.
            wifiInfo = wifiManager.getConnectionInfo();
            // The dialog closes on return from Wi-Fi settings only if the joined SSID contains
            // "GTC". Otherwise it stays open on the not-active layout.
            if (wifiInfo.getSSID().contains("GTC")) {
                wifiDeviceConnected(wifiInfo);
                ll_not_active_wifi.setVisibility(View.GONE);
                llDeviceWifi.setVisibility(View.VISIBLE);
                dismiss();
            } else {
                llDeviceWifi.setVisibility(View.GONE);
                ll_not_active_wifi.setVisibility(View.VISIBLE);
            }
        } else {
            // Any other request code collapses to the not-active layout and closes the dialog.
            llDeviceWifi.setVisibility(View.GONE);
            ll_not_active_wifi.setVisibility(View.VISIBLE);
            dismiss();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment is hidden or not yet resumed, onResume is called directly, which
        // repeats its GPS, layout and receiver steps.
        if (!isVisibleToUser || !isResumed()) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

		// Sets the location prompt before the receiver is registered, because no PROVIDERS_CHANGED
		// broadcast arrives for a state that is already in effect.
		if (DeviceUtils.isGpsEnabled(getActivity())) {
			open_location_services_layout.setVisibility(View.GONE);
		} else {
			if(!isWifiConnectedFlag)
				open_location_services_layout.setVisibility(View.VISIBLE);
		}

		getActivity().registerReceiver(mLocationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // Unless the onboarding pager is open, the activity refreshes its own views and the
        // toolbar Wi-Fi icon.
        if(ll_not_active_wifi!=null && llDeviceWifi != null && !((AbstractBaseActivity) getActivity()).isPagerOpen) {
            ((AbstractBaseActivity)getActivity()).updateViews();
            ((AbstractBaseActivity)getActivity()).setNavWifiImage();
        }
        // With Wi-Fi already on, the onboarding pager is collapsed through the same path the step
        // fragment's Done button uses.
        if (wifiManager != null && wifiManager.isWifiEnabled() && !((AbstractBaseActivity) getActivity()).isPagerOpen) {
            onDoneButtonClicked();
        }

        // Checks the wifiInfo cached earlier; displayWifiConnectedDevice reads the connection
        // again right after.
        if(wifiInfo.getSSID().contains("GTC")) {
            wifiDeviceConnected(wifiInfo);
        }
        if(!((AbstractBaseActivity) getActivity()).isPagerOpen){
            displayWifiConnectedDevice();
        }
        if(ic_wifi!=null){
            ((AbstractBaseActivity)getActivity()).setNavWifiImage();
        }
        // The two filters register the same receiver object, so either action triggers the same
        // refresh.
        getActivity().registerReceiver(mReceiver, new IntentFilter(getResources().getString(R.string.connected)));
        getActivity().registerReceiver(mReceiver, new IntentFilter(getResources().getString(R.string.not_connected)));

        // This receiver is registered only on N and above, and onPause applies the same check; the
        // two checks must stay in step because unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getActivity().registerReceiver(mNetworkReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        getActivity().registerReceiver(mWifiReceiver,
                new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /**
     * Unregisters the receivers added in onResume before the superclass pause, so no broadcast
     * reaches the views while the fragment is paused.
     */
    @Override
    public void onPause() {

        getActivity().unregisterReceiver(mLocationReceiver);

        getActivity().unregisterReceiver(mReceiver);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getActivity().unregisterReceiver(mNetworkReceiver);
        }
        getActivity().unregisterReceiver(mWifiReceiver);
        super.onPause();
    }


    /**
     * Removes the entry from the store and disconnects from the current network if its unquoted
     * SSID equals the given id. For example, a live SSID "\"Lab\"" becomes Lab after substring(1,
     * length - 1), so the id must be passed without quotes to match. After disableNetwork,
     * saveConfiguration persists the change, and the list is redrawn.
     */
    private void removeWifiDevice(String wifiDeviceId) {
        WifiConnectedDevice device = new WifiConnectedDevice();
        device.setSsid(wifiDeviceId);
        wifiConnected.removeWifiDevice(getActivity(),device);
        if(wifiManager.getConnectionInfo().getSSID() != null &&
                (!wifiManager.getConnectionInfo().getSSID().isEmpty() || !wifiManager.getConnectionInfo().getSSID().equals("")) &&
                wifiManager.getConnectionInfo().getSSID().substring(1,wifiManager.getConnectionInfo().getSSID().length() - 1).equals(device.getSsid())) {
            wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
            wifiManager.saveConfiguration();
        }
        // Redraws the list so the removed row disappears.
        displayWifiConnectedDevice();
    }

    private void addWifiDeviceToList(WifiConnectedDevice device) {
        // wifiConnected is created in onCreateView, so an add requested before then is dropped.
        if (wifiConnected != null) {
            wifiConnected.addWifiDevice(getActivity(),device);
        }
    }

    private void goToWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // The request code must match the one checked in onActivityResult, or the return from
        // settings takes the dismiss-only branch.
        startActivityForResult(intent,45);
    }

    /**
     * Rebuilds the row list from the stored devices: it clears the container, inflates one row per
     * device, labels it with the unquoted SSID, and marks it connected only when its stored SSID
     * equals the live one and Wi-Fi is connected. The spinner and the check icon show whether the
     * live SSID contains "GTC". The location prompt is shown afterwards if GPS is off and no row
     * was marked connected.
     */
    private void displayWifiConnectedDevice() {
        // Does nothing until onCreateView has created the store and the layouts.
        if (wifiConnected != null && connectedLayoutWifi != null) {
            // Refreshes the cached connection so the comparisons in each row use the live SSID.
            wifiInfo = wifiManager.getConnectionInfo();
            ArrayList<WifiConnectedDevice> devices = wifiConnected.getWifiDevices();
			if (devices != null) {
				// A non-empty store shows the list; the spinner stays visible while the live SSID
				// does not contain "GTC", and the check icon replaces it once it does.
				if (devices.size() > 0) {
					connectedLayoutWifi.setVisibility(View.VISIBLE);
					connectedDeviceListWifi.setVisibility(View.VISIBLE);
					if (wifiInfo != null && wifiInfo.getSSID().contains("GTC")) {
						circularProgressbarWifi.setVisibility(View.GONE);
						imgConnectionWifi.setVisibility(View.VISIBLE);
					} else {
						circularProgressbarWifi.setVisibility(View.VISIBLE);
						imgConnectionWifi.setVisibility(View.GONE);
					}
				} else {
					connectedLayoutWifi.setVisibility(View.GONE);
					connectedDeviceListWifi.setVisibility(View.GONE);
					circularProgressbarWifi.setVisibility(View.VISIBLE);
					imgConnectionWifi.setVisibility(View.GONE);
				}

				// Called from the UI thread, runOnUiThread runs the Runnable at once, so old rows
				// are cleared before the new rows below are added.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectedDeviceListWifi.removeAllViews();
					}
				});
				// Cleared before the loop so that only a connected row in this pass can set it
				// again.
				isWifiConnectedFlag = false;
				for (final WifiConnectedDevice device : devices) {
					final String ssid = device.getSsid();
					// Strips the first and last character, e.g. "\"Lab\"" gives Lab; the SSID must
					// be at least two characters long or substring throws.
					String deviceName = ssid.substring(1, ssid.length() - 1);
					Log.e("TAG", "DEVICE " + ssid);
					final View view = View.inflate(getActivity(), R.layout.connected_device_list_item, null);
					CheckBox chkBxConnectedDevice = (CheckBox) view.findViewById(R.id.chkbxConnectedDevice);
					// connection_status is a field that each row overwrites, and the Runnables
					// below read the field when they run, so they style the current row only when
					// they run before the next iteration, as they do on the UI thread.
					connection_status = (TextView) view.findViewById(R.id.connection_status);
					final ImageView img_bt_device = (ImageView) view.findViewById(R.id.img_bluetooth_device);
					View viewWifi = view.findViewById(R.id.wifi_view);
					viewWifi.setVisibility(View.VISIBLE);
					chkBxConnectedDevice.setTypeface(mFont_boschsans_medium);
					chkBxConnectedDevice.setText(deviceName);
					// Each row reports checkbox changes to this fragment, whose onCheckedChanged
					// does nothing.
					chkBxConnectedDevice.setOnCheckedChangeListener(this);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectedDeviceListWifi.addView(view);
						}
					});
					// Compares the stored SSID with the live one as returned, quotes included,
					// which matches entries saved by wifiDeviceConnected.
					if (device.getSsid().equals(wifiInfo.getSSID())) {

						// A matching SSID alone is not enough; ConnectivityManager must also
						// report the Wi-Fi network as connected.
						if (isConnectedViaWifi()) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The flag is set inside the Runnable, so the check after the
									// loop sees it only if the Runnable has already run.
									isWifiConnectedFlag = true;
									connection_status.setText(R.string.connected);
									connection_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.connected_green));
									img_bt_device.setImageResource(R.drawable.ic_wifi_connected);
									// A connected row hides the location prompt regardless of the
									// GPS state.
									open_location_services_layout.setVisibility(View.GONE);
								}
							});
						} else {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									connection_status.setText(R.string.not_connected);
									connection_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_light));
									img_bt_device.setImageResource(R.drawable.ic_wifi_notconnected);
								}
							});
						}
					} else {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								connection_status.setText(R.string.not_connected);
								connection_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_light));
								img_bt_device.setImageResource(R.drawable.ic_wifi_notconnected);
							}
						});
					}
					ImageView settingsButton = (ImageView) view.findViewById(R.id.settings);
					settingsButton.setVisibility(View.GONE);
					// The settings button starts hidden; on tablets, a click switches
					// deviceSettingsTabletWifi to the detail pane for this row's SSID.
					settingsButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (DeviceUtils.isTablet(getContext())) {
								settingsBackButtonClicked = true;
								deviceSettingsTabletWifi(ssid, connection_status);
							}
						}
					});
					// On tablets, each row calls deviceSettingsTabletWifi, which restores the
					// header and list while settingsBackButtonClicked is false.
					if (DeviceUtils.isTablet(getContext())) {
						deviceSettingsTabletWifi(ssid, connection_status);
					}
				}
				// Runs after all rows, so the prompt is shown only when GPS is off and no row was
				// marked connected.
				if (!DeviceUtils.isGpsEnabled(getActivity()) && !isWifiConnectedFlag) {
					open_location_services_layout.setVisibility(View.VISIBLE);
				}
			}
        }
    }

    /**
     * Returns true only when ConnectivityManager exists and reports the Wi-Fi network as
     * connected; a missing manager or network info gives false.
     */
    private boolean isConnectedViaWifi()
    {
        ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = null;
        if (connManager != null)
        {
            wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        if (wifi != null && wifi.isConnected())
        {
            return true;
        }
        return false;
    }

    /**
     * Has two modes chosen by settingsBackButtonClicked: false restores the header, buttons and
     * list (the list only while Wi-Fi is on); true replaces them with a detail pane for one device
     * and wires its remove and cancel buttons.
     */
    private void deviceSettingsTabletWifi(final String ssid, final TextView statusText) {
        final String deviceName = ssid.substring(1, ssid.length() - 1);
        if (!settingsBackButtonClicked) {
            wifiSettingstablet.setVisibility(View.GONE);
            if(wifiManager.isWifiEnabled()) {
                ll_not_active_wifi.setVisibility(View.GONE);
                llDeviceWifi.setVisibility(View.VISIBLE);
            }
            headerLayoutWifi.setVisibility(View.VISIBLE);
            // This branch is entered only when the flag is already false, so the assignment leaves
            // the state unchanged.
            settingsBackButtonClicked = false;
            buttonLyout.setVisibility(View.VISIBLE);
        } else {
            llDeviceWifi.setVisibility(View.GONE);
            headerLayoutWifi.setVisibility(View.GONE);
            wifiSettingstablet.setVisibility(View.VISIBLE);
            buttonLyout.setVisibility(View.GONE);
            wifiTitleText.setTypeface(mFont_boschsans_regular);
            wifiDeviceName.setText(deviceName);
            wifiDeviceName.setTypeface(mFont_boschsans_regular);
            // The detail pane copies the row's status text and colour, so it shows the state as
            // last drawn, not a fresh check.
            wifiDeviceStatus.setText(statusText.getText().toString());
            wifiDeviceStatus.setTypeface(mFont_boschsans_regular);
            wifiDeviceStatus.setTextColor(statusText.getCurrentTextColor());

            // The indicator is chosen by comparing the shown text with the connected and
            // not_connected strings; any other text leaves the icon unchanged.
            if (wifiDeviceStatus.getText().equals(getResources().getString(R.string.connected))) {
                wifiConnectionIcon.setImageResource(R.drawable.ic_indicator_connected);
            }else if (wifiDeviceStatus.getText().equals(getResources().getString(R.string.not_connected))) {
                wifiConnectionIcon.setImageResource(R.drawable.ic_indicator_notconnected);
            }

            removeButtonWifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The device is built with the unquoted name, and the live SSID is unquoted
                    // before comparison, e.g. "\"Lab\"" becomes Lab and equals deviceName Lab.
                    WifiConnectedDevice device = new WifiConnectedDevice();
                    device.setSsid(deviceName);
                    wifiConnected.removeWifiDevice(getActivity(), device);
                    if (wifiManager.getConnectionInfo().getSSID() != null &&
                            (!wifiManager.getConnectionInfo().getSSID().isEmpty() || !wifiManager.getConnectionInfo().getSSID().equals("")) &&
                            wifiManager.getConnectionInfo().getSSID().substring(1, wifiManager.getConnectionInfo().getSSID().length() - 1).equals(device.getSsid())) {
                        wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
                        wifiManager.saveConfiguration();
                    }
                    displayWifiConnectedDevice();
                    // The flag is reset before dismissing so that the next render takes the list
                    // branch.
                    settingsBackButtonClicked = false;
                    dismiss();
                }
            });

            // Replaces the earlier listener that only reshowed the list: this cancel button leaves
            // the detail pane by resetting the flag and closing the dialog.
            cancelButtonWifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    settingsBackButtonClicked = false;
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the Wi-Fi settings button is routed here; other views use their own listeners.
        if (id == R.id.btn_settings_wifi) {
            goToWifiSettings();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * Sets up the two-page onboarding pager: dots mark the current page, and the Next button turns
     * into Done on the second page.
     */
    private void setUpViewPagerWifi() {

        ScreenAdapter screenAdapter = new ScreenAdapter(getChildFragmentManager());
        pager.setAdapter(screenAdapter);
        setupPagerIndidcatorDots();
        screenDotsPager[0].setImageResource(R.drawable.selected_pager);
        next.setText(R.string.next);
        next.setVisibility(View.VISIBLE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page index 1 the button acts as Done: it hides the pager, dots, close icon
                // and title, shows the buttons and the not-active layout, and clears the
                // activity's isPagerOpen flag.
                if(pager.getCurrentItem()==1) {
                    pager.setVisibility(View.GONE);
                    next.setVisibility(View.GONE);
                    screenDotsPager[0].setVisibility(View.GONE);
                    screenDotsPager[1].setVisibility(View.GONE);
                    ic_nav_close.setVisibility(View.GONE);
                    dialog_title_text_wifi.setVisibility(View.GONE);
                    buttonLyout.setVisibility(View.VISIBLE);
                    ll_not_active_wifi.setVisibility(View.VISIBLE);
                    ((AbstractBaseActivity) getActivity()).isPagerOpen = false;
                }
                else
                    pager.setCurrentItem(1);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()

        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The page count is fixed at two to match screenDotsPager, so position must be 0
                // or 1 for the index below.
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

    /**
     * Builds two dot views and adds them to llPagerDots; the array must exist before the pager
     * code indexes 0 and 1.
     */
    private void setupPagerIndidcatorDots() {
        screenDotsPager = new ImageView[2];
        for (int i = 0; i < screenDotsPager.length; i++) {
            screenDotsPager[i] = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels, not dp.
            params.setMargins(5, 0, 5, 0);
            screenDotsPager[i].setLayoutParams(params);
            screenDotsPager[i].setImageResource(R.drawable.unselected_pager);
            // Dots start dimmed at 0.4 alpha; a tap raises that dot to full opacity.
            screenDotsPager[i].setAlpha(0.4f);
            screenDotsPager[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setAlpha(1.0f);
                }
            });
            llPagerDots.addView(screenDotsPager[i]);
            llPagerDots.bringToFront();
        }
    }

    /**
     * When the Wi-Fi manager is present and the layouts exist, the device list is shown only when
     * Wi-Fi is on and the SSID contains "GTC", otherwise the not-active layout is shown. The
     * toolbar icon shows active only when Wi-Fi is on and the SSID contains "GTC".
     */
    private void updateViews() {
        if (null != wifiManager) {
            if (wifiManager.isWifiEnabled()) {
                // The toolbar icon is updated even before the layouts exist, since it only needs
                // ic_wifi.
                if(wifiManager.getConnectionInfo().getSSID().contains("GTC")) {
                    if(ic_wifi!=null) ic_wifi.setImageResource(R.drawable.ic_wifi_active);
                } else{
                    if(ic_wifi!=null) ic_wifi.setImageResource(R.drawable.ic_wifi_disable);
                }
                if(ll_not_active_wifi!=null && llDeviceWifi != null) {
                    boolean matching = wifiManager.getConnectionInfo().getSSID().contains("GTC");
                    ll_not_active_wifi.setVisibility(matching ? View.GONE : View.VISIBLE);
                    llDeviceWifi.setVisibility(matching ? View.VISIBLE : View.GONE);
                }
            } else {
                if(ic_wifi!=null) ic_wifi.setImageResource(R.drawable.ic_wifi_disable);
                if(ll_not_active_wifi!=null && llDeviceWifi != null) {
                    ll_not_active_wifi.setVisibility(View.VISIBLE);
                    if (llDeviceWifi.isShown()){
                        llDeviceWifi.setVisibility(View.GONE);
                    }
                    llDeviceWifi.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Called by the step fragment's Done button and by onResume when Wi-Fi is on. The null check
     * is needed because screenDotsPager is created only by setUpViewPagerWifi; clearing
     * isPagerOpen re-enables list refreshes.
     */
    @Override
    public void onDoneButtonClicked() {
        ic_nav_close.setVisibility(View.GONE);
        dialog_title_text_wifi.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        ll_not_active_wifi.setVisibility(View.VISIBLE);
        buttonLyout.setVisibility(View.VISIBLE);
        next.setVisibility(View.GONE);
        if(screenDotsPager != null){
            screenDotsPager[0].setVisibility(View.GONE);
            screenDotsPager[1].setVisibility(View.GONE);
        }
        ((AbstractBaseActivity) getActivity()).isPagerOpen = false;
    }

    @Override
    public void onNextButtonClicked() {
        // Moves to the second page, where the pager's Next button reads Done.
        if(pager != null){
            pager.setCurrentItem(1);
        }
    }
}
