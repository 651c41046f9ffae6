/*
 * Base activity that the app's screens extend: it builds a custom action bar, watches the soft
 * keyboard through global layout callbacks, and runs the Bluetooth and Wi-Fi connection screens,
 * which are popups on tablets and separate activities on phones. onCreate fetches the device,
 * settings and measurement managers and restores popup flags; onResume registers the broadcast
 * receivers and, through initBTDevice, makes this activity a listener of the Bluetooth manager;
 * onPause undoes both. Manager callbacks such as connectivityStatusChanged and onDeviceListChanged
 * hand their view work to runOnUiThread, which refreshes the tablet popup's remembered-device and
 * available-device lists. Wi-Fi broadcasts refresh the Wi-Fi icon and the list of remembered
 * networks. It also starts camera and gallery image imports through a static ImageImporter
 * callback, and shows a line-of-sight warning through a main-looper Handler.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.exception.BluetoothNotSupportedException;
import com.bosch.ptmt.thermal.bluetooth.impl.MTBluetoothDevice;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.measurement.IMeasurementManager;
import com.bosch.ptmt.thermal.model.device.BluetoothConnectedDevice;
import com.bosch.ptmt.thermal.model.device.WifiConnectedDevice;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.fragment.BluetoothSettingsDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.EditTextDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.FaqFragment;
import com.bosch.ptmt.thermal.ui.fragment.LicenseInfoFragment;
import com.bosch.ptmt.thermal.ui.fragment.SettingsDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.ThermalImagesImportFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.ImprintFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.PrivacyFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.WifiInfoDetailFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.WifiSettingsDialogFragment;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.wifi.FTPClientMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The activity is its own listener for global layout, checkbox changes, view clicks, Bluetooth
 * device events and the two fragment callback interfaces. The empty overrides near the end of the
 * class satisfy these interfaces or the superclass without adding behaviour.
 */
