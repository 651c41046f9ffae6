/*
 * Shows the app settings screen and keeps its four switches in step with the AppSettings object
 * fetched in onCreate. restore() copies the stored values into the switches, and store() writes
 * the switch states back and closes the screen; store() runs on a Done tap and on back press. Taps
 * on the setting rows go through onClick to the language, export, FAQ, licence, EULA,
 * contact-mail, imprint and privacy screens. Privacy and imprint open an online page or a local
 * screen or dialog, depending on connectivity and the wifi SSID. onCheckedChanged restyles the
 * switches and applies analytics consent the moment the tracking switch changes.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.TealiumHelper;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.AppLanguage;
import com.bosch.ptmt.thermal.enums.AppLanguageNA;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ApplicationSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.settings.LanguageSettings;
import com.bosch.ptmt.thermal.ui.fragment.dialog.ImprintFragment;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.MeasurementUnits;
import com.tealium.library.Tealium;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Settings Screen which Shows the Application Settings. With this one can easily
 * change the settings of the Application
 */
public class SettingsActivity extends AbstractBaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		View.OnTouchListener, TextWatcher, CompoundButton.OnCheckedChangeListener {
	/** The txt done. */
	private TextView txtDone;

	/** The languages. */
	private final List<AppLanguage> languages = new ArrayList<>();
	private final List<AppLanguageNA> languagesna = new ArrayList<>();

	/**
	 * Set by restore() from the stored language key.
	 */
	private AppLanguage originalLanguage;
	private AppLanguageNA originalLanguagena;

	/** The app settings. */
	private AppSettings appSettings;
	/**
	 * Shows the current session language by its own native name, for example "Deutsch" for "de".
	 */
	private TextView languageText;
	/**
	 * Row containers; onClick tells them apart by view id.
	 */
	ConstraintLayout faq, privacy, imprint, contactLayout, languageLayout, eulaLayout, oss, exportLayout;