public abstract class AbstractBaseActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener,
        ThermalImagesImportFragment.OnWifiStateChangedListener, IBTDeviceManager.OnBTDeviceListener, CompoundButton.OnCheckedChangeListener, BluetoothSettingsDialogFragment.OnBluetoothDeviceFragmentChangedLIstener, View.OnClickListener {

    public static final String DEVICE_CONNECTED = "BT_DEVICE_CONNECTED";
    public static final String DEVICE_DISCONNECTED = "DEVICE_DISCONNECTED";
    /**
     * Action bar mode identifiers. The private constants further down take 9, 12 and 32 from the
     * same numbering, so a new mode needs a number that is free in both groups.
     */
    static final int ACTIONBAR_MODE_OVERVIEW = 1;
    static final int ACTIONBAR_MODE_PROJECT_OVERVIEW = 2;
    static final int ACTIONBAR_MODE_PLAN = 3;
    static final int ACTIONBAR_MODE_WALL = 4;
    static final int ACTIONBAR_MODE_CONNECTION = 5;
    static final int ACTIONBAR_CREATE_PROJECT = 6;
    static final int ACTIONBAR_LICENSE_INFO = 7;
    static final int ACTIONBAR_CUSTOMER_DETAILS = 8;
    static final int ACTIONBAR_EDIT_PROJECT = 10;
    static final int ACTIONBAR_MODE_CUSTOMER_DATA = 11;
    static final int ACTIONBAR_MODE_PLAN_PHONE = 13;
    static final int ACTIONBAR_MODE_WALL_PHONE = 14;
    static final int ACTIONBAR_SETTINGS = 15;
    static final String TAG = "AbstractBaseActivity";
    static final int ACTIONBAR_EXPORT = 16;
    static final int ACTIONBAR_TODO_PHONE = 17;
    static final int ACTIONBAR_MATERIAL_LIST_PHONE = 18;
    static final int ACTIONBAR_AREA_CALCULATOR_PHONE = 19;
    static final int ACTIONBAR_TODO = 20;
    static final int ACTIONBAR_EDIT_NOTE_PICTURE_PHONE = 21;
    static final int ACTIONBAR_EDIT_NOTE_PICTURE = 22;
    static final int ACTIONBAR_ATTACH_TODO_PHONE = 23;
    static final int ACTIONBAR_FAQ = 24;
    static final int ACTIONBAR_AREA_CALCULATOR_TABLET = 25;
    static final int ACTIONBAR_WIFI_HEADER_PHONE = 27;
    static final int ACTIONBAR_MEASUREMENT_LIST_TABLET = 28;
    static final int ACTIONBAR_MEASUREMENT_LIST_PHONE_FRAGMENT = 29;
    static final int ACTIONBAR_MODE_ATTACHED_WALL = 30;
    static final int ACTIONBAR_GTC_SCREEN = 31;
    static final int ACTIONBAR_IMPRINT = 33;
    static final int ACTIONBAR_PRIVACY = 34;
    static final int ACTIONBAR_THERMAL_IMAGE = 36;
    static final int ACTIONBAR_MODE_THERMAL_PICTURE_PHONE = 35;
    static final int ACTIONBAR_MODE_THERMAL_PICTURE_TABLET = 37;
    static final int ACTIONBAR_LICENSE_AGREEMENT = 39;
    static final int ACTIONBAR_MODE_SETTINGS_EXPORT = 38;
    static final int ACTIONBAR_MODE_SETTINGS_DATA_TRACKING = 40;
    /**
     * MIME filter for the gallery request in requestImageFromGallery, so any image type can be
     * picked.
     */
    private static final String TYPE_IMAGE = "image/*";
    /**
     * Request codes 1 and 2 are matched in the default branch of onActivityResult. They must
     * differ from 3 and 45, which have their own handling there, and from 100 and 200, which
     * openImportImageIntent uses.
     */
    private static final int REQUEST_CODE_GET_IMAGE = 1;
    private static final int REQUEST_CODE_TAKE_PHOTO = 2;
    /**
     * Bundle key under which mImageUri is saved and restored, so that a camera result still finds
     * its target file after the activity was recreated while the camera app was in front.
     */
    private static final String KEY_IMAGE_URI = "com.bosch.ptmt.thermal.ui.activity.PlanAcativity.mImageUri";
    private static final int ACTIONBAR_NAV_DRAWER_RETRIEVE_DATA = 9;
    private static final int ACTIONBAR_MULTIPLE_EXPORT = 32;
    private static final int ACTIONBAR_CREATE_PLAN = 12;
    /**
     * Static, so it outlives the activity instance that set it; the latest requestImageFromCamera
     * or requestImageFromGallery call on any instance decides who receives the next import.
     */
    private static ImageImporter mImageImporter;
    /**
     * Shared by all instances and null until setLocale is called.
     */
    private static Locale sLocale = null;
    /**
     * True while the tablet Bluetooth popup is open. It decides whether displayConnectedDevice
     * does anything, whether onPause keeps the device listener, and whether Bluetooth startup runs
     * discovery or auto-connect.
     */
    boolean mIsBtPopupOpen = false;
    /**
     * Set when the system Wi-Fi settings are opened from the popup and restored from saved state;
     * onActivityResult reads it for request 45 to decide whether to reopen the Wi-Fi bubble.
     */
    boolean mIsWifiPopupOpen = false;
    /**
     * Taken from ThermalApp in onCreate and fetched again in initBTDevice and
     * openBluetoothConnection; most Bluetooth methods here dereference it without a null check.
     */
    IBTDeviceManager btDeviceMgr;
    ProgressBar progressBar;
    ProgressBar progressBarSmall;
    ProgressBar circularProgressbarWifi;
    ImageView img_connection;
    ImageView imgConnectionWifi;
    protected ImageView ic_wifi_close;
    ViewGroup deviceListLayout;
    LinearLayout connectedLayout;
    LinearLayout connectedLayoutWifi;
    LinearLayout connectedDeviceLayout;
    LinearLayout connectedDeviceListWifi;
    protected LinearLayout conncetdDeviceLayoutWifi;
    TextView txt_searching_device;
    TextView txt_no_bosch_device_found;
    protected TextView txt_no_bosch_wifi_device_found;
    TextView text_nav_back;
    TextView text_customer_project_name;
    TextView txt_no_bluetooth;
    protected TextView txt_no_wifi;
    private RelativeLayout open_location_services_wifi_layout;
    LinearLayout open_location_services_layout;
    LinearLayout llDeviceWifi;
    RelativeLayout llNotActiveWifi;
    LinearLayout ll_no_bluetooth;
    LinearLayout ll_device;
    ImageView img_device;
    protected ImageView img_device_wifi;
    protected ImageView img_phone_wifi;
    Button openLocationServicesButton;
    ImageView iconWifi;
    Button btnSettingsWifi;
    /**
     * Values cached from the export settings that setPreviousExportSettings writes back on phones
     * when the settings were not marked as changed.
     */
    int positionPrevious;
    Unit unitPrevious;
    boolean notesCheckPrevious = true;
    boolean todoCheckPrevious = true;
    boolean anglesCheckPrevious = true;
    boolean selfMeasuredCheckBox = true;
    protected ImageView img_connection_wifi;
    /**
     * Set by openImportImageIntent and carried through onSaveInstanceState so it survives
     * recreation.
     */
    boolean cameraFlag = false;
    ImageView img_settings_wifi;
    File mImageFile;
    ImageView img_settings;

    /**
     * Last Wi-Fi connection info read from wifiManager. onCreate, the receivers,
     * displayWifiConnectedDevice and the overflow menu handlers refresh it before use.
     */
    WifiInfo wifiInfo;
    /**
     * Store of remembered Wi-Fi networks, created and initialised in onCreate;
     * displayWifiConnectedDevice builds its list from it.
     */
    WifiConnectedDevice wifiConnected;
    /**
     * Store of remembered Bluetooth devices, created in onCreate and re-initialised whenever the
     * tablet popup opens; the Bluetooth list code reads it without a null check.
     */
    private BluetoothConnectedDevice btConnectedDevice;
    /**
     * Created in onCreate before saved state is restored, because openBluetoothConnection posts
     * the popup display through it during that restore.
     */
    Handler popUpWindowHandler;
    WifiManager wifiManager = null;
    FTPClientMgr ftpClientMgr = null;
    ExportSettings exportSettings;
    AppSettings appSettings;
    IMeasurementManager measurementMgr;
    /**
     * Whether the pending Wi-Fi permission request came from the action bar. It is kept across the
     * permission dialog so onRequestPermissionsResult can apply the same GPS rule as
     * processWifiClick.
     */
    private boolean isActionBar;
    Typeface mFont_boschsans_medium;
    /**
     * Height difference from the last onGlobalLayout pass; a pass with the same difference is
     * ignored.
     */
    private int lastHeightDiff;
    /**
     * Keyboard state last reported to the listener; onGlobalLayout only notifies when the new
     * state differs from it.
     */
    private boolean keyboardOpen;
    private View contentView;
    private OnSoftKeyboardListener onSoftKeyboardListener;
    /**
     * Set by deviceConnected and cleared by onConnect and deviceDisconnected. deviceDisconnected
     * only refreshes the popup or tries auto-connect when it was set.
     */
    private boolean connected;
    private PopupWindow popupWindow;
    private WifiInfoDetailFragment wifiInfoDetailFragment;
    private TextView bluetoothTitleText;
    private TextView deviceName;
    private TextView deviceStatus;
    private EditText deviceNameEditText;
    private Button removeButton;
    private View btnOverflow;
    private ImageView closeButton;
    private Button okButton;
    private TextView tb_imprint;
    private TextView tb_privacy;
    private TextView tb_oss_info;
    private TextView tb_license_agreement;
    private TextView wifi_title;
    private PopupWindow popupOverflowMenu;
    private Typeface mFont_boschsans_regular;
    private ImageView wifiConnectionIcon;
    private ImageView backButton;
    /**
     * Latest discovered device list, taken from the manager callback or read again from the
     * manager.
     */
    private ArrayList<MTBluetoothDevice> btDeviceList;
    /**
     * Device chosen in the popup or matched to the connected address; onConnect connects whatever
     * this holds.
     */
    private MTBluetoothDevice selectedDevice;
    /**
     * Set when a Wi-Fi row's settings icon is tapped on a tablet; deviceSettingsTabletWifi hides
     * the Wi-Fi device panel while it is true.
     */
    private boolean settingsBackButtonClicked = false;
    private RelativeLayout bluetoothSettingsTab;
    private RelativeLayout rlAvailableDeviceSegment;
    /**
     * Address of the device whose tablet settings panel is open; onEditSaveNameChanges saves the
     * new name under this address.
     */
    private String deviceAddress;
    /**
     * True while the tablet popup shows a device's settings panel instead of the lists. It pauses
     * the timer's "no device found" update and makes displayConnectedDevice refill the panel.
     */
    private boolean mIsBtSettingsPopupOpen = false;
    protected boolean mIsWifiSettingsPopupOpen = false;
    /**
     * Running frame animation of the connecting Bluetooth icon, or null when none is running.
     */
    private AnimationDrawable bluetoothAnimation;
    /**
     * Cached by getDynamicScreenScale; 0 means it has not been computed yet.
     */
    private float dynamicScreenScale;
    private ImageView iconNavArrow;
    private View iconNavContact;
    private View iconNavClose;
    private View iconNavMenu;
    private TextView textNavMenu;
    private View frameNavMenu;
    private TextView textNavTitle;
    private ImageView iconNavDelete;
    private ImageView iconNavRetake;
    private LinearLayout plan_toolbar_icons;
    private View layoutBack;
    private View img_back_btn;
    public ImageView iconNavShareLine;
    private ImageView iconNavSettingsLine;
    public ImageView iconNavShareProcoreLine;
    private View btn_nav_share_divider;
    /**
     * Output file URI handed to the camera app; saved across recreation and read when the capture
     * result arrives.
     */
    private Uri mImageUri;
    /**
     * Line-of-sight warning dialog. It is rebuilt on each display and dismissed in
     * onSaveInstanceState and onDestroy.
     */
    private Dialog lineOfSightDialog;
    /**
     * Background thread started by startThreadForTimer. It is interrupted before a new one starts,
     * on popup dismiss and in onDestroy.
     */
    private Thread mTimerThread;

    /**
     * Current locale.
     *
     * @return Locale
     */
    public static Locale getLocale() {
        // Returns null until setLocale has been called on any instance.
        return sLocale;
    }

    public static void setLocale(Locale mLocale) {
        AbstractBaseActivity.sLocale = mLocale;
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }

    /**
     * True from the moment the line-of-sight warning is requested until its OK button is pressed;
     * onResume shows the warning again while it is set.
     */
    private boolean isSafetyPopupShown;

    /**
     * State of the warning's "do not show again" checkbox. It is kept outside the dialog so it
     * survives the dismissal and rebuild around recreation.
     */
    private boolean isSafetyPopupChecked = false;

    private ImageView iconNavBluetooth;

    ImageView iconNavBluetoothLine;

    ImageView iconAttachedTodo;

    private View btnNavSettings;

    View btnNavShare;

    ImageView menuRedoButton;

    ImageView menuUndoButton;

    ImageView menuDeleteButton;

    private View iconVideo;

    public ImageView btnNavShareProcore;

    View btnNavImport;

    private View btnNavFaq;

    /**
     * Registered in onResume for two actions whose names are the texts of the connected and
     * not_connected string resources. It refreshes the Wi-Fi icon and panels, and on phones the
     * remembered-network list, unless the pager is open.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPagerOpen) {
                updateViews();
            }
            if (iconWifi != null) {
                setNavWifiImage();
            }
            if (!DeviceUtils.isTablet(getApplicationContext()) && !isPagerOpen) {
                displayWifiConnectedDevice();
            }
        }
    };

    /**
     * Same work as mReceiver but triggered by connectivity changes. It is registered only on API
     * 24 and above, and onPause unregisters it under the same check so the two calls stay paired.
     */
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPagerOpen) {
                updateViews();
            }
            if (iconWifi != null) {
                setNavWifiImage();
            }
            if (!DeviceUtils.isTablet(getApplicationContext()) && !isPagerOpen) {
                displayWifiConnectedDevice();
            }
        }
    };
    /**
     * Reacts to location providers being switched. When GPS turns on, the Wi-Fi "location
     * required" hint is hidden; when it turns off and no remembered network is connected, the hint
     * is added or shown again.
     */
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                String action = intent.getAction();

                if (action != null) {

                    if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION) && connectedDeviceListWifi != null) {
                        // The hint is looked up again each time because displayWifiConnectedDevice
                        // clears the list with removeAllViews, which drops any hint added earlier.
                        open_location_services_wifi_layout = (RelativeLayout) connectedDeviceListWifi.findViewById(R.id.open_location_services_wifi_layout);
                        if (DeviceUtils.isGpsEnabled(AbstractBaseActivity.this)) {
                            if (open_location_services_wifi_layout != null) {
                                open_location_services_wifi_layout.setVisibility(View.GONE);
                            }
                        } else if (!isWifiConnected) {
                            // A null result means the hint is not part of the current list, so it
                            // is inflated and added.
                            if (open_location_services_wifi_layout == null) {
                                addLocationRequiredViewToWifiConnection();
                            } else {
                                if (connectedDeviceListWifi.findViewById(R.id.open_location_services_wifi_layout) != null) {
                                    connectedDeviceListWifi.setVisibility(View.VISIBLE);
                                    open_location_services_wifi_layout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Set by displayWifiConnectedDevice when a remembered network is the current connection; the
     * location receiver only shows the hint while it is false.
     */
    private boolean isWifiConnected;
    /**
     * Public flag that pager screens set. While true, the receivers and onResume skip their view
     * refreshes so the pager's views are left alone.
     */
    public boolean isPagerOpen = false;

    /**
     * Handles Wi-Fi being switched on or off: it closes the Wi-Fi info bubble or pager step once
     * Wi-Fi is on, switches between the "Wi-Fi off" and device panels, refreshes the icon and
     * records a current GTC network.
     */
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields WIFI_STATE_UNKNOWN, which falls through to the default branch
            // and leaves the panels as they are.
            int wifiStateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                if (DeviceUtils.isTablet(getApplicationContext())) {
                    if (wifiInfoDetailFragment != null && wifiInfoDetailFragment.isVisible()) {
                        // This local shadows the field: the field's visibility decides whether to
                        // act, but the done action goes to the fragment found under the
                        // "BubbleDialog" tag.
                        WifiInfoDetailFragment wifiInfoDetailFragment = (WifiInfoDetailFragment) getSupportFragmentManager().findFragmentByTag("BubbleDialog");
                        if (wifiInfoDetailFragment != null) {
                            wifiInfoDetailFragment.onDoneButtonClicked();
                        }
                    }
                } else if (isPagerOpen) {
                    // On phones with the pager open, the done action is forwarded only when this
                    // activity is the WifiConnectionActivity; the remembered-network list is
                    // refreshed in either case.
                    if (AbstractBaseActivity.this instanceof WifiConnectionActivity) {
                        WifiConnectionActivity wifiConnectionActivity = (WifiConnectionActivity) AbstractBaseActivity.this;
                        wifiConnectionActivity.onDoneButtonClicked();
                    }
                    displayWifiConnectedDevice();
                }
            }
            // Only the final enabled and disabled states switch the panels; the enabling and
            // disabling transitions leave them unchanged until the next broadcast.
            switch (wifiStateExtra) {
                case WifiManager.WIFI_STATE_ENABLED:
                    if (llNotActiveWifi != null && llDeviceWifi != null && !isPagerOpen) {
                        llNotActiveWifi.setVisibility(View.GONE);
                        llDeviceWifi.setVisibility(View.VISIBLE);
                    }
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    if (llNotActiveWifi != null && llDeviceWifi != null && !isPagerOpen) {
                        llNotActiveWifi.setVisibility(View.VISIBLE);
                        llDeviceWifi.setVisibility(View.GONE);
                    }
                    break;

                case WifiManager.WIFI_STATE_ENABLING:
                    break;

                case WifiManager.WIFI_STATE_DISABLING:
                    break;

                default:
                    break;
            }
            if (iconWifi != null) {
                setNavWifiImage();
            }

            // Checks the current connection info, refreshed here.
            wifiInfo = wifiManager.getConnectionInfo();
            // A current SSID containing "GTC" is added to the remembered networks through
            // wifiDeviceConnected before the list is redrawn.
            if (wifiInfo.getSSID().contains("GTC")) {
                wifiDeviceConnected(wifiInfo);
            }
            if (!isPagerOpen) {
                displayWifiConnectedDevice();
            }
        }
    };

    /**
     * Fades a view in or out over 250 ms; a null view is ignored. When hiding, the view keeps its
     * layout space until the fade ends and the listener sets it to GONE.
     */
    static void showViewAnimated(final View view, final boolean show) {

        if (view == null) {
            return;
        }

        final float targetAlpha = show ? 1f : 0f;

        if (show) {
            // When showing, the view is made visible with alpha 0 before the fade to full alpha
            // starts.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }

        // The listener is set on every call, so it replaces the one from an earlier animation on
        // the same view.
        view.animate().alpha(targetAlpha).setDuration(250).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                if (!show) {
                    view.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * The content root is stored before the listener is added, because onGlobalLayout measures
     * contentView and needs it to be set.
     */
    @Override
    protected void onStart() {
        super.onStart();

        contentView = findViewById(android.R.id.content);

        if (contentView != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * This only requests a hidden soft input state and reports "closed" at once. lastHeightDiff is
     * left unchanged, so onGlobalLayout reports "open" again only after the height difference
     * changes.
     */
    public void closeSoftKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        keyboardOpen = false;
        onSofKeyboardChanged(false);
    }

    /**
     * Forwards to the single registered listener; with no listener the change is dropped.
     */
    void onSofKeyboardChanged(boolean open) {
        if (onSoftKeyboardListener != null) {
            onSoftKeyboardListener.onSofKeyboardChanged(open);
        }
    }

    /**
     * Only one listener is held; a later call replaces it, and passing null stops notifications.
     */
    void setOnSoftKeyboardListener(OnSoftKeyboardListener onSoftKeyboardListener) {
        this.onSoftKeyboardListener = onSoftKeyboardListener;
    }

    /**
     * The base context is replaced by one from the app's locale manager before the superclass
     * attaches it, so resources loaded through this activity use that locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Context context;
        context = ThermalApp.localeManager.setLocale(newBase);
        super.attachBaseContext(context);
    }
    /**
     * Setup custom action bar.
     */

    void setupActionBar(boolean navDrawer, String title) {

        // Uses the AppCompat action bar (the platform one is always null under the AppCompat
        // themes). When there is none, no action bar views are bound and the fields keep their
        // previous values.
        final ActionBar actionBar = getSupportActionBar();

        // Without a support action bar nothing below runs, and the action bar fields keep their
        // previous values, which may be null.
        if (actionBar != null) {
            if (navDrawer) {

                // With navDrawer true the title must not be null, since equals is called on it.
                // Unmatched titles fall back to actionbar_custom; for example, a title equal to
                // MEASUREMENT_LIST_HEADER gets the same actionbar_main layout as the main screen.
                if (title.equals(ConstantsUtils.MAINACTIVITY_HEADER)) {
                    actionBar.setCustomView(R.layout.actionbar_main);
                } else if (title.equals(ConstantsUtils.DETAILS_LIST_HEADER)) {
                    actionBar.setCustomView(R.layout.actionbar_details_list);
                } else if (title.equals(ConstantsUtils.PLAN_HEADER)) {
                    actionBar.setCustomView(R.layout.actionbar_plan);
                } else if (title.equals(ConstantsUtils.NOTES_HEADER)) {
                    actionBar.setCustomView(R.layout.actionbar_note);
                } else if (title.equals(ConstantsUtils.EDIT_NOTE_HEADER)) {
                    actionBar.setCustomView(R.layout.actionbar_edit_note_phone);
                } else if (title.equals(ConstantsUtils.MEASUREMENT_LIST_HEADER)) {
                    actionBar.setCustomView(R.layout.actionbar_main);
                } else if (title.equals(ConstantsUtils.MEASUREMENT_LIST_HEADER_PHONE)) {
                    actionBar.setCustomView(R.layout.actionbar_custom);
                } else if (title.equals(ConstantsUtils.MULTIPLE_EXPORT_HEADER)) {
                    actionBar.setCustomView(R.layout.actionbar_custom);
                } else if (title.equals(ConstantsUtils.MEASUREMENT_LIST_HEADER_FRAGMENT)) {
                    actionBar.setCustomView(R.layout.actionbar_measreument_phone);
                } else if (title.equals(ConstantsUtils.WIFI_HEADER)) {
                    actionBar.setCustomView(R.layout.actionbar_wifi);
                } else {
                    actionBar.setCustomView(R.layout.actionbar_custom);
                }
            } else {
                actionBar.setCustomView(R.layout.actionbar_custom);
            }

            // Home, up and the platform title are turned off so that only the inflated custom view
            // is shown.
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            // One shared listener sends most action bar taps to onActionBarItemClick, which closes
            // the keyboard before dispatching on the view id.
            final OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionBarItemClick(v);
                }
            };

            // Most lookups below are dereferenced without a check, so each layout chosen above
            // must contain the ids wired here, such as text_nav_menu, icon_nav_arrow,
            // icon_nav_bluetooth, icon_nav_wifi, btn_nav_settings, btn_nav_share, btn_nav_import,
            // btn_nav_faq, text_nav_back, img_back_btn, btn_overflow and the close, menu, delete
            // and retake icons.
            final View actionBarView = actionBar.getCustomView();

            // frameNavMenu and textNavMenu both refer to the view with id text_nav_menu.
            frameNavMenu = actionBarView.findViewById(R.id.text_nav_menu);

            //Main Screen
            textNavTitle = (TextView) actionBarView.findViewById(R.id.text_nav_title);
            textNavMenu = (TextView) actionBarView.findViewById(R.id.text_nav_menu);
            textNavMenu.setOnClickListener(onClickListener);

            iconNavArrow = (ImageView) actionBarView.findViewById(R.id.icon_nav_arrow);
            iconNavArrow.setOnClickListener(onClickListener);

            // Navigation Bar Icons
            iconNavBluetooth = (ImageView) actionBarView.findViewById(R.id.icon_nav_bluetooth);
            iconNavBluetooth.setOnClickListener(onClickListener);

            iconWifi = (ImageView) actionBarView.findViewById(R.id.icon_nav_wifi);
            iconWifi.setOnClickListener(onClickListener);

            iconNavBluetoothLine = (ImageView) actionBarView.findViewById(R.id.ic_bluetooth_line);
            // Tablet note and to-do screens show and anchor their attach list at this icon.
            iconAttachedTodo = (ImageView) actionBarView.findViewById(R.id.icon_nav_attached_todo);

            ImageView bosch_logo = (ImageView) actionBarView.findViewById(R.id.ic_bosch_logo);
            bosch_logo.setOnClickListener(onClickListener);

            btnNavSettings = actionBarView.findViewById(R.id.btn_nav_settings);
            btnNavSettings.setOnClickListener(onClickListener);


            iconNavSettingsLine = (ImageView) actionBarView.findViewById(R.id.ic_settings_line);
            btnNavShare = actionBarView.findViewById(R.id.btn_nav_share);
            btn_nav_share_divider = actionBarView.findViewById(R.id.btn_nav_share_divider);
            btnNavShare.setOnClickListener(onClickListener);

            btnNavImport = actionBarView.findViewById(R.id.btn_nav_import);
            btnNavImport.setOnClickListener(onClickListener);

            btnNavFaq = actionBarView.findViewById(R.id.btn_nav_faq);
            btnNavFaq.setOnClickListener(onClickListener);

            // This replaces the listener set just above, so a FAQ tap opens the FAQ dialog
            // directly and does not pass through onActionBarItemClick.
            btnNavFaq.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    final FaqFragment faqFragment = FaqFragment.newInstance(AbstractBaseActivity.this);
                    faqFragment.show(ft, "dialog");
                }
            });

            // The button at btn_nav_share_procore may be absent from the chosen layout, so it is
            // checked for null before a listener is set; the two line icons are only stored.
            btnNavShareProcore = (ImageView) actionBarView.findViewById(R.id.btn_nav_share_procore);
            iconNavShareLine = (ImageView) actionBarView.findViewById(R.id.ic_nav_share_line);
            iconNavShareProcoreLine = (ImageView) actionBarView.findViewById(R.id.ic_nav_share_procore_line);

            if (btnNavShareProcore != null) {
                btnNavShareProcore.setOnClickListener(onClickListener);
            }

            actionBarView.findViewById(R.id.text_nav_menu).setOnClickListener(onClickListener);

            //Customer Data
            text_customer_project_name = (TextView) actionBarView.findViewById(R.id.text_customer_project_name);

            layoutBack = actionBarView.findViewById(R.id.frame_nav_customer_data);

            text_nav_back = (TextView) actionBarView.findViewById(R.id.text_nav_back);
            text_nav_back.setOnClickListener(onClickListener);
            // Starts empty; screens that show a back label set their own text.
            text_nav_back.setText("");
            img_back_btn = actionBarView.findViewById(R.id.img_back_btn);
            img_back_btn.setOnClickListener(onClickListener);

            // Each tap inflates the overflow layout again and builds a new popup, so the four menu
            // fields always point at the views of the latest popup.
            btnOverflow = actionBarView.findViewById(R.id.btn_overflow);
            btnOverflow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {

                    final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
                            LAYOUT_INFLATER_SERVICE);
                    final View viewLayout = layoutInflater.inflate(R.layout.fragment_dialog_icons,
                            (ViewGroup) findViewById(R.id.select_quantity));
                    tb_imprint = (TextView) viewLayout.findViewById(R.id.imprint);
                    tb_privacy = (TextView) viewLayout.findViewById(R.id.privacy);
                    tb_oss_info = (TextView) viewLayout.findViewById(R.id.oss_information);
                    tb_license_agreement = (TextView) viewLayout.findViewById(R.id.license_agreement);

                    // The width and height come from integer resources and are used as raw pixels,
                    // without dp conversion.
                    popupOverflowMenu = new PopupWindow(viewLayout, (getResources().getInteger(R.integer.overeflow_menu_dialog_width)),
                            getResources().getInteger(R.integer.overeflow_menu_dialog_height), true);

                    // A background drawable is set so that the focusable popup can be dismissed by
                    // touching outside it.
                    popupOverflowMenu.setBackgroundDrawable(new ColorDrawable());
                    // Showing is posted to the next message-loop pass so the anchor is laid out
                    // before the popup is placed beside it.
                    new Handler().post(new Runnable() {
                        public void run() {

                            popupOverflowMenu.showAsDropDown(v, getResources().getInteger(R.integer.quantity_popup_offset_x), 0);

                        }
                    });

                    tb_imprint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With internet access and no current SSID containing "GTC", the
                            // imprint web page opens in a browser. Otherwise, or when the browser
                            // lookup fails inside the try, the imprint is shown in-app as
                            // ImprintFragment or only the exception is logged.
                            wifiInfo = wifiManager.getConnectionInfo();
                            if (DeviceUtils.isDeviceConnectedToInternet(AbstractBaseActivity.this) && (wifiInfo == null || !wifiInfo.getSSID().contains("GTC"))) {
                                try {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_imprint_mm)));
                                    startActivity(browserIntent);
                                } catch (ActivityNotFoundException e) {
                                    Log.e(TAG, "ActivityNotFoundException ", e);
                                }
                            } else {
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ImprintFragment imprintFragment;
                                imprintFragment = ImprintFragment.newInstance(AbstractBaseActivity.this);
                                imprintFragment.show(ft, "dialog");

                            }
                            popupOverflowMenu.dismiss();
                        }
                    });

                    tb_privacy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            wifiInfo = wifiManager.getConnectionInfo();
                            // Same rule as the imprint entry: browser page when online and not on
                            // a GTC network, otherwise the in-app PrivacyFragment dialog.
                            if (DeviceUtils.isDeviceConnectedToInternet(AbstractBaseActivity.this) && (wifiInfo == null || !wifiInfo.getSSID().contains("GTC"))) {
                                try {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_privacy_mm)));
                                    startActivity(browserIntent);
                                } catch (ActivityNotFoundException e) {
                                    Log.e(TAG, "ActivityNotFoundException ", e);
                                }
                            } else {
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                final PrivacyFragment privacyFragment = PrivacyFragment.newInstance(AbstractBaseActivity.this);
                                privacyFragment.show(ft, "dialog");
                            }
                            popupOverflowMenu.dismiss();
                        }
                    });

                    tb_oss_info.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            // The open-source information and the license agreement share
                            // LicenseInfoFragment; the boolean argument picks between them, false
                            // here and true for the agreement below.
                            LicenseInfoFragment dialogLicense = LicenseInfoFragment.newInstance(AbstractBaseActivity.this, false);
                            dialogLicense.show(fragmentTransaction, "dialog");
                            popupOverflowMenu.dismiss();
                        }
                    });
                    tb_license_agreement.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            LicenseInfoFragment dialogLicense = LicenseInfoFragment.newInstance(AbstractBaseActivity.this, true);
                            dialogLicense.show(fragmentTransaction, "dialog");
                            popupOverflowMenu.dismiss();
                        }
                    });
                }
            });

            //Plan
            plan_toolbar_icons = (LinearLayout) actionBarView.findViewById(R.id.plan_tool_bar_items);
            // Undo, redo and delete are bound only on phones and start disabled until a screen
            // enables them; on tablets these fields keep whatever they held before.
            if (!DeviceUtils.isTablet(this)) {

                menuUndoButton = (ImageView) actionBarView.findViewById(R.id.menu_undo);
                menuUndoButton.setEnabled(false);
                menuUndoButton.setOnClickListener(onClickListener);

                menuRedoButton = (ImageView) actionBarView.findViewById(R.id.menu_redo);
                menuRedoButton.setEnabled(false);
                menuRedoButton.setOnClickListener(onClickListener);

                menuDeleteButton = (ImageView) actionBarView.findViewById(R.id.menu_delete);
                menuDeleteButton.setEnabled(false);
                menuDeleteButton.setOnClickListener(onClickListener);
            }

            iconNavClose = actionBarView.findViewById(R.id.icon_nav_close);
            iconNavClose.setOnClickListener(onClickListener);

            iconNavMenu = actionBarView.findViewById(R.id.icon_nav_menu);
            iconNavMenu.setOnClickListener(onClickListener);

            iconNavDelete = (ImageView) actionBarView.findViewById(R.id.icon_nav_delete);
            iconNavDelete.setOnClickListener(onClickListener);

            iconNavRetake = (ImageView) actionBarView.findViewById(R.id.icon_nav_retake);
            iconNavRetake.setOnClickListener(onClickListener);
        }
    }

    /**
     * A disabled state is shown at half opacity. Each share button is handled only if it was
     * bound, and its alpha is reset to 1 first so the second button does not inherit the first
     * one's value.
     */
    void enableExportButton(boolean flag) {

        float alpha = 1.0f;
        if (btnNavShare != null) {
            if (!flag) {
                alpha = 0.5f;
            }
            btnNavShare.setAlpha(alpha);
            btnNavShare.setEnabled(flag);
        }
        if (btnNavShareProcore != null) {
            alpha = 1.0f;
            if (!flag) {
                alpha = 0.5f;
            }
            btnNavShareProcore.setAlpha(alpha);
            btnNavShareProcore.setEnabled(flag);
        }
    }

    /**
     * A null title is shown as empty text; nothing happens when the action bar views have not been
     * set up.
     */
    void setNavTitle(String title) {
        if (text_customer_project_name != null) {
            if (title == null) {
                title = "";
            }

            text_customer_project_name.setText(title);
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an instance of the target already in the task come to the top
     * and finishes the activities above it; the zero transition removes the switch animation.
     */
    void startNextActivity(Class<?> nextActivityClass) {
        final Intent intent = new Intent(this, nextActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Same navigation as startNextActivity, passing isEdit under the extra key "IS_WALL_EXPORT".
     */
    void startNextWallActivity(Class<?> nextActivityClass, boolean isEdit) {

        final Intent intent = new Intent(this, nextActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IS_WALL_EXPORT", isEdit);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * The keyboard is closed before any action. Settings starts SettingsActivity on phones and the
     * settings dialog on tablets; Bluetooth opens the connection screen; Wi-Fi counts as an action
     * bar click, so the GPS check in processWifiClick applies; other ids go to actionBarClick.
     */
    void onActionBarItemClick(View v) {
        closeSoftKeyboard();

        switch (v.getId()) {
            case R.id.btn_nav_settings:
                if (!DeviceUtils.isTablet(this)) {
                    startNextActivity(SettingsActivity.class);
                } else {
                    onSettings();
                }
                break;
            case R.id.icon_nav_bluetooth:
                processBTClick();
                break;
            case R.id.icon_nav_wifi:
                processWifiClick(true);
                break;
            default:
                actionBarClick(v);
                break;

        }

    }

    /**
     * Check if the device contains a navigation bar.
     *
     * @return True if a navigation bar exists.
     */
    boolean hasNavBar() {
        // Looks up the platform's internal boolean config_showNavigationBar by name; an id of 0
        // means the resource is not exposed and is taken as "no navigation bar".
        final int nav = getResources().getIdentifier("config_showNavigationBar", "bool", "android");

        return nav > 0 && getResources().getBoolean(nav);
    }

    /**
     * Get the status bar height in pixel.
     *
     * @return Height of the status bar.
     */
    private int getStatusBarHeight() {
        // Reads the platform's status_bar_height dimension by name and falls back to 0 px when it
        // is not found.
        final int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        return statusBarHeightId > 0 ? getResources().getDimensionPixelSize(statusBarHeightId) : 0;
    }

    /**
     * Get the action bar height in pixel.
     *
     * @return Height of the action bar.
     */
    private int getActionBarHeight() {
        final TypedValue typedValue = new TypedValue();

        // Resolves the theme's actionBarSize to pixels; if the attribute cannot be resolved, 48 is
        // returned as a raw pixel value.
        return getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true) ? TypedValue
                .complexToDimensionPixelOffset(typedValue.data, getResources().getDisplayMetrics())
                : 48;
    }

    /**
     * Calculate the possible plan height.
     *
     * @return Height of the plan.
     */
    private float getPlanHeight() {
        // Uses the display's shorter side in both orientations (y in landscape, x in portrait)
        // minus the status bar, action bar and plan status view. For example, a 1080 × 1920
        // portrait display with a 63 px status bar, 147 px action bar and 40 px status view gives
        // 1080 − 63 − 147 − 40 = 830.
        final Display display = getWindowManager().getDefaultDisplay();
        final Point point = new Point();

        display.getSize(point);

        final int statusViewHeight = getResources().getDimensionPixelSize(R.dimen.plan_status_view_height);

        int height;
        if (DeviceUtils.isLandscape(this)) {
            height = (point.y - getStatusBarHeight()) - getActionBarHeight() - statusViewHeight;
        } else {
            height = (point.x - getStatusBarHeight()) - getActionBarHeight() - statusViewHeight;
        }

        return height;
    }

    /**
     * The connecting image is a frame animation started here. Switching to the connected image
     * stops it and drops the reference; other images leave the reference set, so
     * updateBtConnectionState clears it before asking for the connecting image again.
     */
    private void setNavBluetoothImage(int resId) {
        if (iconNavBluetooth != null) {
            iconNavBluetooth.setImageResource(resId);
            if (bluetoothAnimation != null && resId == R.drawable.ic_nav_bluetooth_connected) {
                bluetoothAnimation.stop();
                bluetoothAnimation = null;
            }

            if (bluetoothAnimation == null && resId == R.drawable.ic_nav_bluetooth_connecting) {
                // The cast expects the connecting drawable resource to be an AnimationDrawable.
                bluetoothAnimation = (AnimationDrawable) iconNavBluetooth.getDrawable();
                if (bluetoothAnimation != null) {
                    bluetoothAnimation.start();
                }
            }
        }
    }

    /**
     * Uses the per-type network info for Wi-Fi; it returns false when the connectivity service or
     * the Wi-Fi entry is unavailable.
     */
    private boolean isConnectedViaWifi() {

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = null;
        if (cm != null) {
            info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        return info != null && info.isConnected();

    }

    /**
     * Maps a state code to the Bluetooth icon and popup updates. The default image is the disabled
     * one, so adapter off and turning off, and unknown codes, end up with it.
     */
    private void updateBtConnectionState(int state) {
        int nextState = R.drawable.ic_nav_bluetooth_disabled;

        // 0..3 are the connection states of the device manager, the others the adapter states
        switch (state) {
            // Both 0 and 3 run the disconnect handling on the UI thread and show the first
            // connecting frame as a still image.
            case 0:
            case 3:
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        deviceDisconnected();
                    }
                });
                nextState = R.drawable.ic_nav_bluetooth_connecting_1;
                break;
            case 1:
            // Clearing the reference makes setNavBluetoothImage take the new animated drawable and
            // start it.
            case BluetoothAdapter.STATE_TURNING_ON:
                bluetoothAnimation = null;
                nextState = R.drawable.ic_nav_bluetooth_connecting;
                break;
            case 2:
                // Picks the discovered device whose address equals the manager's connected
                // address, and the last one wins if several match. If none matches, selectedDevice
                // keeps its previous value, which is then passed to deviceConnected.
                btDeviceList = btDeviceMgr.getDeviceList();
                for (int i = 0; i < btDeviceList.size(); i++) {
                    if (btDeviceList.get(i).getDevice().getAddress().equals(btDeviceMgr.getConnectedDeviceAddress())) {
                        selectedDevice = btDeviceList.get(i);
                    }
                }
                nextState = R.drawable.ic_nav_bluetooth_connected;

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        deviceConnected(selectedDevice);
                    }
                });
                break;
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
                onBluetoothDisabled();
                break;
            // STATE_ON restarts auto-connect or discovery through onBluetoothEnabled and shows the
            // first connecting frame.
            case BluetoothAdapter.STATE_ON:
                onBluetoothEnabled();
                nextState = R.drawable.ic_nav_bluetooth_connecting_1;
                break;
            default:
                break;
        }

        // Copied into a final local so the UI-thread runnable can read it.
        final int image = nextState;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setNavBluetoothImage(image);
                // The popup lists are refreshed only while the tablet Bluetooth popup is open.
                if (mIsBtPopupOpen) {
                    displayConnectedDevice();
                    updateViewStates();
                }
            }
        });
    }

    @Override
    public void connectivityStatusChanged(int status) {
        // For status 2 the line-of-sight warning is queued before the icon and popup are updated.
        if (status == 2) {
            prepareLineOfSightDialog();
        }

        updateBtConnectionState(status);
    }

    /**
     * Fetches the Wi-Fi service again each time. When Wi-Fi is off the icon is left as it is;
     * updateViews sets the disabled image in that case. iconWifi is dereferenced, so callers check
     * it for null first.
     */
    public void setNavWifiImage() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null && wifiInfo.getSSID().contains("GTC")) {
                iconWifi.setImageResource(R.drawable.ic_wifi_active);
            } else {
                iconWifi.setImageResource(R.drawable.ic_wifi_disable);
            }
        }
    }

    /**
     * Starts a background loop that wakes every 5 seconds. While no device has been discovered,
     * none is connected or connecting (state 1) and the settings panel is closed, it shows the
     * location hint when location is off and "no device found" otherwise. A null device list
     * triggers the update regardless of the other conditions.
     */
    void startThreadForTimer() {


        // A one-element array lets the anonymous thread read the interval; it is fixed at 5000 ms.
        final int[] defaultTimer = {5000};

        // Only one timer runs at a time: an interrupt during sleep ends the old loop through the
        // caught InterruptedException, and an interrupt between sleeps ends it at the
        // isInterrupted check.
        if (mTimerThread != null) {
            mTimerThread.interrupt();
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(defaultTimer[0]);
                        if (btDeviceList == null || ((btDeviceList.size() == 0) && !(btDeviceMgr.isConnected())
                                && !(btDeviceMgr.getConnectionState() == 1) && (!mIsBtSettingsPopupOpen))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // These popup views are used without null checks, which holds
                                    // because the timer is only started from
                                    // openBluetoothConnection after the views are bound.
                                    if (!isLocationEnabled(AbstractBaseActivity.this)) {
                                        txt_searching_device.setVisibility(View.GONE);
                                        txt_no_bosch_device_found.setVisibility(View.GONE);
                                        open_location_services_layout.setVisibility(View.VISIBLE);

                                    } else {
                                        open_location_services_layout.setVisibility(View.GONE);
                                        txt_searching_device.setVisibility(View.GONE);
                                        txt_no_bosch_device_found.setVisibility(View.VISIBLE);
                                        img_device.setImageResource(R.drawable.ic_bt_bosch_device_error);
                                    }
                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException ", e);
                }
            }
        };
        mTimerThread = thread;
        thread.start();
    }

    /**
     * Registers this activity as a listener on each call, from onResume and from the popup, runs
     * the enabled handling when the adapter is on, and brings the icon in line with the manager's
     * current state.
     */
    private void initBTDevice() {
        final IBTDeviceManager bluetoothManager = ThermalApp.getBTDeviceManager(this);
        bluetoothManager.addOnBTDeviceListener(this);
        btDeviceMgr = bluetoothManager;
        if (btDeviceMgr.isBluetoothEnabled()) {
            onBluetoothEnabled();
        }
        updateBtConnectionState(btDeviceMgr.getConnectionState());
    }

    /**
     * Manager callbacks may arrive off the UI thread, so the view work is posted with
     * runOnUiThread.
     */
    @Override
    public void onDeviceConnected(final MTBluetoothDevice connectedDevice) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceConnected(connectedDevice);
            }
        });
    }

    @Override
    public void onDeviceDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceDisconnected();
            }
        });
    }

    /**
     * Stores the list, switches the popup from "searching" to the device list once something is
     * found, and rebuilds the available list. The list gets one checkbox for each discovered
     * device whose address does not match, ignoring case, a remembered device; for example,
     * aa:bb:… discovered while AA:BB:… is remembered is left out.
     */
    @Override
    public void onDeviceListChanged(final ArrayList<MTBluetoothDevice> deviceList) {
        btDeviceList = deviceList;
        if (!deviceList.isEmpty() && txt_searching_device != null &&
                txt_no_bosch_device_found != null && open_location_services_layout != null &&
                deviceListLayout != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    txt_searching_device.setVisibility(View.GONE);
                    txt_no_bosch_device_found.setVisibility(View.GONE);
                    open_location_services_layout.setVisibility(View.GONE);
                    deviceListLayout.setVisibility(View.VISIBLE);
                    img_device.setImageResource(R.drawable.ic_bt_bosch_device);
                }
            });
        }
        // The remembered devices are read once here on the calling thread and used later inside
        // the UI-thread runnable.
        final ArrayList<BluetoothConnectedDevice> btConnectedDevices = btConnectedDevice.getBtDevices();

        if (deviceListLayout != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The device list is iterated later on the UI thread; a change made to it in
                    // the meantime is caught and logged instead of crashing, which leaves the list
                    // partly rebuilt.
                    try {
                        deviceListLayout.removeAllViews();
                        for (MTBluetoothDevice device : deviceList) {
                            CheckBox radio = (CheckBox) View.inflate(AbstractBaseActivity.this, R.layout.device_list_item, null);
                            boolean isBtConnectedDevice = false;
                            if (!btConnectedDevices.isEmpty()) {
                                for (int i = 0; i < btConnectedDevices.size(); i++) {
                                    if (btConnectedDevices.get(i).getMacAddress().equalsIgnoreCase(device.getDevice().getAddress())) {
                                        isBtConnectedDevice = true;
                                    }
                                }
                            }

                            if (!isBtConnectedDevice) {
                                radio.setText(device.getDisplayName());
                                radio.setTag(device);
                                radio.setTypeface(mFont_boschsans_medium);
                                radio.setOnCheckedChangeListener(AbstractBaseActivity.this);
                                deviceListLayout.addView(radio);
                            }
                        }
                        displayConnectedDevice();
                        updateViewStates();
                    } catch (ConcurrentModificationException e) {
                        Log.e(TAG, "onDeviceListChanged: - ConcurrentModificationException", e);
                    }
                }
            });
        }

    }


    /**
     * The keyboard is taken as open when the root view is more than 100 px taller than the visible
     * frame. For example, root 1920 and visible frame 1100 gives 820, which is open; a visible
     * frame of 1857 gives 63, which is closed.
     */
    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();

        contentView.getWindowVisibleDisplayFrame(r);

        final int heightDiff = contentView.getRootView().getHeight() - (r.bottom - r.top);

        // Layout passes that do not change the difference return early, so the listener is not
        // called on every layout.
        if (lastHeightDiff == heightDiff) {
            return;
        }

        lastHeightDiff = heightDiff;

        final boolean open = heightDiff > 100;

        if (open != keyboardOpen) {
            keyboardOpen = open;
            onSofKeyboardChanged(open);
        }
    }

    /**
     * Records the device as connected: stores its address and display name as the saved device,
     * adds it to the remembered list, switches the popup indicators to "connected" and, while the
     * popup is open, refreshes it and starts discovery again. A null device skips everything
     * except the popup branch.
     */
    private void deviceConnected(final MTBluetoothDevice device) {
        selectedDevice = device;
        if (device != null) {
            connected = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Callers in this class already run on the UI thread, where runOnUiThread runs
                    // the task at once, so the address is stored before the saved flag is set.
                    appSettings.setConnectedDevice(selectedDevice.getDevice().getAddress(), selectedDevice.getDisplayName());
                }
            });

            appSettings.setSaveConnectedDevice(true);

            final BluetoothConnectedDevice btDevice = new BluetoothConnectedDevice();
            btDevice.setName(selectedDevice.getDisplayName());
            btDevice.setMacAddress(selectedDevice.getDevice().getAddress());

            if (deviceListLayout != null) {
                boolean deviceListLayoutIsEmpty = (deviceListLayout.getChildCount() == 0);

                // addDeviceToList runs once for each listed child. With three listed devices the
                // same btDevice is passed to addBtDevice three times, and with an empty list it is
                // not added here at all.
                if (!deviceListLayoutIsEmpty) {
                    final int count = deviceListLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        CheckBox radioButton = (CheckBox) deviceListLayout.getChildAt(i);
                        radioButton.setTypeface(mFont_boschsans_medium);
                        addDeviceToList(btDevice);
                    }
                }
            }

            if ((progressBarSmall != null) && (progressBar != null) && (img_connection != null)
                    && (connectedDeviceLayout != null) && (img_device != null)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        progressBarSmall.setVisibility(View.VISIBLE);
                        img_connection.setVisibility(View.VISIBLE);
                        img_device.setImageResource(R.drawable.ic_bt_bosch_device);
                        txt_searching_device.setVisibility(View.GONE);
                        txt_no_bosch_device_found.setVisibility(View.GONE);
                        open_location_services_layout.setVisibility(View.GONE);
                        deviceListLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        if (mIsBtPopupOpen) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayConnectedDevice();
                    updateViewStates();
                }
            });
            try {
                // Discovery is restarted only while the popup is open; a device manager without
                // Bluetooth support just logs the exception.
                btDeviceMgr.startDiscovery();
            } catch (BluetoothNotSupportedException e) {
                Log.e(TAG, "BluetoothNotSupportedException ", e);
            }
        }

    }

    /**
     * Only after a real connection: with the popup open the lists are refreshed, otherwise
     * auto-connect to the saved device starts if saving is on. The flag is then cleared and the
     * popup shows the large searching spinner again.
     */
    private void deviceDisconnected() {
        if (connected) {
            if (mIsBtPopupOpen) {
                displayConnectedDevice();
                updateViewStates();
            } else {
                if (btDeviceMgr != null && appSettings.isSaveConnectedDevice()) {
                    try {
                        btDeviceMgr.startAutoConnect(appSettings.getConnectedDeviceUuid(), appSettings
                                .getConnectedDeviceName());
                    } catch (BluetoothNotSupportedException e) {
                        e.printStackTrace();
                        Log.e(TAG, "BluetoothNotSupportedException ", e);
                    }
                }
            }
        }
        connected = false;

        if ((progressBar != null) && (progressBarSmall != null) && (img_connection != null)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBarSmall.setVisibility(View.GONE);
                    img_connection.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Runs on the UI thread. It swaps the "Bluetooth off" panel for the device panel and hides the
     * location hint when location is on. With the popup closed and a saved device it starts
     * auto-connect and returns early; with the popup open it starts discovery and refreshes the
     * lists.
     */
    void onBluetoothEnabled() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (ll_no_bluetooth != null && ll_device != null) {
                        ll_no_bluetooth.setVisibility(View.GONE);
                        ll_device.setVisibility(View.VISIBLE);
                    }
                    if (isLocationEnabled(AbstractBaseActivity.this)) {
                        if (open_location_services_layout != null) {
                            open_location_services_layout.setVisibility(View.GONE);
                        }
                    }

                    // The inner catch only covers auto-connect, so if that fails the code
                    // continues to the popup refresh below; the outer catch covers discovery.
                    try {
                        if (!mIsBtPopupOpen && appSettings.isSaveConnectedDevice()) {
                            btDeviceMgr.startAutoConnect(appSettings.getConnectedDeviceUuid(), appSettings
                                    .getConnectedDeviceName());
                            return;
                        }
                    } catch (BluetoothNotSupportedException e) {
                        Log.e(TAG, "BluetoothNotSupportedException ", e);
                    }
                    if (mIsBtPopupOpen) {
                        btDeviceMgr.startDiscovery();
                    }
                    displayConnectedDevice();
                    updateViewStates();
                } catch (BluetoothNotSupportedException e) {
                    Log.e(TAG, "BluetoothNotSupportedException ", e);
                }
            }
        });
    }

    /**
     * Auto-connect resumes only when the popup is closed, nothing is connected, a saved address
     * exists and saving is on. After removeBtDevice the address is an empty string, which passes
     * the null check, but the cleared saving flag still blocks the call.
     */
    void resumeAutoConnect() {
        if (!mIsBtPopupOpen && !btDeviceMgr.isConnected() && appSettings.getConnectedDeviceUuid() != null && appSettings.isSaveConnectedDevice()) {

            try {
                btDeviceMgr.startAutoConnect(appSettings.getConnectedDeviceUuid(),
                        appSettings.getConnectedDeviceName());
            } catch (BluetoothNotSupportedException e) {
                Log.e(TAG, "Bluetooth not supported exception");
                e.printStackTrace();
            }
        }
    }

    private void onBluetoothDisabled() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ll_no_bluetooth != null && ll_device != null) {
                    ll_no_bluetooth.setVisibility(View.VISIBLE);
                    ll_device.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Rows of the available list carry an MTBluetoothDevice tag and rows of the remembered list
     * carry an address string. Any check change, including unchecking, starts a connection.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.chkbxAvailableDevice:
                selectedDevice = (MTBluetoothDevice) buttonView.getTag();
                onConnect();
                displayConnectedDevice();
                updateViewStates();
                break;
            case R.id.chkbxConnectedDevice:

                // The cached list is replaced only when the manager returns a non-empty one, so an
                // empty result keeps the last known devices.
                if (!btDeviceMgr.getDeviceList().isEmpty()) {
                    btDeviceList = btDeviceMgr.getDeviceList();
                }

                if ((btDeviceList != null) && (!btDeviceList.isEmpty())) {
                    for (MTBluetoothDevice device : btDeviceList) {
                        if (device.getDevice().getAddress().equals(buttonView.getTag())) {
                            // Tapping the row of the device that is already selected and connected
                            // does nothing.
                            if ((selectedDevice != null) && (selectedDevice.getDevice().getAddress().equals(buttonView.getTag())) && btDeviceMgr.isConnected()) {
                                break;
                            } else {
                                selectedDevice = device;
                                onConnect();
                                displayConnectedDevice();
                                updateViewStates();
                                break;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * connected is cleared before connecting, so deviceDisconnected will not start auto-connect
     * until deviceConnected sets it again. A null selection does nothing.
     */
    private void onConnect() {
        final MTBluetoothDevice theDevice = selectedDevice;
        if (theDevice != null) {
            try {
                connected = false;
                btDeviceMgr.connect(theDevice);
            } catch (BluetoothNotSupportedException e) {
                Log.e(TAG, "BluetoothNotSupportedException ", e);
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs only while the popup is open. It shows the list segment, hides the settings panel and
     * rebuilds one row per remembered device with one of four states: connecting, connected,
     * available (found by discovery) or out of reach.
     */
    void displayConnectedDevice() {
        if (mIsBtPopupOpen) {
            if (btDeviceMgr != null && !btDeviceMgr.getDeviceList().isEmpty()) {
                btDeviceList = btDeviceMgr.getDeviceList();
            }
            if (rlAvailableDeviceSegment != null) {
                rlAvailableDeviceSegment.setVisibility(View.VISIBLE);
            }
            if (bluetoothSettingsTab != null) {
                bluetoothSettingsTab.setVisibility(View.GONE);
            }
            if (connectedDeviceLayout == null) {
                return;
            }

            final ArrayList<BluetoothConnectedDevice> btDevices = btConnectedDevice.getBtDevices();

            if (btDevices == null) {
                return;
            }

            if (btDevices.size() > 0) {
                connectedDeviceLayout.setVisibility(View.VISIBLE);
                connectedLayout.setVisibility(View.VISIBLE);
            } else {
                connectedDeviceLayout.setVisibility(View.GONE);
                connectedLayout.setVisibility(View.GONE);
            }
            // The clearing runnable is posted before any row is added. On the UI thread
            // runOnUiThread runs each task at once, and from other threads the tasks queue in
            // order, so the clear always comes before the new rows.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectedDeviceLayout.removeAllViews();
                }
            });

            for (BluetoothConnectedDevice btDevice : btDevices) {
                CheckBox radio;
                ImageView settingsButton;
                final TextView connection_status;
                final ImageView img_bt_device;
                final String device = btDevice.getName();
                final String deviceAddress = btDevice.getMacAddress();
                final View itemView = View.inflate(this, R.layout.connected_device_list_item, null);
                radio = (CheckBox) itemView.findViewById(R.id.chkbxConnectedDevice);
                connection_status = (TextView) itemView.findViewById(R.id.connection_status);
                img_bt_device = (ImageView) itemView.findViewById(R.id.img_bluetooth_device);
                itemView.findViewById(R.id.wifi_view).setVisibility(View.GONE);
                radio.setTypeface(mFont_boschsans_medium);
                radio.setText(device);
                radio.setTag(deviceAddress);
                radio.setOnCheckedChangeListener(this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectedDeviceLayout.addView(itemView);
                    }
                });
                // connection state 1: connecting
                if (btDeviceMgr.getConnectionState() == 1 &&
                        (selectedDevice == null && deviceAddress.equals(appSettings.getConnectedDeviceUuid())
                                || (selectedDevice != null && deviceAddress.equals(selectedDevice.getDevice().getAddress())))) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            img_bt_device.setImageResource(R.drawable.ic_bt_status_connecting);
                            connection_status.setText(R.string.connecting);
                            connection_status.setTextColor(ContextCompat.getColor(AbstractBaseActivity.this, R.color.connected_green));
                        }
                    });

                } else if (btDeviceMgr.isConnected() && deviceAddress.equals(appSettings.getConnectedDeviceUuid())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connection_status.setText(R.string.connected);
                            connection_status.setTextColor(ContextCompat.getColor(AbstractBaseActivity.this, R.color.connected_green));
                            img_bt_device.setImageResource(R.drawable.ic_bt_status_connected);
                            progressBar.setVisibility(View.GONE);
                            progressBarSmall.setVisibility(View.VISIBLE);
                            img_connection.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // The flag is set when the remembered device is among the discovered ones; if
                    // it stays false the row is shown as out of reach.
                    if (btDeviceList != null && !btDeviceList.isEmpty()) {
                        boolean outOfRange = false;
                        for (MTBluetoothDevice btBoschDevice : btDeviceList) {
                            if (btBoschDevice.getDevice().getAddress().equals(deviceAddress)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        connection_status.setText(R.string.available);
                                        img_bt_device.setImageResource(R.drawable.ic_bt_status_connecting);
                                        connection_status.setTextColor(ContextCompat.getColor(AbstractBaseActivity.this, R.color.grey_light));
                                    }
                                });
                                outOfRange = true;
                            }
                        }

                        if (!outOfRange) {
                            deviceOutOfReach(connection_status, img_bt_device);
                        }

                    } else {
                        deviceOutOfReach(connection_status, img_bt_device);
                    }
                }
                settingsButton = (ImageView) itemView.findViewById(R.id.settings);

                // While the settings panel is open, it is refilled for each row in turn, so it
                // ends up showing the last remembered device.
                try {
                    if (mIsBtSettingsPopupOpen) {
                        deviceSettingsTablet(device, deviceAddress, connection_status);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception error in opening the bluetooth settings pop up e", e);
                }

                settingsButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tablets open the settings panel inside the popup; phones open
                        // BluetoothSettingsDialogFragment.
                        if (DeviceUtils.isTablet(getBaseContext())) {
                            deviceSettingsTablet(device, deviceAddress, connection_status);
                        } else {
                            deviceSettingsPhone(deviceAddress, device, connection_status);
                        }
                    }
                });
            }
        }
    }

    private void deviceOutOfReach(final TextView connection_status, final ImageView img_bt_device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connection_status.setText(R.string.out_of_reach);
                img_bt_device.setImageResource(R.drawable.ic_bt_status_disconnected);
                connection_status.setTextColor(ContextCompat.getColor(AbstractBaseActivity.this, R.color.grey_light));
            }
        });
    }

    /**
     * Switches the popup to the settings panel of one remembered device: it hides the lists and
     * hints, copies the name and the row's status text and colour, and wires remove, close, back
     * and save.
     */
    private void deviceSettingsTablet(final String theDevice, final String deviceAddr, TextView connection_status) {
        mIsBtSettingsPopupOpen = true;
        deviceAddress = deviceAddr;

        if (bluetoothSettingsTab != null) {
            bluetoothSettingsTab.setVisibility(View.VISIBLE);
        }
        if (rlAvailableDeviceSegment != null) {
            rlAvailableDeviceSegment.setVisibility(View.GONE);
        }
        if (connectedDeviceLayout != null) {
            connectedDeviceLayout.setVisibility(View.GONE);
        }
        if (txt_no_bosch_device_found != null) {
            txt_no_bosch_device_found.setVisibility(View.GONE);
        }

        if (open_location_services_layout != null) {
            open_location_services_layout.setVisibility(View.GONE);
        }
        if (txt_searching_device != null) {
            txt_searching_device.setVisibility(View.GONE);
        }

        // The regular font asset is loaded from assets each time the panel opens.
        mFont_boschsans_regular = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts" + "/" + "boschsans_regular.ttf");
        bluetoothTitleText.setTypeface(mFont_boschsans_regular);

        deviceName.setText(theDevice);
        deviceName.setTypeface(mFont_boschsans_regular);

        deviceStatus.setText(connection_status.getText().toString());
        deviceStatus.setTypeface(mFont_boschsans_regular);
        deviceStatus.setTextColor(connection_status.getCurrentTextColor());

        deviceNameEditText.setText(theDevice);
        deviceNameEditText.setTypeface(mFont_boschsans_regular);
        deviceNameEditText.setSelection(deviceNameEditText.getText().length());

        // OK starts disabled for an empty name. On phones the watcher below enables it for any
        // non-blank text; on tablets no watcher is added.
        if (deviceNameEditText.length() == 0) {
            okButton.setEnabled(false);
        }

        deviceNameEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On tablets a touch opens an EditTextDialogFragment tagged "noteDialog" with the
                // current name, unless one is already shown. Returning false lets the EditText
                // handle the touch as well.
                if (DeviceUtils.isTablet(getApplicationContext())) {

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("noteDialog");
                    if (prev == null) {
                        Bundle arguments = new Bundle();
                        final EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance(AbstractBaseActivity.this);
                        arguments.putString("textBox", deviceNameEditText.getText().toString());
                        arguments.putBoolean("isCalculatorPopup", false);
                        editTextDialogFragment.setArguments(arguments);
                        editTextDialogFragment.show(ft, "noteDialog");
                    }
                    closeSoftKeyboard();
                }
                return false;
            }
        });

        if (!DeviceUtils.isTablet(getApplicationContext())) {
            deviceNameEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().trim().length() > 0) {
                        okButton.setEnabled(true);
                    } else {
                        okButton.setEnabled(false);
                    }
                }
            });
        }

        removeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The panel flag is cleared first so the list refresh in removeBtDevice shows the
                // lists instead of the settings panel.
                mIsBtSettingsPopupOpen = false;

                removeBtDevice(deviceNameEditText.getText().toString().trim(), deviceAddr);
                closeSoftKeyboard();

            }
        });

        // Only dismisses the popup; the popup's dismiss listener clears the flags, stops the timer
        // and discovery, and resumes auto-connect.
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                mIsBtSettingsPopupOpen = false;
                popupWindow.dismiss();
            }
        });

        // Returns to the lists without saving the edited name.
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                mIsBtSettingsPopupOpen = false;
                displayConnectedDevice();
                updateViewStates();
                closeSoftKeyboard();
            }
        });

        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveDeviceName(deviceAddr);
            }
        });

    }

    /**
     * Rejects a name that another remembered device already uses; comparison is exact and
     * case-sensitive. For example, renaming device A to "Lab" while device B is called "Lab" shows
     * the alert, while saving "Lab" again on B itself does not. Nothing is saved when the store
     * returns null.
     */
    private void saveDeviceName(String deviceAddress) {
        String deviceName = deviceNameEditText.getText().toString();
        mIsBtSettingsPopupOpen = false;
        closeSoftKeyboard();
        ArrayList<BluetoothConnectedDevice> connectedDevices = btConnectedDevice.getBtDevices();
        if (connectedDevices != null) {
            boolean deviceExists = false;
            for (BluetoothConnectedDevice btDevice : connectedDevices) {
                if (btDevice.getName().equals(deviceName) && !btDevice.getMacAddress().equals(deviceAddress)) {
                    deviceExists = true;
                }
            }

            if (deviceExists) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.device_settings_same_name_alert_header);
                alertDialog.setMessage(R.string.device_settings_same_name_alert_msg).setCancelable(false).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                alertDialog.create().show();
            } else {
                renameBtDevice(deviceNameEditText.getText().toString(), deviceAddress);
            }
        }
    }

    /**
     * The OK state is set by comparing with the old field text before it is overwritten, and the
     * name is then saved right away whatever that state is.
     */
    public void onEditSaveNameChanges(String oldText, String newText) {
        if (newText.trim().length() > 0 && !newText.equals(deviceNameEditText.getText().toString())) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
        deviceNameEditText.setText(newText);
        saveDeviceName(deviceAddress);
        closeSoftKeyboard();
    }

    /**
     * Passes the name, address, status text and status colour to the phone dialog as arguments
     * under fixed keys.
     */
    private void deviceSettingsPhone(String deviceAddr, String theDevice, TextView connection_status) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Bundle arguments = new Bundle();
        arguments.putString("Device_Name", theDevice);
        arguments.putString("Device_Address", deviceAddr);
        arguments.putString("Device_Status", connection_status
                .getText().toString());
        arguments.putInt("Device_Status_Color", connection_status.getCurrentTextColor());
        DialogFragment fragment = BluetoothSettingsDialogFragment.newInstance(this);
        fragment.setArguments(arguments);
        fragment.show(fragmentTransaction, "bluetoothDialog");

    }

    @Override
    public void onRenameBluetoothDevice(String name, String address) {
        renameBtDevice(name, address);
    }

    @Override
    public void onRemoveBluetoothDevice(String name, String address) {
        removeBtDevice(name, address);
    }

    /**
     * Stops auto-connect and removes the device from the remembered store. If it is the connected
     * saved device, the saved entry is cleared and the connection dropped. Discovery then restarts
     * and the lists are refreshed, so the device can reappear as available.
     */
    private void removeBtDevice(String name, String address) {
        btDeviceMgr.stopAutoConnect();
        BluetoothConnectedDevice btDevice = new BluetoothConnectedDevice();
        btDevice.setName(name);
        btDevice.setMacAddress(address);
        btConnectedDevice.removeBtDevice(this, btDevice);
        IBTDeviceManager btDeviceManager = ThermalApp.getBTDeviceManager(this);
        if (btDeviceManager != null) {
            if (btDeviceManager.isConnected() && address.equals(appSettings.getConnectedDeviceUuid())) {
                // The saved device becomes empty strings with saving off, so neither
                // resumeAutoConnect nor deviceDisconnected reconnects to it.
                appSettings.setConnectedDevice("", "");
                appSettings.setSaveConnectedDevice(false);
                btDeviceManager.disconnect();
                btDeviceManager.clearLastKnownDevice();
                deviceDisconnected();
                selectedDevice = null;
            }
            try {
                btDeviceManager.startDiscovery();
            } catch (BluetoothNotSupportedException e) {
                Log.e(TAG, "BluetoothNotSupportedException ", e);
            }
        }
        displayConnectedDevice();
        updateViewStates();
    }

    /**
     * The store gets the name as given, while the saved-device name is trimmed. The saved entry is
     * only updated when the renamed device is the connected saved one.
     */
    private void renameBtDevice(String name, String address) {
        BluetoothConnectedDevice btDevice = new BluetoothConnectedDevice();
        btDevice.setName(name);
        btDevice.setDisplayName(name);
        btDevice.setMacAddress(address);
        btConnectedDevice.renameBtDevice(this, btDevice);
        IBTDeviceManager btDeviceManager = ThermalApp.getBTDeviceManager(this);
        if (btDeviceManager != null && btDeviceManager.isConnected() && address.equals(appSettings.getConnectedDeviceUuid())) {
            appSettings.setConnectedDevice(address, name.trim());
            appSettings.setSaveConnectedDevice(true);
        }
        displayConnectedDevice();
        updateViewStates();
    }

    /**
     * Hides available rows whose device is remembered and sets the connection indicators from the
     * manager. Hidden rows stay hidden until onDeviceListChanged rebuilds the list; each child is
     * expected to be a CheckBox tagged with an MTBluetoothDevice, as added there.
     */
    void updateViewStates() {
        final ArrayList<BluetoothConnectedDevice> btDevices = btConnectedDevice.getBtDevices();

        if (deviceListLayout != null) {
            boolean deviceListLayoutIsEmpty = (deviceListLayout.getChildCount() == 0);

            if (!deviceListLayoutIsEmpty) {
                final int count = deviceListLayout.getChildCount();
                for (int i = 0; i < count; ++i) {
                    CheckBox radioButton = (CheckBox) deviceListLayout.getChildAt(i);
                    if (radioButton != null) {
                        radioButton.setTypeface(mFont_boschsans_medium);
                        MTBluetoothDevice device = (MTBluetoothDevice) radioButton.getTag();
                        if (btDevices != null) {
                            for (BluetoothConnectedDevice btDevice : btDevices) {
                                if (btDevice.getMacAddress().equals(device.getDevice().getAddress())) {
                                    radioButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
        }

        // btDeviceMgr is used without a null check here, so it must already be set.
        if (btDeviceMgr.isConnected()) {
            if ((progressBar != null) && (progressBarSmall != null) && (img_connection != null)) {
                progressBar.setVisibility(View.GONE);
                progressBarSmall.setVisibility(View.VISIBLE);
                img_connection.setVisibility(View.VISIBLE);
            }
        } else {
            if ((progressBar != null) && (progressBarSmall != null) && (img_connection != null)) {
                progressBar.setVisibility(View.VISIBLE);
                progressBarSmall.setVisibility(View.GONE);
                img_connection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing store is ignored.
     */
    private void addDeviceToList(BluetoothConnectedDevice btDevice) {

        if (btConnectedDevice != null) {
            btConnectedDevice.addBtDevice(this, btDevice);
        }
    }

    /**
     * Does nothing in this class; it receives action bar clicks that onActionBarItemClick does not
     * handle itself.
     */
    void actionBarClick(View v) {

    }

    /**
     * Has no body here; it is called after the Wi-Fi screen opens, in onResume and from
     * updateWifiIconStatus.
     */
    void setNavWifiImageStatus() {


    }

    /**
     * On phones with no change flagged, the cached previous values are written back and stored.
     * When a change is flagged, on any device, the current values become the new cached ones. In
     * every case the flag is then cleared. For example, decimal places cached as 2, edited to 3
     * and flagged become the new cache of 3; the same edit without the flag is reset to 2.
     */
    void setPreviousExportSettings() {

        exportSettings = getExportSettings();

        if (exportSettings != null) {

            if (!DeviceUtils.isTablet(this) && !exportSettings.isSettingsChanged()) {

                exportSettings.setExportNotes(notesCheckPrevious);
                exportSettings.setExportTodos(todoCheckPrevious);
                exportSettings.setExportAngles(anglesCheckPrevious);
                exportSettings.setExportOnlySelfMeasured(selfMeasuredCheckBox);
                exportSettings.setDecimalPlaces(positionPrevious);
                exportSettings.setUnit(unitPrevious);
                exportSettings.store();
            } else {

                if (exportSettings.isSettingsChanged()) {
                    notesCheckPrevious = exportSettings.isExportNotes();
                    todoCheckPrevious = exportSettings.isExportTodos();
                    anglesCheckPrevious = exportSettings.isExportAngles();
                    selfMeasuredCheckBox = exportSettings.isExportOnlySelfMeasured();
                    unitPrevious = exportSettings.getUnit();
                    positionPrevious = exportSettings.getDecimalPlaces();
                }
            }
            exportSettings.setSettingsChanged(false);
        }
    }

    /**
     * Get ExportSettings.
     *
     * @return ExportSettings
     */
    private ExportSettings getExportSettings() {
        // Loaded once from the settings manager and reused afterwards.
        if (exportSettings == null) {
            exportSettings = ThermalApp.getSettingsManager(this).getExportSettings();
        }
        return exportSettings;
    }

    /**
     * Computed once with a multiplier of 4 and then cached, so a later rotation keeps the first
     * value.
     */
    float getDynamicScreenScale() {
        if (dynamicScreenScale == 0.0f) {
            dynamicScreenScale = getDynamicScreenScale(getPlanHeight(), 4);
        }

        return dynamicScreenScale;
    }

    View getIconNavArrow() {
        return iconNavArrow;
    }

    /**
     * Scale = 40800 ÷ multiply ÷ viewHeight. For example, 830 px with multiplier 4 gives 40800 ÷ 4
     * ÷ 830 ≈ 12.29; a height of 0 or less returns 15.
     */
    public static float getDynamicScreenScale(float viewHeight, float multiply) {
        return viewHeight > 0 ? (float) (40800.0 / multiply / viewHeight) : 15f;
    }

    /**
     * Callback for keyboard open and close changes detected in onGlobalLayout or forced by
     * closeSoftKeyboard.
     */
    public interface OnSoftKeyboardListener {

        void onSofKeyboardChanged(boolean opened);
    }

    /**
     * Interface must be implemented if the base class is used for image import.
     */
    public interface ImageImporter {

        /**
         * Method is called for imported image intent. (Import from camera or gallery).
         *
         * @param data Intent to process.
         */
        void importFileFromContentUri(Intent data);

        /**
         * Method is called for an imported image file.
         *
         * @param imageUri Uri of the image to process.
         */
        void importFileFromPath(Uri imageUri);
    }

    /**
     * Stores the SSID exactly as the platform returns it, quotes included;
     * displayWifiConnectedDevice strips them for display.
     */
    void wifiDeviceConnected(WifiInfo wifiInfo) {
        String currentSSID = wifiInfo.getSSID();

        WifiConnectedDevice wifiDevice = new WifiConnectedDevice();
        wifiDevice.setSsid(currentSSID);
        addWifiDeviceToList(wifiDevice);
    }

    private void addWifiDeviceToList(WifiConnectedDevice wifiDevice) {
        // A missing store is ignored.
        if (wifiConnected != null) {
            wifiConnected.addWifiDevice(this, wifiDevice);
        }
    }

    private void processBTClick() {
        startBluetoothDialog();
    }

    /**
     * Checks the location permission first: fine location on API 29 and above, coarse on 26 to 28,
     * and none below 26. With permission on API 23 and above, tablets and action bar taps need GPS
     * on before the Wi-Fi screen opens. For example, a phone on API 29 with permission, tapped
     * from the action bar with GPS off, gets the location alert instead.
     */
    public void processWifiClick(boolean isActionBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermissionForWifi(isActionBar);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(DeviceUtils.isTablet(this) || isActionBar){
                        if (DeviceUtils.isGpsEnabled(this)) {
                            startWifiDialog();
                        } else {
                            gpsLocationCheck(true);
                        }
                    }else {
                        startWifiDialog();
                    }
                } else {
                    startWifiDialog();
                }
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                requestLocationPermissionForWifi(isActionBar);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(DeviceUtils.isTablet(this) || isActionBar){
                        if (DeviceUtils.isGpsEnabled(this)) {
                            startWifiDialog();
                        } else {
                            gpsLocationCheck(true);
                        }
                    }else {
                        startWifiDialog();
                    }
                } else {
                    startWifiDialog();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(DeviceUtils.isTablet(this) || isActionBar){
                    if (DeviceUtils.isGpsEnabled(this)) {
                        startWifiDialog();
                    } else {
                        gpsLocationCheck(true);
                    }
                }else {
                    startWifiDialog();
                }            } else {
                startWifiDialog();
            }
        }
    }

    /**
     * Shows the alert only while GPS is off; otherwise nothing happens, and the Wi-Fi screen is
     * not opened from here.
     */
    private void gpsLocationCheck(Boolean isActionBar) {
        if (!DeviceUtils.isGpsEnabled(this)) {
            showAlertMessageNoGps(isActionBar);
        }
    }

    /**
     * The dialog cannot be cancelled. "Yes" opens the location settings without the Wi-Fi screen,
     * and "No" opens the Wi-Fi screen anyway.
     */
    private void showAlertMessageNoGps(Boolean isActionBar) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.WiFi_option);
        builder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        startWifiDialog();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Phones get WifiConnectionActivity, tablets the Wi-Fi info bubble anchored at the action bar
     * icon.
     */
    private void startWifiDialog() {
        if (!DeviceUtils.isTablet(this)) {
            setNavWifiImageStatus();
            startNextActivity(WifiConnectionActivity.class);
        } else {
            openWifiConnection(false);
            setNavWifiImageStatus();
        }
    }

    /**
     * After a 100 ms delay a new bubble fragment is shown at iconWifi, and the field is replaced
     * by it. An IllegalStateException from showing, for example after state was saved, is
     * swallowed, so no bubble appears. Without iconWifi nothing is scheduled.
     */
    private void openWifiConnection(final boolean isNavBarCLick) {
        if (iconWifi != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        wifiInfoDetailFragment = new WifiInfoDetailFragment();
                        wifiInfoDetailFragment.showAt(getSupportFragmentManager(), iconWifi,
                                1, 400, 0);
                    } catch (IllegalStateException illegalStateException) {
                        // the bubble is simply not shown in this case
                    }
                }
            }, 100);
        }
    }

    public void onNext() {
        // Finds the bubble by its "BubbleDialog" tag; nothing happens when it is not shown.
        WifiInfoDetailFragment wifiInfoDetailFragment = (WifiInfoDetailFragment) getSupportFragmentManager().findFragmentByTag("BubbleDialog");
        if (wifiInfoDetailFragment != null) {
            wifiInfoDetailFragment.onNextButtonClicked();
        }
    }

    public void onDone() {
        WifiInfoDetailFragment wifiInfoDetailFragment = (WifiInfoDetailFragment) getSupportFragmentManager().findFragmentByTag("BubbleDialog");
        if (wifiInfoDetailFragment != null) {
            wifiInfoDetailFragment.onDoneButtonClicked();
        }
    }

    /**
     * Sets the icon and the two Wi-Fi panels from the Wi-Fi state: on with a GTC SSID gives the
     * active icon, and any other state gives the disabled icon. With no Wi-Fi manager nothing
     * changes.
     */
    public void updateViews() {
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                if (wifiManager.getConnectionInfo().getSSID().contains("GTC")) {
                    if (iconWifi != null) {
                        iconWifi.setImageResource(R.drawable.ic_wifi_active);
                    }
                } else {
                    if (iconWifi != null) {
                        iconWifi.setImageResource(R.drawable.ic_wifi_disable);
                    }
                }
                if (llNotActiveWifi != null && llDeviceWifi != null) {
                    llNotActiveWifi.setVisibility(View.GONE);
                    llDeviceWifi.setVisibility(View.VISIBLE);
                }
            } else {
                if (iconWifi != null) {
                    iconWifi.setImageResource(R.drawable.ic_wifi_disable);
                }
                if (llNotActiveWifi != null && llDeviceWifi != null) {
                    llNotActiveWifi.setVisibility(View.VISIBLE);
                    if (llDeviceWifi.isShown()) {
                        llDeviceWifi.setVisibility(View.GONE);
                    }
                    llDeviceWifi.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rebuilds the remembered-network list. A row is marked connected when its stored SSID equals
     * the current one and the Wi-Fi network is connected; if no row is connected and GPS is off,
     * the location hint is appended. isWifiConnected ends up true if any row matched.
     */
    void displayWifiConnectedDevice() {
        if (wifiConnected == null) {
            return;
        }

        if (connectedLayoutWifi == null) {
            return;
        }

        // Wi-Fi info is read before the early return for a null device list, and the comparison
        // below needs it to be non-null.
        wifiInfo = wifiManager.getConnectionInfo();
        final ArrayList<WifiConnectedDevice> wifiDevices = wifiConnected.getWifiDevices();
        if (wifiDevices == null) {
            return;
        }

        if (wifiDevices.size() > 0) {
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
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedDeviceListWifi.removeAllViews();
            }
        });
        isWifiConnected = false;
        for (WifiConnectedDevice wDevice : wifiDevices) {
            final TextView connection_status;
            final ImageView img_bt_device;
            final String theDevice = wDevice.getSsid();

            // the SSID is delivered in quotes
            String deviceNameWifi = theDevice.substring(1, theDevice.length() - 1);
            Log.e("TAG", "DEVICE " + theDevice);
            final View itemView = View.inflate(this, R.layout.connected_device_list_item, null);
            CheckBox radio = (CheckBox) itemView.findViewById(R.id.chkbxConnectedDevice);
            connection_status = (TextView) itemView.findViewById(R.id.connection_status);
            img_bt_device = (ImageView) itemView.findViewById(R.id.img_bluetooth_device);
            itemView.findViewById(R.id.wifi_view).setVisibility(View.VISIBLE);
            radio.setTypeface(mFont_boschsans_medium);
            radio.setText(deviceNameWifi);
            radio.setOnCheckedChangeListener(this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectedDeviceListWifi.addView(itemView);
                }
            });


            final String deviceNameFinal = deviceNameWifi;

            // Both sides are compared in their quoted form, which is why the stored SSID keeps its
            // quotes.
            if (wDevice.getSsid().equals(wifiInfo.getSSID()) && isConnectedViaWifi()) {
                isWifiConnected = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("TAG", " CONNECTED ");
                        connection_status.setText(R.string.connected);
                        connection_status.setTextColor(ContextCompat.getColor(AbstractBaseActivity.this, R.color.connected_green));
                        img_bt_device.setImageResource(R.drawable.ic_wifi_connected);
                        if (connectedDeviceListWifi != null && open_location_services_wifi_layout != null) {
                            open_location_services_wifi_layout.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("TAG", " NOT CONNECTED ");
                        connection_status.setText(R.string.not_connected);
                        connection_status.setTextColor(ContextCompat.getColor(AbstractBaseActivity.this, R.color.grey_light));
                        img_bt_device.setImageResource(R.drawable.ic_wifi_notconnected);
                    }
                });
            }
            ImageView settingsButton = (ImageView) itemView.findViewById(R.id.settings);
            // The settings icon is hidden on Wi-Fi rows, although a listener is still attached.
            settingsButton.setVisibility(View.GONE);
            settingsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DeviceUtils.isTablet(getBaseContext())) {
                        settingsBackButtonClicked = true;
                        deviceSettingsTabletWifi(theDevice, connection_status);
                    } else {
                        deviceSettingsPhoneWifi(deviceNameFinal, connection_status);
                    }
                }
            });
            // On tablets each row calls the panel update, which shows or hides the device panel
            // from settingsBackButtonClicked.
            if (DeviceUtils.isTablet(getBaseContext())) {
                deviceSettingsTabletWifi(theDevice, connection_status);
            }
        }
        if (!isWifiConnected && !DeviceUtils.isGpsEnabled(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addLocationRequiredViewToWifiConnection();
                }
            });
        }
    }

    /**
     * The trimmed name is not kept. With the flag false the device panel is shown when Wi-Fi is
     * enabled; with it true the panel is hidden. The flag is only reset in the false branch, so
     * once set it stays true.
     */
    private void deviceSettingsTabletWifi(String theDeviceWifi, TextView connection_status) {
        theDeviceWifi.substring(1, theDeviceWifi.length() - 1);


        if (!settingsBackButtonClicked) {
            if (wifiManager.isWifiEnabled()) {
                llDeviceWifi.setVisibility(View.VISIBLE);
            }
            settingsBackButtonClicked = false;
        } else {
            llDeviceWifi.setVisibility(View.GONE);
        }


    }


    /**
     * Passes the network name, status text and colour both as arguments and to the factory method.
     */
    private void deviceSettingsPhoneWifi(String deviceNameFinal, TextView connection_status) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Bundle arguments = new Bundle();
        arguments.putString("Device_Name", deviceNameFinal);
        arguments.putString("Device_Status", connection_status
                .getText().toString());
        arguments.putInt("Device_Status_Color", connection_status.getCurrentTextColor());
        DialogFragment fragment = WifiSettingsDialogFragment.newInstance(this, deviceNameFinal, connection_status);
        fragment.setArguments(arguments);
        fragment.show(fragmentTransaction, "wifiSettingsDialog");
    }


    @Override
    public void onClick(View v) {
        // Only the Wi-Fi settings button is handled; other ids reaching this listener are ignored.
        switch (v.getId()) {
            case R.id.btn_settings_wifi:
                goToWifiSettings();
                break;

        }
    }

    void goToWifiSettings() {
        // The flag tells onActivityResult for request 45 to reopen the Wi-Fi bubble when returning
        // without a GTC network.
        mIsWifiPopupOpen = true;
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 45);
    }

    private void startBluetoothDialog() {
        if (!DeviceUtils.isTablet(this)) {
            // Phones open BluetoothConnectionActivity, tablets the popup under the action bar
            // icon.
            startNextActivity(BluetoothConnectionActivity.class);
        } else {
            openBluetoothConnection();
        }
    }

    private void requestLocationPermission() {
        // When no rationale is due, which covers the first request and a permanent denial, an
        // explanation dialog comes first and the permission is requested only on OK; otherwise it
        // is requested at once under code 41.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showMessageOKCancel(getString(R.string.request_location_permission), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            41);
                }
            });
            return;
        }

        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                41);
    }


    private boolean isActionBar() {
        return isActionBar;
    }

    private void setActionBar(boolean actionBar) {
        isActionBar = actionBar;
    }

    /**
     * Remembers the origin of the tap for the permission result, then asks for fine location on
     * API 29 and above and coarse location below. The explanation dialog comes first when no
     * rationale is due, and the request uses code 46.
     */
    public void requestLocationPermissionForWifi(boolean isActionBar) {
        setActionBar(isActionBar);
        final String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
        if (!shouldShowRequestPermissionRationale(permission)) {
            showMessageOKCancel(getString(R.string.WiFi_option), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(new String[]{permission},
                            46);
                }
            });
            return;
        }

        requestPermissions(new String[]{permission}, 46);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // location permission requested by requestLocationPermission()
            case 41:
                break;
            // location permission requested for the Wi-Fi connection
            case 46:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant runs the same decision as processWifiClick, with the stored action
                    // bar flag; a denial only shows a toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(DeviceUtils.isTablet(this) || isActionBar()){
                            if (DeviceUtils.isGpsEnabled(this)) {
                                startWifiDialog();
                            } else {
                                gpsLocationCheck(true);
                            }
                        }
                        else {
                            startWifiDialog();
                        }
                        } else {
                        startWifiDialog();
                    }

                } else {
                    Toast.makeText(this, getString(R.string.location_permission_denied_wifi), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * Cancel has no listener, so it just closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(R.string.ok), onClickListener)
                .setNegativeButton(getString(R.string.cancel), null).create().show();
    }

    /**
     * Builds and shows the tablet Bluetooth popup. It registers for device events, stops
     * auto-connect so discovery has the adapter, binds every popup view used by the list and
     * settings code, and shows the popup only when enableBluetooth returns true. The close button,
     * the initial searching or connected state and the fonts are set up whether or not it is
     * shown.
     */
    @SuppressWarnings("deprecation")
    private void openBluetoothConnection() {
        // Initialize bluetooth layout variables
        initBTDevice();
        btDeviceMgr.stopAutoConnect();
        btConnectedDevice.init(AbstractBaseActivity.this);
        btDeviceList = btDeviceMgr.getDeviceList();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.bg_bt_popup_window,
                (ViewGroup) findViewById(R.id.blutoothConnection));
        RelativeLayout tabHeader = (RelativeLayout) popupView.findViewById(R.id.tablet_bt_header);
        tabHeader.setVisibility(View.VISIBLE);
        // Popup size comes from integer resources in dp, converted to pixels.
        popupWindow = new PopupWindow(popupView,
                (int) DeviceUtils.dpToPixel(this, getResources().getInteger(R.integer.bt_connection_popup_width)),
                (int) DeviceUtils.dpToPixel(this, getResources().getInteger(R.integer.bt_connection_popup_height)), true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        deviceListLayout = (ViewGroup) popupView.findViewById(R.id.device_list);
        btDeviceMgr = ThermalApp.getBTDeviceManager(this);
        ll_no_bluetooth = (LinearLayout) popupView.findViewById(R.id.ll_bluetooth_not_active);
        ll_device = (LinearLayout) popupView.findViewById(R.id.ll_device);
        progressBar = (ProgressBar) popupView.findViewById(R.id.circularProgressbar);
        progressBarSmall = (ProgressBar) popupView.findViewById(R.id.circularProgressbarSmall);
        img_connection = (ImageView) popupView.findViewById(R.id.img_connection);
        txt_searching_device = (TextView) popupView.findViewById(R.id.searching_text);
        txt_no_bosch_device_found = (TextView) popupView.findViewById(R.id.no_bosch_devices_found);
        open_location_services_layout = (LinearLayout) popupView.findViewById(R.id.open_location_services_layout);
        connectedLayout = (LinearLayout) popupView.findViewById(R.id.connected_layout);
        connectedDeviceLayout = (LinearLayout) popupView.findViewById(R.id.connected_device_list);
        openLocationServicesButton = (Button) popupView.findViewById(R.id.open_location_services_button);
        openLocationServicesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        bluetoothSettingsTab = (RelativeLayout) popupView.findViewById(R.id.bluetoothSettingsTab);
        rlAvailableDeviceSegment = (RelativeLayout) popupView.findViewById(R.id.rl_available_device_segment);

        img_device = (ImageView) popupView.findViewById(R.id.img_device);
        ImageView img_phone = (ImageView) popupView.findViewById(R.id.img_phone);
        ImageView ic_bt_close = (ImageView) popupView.findViewById(R.id.ic_bt_popup_close);
        txt_no_bluetooth = (TextView) popupView.findViewById(R.id.txt_no_bluetooth);
        img_phone.setImageResource(R.drawable.ic_bt_ipad);
        txt_no_bluetooth.setText(R.string.no_bluetooth_tablet);
        txt_no_bluetooth.setTypeface(mFont_boschsans_medium);
        bluetoothTitleText = (TextView) popupView.findViewById(R.id.bluetooth_title_tablet);
        deviceName = (TextView) popupView.findViewById(R.id.bluetooth_device_name_tab);
        deviceStatus = (TextView) popupView.findViewById(R.id.connection_status);
        deviceNameEditText = (EditText) popupView.findViewById(R.id.device_name_edit_text);
        removeButton = (Button) popupView.findViewById(R.id.removeButtonTab);
        closeButton = (ImageView) popupView.findViewById(R.id.closeButtonTab);
        okButton = (Button) popupView.findViewById(R.id.saveButtonTab);
        backButton = (ImageView) popupView.findViewById(R.id.bluetooth_tab_back_btn);
        // If enableBluetooth returns false the popup is not shown and the timer is not started;
        // the views below are still prepared.
        try {
            if (btDeviceMgr.enableBluetooth(this)) {
                mIsBtPopupOpen = true;
                onBluetoothEnabled();
                startThreadForTimer();
                // Showing is posted so it happens after the current pass, when the icon anchor can
                // be placed against.
                popUpWindowHandler.post(new Runnable() {
                    public void run() {
                        if (iconNavBluetooth != null) {
                            popupWindow.showAsDropDown(iconNavBluetooth,
                                    getResources().getInteger(R.integer.bt_connection_popup_offset_x),
                                    getResources().getInteger(R.integer.bt_connection_popup_offset_y));
                        }
                    }
                });
                // Dismissal from any source clears both popup flags, closes the keyboard, stops
                // the timer, cancels discovery and hands control back to auto-connect.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mIsBtPopupOpen = false;
                        mIsBtSettingsPopupOpen = false;
                        closeSoftKeyboard();
                        if (mTimerThread != null) {
                            mTimerThread.interrupt();
                        }

                        if (btDeviceMgr != null) {
                            btDeviceMgr.cancelDiscovery();
                            resumeAutoConnect();
                        }
                    }
                });
            }
        } catch (BluetoothNotSupportedException e) {
            Log.e(TAG, "BluetoothNotSupportedException ", e);
            Toast.makeText(AbstractBaseActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Exception ", e);
        }
        ic_bt_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsBtPopupOpen = false;
                popupWindow.dismiss();
            }
        });
        // connection state 2: connected
        if (btDeviceMgr.getConnectionState() == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    img_device.setImageResource(R.drawable.ic_bt_bosch_device);
                    txt_searching_device.setVisibility(View.GONE);
                    txt_no_bosch_device_found.setVisibility(View.GONE);
                    open_location_services_layout.setVisibility(View.GONE);
                    deviceListLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    progressBarSmall.setVisibility(View.VISIBLE);
                    img_connection.setVisibility(View.VISIBLE);
                }
            });
        } else {
            txt_searching_device.setVisibility(View.VISIBLE);
            txt_no_bosch_device_found.setVisibility(View.GONE);
            open_location_services_layout.setVisibility(View.GONE);
            deviceListLayout.setVisibility(View.GONE);
        }
        mFont_boschsans_medium = Typeface.createFromAsset(getAssets(), "fonts/boschsans_medium.ttf");
        txt_searching_device.setTypeface(mFont_boschsans_medium);
        txt_no_bosch_device_found.setTypeface(mFont_boschsans_medium);
        txt_no_bluetooth.setTypeface(mFont_boschsans_medium);
    }

    /**
     * Popups and dialogs belong to the current window, so the Bluetooth popup and the
     * line-of-sight dialog are dismissed here and rebuilt from the saved flags. isSafetyPopupShown
     * is set so onResume shows the warning again if the activity is not recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_IMAGE_URI, mImageUri);
        outState.putBoolean("BT_POPUP_OPEN", mIsBtPopupOpen);
        // The Wi-Fi flag is saved from the bubble's visibility, not from mIsWifiPopupOpen.
        outState.putBoolean("WIFI_POPUP_OPEN", wifiInfoDetailFragment != null && wifiInfoDetailFragment.isVisible());
        outState.putBoolean("BT_SETTINGS_POPUP_OPEN", mIsBtSettingsPopupOpen);
        outState.putBoolean("CAMERA_FLAG", cameraFlag);

        if ((popupWindow != null) && (popupWindow.isShowing())) {
            outState.putBoolean("BT_POPUP_OPEN", mIsBtPopupOpen);
            outState.putBoolean("BT_SETTINGS_POPUP_OPEN", mIsBtSettingsPopupOpen);
            popupWindow.dismiss();
        }
        if (wifiInfoDetailFragment != null && wifiInfoDetailFragment.isVisible()) {
            outState.putBoolean("WIFI_POPUP_OPEN", true);
        }
        if ((lineOfSightDialog != null) && lineOfSightDialog.isShowing()) {
            isSafetyPopupShown = true;
            outState.putBoolean("LINE_OF_SIGHT_POPUP_OPEN", true);
            outState.putBoolean("LINE_OF_SIGHT_POPUP_CHECKED", isSafetyPopupChecked);
            lineOfSightDialog.dismiss();
        }
    }

    private void onSettings() {
         FragmentManager fragmentManager = getFragmentManager();

        SettingsDialogFragment settingsDialogFragment = SettingsDialogFragment.newInstance(AbstractBaseActivity.this);
        settingsDialogFragment.show(fragmentManager, SettingsDialogFragment.class.getName());

    }
    /**
     * Managers, the handler and the remembered-device store are created before saved state is
     * read, because the restore paths open the Bluetooth popup and Wi-Fi bubble, which use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThermalApp application = (ThermalApp) getApplication();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        application.setActivity(this);
        // Bluetooth manager object
        btDeviceMgr = ThermalApp.getBTDeviceManager(this);
        // Fails at once with a NullPointerException if the settings manager is not available.
        appSettings = Objects.requireNonNull(ThermalApp.getSettingsManager(this)).getAppSettings();
        measurementMgr = ThermalApp.getMeasurementManager(this);
        popUpWindowHandler = new Handler();
        btConnectedDevice = new BluetoothConnectedDevice();
        btConnectedDevice.init(this);
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable(KEY_IMAGE_URI);
            mIsBtPopupOpen = savedInstanceState.getBoolean("BT_POPUP_OPEN");
            mIsWifiPopupOpen = savedInstanceState.getBoolean("WIFI_POPUP_OPEN");
            cameraFlag = savedInstanceState.getBoolean("CAMERA_FLAG");
            mIsBtSettingsPopupOpen = savedInstanceState.getBoolean("BT_SETTINGS_POPUP_OPEN");
            // The Bluetooth popup is reopened only on tablets; phones use a separate activity for
            // it.
            if (mIsBtPopupOpen) {
                if (DeviceUtils.isTablet(this)) {
                    openBluetoothConnection();
                }
            }
            if (mIsWifiPopupOpen) {
                openWifiConnection(true);
            }
            if (savedInstanceState.getBoolean("LINE_OF_SIGHT_POPUP_OPEN", false)) {
                isSafetyPopupChecked = savedInstanceState.getBoolean("LINE_OF_SIGHT_POPUP_CHECKED", false);
                prepareLineOfSightDialog();
            }
        }
        // The current export settings become the "previous" values that setPreviousExportSettings
        // may restore later.
        ExportSettings exportSettingsObj = getExportSettings();
        if (exportSettingsObj != null) {
            notesCheckPrevious = exportSettingsObj.isExportNotes();
            todoCheckPrevious = exportSettingsObj.isExportTodos();
            anglesCheckPrevious = exportSettingsObj.isExportAngles();
            selfMeasuredCheckBox = exportSettingsObj.isExportOnlySelfMeasured();
            unitPrevious = exportSettingsObj.getUnit();
            positionPrevious = exportSettingsObj.getDecimalPlaces();
        }
        //WIFI CODE
        wifiInfo = wifiManager.getConnectionInfo();
        wifiConnected = new WifiConnectedDevice();
        wifiConnected.init(this);
    }


    /**
     * This runs after onCreate has already handled the same keys, so the line-of-sight request can
     * be queued twice. The handler only builds a dialog when none is showing, so the second
     * message does nothing.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mIsWifiPopupOpen = savedInstanceState.getBoolean("WIFI_POPUP_OPEN");
        if (mIsWifiPopupOpen) {
            openWifiConnection(false);
        }
        if (savedInstanceState.getBoolean("LINE_OF_SIGHT_POPUP_OPEN")) {
            isSafetyPopupChecked = savedInstanceState.getBoolean("LINE_OF_SIGHT_POPUP_CHECKED");
            prepareLineOfSightDialog();
        }
    }

    /**
     * Returns to MainActivity, clearing the activities above an existing instance and turning off
     * the start animation.
     */
    void restartActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(intent);
    }


    @Override
    protected void onPause() {
        // While the Bluetooth popup is open the device listener and discovery are kept, so the
        // popup still updates after a pause.
        if (!mIsBtPopupOpen) {
            btDeviceMgr.removeOnBTDeviceListener(this);
            btDeviceMgr.cancelDiscovery();
        }
        // mReceiver was registered with two filters; one unregisterReceiver call removes both
        // registrations.
        unregisterReceiver(mReceiver);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unregisterReceiver(mNetworkReceiver);
        }
        unregisterReceiver(mWifiReceiver);
        unregisterReceiver(mLocationReceiver);
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registers for device events first, so the icon matches the current state before the
        // receivers and Wi-Fi refresh run.
        initBTDevice();
        registerReceiver(mLocationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        registerReceiver(mReceiver, new IntentFilter(getResources().getString(R.string.connected)));
        registerReceiver(mReceiver, new IntentFilter(getResources().getString(R.string.not_connected)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

        // wifiInfo comes from onCreate or the last refresh; a GTC SSID is added to the remembered
        // networks before the list is drawn.
        if (wifiInfo.getSSID().contains("GTC")) {
            wifiDeviceConnected(wifiInfo);
        }
        if (!isPagerOpen) {
            displayWifiConnectedDevice();
        }
        if (iconWifi != null) {
            setNavWifiImage();
            setNavWifiImageStatus();
        }
        // Shows the warning again if it was still pending when the activity left the foreground.
        if (isSafetyPopupShown) {
            prepareLineOfSightDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the manager's discovered list and unregisters before the activity goes; the timer
        // and a showing warning are stopped too.
        btDeviceMgr.clearDeviceList();
        btDeviceMgr.removeOnBTDeviceListener(this);
        if (mTimerThread != null) {
            mTimerThread.interrupt();
        }
        if ((lineOfSightDialog != null) && (lineOfSightDialog.isShowing())) {
            lineOfSightDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * Nothing happens when no importer has been set.
     */
    void importFileFromContentUri(Intent imageIntent) {
        if (mImageImporter != null) {
            mImageImporter.importFileFromContentUri(imageIntent);
        }
    }

    void importFileFromPath(Uri imageIntent) {
        if (mImageImporter != null) {
            mImageImporter.importFileFromPath(imageIntent);
        }
    }

    /**
     * The importer is stored before the availability check. The photo goes to a file in the
     * app-specific DCIM directory whose name starts with a dot and includes the current time in
     * milliseconds; its URI is kept in mImageUri for the result.
     */
    public void requestImageFromCamera(ImageImporter imageImporter) {
        mImageImporter = imageImporter;
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!ThermalApp.isIntentAvailable(this, intent)) {
            Toast.makeText(this, R.string.camera_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        final String fileName = "." + getString(R.string.browse_camera_image_name, Long.valueOf(System.currentTimeMillis()));
        final File storageDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM);
        storageDir.mkdirs();
        mImageUri = FileUtils.getFileURI(new File(storageDir, fileName));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
    }

    /**
     * Opens a picker for any openable image; the result comes back under request code 1.
     */
    public void requestImageFromGallery(ImageImporter imageImporter) {
        mImageImporter = imageImporter;
        final Intent intent = new Intent();
        intent.setType(TYPE_IMAGE);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    /**
     * Left empty so the platform title stays unused and only the custom action bar shows text.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void syncStarted() {
    }

    @Override
    public void syncFinished() {
    }

    @Override
    public void didReceiveGISMeasurement(ThermoMeasurement measurement) {
    }

    @Override
    public void didReceiveGISPicture(ThermoMeasurement measurement, byte[] picture) {
    }

    @Override
    public void didReceiveGLMMeasurement(DistanceMeasurement measurement, boolean isNew) {
    }

    @Override
    public void onGISPictureProgress(int progress) {
    }

    @Override
    public void onMeasurementResult(DistanceMeasurement measurement) {
    }

    @Override
    public void updateWifiIconStatus() {
        if (iconWifi != null) {
            setNavWifiImageStatus();
        }
    }

    /**
     * Request 3 is the Bluetooth enable result and switches the panels accordingly. In the default
     * branch, a gallery result is imported and orientation goes back to sensor; a camera result
     * imports the saved URI and returns without the orientation reset; anything else only resets
     * orientation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 3: // request to enable the Bluetooth adapter
                if (resultCode == Activity.RESULT_OK) {
                    onBluetoothEnabled();
                    if ((ll_no_bluetooth != null) && (ll_device != null)) {
                        ll_no_bluetooth.setVisibility(View.GONE);
                        ll_device.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((ll_no_bluetooth != null) && (ll_device != null)) {
                        ll_no_bluetooth.setVisibility(View.VISIBLE);
                        ll_device.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                if (requestCode == REQUEST_CODE_GET_IMAGE && resultCode == Activity.RESULT_OK) {
                    importFileFromContentUri(data);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    return;
                } else if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
                    if (mImageUri != null) {
                        importFileFromPath(mImageUri);
                    }
                    return;
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
        }
        // return from the Wi-Fi settings
        if (requestCode == 45) {
            wifiInfo = wifiManager.getConnectionInfo();

            // Joining a GTC network records it and closes the bubble; otherwise a bubble flagged
            // as open is shown again and the flag is cleared.
            if (wifiInfo.getSSID().contains("GTC")) {
                wifiDeviceConnected(wifiInfo);
                if (mIsWifiPopupOpen) {
                    wifiInfoDetailFragment.dismiss();
                    mIsWifiPopupOpen = false;
                }
            }
            if (mIsWifiPopupOpen) {

                openWifiConnection(true);
                mIsWifiPopupOpen = false;
            }
        }
    }

    /**
     * On API 23 and above it reads the secure location mode setting; a missing setting leaves the
     * mode at 0, which equals LOCATION_MODE_OFF. Below 23 location is always reported as on.
     */
    private static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            return true;
        }
    }

    private void prepareLineOfSightDialog() {
        // Respects the stored "do not show again" choice. The flag is set before the message is
        // sent so onResume and onSaveInstanceState know the warning is pending.
        if (!Session.getSession().getDoNotShowLineOfSightPopupPreference(this)) {
            isSafetyPopupShown = true;
            popUpHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the activity, so the dialog is built there
     * even when connectivityStatusChanged calls in from another thread. Message 1 shows the
     * warning unless the activity is finishing or one is already showing.
     */
    private Handler popUpHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (!isFinishing()) {
                        if (lineOfSightDialog != null) {
                            if (!lineOfSightDialog.isShowing()) {
                                showLineOfSightWarning();
                            }
                        } else {
                            showLineOfSightWarning();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A new dialog is built each time. It cannot be cancelled, so only OK closes it. The checkbox
     * state is copied to a field at once so it survives recreation, but the preference is written
     * only when OK is pressed with the box checked.
     */
    private void showLineOfSightWarning() {
        lineOfSightDialog = new Dialog(this);
        lineOfSightDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lineOfSightDialog.setContentView(R.layout.security_pop_up_line_of_sight);
        lineOfSightDialog.setTitle(null);
        final Button ok = (Button) lineOfSightDialog.findViewById(R.id.warning_dialog_ok_button);
        final CheckBox checkBoxIgnore = (CheckBox) lineOfSightDialog.findViewById(R.id.warning_checkbox_dont_show_again);
        checkBoxIgnore.setChecked(isSafetyPopupChecked);
        checkBoxIgnore.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isSafetyPopupChecked = b;
            }
        });
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lineOfSightDialog.dismiss();
                if (checkBoxIgnore.isChecked()) {
                    Session.getSession().setDoNotShowLineOfSightPopupPreference(AbstractBaseActivity.this, true);
                }
                isSafetyPopupShown = false;
            }
        });
        lineOfSightDialog.setCancelable(false);
        if (!isFinishing()) {
            lineOfSightDialog.show();
        }
    }

    /**
     * Shares all given URIs in one send intent with the project name as subject; the new-task flag
     * is set on the intent.
     */
    void exportAsJpeg(ArrayList uris, String projectName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, projectName);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(shareIntent);
    }

    /**
     * The single PDF is wrapped in a one-element list so it can go through the same multiple-send
     * intent, typed as text/html.
     */
    void exportPdfViaMail(String pdfPath, String subject) {
        File myPdf = new File(pdfPath);
        ArrayList<Uri> pdfFileUri = new ArrayList<Uri>();
        pdfFileUri.add(FileUtils.getFileURI(myPdf));
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfFileUri);
        shareIntent.setType("text/html");
        startActivity(shareIntent);
    }

    /**
     * Builds a chooser with the gallery as its main intent. CancelProjectPhotoActivity comes first
     * among the extra choices, followed by one explicit capture intent per camera app that writes
     * to outputUri. Project photos use request code 200 and others 100; in this class's
     * onActivityResult both only reach the orientation reset.
     */
    void openImportImageIntent(Uri outputUri, int titleId, boolean isProjectPhoto, Bitmap bitmap) {
        cameraFlag = true;
        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> cameraActivities = getPackageManager().queryIntentActivities(captureIntent, 0);
        cameraIntents.add(new Intent(this, CancelProjectPhotoActivity.class));
        for (ResolveInfo info : cameraActivities) {
            String packageName = info.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            intent.setPackage(packageName);
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            cameraIntents.add(intent);
        }
        Intent galleryIntent;
        // Before API 19 the gallery uses GET_CONTENT; from 19 on it picks directly from external
        // images, JPEG only in both cases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/jpeg");
        } else {
            galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType("image/jpeg");
        }
        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(titleId));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
        if (isProjectPhoto) {
            startActivityForResult(chooserIntent, 200);
        } else {
            startActivityForResult(chooserIntent, 100);
        }
    }

    /**
     * Unlike closeSoftKeyboard, this neither updates keyboardOpen nor notifies the keyboard
     * listener.
     */
    public void hideSoftKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Inflates the hint but adds it only when the Wi-Fi list exists and does not already contain
     * one. Its button opens the location settings.
     */
    private void addLocationRequiredViewToWifiConnection() {
        View locationRequiredView = View.inflate(this, R.layout.include_location_required_view, null);
        if ((connectedDeviceListWifi != null) && (connectedDeviceListWifi.findViewById(R.id.open_location_services_wifi_layout) == null)) {
            connectedDeviceListWifi.setVisibility(View.VISIBLE);
            connectedDeviceListWifi.addView(locationRequiredView);
            open_location_services_wifi_layout = (RelativeLayout) connectedDeviceListWifi.findViewById(R.id.open_location_services_wifi_layout);
            open_location_services_wifi_layout.setVisibility(View.VISIBLE);
            openLocationServicesButton = (Button) connectedDeviceListWifi.findViewById(R.id.open_location_services_button);
            openLocationServicesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
        }
    }

    /**
     * Each pass removes one key using a fresh iterator, so no iterator is used after the object
     * has changed. For example, an object with keys a and b empties in two passes.
     */
    public void emptyJsonObject(JSONObject object) {
        while (object.length() > 0) {
            object.remove(object.keys().next());
        }
    }

    /**
     * Uses the activity registered with ThermalApp, which onCreate sets to the newest instance, to
     * reach the input method service. It hides the keyboard for the window that v belongs to.
     */
    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) ThermalApp.getActivity().getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