	 /**
	  * Loaded from appSettings by restore() and written back by store().
	  */
	 private SwitchCompat dataTracking, showTempSwitch, switchTemperatureUnit, saveGallerySwitch;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);

		// restore() and store() both read this single instance, and both skip their work if it is
		// null.
		appSettings = ThermalApp.getSettingsManager(this).getAppSettings();


		txtDone = (TextView) findViewById(R.id.txt_done);

		exportLayout = findViewById(R.id.layout_export_settings);
		languageLayout = findViewById(R.id.languageSettings);
		contactLayout = findViewById(R.id.layout_contact_us);
		languageText=findViewById(R.id.languageText);
		privacy = findViewById(R.id.layout_privacy_statement);
		oss = findViewById(R.id.Layout_OSS);
		faq = findViewById(R.id.layout_FAQ);
		TextView text_EULA = (TextView) findViewById(R.id.text_EULA);
		TextView txtTrackingInfo = (TextView) findViewById(R.id.txtTrackingInfo);
		dataTracking = (SwitchCompat) findViewById(R.id.switchDataTracking);

		eulaLayout = findViewById(R.id.layout_EULA);
		eulaLayout.setOnClickListener(this);

		txtDone.setOnClickListener(this);

		// Each language gets this context and the stored locale, then the list is sorted by
		// AppLanguage's compareTo.
		for (final AppLanguage language : AppLanguage.values())
			languages.add(language.setContext(this, appSettings.getLocale()));
		Collections.sort(languages);
		exportLayout.setOnClickListener(this);
		languageLayout.setOnClickListener(this);
		contactLayout.setOnClickListener(this);
		privacy.setOnClickListener(this);
		oss.setOnClickListener(this);
		faq.setOnClickListener(this);
		switchTemperatureUnit = (SwitchCompat) findViewById(R.id.switch_temperature_unit);
		imprint = findViewById(R.id.layout_imprint);

		// The checked state is labelled with unit 1 from MeasurementUnits and the unchecked state
		// with unit 0.
		switchTemperatureUnit.setTextOn(MeasurementUnits.getUnit(1));
		switchTemperatureUnit.setTextOff(MeasurementUnits.getUnit(0));
		switchTemperatureUnit.setOnClickListener(this);
		switchTemperatureUnit.setOnCheckedChangeListener(this);

		exportLayout.setOnClickListener(this);
		exportLayout.setOnClickListener(this);

		switchTemperatureUnit = (SwitchCompat) findViewById(R.id.switch_temperature_unit);
		saveGallerySwitch = (SwitchCompat) findViewById(R.id.switch_save_image_gallery);
		saveGallerySwitch.setOnCheckedChangeListener(this);

		showTempSwitch = (SwitchCompat) findViewById(R.id.switch_show_temp_val);
		showTempSwitch.setOnCheckedChangeListener(this);

		switchTemperatureUnit.setTextOn(MeasurementUnits.getUnit(1));
		switchTemperatureUnit.setTextOff(MeasurementUnits.getUnit(0));
		switchTemperatureUnit.setOnCheckedChangeListener(this);
		dataTracking.setOnCheckedChangeListener(this);
		imprint.setOnClickListener(this);

		// Styles the switches from their layout defaults. restore() later calls setChecked, which
		// fires onCheckedChanged only for switches whose stored value differs, and those get
		// restyled there.
		initialiseSwitchTheme();

		// Language adapter
		final ArrayAdapter<AppLanguage> languageAdapter =
				new ArrayAdapter<>(this,R.layout.simple_spinner_item_modified, languages);
		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


		final ConstraintLayout decimalLayout = (ConstraintLayout) findViewById(R.id.layout_decimel);
		// The decimal row is hidden when the device's default locale language is "ja".
		boolean isJapanLanguage = Locale.getDefault().getLanguage().equals("ja");
		if (isJapanLanguage)
			decimalLayout.setVisibility(View.GONE);

		// Building the Locale from the session language code and asking its display name in that
		// same locale gives the language's native name.
		Locale locale = new Locale(Session.getSession().getLanguage(this));
		String temp = locale.getDisplayLanguage(locale);

		if (temp.equalsIgnoreCase("zh_CN")) {
			temp = "Simplified Chinese";
		} else if (temp.equalsIgnoreCase("zh_TW")) {
			temp = "Traditional Chinese";
		}
		// Capitalises the first letter and lowercases the rest, e.g. "français" becomes
		// "Français". temp must be non-empty, or substring(0, 1) throws.
		String modifiedText = temp.substring(0, 1).toUpperCase() + temp.substring(1).toLowerCase();
		languageText.setText(modifiedText);
		// Runs last so that all switches exist and have listeners. A stored tracking value that
		// differs from the layout default therefore also updates consent.
		restore();
	}



	/**
	 * Tints each thumb from its current checked state, except the temperature-unit switch, which
	 * gets text styling.
	 */
	private void initialiseSwitchTheme() {
		changeSwitchThumb(showTempSwitch.isChecked(), showTempSwitch);
		changeSwitchThumb(saveGallerySwitch.isChecked(), saveGallerySwitch);
		changeSwitchTextColor(switchTemperatureUnit.isChecked(), switchTemperatureUnit);
		changeSwitchThumb(dataTracking.isChecked(), dataTracking);
	}



	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reapplies the stored settings after the framework has restored the saved view states, so
		// the stored values take effect.
		restore();
	}

	/**
	 * Used by onTouch to hide the soft keyboard for the window of the touched view.
	 */
	private void closeKeyboard(final View view) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the static locale-change flag is set, the screen is rebuilt so that its strings
		// load in the new language. The flag is cleared so the rebuild happens only once.
		if (ConstantsUtils.LOCALE_CHANGE) {
			recreateActivity();
			ConstantsUtils.LOCALE_CHANGE = false;
		}
		// Every resume sends a "Settings" view event with an empty data map to the Tealium
		// instance named "main".
		HashMap<String, Object> data = new HashMap<>(1);
		String title = "Settings";
		Tealium.getInstance("main").trackView(title, data);

	}

	/**
	 * Starts a fresh instance and finishes this one; the zero transition resources make the swap
	 * happen without animation.
	 */
	private void recreateActivity() {
		startActivity(new Intent(this,SettingsActivity.class));
		finish();
		overridePendingTransition(0,0);
	}
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		setWallThicknessUnitHint(Unit.mm);
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable editable) {
		// Passes the unit parsed by getUnit() from the UNIT_KEY default string.
		setWallThicknessUnitHint(getUnit());
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	/**
	 * Dispatches row taps by view id; ids with no case do nothing.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.txt_done:
				store();
				break;
			case R.id.Layout_OSS:
				createLicenseInfo();
				break;
			case R.id.languageSettings:
				Intent intent=new Intent(this, LanguageSettings.class);
				startActivity(intent);
				break;
			case R.id.layout_EULA:
				createEula();
				break;
			case R.id.layout_FAQ:
				createFaq();
				break;
			case R.id.layout_contact_us:
				createContactUs();
				break;
			case R.id.layout_export_settings:
				Intent intentExport = new Intent(this, ExportGlobalSettingsActivity.class);
				intentExport.putExtra("com.bosch.ptmt.thermal.ui.activity.EXPORT_ACTIVITY", false);
				startActivity(intentExport);
				break;
			case R.id.layout_imprint:
				createImprint();
				break;
			case R.id.layout_privacy_statement:
				createPrivacy();
				break;
		}
	}

	/**
	 * Locks portrait, opens the FAQ screen and always returns true.
	 */
	private boolean createFaq(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Intent i  =  new Intent(this, ThermalFaqActivity.class);
		startActivity(i);
		return  true;
	}

	/**
	 * Opens the open-source licence screen on phones only; on tablets the method does nothing but
	 * return true.
	 */
	private boolean createLicenseInfo() {
		wifiInfo = wifiManager.getConnectionInfo();
		boolean isWifiConnected = (DeviceUtils.isDeviceConnectedToInternet(this) && wifiInfo != null
				&& wifiInfo.getSSID().contains("GTC"));
		if (!DeviceUtils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			Intent license = new Intent(this, OssActivity.class);
			startActivity(license);
		}
		return true;
	}




	/**
	 * Online branch: the device is connected and either has no wifi info or an SSID without "GTC";
	 * the privacy URL then opens in a viewer. Otherwise phones open ThermalPrivacyActivity, and
	 * tablets show the same ImprintFragment dialog that createImprint uses.
	 */
	private boolean createPrivacy() {
		wifiInfo = wifiManager.getConnectionInfo();
		// Open the online page unless offline or on the device's own "GTC" wifi
		if (DeviceUtils.isDeviceConnectedToInternet(this)
				&& (wifiInfo == null || !wifiInfo.getSSID().contains("GTC"))) {
			if (!DeviceUtils.isTablet(this))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// Without an app able to open the URL, the exception is only logged and nothing is
			// shown.
			try {

				String url = getResources().getString(R.string.url_privacy_thermal);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			} catch (final ActivityNotFoundException e) {
				Log.e(AbstractBaseActivity.class.getSimpleName(), "ActivityNotFoundException ", e);
			}
		} else {

			if (!DeviceUtils.isTablet(SettingsActivity.this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				Intent privacy = new Intent(SettingsActivity.this, ThermalPrivacyActivity.class);
				privacy.putExtra("open", true);
				startActivity(privacy);

			} else {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ImprintFragment.newInstance(SettingsActivity.this).show(ft, "dialog");
			}
		}
		return true;
	}

	/**
	 * Same branching as createPrivacy. Online it opens the imprint URL; offline, phones get
	 * ThermalImprintActivity and tablets the ImprintFragment dialog.
	 */
	private boolean createImprint() {
		wifiInfo = wifiManager.getConnectionInfo();

		// Open the online page unless offline or on the device's own "GTC" wifi
		if (DeviceUtils.isDeviceConnectedToInternet(this)
				&& (wifiInfo == null || !wifiInfo.getSSID().contains("GTC"))) {
			if (!DeviceUtils.isTablet(this))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			try {

				String url = getResources().getString(R.string.url_imprint_thermal);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			} catch (final ActivityNotFoundException e) {
				Log.e(AbstractBaseActivity.class.getSimpleName(), "ActivityNotFoundException ", e);
			}
		} else {

			if (!DeviceUtils.isTablet(SettingsActivity.this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				Intent imprint = new Intent(SettingsActivity.this, ThermalImprintActivity.class);
				startActivity(imprint);

			} else {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ImprintFragment.newInstance(SettingsActivity.this).show(ft, "dialog");
			}
		}
		return true;
	}

	/**
	 * Collects the app version, manufacturer, model, OS release and the country of the stored
	 * locale. It joins them as "label: value" lines separated by newlines and mails them with the
	 * app name as subject.
	 */
	private boolean createContactUs() {
		final PackageManager pm = getPackageManager();
		// Stays empty if the package lookup fails, so the version line then has no value.
		String versionName = "";
		try {
			final String packageName = getPackageName();
			versionName = pm.getPackageInfo(packageName, 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		final String manufacturer = Build.MANUFACTURER;
		final String modelName = Build.MODEL;
		final String osVersion = Build.VERSION.RELEASE;
		final String country = appSettings.getLocale().getDisplayCountry();
		final String appVersion = versionName;

		if (!DeviceUtils.isTablet(SettingsActivity.this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ThermalApp.getAppName(this);
		final String messageBody = getResources().getString(R.string.app_version) + ": " + appVersion + "\n"
				+ getResources().getString(R.string.model) + ": " + manufacturer + "\n"
				+ getResources().getString(R.string.model_no) + ": " + modelName + "\n"
				+ getResources().getString(R.string.os_version) + ": " + osVersion + "\n"
				+ getResources().getString(R.string.contact) + ": " + country;

		sendEmail(pm, ThermalApp.getAppName(getApplicationContext()), messageBody);
		return true;
	}

	/**
	 * Returns the unit parsed from UNIT_KEY's default string, not the value the user stored.
	 */
	private Unit getUnit() {
		final String unitString = ApplicationSettings.UNIT_KEY.getStringDefault();
		return Unit.parseName(unitString);
	}

	/**
	 * Builds a mailto URI with subject and body as query parameters, encoded with Uri.encode so
	 * spaces and newlines survive. The same text also goes in the intent extras.
	 */
	private void sendEmail(final PackageManager pm, final String appName, final String messageBody) {

		final String mailAddress = getResources().getString(R.string.contact_us_mail_address);
		final String uriText = "mailto:" + mailAddress;

		final Uri uri = Uri.parse(uriText + "?subject=" + Uri.encode(appName) + "&body=" + Uri.encode(messageBody));
		final Intent intent = new Intent(Intent.ACTION_SENDTO);

		intent.setData(uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		intent.putExtra(Intent.EXTRA_TEXT, messageBody);

		// The chooser opens only if some app handles ACTION_SENDTO; otherwise a short toast
		// reports that no mail app exists.
		if (intent.resolveActivity(pm) != null) {
			startActivity(Intent.createChooser(intent,
					getResources().getString(R.string.email_header)));
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_email_app),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Always opens LegalDocumentsActivity in portrait with "open" set to true, on phones and
	 * tablets alike.
	 */
	private boolean createEula() {
		wifiInfo = wifiManager.getConnectionInfo();
		boolean isWifiConnected = (DeviceUtils.isDeviceConnectedToInternet(this) && wifiInfo != null
				&& wifiInfo.getSSID().contains("GTC"));

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		final Intent license = new Intent(SettingsActivity.this, LegalDocumentsActivity.class);
		license.putExtra("open", true);
		startActivity(license);
		return true;
	}

	/**
	 * Updates styling on every toggle. The tracking switch changes Tealium consent right away,
	 * before and regardless of store().
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		switch (id) {
			case R.id.switch_temperature_unit:
				changeSwitchTextColor(isChecked, switchTemperatureUnit);
				break;
			case R.id.switch_save_image_gallery:
				changeSwitchThumb(isChecked, saveGallerySwitch);
				break;
			case R.id.switch_show_temp_val:
				changeSwitchThumb(isChecked, showTempSwitch);
				break;
			case R.id.switchDataTracking:
				{
					// Checked maps to "consented" and unchecked to "notConsented", both for the
					// "analytics" category only.
					TealiumHelper.getConsentManager().setUserConsentStatusWithCategories(isChecked ? "consented" :"notConsented", new String[]{"analytics"});
					changeSwitchThumb(isChecked, dataTracking);
					break;
				}

		}
	}

	private void restore(){
		final AppSettings appSettings = this.appSettings;
		if (appSettings != null) {
			originalLanguage = AppLanguage.fromString(appSettings.getLanguageKey());
			if (originalLanguage != null)
				languages.indexOf(originalLanguage);

			/** Set the values of the unit and the switches*/
			final Unit unit = appSettings.getUnit();
			setWallThicknessForUnit(appSettings.getWallThickness(), unit);
			switchTemperatureUnit.setChecked(appSettings.isSwapTemperatureUnit());
			showTempSwitch.setChecked(appSettings.isShowThermoTemperatureLabels());
			// The gallery switch mirrors the isShowGtcLabel setting; store() writes it back
			// through setGtclabel.
			saveGallerySwitch.setChecked(appSettings.isShowGtcLabel());
			// The tracking switch mirrors isChangeUsageDatalabel.
			dataTracking.setChecked(appSettings.isChangeUsageDatalabel());
		}
	}
	/**
	 * Builds an adapter with the decimal places from 0 up to the given count.
	 */
	private SpinnerAdapter getDecimalsAdapter(final int decimals) {
		final List<String> values = new ArrayList();
		// The inclusive bound yields decimals + 1 entries, e.g. 3 gives "0", "1", "2", "3"; a
		// negative count gives an empty list.
		for (int i = 0; i <= decimals; i++)
			values.add(String.valueOf(i));

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,R.layout.simple_spinner_item_modified, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	private void setWallThicknessForUnit(final float wallThickness, final Unit unit) {
	}

	private void setWallThicknessUnitHint(final Unit unit) {
	}

	/**
	 * Stores the switch values and closes the screen.
	 */
	private void store() {
		final AppSettings appSettings1 = this.appSettings;
		if (appSettings1 != null) {
			// The unit switch state is stored as a boolean swap flag.
			appSettings1.setTemperatureUnit(switchTemperatureUnit.isChecked());
			appSettings1.setShowThermoTemperatureLabels(showTempSwitch.isChecked());
			appSettings1.setGtclabel(saveGallerySwitch.isChecked());
			appSettings1.setChangeUsageDatalabel(dataTracking.isChecked());
		}
		// Closes the screen even when no settings object was loaded.
		finish();
	}

	/**
	 * Loads the export settings from the settings manager on first call and returns the cached
	 * instance afterwards.
	 */
	private ExportSettings getExportSettings() {
		if (exportSettings == null)
			exportSettings = ThermalApp.getSettingsManager(this).getExportSettings();
		return exportSettings;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActionBarItemClick(final View v) {
		switch (v.getId()) {
			// The close icon finishes without store(), so switch changes are not saved. Consent
			// set by the tracking switch has already been applied.
			case R.id.icon_nav_close:
				closeSoftKeyboard();
				finish();
				break;
		}
	}

	/**
	 * Hides the keyboard when the language, unit or decimal spinner is touched. Returning false
	 * lets the view still handle the touch.
	 */
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		switch (v.getId()) {
			case R.id.spinner_language:
			case R.id.spinner_unit:
			case R.id.spinner_decimal:
				closeKeyboard(v);
				break;
			case R.id.txt_done:
			default:
				break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Settings are still written after super.onBackPressed(), because finish only schedules
		// the activity to close.
		store();
	}

	/**
	 * Multiplies the thumb colour by grid_item_text_color when checked and by white when
	 * unchecked.
	 */
	private void changeSwitchThumb(boolean isChecked, SwitchCompat switchCompat) {
		if (isChecked) {
			switchCompat.getThumbDrawable().setColorFilter(isChecked ? getResources().getColor(R.color.grid_item_text_color) : Color.WHITE, PorterDuff.Mode.MULTIPLY);
		} else {
			switchCompat.getThumbDrawable().setColorFilter(isChecked ? getResources().getColor(R.color.grid_item_text_color) : Color.WHITE, PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * Ignores isChecked: the text is always white and the thumb tinted with grid_item_text_color,
	 * so both states look alike.
	 */
	private void changeSwitchTextColor(boolean isChecked, SwitchCompat switchCompat) {
		switchCompat.setTextColor(getResources().getColor(R.color.white));
		switchCompat.setSwitchTextAppearance(getApplicationContext(), R.color.white);
		switchCompat.getThumbDrawable().setColorFilter(getColor(R.color.grid_item_text_color), PorterDuff.Mode.MULTIPLY);
	}

}
